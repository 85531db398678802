/*
 * Central static access to user settings stored in the default SharedPreferences under keys taken
 * from string resources, plus the naming of recording directories and files. Recording-format and
 * notification choices are int codes that preferences hold as strings; the readers decode them and
 * fall back to the first code when decoding fails. Directory names come from the current month,
 * and file names from the current time, the call direction and the phone number.
 */
package net.renranix.callrecorder.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Config;
import android.util.Log;

public final class PreferencesLib
{
	public static final String TAG = "ACRL";

	public static final int RECORDING_NOTIFICATION_ID = 1;
	
	/**
	 * These codes match the string values held by the recording-format preference;
	 * RECORDING_FORMAT_DEFAULT is "0", the 3GP code.
	 */
	public static final int RECORDING_FORMAT_3GP = 0;
	public static final int RECORDING_FORMAT_MP4 = 1;
	
	/**
	 * Codes stored as strings by the notification-type preference; NOTIFICATION_TYPE_DEFAULT is
	 * "0", the status bar.
	 */
	public static final int NOTIFICATION_TYPE_STATUS_BAR = 0;
	public static final int NOTIFICATION_TYPE_TOAST = 1;
	public static final int NOTIFICATION_TYPE_OFF = 2;
	
	public static final String NOTIFICATION_TYPE_DEFAULT = String.valueOf(NOTIFICATION_TYPE_STATUS_BAR);
	public static final String RECORDING_FORMAT_DEFAULT = String.valueOf(RECORDING_FORMAT_3GP);
	
	public static final boolean DoLogs()
	{
		return m_DoLogs;
	}
	/**
	 * Constant false, so the verbose logs guarded by DoLogs appear only when Config.DEBUG is set.
	 */
	private final static boolean m_DoLogs = false;

	/**
	 * Reads the current state with the same default of true that isRecordingOn uses, so on a fresh
	 * install the first toggle stores false.
	 */
	public static final boolean toggleRecording(Context context)
	{
		boolean isCurrentlyRecording = isRecordingOn(context);
		boolean isNewState = !isCurrentlyRecording;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		final String prefKey = (String)context.getResources().getText(R.string.chkEnableRecording);
		editor.putBoolean(prefKey, isNewState);
		editor.commit();
		
		if(Config.DEBUG || PreferencesLib.DoLogs())
		{
			Log.v(TAG, "toggleRecording: toggled recording to: " + isNewState);
		}
		
		return isNewState;
	}
	
	public static final boolean isRecordingOn(Context context) 
    {
		// Recording counts as on until the user changes the setting.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean((String) context.getResources().getText(R.string.chkEnableRecording), true);
    }
	
	public static final boolean doRecordFromMic(Context context)
    {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean((String) context.getResources().getText(R.string.chkEnableRecordingFromMic), true);
    }

	public static final String getRootDirectory() 
	{
		return REC_DIRECTORY;
	}
	
	/**
	 * The three-letter month name makes the directory name depend on the locale used when
	 * formatting; parseDirName tries this form first.
	 */
	public static final CharSequence getDirFormatString()
	{
		return "yyyy-MMM";
	}
	
	/** this is the old one - in case we need to parse old files (and we do!)
	 * @return the old dir format string
	 */
	public static final CharSequence getOldDirFormatString()
	{
		// Still needed so directories named in this form are recognised by DirFilter and can be
		// deleted by age.
		return "MMM-yyyy";
	}
	
	private static final CharSequence getFileFormatString()
	{
		return "dd-MM-yy.kk-mm-ss";
	}

	public static final String genFileName(boolean isIncomingMode, String num, int recordingFormat)
	{
		String normalizedNum = "unknown";
		if(null != num)
		{
			// Replaces '*', '?' and '/' with '_', so the number can be used inside a file name;
			// for example "*31#" becomes "_31#". A null number becomes "unknown".
			normalizedNum = num.replace('*', '_');
			normalizedNum = normalizedNum.replace('?', '_');
			normalizedNum = normalizedNum.replace('/', '_');
		}
		
		CharSequence dateTimeFormat = getFileFormatString();
		CharSequence thisTime = DateFormat.format(dateTimeFormat, System.currentTimeMillis());
		
		final String incomingStr = "incoming";
		final String outgoingStr = "outgoing";
		
		StringBuilder sb = new StringBuilder()
			.append(thisTime)
			.append("_")
			.append(isIncomingMode ? incomingStr : outgoingStr);
		
		sb.append("_").append(normalizedNum);

		// Any code other than MP4 gets .3gp, so an outgoing call with no number in 3GP ends as
		// time_outgoing_unknown.3gp.
		if(PreferencesLib.RECORDING_FORMAT_MP4 == recordingFormat)
		{
			sb = sb.append(".mp4");
		}
		else
		{
			sb = sb.append(".3gp");
		}
		
		return sb.toString();
	}

	/**
	 * Returns a path relative to external storage, the root name, then the separator, then the
	 * current month in the directory format; the caller must put the storage directory in front.
	 */
	public static final String getDirectoryToSave(char fileSeparatorChar)
	{
		CharSequence dirFormatString = getDirFormatString();
		CharSequence thisTime = DateFormat.format(dirFormatString, System.currentTimeMillis());
		final String formattedString = new StringBuilder(getRootDirectory())
				.append(fileSeparatorChar)
				.append(thisTime)
				.toString();
		return formattedString;
	}

	public static final int getRecordingFormat(Context context) 
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String recordingFormatArrIndexStr = prefs.getString((String) context.getResources().getText(R.string.radRecordingFormat), RECORDING_FORMAT_DEFAULT);
		int recordingFormat = RECORDING_FORMAT_3GP;
		try
		{
			// Integer.decode also accepts hex and sign prefixes, and the decoded value is not
			// range-checked, so any decodable number is returned as is; an undecodable string
			// yields the 3GP code.
			recordingFormat = Integer.decode(recordingFormatArrIndexStr);
		}
		catch(NumberFormatException numFormEx)
		{
			Log.e(TAG, "failed to decode: " + recordingFormatArrIndexStr);
		}
		
		if(Config.DEBUG || PreferencesLib.DoLogs())
		{
			Log.v(TAG, "getRecordingFormat: '" + recordingFormatArrIndexStr + "' -> " + recordingFormat);
		}
		
		return recordingFormat;
	}

	public static final boolean doDeleteFile(Context context, long startRecordingTimeInMilis, long endRecordingTimeInMilis, boolean isIncomingMode) 
	{
		// A zero start or end time means the recording times were never set, and false tells the
		// caller to keep the file.
		final long NO_TIME = 0;
		if(NO_TIME == startRecordingTimeInMilis || NO_TIME == endRecordingTimeInMilis)
		{
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "doDeleteFile: input err: startRecordingTimeInMilis=" + startRecordingTimeInMilis + " endRecordingTimeInMilis=" + endRecordingTimeInMilis);
			}
			
			return false;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String prefKey = (String) context.getResources().getText(isIncomingMode ? R.string.txtMinFileLenToKeepIncoming : R.string.txtMinFileLenToKeepOutgoing);
		// The incoming and outgoing thresholds are separate settings, and the default of "0" keeps
		// every recording with a non-negative length.
		final String shortestTimeToKeepInSecsStr = prefs.getString(prefKey, "0");
		Long shortestTimeToKeepInSecs = NO_TIME;
		
		try
		{
			shortestTimeToKeepInSecs = Long.valueOf(shortestTimeToKeepInSecsStr);
		}
		catch (NumberFormatException e)
		{
			Log.e(PreferencesLib.TAG, "Long.valueOf failed: " + shortestTimeToKeepInSecsStr);
		}

		final long MILIS_IN_SEC = 1000L;
		// Integer division truncates: with a threshold of 10, a 9500 ms call gives 9 seconds and
		// is deleted, while a 10000 ms call gives 10 and is kept.
		long totalRecordingTimeInSecs = (endRecordingTimeInMilis - startRecordingTimeInMilis)/MILIS_IN_SEC;	
		final boolean shouldDelete = totalRecordingTimeInSecs < shortestTimeToKeepInSecs;
		
		if(Config.DEBUG || PreferencesLib.DoLogs())
		{
			Log.v(TAG, "doDeleteFile: totalRecTimeInSecs=" + totalRecordingTimeInSecs + " shortestTimeToKeepInSecs=" + shortestTimeToKeepInSecs + " => " + shouldDelete);
		}
		
		return shouldDelete;
	}

	public static final int getNotificationType(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Decoded the same way as the recording format; a value that cannot be decoded falls back
		// to the status-bar code.
		final String notificationTypeArrIndexStr = prefs.getString((String) context.getResources().getText(R.string.radNotificationType), NOTIFICATION_TYPE_DEFAULT);
		int notificationTypeVal = NOTIFICATION_TYPE_STATUS_BAR;
		try
		{
			notificationTypeVal = Integer.decode(notificationTypeArrIndexStr);
		}
		catch(NumberFormatException numFormEx)
		{
			Log.e(TAG, "failed to decode: " + notificationTypeArrIndexStr);
		}
		
		if(Config.DEBUG || PreferencesLib.DoLogs())
		{
			Log.v(TAG, "type: " + notificationTypeVal);
		}
		
		return notificationTypeVal;		
	}

	/**
	 * Name of the recording root, relative to the external storage directory; both FileManagement
	 * and getDirectoryToSave build their paths from it.
	 */
	private static final String REC_DIRECTORY = "auto_call_recorder";
}
