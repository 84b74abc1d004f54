/*
 * Collects app usage statistics as JSON events and hands them to StatUploadTask for upload. A
 * process-wide singleton is filled once by init with the device id, MAC, screen size and version,
 * and is marked initialized; before that and after shutdown, send, sendRealTime, flushPending and
 * stopSender do nothing, so events reported then are dropped. The static report methods each build
 * an optional record object and pass it to buildAndSend, which stamps the current time as opTime,
 * or to buildAndSendTimed, which takes the caller's time. Both wrap the record with method, opTime
 * and costTime keys and submit a record task carrying the current account and the static enabled
 * flag. startTimer and reportTimedEventEnd share the pendingTimes map to measure durations, and
 * buildPayload assembles the shared device and product fields as a separate JSON object.
 */
package com.netease.stat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.netease.protecteyes.util.NetworkUtil;
import com.netease.protecteyes.util.NetworkType;
import com.netease.stat.upload.StatUploadTask;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticService {
    private static final String TAG = "StatisticService";
    private static final boolean DEBUG = false;

    //-----------event model key-------------
    // -----common key--------
    private static final String KEY_XMID = "xmid";
    /**
     * Together with KEY_XMID above, these are the top-level fields buildPayload writes; KEY_CLIENT
     * carries Build.MODEL and KEY_VER the numeric SDK level, while the app's own version goes
     * under KEY_PRODUCT_VER.
     */
    private static final String KEY_CLIENT = "client";
    private static final String KEY_VER = "ver";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_OS = "os";
    private static final String KEY_OS_VER = "os_ver";
    private static final String KEY_PRODUCT_VER = "product_ver";
    private static final String KEY_SCREEN_RES = "scr_res";
    private static final String KEY_REPORT_TIME = "reportTime";
    private static final String KEY_PRODUCT = "product";
    private static final String KEY_PROTOCOL_VERSION = "protocolVersion";
    private static final String KEY_MAC = "mac";

    // ---------event name-----------

    private static final String EVENT_LAUNCH = "launch";
    private static final String EVENT_SWITCH = "switch";
    private static final String EVENT_LOGIN = "login";
    private static final String EVENT_EXIT = "exit";

    public static final String LOCATE_PATH = "/locate";

    // -----pagevisit-----
    private static final String KEY_GOPAGE = "gopage";
    private static final String KEY_REF = "ref";
    // ------error-----
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    // ------switch------
    private static final String MODE_BACK = "back";
    private static final String MODE_FRONT = "front";
    // ------exit-------
    private static final String TYPE_ERROR = "Error";
    private static final String TYPE_LOGOUT = "Logout";
    // ------login-------
    private static final String OPERATOR_CMCC = "cmcc";
    private static final String OPERATOR_UNICOM = "Unicom";
    private static final String OPERATOR_TELECOM = "chinatelecom";
    private static final String NET_WCDMA = "WCDMA";
    private static final String NET_GPRS = "GPRS";

    private static final String NET_CDMA2000 = "CDMA2000";
    private static final String NET_TD_SCDMA = "TD-SCDMA";

    private static final String NET_CDMA = "CDMA";
    private static final String NET_WIFI = "WIFI";

    private static final String NET_WLAN = "WLAN";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes; scheduleHeartbeat uses it both as the delay
     * before the first alarm and as the repeat period.
     */
    private static final int HEARTBEAT_INTERVAL_MS = 30 * 60 * 1000;
    /**
     * Written as protocolVersion into every object built by buildPayload.
     */
    private static final String PROTOCOL_VERSION = "1.8.2";
    // ----------define events name----------------

    private static final String EVENT_LOGOUT = "logout";
    private static final String EVENT_OPEN = "open";
    /**
     * Same string as EVENT_SWITCH, so reportSwitch and reportSwitchEvent send the same method
     * name; reportSwitch adds a mode record and a caller time, while reportSwitchEvent carries
     * only a costTime.
     */
    private static final String EVENT_SWITCH_STATE = "switch";
    private static final String EVENT_INSTALL = "install";
    private static final String EVENT_UNINSTALL = "uninstall";
    private static final String EVENT_SOFT_UPGRADE = "Softupgrade";
    private static final String EVENT_AUTO_UPDATE = "autoupdate";
    private static final String EVENT_HEARTBEAT = "heartbeat";
    private static final String EVENT_PAGE_VISIT = "Pagevisit";
    private static final String EVENT_ERROR = "error";
    private static final String KEY_METHOD = "method";
    private static final String KEY_OP_TIME = "opTime";
    private static final String KEY_COST_TIME = "costTime";
    private static final String KEY_RECORD = "record";
    private static final String KEY_MODE = "mode";
    private static final String KEY_IP = "ip";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_MNO = "mno";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_TYPE = "type";
    private static final String KEY_OPTIONS = "options";
    private static final String KEY_REASON = "reason";
    private static final String KEY_UPDATE_VER = "update_ver";
    private static final String KEY_OLD_VER = "old_ver";
    private static final String KEY_WAY = "way";
    private static final String KEY_CURPAGE = "curpage";

    /**
     * Created on demand by getInstance and set back to null by shutdown, so the next getInstance
     * after a shutdown returns a fresh, uninitialized object.
     */
    private static StatisticService instance;
    /**
     * Keys under which buildPayload writes the fields of the firstAccount it is given.
     */
    public static final String FIRST_EVENT_ACCOUNT = "firstEventAccount";
    public static final String FIRST_ACCOUNT_TYPE = "firstAccountType";
    public static final String FIRST_USER_ID = "firstUserId";

    /**
     * buildPayload sets this to 1 only when realTime is true and leaves it out otherwise.
     */
    public static final String KEY_REAL_TIME = "realTime";
    public static final String KEY_EVENTS = "events";
    public static final String APP_RPMMS = "RPMMS";
    public static final String APP_PRIS = "PRIS";
    public static final String APP_NBA = "NBA";
    public static final String APP_MBLOG = "MBlog";
    public static final String APP_BLOG = "Blog";
    public static final String APP_SMS_ASSISTANT = "SMSAssistant";
    public static final String APP_CONTACT_ASSISTANT = "ContactAssistant";
    public static final String APP_CLOUD_ALBUM = "CloudAlbum";
    public static final String APP_EASYEYE = "easyeye";

    /**
     * Set by init and cleared by shutdown; getOperator, getNetworkType, isNetworkAllowed and the
     * heartbeat methods check it for null, so after shutdown they return without touching system
     * services.
     */
    Context context;
    String packageName;
    String appId;
    /**
     * Attached to every upload task when the task is created; reportLogin and resetAccount replace
     * it only after submitting a flush under the previous value.
     */
    UserAccount account;
    String mobile;
    String product;
    String productVersion;
    String clientId;
    String screenResolution;
    /**
     * Holds the same value getDeviceKey returns, so on a device without a telephony id clientId
     * and mac end up equal.
     */
    String mac;
    /**
     * Non-null only between scheduleHeartbeat and cancelHeartbeat; cancelHeartbeat uses it to tell
     * whether an alarm is set.
     */
    PendingIntent heartbeatIntent;
    /**
     * Set once by init; each sending path checks it, so events reported before init or after
     * shutdown are dropped with no error.
     */
    boolean initialized;
    SessionIdListener listener;
    /**
     * Start times keyed by eventId + "_" + recordId, written by startTimer and removed by
     * reportTimedEventEnd; a second startTimer for the same pair overwrites the earlier time.
     */
    HashMap pendingTimes = new HashMap();
    /**
     * Static, so it outlives shutdown and carries over to a new instance; set from the listener in
     * start or by setSessionId.
     */
    private static String sessionId = null;
    /**
     * Static flag handed to each upload task except the reset task; like sessionId it is not reset
     * by shutdown.
     */
    private static boolean enabled = false;
    int sequence;
    boolean autoRecord;
    boolean reportingEnabled;

    /**
     * Private, so the only instance is the one getInstance hands out.
     */
    private StatisticService() {

    }

    /**
     * Creates the instance on first use; a newly created one stays uninitialized until init runs,
     * so report calls made before init build events that send then discards.
     */
    public static StatisticService getInstance() {
        if (instance == null) {
            instance = new StatisticService();
        }
        return instance;
    }

    /**
     * Tries the telephony id first and calls getDeviceKey only when that id is null or empty; if
     * reading the id throws, the fallback is skipped and the result is "", and a null from either
     * source also becomes "".
     */
    private static String resolveDeviceId(Context context) {
        String clientId = null;
        try {
            clientId = getImei(context);
            if (TextUtils.isEmpty(clientId)) {
                clientId = getDeviceKey(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientId == null ? "" : clientId;
    }

    /**
     * The error code and message go into the record; -1 fails the costTime > 0 check, so no
     * costTime is sent.
     */
    public static void reportError(int errcode, String message) {
        JSONObject record = new JSONObject();
        try {
            record.put(KEY_ERROR_CODE, errcode);
            record.put(KEY_ERROR_MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSend(record, EVENT_ERROR, -1);
    }

    /**
     * Launch events carry no record, and startTime becomes opTime unchanged.
     */
    public static void reportLaunch(long startTime) {
        getInstance().buildAndSendTimed(null, EVENT_LAUNCH, startTime, -1);
    }

    /**
     * Builds the record from live device state; ip, mno and network are each left out when their
     * lookup returns null, for example when no context is set.
     */
    public static void reportLogin(long time, UserAccount account) {
        JSONObject record = new JSONObject();
        try {
            String ip = getLocalIp();
            if (ip != null) {
                record.put(KEY_IP, ip);
            }
            String mno = getOperator(getInstance().context);
            if (mno != null) {
                record.put(KEY_MNO, mno);
            }
            String network = getNetworkType(getInstance().context);
            if (network != null) {
                record.put(KEY_NETWORK, network);
            }
            record.put(KEY_ACCOUNT, account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flush task is submitted while the field still holds the previous account, so the
        // login event below is the first one submitted with the new account.
        StatisticService.flush();
        getInstance().account = account;
        getInstance().buildAndSendTimed(record, EVENT_LOGIN, time, -1);
    }

    /**
     * Both version strings are put as given; org.json's put with a null value leaves that key out.
     */
    public static void reportAutoUpdate(long time, String update_ver,
                                        String old_ver) {
        JSONObject record = new JSONObject();
        try {
            record.put(KEY_UPDATE_VER, update_ver);
            record.put(KEY_OLD_VER, old_ver);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSendTimed(record, EVENT_AUTO_UPDATE, time, -1);
    }

    public static void reportSoftUpgrade(long time, String update_ver,
                                         String old_ver, String way) {
        JSONObject record = new JSONObject();
        try {
            record.put(KEY_UPDATE_VER, update_ver);
            record.put(KEY_OLD_VER, old_ver);
            record.put(KEY_WAY, way);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSendTimed(record, EVENT_SOFT_UPGRADE, time, -1);
    }

    /**
     * background true maps to mode "back", false to "front"; the caller's time becomes opTime.
     */
    public static void reportSwitch(long time, boolean background) {
        JSONObject record = new JSONObject();
        try {
            if (background) {
                record.put(KEY_MODE, MODE_BACK);
            } else {
                record.put(KEY_MODE, MODE_FRONT);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSendTimed(record, EVENT_SWITCH, time, -1);
    }

    /**
     * Initialization
     *
     * @param context
     * @param listener
     * @param appId      current application identification
     * @param userId     current user account
     * @param mobile     phone number
     * @param product    product name
     */
    public static void init(Context context, SessionIdListener listener,
                            String appId, UserAccount userId, String mobile, String product) {
        StatisticService statService = getInstance();
        // Runs only once per instance: a later init is ignored even with different arguments,
        // until shutdown discards the instance.
        if (!statService.initialized) {
            statService.context = context;
            statService.packageName = context.getPackageName();
            statService.appId = appId;
            statService.account = userId;
            statService.mobile = mobile;
            statService.product = product;
            statService.productVersion = getVersionName(context);
            statService.clientId = resolveDeviceId(context);
            statService.mac = getDeviceKey(context);
            statService.screenResolution = getScreenResolution(context);
            statService.initialized = true;
            // Runs after every field above is filled, so the locate task that start submits
            // carries the account and flag as they stand at init.
            statService.start(listener);
        }
    }

    /**
     * Pulls the current session id from the listener if one is given, then submits a locate task.
     */
    private void start(SessionIdListener listener) {
        this.listener = listener;
        if (listener != null) {
            sessionId = listener.getSessionId();
        }
        StatUploadTask.createLocate(account, enabled).submit();
    }

    /**
     * Set session id, this method is called by application
     *
     * @param sid - the new session id
     */
    public static void setSessionId(String sid) {
        // The static id is set before the listener is told, so the listener sees getSessionId
        // already returning sid; with no listener only the field changes.
        sessionId = sid;
        StatisticService instance = getInstance();
        if (instance != null) {
            if (instance.listener != null) {
                instance.listener.onSessionIdChanged(sid);
            }
        }
    }

    /**
     * @param eventId
     * @param startTime
     * @param costTime
     */
    public static void reportEvent(String eventId, long startTime, long costTime) {
        // startTime becomes opTime; costTime is sent only when it is greater than 0, so passing 0
        // or -1 leaves it out.
        getInstance().buildAndSendTimed(null, eventId, startTime, costTime);
    }

    /**
     * Report event along with parameters
     *
     * @param eventId
     * @param startTime
     * @param costTime
     * @param params
     */
    public static void reportEventWithParams(String eventId, long startTime,
                                             long costTime, HashMap params) {
        // A record object is always attached, empty when params is null; each key is cast to
        // String, so a non-String key throws ClassCastException out of this method.
        JSONObject json = new JSONObject();
        if (params != null) {
            try {
                Set<Map.Entry> entries = params.entrySet();
                for (Map.Entry entry : entries) {
                    json.put((String) entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        getInstance().buildAndSendTimed(json, eventId, startTime, costTime);
    }

    /**
     * report uninstall event
     *
     * @param option
     * @param reason
     */
    public static void reportUninstall(String option, String reason) {
        // A null option or reason is left out of the record, and the record is sent even when
        // empty.
        JSONObject record = new JSONObject();
        try {
            if (option != null) {
                record.put(KEY_OPTIONS, option);
            }
            if (reason != null) {
                record.put(KEY_REASON, reason);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSend(record, EVENT_UNINSTALL, -1);
    }

    /**
     * @param curpage
     * @param gopage
     * @param ref
     */
    public static void reportPageVisit(String curpage, String gopage,
                                       String ref) {
        // curpage and ref are optional while gopage is always put; opTime is the current time.
        JSONObject record = new JSONObject();
        try {
            if (curpage != null) {
                record.put(KEY_CURPAGE, curpage);
            }
            record.put(KEY_GOPAGE, gopage);
            if (ref != null) {
                record.put(KEY_REF, ref);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSend(record, EVENT_PAGE_VISIT, -1);
    }

    /**
     * report event
     *
     * @param eventId
     * @param recordId
     * @param params
     */
    public static void reportTimedEventEnd(String eventId, String recordId,
                                           HashMap params) {
        // Ends a timer started by startTimer with the same pair: with a start of 1,000 and now()
        // at 4,500, the event is sent with costTime 3,500.
        if (eventId == null || recordId == null) {
            return;
        }
        // remove both reads and clears the start time, so a second call for the same pair finds
        // nothing and returns without sending.
        Long recordStartTime = (Long) getInstance().pendingTimes
                .remove(eventId + "_" + recordId);
        if (recordStartTime == null) {
            return;
        }
        long end = now();
        long costTime = end - recordStartTime;
        JSONObject record = new JSONObject();
        if (params != null) {
            try {
                Set<Map.Entry> entries = params.entrySet();
                for (Map.Entry entry : entries) {
                    record.put((String) entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // buildAndSend stamps opTime with the end time, not the start; a costTime of 0, when start
        // and end fall in the same millisecond, is left out.
        getInstance().buildAndSend(record, eventId, costTime);
    }

    /**
     * report record
     *
     * @param eventId
     * @param recordData
     */
    public static void reportRecord(String eventId, JSONObject recordData) {
        // opTime is the current time and no costTime is sent.
        getInstance().buildAndSendTimed(recordData, eventId, now(), -1);
    }

    /**
     * report record with execution time
     *
     * @param eventId
     * @param recordData
     */
    public static void reportRecordWithCost(String eventId,
                                            JSONObject recordData, long costTime) {
        // opTime is the current time; costTime is sent only when greater than 0.
        getInstance().buildAndSendTimed(recordData, eventId, now(), costTime);

    }

    public static void reportRecordRealTime(String eventId,
                                            JSONObject recordData, long costTime, boolean realtime) {
        // Goes through sendRealTime, which submits a persistent record task carrying the realtime
        // flag instead of the plain record task used by send.
        getInstance().sendRealTime(recordData, eventId, System.currentTimeMillis(), costTime, realtime);
    }

    /**
     * Submits one record task per event with the account and enabled flag as they are at this
     * moment.
     */
    private void send(JSONObject event) {
        if (initialized) {
            StatUploadTask.createRecord(account, event, enabled, false).submit();
        }
    }

    /**
     * @param record   record data
     * @param eventId  method
     * @param costTime costTime
     */
    private void buildAndSend(JSONObject record, String eventId, long costTime) {
        // Differs from buildAndSendTimed only in stamping opTime with now() instead of a time from
        // the caller.
        JSONObject event = new JSONObject();
        try {
            event.put(KEY_METHOD, eventId);
            event.put(KEY_OP_TIME, now());
            // Zero and negative costs are left out, such as the -1 that callers without a duration
            // pass.
            if (costTime > 0) {
                event.put(KEY_COST_TIME, costTime);
            }
            if (record != null) {
                event.put(KEY_RECORD, record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(event);
    }

    /**
     * eventTime is written unchanged as opTime, so callers pass epoch milliseconds, the same unit
     * now() returns.
     */
    private void buildAndSendTimed(JSONObject record, String eventId,
                                   long eventTime, long elapsedTime) {
        JSONObject event = new JSONObject();
        try {
            event.put(KEY_METHOD, eventId);
            event.put(KEY_OP_TIME, eventTime);
            if (elapsedTime > 0) {
                event.put(KEY_COST_TIME, elapsedTime);
            }
            if (record != null) {
                event.put(KEY_RECORD, record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(event);
    }

    private void sendRealTime(JSONObject record, String eventId,
                              long eventTime, long elapsedTime, boolean realtime) {
        // Checks initialized before building anything, whereas the buildAndSend paths build the
        // event first and leave send to drop it.
        if (initialized) {
            JSONObject event = new JSONObject();
            try {
                event.put(KEY_METHOD, eventId);
                event.put(KEY_OP_TIME, eventTime);
                if (elapsedTime > 0) {
                    event.put(KEY_COST_TIME, elapsedTime);
                }
                if (record != null) {
                    event.put(KEY_RECORD, record);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StatUploadTask.createPersistentRecord(account, event, enabled, realtime).submit();
        }
    }

    /**
     * @param enable
     */
    public static void setEnabled(boolean enable) {
        // Only tasks created after this call see the new value, since the flag is read when each
        // task is built.
        StatisticService.enabled = enable;
    }

    /**
     * @return the sessionId
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * Without the phone-state permission the platform throws SecurityException here, which
     * resolveDeviceId catches.
     */
    private static String getImei(Context context) {
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getDeviceId();
    }

    /**
     * @param opTime
     */
    public static void reportLogout(long opTime) {
        getInstance().buildAndSendTimed(null, EVENT_LOGOUT, opTime, -1);
    }

    /**
     * @param anonymous
     */
    public static void resetAccount(String anonymous) {
        // flushPending runs first, so the task it submits still carries the outgoing account.
        getInstance().flushPending();
        // The given anonymous name, with a null userId and type 0.
        UserAccount account = new UserAccount(anonymous, null, 0);
        getInstance().account = account;
    }

    /**
     * Start a timer
     *
     * @param eventId
     * @param recordId
     */
    public static void startTimer(String eventId, String recordId) {
        // Null ids are ignored; joining with "_" means ("a_b", "c") and ("a", "b_c") share the key
        // "a_b_c" and overwrite each other.
        if (eventId == null || recordId == null) {
            return;
        }
        getInstance().pendingTimes.put(eventId + "_" + recordId, now());
    }

    /**
     * @param error session exit
     */
    public static void reportExit(boolean error) {
        JSONObject record = new JSONObject();
        try {
            if (error) {
                record.put(KEY_TYPE, TYPE_ERROR);
            } else {
                record.put(KEY_TYPE, TYPE_LOGOUT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The exit event is submitted first and the flush task right after it.
        getInstance().buildAndSend(record, EVENT_EXIT, -1);
        getInstance().flushPending();
    }

    /**
     * 获取设备标识，用Mac地址
     */
    private static String getDeviceKey(Context context) {
        // Starts as "", so an exception leaves an empty key, while a null from getMacAddress is
        // returned as null without lowercasing.
        String deviceKey = "";
        try {
            deviceKey = NetworkUtil.getMacAddress(context);
            if (deviceKey != null) {
                deviceKey = deviceKey.toLowerCase();
            }
        } catch (Exception e) {

        }
        return deviceKey;
    }

    /**
     * shutdown stat engine
     */
    public static void shutdown() {
        // The static field is detached first, so any getInstance call from here on gets a fresh
        // object; the old one is marked uninitialized and its alarm cancelled before its context
        // is dropped, because cancelHeartbeat needs that context.
        StatisticService oldInstance = instance;
        instance = null;
        if (oldInstance != null) {
            oldInstance.initialized = false;
            oldInstance.cancelHeartbeat();
            oldInstance.context = null;
        }
    }

    /**
     * @param costTime
     */
    public static void reportSwitchEvent(long costTime) {
        getInstance().buildAndSend(null, EVENT_SWITCH_STATE, costTime);
    }

    /**
     * @param account
     */
    public static void reportOpen(String account) {
        // Gathers the same network fields as reportLogin, but account is an optional plain string
        // and the stored account is left unchanged.
        JSONObject record = new JSONObject();
        try {
            String ip = getLocalIp();
            if (ip != null) {
                record.put(KEY_IP, ip);
            }
            String mno = getOperator(getInstance().context);
            if (mno != null) {
                record.put(KEY_MNO, mno);
            }
            String network = getNetworkType(getInstance().context);
            if (network != null) {
                record.put(KEY_NETWORK, network);
            }
            if (account != null) {
                record.put(KEY_ACCOUNT, account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSend(record, EVENT_OPEN, -1);
    }

    /**
     * @return false if wifiOnly is set and the current network is a wireless NET or WAP connection
     */
    public static boolean isNetworkAllowed(boolean wifiOnly) {
        // Also returns true when wifiOnly is set but no context is stored, for example before
        // init.
        if (wifiOnly) {
            Context context = getInstance().context;
            if (context != null) {
                NetworkType networkType = NetworkUtil
                        .getWirelessType(context);
                if (networkType == NetworkType.EWirelessNET
                        || networkType == NetworkType.EWirelessWAP) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cuts at the first space only when it lies past index 0: "3.0 beta" gives "3.0"; a missing
     * package leaves "", and a null versionName is returned as null.
     */
    private static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
            if (version != null) {
                int spaceIdx = version.indexOf(' ');
                if (spaceIdx > 0) {
                    version = version.substring(0, spaceIdx);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * flush all pending stat record data
     */
    public static void flush() {
        // Submits a flush task; does nothing before init.
        getInstance().flushPending();
    }

    /**
     * report installation event of the application
     */
    public static void reportInstall(String option) {
        // A null option leaves an empty record, which is still sent.
        JSONObject record = new JSONObject();
        try {
            if (option != null) {
                record.put(KEY_OPTIONS, option);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getInstance().buildAndSend(record, EVENT_INSTALL, -1);
    }

    /**
     * Height comes first: a portrait screen 1080 wide and 1920 tall gives "1920*1080".
     */
    private static String getScreenResolution(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int apiLevel = getSdkInt();
        if (apiLevel >= 5) {
            return dm.heightPixels + "*" + dm.widthPixels;
        }
        // below API level 5 the size is reported in density-independent pixels
        int dipHeight = (int) (dm.heightPixels / dm.density);
        int dipWidth = (int) (dm.widthPixels / dm.density);
        return dipHeight + "*" + dipWidth;
    }

    /**
     * Stop sending stat events
     */
    public static void stop() {
        // Submits a reset task; does nothing before init.
        getInstance().stopSender();
    }

    public static void reportEventNow(String eventId) {
        // Passing -1 as the cost leaves costTime out.
        reportEvent(eventId, now(), -1);
    }

    /**
     * Subscriber ids starting with 46000 or 46002 give OPERATOR_CMCC, 46001 gives OPERATOR_UNICOM
     * and 46003 gives OPERATOR_TELECOM, while any other non-null id gives "unknown"; a null
     * context or id gives null, so callers omit the key.
     */
    private static String getOperator(Context context) {
        if (context == null) {
            return null;
        } else {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            if (imsi == null) {
                return null;
            } else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                return OPERATOR_CMCC;
            } else if (imsi.startsWith("46001")) {
                return OPERATOR_UNICOM;
            } else if (imsi.startsWith("46003")) {
                return OPERATOR_TELECOM;
            }
            return "unknown";
        }

    }

    /**
     * Submits the heartbeat event, then a flush task right after it.
     */
    protected static void reportHeartbeat() {
        getInstance().buildAndSend(null, EVENT_HEARTBEAT, -1);
        StatisticService.flush();
    }

    private static String getNetworkType(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo == null) {
            return null;
        }
        // Returns on the first entry that is available and connected or connecting, in the order
        // the platform lists them, so with both Wi-Fi and mobile up the result depends on that
        // order.
        for (int i = 0; i < netInfo.length; i++) {
            if (netInfo[i] == null) {
                continue;
            }
            if (!netInfo[i].isAvailable()) {
                continue;
            }
            if (!netInfo[i].isConnectedOrConnecting()) {
                continue;
            }
            // Every mobile connection is reported as GPRS.
            if (netInfo[i].getType() == ConnectivityManager.TYPE_WIFI) {
                return NET_WIFI;
            } else if (netInfo[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                return NET_GPRS;
            } else {
                return "unknown";
            }

        }
        // Reached when no listed network is available and connected, and callers then omit the
        // key.
        return null;
    }

    /**
     * Cancels any earlier alarm first, so repeated calls leave only one; the first broadcast fires
     * one interval from now and then every 30 minutes, and RTC_WAKEUP wakes the device for it.
     */
    private void scheduleHeartbeat() {
        cancelHeartbeat();
        if (context != null) {
            Intent intent = new Intent(context, HeartBeatAlarm.class);
            heartbeatIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + HEARTBEAT_INTERVAL_MS,
                    HEARTBEAT_INTERVAL_MS, heartbeatIntent);
        }
    }

    /**
     * Needs both the context and the stored intent, so nothing is cancelled once either has been
     * cleared.
     */
    private void cancelHeartbeat() {
        if (context != null && heartbeatIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(heartbeatIntent);
            heartbeatIntent = null;
        }
    }

    /**
     * Parses the string SDK field; when it is not a number, the result of 5 makes
     * getScreenResolution report raw pixels.
     */
    private static int getSdkInt() {
        try {
            return Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            // fall back to API level 5
            return 5;
        }
    }

    private static String getOsRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * API level 6 is reported as the fixed string "2.0Later"; every other level uses the release
     * string.
     */
    private static String getOsVersion() {
        int apiLevel = getSdkInt();
        switch (apiLevel) {
            case 6:
                return "2.0Later";
            default:
                return getOsRelease();
        }

    }

    /**
     * Returns the host address of the first non-loopback address found, IPv4 or IPv6 alike,
     * scanning interfaces in enumeration order; any exception gives null.
     */
    private static String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr == null || enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress != null && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    private static String getSdkVersionString() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---private function------
    private void stopSender() {
        if (initialized) {
            StatUploadTask.createReset().submit();
        }
    }

    /**
     * Submits a record task with no event; flush, resetAccount, reportLogin, reportExit and
     * reportHeartbeat all reach it, and it does nothing before init.
     */
    private void flushPending() {
        if (initialized) {
            StatUploadTask.createRecord(account, null, enabled, false).submit();
        }

    }

    /**
     * firstAccount adds the three first-account keys, realTime adds realTime = 1, and mobile is
     * included only when non-empty; before init appId, clientId and the other init fields are
     * null, and put leaves those keys out.
     */
    public JSONObject buildPayload(UserAccount firstAccount, boolean realTime) {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_PROTOCOL_VERSION, PROTOCOL_VERSION);
            json.put(KEY_XMID, appId);
            if (firstAccount != null) {
                json.put(FIRST_EVENT_ACCOUNT, firstAccount.getAccount());
                json.put(FIRST_USER_ID, firstAccount.getUserId());
                json.put(FIRST_ACCOUNT_TYPE, firstAccount.getAccountType());
            }

            json.put(KEY_CLIENT, getDeviceModel());
            json.put(KEY_VER, getSdkVersionString());
            json.put(KEY_CLIENT_ID, clientId);
            json.put(KEY_MAC, mac);
            if (!TextUtils.isEmpty(mobile)) {
                json.put(KEY_MOBILE, mobile);
            }
            if (realTime) {
                json.put(KEY_REAL_TIME, 1);
            }
            json.put(KEY_OS, "Android");
            json.put(KEY_OS_VER, getOsVersion());
            json.put(KEY_PRODUCT_VER, productVersion);
            json.put(KEY_SCREEN_RES, screenResolution);
            // reportTime is the moment this object is built, not the time of any event.
            json.put(KEY_REPORT_TIME, now());
            json.put(KEY_PRODUCT, product);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
