/*
 * Runs as a started, unbound service that drives a CallRecorderLogic through call states. Each
 * start request passes the phone number and the incoming flag from the intent extras to the
 * logic's off-hook handler. Destroying the service sends the idle event. The logic object is
 * created with the service and kept for its whole lifetime, so the start and destroy calls reach
 * the same instance.
 */
package net.renranix.callrecorder.pro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Config;
import android.util.Log;

import net.renranix.callrecorder.lib.PreferencesLib;

public class RecordingService extends Service {
	private static final String TAG = "ACRP";
	/**
	 * Intent extra keys that a caller sets when starting this service.
	 */
	public static final String EXTRA_PHONE_NUM = "cr_phone_num";
	public static final String EXTRA_IS_INCOMING = "rc_is_incoming_call";

	private CallRecorderLogic m_logic = new CallRecorderLogic();

	/**
	 * Returning null means no client can bind; the service is driven only by start and stop
	 * requests.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Uses the older onStart callback; each start request, including a repeated one, forwards its
	 * intent to myStartService.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (Config.DEBUG || PreferencesLib.DoLogs())
			Log.v(TAG, "RecordingService: onStart");
		myStartService(intent);
	}

	public void onDestroy() {
		super.onDestroy();

		if (Config.DEBUG || PreferencesLib.DoLogs())
			Log.v(TAG, "RecordingService: onDestroy");
		this.shutdownService();
	}

	/**
	 * A null intent is logged and ignored.
	 */
	private void myStartService(Intent intent) {
		if (Config.DEBUG || PreferencesLib.DoLogs())
			Log.v(TAG, "myStartService start");

		if (null == intent) {
			Log.e(TAG, "RecordingService: *** cannot start, intent is null");
			return;
		}

		if (m_logic == null) {
			Log.e(TAG, "RecordingService: *** strange, m_logic is null, allocating");
			m_logic = new CallRecorderLogic();
			if (m_logic == null) {
				Log.e(TAG, "RecordingService: *** cannot start, m_logic is null [after realloc]");
				return;
			}
		}

		String phoneNum = intent.getExtras().getString(RecordingService.EXTRA_PHONE_NUM);
		// getBoolean yields false when the extra is absent, so a caller that omits it is treated
		// as not incoming.
		Boolean isIncoming = intent.getExtras().getBoolean(RecordingService.EXTRA_IS_INCOMING);

		if ((Config.DEBUG || PreferencesLib.DoLogs()) && !intent.getExtras().containsKey(RecordingService.EXTRA_IS_INCOMING)) {
			Log.v(TAG, "RecordingService: EXTRA_PHONE_NUM is not in the intent");
		}

		if (Config.DEBUG || PreferencesLib.DoLogs())
			Log.v(TAG, "RecordingService: startService: " + intent.getAction() + " :: "
					+ intent.getType() + " :: " + ((phoneNum == null) ? "unknown" : phoneNum) + " :: "
					+ "isIncoming = " + isIncoming);

		// Reads the extras a second time instead of using the locals, with the same values, and
		// passes this service as the context the logic works with.
		m_logic.offHookState(intent.getExtras().getString(RecordingService.EXTRA_PHONE_NUM),
				intent.getExtras().getBoolean(RecordingService.EXTRA_IS_INCOMING), this);

		if (Config.DEBUG || PreferencesLib.DoLogs())
			Log.v(TAG, "myStartService end (ok)");
	}

	/**
	 * Called from onDestroy after the framework's own teardown; the idle event is sent only when a
	 * logic object exists.
	 */
	private void shutdownService() {
		if (Config.DEBUG || PreferencesLib.DoLogs())
			Log.v(TAG, "RecordingService: shutdownService");
		if (m_logic != null)
			m_logic.idleState(this);
	}
}
