/*
 * Picks where app files go: an easyeye folder on external storage when DeviceUtil reports it
 * usable, otherwise the app's folder under the data directory.
 */
package com.netease.storage;

import android.os.Environment;

import com.netease.protecteyes.util.DeviceUtil;

public class FilePaths {
    private static final String externalDir = Environment.getExternalStorageDirectory()
            .toString() + "/easyeye/";
    private static final String internalDir = Environment.getDataDirectory() + "/data/com.netease.protecteyes/";

    public static String getExternalDir() {
        return externalDir;
    }

    public static String getStorageDir() {
        return DeviceUtil.isStorageUsable(true) ? externalDir : internalDir;
    }
}
