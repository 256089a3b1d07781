/*
 * Sends DeviceHelper.sendMessage codes and opens the web dialog, then checks what reaches the
 * screen, the SDK and the native side. Messages are handled on the main looper, so most tests idle
 * it before looking; answers to the core are checked through awaitNative because they may come
 * from another thread. The web-dialog tests share webDialog, web and client, which showWebDialog
 * fills in, and the alert tests go through alert and click. The payment and login tests replace
 * the SDK's answers with useSdk.
 */
package com.dalrolio.ram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.dalrolio.ext.CommonDialog;
import com.dalrolio.ext.DeviceHelper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends AppCase {
    /**
     * Depth-first search that returns the view itself when it matches, else the first match among
     * its children in order, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    Dialog webDialog;
    WebView web;
    WebViewClient client;

    /**
     * Shows the dialog, idles so that it appears, and keeps the first CommonDialog shown, with its
     * WebView and that view's client, so tests can send page events by hand.
     */
    void showWebDialog(String url, String flag) {
        DeviceHelper.showWebDialog("Wait", url, flag);
        idle();
        webDialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof CommonDialog).findFirst().get();
        web = find(webDialog.getWindow().getDecorView(), WebView.class);
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void webDialogShowsTheLocalPageFramedAndClosesOnRedirect() {
        showWebDialog("help/index.html", "localweb");
        assertTrue(webDialog.isShowing());
        // The localweb flag turns a relative path into an asset URL.
        assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());
        // The WebView sits in a frame with a nine-patch background, and the dialog also holds an
        // image with a drawable.
        assertTrue(((View) web.getParent()).getBackground() instanceof NinePatchDrawable);
        assertNotNull(find(webDialog.getWindow().getDecorView(), ImageView.class).getDrawable());
        assertTrue(client.shouldOverrideUrlLoading(web, "elex://close"));
        assertFalse(webDialog.isShowing());
    }

    @Test
    public void webDialogShowsALoadErrorThenCloses() {
        showWebDialog("http://localhost/news", "news");
        client.onPageStarted(web, "http://localhost/news", null);
        // A load error replaces the spinner's message with the error's description.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://localhost/news");
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(spinner).getMessage());
        assertTrue(webDialog.isShowing());
        // The dialog stays open until one second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(webDialog.isShowing());
    }

    @Test
    public void facebookLoginHandsTheTokenToTheCore() throws Exception {
        showWebDialog("https://www.facebook.com/dialog/oauth", "facebook");
        // The token is read from the fragment of the success URL, up to the next &, and sent with
        // the facebook flag; the dialog then closes.
        client.onPageFinished(web, "https://www.facebook.com/connect/login_success.html#access_token=TOKEN1&expires_in=5183");
        awaitNative("onWebCallback(TOKEN1, facebook)");
        assertFalse(webDialog.isShowing());
    }

    AlertDialog alert(String message, String ok, String cancel, String code) {
        // Message 2100 takes the text, the two button labels and a code that comes back with each
        // button's report.
        DeviceHelper.sendMessage(2100, message, ok, cancel, code);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void alertDialogSplitsTitleAndBodyAndReportsEachButton() throws Exception {
        // ### separates the title from the body.
        AlertDialog dialog = alert("Update###A new version is ready", "OK", "Later", "ASK");
        assertEquals("Update", shadowOf(dialog).getTitle());
        assertEquals("A new version is ready", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        awaitNative("AlertDialogEventAsync(ASK, POSITIVE)");
        // The same code comes back with NEGATIVE for the other button.
        click(alert("Update###Body", "OK", "Later", "ASK"), DialogInterface.BUTTON_NEGATIVE);
        awaitNative("AlertDialogEventAsync(ASK, NEGATIVE)");
    }

    @Test
    public void alertDialogWithoutSeparatorIsAllTitleAndLeavesOutEmptyButtons() {
        // Without ### the whole text is the title; an empty label hides its button, and so does
        // the null label below.
        AlertDialog dialog = alert("Server closed", "OK", "", "INFO");
        assertEquals("Server closed", shadowOf(dialog).getTitle());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog = alert("Retry###Body", null, "Cancel", "INFO");
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void okOnAppExitExitsInsteadOfReporting() {
        AlertDialog dialog = alert("Quit###Leave the game?", "OK", "Cancel", "APP_EXIT");
        // With code APP_EXIT the positive button ends the app, and no POSITIVE report reaches the
        // core.
        expectExit(() -> click(dialog, DialogInterface.BUTTON_POSITIVE));
        assertFalse(natives().contains("POSITIVE"));
    }

    @Test
    public void networkCheckAnswersOneWhenConnectedAndWarnsWhenNoNetworkIs() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        assertEquals(1, DeviceHelper.isConnectingToInternet());

        // With no active network and no networks at all, the answer is still 1; only a network
        // listed as disconnected gives 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).clearAllNetworks();
        assertEquals(1, DeviceHelper.isConnectingToInternet());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, DeviceHelper.isConnectingToInternet());
        // The warning toast is posted on the main looper.
        idle();
        assertEquals(activity.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());
        // One connected network of another type is enough to answer 1 again.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, DeviceHelper.isConnectingToInternet());
    }

    @Test
    public void hideInputMessageDismissesTheEditBox() {
        Cocos2dxEditBoxDialog editBox = new Cocos2dxEditBoxDialog(activity);
        editBox.show();
        // Message 6100 dismisses an edit box that is showing.
        DeviceHelper.sendMessage(6100);
        idle();
        assertFalse(editBox.isShowing());
    }

    @Test
    public void storeVersionMessageReplacesAnOlderVersion() {
        DeviceHelper.setValue("ram_ba_joys_ly", "0.9");
        // Message 1 stores the app's version name in place of the older value.
        DeviceHelper.sendMessage(1);
        idle();
        assertEquals("1.0", DeviceHelper.getValue("ram_ba_joys_ly"));
    }

    @Test
    public void loginAnswersTheUidOrEmpty() throws Exception {
        // The default SDK answers login with an empty uid; one that reports account 4242 gives
        // that uid.
        DeviceHelper.sendMessage(20170001);
        idle();
        awaitNative("onStateChanged(login, )");
        useSdk(new MiCommplatform() {
            @Override
            public void miLogin(Activity activity, OnLoginProcessListener listener) {
                listener.finishLoginProcess(0, new MiAccountInfo(4242, "session"));
            }
        });
        DeviceHelper.sendMessage(20170001);
        idle();
        awaitNative("onStateChanged(login, 4242)");
    }

    /**
     * The order the core sends for a charge: order id, price as a string, coin count and user.
     */
    static final String ORDER = "{\"orderId\":\"o-1\",\"price\":\"6.0\",\"coin\":60,\"userId\":\"u-1\"}";

    @Test
    public void payBeforePlayerInfoFailsThenTheOrderGoesToTheSdk() throws Exception {
        // Before any player info has been sent, a charge fails at once with a toast.
        DeviceHelper.sendMessage(20170006, ORDER);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("charge failed"));

        // Message 20170000 carries the player info as its fourth text; after it, the default SDK's
        // answer reaches the core as failed.
        DeviceHelper.sendMessage(20170000, "", "", "",
                "{\"userId\":\"u-1\",\"cUserId\":\"c-1\",\"vip\":3,\"roleLevel\":20,\"userName\":\"Hero\",\"serverId\":\"s9\"}");
        DeviceHelper.sendMessage(20170006, ORDER);
        idle();
        awaitNative("onStateChanged(pay, failed)");

        List<MiBuyInfo> orders = new ArrayList<>();
        // An SDK that keeps the order and reports code 0 turns the answer into success.
        useSdk(new MiCommplatform() {
            @Override
            public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
                orders.add(buyInfo);
                listener.finishPayProcess(0);
            }
        });
        DeviceHelper.sendMessage(20170006, ORDER);
        idle();
        awaitNative("onStateChanged(pay, success)");
        assertEquals("o-1", field(orders.get(0), "cpOrderId"));
        // The price string 6.0 becomes the whole amount 6, and the extra info comes from the
        // player info: vip 3 as vip3, level 20 as a string, the user name and the server id.
        assertEquals(6, field(orders.get(0), "amount"));
        Bundle extra = (Bundle) field(orders.get(0), "extraInfo");
        assertEquals("vip3", extra.getString("vip"));
        assertEquals("20", extra.getString("lv"));
        assertEquals("Hero", extra.getString("roleName"));
        assertEquals("s9", extra.getString("serverName"));
    }

    @Test
    public void payWithoutPriceOrOrderIdIsOnlyLogged() {
        // Each incomplete order is only logged under the debug tag, naming the missing field, and
        // no toast is shown.
        DeviceHelper.sendMessage(20170006, "{\"orderId\":\"o-1\"}");
        DeviceHelper.sendMessage(20170006, "{\"price\":\"6\"}");
        idle();
        assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("doPay.price is wrong")));
        assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("doPay.orderId is wrong")));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void exitMessageFinishesAndEndsTheProcess() throws ReflectiveOperationException {
        // A second activity, already stopped, sits behind the game.
        Activity behind = Robolectric.buildActivity(Activity.class).setup().pause().stop().get();
        // Finds the record of behind in ActivityThread's activity map by reflection.
        for (Object record : ((Map<?, ?>) field(ActivityThread.currentActivityThread(), "mActivities")).values()) {
            if (field(record, "activity") == behind) {
                Field stopped = record.getClass().getDeclaredField("stopped");
                stopped.setAccessible(true);
                stopped.set(record, true); // as the framework marks a stopped activity
            }
        }
        expectExit(() -> {
            // Message 99999999 finishes both the stopped activity and the game, kills its own
            // process and exits.
            DeviceHelper.sendMessage(99999999);
            idle();
        });
        assertTrue(behind.isFinishing());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void delayedChannelWorkReachesTheHandlerAfterTheDelay() {
        DeviceHelper.setValue("ram_ba_joys_ly", "0.9");
        // Work 1 posted with a 500 ms delay does what message 1 does: after 400 ms the old value
        // stays, and after 100 ms more it is replaced.
        activity.theChannelImpl.doWorkDelayed(500, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("0.9", DeviceHelper.getValue("ram_ba_joys_ly"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1.0", DeviceHelper.getValue("ram_ba_joys_ly"));
    }
}
