/*
 * Dispatches requests identified by msg.what to UI and platform actions on the thread that owns
 * this Handler. Each branch reads its arguments from the Bundle in msg.obj, under keys such as
 * msg1 to msg4, url and flag. It then calls DeviceHelper, UpdateHelper, the edit-box dialog or the
 * channel implementation held by the BattleAlert singleton. A code that matches no branch is only
 * logged.
 */
package com.dalrolio.ext;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalrolio.ram.BattleAlert;
import com.dalrolio.ram.R;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.json.JSONObject;

public class RamPluginHandler extends Handler
{
    @Override
	public final void handleMessage(Message msg)
	{
		// Every branch treats msg.obj as a Bundle. Codes 44, 20170000 and 20170006 test it for
		// null, and the other branches read it directly.
		Bundle data = (Bundle) msg.obj;
		BattleAlert.log("LY.HandleMessage:"+msg.what);
		if(msg.what==1000) // show web dialog
		{
		    String loading = data.getString("msg");
            String strURL = data.getString("url");
            String flag = data.getString("flag");
            
            DeviceHelper.showDialog(loading,strURL,flag);			
		}
		else if(msg.what==3)
		{
            
		}                
		else if(msg.what == 2100) // show alert dialog
		{
			String strMsg = data.getString("msg1");			
			String btnOK = data.getString("msg2");
			String btnCancel = data.getString("msg3");	
			String strDlgCode = data.getString("msg4");
			//通知 ChannelImpl
			if("APP_EXIT".equals(strDlgCode)
			   && BattleAlert.getInstance().theChannelImpl.onBackPressed()){}
			else{
				DeviceHelper.showAlertDialog(strMsg,btnOK,btnCancel,strDlgCode);
			}
		}
		else if( msg.what == 11) // network failure
		{
		    Context mContext = BattleAlert.getInstance();
		    if(mContext!=null)
		    {
		        Toast.makeText(mContext,mContext.getResources().getString(R.string.network_fail),Toast.LENGTH_LONG).show();
		    }
		}
		else if(msg.what == 44) // apk update
		{
		    // An update request has three outcomes. A value that starts with http and ends in .apk
		    // starts an in-app download. Any other non-empty value is opened externally and the
		    // app exits. A missing Bundle, a missing value or a value that is blank after trimming
		    // falls through to a restart.
		    if(data != null)
	        {
    		    String strURL = data.getString("msg1");
    		    if(strURL != null)
    		    {
        		    strURL = strURL.trim();
        		    if(strURL.startsWith("http") && strURL.endsWith(".apk"))
        		    {
        		        // The static helper acts as a guard against a second download, so a
        		        // repeated code 44 while it is set just returns.
        		        if(BattleAlert.m_updateHelper == null)
        		        {
        		            BattleAlert.m_updateHelper = new UpdateHelper(BattleAlert.getInstance(),strURL);
            				BattleAlert.m_updateHelper.Update();
        		        }
        				return;
        		    }
        		    else if(strURL.length() > 0){
        		        DeviceHelper.openUrl(strURL);
        			    DeviceHelper.exitApp();
    				    return;
    			    }
		        }
	        }
    	    DeviceHelper.restart();
		}
        else if(msg.what == 6100) // hide input dialog
        {
            if( Cocos2dxEditBoxDialog.m_instance!=null )
            {
                Cocos2dxEditBoxDialog.m_instance.dismiss();
            }
        }
        else if(msg.what == 1) // store current app version
        {
            try
            {
                String strOldVersion = DeviceHelper.getValue("ram_ba_joys_ly");
                String strAppVersion = DeviceHelper.getVersionName();
                // The stored version is overwritten only when a previous value exists and differs
                // from the current one. On a first run with nothing stored, nothing is written.
                if(strOldVersion!=null && strAppVersion!=null && strAppVersion.equals(strOldVersion) == false)
                {
                    DeviceHelper.setValue("ram_ba_joys_ly",strAppVersion);
                }
            }
            catch(Exception e)
            {
                BattleAlert.log("[ERROR]"+e.getMessage());
            }
        }
        else if(msg.what == 20170000 && data != null) // set user info
        {
            String userInfo  = data.getString("msg4");
    		try{
    		
    			// An empty or missing string skips the call. Malformed JSON is caught and logged,
    			// so it never reaches the channel.
    			if(!TextUtils.isEmpty(userInfo)){
    				JSONObject json = new JSONObject(userInfo);
    				BattleAlert.getInstance().theChannelImpl.setPlayerInfo(json);
    			}
    		}catch (Exception e) {
    			DeviceHelper.log(e);
			}
        }
        else if (msg.what == 20170001) {
			BattleAlert.getInstance().theChannelImpl.doLogin();
        }
        else if (msg.what == 20170002) {
			BattleAlert.getInstance().theChannelImpl.doLogout();
        }
        else if (msg.what == 20170003) {
			BattleAlert.getInstance().theChannelImpl.showUserCenter();
        }
        else if (msg.what == 20170004) {
			BattleAlert.getInstance().theChannelImpl.showFlowUI();
        }
        else if (msg.what == 20170005) {
			BattleAlert.getInstance().theChannelImpl.hideFlowUI();
        }
        else if (msg.what == 20170006) { // pay
			String payInfo;
			// Without a Bundle, the payload becomes an empty string. JSONObject rejects it, so the
			// catch block logs the error and no payment starts.
			if ( data == null){
				payInfo = "";
			}
			else{
				payInfo = data.getString("msg1","");
			}
			try{
				DeviceHelper.log(payInfo);
				JSONObject json = new JSONObject(payInfo);
				if (json != null){
					String orderId = json.optString("orderId", "");
					// serverId falls back to 1 and coin to 0, but price and orderId have no usable
					// default. Price is checked first, so a payload missing both logs only the
					// price message.
					String serverId = json.optString("serverId", "1");
					String userId = json.optString("userId", "");
					String userName = json.optString("userName", "");
					String price = json.optString("price", "");
					int coin = json.optInt("coin", 0);					
					
					if(TextUtils.isEmpty(price)){
						DeviceHelper.log("doPay.price is wrong");
					}
					else if(TextUtils.isEmpty(orderId)){
						DeviceHelper.log("doPay.orderId is wrong");
					}else{
						DeviceHelper.log("serverId = " + serverId);
						DeviceHelper.log("userId = " + userId);
						DeviceHelper.log("orderId = " + orderId);
						DeviceHelper.log("price = " + price);
						BattleAlert.getInstance().theChannelImpl.doPay(orderId,price,coin, serverId, userId, userName);
					}
				}
			}catch (Exception e) {
           		BattleAlert.log("[ERROR]"+e.getMessage());
			}
        }
        else if (msg.what == 20170007) {
			BattleAlert.getInstance().theChannelImpl.showCustomerService();
        }
        else if(msg.what == 99999999) // exit
        {
            DeviceHelper.exitApp();
        }
	}
}
