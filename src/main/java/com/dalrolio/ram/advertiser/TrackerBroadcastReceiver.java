/*
 * Takes the Play install referrer broadcast and pulls a campaign value out of it. The value is
 * kept both in a static field and in system settings, so checkReffer can still find it after the
 * static field is lost.
 */
package com.dalrolio.ram.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dalrolio.ext.DeviceHelper;
import com.dalrolio.ram.BattleAlert;

import java.net.URLDecoder;
import java.util.Locale;

public class TrackerBroadcastReceiver extends BroadcastReceiver {
	public static final String AnalyticsRAMII = "AnalyticsRAMII";
	private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	/**
	 * Holds the last referrer seen in this process, and is null until one arrives.
	 */
	private static String currentAdReffer = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			String strAction = intent.getAction();
			
			if (!INSTALL_ACTION.equals(strAction)){
				return;
			}
			
			String refStr = intent.getStringExtra("referrer");
			refStr = formatReffer(refStr);
			if(refStr!=null && refStr.length()>0){
				// Double quotes become semicolons before the value is reported, logged and stored;
				// any exception, such as from the settings write, is only logged.
				currentAdReffer = refStr.replace('\"', ';');
				DeviceHelper.onAndroidCallback(AnalyticsRAMII, currentAdReffer);

				BattleAlert.log("App install by " + currentAdReffer);
				
				Settings.System.putString(context.getContentResolver(), AnalyticsRAMII, currentAdReffer);
			}
		}catch(Exception e){
			BattleAlert.log(e.getMessage());
		}

		BattleAlert.log("TrackerBroadcastReceiver.onReceive finish");
	}
	
	/**
	 * Returns the value after utm_content=, or after utm_campaign= when both that name and the
	 * marker string are present; a value containing the marker gets the marker and ';' as a
	 * prefix. For example, "utm_source=a&utm_content=b%20c" gives "b c". With no matching
	 * parameter the whole decoded string comes back, and null or empty input gives null.
	 */
	private String formatReffer(String reffer){
		if(reffer!=null && reffer.length()>0){
			try {
				reffer = URLDecoder.decode(reffer, "utf-8");
			} catch (Exception e) {
			}
			String flag = "utm_content=";
			
			if(reffer.indexOf("utm_campaign")>=0 && reffer.indexOf("mobpartner")>=0){
				flag = "utm_campaign=";
			}
			String[] params = reffer.split("&");
			for (int i=0; i<params.length; i++) {
				int pos = params[i].indexOf(flag);
				if (pos<0) { 
					continue;
				}
				
				if(reffer.indexOf("mobpartner")>=0){
					reffer = "mobpartner;" +  params[i].substring(pos + flag.length());
				}else{
					reffer = params[i].substring(pos + flag.length());
				}
				
				try {
					reffer = URLDecoder.decode(reffer, "utf-8");
				} catch (Exception e) {
				}
				break;
			}
		}else{
			reffer = null;
		}
		return reffer;
	}
	
	public static String getAdReffer(){
		return currentAdReffer;
	}
	
	/**
	 * Lowercases only the stored referrer, so strSrc must already be lowercase to match. Falls
	 * back to system settings when no referrer arrived in this process, and a null or empty
	 * referrer gives false.
	 */
	public static boolean checkReffer(Context theContext, String strSrc){
		boolean ret = false;
		try {
			String strReffer = currentAdReffer;
			if(strReffer == null){
				strReffer = Settings.System.getString(theContext.getContentResolver(), AnalyticsRAMII);
			}
			
			if(strReffer==null || strReffer.length()<=0){
				return ret;
			}
			
			if(strReffer.toLowerCase(Locale.ENGLISH).indexOf(strSrc)<0){
				return ret;
			}
			
			return  true;
		} catch (Exception e) {
		}
		
		return  true;
	}
}
