/*
 * Runs logcat with time-stamped output as a child process and copies each line into the log under
 * tag SysLog until stopped or the output ends. shutdown can come from another thread, so the stop
 * flag and process are volatile; the finally block always clears the process and
 * Logger.logcatThread.
 */
package com.netease.log;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

// Reads the logcat output and writes each line to the log.
class LogcatThread extends Thread {
    final Logger logger;
    volatile boolean stopped = false;
    volatile Process process;

    LogcatThread(Logger logger) {
        super();
        this.logger = logger;
    }

    public void shutdown() {
        Logger.log("PaintLogThread:", "shutdown");
        // Set before destroying, so the loop exits at its next check even if readLine still
        // returns a line.
        stopped = true;
        // Read into a local so that run's finally clearing the field cannot null it between the
        // check and destroy.
        Process current = process;
        if (current != null) {
            current.destroy();
            process = null;
        }
    }

    @Override
    public void run() {
        try {
            Logger.log("PaintLogThread:", "start");
            ArrayList<String> progs = new ArrayList<String>();
            progs.add("logcat");
            progs.add("-v");
            progs.add("time");
            String[] argv = progs.toArray(new String[progs.size()]);
            process = Runtime.getRuntime().exec(argv);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
            for (; ; ) {
                if (stopped) {
                    break;
                }
                String line = reader.readLine();
                // Lines read while Logger.logWriter is null are dropped, not buffered; only a null
                // line, meaning end of output, ends the loop.
                if (line != null && Logger.logWriter != null) {
                    Logger.writeLog("SysLog", line, Log.VERBOSE);
                } else if (line == null) {
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("NTLog", "logcatToFile Exception:" + e.toString());
        } finally {
            // Also runs after an exception, e.g. a read cut off by shutdown destroying the process.
            Process current = process;
            if (current != null) {
                current.destroy();
            }
            process = null;
            Logger.logcatThread = null;
        }
    }
}
