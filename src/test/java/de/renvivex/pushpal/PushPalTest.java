/*
 * Tests PushPal end to end against an in-process HTTP server in the stubs package that records
 * devices, confirmed jobs and raw requests. setUp points the JVM proxy properties at that server
 * and rebuilds PushPal from preferences with a listener that appends every callback to the three
 * lists. Tests then call PushPal and wait for either a callback or a server-side change, or wait a
 * fixed time when nothing should happen. Assertions check the listener lists, the saved
 * preferences and the key strings the server builds from each request.
 */
package de.renvivex.pushpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import de.renvivex.pushpal.model.DeviceInfo;
import de.renvivex.pushpal.model.DeviceType;
import de.renvivex.pushpal.model.PushData;
import de.renvivex.pushpal.web.encoder.JSONEncoder;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushPalBackend;

@RunWith(RobolectricTestRunner.class)
public class PushPalTest {

	private final List<String> registered = new ArrayList<>();
	private final List<DeviceInfo> deviceInfos = new ArrayList<>();
	private final List<Boolean> deletes = new ArrayList<>();

	private PushPalBackend backend;
	private Context context;
	private SharedPreferences prefs;
	private PushPal pushPal;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; getPort reports the one actually bound.
		backend = new PushPalBackend(0).start();
		// Any plain-HTTP request goes through this proxy, so PushPal reaches the local server
		// whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// This value becomes the device token in the server's keys, for example
		// "dev/app-1/tok-1/device-1".
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Builds pushPal from preferences and attaches the listener; setAppToken must follow,
		// since restore loads the app token from preferences.
		restore();
		pushPal.setAppToken("app-1");
	}

	@After
	public void tearDown() {
		backend.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void restore() {
		pushPal = PushPal.restore(context);
		// HTTPS would skip the http.proxyHost routing and miss the local server.
		pushPal.setUseSSL(false);
		pushPal.addEventListener(new PushPal.EventListener() {
			public void onRegisterDeviceEvent(String pushToken) {
				registered.add(pushToken);
			}

			public void onDeleteDeviceEvent(boolean success) {
				deletes.add(success);
			}

			public void onDeviceInfoEvent(DeviceInfo deviceInfo) {
				deviceInfos.add(deviceInfo);
			}
		});
	}

	/** Idles the main Looper, where callbacks arrive, until done holds; at most ten seconds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The check after the loop turns a timeout into a test failure instead of letting
		// assertions run on empty lists.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Gives a request that should not have been sent time to arrive. */
	private static void settle() throws InterruptedException {
		// Negative tests have no event to wait for, so they wait a fixed 300 ms and then deliver
		// any callback that was queued.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void register(String pushToken) throws InterruptedException {
		int before = registered.size();
		pushPal.registerDevice(context, pushToken);
		// Comparing against the size before the call lets repeated registrations each wait for
		// their own callback.
		waitFor(() -> registered.size() > before);
	}

	@Test
	public void registerDevice_storesDeviceAtBackEndAndSavesToken() throws Exception {
		register("tok-1");

		assertEquals(Arrays.asList("tok-1"), registered);
		assertEquals("tok-1", prefs.getString(PushPal.PREF_PUSH_TOKEN, null));
		// The key is endpoint path segment, app, push token and device token; "dev" is the segment
		// used by the endpoint setUp leaves unchanged.
		String record = backend.devices.get("dev/app-1/tok-1/device-1");
		// The record is the failure message, so a mismatch prints what the server stored; the
		// device type arrives lower-case.
		assertTrue(record, record.contains("\"DeviceType\":\"smartphone\"") && record.contains("\"IsDebug\":true"));
	}

	@Test
	public void getDeviceInfo_readsBackEndRecord() throws Exception {
		register("tok-1");
		pushPal.getDeviceInfo(context);
		waitFor(() -> !deviceInfos.isEmpty());

		DeviceInfo info = deviceInfos.get(0);
		assertEquals("tok-1", info.getPushToken());
		assertEquals("device-1", info.getDeviceToken());
		assertEquals(DeviceType.SMARTPHONE, info.getDeviceType());
		assertEquals("AndroidDevices", info.getPlatform());
		assertTrue(info.isEnabled() && info.isDebug());
	}

	@Test
	public void deleteDevice_removesDeviceAndClearsSavedToken() throws Exception {
		register("tok-1");
		pushPal.deleteDevice(context);
		waitFor(() -> !deletes.isEmpty());

		assertEquals(Arrays.asList(true), deletes);
		assertTrue(backend.devices.isEmpty());
		// Deleting must clear the token both in memory and in preferences.
		assertNull(pushPal.getPushToken());
		assertNull(prefs.getString(PushPal.PREF_PUSH_TOKEN, null));
	}

	@Test
	public void confirmPush_postsJobOfReceivedPush() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("Headline", "Hello");
		bundle.putString("Text", "World");
		bundle.putString("Link", "https://example.org");
		bundle.putString("JobId", "job-7");
		PushData push = new PushData(bundle);
		assertEquals(Arrays.asList("Hello", "World", "https://example.org"),
				Arrays.asList(push.getHeadline(), push.getMessage(), push.getLink()));

		pushPal.confirmPush(context, push.getJobID());
		// confirmPush calls no listener method, so the wait is on the server's list instead.
		waitFor(() -> !backend.confirmedJobs.isEmpty());

		// The job id is sent as the last path segment after endpoint and app.
		assertEquals(Arrays.asList("dev/app-1/job-7"), backend.confirmedJobs);
	}

	@Test
	public void settings_saveAndRestore_withDefaults_shapeRequests() throws Exception {
		// A new restore shows the defaults, so setUp's setAppToken was not written; only save
		// persists settings.
		PushPal defaults = PushPal.restore(context);
		assertEquals(PushPal.DEFAULT_APP_ID, defaults.getAppToken());
		assertEquals(PushPal.DEFAULT_ENDPOINT, defaults.getEndpoint());
		assertEquals(PushPal.DEFAULT_USE_SSL, defaults.useSSL());
		assertEquals(PushPal.DEFAULT_DEBUG, defaults.isDebugMode());
		assertEquals(PushPal.DEFAULT_DEVICE_TYPE, defaults.getDeviceType());

		defaults.setAppToken("app-2");
		defaults.setUserAgent("agent/1");
		defaults.setEndpoint(PushPal.Endpoint.UAT);
		defaults.setUseSSL(false);
		defaults.setDebugMode(false);
		defaults.setDeviceType(DeviceType.TABLET);
		defaults.save(context);
		restore();

		// restore makes the restored object the one getInstance returns.
		assertSame(pushPal, PushPal.getInstance(context));
		assertEquals("app-2", pushPal.getAppToken());
		assertEquals("agent/1", pushPal.getUserAgent());
		assertEquals(PushPal.Endpoint.UAT, pushPal.getEndpoint());
		// Checked in preferences because restore() itself calls setUseSSL(false), which would hide
		// the loaded value.
		assertFalse(prefs.getBoolean(PushPal.PREF_USE_SSL, true));
		assertFalse(pushPal.isDebugMode());
		assertEquals(DeviceType.TABLET, pushPal.getDeviceType());

		register("tok-1");
		// The saved endpoint, app token, device type and debug mode all show up in the request
		// that registration sends.
		String record = backend.devices.get("uat/app-2/tok-1/device-1");
		assertTrue(record, record.contains("\"DeviceType\":\"tablet\"") && record.contains("\"IsDebug\":false"));
	}

	@Test
	public void registerDevice_nullOrUnchangedToken_sendsNothingAndReportsStoredToken() throws Exception {
		register("tok-1");
		// A null token still produces a callback, and the test expects it to report the stored
		// "tok-1".
		register(null);
		register("tok-1");
		settle();

		assertEquals(Arrays.asList("tok-1", "tok-1", "tok-1"), registered);
		// Only the first registration reaches the server; the null and the repeated token send
		// nothing.
		assertEquals(1, backend.requests.size());
	}

	@Test
	public void registerDevice_withoutAnswer_clearsToken() throws Exception {
		register("tok-1");
		// The socket closes when the try block ends, leaving a free port with nothing listening,
		// so the next request's connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
		register("tok-2");

		// The failed registration reports null rather than "tok-2".
		assertEquals(Arrays.asList("tok-1", null), registered);
		assertNull(pushPal.getPushToken());
		assertNull(prefs.getString(PushPal.PREF_PUSH_TOKEN, null));
	}

	@Test
	public void unregistered_readAndDelete_sendNothingAndCallNobody() throws Exception {
		pushPal.getDeviceInfo(context);
		pushPal.deleteDevice(context);
		settle();

		assertTrue(backend.requests.isEmpty());
		assertTrue(deviceInfos.isEmpty() && deletes.isEmpty());
	}

	@Test
	public void unknownDevice_readGivesNull_deleteGivesFalseAndKeepsToken() throws Exception {
		// A token saved straight into preferences has no record on the server, and commit writes
		// it before restore reads it.
		prefs.edit().putString(PushPal.PREF_PUSH_TOKEN, "gone").commit();
		restore();

		pushPal.getDeviceInfo(context);
		waitFor(() -> !deviceInfos.isEmpty());
		pushPal.deleteDevice(context);
		waitFor(() -> !deletes.isEmpty());

		assertNull(deviceInfos.get(0));
		// The server answers the DELETE with 404; the test expects false and an unchanged token.
		assertEquals(Arrays.asList(false), deletes);
		assertEquals("gone", pushPal.getPushToken());
		assertEquals("gone", prefs.getString(PushPal.PREF_PUSH_TOKEN, null));
	}

	@Test
	public void confirmPush_nullOrEmptyJobId_sendsNothing() throws Exception {
		pushPal.confirmPush(context, null);
		pushPal.confirmPush(context, "");
		settle();

		// Neither a null nor an empty job id may produce a request.
		assertTrue(backend.requests.isEmpty());
	}

	@Test
	public void jsonEncoder_mapsLowerCaseType_rejectsUnknownTypeAndBadJson() {
		// "tablet" maps to TABLET; an unknown type makes the whole result null, and so does text
		// that is not JSON.
		assertEquals(DeviceType.TABLET, JSONEncoder.getDeviceInfoFromJSON("{\"DeviceType\":\"tablet\"}").getDeviceType());
		assertNull(JSONEncoder.getDeviceInfoFromJSON("{\"DeviceType\":\"watch\"}"));
		assertNull(JSONEncoder.getDeviceInfoFromJSON("not json"));
	}
}
