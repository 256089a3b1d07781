/*
 * Checks local notifications, APK install requests and the pushed-message history under
 * Robolectric. Calls into DeviceHelper and NotifyManager schedule alarms, the test fires them
 * through the shadow AlarmManager, and then it reads what the shadow NotificationManager posted or
 * what the application started. managers() takes both shadows before each test. fireNextAlarm
 * fires the earliest alarm and calls idle() before any assert reads the outcome.
 */
package com.dalrolio.ram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.dalrolio.ext.DeviceHelper;
import com.dalrolio.ext.notify.NotifyManager;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotifyTest extends AppCase {
    /**
     * Shadows of the app's system services; they are set again before each test by managers().
     */
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before
    public void managers() {
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
    }

    void fireNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void localNotificationIsScheduledThenPostedAndItsTapOpensTheGame() {
        // now is read before the call so the window below brackets the delay of 60 seconds: 60 *
        // 1000 = 60000 ms, plus up to 2000 ms for time spent inside sendNotify.
        long now = System.currentTimeMillis();
        DeviceHelper.sendNotify(5, "ticker", "Reward", "Your reward is ready", 60);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= now + 60000 && alarm.getTriggerAtMs() < now + 62000);
        // The pending entry is stored under the key notify plus the id, here notify5, in the
        // preferences file named notify.
        assertTrue(app().getSharedPreferences("notify", 0).contains("notify5"));

        fireNextAlarm();
        Notification posted = notifications.getNotification(5);
        // The posted title is the fixed string RAM rather than the "Reward" title passed in, while
        // the body text is passed through unchanged.
        assertEquals("RAM", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your reward is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent opens BattleAlert and carries the notification id back as notify_id.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BattleAlert.class.getName(), tap.getComponent().getClassName());
        assertEquals(5, tap.getIntExtra("notify_id", 0));
    }

    @Test
    public void cancelRemovesAlarmAndNotificationOnlyWhileTheEntryExists() {
        // Cancelling before the alarm fires leaves nothing scheduled.
        DeviceHelper.sendNotify(6, "ticker", "Reward", "Soon", 60);
        DeviceHelper.cancleNotify(6);
        assertNull(alarms.peekNextScheduledAlarm());

        DeviceHelper.sendNotify(6, "ticker", "Reward", "Soon", 60);
        // Once the alarm has fired and posted, the test expects a later cancel to leave
        // notification 6 shown.
        fireNextAlarm();
        DeviceHelper.cancleNotify(6);
        assertNotNull(notifications.getNotification(6));
    }

    @Test
    public void installRequestStartsThePackageInstallerForAnExistingApk() throws Exception {
        File apk = File.createTempFile("game", ".apk");
        // A request with ticker install, title apk and the file path as message, due after 1
        // second, asks for the package installer instead of posting.
        NotifyManager.sendNotify(app(), 1, "install", "apk", apk.getPath(), 1);
        fireNextAlarm();
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file://" + apk.getPath()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        apk.delete();
        // With the file deleted, the same request starts no activity and posts nothing under id 1.
        NotifyManager.sendNotify(app(), 1, "install", "apk", apk.getPath(), 1);
        fireNextAlarm();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(notifications.getNotification(1));
    }

    /**
     * Posts a pushed message with a fixed title and the app icon, then reads the inbox
     * notification, which sits under the hash code of the string com.dalrolio.ram.notify rather
     * than a per-message id, and returns its lines.
     */
    static CharSequence[] firePush(String body) {
        NotifyManager.fireNotificationNew(app(), new Intent().putExtra(NotifyManager.TITLE, "News")
                .putExtra(NotifyManager.BODY, body).putExtra(NotifyManager.ICON_RESOURCE, R.drawable.icon));
        Notification inbox = shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification("com.dalrolio.ram.notify".hashCode());
        return inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    static String[] lines(CharSequence[] lines) {
        // assertArrayEquals compares with equals, and a CharSequence that is not a String would
        // not equal the expected strings, so each line is converted first.
        return Arrays.stream(lines).map(CharSequence::toString).toArray(String[]::new);
    }

    @Test
    public void pushedMessagesMergeIntoOneInboxUntilTheHistoryIsCleared() {
        firePush("one");
        // A second push updates the same notification, newest line first, instead of adding
        // another.
        assertArrayEquals(new String[] {"two", "one"}, lines(firePush("two")));
        assertEquals(1, notifications.size());
        // Clearing the history makes the next push start a fresh one-line inbox.
        NotifyManager.clearParseMsgCached(app());
        assertArrayEquals(new String[] {"three"}, lines(firePush("three")));
    }

    @Test
    public void historyKeepsAtMostFiveLinesAndDropsRepeats() {
        for (String body : new String[] {"a", "b", "c", "d", "e"}) {
            NotifyManager.addCurrentNotificationContent(app(), body);
        }
        // Five entries fill the history; adding f drops the oldest, a, and the result lists newest
        // first joined by newlines.
        assertEquals("f\ne\nd\nc\nb", NotifyManager.addCurrentNotificationContent(app(), "f"));
        // Re-adding d moves it to the front with no second copy, and the expected result has four
        // lines, not five: b is dropped as well.
        assertEquals("d\nf\ne\nc", NotifyManager.addCurrentNotificationContent(app(), "d"));
    }
}
