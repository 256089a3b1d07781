/*
 * Static bridge between the native game layer and Android. Almost every method reaches the running
 * activity through BattleAlert.getInstance(), so that instance must exist before they are called.
 * It supplies device and locale facts, manifest meta-data (cached after the first read), app
 * version data, and a persistent device id kept in system settings. It also forwards coded
 * messages as Bundles to BattleAlert and shows alert, web and notification UI; alert button
 * presses go back to native code through AlertDialogEventAsync. Process control (finishing
 * activities, restart, exit) is built on closeActivities.
 */
package com.dalrolio.ext;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.dalrolio.ext.notify.NotifyManager;
import com.dalrolio.ram.BattleAlert;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceHelper
{
	/**
	 * Filled on the first getMetaData call and then reused; it is never reloaded while the process
	 * lives.
	 */
	private static Bundle metaData = null;

	/**
	 * Reads the framework's private activity map through reflection and finishes every activity
	 * whose record is paused or stopped, leaving a resumed activity alone. Any reflection or cast
	 * failure ends the whole loop silently, so activities finished before the failure stay
	 * finished and the rest are skipped.
	 */
	public static void closeActivities()
	{
		try
		{

			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			/** 取得ActivityThread实例,方便找到它相关属性 */
			Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread", new Class[]
			{});

			Object currentActivityThread = currentActivityThreadMethod.invoke(activityThreadClass, new Object[]
			{});
			/** 方便找到ActivityThread里面的 Activity的引用属性，方便finish */
			Field theActivities = activityThreadClass.getDeclaredField("mActivities");
			theActivities.setAccessible(true);
			/** 此为mActivities在ActivityThread里面类型为Map<IBinder, ActivityClientRecord> (HashMap, 新版本为ArrayMap) */
			Map<?, ?> activityRecords = (Map<?, ?>) theActivities.get(currentActivityThread);
			/** 循环关闭Activity */
			Iterator<?> iterator = activityRecords.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<?, ?> theEntry = (Map.Entry<?, ?>) iterator.next();
				Object theEntryValue = theEntry.getValue();
				Class<?> recordClass = null;
				/** 找到ActivityRecord或ActivityClientRecord的class */
				Class<?>[] declaredClasses = activityThreadClass.getDeclaredClasses();
				for (Class<?> declaredClass : declaredClasses)
				{
					if (declaredClass.getSimpleName().equals("ActivityRecord")
							|| declaredClass.getSimpleName().equals("ActivityClientRecord"))
					{
						recordClass = declaredClass;
						break;
					}
				}
				Field pausedField = recordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				boolean isPaused = (Boolean) pausedField.get(theEntryValue);

				/** 获取stop属性 */
				Field stoppedField = recordClass.getDeclaredField("stopped");
				stoppedField.setAccessible(true);
				boolean isStopped = (Boolean) stoppedField.get(theEntryValue);

				if (isPaused || isStopped)
				{
					/** 找到mActivities管理的Activity!! */
					Field activityField = recordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					Activity theActivity = (Activity) activityField.get(theEntryValue);
					Log.d("debug", "finish:" + theActivity.toString());
					theActivity.finish();
				}
			}
		}
		catch ( Exception e)
		{
		}

	}

	/**
	 * Tells the channel layer the app is exiting, finishes background activities, then relaunches
	 * the app's own launch intent.
	 */
	public static void restart()
	{
		BattleAlert theContext = BattleAlert.getInstance();

		theContext.theChannelImpl.exitApp(theContext);
		closeActivities();
		if (theContext != null)
		{
			Intent theIntent = theContext.getPackageManager().getLaunchIntentForPackage(theContext.getPackageName());
			// Defaults to HONEYCOMB so that a failed SDK read still takes the new-task branch.
			int nVersion = Build.VERSION_CODES.HONEYCOMB;
			try
			{
				nVersion = android.os.Build.VERSION.SDK_INT;
			}
			catch ( Exception e)
			{
			}
			if (nVersion >= Build.VERSION_CODES.HONEYCOMB)
			{
				// CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task. The process
				// is then killed right after startActivity so the relaunch comes up in a new
				// process.
				theIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				theContext.startActivity(theIntent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else
			{
				ActivityManager am = (ActivityManager) theContext.getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage(theContext.getPackageName());
			}
			Log.d("debug", "----------------reload-----------------");
		}
	}

	public static String getMailAddress()
	{
		StringBuilder sb = new StringBuilder();
		// 正则表达式，用于匹配帐户形式
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		// 获取Android设备中所有帐户
		Account[] accounts = AccountManager.get(BattleAlert.getInstance()).getAccounts();
		for (Account account : accounts)
		{
			// 如果该帐户名称匹配邮箱地址形式
			if (emailPattern.matcher(account.name).matches())
			{
				String accountName = account.name;
				String accountType = account.type;
				sb.append(account.name);
				sb.append(";");
				Log.d("debug", "name:" + accountName + ", type:" + accountType);
			}
		}
		return sb.toString();
	}

	/**
	 * Any decoding exception, including one caused by null input, is swallowed, and the initial
	 * empty string is returned instead.
	 */
	public static String URLDecode(String strEncoded)
	{
		String s = "";

		try
		{
			s = URLDecoder.decode(strEncoded, "utf-8");
		}
		catch ( Exception e)
		{
		}
		return s;
	}

	public static String URLEncode(String strDecoded)
	{
		String s = "";
		try
		{
			s = URLEncoder.encode(strDecoded, "utf-8");
		}
		catch ( Exception e)
		{
		}
		return s;
	}

	public static void sendNotify(int nId, String tickerText, String title, String message, int delay)
	{
		// Cancelling first means a repeated send with the same id replaces the earlier
		// notification.
		NotifyManager.cancleNotify(BattleAlert.getInstance(), nId);
		NotifyManager.sendNotify(BattleAlert.getInstance(), nId, tickerText, title, message, delay);
	}

	public static void cancleNotify(int nId)
	{
		NotifyManager.cancleNotify(BattleAlert.getInstance(), nId);
	}

	public static void sendMessage(final int nCode)
	{
		BattleAlert.sendMessage(nCode);
	}

	/**
	 * In each overload, "count" equals the number of msgN strings placed in the Bundle, numbered
	 * from msg1.
	 */
	public static void sendMessage(final int nCode, final String strMsg1)
	{
		final Bundle data = new Bundle();
		data.putInt("count", 1);
		data.putString("msg1", strMsg1);
		BattleAlert.sendMessage(nCode, data);
	}

	public static void sendMessage(final int nCode, final String strMsg1, final String strMsg2)
	{
		final Bundle data = new Bundle();
		data.putInt("count", 2);
		data.putString("msg1", strMsg1);
		data.putString("msg2", strMsg2);
		BattleAlert.sendMessage(nCode, data);
	}

	public static void sendMessage(final int nCode, final String strMsg1, final String strMsg2, final String strMsg3)
	{
		final Bundle data = new Bundle();
		data.putInt("count", 3);
		data.putString("msg1", strMsg1);
		data.putString("msg2", strMsg2);
		data.putString("msg3", strMsg3);
		BattleAlert.sendMessage(nCode, data);
	}

	public static void sendMessage(final int nCode, final String strMsg1, final String strMsg2, final String strMsg3, final String strMsg4)
	{
		final Bundle data = new Bundle();
		data.putInt("count", 4);
		data.putString("msg1", strMsg1);
		data.putString("msg2", strMsg2);
		data.putString("msg3", strMsg3);
		data.putString("msg4", strMsg4);
		BattleAlert.sendMessage(nCode, data);
	}

	public static void openUrl(String strUrl)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
		// NO_HISTORY keeps the launched viewer out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		BattleAlert.getInstance().startActivity(intent);
	}

	public static void backToHome()
	{
		// Equivalent to pressing the home key; the app is moved to the background, not closed.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BattleAlert.getInstance().startActivity(intent);
	}

	public static native void AlertDialogEventAsync( String strDlgCode, String strEventType);

	public static native void onAndroidCallback( String strCode, String strResult);

	public static String getCountry()
	{
		String strCountry = Locale.getDefault().getCountry();
		BattleAlert.log("getCountry is " + strCountry);
		return strCountry;
	}

	public static String getLanguage()
	{
		String strLang = Locale.getDefault().getLanguage();
		// Chinese is split by country: only "zh" with country "CN" gives "zh-CN". Every other
		// Chinese locale, such as zh-HK or zh-SG, becomes "zh-TW"; other languages return the bare
		// code, such as "en".
		if (strLang.equals("zh"))
		{
			strLang += "-" + Locale.getDefault().getCountry();
			if (!strLang.equals("zh-CN"))
			{
				strLang = "zh-TW";
			}
		}
		BattleAlert.log("getLanguage is " + strLang);

		return strLang;
	}

	/**
	 * Reuses an id stored in system settings under "deviceID", or creates a random UUID and tries
	 * to store it. If storing fails, a new UUID is produced on every call. The suffix "uuid" is
	 * always appended to the returned id.
	 */
	public static String getDeviceId()
	{
		String deviceID = getValue("deviceID");
		if (TextUtils.isEmpty(deviceID))
		{
			deviceID = UUID.randomUUID().toString();
			if (!TextUtils.isEmpty(deviceID))
			{
				setValue("deviceID", deviceID);
			}
		}
		return deviceID + "uuid";
	}

	public static String getDeviceName()
	{
		String ret = android.os.Build.MODEL;
		BattleAlert.log("getDeviceName is " + ret);

		return ret;
	}

	public static String getDeviceVersion()
	{
		String ret = android.os.Build.VERSION.RELEASE;
		BattleAlert.log("getDeviceVersion is " + ret);

		return ret;
	}

	public static void showWebDialog(String strLoadingMsg, String url, String flag)
	{
		final Bundle data = new Bundle();
		data.putInt("count", 2);
		data.putString("msg", strLoadingMsg);
		data.putString("url", url);
		data.putString("flag", flag);
		// 1000: show web dialog message
		BattleAlert.sendMessage(1000, data);
	}

	public static void showDialog(String strLoading, String strURL, String flag)
	{
		try
		{
			if (strURL != null && strURL.length() > 0)
			{
				// The loading text is a static field on WebDialog and is set before the dialog is
				// built. An empty or null text falls back to "Loading...", and an empty URL shows
				// nothing at all.
				WebDialog.loading = (strLoading != null && strLoading.length() > 0) ? strLoading : "Loading...";

				WebDialog dlg = new WebDialog(BattleAlert.getInstance(), strURL, flag);
				dlg.show();
			}
		}
		catch ( Exception e)
		{
			BattleAlert.log("showWebDialog is fail, " + e.getMessage());
		}
	}

	/**
	 * Finishing and killing are separate steps: failures in closing activities are ignored so that
	 * the process kill always runs.
	 */
	public static void exitApp()
	{
		try
		{
			closeActivities();
			BattleAlert.getInstance().finish();
		}
		catch ( Exception e)
		{
		}

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Tries the key as a string, then as an int, then as a long. An int or long of 0 is treated as
	 * absent and yields null; for example, an int value of 12345 returns "12345". Any exception,
	 * such as a missing instance or no meta-data bundle, also yields null.
	 */
	public static String getMetaData( String metaKey)
	{
		String metaValue;
		try
		{
			if (metaData == null)
			{
				BattleAlert theActivity = BattleAlert.getInstance();
				ApplicationInfo appInfo = theActivity.getPackageManager().getApplicationInfo(theActivity.getPackageName(),
						PackageManager.GET_META_DATA);
				metaData = appInfo.metaData;
			}
			metaValue = metaData.getString(metaKey);

			if (metaValue == null)
			{
				int nValue = metaData.getInt(metaKey, 0);
				if (nValue != 0)
				{
					metaValue = String.valueOf(nValue);
					log("[MetaData] " + metaKey + "=[int]" + metaValue);
				}
				else
				{
					long theValue = metaData.getLong(metaKey, 0);
					if (theValue != 0)
					{
						metaValue = String.valueOf(theValue);
						log("[MetaData] " + metaKey + "=[long]" + metaValue);
					}
				}
			}
			else
			{
				log("[MetaData] " + metaKey + "=" + metaValue);
			}
		}

		catch ( Exception e)
		{
			log("getMetaData is fail, " + e.getMessage());
			metaValue = null;
		}
		return metaValue;
	}

	public static String getSignCode()
	{
		return "";
	}

	public static void killOtherApp()
	{
		int sdkVersion = Build.VERSION.SDK_INT;
		Context mContext = BattleAlert.getInstance();
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);// 活动管理器
		java.util.List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();// 获得所有运行中的进程
		int nSize = processes.size();
		for (int i = 0; i < nSize; i++)
		{
			try
			{
				String pkgName = processes.get(i).processName; // 包名
				int importance = processes.get(i).importance; // 优先级
				// The process name is used as a package name. A process whose name is not an
				// installed package throws, and the per-iteration catch skips it.
				android.content.pm.ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(pkgName,
						PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
				// Only non-system processes with importance of at least 100 are considered. Names
				// containing any of the three listed substrings are excluded from
				// killBackgroundProcesses.
				if (importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && ((info.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0))
				{                                                      // 过滤前台程序 过滤系统程序
					if (sdkVersion >= Build.VERSION_CODES.FROYO
							&& !(pkgName.contains(".alipay") || pkgName.contains(".elex") || pkgName.contains(".input")))
					{
						am.killBackgroundProcesses(pkgName); // 结束进程
						Log.v("debug", "kill : " + pkgName + " , " + importance);
					}
				}
			}
			catch ( Exception e)
			{
			}
		}
	}

	/**
	 * Values go to Settings.System, so they are device-wide and outlive the app's own data. Write
	 * failures are only logged.
	 */
	public static void setValue( String key, String value)
	{
		try
		{
			Settings.System.putString(BattleAlert.getInstance().getContentResolver(), key, value);
			BattleAlert.log("[setValue] " + key + "=" + value);
		}
		catch ( Exception e)
		{
			BattleAlert.log("setValue is fail, " + e.getMessage());
		}
	}

	public static String getValue( String key)
	{
		String string = null;
		try
		{
			// Returns null when the key is absent or the read throws.
			string = Settings.System.getString(BattleAlert.getInstance().getContentResolver(), key);
			BattleAlert.log("[getValue] " + key + "=" + string);
		}
		catch ( Exception e)
		{
			BattleAlert.log("getValue is fail, " + e.getMessage());
		}
		return string;
	}

	public static boolean isWifiEnabled()
	{
		boolean z = false;
		Context mContext = null;
		try
		{
			mContext = BattleAlert.getInstance();
			if (mContext != null)
			{
				WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				BattleAlert.log("[java Device] wifi" + wm.isWifiEnabled());
				// Returns false when the activity instance is missing or the Wi-Fi service call
				// throws.
				z = wm.isWifiEnabled();
			}
		}
		catch ( Exception e)
		{
			BattleAlert.log("isWifiEnabled is fail, " + e.getMessage());
		}
		return z;
	}

	public static String getVersionName()
	{
		String versionName;
		try
		{
			String pName = BattleAlert.getInstance().getPackageName();
			PackageInfo pinfo = BattleAlert.getInstance().getPackageManager()
					.getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);

			versionName = pinfo.versionName;
			BattleAlert.log("getVersionName:" + versionName);
		}
		catch ( Exception e)
		{
			BattleAlert.log("getVersionName is fail, " + e.getMessage());
			// An empty string marks failure to read the package info.
			versionName = "";
		}
		return versionName;
	}

	public static int getVersionCode()
	{
		int versionCode;
		try
		{
			String pName = BattleAlert.getInstance().getPackageName();
			PackageInfo pinfo = BattleAlert.getInstance().getPackageManager()
					.getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
			// Codes above 4000000 are reduced by that amount: 4000123 returns 123, while exactly
			// 4000000 is returned unchanged. Failure returns 0.
			if (versionCode > 4000000)
			{
				versionCode -= 4000000;
			}
			BattleAlert.log("getVersionCode:" + versionCode);
		}
		catch ( Exception e)
		{
			BattleAlert.log("getVersionCode is fail, " + e.getMessage());
			versionCode = 0;
		}
		return versionCode;
	}

	public static void showAlertDialog(String strMsg, String btnOK, String btnCancel, final String strDlgCode)
	{
		try
		{
			AlertDialog dlg = new AlertDialog.Builder(BattleAlert.getInstance()).create();
			dlg.setIcon(BattleAlert.getAppIcon());
			dlg.setCanceledOnTouchOutside(false);
			// The dialog cannot be cancelled, so the only way out is one of the buttons added
			// below. A button is added only when its label is non-empty.
			dlg.setCancelable(false);
			// The text before "###" becomes the title and the text after it the message, so
			// "Title###Body" splits into "Title" and "Body". Without the separator, the whole
			// string is the title.
			int nIndex = strMsg.indexOf("###");
			if (nIndex >= 0)
			{
				String strTitle = strMsg.substring(0, nIndex);
				String strMessage = strMsg.substring(nIndex + 3);
				dlg.setTitle(strTitle);
				dlg.setMessage(strMessage);
			}
			else
			{
				dlg.setTitle(strMsg);
			}
			if (btnOK != null && btnOK.length() > 0)
			{
				DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( final DialogInterface dialog, final int whichButton)
					{
						BattleAlert.log(strDlgCode + ",OK");
						// The "APP_EXIT" code ends the process directly instead of reporting the
						// positive event to native code.
						if (strDlgCode.equals("APP_EXIT"))
						{
							exitApp();
						}
						else
						{
							AlertDialogEventAsync(strDlgCode, "POSITIVE");
						}
					}
				};
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, btnOK, onOK);
			}
			if (btnCancel != null && btnCancel.length() > 0)
			{
				DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( final DialogInterface dialog, final int whichButton)
					{
						BattleAlert.log(strDlgCode + ",Cancel");
						AlertDialogEventAsync(strDlgCode, "NEGATIVE");
					}
				};
				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, btnCancel, onCancel);
			}
			dlg.show();
		}
		catch ( Exception e)
		{
			BattleAlert.log("showAlertDialog is fail, " + e.getMessage());
		}
	}

	/**
	 * Returns 1 when there is an active network. Otherwise it scans all networks and returns 1 on
	 * the first CONNECTED one. Only when the list is non-empty and none is connected does it send
	 * message 11 and return 0. A null or empty network list, or a missing connectivity service,
	 * also returns 1. A missing activity returns 0 without sending anything.
	 */
	public static int isConnectingToInternet()
	{
		int result = 0;
		Context mContext = BattleAlert.getInstance();
		if (mContext != null)
		{
			ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null)
			{
				NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
				if (activeInfo != null)
				{
					result = 1;
				}
				else
				{
					NetworkInfo[] info = connectivity.getAllNetworkInfo();
					if (info != null && info.length > 0)
					{
						for (int index = 0; index < info.length; index++)
						{
							if (info[index].getState() == NetworkInfo.State.CONNECTED)
							{
								return 1;
							}
						}
						Log.d("debug", "is Not Connected To Internet");
						// 11: not connected message
						BattleAlert.sendMessage(11);
						return result;
					}
					result = 1;
				}
			}
			else
			{
				result = 1;
			}
		}
		return result;
	}

	public static String getPhoneNumber()
	{
		TelephonyManager telManager = (TelephonyManager) BattleAlert.getInstance().getSystemService(
				android.content.Context.TELEPHONY_SERVICE);
		// Returns exactly what the telephony service reports, which can be null or empty when the
		// SIM does not store the number.
		String number = telManager.getLine1Number();

		return number;
	}

	/**
	 * Each overload drops null or empty text. An exception is logged by its message, so one with a
	 * null message logs nothing.
	 */
	public static void log( String msg, Exception e)
	{
		if (msg != null)
		{
			Log.d("debug", msg);
		}
		if (e != null)
		{
			log(e.getMessage());
		}
	}

	public static void log( String msg)
	{
		if (!TextUtils.isEmpty(msg))
		{
			Log.d("debug", msg);
		}
	}

	public static void log( Exception e)
	{
		if (e != null)
		{
			log(e.getMessage());
		}
	}
}
