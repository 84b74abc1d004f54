/*
 * Captures tag, message and level at construction so a Logger.writeLog call can be handed off as a
 * Runnable and run later.
 */
package com.netease.log;

/**
 * Writes a single log entry when run.
 */
final class LogWriteTask implements Runnable {

    final String tag;
    final String message;
    final int level;

    LogWriteTask(String tag, String message, int level) {
        this.tag = tag;
        this.message = message;
        this.level = level;
    }

    @Override
    public void run() {
        Logger.writeLog(tag, message, level);
    }
}
