/*
 * Holds the download directory, built once when the class loads from the external storage
 * directory and ending in a separator, plus a mutable landscape flag.
 */
package com.dorronex.xblocean.util;

import android.os.Environment;

import java.io.File;

public class PopularizeConst {
    /**
     * 下载目录：内部存储/Downloads/
     */
    public static final String SD_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "Downloads" + File.separator;
    /**
     * Static and shared by every caller, so code that sets it for one call must set it back.
     */
    public static boolean isLandscapeScreen = false;
}
