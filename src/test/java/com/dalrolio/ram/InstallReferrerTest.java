package com.dalrolio.ram;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Play Store's referrer broadcast in a process that Android starts for the receiver alone:
 * BAApplication is created, no activity is. Nothing here may create BattleAlert first.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    @Test
    public void referrerReachesTheCoreBeforeTheGameIsOpened() throws Exception {
        AppCase.natives.reset();
        AppCase.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ads&utm_content=autumn"));
        AppCase.idle();
        assertEquals("autumn", Settings.System.getString(AppCase.app().getContentResolver(), "AnalyticsRAMII"));
        AppCase.awaitNative("onAndroidCallback(AnalyticsRAMII, autumn)");
    }
}
