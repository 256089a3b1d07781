/*
 * Hands a key and value to native code and returns its string reply.
 */
package com.dalrolio.inapp;

public class ChannelImpl {
	public native String onStateChanged( String key, String value );
}
