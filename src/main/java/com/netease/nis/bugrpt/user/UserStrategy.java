/*
 * Holds per-app reporting settings for the crash reporter, and falls back to defaults or AppInfo
 * where a value is unset. String setters ignore null and cut some values to a fixed length. A
 * bounded, timestamped breadcrumb log is kept under the object's own lock. The append and read
 * methods synchronize on the same monitor, so a reader never sees a half-written eviction. Up to
 * 200 custom key/value pairs can also be kept, and are turned into a JSONObject when read.
 */
package com.netease.nis.bugrpt.user;

import android.content.Context;

import com.netease.nis.bugrpt.core.AppInfo;
import com.netease.nis.bugrpt.core.Config;
import com.netease.nis.bugrpt.core.StringUtils;
import com.netease.nis.bugrpt.core.ParamMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class UserStrategy {
    private String channel;
    private String userId;
    private String userTag;
    private String scene;
    private String appId;
    private String versionSuffix;
    private IExceptionCallback uncaughtCallback;
    private boolean anrMonitored;
    private boolean ndkCrashMonitored;
    private boolean startupMonitored;
    private Map userDefinedParams;
    private LinkedList trackLog;
    private int maxBreadcrumbCount;

    /**
     * All string fields start as "" rather than null, so getters such as getAppID can compare with
     * "" without a null check. All three monitors start enabled, and at most 500 breadcrumbs are
     * kept.
     */
    public UserStrategy(Context context) {
        super();

        this.channel = "";
        this.userId = "";
        this.userTag = "";
        this.scene = "";
        this.appId = "";
        this.versionSuffix = "";
        this.uncaughtCallback = null;
        this.anrMonitored = true;
        this.ndkCrashMonitored = true;
        this.startupMonitored = true;
        this.userDefinedParams = null;
        this.trackLog = null;
        this.maxBreadcrumbCount = 500;
        this.userDefinedParams = new ParamMap();
        this.trackLog = new LinkedList();
    }

    public String getChannel() {
        return this.channel;
    }

    public void setChannel(String channel) {
        if(channel != null) {
            this.channel = channel;
        }
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        if(userId != null) {
            this.userId = StringUtils.truncate(userId, 64);
        }
    }

    public String getScene() {
        return this.scene;
    }

    public void setScene(String scene) {
        if(scene != null) {
            this.scene = StringUtils.truncate(scene, 48);
        }
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        if(appId != null) {
            this.appId = appId;
        }
    }

    /**
     * Multiplies by 1000 and writes the result into the shared Config singleton rather than into
     * this object, so a value of 5 becomes 5000 ms.
     */
    public void setDelayTime(long delay) {
        Config.getInstance().delayMillis = 1000L * delay;
    }

    public String getUserTag() {
        return this.userTag;
    }

    /**
     * Tags build up into one space-separated string: "vip" followed by "beta" gives "vip beta". A
     * new tag is skipped if it already occurs as a substring, so "ip" is not added after "vip".
     * The joined result is then cut to 48 characters.
     */
    public void setUserTag(String userTag) {
        if(userTag != null) {
            if(this.userTag != null && !this.userTag.equals("")) {
                if(!this.userTag.contains(userTag)) {
                    this.userTag = this.userTag + " " + userTag;
                }
            }
            else {
                this.userTag = userTag;
            }

            this.userTag = StringUtils.truncate(this.userTag, 48);
        }
    }

    /**
     * Each stored entry already ends with "\n", so plain concatenation gives one line per
     * breadcrumb in insertion order.
     */
    public synchronized String getTrackLog() {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = this.trackLog.iterator();
        while(iterator.hasNext()) {
            builder.append(((String)iterator.next()));
        }

        return builder.toString();
    }

    public void appendTrackLog(String log) {
        synchronized(this) {
            // A multi-line message becomes several breadcrumbs, one per non-empty line, and each
            // can evict an older one.
            String[] lines = log.split("\n");
            for (String line : lines) {
                if(!StringUtils.isEmpty(line) && line != null && this.trackLog != null) {
                    this.appendLogLine(line);
                }
            }
        }
    }

    private void appendLogLine(String line) {
        // A breadcrumb limit of 0 keeps no track log at all
        if(line != null && this.trackLog != null && this.maxBreadcrumbCount > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date())).append(" ").append(android.os.Process.myPid()).append(" ").append(android.os.Process.myTid());
            builder.append(" I bugrpt:").append(StringUtils.truncate(line, 200));
            builder.append("\n");
            // Drops the oldest entry once the limit is reached. With the default limit of 500, the
            // 501st line pushes out the first.
            if(this.trackLog.size() >= this.maxBreadcrumbCount) {
                this.trackLog.removeFirst();
            }

            this.trackLog.add(builder.toString());
        }
    }

    public boolean isAnrMonitored() {
        return this.anrMonitored;
    }

    public void setAnrMonitorStatus(boolean monitored) {
        this.anrMonitored = monitored;
    }

    public boolean isNdkCrashMonitored() {
        return this.ndkCrashMonitored;
    }

    public void setCollectNdkCrash(boolean collect) {
        this.ndkCrashMonitored = collect;
    }

    public void addUserDefinedParam(String strKey, String strValue) {
        // A key must be 1 to 50 characters of letters, digits, '_' or '-'. Keys that fail, or a
        // null value, are dropped silently, and the value is cut to 200 characters.
        if ((this.userDefinedParams != null) && (strKey != null) && (strValue != null) && (strKey.length() <= 50) && strKey.matches("[a-zA-Z[0-9]_-]+")) {
            String newValue = StringUtils.truncate(strValue, 200);
            this.userDefinedParams.put(strKey, newValue);
        }
    }

    public JSONObject getUserDefineParam() {
        JSONObject result = new JSONObject();
        // Any exception while copying stops the loop and returns the entries copied so far.
        try {
            if(this.userDefinedParams != null) {
                Iterator iterator = this.userDefinedParams.entrySet().iterator();
                while(iterator.hasNext()) {
                    Object entry = iterator.next();
                    new StringBuilder().append("Key = ").append((String)((Map.Entry)entry).getKey()).append(", Value = ").append((
                        String)((Map.Entry)entry).getValue());
                    result.put(((String)((Map.Entry)entry).getKey()), ((Map.Entry)entry).getValue());
                }
            }
        }
        catch (Exception ignored) {
        }

        return result;
    }

    public void setVersionSuffix(String version) {
        this.versionSuffix = version;
    }

    public String getVersionSuffix() {
        return this.versionSuffix;
    }

    public void setUserUncaughtExceptionCallback(IExceptionCallback exceptionCallback) {
        if(exceptionCallback != null) {
            this.uncaughtCallback = exceptionCallback;
        }
    }

    public void dealUserUncaughtExceptionCallback(Thread th, Throwable throwable) {
        if(this.uncaughtCallback != null) {
            this.uncaughtCallback.uncaughtException(th, throwable);
        }
    }

    /**
     * Appends "_" and the suffix to the version name only when a suffix is set: "1.2.0" with
     * "beta" gives "1.2.0_beta". If reading the version name throws, "" is returned.
     */
    public String getAppVersion(Context context) {
        String version = "";
        try {
            StringBuilder builder = new StringBuilder();
            new AppInfo();
            builder.append(AppInfo.getVersionName(context));
            String versionSuffix = this.getVersionSuffix();
            if (versionSuffix != null && !versionSuffix.equals("")) {
                builder.append("_").append(versionSuffix);
            }
            version = builder.toString();

        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    public String getAppID(Context context) {
        String appId = this.getAppId();
        // An explicit app id set through setAppId wins, and AppInfo is consulted only while it is
        // still "".
        if(appId.equals("")) {
            new AppInfo();
            appId = AppInfo.getAppId(context);
        }

        return appId;
    }

    public void setBreadcrumbCount(int count) {
        // Only values from 0 up to one below the current limit are accepted. The limit can
        // therefore only shrink, and 0 turns breadcrumbs off.
        if ((count >= 0) && (count < this.maxBreadcrumbCount)) {
            this.maxBreadcrumbCount = count;
        }
    }

    public void setStartupMonitor(boolean flag) {
        this.startupMonitored = flag;
    }

    public boolean isStartupInfoMonitored() {
        StringBuilder builder = new StringBuilder();
        builder.append("monitor startup info:").append(this.startupMonitored);
        return this.startupMonitored;
    }
}
