/*
 * Parses a JSON string into a DeviceInfo, copying only the keys that are present, so absent keys
 * keep the object's defaults of null or false.
 */
package de.renvivex.pushpal.web.encoder;

import de.renvivex.pushpal.debug.LOG;
import de.renvivex.pushpal.model.DeviceInfo;
import de.renvivex.pushpal.model.DeviceType;

import org.json.JSONObject;

public class JSONEncoder
{
	public static DeviceInfo getDeviceInfoFromJSON(String jsonString)
	{
		DeviceInfo result = new DeviceInfo();
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);

			if(jsonObject.has("PushToken"))
				result.setPushToken(jsonObject.getString("PushToken"));
			if(jsonObject.has("DeviceIdentifier"))
				result.setDeviceToken(jsonObject.getString("DeviceIdentifier"));
			// The type text is uppercased before valueOf, so "tablet" maps to TABLET; an unmatched
			// name throws and voids the whole result.
			if(jsonObject.has("DeviceType"))
				result.setDeviceType(DeviceType.valueOf(jsonObject.getString("DeviceType").toUpperCase()));
			if(jsonObject.has("Platform"))
				result.setPlatform(jsonObject.getString("Platform"));
			if(jsonObject.has("IsEnabled"))
				result.setIsEnabled(jsonObject.getBoolean("IsEnabled"));
			if(jsonObject.has("IsDebug"))
				result.setIsDebug(jsonObject.getBoolean("IsDebug"));
		}
		catch (Exception e)
		{
			LOG.error("Error during parsing device info: " + e.toString());
			// Any parse or type error yields null rather than a partly filled object, so callers
			// must check for null.
			result = null;
		}
		
		
		return result;
	}
}
