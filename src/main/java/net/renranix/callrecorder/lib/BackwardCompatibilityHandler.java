/*
 * Configures a MediaRecorder so that calls needing a newer SDK level are skipped on older devices,
 * and selects the AAC encoder through reflection so the class still loads where that constant is
 * absent. The static initializer looks up the AAC field once when the class loads.
 * setRecordingFormat then reads that field, and on any exception it falls back to 3GP/AMR_NB.
 * handleBackwardCompatibility runs a one-time upgrade of on-phone data, keyed by an integer in
 * preferences: from version 0 it puts a .nomedia marker in each entry under the recording root,
 * and it stores the new version only when that step succeeds.
 */
package net.renranix.callrecorder.lib;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Config;
import android.util.Log;

import java.lang.reflect.Field;

public class BackwardCompatibilityHandler
{
	/**
	 * Per-directory step used by the 0 -> 1 upgrade; it returns true when .nomedia already exists
	 * or was created, and false when creation threw.
	 */
	public static final class DirFunctorAvoidMediaPlayers extends DirFunctor
	{
		public DirFunctorAvoidMediaPlayers()
		{
			super();
		}
		
		public boolean work(String dirAbsPath)
		{
			return FileManagement.adjustDirToAvoidMediaPlayers(dirAbsPath);
		}
	}
	
	private static final String TAG = PreferencesLib.TAG;
	
	/**
	 * Stays null when the platform has no AudioEncoder.AAC; only init_setRecordingFormat assigns
	 * it.
	 */
	private static Field aacEncoderField = null;
	private static void initCompatibility()
	{
		Log.v(TAG, "BCH: initCompatibility");
		
		init_setRecordingFormat();
	}
	
	private static void init_setRecordingFormat()
	{
		try
		{
			aacEncoderField = MediaRecorder.AudioEncoder.class.getDeclaredField("AAC");
		}
		catch (NoSuchFieldException e)
		{
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "BCH: mpeg4/aac NOT supported");
			}
		}
	}
	
	/**
	 * Runs once, on first use of the class, so the field lookup is always done before any
	 * setRecordingFormat call.
	 */
	static
	{
		initCompatibility();
	}

	public static void setAudioChannels(MediaRecorder rec, int nChannels) 
	{
		// ECLAIR_MR1 is API level 7, so only API 8 and later set the channels; on older levels the
		// call is skipped with no log. The two setters below use the same check.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
		{
			rec.setAudioChannels(nChannels);
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "BCH: setAudioChannels: " + nChannels);
			}
		}
	}
	
	public static void setAudioEncodingBitRate(MediaRecorder rec, int sampleBitRate) 
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
		{
			rec.setAudioEncodingBitRate(sampleBitRate);
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "BCH: setAudioEncodingBitRate: " + sampleBitRate);
			}
		}
	}
	
	public static void setAudioSamplingRate(MediaRecorder rec, int samplingRate) 
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
		{
			rec.setAudioSamplingRate(samplingRate);
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "BCH: setAudioSamplingRate: " + samplingRate);
			}
		}
	}
	
	/**
	 * Returns RECORDING_FORMAT_MP4 when MPEG_4/AAC was set, otherwise RECORDING_FORMAT_3GP for
	 * THREE_GPP/AMR_NB. If aacEncoderField is null, getInt throws, and the catch below sets 3GP
	 * instead.
	 */
	public static int setRecordingFormat(MediaRecorder rec, int recFormat)
	{
		try
		{
			int retCodeVal = PreferencesLib.RECORDING_FORMAT_3GP;
			if(PreferencesLib.RECORDING_FORMAT_MP4 == recFormat)
			{
				// AAC is a static field, looked up by reflection
				int aacVal = aacEncoderField.getInt(null);
		
				// MediaRecorder requires the output format to be set before the encoder, so this
				// order must be kept.
				rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				rec.setAudioEncoder(aacVal);
				retCodeVal = PreferencesLib.RECORDING_FORMAT_MP4;
				
				if(Config.DEBUG || PreferencesLib.DoLogs())
				{
					Log.v(TAG, "BCH: setRecordingFormat: MPEG_4");
				}			
			}
			else
			{
				rec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				rec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				
				if(Config.DEBUG || PreferencesLib.DoLogs())
				{
					Log.v(TAG, "BCH: setRecordingFormat: THREE_GPP");
				}
			}
			
			return retCodeVal;
		}
		catch (Exception e)
		{
			Log.e(TAG, "BCH: setRecordingFormat something failed: " + e);
			// Reached on a reflection failure (null field) or a recorder failure; the recorder is
			// put back to the 3GP/AMR_NB pair and the caller learns this from the returned code.
			rec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			rec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			return PreferencesLib.RECORDING_FORMAT_3GP;//recording format was supposed to be changed and was failed => use default
		}
	}
	
	private static final String VERSION_PROP_NAME = "currentOnPhoneCodeVersion";

	private static final int DEFAULT_CURRENT_ON_PHONE_VERSION = 0;

	public static void handleBackwardCompatibility(SharedPreferences prefs)
	{
		// A fresh install, or one that has never finished an upgrade, reads 0 here, so the 0 -> 1
		// step runs.
		int savedOnPhoneVersion = prefs.getInt(VERSION_PROP_NAME, DEFAULT_CURRENT_ON_PHONE_VERSION);
		int currentOnPhoneVersion = savedOnPhoneVersion;
		
		if(currentOnPhoneVersion == 0)
		{
			Log.v(TAG, "BCH: upgrade 0 -> 1 start");
			boolean isOK = FileManagement.iterateOnExistingDirs(new DirFunctorAvoidMediaPlayers());
			if(isOK)
			{
				currentOnPhoneVersion = 1;
				Log.v(TAG, "BCH: upgrade 0 -> 1 OK");
			}
			else
			{
				// The version stays 0, so the whole .nomedia pass is retried on the next call.
				Log.e(TAG, "BCH: upgrade 0 -> 1 ERR");
			}
		}
		
		// Writes only when a step advanced the version, so calls with nothing to upgrade do not
		// touch preferences.
		if(currentOnPhoneVersion != savedOnPhoneVersion)
		{
			Log.v(TAG, "BCH: upgrade on phone " + savedOnPhoneVersion + " -> " + currentOnPhoneVersion);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putInt(VERSION_PROP_NAME, currentOnPhoneVersion);
			prefEditor.commit();
		}
	}
}
