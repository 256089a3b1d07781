/*
 * Shows a web page inside a CommonDialog, with a progress spinner while pages load. show builds
 * the spinner, the WebView and the dialog on first use and reuses them afterwards. The nested
 * WebViewClient reveals the view when a page finishes and closes the dialog on marker URLs or load
 * errors. It also extracts an access token from a login redirect and passes it, with the flag, to
 * the native onWebCallback.
 */
package com.dalrolio.ext;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrolio.ram.BattleAlert;

public class WebDialog
{
	/**
	 * This spinner text is static and shared by every instance. It is read only when a spinner is
	 * first created, so a change affects later dialogs only.
	 */
	public static String loading = "Loading...";
	private String mUrl = null;
	private String mFlag = null;
	private ProgressDialog mSpinner = null;
	private WebView mWebView = null;
    private CommonDialog mDialog = null;
    private Context theContext = null;
    
	public WebDialog(Context context,String url,String flag)
	{
		mUrl = url;
		mFlag = flag;
		theContext = context;
	}
	            
    public void show()
    {
        if (mSpinner == null) 
        {
        	mSpinner = new ProgressDialog(theContext );
        	mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	mSpinner.setMessage(loading);
        }
        
        if (mWebView == null)
        {
        	mWebView = new WebView(theContext);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WeiboWebViewClient());
            
            // A flag ending in localweb turns the URL into a path under the app's assets folder.
            // Because this runs only when the WebView is first created, the prefix is added once.
            if(mFlag.endsWith("localweb") )
            {
            	mUrl = "file:///android_asset/" + mUrl;
            }
            
            mWebView.loadUrl(mUrl);
            mWebView.setLayoutParams(CommonDialog.FILL);
            // The view stays hidden until onPageFinished, so the user sees the spinner instead of
            // a half-loaded page.
            mWebView.setVisibility(View.INVISIBLE);
        }
        
        if (mDialog == null) 
        {
        	mDialog = new CommonDialog(theContext, mWebView);
        }
        
        mDialog.show();
    }
    
    private class WeiboWebViewClient extends WebViewClient
	{
		private String m_baseUrl=null;
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	BattleAlert.log("Redirect URL: " + url);
	    	try
	    	{
	    		// A URL containing either close marker ends the dialog and is not loaded. Every
	    		// other URL goes to the default handling.
	    		if(url.indexOf("elex://")>=0 || url.indexOf("http://elex//")>=0)
		    	{
	    			mDialog.dismiss();
	    			return true;
		    	}
	    	}
	        catch (Exception e)
	    	{
	            mDialog.dismiss();
	            return true;
	        }
	    	
	    	return super.shouldOverrideUrlLoading(view, url);
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
	    {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        // When a load fails while the spinner is showing, the error text appears in it for one
	        // second before the runnable closes the dialog. Otherwise, the dialog closes at once.
	        if (mSpinner.isShowing()) 
	        {
	        	mSpinner.setMessage(description);
	        	handler.postDelayed(runnable, 1000);
	        }
	        else
	        {
	        	mDialog.dismiss();
	        }
	     }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) 
	    {
	        m_baseUrl=mUrl.substring(0,Math.min(15,mUrl.length()));
	        super.onPageStarted(view, url, favicon);
	        mSpinner.show();	        
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
	        super.onPageFinished(view, url);      
	        if (mSpinner.isShowing()) 
	        {
	        	mSpinner.dismiss();
	        }
	        
	        mWebView.setVisibility(View.VISIBLE);
	        String marker  = "m.facebook.com/dialog/app_requests/submit";
	        // A page containing the request-submit path closes the dialog. Login pages are checked
	        // only when that path is absent.
	        if (url.indexOf(marker) != -1)
	        {
	        	mDialog.dismiss();
	        }
	        else
	        {
	            marker  =  "www.facebook.com";
	            if (url.indexOf(marker) != -1)
	            {
	            	String callback = "login_success.html";
	                if(url.indexOf(callback) != -1)
	                {
		                marker = "#access_token";
		            	if(url.indexOf(marker) != -1)
		            	{
		            		// Worked example: for
		            		// login_success.html#access_token=abc&expires_in=3600, start skips the
		            		// marker and the = sign after it, and end stops at &expires_in, giving
		            		// abc. Without &expires_in, the token runs to the end of the URL.
		            		int start = url.indexOf(marker)+marker.length()+1;
		            		int end = url.indexOf("&expires_in") == -1 ? url.length() : url.indexOf("&expires_in");
		            		String access_token = url.substring(start, end);
		            		WebDialog.this.onWebCallback(access_token, mFlag);
		            		mDialog.dismiss();
		            	}
	                }
	            }
	        }
	    }
	    
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	    {
	        // Any certificate error cancels the load instead of proceeding.
	        handler.cancel();
	    }
	  }


    public native void onWebCallback(String accessToken,String flag);   
    
    final Handler handler = new Handler();
    Runnable runnable = new Runnable()
    {
        public void run()
        {
        	// The runnable removes any other pending copy of itself, so several errors within the
        	// same second lead to a single dismissal.
        	handler.removeCallbacks(this);
        	mDialog.dismiss();
        }
    };
}
