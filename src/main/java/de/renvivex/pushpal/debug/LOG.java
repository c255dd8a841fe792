/*
 * Writes messages to Android's log under one fixed tag at four levels, only while the static
 * isEnabled flag, false by default, is set.
 */
package de.renvivex.pushpal.debug;

import android.util.Log;

public class LOG
{
	private static final String TAG = "PushPal";

	public static boolean isEnabled = false;
	
	public static void debug(String message)
	{
		if(isEnabled)
			Log.d(TAG, message);
	}
	
	public static void info(String message)
	{
		if(isEnabled)
			Log.i(TAG, message);
	}
	
	public static void warn(String message)
	{
		if(isEnabled)
			Log.w(TAG, message);
	}
	
	public static void error(String message)
	{
		if(isEnabled)
			Log.e(TAG, message);
	}
}
