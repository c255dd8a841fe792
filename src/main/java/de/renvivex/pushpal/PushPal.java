/*
 * Keeps one shared PushPal client whose settings are read from and written to the default
 * SharedPreferences, and uses them to call a REST service for registering a device, loading its
 * info, deleting it and confirming a push. restore (or getInstance on first use) must run first,
 * since it creates the instance and fills in the endpoint, app token, SSL flag and device type
 * that every request reads. Each request builds its URL from the chosen Endpoint template and runs
 * through WebClient on a new background thread. Results are handed back on the Handler's thread to
 * every registered EventListener. The push token set by a successful registerDevice is what
 * getDeviceInfo and deleteDevice require before they send anything.
 */
package de.renvivex.pushpal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import de.renvivex.pushpal.debug.LOG;
import de.renvivex.pushpal.model.DeviceInfo;
import de.renvivex.pushpal.model.DeviceType;
import de.renvivex.pushpal.util.DeviceHelper;
import de.renvivex.pushpal.web.WebClient;
import de.renvivex.pushpal.web.encoder.JSONEncoder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class PushPal implements PushPalServices {

	/**
	 * Used by restore as the app token when no value has been stored under PREF_APP_ID yet.
	 */
	public final static String DEFAULT_APP_ID = "YOUR_APP_ID";
	/**
	 * Used by restore when no endpoint is stored, so a fresh install talks to DEV even though
	 * mEndpoint itself starts as LIVE.
	 */
	public final static Endpoint DEFAULT_ENDPOINT = Endpoint.DEV;
	public final static boolean DEFAULT_USE_SSL = true;
	public final static boolean DEFAULT_DEBUG = true;
	public final static DeviceType DEFAULT_DEVICE_TYPE = DeviceType.SMARTPHONE;

	/**
	 * For a list of supported push notification platforms look at
	 * the PushPal API documentation.
	 */
	private static final String API_PLATFORM = "AndroidDevices";

	/**
	 * Keys in the default SharedPreferences; restore reads and save writes exactly these seven.
	 */
	public static final String PREF_PUSH_TOKEN = "pushpal.pref.push.token";
	/**
	 * Despite its name, this key holds the app token, i.e. the first URL placeholder.
	 */
	public static final String PREF_APP_ID = "pushpal.pref.app.token";
	public static final String PREF_USER_AGENT = "pushpal.pref.user.agent";
	public static final String PREF_ENDPOINT = "pushpal.pref.endpoint";
	public static final String PREF_USE_SSL = "pushpal.pref.use.ssl";
	public static final String PREF_DEBUG = "pushpal.pref.debug";
	public static final String PREF_DEVICE_TYPE = "pushpal.pref.device.type";

	/**
	 * URL query parameters
	 */
	private static final String PARAM_DEVICE_TOKEN = "deviceToken";
	/**
	 * Query or form parameter names; the device token value always comes from
	 * DeviceHelper.getDeviceId.
	 */
	private static final String PARAM_PUSH_TOKEN = "pushToken";
	private static final String PARAM_DEVICE_TYPE = "type";
	private static final String PARAM_DEBUG = "isDebug";

	/**
	 * All endpoint urls contain two wild cards in the following order:<br>
	 * 1. App ID<br>
	 * 2. Platform<br>
	 */
	private static final String BASE_URL = "https://api.notify.example/pushpal";

	/**
	 * The shared instance; restore replaces it each time it is called, and save reads its values.
	 */
	private static PushPal sInstance;

	/**
	 * Each template holds two String.format placeholders, %1$s for the app token and %2$s for the
	 * resource, filled in by getPushPalUrl.
	 */
	public enum Endpoint {
		LIVE(BASE_URL + "/1.0/api/%1$s/%2$s"),
		DEV(BASE_URL + "/dev/api/%1$s/%2$s"),
		UAT(BASE_URL + "/uat/api/%1$s/%2$s");

		private String url;

		Endpoint(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * Overwritten by restore with the stored or default endpoint.
	 */
	private Endpoint mEndpoint = Endpoint.LIVE;

	/** Holds the current push token of this device. */
	private String mPushToken;

	/** Holds the APP token as shown in the PushPal backend. */
	private String mAppToken;

	/** Used for PushPal REST webservices calls. */
	private String mUserAgent;

	/** Use HTTP or HTTPS when performing any request */
	private boolean mUseSSL;

	/** The device type. */
	private DeviceType mDeviceType;

	/** The EventListener to call when requests are finished and there is a response. */
	private List<EventListener> mEventListenerList = new ArrayList<EventListener>();

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the instance, so
	 * listener callbacks run on the thread that called restore or getInstance, and that thread
	 * must have a Looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Callbacks are posted through mHandler. onRegisterDeviceEvent receives the current token,
	 * which is null after a failed registration, and onDeviceInfoEvent receives null when the
	 * response could not be parsed.
	 */
	public interface EventListener {
		public void onRegisterDeviceEvent(String pushToken);

		public void onDeleteDeviceEvent(boolean success);

		public void onDeviceInfoEvent(DeviceInfo deviceInfo);
	}

	private PushPal() {
	}

	/**
	 * Lazily restores on the first call; later calls return the same object and ignore the
	 * context.
	 */
	public static PushPal getInstance(Context context) {
		if (sInstance == null) {
			sInstance = restore(context);
		}
		return sInstance;
	}

	/**
	 * Creates a new PushPal instance and fetch the previous values of the shared
	 * preferences, if any.
	 *
	 * @param context
	 */
	public static PushPal restore(Context context) {

		// A new object is created, so listeners added to a previous instance stay with that old
		// object.
		sInstance = new PushPal();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		sInstance.setPushToken(prefs.getString(PREF_PUSH_TOKEN, null));
		sInstance.setUserAgent(prefs.getString(PREF_USER_AGENT, null));
		sInstance.setAppToken(prefs.getString(PREF_APP_ID, DEFAULT_APP_ID));
		// save stores the enum via toString, which for an enum is its constant name, so valueOf
		// maps it back to the same constant.
		sInstance.setEndpoint(Endpoint.valueOf(prefs.getString(PREF_ENDPOINT, DEFAULT_ENDPOINT.toString())));
		sInstance.setUseSSL(prefs.getBoolean(PREF_USE_SSL, DEFAULT_USE_SSL));
		// The debug flag lives in the static LOG.isEnabled, not in this instance, so it also
		// switches logging on or off.
		sInstance.setDebugMode(prefs.getBoolean(PREF_DEBUG, DEFAULT_DEBUG));
		sInstance.setDeviceType(DeviceType.valueOf(prefs.getString(PREF_DEVICE_TYPE, DEFAULT_DEVICE_TYPE.toString())));

		LOG.debug("Session restored (push token: " + sInstance.getPushToken() + ", app id: " + sInstance.getAppToken() + ", endpoint: "
				+ sInstance.getEndpoint() + ", use SSL: " + sInstance.useSSL() + ", isDebug: " + sInstance.isDebugMode() + ", device type: "
				+ sInstance.getDeviceType() + ", device token: " + DeviceHelper.getDeviceId(context) + ")");

		return sInstance;
	}

	/**
	 * Saves preference values of the current shared PushPal instance.
	 * @param context
	 */
	public void save(Context context) {
		// Writes the values of the shared sInstance and does nothing if no instance has been
		// created yet.
		if (sInstance != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(PREF_PUSH_TOKEN, sInstance.getPushToken());
			edit.putString(PREF_USER_AGENT, sInstance.getUserAgent());
			edit.putString(PREF_APP_ID, sInstance.getAppToken());
			edit.putString(PREF_ENDPOINT, sInstance.getEndpoint().toString());
			edit.putBoolean(PREF_USE_SSL, sInstance.useSSL());
			edit.putBoolean(PREF_DEBUG, sInstance.isDebugMode());
			edit.putString(PREF_DEVICE_TYPE, sInstance.getDeviceType().toString());
			// commit writes synchronously; registerDevice and deleteDevice call save from their
			// background threads, so the UI thread is not blocked.
			edit.commit();

			LOG.debug("Session saved (push token: " + sInstance.getPushToken() + ", app id: " + sInstance.getAppToken() + ", endpoint: "
					+ sInstance.getEndpoint() + ", use SSL: " + sInstance.useSSL() + ", isDebug: " + sInstance.isDebugMode() + ", device type: "
					+ sInstance.getDeviceType() + ", device token: " + DeviceHelper.getDeviceId(context) + ")");
		}
	}

	// *****************************************************************************************************************************************
	// Getters
	// *****************************************************************************************************************************************

	public String getPushToken() {
		return mPushToken;
	}

	public String getAppToken() {
		return mAppToken;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public Endpoint getEndpoint() {
		return mEndpoint;
	}

	public boolean useSSL() {
		return mUseSSL;
	}

	public boolean isDebugMode() {
		// Also sent to the server as the isDebug parameter on every request except confirmPush.
		return LOG.isEnabled;
	}

	public DeviceType getDeviceType() {
		return mDeviceType;
	}

	// *****************************************************************************************************************************************
	// Setters
	// *****************************************************************************************************************************************

	private void setPushToken(String pushToken) {
		// Private: outside restore, the token changes only through the outcome of registerDevice
		// and deleteDevice requests.
		mPushToken = pushToken;
	}

	public void setAppToken(String appToken) {
		mAppToken = appToken;
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	public void setEndpoint(Endpoint endpoint) {
		mEndpoint = endpoint;
	}

	public void setUseSSL(boolean useSSL) {
		mUseSSL = useSSL;
	}

	public void setDebugMode(boolean isDebugMode) {
		LOG.isEnabled = isDebugMode;
	}

	public void setDeviceType(DeviceType deviceType) {
		mDeviceType = deviceType;
	}

	public void addEventListener(EventListener listener) {
		mEventListenerList.add(listener);
	}

	public void removeEventListener(EventListener listener) {
		if (mEventListenerList != null) {
			mEventListenerList.remove(listener);
		}
	}

	// *****************************************************************************************************************************************
	// Utils
	// *****************************************************************************************************************************************

    private String getPushPalUrl(String appToken, String resource) {
        String url = mEndpoint.getUrl().replace(mUseSSL ? "http:" : "https:", mUseSSL ? "https:" : "http:");
        // For example, app token A and resource AndroidDevices on LIVE give
        // ".../1.0/api/A/AndroidDevices".
        return String.format(url, appToken, resource);
    }

	private String addUrlParam(String url, String parameterName, String parameterValue) {
		// The first parameter is appended with "?" and later ones with "&". Values are appended
		// exactly as given.
		return url + (!url.contains("?") ? "?" : "&") + parameterName + "=" + parameterValue;
	}

	// *****************************************************************************************************************************************
	// Public functions
	// *****************************************************************************************************************************************

    @Override
    public void getDeviceInfo(final Context context) {

        // Returns without notifying listeners, unlike registerDevice, which always calls back.
        if (mPushToken == null) {
            LOG.warn("Device not yet registered.");
            return;
        }

        // Create URL
        String url = getPushPalUrl(mAppToken, API_PLATFORM);
        // Gives, for example, ".../api/A/AndroidDevices?pushToken=T&deviceToken=D&isDebug=true".
        url = addUrlParam(url, PARAM_PUSH_TOKEN, mPushToken);
        url = addUrlParam(url, PARAM_DEVICE_TOKEN, DeviceHelper.getDeviceId(context));
        url = addUrlParam(url, PARAM_DEBUG, "" + isDebugMode());

        final HttpGet request = new HttpGet(url);

        // The request runs off the calling thread; only the listener notification goes back to the
        // Handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Execute request
                String response = WebClient.executeRequest(request, mUserAgent);

                // A null result, whatever its cause, is logged as a failure and still passed to
                // the listeners.
                final DeviceInfo deviceInfo = JSONEncoder.getDeviceInfoFromJSON(response);
                if (deviceInfo == null) {
                    LOG.error("Failed to load device info!");
                } else {
                    LOG.info("Device info loaded (push token: " + deviceInfo.getPushToken() + ", device token: "
                            + deviceInfo.getDeviceToken() + ", device type: " + deviceInfo.getDeviceType() + ", platform: "
                            + deviceInfo.getPlatform() + ")");
                }

                // Notify all registered event listener.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the Handler's thread, so listeners added or removed from that
                        // thread do not change the list during this loop.
                        for (EventListener listener : mEventListenerList) {
                            listener.onDeviceInfoEvent(deviceInfo);
                        }
                    }
                });

            }
        }).start();
    }

    @Override
	public void registerDevice(final Context context, final String pushToken) {
		// A null token and one equal to the current token are both rejected without any request
		// being made.
		if (pushToken == null) {
			LOG.warn("Invalid push token.");
		} else if (pushToken.equals(mPushToken)) {
			LOG.warn("Device already registered with push token: " + mPushToken);
		}

		// Listeners are still notified, with the unchanged current token, so every registerDevice
		// call ends in exactly one onRegisterDeviceEvent.
		if (pushToken == null || pushToken.equals(mPushToken)) {
			// Notify all registered event listener.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (EventListener listener : mEventListenerList) {
						listener.onRegisterDeviceEvent(mPushToken);
					}
				}
			});
			return;
		}

		// Create URL
        String url = getPushPalUrl(mAppToken, API_PLATFORM);
		// Only the debug flag goes into the query; the tokens and type travel in the form-encoded
		// POST body.
		url = addUrlParam(url, PARAM_DEBUG, "" + isDebugMode());

		// Create POST entity by passing parameters
		final HttpPost request = new HttpPost(url);
		try {

			final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair(PARAM_PUSH_TOKEN, pushToken));
			params.add(new BasicNameValuePair(PARAM_DEVICE_TOKEN, DeviceHelper.getDeviceId(context)));
			// The enum constant is lowercased, for example SMARTPHONE is sent as "smartphone".
			params.add(new BasicNameValuePair(PARAM_DEVICE_TYPE, mDeviceType.toString().toLowerCase()));

			// UrlEncodedFormEntity's constructor declares UnsupportedEncodingException, which is
			// why it is wrapped in the try block.
			request.setEntity(new UrlEncodedFormEntity(params));

		} catch (Exception e) {
			// Execution continues after this, so the POST is still sent, without an entity.
			LOG.error("Bad formatted parameters: " + e.toString());
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Execute request
				String response = WebClient.executeRequest(request, mUserAgent);

				// A null response from WebClient counts as failure, and the old token is cleared
				// as well, so getDeviceInfo and deleteDevice will refuse until a later
				// registration succeeds.
				if (response == null) {
					// Set push token to null because of failed registration.
					mPushToken = null;

					LOG.error("Device registering failed!");
				} else {
					// Set push token to new one
					mPushToken = pushToken;

					// Both outcomes are then persisted by save before the listeners are told.
					LOG.info("Device registered: " + mPushToken);
				}
				// Save
				save(context);

				// Notify all registered event listener.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (EventListener listener : mEventListenerList) {
							// mPushToken is read when the posted runnable runs, not when it was
							// posted.
							listener.onRegisterDeviceEvent(mPushToken);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void deleteDevice(final Context context) {

		// Without a stored token there is nothing to delete, and no listener is notified.
		if (mPushToken == null) {
			LOG.warn("Device not yet registered.");
			return;
		}

		// Create URL
		String url = getPushPalUrl(mAppToken, API_PLATFORM);
		url = addUrlParam(url, PARAM_PUSH_TOKEN, mPushToken);
		url = addUrlParam(url, PARAM_DEVICE_TOKEN, DeviceHelper.getDeviceId(context));
		url = addUrlParam(url, PARAM_DEBUG, "" + isDebugMode());

		final HttpDelete request = new HttpDelete(url);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Execute request
				final String response = WebClient.executeRequest(request, mUserAgent);

				// Only a successful delete clears and persists the token; on failure the token
				// stays so the delete can be retried.
				if (response != null) {
					// Set push token to null
					mPushToken = null;

					// Save
					save(context);

					LOG.info("Push token deleted");
				} else {
					LOG.error("Failed to delete push token!");
				}

				// Notify all registered event listener.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (EventListener listener : mEventListenerList) {
							// Success is reported as true exactly when WebClient returned a
							// non-null response.
							listener.onDeleteDeviceEvent((response != null));
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void confirmPush(Context context, final String jobId) {

		// Null and empty job ids are rejected before any request is built.
		if (jobId == null || jobId.length() == 0) {
			LOG.warn("Invalid job id.");
			return;
		}

        // Create URL
        // Notice that the job id parameter identifies the URL to use.
        String url = getPushPalUrl(mAppToken, jobId);

		final HttpPost request = new HttpPost(url);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Execute request
				String response = WebClient.executeRequest(request, mUserAgent);
				if (response == null) {
					LOG.error("Failed to confirm push! (" + jobId + ")");
				} else {
					LOG.info("Push confirmed (" + jobId + ")");
				}

				// We do not notify any event listener at this point
			}
		}).start();
	}
}
