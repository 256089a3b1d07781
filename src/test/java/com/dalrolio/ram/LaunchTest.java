/*
 * Checks what creating BattleAlert and moving it through its lifecycle do: window flags, the crash
 * handler, the JSON of device info that initData hands to the native side, update and notification
 * state on resume, start, stop and new intents, and login answers at resume. It also covers
 * message codes answered through the core and shake reports from the accelerometer. Each test
 * starts from AppCase's launched activity, and several build a second BattleAlert to watch what
 * its creation does.
 */
package com.dalrolio.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.dalrolio.ext.DeviceHelper;
import com.dalrolio.ext.UpdateHelper;
import com.dalrolio.ext.notify.NotifyManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

public class LaunchTest extends AppCase {
    /**
     * The three bits that hide the bars; tests mask the decor's visibility with this so other bits
     * don't matter.
     */
    static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | BattleAlert.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void launchPreparesTheGameAndHandsDeviceInfoToTheCore() throws Exception {
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // Schedules notification 9; launching with notify_id 9 must leave no alarm pending.
        NotifyManager.sendNotify(app(), 9, "ticker", "title", "Come back", 60);
        // A kept referrer, expected back as the r field of initData.
        Settings.System.putString(app().getContentResolver(), "AnalyticsRAMII", "utm_content=ad");
        BattleAlert game = Robolectric.buildActivity(BattleAlert.class,
                new Intent(app(), BattleAlert.class).putExtra("notify_id", 9)).create().get();

        // Creating the second BattleAlert finishes the one from AppCase's launch.
        assertTrue(activity.isFinishing());
        // The default handler may be a nested class of BAApplication, hence startsWith on the
        // name.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(BAApplication.class.getName()));
        assertEquals(BARS_HIDDEN, game.getWindow().getDecorView().getSystemUiVisibility() & BARS_HIDDEN);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNotNull(MiCommplatform.getInstance());
        // Takes the text after the initData prefix, up to the parenthesis that ends that line, as
        // the JSON object.
        String line = natives().split("battlealert: initData\\(")[1];
        JSONObject info = new JSONObject(line.substring(0, line.indexOf(")\n")));
        for (String key : "r osm osp osf dn dv c l id vn vc ch publish url name add usrbind gmail sign".split(" ")) {
            assertTrue(key, info.has(key));
        }
        assertEquals("utm_content=ad", info.getString("r"));
        assertEquals("xiaomi", info.getString("ch"));
        assertEquals("RAM", info.getString("name"));
        assertEquals("http://localhost:8080/", info.getString("url"));
        assertEquals(DeviceHelper.getDeviceId(), info.getString("id"));
    }

    @Test
    public void plainTextAppLabelStillReachesTheCore() {
        // With no label resource, the app name comes from the plain label.
        app().getApplicationInfo().labelRes = 0;
        app().getApplicationInfo().nonLocalizedLabel = "Plain";
        Robolectric.buildActivity(BattleAlert.class).create();
        assertTrue(natives().contains("\"name\":\"Plain\""));
    }

    @Test
    public void barsStayOnExcludedModels() {
        // This model must report isAvaiableHideBarUI false, and a game created on it sets none of
        // the hide bits.
        ShadowBuild.setModel("Venue 8 3840");
        assertFalse(activity.isAvaiableHideBarUI());
        BattleAlert game = Robolectric.buildActivity(BattleAlert.class).create().get();
        assertEquals(0, game.getWindow().getDecorView().getSystemUiVisibility() & BARS_HIDDEN);
    }

    @Test
    public void crashHandlerLogsTheFramesAndExits() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is called directly, so its exit runs inside expectExit; the trace logged
        // under the debug tag must hold a frame of this file, indented by four spaces.
        expectExit(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
        assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.contains("\n    LaunchTest.java:")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeHidesTheBarsAndResumesThePendingUpdateWhichStopDrops() {
        View decor = activity.getWindow().getDecorView();
        // Cleared first so the check proves that resume sets the bits again.
        decor.setSystemUiVisibility(0);
        // A pending update is the flag plus a helper; resume must show its dialog, and stop must
        // drop the helper.
        UpdateHelper.isUpdating = true;
        BattleAlert.m_updateHelper = new UpdateHelper(activity, "http://localhost/none.apk");
        controller.pause().resume();
        assertEquals(BARS_HIDDEN, decor.getSystemUiVisibility() & BARS_HIDDEN);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        controller.pause().stop();
        assertNull(BattleAlert.m_updateHelper);
    }

    @Test
    public void startAndNewIntentClearThePushHistoryAndNewIntentCancelsUpdateAndNotification() {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Content added before a restart is forgotten: after onStart, adding new returns just new.
        NotifyManager.addCurrentNotificationContent(app(), "old");
        controller.pause().stop().restart();
        assertEquals("new", NotifyManager.addCurrentNotificationContent(app(), "new"));

        NotifyManager.sendNotify(app(), 7, "ticker", "title", "Come back", 60);
        // A notification posted under the id that the new intent must cancel.
        notifications.notify(20140403, new Notification());
        UpdateHelper.isUpdating = true;
        // The new intent with notify_id 7 cancels the update, removes that notification and notify
        // 7's alarm, and clears the content history again.
        controller.newIntent(new Intent().putExtra("notify_id", 7));
        assertTrue(UpdateHelper.cancelUpdate);
        assertFalse(UpdateHelper.isUpdating);
        assertNull(shadowOf(notifications).getNotification(20140403));
        assertNull(shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("newer", NotifyManager.addCurrentNotificationContent(app(), "newer"));
    }

    @Test
    public void loginStillInProgressAtResumeIsReportedAsFailed() throws Exception {
        // This SDK's miLogin never answers, so the login stays pending until resume reports it
        // with an empty uid.
        useSdk(new MiCommplatform() {
            @Override
            public void miLogin(Activity activity, OnLoginProcessListener listener) {
            }
        });
        DeviceHelper.sendMessage(20170001);
        idle();
        assertFalse(natives().contains("onStateChanged(login"));
        controller.pause().resume();
        awaitNative("onStateChanged(login, )");
    }

    @Test
    public void keyAndValueReachTheCore() throws Exception {
        // handleMessage answers an empty string; a JSON with only key gives an empty value, and
        // one with only value gives an empty key.
        assertEquals("", activity.handleMessage(new JSONObject().put("key", "level")));
        awaitNative("onStateChanged(level, )");
        activity.handleMessageAnsyn(new JSONObject().put("value", "42"));
        awaitNative("onStateChanged(, 42)");
    }

    @Test
    public void runningServicesEventCallsTheCoreAndChecksGetTasksEveryTwelfthCall() {
        // Thirteen calls in all, one of them with a null argument; each prints
        // getRunningServices(), and 13 occurrences split into 14 pieces because text follows the
        // last one.
        BattleAlert.sendMessage(20170323, null);
        for (int i = 0; i < 12; i++) {
            BattleAlert.sendMessage(20170323);
        }
        assertEquals(14, natives().split("getRunningServices\\(\\)").length);

        // Cuts the requested permissions to INTERNET alone; eleven more calls pass, and the
        // twelfth, the twenty-fifth overall, must end the app.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).requestedPermissions =
                new String[] {"android.permission.INTERNET"};
        for (int i = 0; i < 11; i++) {
            BattleAlert.sendMessage(20170323);
        }
        expectExit(() -> BattleAlert.sendMessage(20170323));
    }

    @Test
    public void shakeIsReportedOncePerShake() {
        SensorManager sensors = app().getSystemService(SensorManager.class);
        // The accelerometer is added after AppCase's launch, so only the activity built here
        // registers, giving one listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Robolectric.buildActivity(BattleAlert.class).setup();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // At rest the magnitude is 9.8, about 1 g after dividing by gravity, which is below the
        // 2.5 threshold.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        assertFalse(natives().contains("shake"));
        // sqrt(900 + 25 + 96.04) is about 31.95, or about 3.3 g, so this reading is reported; the
        // next comes with no clock advance between them, falls within the same second and is
        // dropped, leaving one occurrence and two pieces.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 5, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-30, 5, 9.8f}).build());
        assertEquals(2, natives().split("onAndroidCallback\\(shake, \\)").length);
    }
}
