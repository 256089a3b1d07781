/*
 * Declares setup with a Context, plus app pause and resume hooks.
 */
package com.dalrolio.ram.advertiser;

import android.content.Context;

public interface IAdvertiser {
	void init(Context context);
	void onAppPause();
	void onAppResume();
}
