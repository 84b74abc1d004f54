/*
 * Identifies the device and tracks connectivity in two static fields. updateNetworkState rescans
 * the connectivity service and rewrites connected and wirelessType. getWirelessType returns the
 * last stored type, and isNetworkConnected rescans only while connected is false.
 * getDeviceIdentifier prefers the telephony device id and falls back to the Wi-Fi MAC address,
 * which getMacAddress keeps through PreferenceHelper.
 */
package com.netease.protecteyes.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.netease.protecteyes.prefs.PreferenceHelper;

public class NetworkUtil {

	static boolean connected = false;
	static NetworkType wirelessType = NetworkType.EWirelessUnknow;
	
    /**
     * An empty id, or any exception from the telephony lookup, falls back to the MAC address; a
     * null result becomes an empty string.
     */
    public static String getDeviceIdentifier(Context context) {
		String id = null;
		try {
			id = getImei(context);
			if (TextUtils.isEmpty(id)) {
				id = getMacAddress(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			id = getMacAddress(context);
		}

		return id == null ? "" : id;
	}
	
	/**
	 * Reads the Wi-Fi connection info only when no address is stored, then stores it; any failure
	 * returns an empty string without storing it.
	 */
	public static String getMacAddress(Context context) {
		String macAddress;
		try {
			macAddress = PreferenceHelper.getMacAddress(context);
			if (macAddress == null) {
				WifiManager wifiMgr = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				macAddress = wifiMgr.getConnectionInfo().getMacAddress();
				PreferenceHelper.setMacAddress(context, macAddress);
			}
		} catch (Exception e) {
			macAddress = "";
		}
		return macAddress;
	}
	
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = 
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
    
	/**
	 * The first entry that is available and connected or connecting decides the result and ends
	 * the scan. Wi-Fi gives EWirelessWIFI. Mobile gives EWirelessWAP when its extra info ends in
	 * "wap" in any case, and EWirelessNET otherwise. Any other type keeps EWirelessUnknow.
	 * Exceptions leave the fields as set so far.
	 */
	public static synchronized boolean updateNetworkState(Context ctx) {
		connected = false;
		wirelessType = NetworkType.EWirelessUnknow;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				wirelessType = NetworkType.EWirelessNULL;
			} else {
				NetworkInfo[] netInfos = cm.getAllNetworkInfo();
				if (netInfos != null) {
					for (int i = 0; i < netInfos.length; i++) {
						if (netInfos[i] != null && netInfos[i].isAvailable()
								&& netInfos[i].isConnectedOrConnecting()) {
							connected = true;
							if (netInfos[i].getType() == ConnectivityManager.TYPE_WIFI) {
								wirelessType = NetworkType.EWirelessWIFI;
								break;
							} else if (netInfos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
								String extraInfo = netInfos[i].getExtraInfo();
								if (extraInfo != null && extraInfo.length() >= 3) {
									if (extraInfo.toLowerCase()
											.endsWith("wap")) {
										wirelessType = NetworkType.EWirelessWAP;
										break;
									}
									wirelessType = NetworkType.EWirelessNET;
									break;
								}
								wirelessType = NetworkType.EWirelessNET;
								break;
							}
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return connected;
	}

	public static NetworkType getWirelessType(Context ctx) {
		return wirelessType;
	}

	/**
	 * Once connected is true, no rescan happens here, so it stays true until updateNetworkState
	 * runs again.
	 */
	public static boolean isNetworkConnected(Context ctx) {
		if (!connected) {
			updateNetworkState(ctx);
		}

		return connected;
	}
}
