/*
 * Drives one MediaRecorder through a call. A two-value state (IDLE or RECORDING) guards against
 * starting twice. offHookState moves IDLE to RECORDING, readies the recorder with the audio
 * source, format, rates and output path from preferences, starts it and tells the user. idleState
 * moves RECORDING back to IDLE, clears the status-bar notice and stops the recorder, and
 * PreferencesLib may decide from the call's times and direction that the file is deleted.
 * terminate stops and releases the recorder, after which the object is not used again. The
 * recorder, file name and start time are instance state shared by these steps.
 */
package net.renranix.callrecorder.pro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Config;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import net.renranix.callrecorder.lib.BackwardCompatibilityHandler;
import net.renranix.callrecorder.lib.FileManagement;
import net.renranix.callrecorder.lib.PreferencesLib;

public class CallRecorderLogic {
	static final char IDLE = 'I';
	static final char RECORDING = 'R';

	/**
	 * Sentinel meaning no bit rate or sample rate was found, so the recorder keeps its own
	 * default.
	 */
	private static final int NOT_A_VAL = -1;

	private static final String TAG = "ACRP";
	private char m_state = IDLE;

	private MediaRecorder m_recorder = null;
	
	private String m_currRecordingFileName = null;
	private long m_currRecordingStartTime = 0;
	private boolean m_currRecordingIsIncoming;
	
	/**
	 * Static, so the device profile is read once per process and shared by every instance.
	 */
	private static int m_audioBitRate = NOT_A_VAL;
	private static int m_audioSampleRate = NOT_A_VAL;

	static {
		// Profile lookup runs only above Eclair MR1; on older systems both rates stay NOT_A_VAL
		// and are never applied.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			final CamcorderProfile cmcdrPrf = CamcorderProfile
					.get(CamcorderProfile.QUALITY_LOW);
			if (null != cmcdrPrf) {
				m_audioBitRate = cmcdrPrf.audioBitRate;
				m_audioSampleRate = cmcdrPrf.audioSampleRate;
			}
			if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "m_audioBitRate: " + m_audioBitRate
					+ " m_audioSampleRate: " + m_audioSampleRate);}
		}
	}

	/**
	 * Allocating and resetting up front means offHookState normally finds a recorder ready to
	 * configure.
	 */
	public CallRecorderLogic() {
		m_state = IDLE;
		m_recorder = null;
		this.allocateRecorderIfNeeded();
		this.resetRecorder();
	}

	public void terminate() {
		// A null context skips the delete-file decision, so only the recorder is stopped before
		// release.
		this.stopRecorder(null);
		m_recorder.release();
		m_recorder = null;
	}

	/**
	 * Returns true only when storage is mounted, the recorder is configured, the directory exists,
	 * and prepare succeeds. Every failure after the recorder exists resets it so it can be
	 * configured again.
	 */
	private boolean prepareRecorder(boolean isIncomingCall, String phoneNumber,
			Service service) {
		boolean result=false;
		final String extStorageState = Environment
				.getExternalStorageState();
		if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {
			Log.e(TAG, "SD Card is not mounted.  It is " + extStorageState
					+ ".");
		} else {
			boolean isRecordingDirReady;
			String fpFileName;
			int audio_source;
			int recordingFormat;

			if (null == m_recorder) {
				Log.w(TAG, "Strange, m_recorder is null - allocating");
				allocateRecorderIfNeeded();
				if (null == m_recorder) {
					Log.e(TAG,"allocateRecorderIfNeeded failed");
					return false;
				}
			}

			// Audio comes from the call's voice path by default, or from the microphone when the
			// preference asks for it.
			audio_source = MediaRecorder.AudioSource.VOICE_CALL;

			if (PreferencesLib.doRecordFromMic(service)) {
				audio_source = MediaRecorder.AudioSource.MIC;
			}

			try {
				// Reset first so that settings from a previous call cannot carry into this one.
				m_recorder.reset();
				m_recorder.setAudioSource(audio_source);
				recordingFormat = PreferencesLib.getRecordingFormat(service);
				// The format actually applied is kept and later passed to genFileName, so the file
				// name matches what the recorder writes.
				recordingFormat = BackwardCompatibilityHandler.setRecordingFormat(
						m_recorder, recordingFormat);
				BackwardCompatibilityHandler.setAudioChannels(m_recorder, 1);
				if (NOT_A_VAL != m_audioBitRate) {
					BackwardCompatibilityHandler.setAudioEncodingBitRate(m_recorder,
							m_audioBitRate);
				}

				if (NOT_A_VAL != m_audioSampleRate) {
					BackwardCompatibilityHandler.setAudioSamplingRate(m_recorder,
							m_audioSampleRate);
				}
				// MediaRecorder treats a max duration of zero as no limit, so a recording lasts
				// the whole call.
				m_recorder.setMaxDuration(0);
				m_recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						Log.e(TAG, "OnErrorListener: what=" + what + " extra="
								+ extra);

					}
				});
			} catch (final Exception e) {
				this.resetRecorder();
				Log.e(TAG, "*** not recording - setOut... failed");
				return false;
			}

			// Builds the directory path: the external storage root, a separator, then the
			// configured sub-directory.
			fpFileName = new StringBuilder()
					.append(Environment.getExternalStorageDirectory()
							.getAbsolutePath()).append(File.separatorChar)
					.append(PreferencesLib.getDirectoryToSave(File.separatorChar))
					.toString();
			isRecordingDirReady = FileManagement
					.createRecordingDirIfNeeded(fpFileName);
			if (!isRecordingDirReady) {
				Log.e(TAG,"*** not recording - createRecordingDirIfNeeded failed");
			} else {
				// The file name joins the directory, so it depends on the direction, the number
				// and the chosen format.
				fpFileName = new StringBuilder()
						.append(fpFileName).append(File.separatorChar)
						.append(PreferencesLib.genFileName(isIncomingCall,
								phoneNumber, recordingFormat)).toString();
				if (Config.DEBUG || PreferencesLib.DoLogs()) {
					Log.v(TAG, "Will record to: " + fpFileName);
					Log.v(TAG, "Audio_source: " + audio_source);
				}
				try {
					// Name, start time and direction are saved before prepare because stopRecorder
					// uses them to decide whether to delete the file.
					m_currRecordingFileName=fpFileName;
					m_currRecordingStartTime=System.currentTimeMillis();
					m_currRecordingIsIncoming = isIncomingCall;
					
					m_recorder.setOutputFile(fpFileName);
					if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "Start prepare");}
					m_recorder.prepare();
					if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "Done prepare");}
					result = true;
				} catch (final Exception e) {
					Log.e(TAG, "*** not recording - setOutputFile|prepare failed", e);
					this.resetRecorder();
				}
			}
		}
		return result;
	}

	private void resetRecorder() {
		if (null != m_recorder) {
			m_recorder.reset();
		}
	}

	private void allocateRecorderIfNeeded() {
		if (null == m_recorder) {
			m_recorder = new MediaRecorder();
			if (null == m_recorder) {
				Log.e(TAG, "Unable to allocate recorder");
			}
		}
	}

    /**
     * Swap the state as expected or just return false
     */
    private synchronized boolean swapStateIfAsExpected(char expectedState,
            char newState)
    {
        // Synchronized, so the check and the change happen as one step; of two callers both
        // expecting IDLE, only the first moves to RECORDING.
        final boolean result=expectedState == m_state;
        if (result)
        {
            m_state = newState;
            if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"*** swapping state: '" + expectedState + "' => '"
                    + m_state + "'");}
        } else {
        	if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"*** not swapping state");}
        }
        return result;

    }

    public void offHookState(String phoneNumber, boolean isIncomingCall, Service service) {
        // The state is moved before preparing, so a second off-hook event during setup sees
        // RECORDING and does nothing.
        if (this.swapStateIfAsExpected(IDLE, RECORDING)) {
        	boolean prepareRecorderResult = this.prepareRecorder(isIncomingCall,
	                phoneNumber, service);
            if (null != m_recorder && prepareRecorderResult) {
                try {
	                	if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "Start m_recorder.start");}
	                    m_recorder.start(); // Recording is now started
	                	if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "Done m_recorder.start");}
                } catch (final Exception e) {
                    Log.e(TAG,"*** not recording - m_recorder.start failed", e);
                    return;
                }
                // The user is only told once start has returned without an exception.
                this.startRecordingNotification(service);
                if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"*** started record: '" + phoneNumber + "'");}
            } else {
                Log.e(TAG,"*** not recording - prepareRecorder failed");
                this.resetRecorder();
            }
        } else {
            Log.e(TAG,"*** already recording or in error");
        }
    }

    /**
     * A non-null context turns on the delete check for the file that was just recorded. A null
     * context only stops the recorder and leaves the saved name and start time in place.
     */
    private void stopRecorder(Context context) {
        if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"stopRecorder " + m_recorder);}
        if (null != m_recorder) {
            try {
                if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"stopping the recorder");}
                m_recorder.stop();
                if (null!=context && null!=m_currRecordingFileName) {
                	
                	// PreferencesLib decides from the start and end times and the direction; for
                	// example, a rule based on call length would see the difference of the two
                	// times.
                	final boolean doDeleteFile=PreferencesLib.doDeleteFile(context, m_currRecordingStartTime, System.currentTimeMillis(), m_currRecordingIsIncoming);
                	
                	if (doDeleteFile) {
                		 try {
                 			File lastFile = new File(m_currRecordingFileName);
                 			boolean deleted = lastFile.delete();
                 			if (!deleted) {
                 				Log.e(TAG,"Delete failed: " + m_currRecordingFileName);
                 			} else {
                 				if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"Deleted: " + m_currRecordingFileName);}
                 			}
                 		 } catch (Exception e) {
                 			 Log.e(TAG,"Delete failed (exception): " + m_currRecordingStartTime + " " + e.toString());
                 		 }
                	}
                	// Cleared so that a later stop cannot act on this file again.
                	m_currRecordingStartTime=0;
                	m_currRecordingFileName=null;
                } 
            } catch (final Exception e) {
                // MediaRecorder.stop throws when nothing was started, so calls from idleState or
                // terminate without a running recording end here, and the reset returns the
                // recorder to a usable state.
                Log.e(TAG,"*** not recording - m_recorder.stop failed",e);
                this.resetRecorder();
            }
        }
    }

    /**
     * Tell the user that recording has started, as chosen in the preferences
     * (0 = status bar notification, 1 = toast)
     */
    private void startRecordingNotification(Service service) {
    	if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "startRecordingNotification start");}
    	// Toast and status-bar notices are handled; any other value shows nothing.
    	int notificationType = PreferencesLib.getNotificationType(service);
    	switch (notificationType) {
	    	case PreferencesLib.NOTIFICATION_TYPE_TOAST:
	    		Toast.makeText(service, service.getResources().getText(R.string.recording_started_notification),
	                    Toast.LENGTH_SHORT).show();
	    		if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "startRecordingNotification end (toast)");}
	    		break;
	    	case PreferencesLib.NOTIFICATION_TYPE_STATUS_BAR:
	    		final NotificationManager mNM;
	    		final Notification notification;
	    		final CharSequence text;
	    		final PendingIntent contentIntent;	
	    		mNM = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
	            text = service.getResources().getText(R.string.recording_started_notification);
	            // Set the icon, scrolling text and timestamp
	            notification = new Notification(R.drawable.icon_mic_black_pro, text,
	                    System.currentTimeMillis());
	            // The ongoing flag keeps the notice in place until finishRecordingNotification
	            // cancels it by the same id.
	            notification.flags |= Notification.FLAG_ONGOING_EVENT;
	            // The PendingIntent to launch our activity if the user selects this
	            // notification
	            contentIntent = PendingIntent.getActivity(service, 0, new Intent(service,
	                    MainActivity.class), 0);
	            // Set the info for the views that show in the notification panel.
	            notification.setLatestEventInfo(service, service.getResources()
	                    .getText(R.string.app_name), text, contentIntent);
	            // Send the notification; the same id is used later to cancel it.
	            mNM.notify(PreferencesLib.RECORDING_NOTIFICATION_ID, notification);
	            if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "startRecordingNotification end (status bar)");}
	            break;
	        default:
	        	if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "startRecordingNotification end (default)");}
	            break;
    	}
    }
    
    private void finishRecordingNotification(Service service) {
    	// Only the status-bar type leaves anything to remove, since a toast disappears by itself.
    	int notificationType = PreferencesLib.getNotificationType(service);
    	switch (notificationType) {
	    	case PreferencesLib.NOTIFICATION_TYPE_STATUS_BAR:
	    		final NotificationManager mNM = (NotificationManager)service.getSystemService(Service.NOTIFICATION_SERVICE);
	    		mNM.cancel(PreferencesLib.RECORDING_NOTIFICATION_ID);
	    		break;
    	}
    }

 	/**
 	 * Ringing only logs; recording begins at off-hook.
 	 */
 	public void ringingState(String phoneNumber) {
        if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"*** started ringing: '" + phoneNumber + "'");}
    }

    public void idleState(Service service) {
        // The full stop path, with notice removal and the delete check, runs only when a recording
        // was in progress; otherwise the recorder is just stopped without the delete check.
        if (null!=m_recorder && this.swapStateIfAsExpected(RECORDING, IDLE))
        {
        	finishRecordingNotification(service);
            this.stopRecorder(service);
            if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"*** stopped record");}
        } else {
            this.stopRecorder(null);
            if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG,"*** already not recording");}
        }

    }

}
