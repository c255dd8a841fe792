/*
 * Walks one device through registering, reading its record, confirming a push and deleting itself,
 * printing each listener callback. After each call that ends in a callback, the test runs the main
 * Looper until that callback has arrived. The push is built by hand from a Bundle, and its job id
 * is what confirmPush sends.
 */
package de.renvivex.pushpal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import de.renvivex.pushpal.model.DeviceInfo;
import de.renvivex.pushpal.model.PushData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part in calling PushPal, with Robolectric as its host. Run it against the stand-in back
 * end as the README says; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PushPalExample {

	/**
	 * Count of callbacks printed so far; awaitEvent compares it against its starting value to tell
	 * that a new one came.
	 */
	private int events;

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric's device has no ANDROID_ID until one is set.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

		PushPal pushPal = PushPal.getInstance(context);
		pushPal.setAppToken("example-app");
		pushPal.setUserAgent("PushPalExample/1.0");
		// Plain HTTP, because the http.proxyHost and http.proxyPort properties only route http
		// requests.
		pushPal.setUseSSL(false);
		pushPal.addEventListener(new PushPal.EventListener() {
			public void onRegisterDeviceEvent(String pushToken) {
				print("registered push token: " + pushToken);
			}

			public void onDeviceInfoEvent(DeviceInfo info) {
				print(info == null ? "device info: none" : "device info: push token " + info.getPushToken() + ", device "
						+ info.getDeviceToken() + ", type " + info.getDeviceType() + ", platform " + info.getPlatform()
						+ ", enabled " + info.isEnabled() + ", debug " + info.isDebug());
			}

			public void onDeleteDeviceEvent(boolean success) {
				print("device deleted: " + success);
			}
		});

		pushPal.registerDevice(context, "example-push-token");
		// Registration must finish first, since reading and deleting use the push token that
		// registration stores.
		awaitEvent();
		pushPal.getDeviceInfo(context);
		awaitEvent();

		Bundle bundle = new Bundle();
		bundle.putString("Headline", "Hello");
		bundle.putString("Text", "A push arrived");
		bundle.putString("Link", "https://example.org");
		bundle.putString("JobId", "job-42");
		// The Bundle keys Headline, Text, Link and JobId feed getHeadline, getMessage, getLink and
		// getJobID.
		PushData push = new PushData(bundle);
		System.out.println("push received: " + push.getHeadline() + " / " + push.getMessage() + " / " + push.getLink()
				+ ", confirming job " + push.getJobID());
		// confirmPush calls no listener method, so awaitEvent would only wait out its ten seconds
		// here.
		pushPal.confirmPush(context, push.getJobID());

		pushPal.deleteDevice(context);
		awaitEvent();
	}

	private void print(String line) {
		System.out.println(line);
		// All three callbacks go through here, so the counter rises once per event.
		events++;
	}

	/** Callbacks arrive on the main Looper: run it until the next one came, at most ten seconds. */
	private void awaitEvent() throws InterruptedException {
		int before = events;
		long deadline = System.currentTimeMillis() + 10000;
		// Stops at the first new callback or after ten seconds; the short sleep gives the
		// request's background work time to finish before the next idle.
		while (events == before && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A timeout is only printed, not failed, so the remaining steps still run.
		if (events == before) {
			System.out.println("no answer within ten seconds");
		}
	}
}
