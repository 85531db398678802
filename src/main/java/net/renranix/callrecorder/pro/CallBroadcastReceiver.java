/*
 * Follows phone-call broadcasts to start and stop RecordingService. An outgoing-call broadcast or
 * a ringing phone-state change saves the number and direction in static fields. The later off-hook
 * state passes them to the service, and idle stops the service and clears them. Saving a number
 * and starting the service happen only while recording is enabled in PreferencesLib, but stopping
 * on idle always happens.
 */
package net.renranix.callrecorder.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Config;
import android.util.Log;

import net.renranix.callrecorder.lib.PreferencesLib;

public class CallBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "ACRP";
	
	/**
	 * Static because the system builds a new receiver object for each broadcast, and the number
	 * must survive from the ringing or outgoing broadcast until the later off-hook one.
	 */
	static String m_phoneNum;
	static boolean m_isIncoming;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Read before the null check so that one value governs every branch of this broadcast.
		final boolean recordingEnabled = PreferencesLib.isRecordingOn(context);
		final String state;

		if (null == intent) {
			if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.e(TAG, "CallBroadcastReceiver: onReceive - intent is null");}
			return;
		}
		
		state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "CallBroadcastReceiver: onReceive action: '" + intent.getAction() + "' data:" + intent.getData() + " state:" + state + " m_isIncoming: " + m_isIncoming + " m_phoneNum: " + m_phoneNum);}

		// Outgoing calls arrive as their own action, not as a phone-state change, so they set the
		// direction to outgoing here.
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			if (recordingEnabled) {
				String phoneNumber = intent
						.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				if (null == phoneNumber) {
					// If the extra is absent, the number is taken from the ordered broadcast's
					// result data.
					phoneNumber = this.getResultData();
				}
				if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "CallBroadcastReceiver: onReceive - remembering phoneNumber:" + phoneNumber + " m_isIncoming: false");}
				m_phoneNum = phoneNumber;
				m_isIncoming = false;
			}
		} else {
			// Any broadcast other than an outgoing call is treated as a phone-state change, and
			// its EXTRA_STATE picks the branch.
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				if (recordingEnabled) {
					final String phoneNumber = intent
							.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "CallBroadcastReceiver: onReceive - remembering phoneNumber:" + phoneNumber + " m_isIncoming: true");}
					m_phoneNum = phoneNumber;
					m_isIncoming = true;
				}
			} else {
				// Off-hook means the call is live, in either direction, so the service starts with
				// whatever number and direction the earlier broadcast saved.
				if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					if (recordingEnabled) {
						Intent myIntent = new Intent(context, RecordingService.class);
						myIntent.putExtra(RecordingService.EXTRA_PHONE_NUM, m_phoneNum);
						myIntent.putExtra(RecordingService.EXTRA_IS_INCOMING, m_isIncoming);
						if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "CallBroadcastReceiver: starting RecordingService");}
						context.startService(myIntent);
					}
				} else {
					// Idle stops the service even when recording has since been disabled, so
					// turning recording off mid-call does not leave it running, and the reset
					// keeps a stale number out of the next call.
					if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "CallBroadcastReceiver: stopping RecordingService");}
						context.stopService(new Intent(context, RecordingService.class));
						m_phoneNum = "";
						m_isIncoming = false;
					}
				}
			}
		}
	}
}
