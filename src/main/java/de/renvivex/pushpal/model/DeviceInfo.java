/*
 * Mutable holder for one device's registration data: push token, device token, type, platform, and
 * enabled and debug flags, filled field by field through setters, as JSONEncoder does from parsed
 * JSON.
 */
package de.renvivex.pushpal.model;

public class DeviceInfo
{
	String mPushToken;
	String mDeviceToken;
	DeviceType mDeviceType;
	String mPlatform;
	/**
	 * Fields are package-private, so other classes in this package can also set them directly;
	 * flags never set stay false.
	 */
	boolean mIsEnabled;
	boolean mIsDebug;
	
	public String getPushToken()
	{
		return mPushToken;
	}
	public void setPushToken(String mPushToken)
	{
		this.mPushToken = mPushToken;
	}
	public String getDeviceToken()
	{
		return mDeviceToken;
	}
	public void setDeviceToken(String mDeviceToken)
	{
		this.mDeviceToken = mDeviceToken;
	}
	public DeviceType getDeviceType()
	{
		return mDeviceType;
	}
	public void setDeviceType(DeviceType mDeviceType)
	{
		this.mDeviceType = mDeviceType;
	}
	public String getPlatform()
	{
		return mPlatform;
	}
	public void setPlatform(String mPlatform)
	{
		this.mPlatform = mPlatform;
	}
	public boolean isEnabled()
	{
		return mIsEnabled;
	}
	public void setIsEnabled(boolean mIsEnabled)
	{
		this.mIsEnabled = mIsEnabled;
	}
	public boolean isDebug()
	{
		return mIsDebug;
	}
	public void setIsDebug(boolean mIsDebug)
	{
		this.mIsDebug = mIsDebug;
	}
}
