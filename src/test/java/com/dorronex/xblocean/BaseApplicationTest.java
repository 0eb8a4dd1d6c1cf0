/*
 * Checks what starting the application has done before any test code runs:
 * BaseApplication.Instance is the Robolectric application, the channel has been read from the
 * manifest, and UMConfigure already holds the app key and that channel.
 */
package com.dorronex.xblocean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startPreInitialisesUmengWithTheManifestChannel() {
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.Instance);
        assertEquals("official", Setting.BaiduMobAd_CHANNEL);
        assertEquals(Setting.UMENG_KEY, UMConfigure.sAppkey);
        assertEquals("official", UMConfigure.sChannel);
    }
}
