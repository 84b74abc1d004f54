package com.netease.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

/**
 * Hands out the device's HTTP proxy as a LogRecord: content is the host, level the port.
 */
public class ProxyProvider {
    private final Context context;

    private ProxyProvider(Context context) {
        this.context = context;
    }

    public static ProxyProvider forContext(Context context) {
        return new ProxyProvider(context);
    }

    /**
     * Null when no proxy is set.
     */
    public LogRecord getProxy() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo info = cm == null ? null : cm.getDefaultProxy();
        if (info == null || info.getHost() == null || info.getHost().length() == 0) {
            return null;
        }
        LogRecord record = new LogRecord(this);
        record.content = info.getHost();
        record.level = info.getPort();
        return record;
    }
}
