/*
 * Reports the phone's current connection from the ConnectivityManager's active network; both
 * public methods treat a missing manager, no active network, or one that is not yet connected as
 * offline.
 */
package com.dorronex.xblocean.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNet {

    /**
     * 无网络时返回""，否则返回网络类型名称(WIFI、MOBILE等)
     */
    public static String GetNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    /**
     * 2:wifi 1:移动网络 0:无网络
     */
    public static int checkNet(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) return 0;
        // Any connected type other than Wi-Fi, for example mobile or ethernet, counts as 1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is still connecting is treated as none.
        return info != null && info.isConnected() ? info : null;
    }
}
