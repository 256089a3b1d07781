/*
 * Loads the native library at process start and installs a default uncaught-exception handler that
 * logs the message, then each stack frame's file and line, and exits the app through DeviceHelper.
 */
package com.dalrolio.ram;

import android.app.Application;
import android.util.Log;

import com.dalrolio.ext.DeviceHelper;

public class BAApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate(); 
		// A process may start for a receiver alone, before BattleAlert loads the core; its native calls need it.
		System.loadLibrary("battlealert");
		// Any exception while installing the handler is swallowed so startup continues without it.
		try {
			Log.d("debug", "Start RA Application");
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					if (ex == null) {
						BattleAlert.log("Handler Uncaught Exception");
					} else {
						BattleAlert.log("Handler Uncaught Exception:" + ex.getMessage());
						StackTraceElement[] stacks = ex.getStackTrace();
						StringBuilder sb = new StringBuilder();
						sb.append("Exception:");
						if (stacks != null && stacks.length > 0) {
							for (StackTraceElement line : stacks) {
								if (line != null) {
									// Each frame adds an indented line such as "Foo.java:42";
									// frames without a source file show "null".
									sb.append(String.format("\n    %s:%d", line.getFileName(), line.getLineNumber()));
								}
							}
						}
						Log.e("debug", sb.toString());
					}
					// Exiting here runs for every uncaught exception, with or without a Throwable.
					DeviceHelper.exitApp();					
				}
			});
		}
		catch(Exception ex)	{
		}
	}
}
