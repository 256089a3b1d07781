/*
 * Receives the broadcasts that NotifyManager schedules with its alarm, reading the extras "id",
 * "tickerText", "title" and "message". When tickerText is "install" and title is "apk", message is
 * taken as a file path: the stored record is removed and, if the file exists, the system package
 * installer is opened on it. Otherwise it posts an auto-cancelling notification with sound and
 * vibration that opens BattleAlert, then removes the stored record.
 */
package com.dalrolio.ext.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalrolio.ram.BattleAlert;

import java.io.File;

public class NotifyBroadcastReceiver extends BroadcastReceiver
{ 

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("debug", "NotifyBroadcastReceiver.onReceive start");

		Bundle bundle = intent.getExtras();
		int nId = bundle.getInt("id");
		String tickerText = bundle.getString("tickerText");
		String title = bundle.getString("title");
		String message = bundle.getString("message");
		
		if ((title != null && tickerText != null && tickerText.equals("install") && title
				.equals("apk"))) {
			// The record is removed whether or not the file exists, so NotifyManager.cancleNotify
			// has nothing left to cancel for this id.
			NotifyManager.removeData(context, nId);
			File apkFile = new File(message);
			if (apkFile != null && apkFile.exists()) {
				Log.d("debug", "install apk start");
				
				Intent install = new Intent(Intent.ACTION_VIEW); 
				
				install.setDataAndType(Uri.parse("file://" + message), "application/vnd.android.package-archive"); 
				
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
						Intent.FLAG_ACTIVITY_CLEAR_TOP|
						Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				context.startActivity(install);
			}

		}
		else
		{
			String appName = context.getApplicationInfo().loadLabel(
					context.getPackageManager()).toString();
			// When the app label is empty, the title extra is used as the notification title
			// instead.
			if(TextUtils.isEmpty(appName))
			{
				appName = bundle.getString("title");
			}

			int icon = context.getApplicationInfo().icon;
			long when = System.currentTimeMillis(); //notification time
			
			NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification notification = new Notification(icon,tickerText,when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        notification.number = 0;
	        
	    	Intent notificationIntent = new Intent()
	        .setAction("android.intent.action.MAIN")
	        .addCategory("android.intent.category.LAUNCHER")
	        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
	        .putExtra("notify_id", nId)
			.setClass(context.getApplicationContext(), BattleAlert.class) ;
	        
			// Using nId as request code gives each id its own PendingIntent; FLAG_CANCEL_CURRENT
			// replaces an earlier one for the same id so its notify_id extra is current.
			PendingIntent contentIntent = PendingIntent.getActivity(context, nId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(context, appName, message, contentIntent);
			notifyManager.notify(nId, notification); 
			// Removing the record after posting means cancleNotify finds nothing for this id once
			// the alarm has fired.
			NotifyManager.removeData(context, nId);
		}
	}
}
