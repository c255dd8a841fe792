package de.renvivex.pushpal;

import android.content.Context;

/**
 *
 * This interface specifies all publicly available services of PushPal such
 * as register or delete device and confirm a push notification.
 *
 */
public interface PushPalServices {

	public void registerDevice(Context context, String pushToken);

    public void getDeviceInfo(Context context);

	public void deleteDevice(Context context);

	/**
	 * jobId selects the request URL; PushPal rejects a null or empty id without sending anything.
	 */
	public void confirmPush(Context context, String jobId);
}
