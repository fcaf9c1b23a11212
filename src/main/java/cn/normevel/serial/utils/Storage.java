/*
 * Returns the external storage root as an absolute path ending in a slash.
 */
package cn.normevel.serial.utils;

import android.os.Environment;

public class Storage {
    public static String getPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }
}
