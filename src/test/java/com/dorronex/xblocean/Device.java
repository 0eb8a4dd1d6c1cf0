/*
 * Puts the Robolectric phone into a known state: which network is active, and which other apps are
 * installed and launchable. Both methods act on the shared application's system services, so their
 * effect lasts for the rest of the test.
 */
package com.dorronex.xblocean;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The phone's state that tests set: its network and the other apps installed on it. */
public class Device {

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE; name as Android gives it; null name: offline. */
    public static void network(int type, String name) {
        // A null info becomes the active network, which CheckNet reads as offline.
        NetworkInfo info = null;
        if (name != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // getTypeName returns this private field, which CheckNet.GetNetworkType reports, so
            // the name is written by reflection.
            ReflectionHelpers.setField(info, "mTypeName", name);
        }
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** Installs an app with a launcher activity. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The launcher activity is named package + ".Main", e.g. "com.game.pirates.Main".
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Installing the package alone makes isAppInstalled true; the activity and its
        // MAIN/LAUNCHER filter are also needed for getLaunchIntentForPackage to return an intent,
        // without which startAppWithPackageName does nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
