/*
 * Drives the APK update flow: DeviceHelper.sendMessage with code 44 and a URL starts it, and the
 * tests check the dialog, the ongoing notification with id 20140403, the saved file, the install
 * alarm, and the exits or activity starts that follow. A loopback HttpServer serves the file at
 * /game.apk, but each request waits on the send latch, so a test can inspect the in-progress state
 * before the body goes out. The URL's port is read from the server at each startUpdate.
 */
package com.dalrolio.ram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import com.dalrolio.ext.DeviceHelper;
import com.dalrolio.ext.UpdateHelper;
import com.dalrolio.ext.notify.MyIntentService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The APK update against a server on 127.0.0.1 that sends the file once the test lets it. */
public class UpdateTest extends AppCase {
    /**
     * 300 KB of the byte 7; the saved file is compared against this array byte for byte.
     */
    final byte[] apk = new byte[300 * 1024];
    /**
     * Stays closed until a test or stop() counts it down; every request waits on it before
     * answering.
     */
    final CountDownLatch send = new CountDownLatch(1);
    HttpServer server;
    NotificationManager notifications;

    @Before
    public void serve() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game.apk", exchange -> {
            try {
                // An interrupted wait returns without sending any response.
                send.await();
            } catch (InterruptedException e) {
                return;
            }
            // Declares the exact length, 300 * 1024 = 307200 bytes, so the body is sent with a
            // fixed Content-Length rather than in chunks.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        // The download goes under external storage (see the path in the first test), so the shadow
        // reports it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        notifications = app().getSystemService(NotificationManager.class);
    }

    /** Lets a download that still runs stop by itself before the server goes. */
    @After
    public void stop() throws InterruptedException {
        UpdateHelper.cancelUpdate = true;
        send.countDown();
        awaitDownloadThreadEnd();
        server.stop(0);
    }

    /**
     * Polls every 20 ms, at most 250 times (about 5 seconds), while any live thread has a stack
     * frame whose text contains downloadApkThread; past the limit it returns without failing.
     */
    static void awaitDownloadThreadEnd() throws InterruptedException {
        for (int i = 0; i < 250 && Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.toString(stack).contains("downloadApkThread")); i++) {
            Thread.sleep(20);
        }
    }

    AlertDialog startUpdate() {
        // The URL is sent with a space on each side, yet the tests expect the download to go
        // ahead.
        DeviceHelper.sendMessage(44, " http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk ");
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void apkUpdateDownloadsWithProgressThenAsksToInstallAndExits() throws Exception {
        AlertDialog dialog = startUpdate();
        assertTrue(dialog.isShowing());
        // While the server still holds the body, the dialog shows and an ongoing notification with
        // a custom content view is posted.
        Notification ongoing = shadowOf(notifications).getNotification(20140403);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(ongoing.contentView);

        // The exit count is taken before the body is released, because the download finishes on
        // its own thread and the exit comes later.
        int before = exits.get();
        send.countDown();
        awaitExit(before);
        idle();
        File file = new File(Environment.getExternalStorageDirectory(), "download/BattleAlert.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Progress reaches 100 once all 307200 bytes have arrived, and the dialog is then
        // dismissed.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.update_progress)).getProgress());
        assertFalse(dialog.isShowing());
        ShadowAlarmManager.ScheduledAlarm install = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Install is not started directly but scheduled as an alarm whose intent carries the
        // install, apk and file-path extras that NotifyTest shows lead to the package installer.
        Intent request = shadowOf(install.operation).getSavedIntent();
        assertEquals("install", request.getStringExtra("tickerText"));
        assertEquals("apk", request.getStringExtra("title"));
        assertEquals(file.toString(), request.getStringExtra("message"));
    }

    @Test
    public void downloadThatKeepsFailingIsTriedThreeTimesThenTheUrlIsOpened() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Each connection attempt asks the default ProxySelector, so counting select calls
                // counts tries.
                tries.incrementAndGet();
                throw new IllegalStateException(); // a failure with no message
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            startUpdate();
            awaitDownloadThreadEnd();
        } finally {
            // Restored in finally because the default selector is shared by the whole JVM.
            ProxySelector.setDefault(system);
        }
        // Exactly three tries, then the URL is opened with ACTION_VIEW and the download
        // notification is removed.
        assertEquals(3, tries.get());
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNull(shadowOf(notifications).getNotification(20140403));
    }

    @Test
    public void updateDialogCancelsAndExitsOrGoesHome() {
        expectExit(() -> {
            // The negative button sets cancelUpdate, removes the download notification and exits.
            startUpdate().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        });
        assertTrue(UpdateHelper.cancelUpdate);
        assertNull(shadowOf(notifications).getNotification(20140403));

        BattleAlert.m_updateHelper = null;
        // After the helper is cleared, the positive button starts the home screen instead of
        // exiting.
        startUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void otherUrlIsOpenedAndTheAppExitsWhileNoUrlRestarts() {
        expectExit(() -> {
            // A URL in another scheme is opened with ACTION_VIEW and the app exits; an empty
            // message instead relaunches BattleAlert.
            DeviceHelper.sendMessage(44, "market://details?id=com.dalrolio.ram");
            idle();
        });
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=com.dalrolio.ram"), view.getData());

        DeviceHelper.sendMessage(44, "");
        idle();
        Intent relaunch = shadowOf(app()).getNextStartedActivity();
        assertEquals(BattleAlert.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void downloadNotificationTapCancelsTheUpdateAndExits() {
        startUpdate();
        Intent tap = shadowOf(shadowOf(notifications).getNotification(20140403).contentIntent).getSavedIntent();
        // The tap goes to MyIntentService; handleIntent runs it on the test thread, which cancels
        // the update, clears isUpdating, removes the notification and exits.
        expectExit(() -> Robolectric.buildIntentService(MyIntentService.class, tap).create().handleIntent());
        assertTrue(UpdateHelper.cancelUpdate);
        assertFalse(UpdateHelper.isUpdating);
        assertNull(shadowOf(notifications).getNotification(20140403));
    }
}
