package com.netease.info;

import android.content.Context;
import android.net.Proxy;

/**
 * Hands out the device's HTTP proxy as a ProxyInfo.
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
    public ProxyInfo getProxy() {
        String host = Proxy.getHost(context);
        if (host == null || host.length() == 0) {
            return null;
        }
        ProxyInfo proxy = new ProxyInfo(this);
        proxy.host = host;
        proxy.port = Proxy.getPort(context);
        return proxy;
    }
}
