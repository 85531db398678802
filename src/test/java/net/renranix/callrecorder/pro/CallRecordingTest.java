/*
 * These tests drive the app the way the phone does: phone-state and outgoing-call broadcasts reach
 * the app's receiver, and the main looper is idled so the receiver runs. The service intent that
 * the receiver queued is then run through Robolectric's service controller. Reflection reaches the
 * MediaRecorder inside the service, so its output path, format and audio source can be checked
 * against preferences written beforehand. Expected file locations come from the current date, so
 * the clock is set before anything is built from it.
 */
package net.renranix.callrecorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import net.renranix.callrecorder.lib.PreferencesLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 and 6: the call receiver starts and stops RecordingService, which records the call. The
 * app's classes are instrumented so that their clock is Robolectric's, set to now.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.renranix.callrecorder")
public class CallRecordingTest {
	private Application m_app;
	/**
	 * The folder expected for this month's recordings: the year and short month name, joined by a
	 * dash in the default locale.
	 */
	private File m_monthDir;

	@Before
	public void mountStorage() {
		// The service names its file and month folder from this clock, so it must agree with the
		// new Date used for m_monthDir below; otherwise the parent-folder check can fail.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		m_app = RuntimeEnvironment.getApplication();
		// The app checks the storage state before writing (see upgradeStepWaitsForStorage), so the
		// recording tests need it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_monthDir = new File(Environment.getExternalStorageDirectory(),
				"auto_call_recorder/" + new SimpleDateFormat("yyyy-MMM").format(new Date()));
	}

	/**
	 * Booleans are stored as boolean preferences and every other value is cast to String, so
	 * passing any other type throws ClassCastException; commit writes synchronously so the next
	 * broadcast reads the new value.
	 */
	private void setting(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_app).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	private void send(Intent intent) {
		m_app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receivers before the
		// caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * incomingNumber may be null, which the call states after ringing use.
	 */
	private void phoneState(String state, String incomingNumber) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNumber));
	}

	private void outgoingCall(String number) {
		// The number arrives in the outgoing-call broadcast first, so it is known when the
		// off-hook state starts the recording.
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
	}

	/** Runs RecordingService with the intent that the receiver started. */
	private ServiceController<RecordingService> startedService() {
		// This removes the intent from the queue, so it yields null when the receiver started no
		// service.
		Intent started = shadowOf(m_app).getNextStartedService();
		assertNotNull("RecordingService started", started);
		// Creates the service and delivers its start command with flags 0 and start id 1, as the
		// system would.
		return Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);
	}

	/**
	 * Reaches RecordingService.m_logic and then CallRecorderLogic.m_recorder by name, so renaming
	 * either field breaks these tests only at run time.
	 */
	private static ShadowMediaRecorder recorder(RecordingService service) throws Exception {
		Field logic = RecordingService.class.getDeclaredField("m_logic");
		logic.setAccessible(true);
		Field recorder = CallRecorderLogic.class.getDeclaredField("m_recorder");
		recorder.setAccessible(true);
		return shadowOf((MediaRecorder) recorder.get(logic.get(service)));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Six two-digit groups written as dd-dd-dd.dd-dd-dd, for example 12-34-56.01-02-03.
	 */
	private static final String TIME = "\\d\\d-\\d\\d-\\d\\d\\.\\d\\d-\\d\\d-\\d\\d";

	@Test
	public void outgoingCallIsRecordedUntilIdle() throws Exception {
		// The star in the number becomes an underscore while # stays, which gives the double
		// underscore expected in "_outgoing__31#555".
		outgoingCall("*31#555");
		ServiceController<RecordingService> controller = startedService();
		ShadowMediaRecorder recorder = recorder(controller.get());

		String path = recorder.getOutputPath();
		assertEquals(m_monthDir.getPath(), new File(path).getParent());
		assertTrue(path, new File(path).getName().matches(TIME + "_outgoing__31#555\\.3gp"));
		assertTrue(new File(m_monthDir, ".nomedia").exists());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		Notification notification = notifications().getNotification(PreferencesLib.RECORDING_NOTIFICATION_ID);
		assertNotNull(notification);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The idle state makes the receiver stop the service, but Robolectric does not destroy it,
		// so destroy is called by hand before the notification is checked as gone.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(RecordingService.class.getName(), shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
		controller.destroy();
		assertNull(notifications().getNotification(PreferencesLib.RECORDING_NOTIFICATION_ID));
	}

	@Test
	public void incomingCallAsMp4WithToast() throws Exception {
		// Format "1" selects MP4 and notification type "1" selects a toast, while turning the mic
		// setting off switches the source to VOICE_CALL.
		setting("radRecordingFormat", "1");
		setting("radNotificationType", "1");
		setting("chkEnableRecordingFromMic", false);
		// Only the ringing state carries the number, and the off-hook state carries null, yet the
		// file name below still holds the number.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0501234567");
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		ShadowMediaRecorder recorder = recorder(startedService().get());

		assertTrue(recorder.getOutputPath().endsWith("_incoming_0501234567.mp4"));
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
		assertEquals(m_app.getString(R.string.recording_started_notification), ShadowToast.getTextOfLatestToast());
		// In toast mode no notification is posted at all.
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void nothingStartsWhileRecordingIsOff() {
		setting("chkEnableRecording", false);
		outgoingCall("555");
		assertNull(shadowOf(m_app).getNextStartedService());
	}

	/** Records an outgoing call of the given length, as the recorder would have written it. */
	private File recordOutgoing(Duration length) throws Exception {
		outgoingCall("555");
		ServiceController<RecordingService> controller = startedService();
		// ShadowMediaRecorder writes nothing, so the test creates the file itself, letting the
		// length rule find something to delete or keep.
		File file = new File(recorder(controller.get()).getOutputPath());
		assertTrue(file.createNewFile());
		// The clock moves between the start and the idle state, so the measured call length equals
		// the requested length.
		ShadowSystemClock.advanceBy(length);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		controller.destroy();
		return file;
	}

	@Test
	public void shortRecordingIsDeletedAndLongerOneStays() throws Exception {
		// Two seconds is under the outgoing minimum of 5, so that file is deleted, while six is
		// over it, so that file stays; the incoming minimum of 100 would delete both, which shows
		// that the outgoing setting is the one read.
		setting("txtMinFileLenToKeepOutgoing", "5");
		setting("txtMinFileLenToKeepIncoming", "100");
		assertFalse(recordOutgoing(Duration.ofSeconds(2)).exists());
		assertTrue(recordOutgoing(Duration.ofSeconds(6)).exists());
	}

	@Test
	public void deleteRuleKeepsUnknownTimesAndReadsBadSettingAsZero() {
		setting("txtMinFileLenToKeepIncoming", "100");
		// With true, the incoming minimum of 100 applies; a start or end of 0 counts as unknown
		// and keeps the file, while 1000 to 2000 falls under the minimum and is deleted.
		assertFalse(PreferencesLib.doDeleteFile(m_app, 0, 1000, true));
		assertFalse(PreferencesLib.doDeleteFile(m_app, 1000, 0, true));
		assertTrue(PreferencesLib.doDeleteFile(m_app, 1000, 2000, true));
		setting("txtMinFileLenToKeepIncoming", "ten");
		// "ten" does not parse, so the minimum reads as 0 and the same call is kept.
		assertFalse(PreferencesLib.doDeleteFile(m_app, 1000, 2000, true));
	}

	@Test
	public void fileNameOfUnknownAndOddNumbers() {
		// A null number is written as "unknown", and slash, star and question mark each become an
		// underscore.
		assertTrue(PreferencesLib.genFileName(true, null, PreferencesLib.RECORDING_FORMAT_3GP).endsWith("_incoming_unknown.3gp"));
		assertTrue(PreferencesLib.genFileName(false, "a/b*c?d", PreferencesLib.RECORDING_FORMAT_MP4).endsWith("_outgoing_a_b_c_d.mp4"));
	}
}
