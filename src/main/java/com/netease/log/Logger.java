/*
 * Every level method funnels into print, which sends the entry to logcat first and then to
 * writeLog for the file copy. writeLog and flush both lock on the class, so a flush never runs in
 * the middle of a write.
 */
package com.netease.log;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;

/**
 * Logs to android.util.Log, and appends each entry to logWriter while one is open.
 */
public class Logger {

    /** Open log file, or null when entries go to android.util.Log only. */
    static Writer logWriter;
    static LogcatThread logcatThread;

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    /**
     * Same as error, logging at Log.ERROR.
     */
    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    /**
     * Logs at Log.ASSERT, the highest logcat priority.
     */
    public static void f(String tag, String msg) {
        print(Log.ASSERT, tag, msg);
    }

    /**
     * Same as debug, logging at Log.DEBUG.
     */
    public static void log(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    private static void print(int level, String tag, String msg) {
        // String.valueOf hands Log.println the text "null" when msg is null. The file line gets
        // the same text from string concatenation.
        Log.println(level, tag, String.valueOf(msg));
        writeLog(tag, msg, level);
    }

    static synchronized void writeLog(String tag, String msg, int level) {
        if (logWriter != null) {
            try {
                // Line format is millis, numeric level, tag and message, e.g. "123 3/Main:
                // started" for a debug entry, since Log.DEBUG is 3.
                logWriter.write(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                // A failed write drops that entry and logs a warning instead, and the caller never
                // sees the exception.
                Log.w("Logger", "writeLog failed", e);
            }
        }
    }

    public static synchronized void flush() {
        if (logWriter != null) {
            try {
                logWriter.flush();
            } catch (IOException e) {
                Log.w("Logger", "flush failed", e);
            }
        }
    }
}
