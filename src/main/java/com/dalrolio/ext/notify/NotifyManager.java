/*
 * Schedules and posts local notifications. sendNotify stores a JSON record for an id in the
 * "notify" preferences file and sets an RTC_WAKEUP alarm whose PendingIntent broadcasts to
 * NotifyBroadcastReceiver; cancleNotify rebuilds a matching PendingIntent from that record to
 * cancel the alarm and the notification. fireNotificationNew instead posts at once one inbox-style
 * notification whose lines come from addCurrentNotificationContent, which keeps recent bodies
 * under the "content" key of the same file. clearParseMsgCached empties that list.
 */
package com.dalrolio.ext.notify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dalrolio.ram.BattleAlert;

import org.json.JSONObject;

public class NotifyManager {

	/**
	 * Serves as both the preferences file name and the prefix of each record key, so id 7 is
	 * stored under "notify7".
	 */
	private static final String Key = "notify";
	
	public static final String ACTION_DATA_KEY = "com.dalrolio.ram.actionDataKey";
	public static final String NOTIFICATION_CODE_KEY = "com.dalrolio.ram.notificationCodeKey";
	public static final String MAIN_ACTIVITY_CLASS_NAME_KEY = "com.dalrolio.ram.mainActivityClassNameKey";
	public static final String MAIN_ACTIVITY_CLASS_NAME = "com.dalrolio.ram.BAApplication";

	/**
	 * Of these extra keys, fireNotificationNew reads ICON_RESOURCE, TICKER_TEXT, TITLE and BODY
	 * from the incoming intent.
	 */
	public static final String BODY = "NOTIF_BODY";
	public static final String TITLE = "NOTIF_TITLE";
	public static final String TICKER_TEXT = "NOTIF_TICKER";
	public static final String NUMBER_ANNOTATION = "NOTIF_NUM_ANNOT";
	public static final String CANCEL_ON_SELECT = "NOTIF_CANCEL_OS";
	public static final String ICON_RESOURCE = "NOTIF_ICON_RESOURCE";
	public static final String ALERT_POLICY = "NOTIF_POLICY";
	public static final String PLAY_SOUND = "NOTIF_PLAY_SOUND";
	public static final String VIBRATE = "NOTIF_VIBRATE";
	public static final String REPEAT_UNTIL_ACKNOWLEDGE = "NOTIF_RUA";
	public static final String ON_GOING = "NOTIF_ONGOING";
	public static final String SOUND_NAME = "NOTIF_SOUND_NAME";
	
	/**
	 * Acts only while a stored record exists for nId; with none, neither the alarm nor a shown
	 * notification is cancelled.
	 */
	public static void cancleNotify(Context theContext, int nId){
		
		PendingIntent intent = NotifyManager.getData(theContext, nId);
        if (intent != null){

            NotificationManager notifyManager = (NotificationManager)theContext.getSystemService(Context.NOTIFICATION_SERVICE);  
            notifyManager.cancel(nId);
            
            AlarmManager am = (AlarmManager)theContext.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager matches by intent target and request code, not extras, so the rebuilt
            // PendingIntent cancels the alarm sendNotify set for this id.
            am.cancel(intent);
            
			NotifyManager.removeKey(theContext, Key + nId);
		}
	}
	
	/**
	 * Request code nId keeps one PendingIntent per id, and FLAG_CANCEL_CURRENT discards an earlier
	 * one so its extras are replaced.
	 */
	public static PendingIntent getPendingIntent(Context theContext,int nId, String tickerText, String title, String message)
	{
    	Intent intent = new Intent(theContext, NotifyBroadcastReceiver.class);
    	intent.putExtra("id", nId);
    	intent.putExtra("title", title);
    	intent.putExtra("message", message);
    	intent.putExtra("tickerText", tickerText);

        return PendingIntent.getBroadcast(theContext, nId, intent,PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	/**
	 * delay is in seconds from now, for example delay 60 fires 60000 ms after the current time.
	 */
	public static void sendNotify(Context theContext, int nId, String tickerText, String title, String message, int delay) {
		
		long notificationTime =System.currentTimeMillis(); 
        // The multiply is done as long, so long delays do not wrap.
        notificationTime += delay * 1000L;
        
		PendingIntent intent = getPendingIntent(theContext, nId, tickerText, title, message);
		AlarmManager am = (AlarmManager)theContext.getSystemService(Context.ALARM_SERVICE);
		// The record is saved before the alarm is set so cancleNotify can find it while the alarm
		// is pending.
		NotifyManager.saveData(theContext, nId, tickerText, title, message);
		// Setting an alarm with an equal PendingIntent replaces any alarm already pending for the
		// same id.
		am.set(AlarmManager.RTC_WAKEUP, notificationTime, intent);
	}
	
	/**
	 * Returns null when there is no record, the stored id differs from nId, or the JSON cannot be
	 * parsed or lacks a field; parse failures are logged.
	 */
	private static PendingIntent getData(Context theContext, int nId){
		String strjson = getStringForKey(theContext, Key + nId,"");
		if(strjson != null && strjson.length() > 0 ) {
	        try {
	        	JSONObject json = new JSONObject(strjson);
				int nIdCache = json.getInt("id");
				if(nIdCache == nId){
					String tickerText = json.getString("tickerText");
					String title = json.getString("title");
					String message = json.getString("message");
					return getPendingIntent(theContext, nId, tickerText, title, message);
				}
			} 
	        catch (Exception e) {
	        	BattleAlert.log("getData is fail, " + e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * A failure is only logged and leaves no record, so cancleNotify cannot later cancel that
	 * alarm.
	 */
	private static void saveData(Context theContext, int nId, String tickerText, String title, String message){
        try {
        	JSONObject json = new JSONObject();
    		json.put("id", nId);
    		json.put("title", title);
    		json.put("message", message);
    		json.put("tickerText", tickerText);
			String strjson = json.toString();
			NotifyManager.setStringForKey(theContext, Key + nId, strjson);
		} 
        catch (Exception e) {
        	BattleAlert.log("saveData is fail, " + e.getMessage());
		}
	}
	
	public static void removeData(Context theContext, int nId){
		NotifyManager.removeKey(theContext, Key + nId);
	}
	
	private static void setStringForKey(Context theContext, String key, String value) {
		SharedPreferences settings = theContext.getSharedPreferences(Key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the record is on disk before the alarm is set.
		editor.commit();
	}
	
	private static String getStringForKey(Context theContext, String key, String defaultValue) {
		SharedPreferences settings = theContext.getSharedPreferences(Key, Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	
	private static void removeKey(Context theContext, String key) {
		SharedPreferences settings = theContext.getSharedPreferences(Key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * Every call posts under the same id, the hash of NOTIFICATION_UNIQUE_KEY, so each new message
	 * replaces the previous notification and shows the merged list instead of stacking.
	 */
	public static void fireNotificationNew(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		int iconResourceId = bundle.getInt(NotifyManager.ICON_RESOURCE);
		String tickerText = bundle.getString(NotifyManager.TICKER_TEXT);
		String title = bundle.getString(NotifyManager.TITLE);
		String body = bundle.getString(NotifyManager.BODY);
		String code = NOTIFICATION_UNIQUE_KEY;
		
		String fullContent = addCurrentNotificationContent(context, body);
		
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		String[] contents  = fullContent.split(NOTIFICATION_CONTENT_SEPERATOR);
		
		for(String content : contents)
		{
			if(content.trim().length() > 0)
			{
				style.addLine(content);
			}
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setSmallIcon(iconResourceId);
		// The count includes blank entries that the loop above leaves out of the style, so it can
		// exceed the number of visible lines.
		builder.setContentInfo(String.valueOf(contents.length));
		builder.setAutoCancel(true);
		builder.setTicker(tickerText);
		builder.setNumber(contents.length);
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setContentTitle(title);
		builder.setContentText(body);
		builder.setStyle(style);
		int notifyId = code.hashCode();
		
		Intent notificationIntent = new Intent()
        .setAction("android.intent.action.MAIN")
        .addCategory("android.intent.category.LAUNCHER")
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        .putExtra("notify_id", notifyId)
		.setClass(context.getApplicationContext(), BattleAlert.class) ;
		
		// FLAG_UPDATE_CURRENT keeps the single PendingIntent for the shared id and refreshes its
		// extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, builder.build());
	}

	/**
	 * Above API 16 it puts the new body first, appends up to four stored lines that differ from it
	 * and are not empty, saves the result and returns it; for example stored "a\nb" with content
	 * "c" gives "c\na\nb", and content "a" gives "a\nb". When nothing is stored, the body is saved
	 * alone (if not empty) and returned unchanged. On older versions nothing is stored.
	 */
	public static String addCurrentNotificationContent(Context context, String content) {
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			String currentContent = getStringForKey(context, CURRENT_NOTIFICATION_CONTENT_KEY, "");
			if(TextUtils.isEmpty(currentContent))
			{
				if(!TextUtils.isEmpty(content))
				{
					setStringForKey(context, CURRENT_NOTIFICATION_CONTENT_KEY,content);
				}
			}
			else
			{
				StringBuilder sb = new StringBuilder(content);
				// 后台推送 最多保留5条信息
				int maxOldLines = mMaxNotificationShow - 1;
			
				// The cap stays at four older lines even if mMaxNotificationShow is raised, so at
				// most five lines are kept.
				if(maxOldLines > 4) maxOldLines = 4;
				if(currentContent != null && currentContent.length() > 0){
					String[] contentArr = currentContent.split(NOTIFICATION_CONTENT_SEPERATOR);
					for(int i = 0;i < contentArr.length && i < maxOldLines; i++){
						String line = contentArr[i];
						// 将不同内容的消息 互相拼接起来
						if(!content.equals(line) && !TextUtils.isEmpty(line)){
							sb.append(NOTIFICATION_CONTENT_SEPERATOR).append(line);
						}
					}
				}
				
				String newContent = sb.toString();
				setStringForKey(context, CURRENT_NOTIFICATION_CONTENT_KEY, newContent);
				content = newContent;
			}
		}
		return content;
	}
	
	public static void clearParseMsgCached(Context context){
		if(context != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			// Storing null removes the key, so the next read returns the empty default and the
			// list starts over.
			setStringForKey(context, CURRENT_NOTIFICATION_CONTENT_KEY, null);
		}
	}
	
	/**
	 * The value less one gives the number of older lines kept alongside the new one.
	 */
	private static int mMaxNotificationShow=5;
	public static final String NOTIFICATION_CONTENT_SEPERATOR = "\n";
	static final String NOTIFICATION_UNIQUE_KEY = "com.dalrolio.ram.notify";
	static final String CURRENT_NOTIFICATION_CONTENT_KEY = "content";
}
