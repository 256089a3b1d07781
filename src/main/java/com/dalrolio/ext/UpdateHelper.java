/*
 * Downloads an APK from a given URL, showing progress both in a dialog and in an ongoing
 * notification, then posts an install notification for the file and exits the app. Update resolves
 * layout and view ids by reflection, builds the dialog and, unless the static isUpdating flag is
 * already set, posts the notification and starts downloadApkThread. The thread writes progress and
 * infoStr, then posts DOWNLOAD to mHandler, which copies them into the notification and the dialog
 * on the handler's thread. The static cancelUpdate flag, set by the dialog's cancel button, is
 * polled by the thread between reads to stop the download.
 */
package com.dalrolio.ext;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalrolio.ext.notify.MyIntentService;
import com.dalrolio.ext.notify.NotifyManager;
import com.dalrolio.ram.BattleAlert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UpdateHelper
{
	/**
	 * It is volatile because the UI thread sets it while the download thread polls it inside its
	 * read loop.
	 */
	public static volatile boolean cancelUpdate = false;
	/**
	 * This flag is shared across instances. While it is true, Update still shows the dialog but
	 * posts no second notification and starts no second download thread.
	 */
	public static boolean isUpdating = false;
	private String infoStr;
	private static final int DOWNLOAD = 1;
	/**
	 * This is a percentage written by the download thread and read by mHandler. Together with
	 * infoStr, it carries the download state between the two threads.
	 */
	private int progress = 0;
	
	private  Context mContext = null;
	private String url = "";
    private ProgressBar mProgress = null;
    private TextView mDownloadInfo = null;
    private Dialog mDownloadDialog = null;		
    
    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
    private RemoteViews mRemoteViews = null;
    
    /**
     * These resource ids stay zero until Update fills them by reflection.
     */
    private int id_app_download_notification = 0;
    private int id_softupdate_progress = 0;
    private int id_update_progress = 0;
    private int id_downloadInfoContent = 0;
    private int id_update_notification_progresstext = 0;
    private int id_update_notification_progressbar = 0;

    public UpdateHelper(Context context,String _url)
    {
    	mContext = context;
    	url = _url;
    	// A new helper clears any cancel left over from an earlier download, because the flag is
    	// static.
    	cancelUpdate = false;
    }
    
    public void Update()
    {
    	cancelUpdate = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);

		try
		{
		    // Ids are looked up by name in the generated R classes of the running package. The
		    // layouts softupdate_progress and app_download_notification and the four named views
		    // must exist there. If any lookup fails, the app exits instead of showing the dialog.
		    String strPackageName = BattleAlert.getInstance().getApplicationInfo().packageName;
			Class<?> layoutR = Class.forName(strPackageName+".R$layout");
			Field field = layoutR.getField("softupdate_progress");
			id_softupdate_progress = (Integer) field.get(layoutR);
			field = layoutR.getField("app_download_notification");
			id_app_download_notification = (Integer) field.get(layoutR);

			Class<?> idR = Class.forName(strPackageName+".R$id");

			field = idR.getField("update_progress");
			id_update_progress = (Integer) field.get(idR);
			
			field = idR.getField("downloadInfoContent");
			id_downloadInfoContent = (Integer) field.get(idR);
			
			field = idR.getField("update_notification_progresstext");
			id_update_notification_progresstext = (Integer) field.get(idR);
			
			field = idR.getField("update_notification_progressbar");
			id_update_notification_progressbar = (Integer) field.get(idR);
		}
		catch(Exception exp)
		{
			Log.e("debug", "Error:"+exp.getMessage());
			DeviceHelper.exitApp();
			return;
		}

		final View v = inflater.inflate(id_softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(id_update_progress);
		mDownloadInfo = (TextView) v.findViewById(id_downloadInfoContent);
		builder.setView(v);
		
		// 后台更新按钮
		builder.setPositiveButton("后台更新", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The download keeps running. This button only marks the update as in progress and
				// sends the user to the home screen.
				isUpdating = true;
				DeviceHelper.backToHome();

			}
		});

		// 取消更新
		builder.setNegativeButton("取消更新", new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Setting the flag makes the download thread leave its read loop at its next
				// check, close its streams and cancel the notification itself as well.
				cancelUpdate = true;
				NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(20140403);
				cancelUpdate = true;
				isUpdating = false;
				DeviceHelper.exitApp();
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		if(isUpdating == false)
		{
			isUpdating = true;
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = mContext.getApplicationInfo().icon;    
			long when = System.currentTimeMillis();    
			mNotification = new Notification(icon, null, when);    
			// The notification is ongoing and no-clear, so the user cannot swipe it away. It goes
			// only through cancel with the same id.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;    
			mNotification.number = 0;
	
			Intent intent = new Intent(); 
			intent.putExtra("msg", "downloadAPK");
			intent.setClassName(mContext,MyIntentService.class.getName());
			// Tapping the notification starts MyIntentService with msg set to downloadAPK.
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
			PendingIntent contentIntent = PendingIntent.getService(mContext, 20140403, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
			mNotification.contentIntent = contentIntent;
			
			mRemoteViews = new RemoteViews(mContext.getPackageName(), id_app_download_notification); 
			// The bar starts at 1 percent, so it is visibly non-empty before the first progress
			// message arrives.
			mRemoteViews.setTextViewText(id_update_notification_progresstext, "更新进度: 1%");
	        mRemoteViews.setProgressBar(id_update_notification_progressbar, 100, 1, false);
			mNotification.contentView = mRemoteViews;
			mNotificationManager.notify(20140403, mNotification);
	
			new downloadApkThread().start();
		}
    }

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{ 
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				//downloadApkThread线程的handler消息
				case DOWNLOAD:
				{
					// Once the download is cancelled, progress messages still in the queue are
					// ignored.
					if (cancelUpdate == true)
					{
					}
					else
					{
						try
                        {
                            if(mRemoteViews!=null)
                    	    {
                    	        // Each update rewrites the remote views and re-posts the
                    	        // notification under the same id, so the existing entry is
                    	        // replaced rather than duplicated.
                    	        mRemoteViews.setTextViewText(id_update_notification_progresstext, "更新进度: "+progress+"%");
                    	        mRemoteViews.setProgressBar(id_update_notification_progressbar, 100, progress, false);
                                mNotificationManager.notify(20140403, mNotification);
                    	    }
                        }
                        catch(Exception e){}
						
						try
						{
							mProgress.setProgress(progress);
							mDownloadInfo.setText(infoStr);
						}
						catch(Exception e){}
					}
				} break;
	
			default:
			{
			}
			break;
			}
		}
	};

   
    // 下载应用线程
    private class downloadApkThread extends Thread
    {
        @Override
        public void run() 
        {
			// This counts failed attempts. Only timeouts, unresolved host names or exceptions
			// without a message are retried, and the third such failure stops retrying, so at most
			// three attempts run.
			int nErrorCount = 0;
			while(true)
			{
				isUpdating = true;
				Log.d("debug", "try.Download.Thread");
				InputStream is = null;
				FileOutputStream fos = null;
				HttpURLConnection conn = null;
		        try 
		        {  
		        	// Without mounted external storage there is nowhere to write the file, so the
		        	// URL is opened externally instead.
		        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		            {
	                   URL downUrl = new URL(url);
	                    // 创建连接
	             	   conn = (HttpURLConnection) downUrl.openConnection();
	                   if(conn == null)
	                   {
	                	   mNotificationManager.cancel(20140403);
	                	   isUpdating = false;
	                	   DeviceHelper.openUrl(url);
	                	   return;
	                   }
		             		
		                HttpURLConnection.setFollowRedirects(true);  
		                   conn.setReadTimeout(60*1000);
		                   conn.setRequestMethod("GET");
		                   conn.setDoInput(true);  
		                   conn.setInstanceFollowRedirects(true);
	                     conn.connect();
	                      // 获取文件大小
	                       int length = conn.getContentLength();
	                       // A non-200 status, or an unknown length (getContentLength returns -1),
	                       // falls back to opening the URL externally, because the progress
	                       // figures need the total size.
	                       if(conn.getResponseCode() == HttpURLConnection.HTTP_OK && length > 0)
	                      {
	                      // 创建输入流
	                      is = conn.getInputStream();
	
	                      File file = new File(Environment.getExternalStorageDirectory(), "download");
	                      // 判断文件目录是否存在
	                      if (!file.exists())
	                    	  file.mkdir();

	                      // The file name is fixed, and FileOutputStream truncates an existing
	                      // file, so each download replaces the previous one in the download
	                      // folder.
	                      File apkFile = new File(file, "BattleAlert.apk");
	
	                      if(apkFile.exists())
	                    	  apkFile.deleteOnExit();
	
	                      fos = new FileOutputStream(apkFile);
	                    
	                      int count = 0;
	                      // 缓存
	                      byte buf[] = new byte[4*1024];
	                      // 写入到文件中
	                      
	                      int nPreProgress = 0;
	                      while (cancelUpdate == false)
	                      { 
	                    	  int numread = is.read(buf);
	                    	  count += numread;
	                    	  // A read that returns no bytes marks the end of the stream. The
	                    	  // dialog closes, an install notification pointing at the file is
	                    	  // sent, the progress notification is cancelled and the app exits.
	                    	  if(numread <= 0)//download finished
	                    	  {
	                    		  fos.close();
	                    		  is.close();
	                    		  Log.d("debug", "Download.finish");
	                    		  mDownloadDialog.dismiss();
	                    		  NotifyManager.sendNotify(BattleAlert.getInstance(), 1, "install" , "apk", apkFile.toString(), 1);
	                    		  conn.disconnect();
	                    		  mNotificationManager.cancel(20140403);
	                    		  isUpdating = false;

	                    		  DeviceHelper.exitApp();
	                    		  return;
	                    	  }
	                    	  if(cancelUpdate == false)
	                    	  {
		                          fos.write(buf, 0, numread);
		                          // Worked example: after 1,048,576 of 4,194,304 bytes, progress
		                          // is 25 and infoStr reads "25%, 1.00 MB / 4.00 MB".
		                          progress = (int) (((float) count / length) * 100);
								  
								  double totalMB = length / Math.pow(2, 20);
								  double currentMB = count / Math.pow(2, 20);
								  String totalMBStr = String.format(Locale.ENGLISH, "%.2f ", totalMB);
								  String currentMBStr = String.format(Locale.ENGLISH, "%.2f ", currentMB);
								  infoStr = progress + "%, " + currentMBStr + "MB / " + totalMBStr+"MB";
								  
		                          // A message is posted only when the whole percentage rises, so
		                          // there is at most one per percent step however many 4 KB reads
		                          // occur.
		                          if ((cancelUpdate == false) && progress > nPreProgress)
		                          {
		                        	  Log.d("debug", infoStr);
		                        	  nPreProgress = progress;
		                        	  mHandler.sendEmptyMessage(DOWNLOAD);
		                          }
	                    	  }
	                    	  
	                    	  if(cancelUpdate == true)
	                    		  break;
	                      }

						//cancelUpdate
                    	fos.close();
			            is.close();
						conn.disconnect();
                          	
			            mNotificationManager.cancel(20140403);
						isUpdating = false;

						return;
	                 }
	                 else
	                {
	                	mNotificationManager.cancel(20140403);
	                	isUpdating = false;
	                	DeviceHelper.openUrl(url);
	                }
	                conn.disconnect();
	                return;
		        	}
		        	else
		        	{
		        		mNotificationManager.cancel(20140403);
		        		isUpdating = false;
		        		DeviceHelper.openUrl(url);
		        		return;
		        	}
		        } 
		        catch (Exception e) 
		        {
		        	try 
		        	{
		        		if(fos != null) fos.close();
		            	if(is != null) is.close();
		            	if(conn != null) conn.disconnect();
		            	is=null;
		            	fos=null;
				    } 
		        	catch (Exception e2)
		        	{
					}
		        	
		        	
		        	String strMsg = e.getMessage();
		        	if(++nErrorCount < 3 && (strMsg==null || strMsg.indexOf("Connection timed out") >= 0 || strMsg.indexOf("No address associated with hostname") >= 0))
		        	{
		        		// A retryable error that arrives after a cancel dismisses the dialog and
		        		// ends the loop. Otherwise, the while loop reconnects at once, with no
		        		// delay.
		        		if (cancelUpdate == false)
		        		{
		        		}
		        		else
		        		{
		        			Log.d("debug", "DownloadDialog.dismiss");
		        			mDownloadDialog.dismiss();
		        		}
		        		
		        		if(cancelUpdate == true)
		        		{
		        			break;
		        		}
		        	}
		        	else
		        	{
		        		// Any other error, or a third retryable one, removes the notification and
		        		// opens the URL externally as a fallback.
		        		mNotificationManager.cancel(20140403);
		        		isUpdating = false;
		        		Log.d("debug", "Error:"+e.getMessage());
		        		DeviceHelper.openUrl(url);
		        		break;
		        	}
		        }
			}
         
         }         
    }
}
