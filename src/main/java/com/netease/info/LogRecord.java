package com.netease.info;

public class LogRecord {

    public String title;
    public String path;
    public int level;
    public String content;
    /**
     * Fixed at construction. The public fields stay null or zero until assigned.
     */
    final ProxyProvider owner;

    public LogRecord(ProxyProvider owner){
        this.owner = owner;
    }
}
