package com.netease.info;

import android.content.Context;
import android.net.Proxy;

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
        String host = Proxy.getHost(context);
        if (host == null || host.length() == 0) {
            return null;
        }
        LogRecord record = new LogRecord(this);
        record.content = host;
        record.level = Proxy.getPort(context);
        return record;
    }
}
