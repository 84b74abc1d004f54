/*
 * Holds one proxy's title, path, host and port, bound to a fixed owning ProxyProvider.
 */
package com.netease.info;

public class ProxyInfo {

    public String title;
    public String path;
    public int port;
    public String host;
    final ProxyProvider owner;

    public ProxyInfo(ProxyProvider owner){
        this.owner = owner;
    }
}
