/*
 * Hosts the game as a Cocos2d-x activity. onCreate hides the system bars, keeps the screen on,
 * finishes any earlier instance and stores itself in the static m_instance, which the static
 * helpers (getInstance, sendMessage, getAppIcon, getAppName, getPluginHandler) read. It then
 * builds a JSON device profile from build.prop lines, DeviceHelper values and a push token, and
 * hands it to native initData. onCreate, onStart, onResume, onPause, onStop, onDestroy,
 * onNewIntent and onActivityResult are passed on to the ThirdpartyImpl channel object. Key/value
 * JSON messages coming back from it reach ChannelImpl.onStateChanged, either at once or on the GL
 * thread.
 */
package com.dalrolio.ram;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.dalrolio.ext.DeviceHelper;
import com.dalrolio.ext.RamPluginHandler;
import com.dalrolio.ext.ShakeHelper;
import com.dalrolio.ext.UpdateHelper;
import com.dalrolio.ext.notify.NotifyManager;
import com.dalrolio.inapp.ChannelImpl;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import lib.channel.sdk.ThirdpartyImpl;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.gree.webview.Cocos2dxWebView;
import org.json.JSONObject;

public class BattleAlert extends Cocos2dxActivity implements ThirdpartyImpl.AppCallback
{

    public static final String TAG = "debug";
	/**
	 * Local copy of the platform flag so setSystemUIVisible can test and toggle it by this class's
	 * name.
	 */
	public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    //
    //Native Implement
    //
    private ChannelImpl theNativeImpl = new ChannelImpl();

    /**
     * Created in onCreate and shared with the channel object through init; null until then, which
     * is why getPluginHandler can return null.
     */
    private RamPluginHandler theMsgHandler = null;
    /**
     * The one live activity that all static helpers work through; set in onCreate and onNewIntent,
     * cleared in onDestroy.
     */
    private static BattleAlert m_instance = null;
    private ApplicationInfo appInfo = null;
    private int uiOptions = -1;

    private ShakeHelper shakeHelper = new ShakeHelper();

    /**
     * Set from outside; onResume runs its Update only while it is non-null, and onStop and
     * onDestroy clear it.
     */
    public static UpdateHelper m_updateHelper = null;
    public ThirdpartyImpl theChannelImpl = new ThirdpartyImpl();

    /**
     * These three hold whole build.prop lines, key included (e.g. "ro.product.model=ABC"), or null
     * when checkSys found nothing or failed.
     */
    private String sysMODEL = null;
    private String sysPRODUCT = null;
    private String sysFINGERPRINT = null;

    //
    //MSG Handler
    //
    @Override
    public String handleMessage(JSONObject jsonInfo){
    	// optString turns a missing key or value into "" so onStateChanged never gets null here;
    	// its result goes straight back to the caller on the caller's thread.
    	String key = jsonInfo.optString("key", "");
        String value = jsonInfo.optString("value", "");
    	return theNativeImpl.onStateChanged(key, value);
    }
    
    @Override
    public void handleMessageAnsyn(final JSONObject jsonInfo){
    	// Posts to the GL thread of the static instance rather than this object, and returns at
    	// once without a result.
    	BattleAlert.getInstance().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				 // Any exception from onStateChanged is caught inside the runnable so it does not
				 // escape onto the GL thread.
				 try{
				        theNativeImpl.onStateChanged(jsonInfo.optString("key", ""),
				        		
				        		jsonInfo.optString("value", ""));
				        }catch(Exception e){
				        	
				        }

			}
		});
    
       
    }

    public static RamPluginHandler getPluginHandler(){
    	// Returns null before the first onCreate and after onDestroy, so callers must check.
    	return (m_instance != null ? m_instance.theMsgHandler : null);
    }
    
    //
    //Activity Override
    //
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener re-applies the hidden state each time the system changes bar visibility,
        // e.g. after the user swipes the bars in.
        if (isAvaiableHideBarUI()) {
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int paramAnonymousInt) {
                    setSystemUIVisible(false);
                }
            });
            setSystemUIVisible(false);
        }
        try
        {
            // Keeps a single live activity: an older instance still running is finished before
            // m_instance is pointed at this one.
            if (m_instance != null && !m_instance.isFinishing() )
            {
                m_instance.finish();
            }
        }catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        m_instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        shakeHelper.setShaker(getApplicationContext());
        theMsgHandler = new RamPluginHandler();
        // retrieve app info in order to know app's icon id
        try
        {
            // GET_META_DATA is needed for the icon lookup in getAppIcon; on failure appInfo stays
            // null and getAppIcon falls back to getApplicationInfo.
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        }
        catch(Exception e)
        {
            if( null != e ){
                Log.d(TAG, e.getMessage());
            }
        }
        clearNotify();
        Cocos2dxWebView.setContext(this);
        // initGameData runs before the channel object is initialised, so native initData has
        // already received the device profile by then.
        initGameData();

        theChannelImpl.init(theMsgHandler,this,this);
        theChannelImpl.onCreate(this, savedInstanceState);
    }

    private void clearNotify()
    {

        Intent theIntent = getIntent();
        if (null !=  theIntent)
        {
            Bundle bundle = theIntent.getExtras();
            if (null != bundle)
            {
                // Bundle.getInt yields 0 when "notify_id" is absent, so any intent that has extras
                // asks NotifyManager to cancel some id.
                int nId = bundle.getInt("notify_id");
                NotifyManager.cancleNotify(getApplicationContext(),nId);
            }
        }
    }

    @SuppressLint("NewApi")
	public void setSystemUIVisible(boolean show) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {

            View decorView = getWindow().getDecorView();
            // Starts from the current flags so that only the navigation, fullscreen and
            // immersive-sticky bits change and all others are kept.
            int uiOptions = decorView.getSystemUiVisibility();
            // True when the sticky bit is already set: OR-ing in a bit that is present leaves the
            // value unchanged, e.g. 0x1000 | 0x1006 == 0x1006.
            boolean isImmersiveModeEnabled = ((uiOptions | BattleAlert.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

            if (isImmersiveModeEnabled) {
                Log.i(TAG, "Is immersive mode mode on. ");
            } else {
                Log.i(TAG, "Is immersive mode mode off.");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //noinspection all
                if (show){
                    uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                else {
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (show) {
					uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
				} else {
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection all
                if (show)
                {
                    uiOptions &= ~SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                else {
                    uiOptions |= SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            }
            // Applying the flags re-fires the visibility listener set in onCreate, which calls
            // this method again with false.
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public boolean isAvaiableHideBarUI()
    {
        boolean bRet = false;
        // Requires an API level above JELLY_BEAN_MR2, i.e. KitKat or newer; on older devices
        // onCreate sets no bar listener.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            bRet = true;
            String id = android.os.Build.MODEL;
            // these models are excluded from hiding the bars
            if (id.contains("Venue 8") || id.contains("LG-LS980"))
            {
                bRet = false;
            }
        }
        return  bRet;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);        
        // request a stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);        
        return glSurfaceView;
    }

    public static BattleAlert getInstance() {
        return m_instance;
    }

    /**
     * 发送异步消息
     *
     * @param nEvent
     * @param obj
     */
    public static void sendMessage(int nEvent,Object obj) {
        if (null != m_instance) {
            // This event code bypasses the handler and calls native getRunningServices on the
            // calling thread.
            if (20170323 == nEvent) {
                m_instance.getRunningServices();
            }else
            {
                // The message targets theMsgHandler, with nEvent as what and obj as payload, and
                // is queued rather than run inline.
                Message msg = Message.obtain(m_instance.theMsgHandler, nEvent, obj);

                m_instance.theMsgHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 发送异步消息
     *
     * @param nEvent
     */
    public static void sendMessage(int nEvent) {
        if (null != m_instance) {
            if (20170323 == nEvent) {
                // The permission check only looks every twelfth call (see isNotTaskPermisson).
                // When it reports GET_TASKS missing, exitApp is called before getRunningServices.
                if(m_instance.isNotTaskPermisson())
                {
                    Log.d(TAG, "不存在GET_TASKS权限,强退");
                    DeviceHelper.exitApp();
                }
                m_instance.getRunningServices();
            }else
            {
                m_instance.theMsgHandler.sendEmptyMessage(nEvent);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        theChannelImpl.onActivityResult(this,requestCode, resultCode, data);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        theChannelImpl.onStart(this);
        NotifyManager.clearParseMsgCached(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        theChannelImpl.onStop (this);
        // Dropping the helper here means onResume after a stop runs no update unless something
        // sets m_updateHelper again.
        m_updateHelper = null;
    }

    public static void log(final String msg)
    {
        if( null != msg )
        {
            Log.d(TAG, msg);
        }
    }

    public static String getChannel()
    {
        return DeviceHelper.getMetaData("GAME_CHANNEL");
    }

    public static int getAppIcon()
    {
        // Uses the icon from the GET_META_DATA lookup made in onCreate when that succeeded, else
        // the activity's own ApplicationInfo.
        return (null != m_instance.appInfo)?m_instance.appInfo.icon:m_instance.getApplicationInfo().icon;
    }
    public static String getAppName()
    {

        return m_instance.getApplicationInfo().loadLabel(m_instance.getPackageManager()).toString();
    }

    @Override
    protected void onResume() {
    
        super.onResume();
        theChannelImpl.onResume(this);
        // Re-hides the bars each time the activity comes back, since they may have been shown
        // while it was paused.
        setSystemUIVisible(false);
        if( null != m_updateHelper)
        {
            m_updateHelper.Update();
        }
    }
    
    @Override
    protected void onPause() {
    
        super.onPause();
        theChannelImpl.onPause(this);
    }
    
    @Override
    protected void onDestroy() {
    
        super.onDestroy();
        theChannelImpl.onDestroy(this);
        Log.d(TAG, "----------------onDestroy-----------------");
        m_instance = null;
        m_updateHelper = null;
    }
    
    @Override
    public void onBackPressed() {
    
        super.onBackPressed();
        
    }

    @Override
    protected  void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        theChannelImpl.onNewIntent(this,intent);
        // setIntent makes the clearNotify call below read the extras of this new intent instead of
        // the launching one.
        setIntent(intent);
        Log.d(TAG, "----------------onNewIntent-----------------");
        // Raises cancelUpdate and clears isUpdating on the shared UpdateHelper flags when the
        // activity is re-delivered an intent.
        UpdateHelper.cancelUpdate = true;
        UpdateHelper.isUpdating = false;
        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(20140403);
        // Re-claims the static slot in case it was cleared or replaced while this activity was in
        // the background.
        m_instance = this;
        clearNotify();
        NotifyManager.clearParseMsgCached(getApplicationContext());
    }

    private void initGameData()
    {
        try
        {
            // Must come first: it fills sysMODEL, sysPRODUCT and sysFINGERPRINT, which the JSON
            // below uses in place of the Build fields.
            checkSys();
            String  appName = getAppName();
            String  lang = DeviceHelper.getLanguage();
            String  ver = DeviceHelper.getVersionName();   
            String reffer = DeviceHelper.getValue("AnalyticsRAMII");
            String ch =  getChannel();
            String subChannel = DeviceHelper.getMetaData("PUBLISH_CHANNEL");
            // A missing or empty PUBLISH_CHANNEL value falls back to the GAME_CHANNEL value, so
            // "publish" equals "ch" in that case.
            if (TextUtils.isEmpty(subChannel)) {
                subChannel = ch;
            }
            String push;
            Context context = this.getApplicationContext();
            String deviceId = DeviceHelper.getDeviceId();

            XGPushConfig.enableDebug(this, false);
            // Registration reports back through the callback later, but the token is read on the
            // very next step, so it may not reflect this registration yet.
            XGPushManager.registerPush(context, deviceId ,new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Log.d("TPush", "注册成功，设备token为：" + data);
                }
                @Override
                public void onFail(Object data,int errCode, String msg){
                    Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                }
            });
            push = XGPushConfig.getToken(this);

            JSONObject jsonobject = new JSONObject();          
            jsonobject.put("r", reffer);
            // Each of these three uses the raw build.prop line when checkSys found one, else the
            // Build constant.
            jsonobject.put("osm", sysMODEL == null ? Build.MODEL:sysMODEL);
            jsonobject.put("osp", sysPRODUCT == null ? Build.PRODUCT:sysPRODUCT);
            jsonobject.put("osf", sysFINGERPRINT == null ? Build.FINGERPRINT: sysFINGERPRINT);
            jsonobject.put("dn",DeviceHelper.getDeviceName());
            jsonobject.put("dv",DeviceHelper.getDeviceVersion());
            jsonobject.put("c", DeviceHelper.getCountry());
            jsonobject.put("l", lang);
            jsonobject.put("id", deviceId);
            jsonobject.put("vn", ver);
            jsonobject.put("vc", DeviceHelper.getVersionCode());
            jsonobject.put("ch", ch);
            jsonobject.put("publish", subChannel);
            jsonobject.put("url", DeviceHelper.getMetaData("SERVER_URL"));
            jsonobject.put("name", appName);
            jsonobject.put("add","relay.example");
            jsonobject.put("usrbind","1");
            jsonobject.put("gmail", DeviceHelper.getMailAddress());
            jsonobject.put("sign", getSignCodeFromJNI());
            // The "push" key is left out entirely when the token read back is null or empty.
            if(!TextUtils.isEmpty(push))
            {
                jsonobject.put("push", push);
            }
            
            if(!TextUtils.isEmpty(reffer))
            {
                // Double quotes are replaced before URL decoding. URLDecoder throws on malformed
                // escapes, and the empty catch below stops that from aborting the profile build.
                reffer = reffer.replace('"', '.');
                try
                {
                    String [] items = java.net.URLDecoder.decode(reffer,"utf-8").split("&");
                    if( null != items )
                    {
                        for (int i=0;i< items.length;i++ )
                        {
                            if( null == items[i]){
                                continue;
                            }
                            if( items[i].startsWith("utm_content=") )
                            {
                                String str = items[i].replace("utm_content=", "");
                                break;
                            }
                        }
                    }
                }catch (Exception e)
                {
                }
            }
            // Any exception earlier in this method skips initData entirely; the outer catch logs
            // it.
            String strDeviceInfo = jsonobject.toString();
            // Hands the full profile to native code as one JSON string; only reached when every
            // step above succeeded.
            initData(strDeviceInfo);
        }
        catch (Exception e)
        {
            Log.e(TAG, "initGameData failed", e);
        }
        
    }

    // reads the model, fingerprint and product name lines from /system/build.prop
    private  void checkSys()
    {
        try
        {      
            File file = new File("/system/build.prop");
            // Returns with the three fields untouched (null on first use) when the file is absent
            // or not a regular file.
            if( !file.isFile() || !file.exists()) 
            {   
                return;
            } 
            String encoding="ASCII";
        
            InputStreamReader read = new  InputStreamReader(new FileInputStream(file),encoding);
            BufferedReader bufferedReader = new BufferedReader(read);
            String lineTxt = null;          
            while((lineTxt = bufferedReader.readLine()) != null)    
            {                  
                // indexOf > 0 needs the key to have a prefix, e.g. "ro.product.model=ABC" matches
                // at index 2. A later matching line overwrites an earlier one.
                if ( lineTxt.indexOf(".product.model=") > 0 )
                {
                    sysMODEL = lineTxt;
                }            
                else if( lineTxt.indexOf(".build.fingerprint=") > 0 )
                {  
                    sysFINGERPRINT = lineTxt;
                }
                else if( lineTxt.indexOf(".product.name=") > 0 )
                {
                    sysPRODUCT = lineTxt;
                }    
            }     
            bufferedReader.close();   
        } 
        catch (Exception e) 
        {      
            // Any read failure resets all three fields so initGameData uses the Build constants
            // instead of partial data.
            sysMODEL = null;
            sysPRODUCT = null;
            sysFINGERPRINT = null;	    	
        }  
    }

    private boolean checkPlayServices() {
        return false;
    }

    private static int getAppVersion(Context context) {
    
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A NameNotFoundException for the app's own package is rethrown unchecked rather than
            // returned as a code.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    // checks only on every twelfth call whether GET_TASKS is requested
    private int m_nCheckTaskPerNum = 0;
    public boolean isNotTaskPermisson()
    {
        boolean isNot = false;
        // Post-increment: calls seeing 0 through 10 return false without checking; the twelfth
        // call sees 11, resets the counter to 0 and runs the check, and the cycle repeats.
        if(m_nCheckTaskPerNum++ > 10)
        {
            m_nCheckTaskPerNum = 0;
            // Refreshes m_requestedPermissions from the package manager before each check instead
            // of caching it across checks.
            getAppPermisson();
            String theCheck = "android.permission.GET_TASKS";
            // A true result means GET_TASKS is missing from the requested permissions of this
            // package. On the calls that look, m_requestedPermissions must already be filled, since
            // getAppPermisson only logs when the package is not found.
            for (int i = 0; i < m_requestedPermissions.length; i++ )
            {
                if (m_requestedPermissions[i].equals(theCheck))
                {
                    return false;
                }
            }
            isNot = true;
        }
        return isNot;
    }
    private String [] m_requestedPermissions = null;
    private void getAppPermisson()
    {
        Context packageContext = getApplicationContext();
        try {
            PackageManager pm = packageContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageContext.getPackageName(), 0);
            String s = pi.packageName;
            // The second lookup asks for GET_PERMISSIONS, which is what fills
            // requestedPermissions.
            PackageInfo pkgInfo = pm.getPackageInfo(s, PackageManager.GET_PERMISSIONS);
            m_requestedPermissions = pkgInfo.requestedPermissions;
        }catch (PackageManager.NameNotFoundException e)
        {
            Log.e("##ddd", "retrieve permi.");
        }
    }

    /**
     * Implemented in the battlealert library; receives the JSON device profile built in
     * initGameData.
     */
    private native void initData(String strDeviceInfo);
    private native String getSignCodeFromJNI();
    private native void getRunningServices();
    
    static {
        // Runs when the class is initialised, before any of the native methods above can be
        // called.
        System.loadLibrary("battlealert");
    }
}
