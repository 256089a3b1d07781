/*
 * Handles an intent whose "msg" extra is "downloadAPK" by marking the update cancelled, removing
 * that update notification and exiting the app; an intent with no extras or any other "msg" does
 * nothing.
 */
package com.dalrolio.ext.notify;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalrolio.ext.DeviceHelper;
import com.dalrolio.ext.UpdateHelper;

public class MyIntentService extends IntentService {

	public MyIntentService() {
		super("com.dalrolio.ext.notify.MyIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.d("debug", "MyIntentService.onHandleIntent start");
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String msg = bundle.getString("msg");
			// The equals check on the literal after the null check means a missing "msg" extra is
			// ignored rather than matched.
			if (msg != null && msg.equals("downloadAPK")) {
				UpdateHelper.cancelUpdate = true;
				NotificationManager nManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.cancel(20140403);
				
				UpdateHelper.cancelUpdate = true;
				UpdateHelper.isUpdating = false;
				DeviceHelper.exitApp();
			}
		}
	}
}
