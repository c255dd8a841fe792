/*
 * Reads the platform's secure-settings ANDROID_ID through the given context's content resolver, so
 * tests can set the identifier there.
 */
package de.renvivex.pushpal.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceHelper
{
	/**
	 * The device's identifier: the platform's ANDROID_ID setting.
	 */
	public static String getDeviceId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
