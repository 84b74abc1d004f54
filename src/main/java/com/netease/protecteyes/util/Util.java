/*
 * Static helpers for version checks, size text, URL opening, hex output, system properties and two
 * ids taken from an embedded raw resource. readEmbeddedPayload checks a 21-byte resource and
 * returns its 4 key bytes. getChannelId turns those bytes into a cached decimal string, and
 * buildEncryptedId turns them into a hex string mixed with the device identifier. isUpdateRequired
 * combines compareVersion on the installed version name with the app_update_ver meta-data read by
 * getAppUpdateVersion.
 */
package com.netease.protecteyes.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.netease.protecteyes.R;
import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.resource.ResourceMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Must equal the first 16 bytes of the embedded resource, or readEmbeddedPayload returns null.
	 */
	static byte[] expectedHeader = {
		(byte) 0xf6, 0x56, (byte) 0xc1, (byte) 0xc5, 0x6c, (byte) 0xbd, 0x46, (byte) 0xc0,
		(byte) 0xbd, 0x37, (byte) 0x9b, (byte) 0xe5, 0x36, (byte) 0xc8, (byte) 0xdb, 0
	};
	
	public static String cachedVersionName = null;
	/**
	 * Set only by a successful getChannelId, so a failed read is retried on the next call.
	 */
	private static String cachedChannelId = null;
	
	/**
	 * Missing meta-data, a missing key or any exception all give 0, since getInt defaults to 0 and
	 * the exception is swallowed.
	 */
	public static int getAppUpdateVersion(Context context) {
		int updateVersion = 0;
		try {
			ApplicationInfo appInfo;
			appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			updateVersion = appInfo.metaData.getInt("app_update_ver");
		} catch (Exception e) {
		}

		return updateVersion;
	}
	
    /**
     * Takes the first x.y.z in each string and packs it as minor | feature << 10 | major << 20, so
     * "1.2.3" is 3 + 2048 + 1048576 = 1050627. The ordering holds only while feature and minor
     * stay below 1024. Returns -1, 0 or 1, and returns 0 when either string lacks such a triple.
     */
    public static int compareVersion(String v1, String v2) {
		int ret = 0;

		Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
		Matcher m1 = p.matcher(v1);
		Matcher m2 = p.matcher(v2);

		if (m1.find() && m2.find()) {
			int major1 = Integer.parseInt(m1.group(1));
			int feature1 = Integer.parseInt(m1.group(2));
			int minor1 = Integer.parseInt(m1.group(3));
			int major2 = Integer.parseInt(m2.group(1));
			int feature2 = Integer.parseInt(m2.group(2));
			int minor2 = Integer.parseInt(m2.group(3));

			int value1 = minor1 | (feature1 << 10) | (major1 << 20);
			int value2 = minor2 | (feature2 << 10) | (major2 << 20);

			if (value1 < value2) {
				ret = -1;
			} else if (value1 == value2) {
				ret = 0;
			} else {
				ret = 1;
			}
		}
		return ret;
	}
    
    /**
     * Uses powers of 1024 with one truncated decimal, omitted when it is zero. For 1536 the whole
     * part is 1 and (15360 / 1024) % 10 = 5, giving "1.5KB", while 2048 gives "2KB". Zero prints
     * "0.0B", and negative sizes land in the bytes branch.
     */
    public static String formatFileSize(long size) {
        String retVal = "";
        if (size == 0) {
            retVal = "0.0B";
        } else if (size < 1024) {
            retVal = String.valueOf(size) + "B";
        } else if (size >= 1024 && size < 1024 * 1024) {
            int integer = (int) (size / 1024);
            int decimal = (int) ((size * 10L / 1024) % 10);
            if (decimal > 0) {
                retVal = String.valueOf(integer) + "." + String.valueOf(decimal)
                        + "KB";
            } else {
                retVal = String.valueOf(integer) + "KB";
            }
        } else if (size >= 1024 * 1024 && size < 1024 * 1024 * 1024) {
            int integer = (int) (size / (1024 * 1024));
            int decimal = (int) ((size * 10L / (1024 * 1024)) % 10);
            if (decimal > 0) {
                retVal = String.valueOf(integer) + "." + String.valueOf(decimal)
                        + "MB";
            } else {
                retVal = String.valueOf(integer) + "MB";
            }
        } else {
            int integer = (int) (size / (1024 * 1024 * 1024));
            int decimal = (int) ((size * 10L / (1024 * 1024 * 1024)) % 10);
            if (decimal > 0) {
                retVal = String.valueOf(integer) + "." + String.valueOf(decimal)
                        + "GB";
            } else {
                retVal = String.valueOf(integer) + "GB";
            }
        }
        return retVal;
    }
    
    /**
     * When no activity can view the URL, a short no_web_browser toast is shown instead; exceptions
     * are printed and swallowed.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (canHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.no_web_browser,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True when at least one activity that accepts the default category can take the intent.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        boolean resolved = false;
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (activities != null && activities.size() > 0) {
            resolved = true;
        }
        return resolved;
    }
    
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
    
    /**
     * An older installed version name requires an update. An equal one requires it only when
     * currentMinimalVersionCode exceeds the app_update_ver meta-data, and a newer one never does.
     * E.g. 1.2.3 against 1.2.3, with code 5 and meta-data 4, gives true.
     */
    public static boolean isUpdateRequired(String minimalVersionName,
            int currentMinimalVersionCode) {
        boolean ret = false;
        Context app = AppContextHolder.getContext();
        String appVersionName = null;
        try {
            appVersionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }

        int versionNameChecker = compareVersion(appVersionName,
                minimalVersionName);
        switch (versionNameChecker) {
        case -1:
            ret = true;
            break;
        case 0:
            if (currentMinimalVersionCode > getAppUpdateVersion(app)) {
                ret = true;
            }
            break;
        default:
            break;
        }
        return ret;
    }
    
    private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    /**
     * Lower-case hex, two characters per byte: {0x0A, (byte) 0xFF} gives "0aff". Masking with 0xF0
     * before the unsigned shift drops the sign bits a negative byte gains when widened to int.
     */
    public static char[] bytesToHex(byte[] data) {
        int l = data.length;

        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = HEX_CHARS[(0xF0 & data[i]) >>> 4];
            out[j++] = HEX_CHARS[0x0F & data[i]];
        }

        return out;
    }
    
    /**
     * Builds the int little-endian, with the first key byte lowest: {0x01, 0x02, 0, 0} gives 513.
     * A last byte of 0x80 or more makes the value negative.
     */
    public static String getChannelId(Context context) {
        if (cachedChannelId != null) {
            return cachedChannelId;
        }
        byte[] keyBytes = readEmbeddedPayload(context);
        if (keyBytes == null || keyBytes.length != 4) {
            return null;
        }
        int value = 0;
        value = value | ((keyBytes[0] & 0xff));
        value = value | ((keyBytes[1] & 0xff) << 8);
        value = value | ((keyBytes[2] & 0xff) << 16);
        value = value | ((keyBytes[3] & 0xff) << 24);
        cachedChannelId = Integer.toString(value);
        return cachedChannelId;
    }
    
    /**
     * Returns the first line printed by the getprop command, or null when it prints nothing or an
     * IOException occurs. The finally block still closes the reader if readLine throws.
     */
    public static String getSystemProperty(String propName) {
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()), 1024);
            String line = input.readLine();
            input.close();
            return line;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Bytes 0 to 15 must match expectedHeader, byte 16 must be 0, and bytes 17 to 20 are returned.
     * The resource id comes from ResourceMapper, where -1 means none. Fewer than 21 available
     * bytes, a short read, a mismatch or an exception all give null.
     */
    public static byte[] readEmbeddedPayload(Context context) {
        byte[] keyBytes = null;
        try {
            int targetResId = ResourceMapper.mapResourceId(ResourceMapper.DEFAULT_RESOURCE_ID);

			byte[] payload = new byte[21];
            if (targetResId == -1) {
                return keyBytes;
            }
            InputStream is = context.getResources().openRawResource(
                    targetResId);
            if (is == null || is.available() < 21) {
                if (is != null) {
                    is.close();
                }
                return keyBytes;
            }
            int count = is.read(payload, 0, 21);
            is.close();
            if (count != 21) {
                return keyBytes;
            }

            byte[] header = new byte[16];
            System.arraycopy(payload, 0, header, 0, 16);
            if (header == null || header.length != 16) {
                return keyBytes;
            }

            for (int i = 0; i < expectedHeader.length; i++) {
                if (expectedHeader[i] != header[i]) {
                    return keyBytes;
                }
            }

            byte obfuscatedKey = payload[16];
            if (obfuscatedKey != 0) {
                return keyBytes;
            }

            keyBytes = new byte[4];
            System.arraycopy(payload, 17, keyBytes, 0, 4);

        } catch (Exception e) {
            e.printStackTrace();
        }
		return keyBytes;
    }
    
    /**
     * An empty cached name is read again, because readVersionName returns "" when the package
     * lookup fails.
     */
    public static String getAppVersionName(Context context) {
        if (cachedVersionName == null || cachedVersionName.length() == 0) {
            cachedVersionName = readVersionName(context);
        }
        return cachedVersionName;
    }
    
    public static String readVersionName(Context context) {
        String ver = "";
        try {
            ver = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }
    
    /**
     * Reverses the 4 key bytes and hex-encodes them, then XORs each byte with the last character
     * of the device identifier, or '0' if that is empty. E.g. key {1, 2, 3, 4} gives "04030201",
     * and with pad '5' (0x35) the result is "31363734".
     */
    public static String buildEncryptedId(Context context) {
        byte[] keyBytes = readEmbeddedPayload(context);
        if (keyBytes == null || keyBytes.length != 4) {
            return null;
        }

        byte[] keyBytesSwaped = new byte[keyBytes.length];
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytesSwaped[i] = keyBytes[keyBytes.length - i - 1];
        }

        String key = new String(Util.bytesToHex(keyBytesSwaped));
        if (key.length() % 2 != 0) {
            return null;
        }

        String deviceId = NetworkUtil.getDeviceIdentifier(context);
        char pad = '0';
        if (deviceId != null && deviceId.length() >= 1) {
            pad = deviceId.charAt(deviceId.length() - 1);
        }

        int len = key.length() / 2;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            String hexChar = key.substring(i * 2, (i + 1) * 2);
            int b = Integer.decode("0x" + hexChar);
            b = b ^ pad;
            String hex = Integer.toHexString(b);
            // Results below 0x10 get a leading zero so each stays two characters wide.
            if (hex.length() <= 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
    
    /**
     * Compares today's year, month and day with those of the heartbeat time from PreferenceHelper,
     * both in the default time zone.
     */
    public static boolean isSameDay(Context context) {
        boolean ret;
        long heartbeatLastTime = PreferenceHelper
                .getHeartbeatLastTime(context);
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DATE);

        calendar.setTimeInMillis(heartbeatLastTime);
        int checkYear = calendar.get(Calendar.YEAR);
        int checkMonth = calendar.get(Calendar.MONTH);
        int checkDay = calendar.get(Calendar.DATE);
        ret = (currentYear == checkYear && currentMonth == checkMonth && currentDay == checkDay);
        return ret;
    }

    public static String getBrand(Context context) {
        return android.os.Build.BRAND;
    }

    /**
     * The application label from the manifest, e.g. the app_name string.
     */
    public static String getPackageLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
