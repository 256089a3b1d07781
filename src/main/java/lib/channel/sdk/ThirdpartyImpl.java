/*
 * Connects the game to MiCommplatform for login and payment, turning SDK results into {key, value}
 * JSON messages sent through AppCallback.handleMessageAnsyn. init must run first, since it stores
 * the handler, activity and callback that later calls use and starts the SDK in horizontal
 * orientation. doPay reads the details that setPlayerInfo stores. inLoginProc marks a login in
 * progress, so resuming without a result can still report a failed login.
 */
package lib.channel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import org.json.JSONObject;

public class ThirdpartyImpl {
    /**
     * Values for the message "key" field; callNative is only called here with login and pay.
     */
    private static final String native_auth_code="auth_code";
    private static final String native_login="login";
    private static final String native_logout="logout";
    private static final String native_pay="pay";

    private String theGameUserId=null;
    private String theChannelUserId=null;
    private JSONObject game_info=null;
    private Handler m_theHandler=null;
    private Activity m_theActivity=null;
    private AppCallback m_theAppCallback=null;
    /**
     * Set after miLogin is called, and cleared by the SDK result or by onResume.
     */
    private boolean inLoginProc=false;

    public void init(Handler theHandler, Activity theActivity, AppCallback theAppCallback){
        m_theHandler = theHandler;
        m_theActivity = theActivity;
        m_theAppCallback = theAppCallback;

        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_APP_ID");
        appInfo.setAppKey("YOUR_APP_KEY");

        MiCommplatform.Init(theActivity, appInfo);
        MiCommplatform.getInstance().update_screen_orientation(ScreenOrientation.horizontal);
    }

    /**
     * Does nothing without a callback, and only logs JSON or callback exceptions.
     */
    private void callNative(String key, String value){
        try {
            if(m_theAppCallback!=null) {
                JSONObject obj = new JSONObject();
                obj.put("key", key);
                obj.put("value", value);
                m_theAppCallback.handleMessageAnsyn(obj);
            }
        }catch(Exception e){
            Log.e("debug", e.getMessage());
        }
    }

    public void onStart(Activity theActivity) {
    }

    public void onStop(Activity theActivity) {
    }

    /**
     * Only logs, and only while a login is in progress.
     */
    public void onPause(Activity theActivity) {
        if(inLoginProc) {
            Log.e("debug", "onPause");
        }
    }

    /**
     * A resume during a login with no channel user id counts as a failed login, reported once with
     * an empty value. After setPlayerInfo without cUserId the id is "0", which is not empty, so
     * nothing is sent.
     */
    public void onResume(Activity theActivity) {
        if(inLoginProc && TextUtils.isEmpty(theChannelUserId)) {
            inLoginProc = false;
            callNative(native_login,"");
        }
    }

    public void onCreate(Activity theActivity, Bundle savedInstanceState) {
    }

    public void onNewIntent(Activity theActivity, Intent intent) {
    }

    public void onDestroy(Activity theActivity) {
    }

    public void onActivityResult(Activity theActivity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Always reports the back press as not handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void exitApp(Activity theActivity){
    }

    /**
     * A missing userId or cUserId defaults to "0"; info must not be null.
     */
    public void setPlayerInfo(JSONObject info){
        game_info= info;
        theGameUserId = info.optString("userId", "0");
        theChannelUserId = info.optString("cUserId", "0");
    }

    /**
     * After delay milliseconds, sends the init handler an empty message whose what is method.
     */
    public void doWorkDelayed(int delay, int method) {
        m_theHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_theHandler.sendEmptyMessage(method);
            }
        }, delay);
    }

    /**
     * On code 0 the SDK uid is reported as the login value, and on -18006 nothing is sent. Every
     * other code reports an empty value. If miLogin throws, an empty login is reported at once.
     */
    public void doLogin() {
        Log.d("debug", "call doLogin");
        try {
            MiCommplatform.getInstance().miLogin(m_theActivity, new OnLoginProcessListener() {

                @Override
                public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                    inLoginProc = false;
                    switch (code) {
                        case 0:
                            // 登录成功
                            long uid=accountInfo.getUid();
                            theChannelUserId=""+uid;
                            accountInfo.getSessionId();
                            callNative(native_login,theChannelUserId);
                            break;
                        case -12:
                            callNative(native_login,"");
                            break;
                        case -102:
                            callNative(native_login,"");
                            break;
                        case -18006:
                            break;
                        default:
                            callNative(native_login,"");
                            break;
                    }
                }
            });
            // Set once miLogin returns, so onResume can detect a login that got no result.
            inLoginProc = true;
        }catch (Exception e){
            Log.e("debug", e.getMessage());
            callNative(native_login,"");
        }
    }

    /**
     * Logout and account switch do nothing and send no message.
     */
    public void doLogout() {
    }

    public void doAccountSwitch() {
    }

    /**
     * Joins the ids into the CP user info: userId "u1", orderId "o9", coin 60 and serverId "s2"
     * give "u1:o9:coin_id_60:s2".
     */
    public void doPay(String orderId, String price, int coin, String serverId, String userId, String userName) {
        String extendOrderId = userId + ":" + orderId + ":coin_id_" + coin + ":" + serverId;
        theGameUserId = userId;

        try {
            // Truncates the price to a whole number, so "6.99" becomes 6. A non-numeric price
            // throws, which skips payment and shows a toast with no pay message sent.
            int nMoney= (int)Double.parseDouble(price);

            MiBuyInfo miBuyInfo = new MiBuyInfo();
            miBuyInfo.setCpOrderId(orderId);
            miBuyInfo.setCpUserInfo(extendOrderId);
            miBuyInfo.setAmount(nMoney);

            //设置用户信息，可自定义内容
            Bundle mBundle = new Bundle();
            mBundle.putString("balance", "0");
            // If setPlayerInfo never ran, game_info is null, so this throws and the toast is shown
            // instead of paying.
            mBundle.putString("vip", "vip"+game_info.optString("vip", "0"));
            mBundle.putString("lv", game_info.optString("roleLevel", "1"));
            mBundle.putString("partyName", "帮派");
            mBundle.putString("roleName", game_info.optString("userName", theGameUserId));
            mBundle.putString("roleId", theGameUserId);
            mBundle.putString("serverName", game_info.optString("serverId", "1"));
            miBuyInfo.setExtraInfo(mBundle);

            // On code 0 "success" is sent, on -18004 "cancel", and on -18006 nothing. On -18003 or
            // any other code "failed" is sent.
            MiCommplatform.getInstance().miUniPay(m_theActivity, miBuyInfo, new OnPayProcessListener(){
                @Override
                public void finishPayProcess(int code) {
                    switch (code) {
                        case 0:
                            callNative(native_pay, "success");
                            break;
                        case -18006:
                            break;
                        case -18003:
                            callNative(native_pay, "failed");
                            break;
                        case -18004:
                            callNative(native_pay,"cancel");
                            break;
                        default:
                            callNative(native_pay, "failed");
                            break;
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e("debug", e.getMessage());
            Toast.makeText(m_theActivity, "charge failed - Exception: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * These UI hooks do nothing.
     */
    public void showFlowUI(){
    }

    public void hideFlowUI(){
    }

    public void showUserCenter() {
    }

    public void showCustomerService(){
    }

    /**
     * Receives the messages built by callNative; only handleMessageAnsyn is called in this class.
     */
    public interface AppCallback {
        public void handleMessageAnsyn(JSONObject obj);
        public String handleMessage(JSONObject obj);
    }
}
