/*
 * Checks DeviceHelper's device facts, settings, URL coding, navigation and process control, and
 * TrackerBroadcastReceiver's install-referrer handling. Each test first arranges Robolectric
 * shadow state, then calls the helper and compares its answer. Every test runs after AppCase's
 * launch, so BattleAlert is already running and natives starts empty.
 */
package com.dalrolio.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalrolio.ext.DeviceHelper;
import com.dalrolio.ram.advertiser.TrackerBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

public class DeviceTest extends AppCase {
    @Test
    public void deviceFactsComeFromTheDeviceAndTheManifest() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setVersionRelease("15");
        // Two accounts of different types are added so the mail check can show which type is
        // listed.
        shadowOf(AccountManager.get(app())).addAccount(new Account("hero@example.com", "com.google"));
        shadowOf(AccountManager.get(app())).addAccount(new Account("player one", "com.game"));
        shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number("5550100");
        app().getSystemService(WifiManager.class).setWifiEnabled(true);

        assertEquals("US", DeviceHelper.getCountry());
        String id = DeviceHelper.getDeviceId();
        // The id is the Settings value under deviceID with uuid appended, and a second call must
        // give the same id.
        assertEquals(Settings.System.getString(app().getContentResolver(), "deviceID") + "uuid", id);
        assertEquals(id, DeviceHelper.getDeviceId());
        assertEquals("Pixel 9", DeviceHelper.getDeviceName());
        assertEquals("15", DeviceHelper.getDeviceVersion());
        assertEquals("1.0", DeviceHelper.getVersionName());
        assertEquals(1, DeviceHelper.getVersionCode());
        assertEquals("xiaomi", BattleAlert.getChannel());
        assertEquals("http://localhost:8080/", DeviceHelper.getMetaData("SERVER_URL"));
        assertEquals("RAM", BattleAlert.getAppName());
        assertEquals(R.drawable.icon, BattleAlert.getAppIcon());
        // Only the com.google account appears, and each address is followed by a semicolon.
        assertEquals("hero@example.com;", DeviceHelper.getMailAddress());
        assertEquals("5550100", DeviceHelper.getPhoneNumber());
        assertTrue(DeviceHelper.isWifiEnabled());
    }

    @Test
    public void languageTellsSimplifiedFromOtherChinese() {
        // The default locale is global to the JVM, so it is restored in finally for later tests.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("zh-CN", DeviceHelper.getLanguage());
            // Any other Chinese region, here HK, maps to zh-TW; non-Chinese locales give the bare
            // language code.
            Locale.setDefault(new Locale("zh", "HK"));
            assertEquals("zh-TW", DeviceHelper.getLanguage());
            Locale.setDefault(Locale.JAPAN);
            assertEquals("ja", DeviceHelper.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void versionCodeAbove4000000LosesIt() {
        // Edits the package info that the package manager hands out, so the helper's next read
        // sees the new code.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        // Codes above 4000000 drop that amount: 4000123 gives 123, while exactly 4000000 stays as
        // it is.
        info.versionCode = 4000123;
        assertEquals(123, DeviceHelper.getVersionCode());
        info.versionCode = 4000000;
        assertEquals(4000000, DeviceHelper.getVersionCode());
    }

    @Test
    public void metaDataReadsIntAndLongValuesButNotZero() throws Exception {
        // The first lookup loads the static metaData bundle, which the test then reads by
        // reflection and extends.
        DeviceHelper.getMetaData("GAME_CHANNEL");
        Bundle metaData = (Bundle) field(DeviceHelper.class, "metaData");
        metaData.putInt("APP_ID", 12345);
        metaData.putLong("BIG_ID", 5000000000L);
        metaData.putInt("NONE", 0);
        // Int and long values come back as decimal strings; an int of 0 comes back as null, like a
        // missing key.
        assertEquals("12345", DeviceHelper.getMetaData("APP_ID"));
        assertEquals("5000000000", DeviceHelper.getMetaData("BIG_ID"));
        assertNull(DeviceHelper.getMetaData("NONE"));
    }

    @Test
    public void settingsKeepValues() {
        DeviceHelper.setValue("ram_key", "ram value");
        assertEquals("ram value", DeviceHelper.getValue("ram_key"));
        // setValue writes through to Settings.System under the same key.
        assertEquals("ram value", Settings.System.getString(app().getContentResolver(), "ram_key"));
        assertNull(DeviceHelper.getValue("missing_key"));
    }

    @Test
    public void urlCodingIsUtf8AndEmptyOnFailure() {
        // UTF-8 form encoding: the space becomes +, & becomes %26, and the Chinese character
        // becomes its three escaped UTF-8 bytes.
        assertEquals("a+b%26%E4%BD%A0", DeviceHelper.URLEncode("a b&你"));
        assertEquals("a b&你", DeviceHelper.URLDecode("a+b%26%E4%BD%A0"));
        // A malformed escape and a null input both yield an empty string rather than an exception.
        assertEquals("", DeviceHelper.URLDecode("%zz"));
        assertEquals("", DeviceHelper.URLEncode(null));
    }

    static ActivityManager.RunningAppProcessInfo process(String name) {
        // Each process is named after its own package and given service importance.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        return info;
    }

    static void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // FLAG_SYSTEM here marks the package as a system app.
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void navigationAndProcesses() {
        DeviceHelper.openUrl("https://example.com/forum");
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/forum"), view.getData());
        // The view intent must carry NO_HISTORY.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        DeviceHelper.backToHome();
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        DeviceHelper.restart();
        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        assertEquals(BattleAlert.class.getName(), relaunch.getComponent().getClassName());
        // restart relaunches BattleAlert with exactly CLEAR_TASK and NEW_TASK and kills its own
        // process.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // An ordinary game, an alipay package and a system app, each installed and then listed as
        // running.
        install("com.other.game", 0);
        install("com.pay.alipay", 0);
        install("com.android.phone", ApplicationInfo.FLAG_SYSTEM);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : new String[] {"com.other.game", "com.pay.alipay", "com.android.phone"}) {
            processes.add(process(name));
        }
        ActivityManager activityManager = app().getSystemService(ActivityManager.class);
        shadowOf(activityManager).setProcesses(processes);
        DeviceHelper.killOtherApp();
        // The last package whose background processes were killed must be com.other.game, although
        // the alipay and system entries come after it in the list.
        assertEquals("com.other.game", shadowOf(activityManager).getBackgroundPackage());
    }

    @Test
    public void installReferrerIsKeptAndHandedToTheCore() throws Exception {
        // The referrer is encoded once more than its content: decoding gives
        // utm_source=play&utm_content=spring%20ad, and decoding the utm_content value again gives
        // spring ad.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dplay%26utm_content%3Dspring%2520ad"));
        // The broadcast is delivered on the main looper, so it must be idled before the checks.
        idle();
        assertEquals("spring ad", Settings.System.getString(app().getContentResolver(), "AnalyticsRAMII"));
        // The core hears of it through onAndroidCallback, possibly from another thread, hence
        // awaitNative.
        awaitNative("onAndroidCallback(AnalyticsRAMII, spring ad)");
        assertEquals("spring ad", TrackerBroadcastReceiver.getAdReffer());
        // The part spring matches the kept value spring ad, while summer does not.
        assertTrue(TrackerBroadcastReceiver.checkReffer(app(), "spring"));
        assertFalse(TrackerBroadcastReceiver.checkReffer(app(), "summer"));
    }

    @Test
    public void mobpartnerReferrerTakesTheCampaignAndCheckFallsBackToSettings() throws Exception {
        // Calling onReceive directly skips the looper. With utm_source mobpartner, the kept value
        // is the source and utm_campaign joined by a semicolon, and utm_content is not used.
        new TrackerBroadcastReceiver().onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=mobpartner&utm_campaign=summer&utm_content=x"));
        assertEquals("mobpartner;summer", TrackerBroadcastReceiver.getAdReffer());

        // Clearing the static value makes checkReffer fall back to the Settings entry; once that
        // is null too, the check fails.
        setField(TrackerBroadcastReceiver.class, "currentAdReffer", null);
        assertTrue(TrackerBroadcastReceiver.checkReffer(app(), "summer"));
        Settings.System.putString(app().getContentResolver(), "AnalyticsRAMII", null);
        assertFalse(TrackerBroadcastReceiver.checkReffer(app(), "summer"));
    }
}
