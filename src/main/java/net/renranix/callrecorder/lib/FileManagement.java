/*
 * Locates the recording root on external storage and works on its direct children: deleting the
 * ones a DirFilter selects, applying a DirFunctor to each, parsing their names as dates, and
 * creating new recording directories with a .nomedia marker. getRootRecordingDir returns null when
 * storage is not mounted, and both sweeps then do nothing. Deletion reaches only one level below
 * each child directory.
 */
package net.renranix.callrecorder.lib;

import android.os.Environment;
import android.util.Config;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManagement
{
	/**
	 * Returns how many directories were actually removed: 0 when storage is unavailable or the
	 * root cannot be listed. A failed delete is logged, is not counted, and does not stop the
	 * loop.
	 */
	public static int deleteSavedDirs(DirFilter filter)
	{
        int nDeletedDirs = 0;
        final File rootRecordingDir = getRootRecordingDir();
		if(null == rootRecordingDir)
		{
			Log.v(TAG, "rootRecordDir is null");
			return 0;
		}
		// listFiles yields null when the root does not exist, is not a directory, or cannot be
		// read.
		File[] listFiles = rootRecordingDir.listFiles();
		if(null != listFiles)
		{
			for (File dataDir : listFiles) 
			{
				final String dataDirNameStr = dataDir.getName();
        		// Plain files in the root are also tested by name, and the decision rests only on
        		// whether that name parses as an old enough date.
        		boolean shouldDelete = filter.ShouldDelete(dataDirNameStr);	        		
                if(shouldDelete)
                {
                	boolean isDirDeleted = deleteDir(dataDir);
                	if(!isDirDeleted)
                	{
                		Log.e(TAG, "Delete failed: " + dataDir);
                	}
                	else
                	{
                    	++nDeletedDirs;
                	}
                }
	        }
		}
		else
		{
			Log.v(TAG, "lisFiles is null: " + rootRecordingDir);
		}
		
        return nDeletedDirs;
	}

	public static final String TAG = PreferencesLib.TAG + ".FM";
	
	/**
	 * Builds the path external-storage-dir/root-dir-name without checking that it exists; callers
	 * find out through listFiles.
	 */
	private static File getRootRecordingDir() 
	{
		final String externalStorageState = Environment.getExternalStorageState();
		final boolean isMounted = externalStorageState.equals(Environment.MEDIA_MOUNTED);
		if(!isMounted)
		{
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "storage not mounted: " + externalStorageState);
			}
			return null;
		}

		final File externalStorageDirectory = Environment.getExternalStorageDirectory();
		if(null == externalStorageDirectory)
		{
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "storageDir is null");
			}
			return null;
		}

		final String fullPathToRecordings = new StringBuilder(externalStorageDirectory.getAbsolutePath())
			.append(File.separatorChar).append(PreferencesLib.getRootDirectory()).toString();
		final File rootRecordingDir = new File(fullPathToRecordings);
		
		return rootRecordingDir;
	}
	
	/**	parse new/old dir name format
	 * @param dirNameToParse
	 * @return Date or null
	 */
	public static Date parseDirName(String dirNameToParse)
	{
		// Tries the current "yyyy-MMM" form first and then the older "MMM-yyyy" form. A failure
		// with the first form is logged as an error even when the second form then succeeds.
		final String dirFormatString = (String)PreferencesLib.getDirFormatString();
        final SimpleDateFormat dateFormat = new SimpleDateFormat(dirFormatString);
        Date parsedDate = null;
        try	
        {
        	// SimpleDateFormat.parse(String) needs only a leading match, so text after the date
        	// part does not cause a failure.
        	parsedDate = dateFormat.parse(dirNameToParse);
        } 
        catch (ParseException e) 
        {
        	Log.e(TAG, "Dir parse failed (new): " + dirNameToParse + " :: " + e);
        }
        
        if(null != parsedDate)
        {
        	return parsedDate;
        }
        
        final String oldDirFormatString = (String)PreferencesLib.getOldDirFormatString();
        final SimpleDateFormat oldDateFormat = new SimpleDateFormat(oldDirFormatString);        
        try
        {
        	parsedDate = oldDateFormat.parse(dirNameToParse);
        }
        catch (ParseException e)
        {
        	Log.e(TAG, "Dir parse failed (old): " + dirNameToParse + " :: " + e);
        	parsedDate = null;
        }
        
        return parsedDate;
	}
	
	private static boolean deleteDir(File dirToDelete) 
	{
		boolean returnResult = false;
		if(null == dirToDelete)
		{
			Log.e(TAG, "deleteDir: dir is null");
			returnResult = false;
		}
		else
		{
			// Only the direct children are removed; a non-empty subdirectory fails its delete, and
			// the method returns false at the first such failure, leaving the remaining files in
			// place.
			File[] recFiles = dirToDelete.listFiles();
			if(null != recFiles)
			{
				for (File file : recFiles) 
				{
					boolean isFileDeleted = file.delete();
					if(!isFileDeleted)
					{
						Log.e(TAG, "Delete of child failed: " + file);
						return false;
					}
				}
			}
		
			// The directory itself can be deleted only once all its children are gone.
			returnResult = dirToDelete.delete();
		}
		
		return returnResult;
	}

	/** make Android devices recognize it's not a media dir
	 * return false if dir is given and .nomedia couldn't be created inside
	 * NOTE: returns true if given dir contains .nomedia already
	 * */
	public static boolean adjustDirToAvoidMediaPlayers(String dirAbsPath)
	{
		File noMediaFile = new File(dirAbsPath, ".nomedia");
		try 
        {
			if(noMediaFile.exists())
			{
				Log.v(TAG, "BCH: .nomedia exists @ " + dirAbsPath);
				return true;
			}
			else
			{
				// The boolean from createNewFile is not checked, so only an IOException makes this
				// method return false.
				noMediaFile.createNewFile();
			}
		} 
        catch (IOException e) 
		{
			Log.e(TAG, noMediaFile.getPath() + " file could not be created");
			return false;
		}
		
		Log.v(TAG, "BCH: created .nomedia @ " + dirAbsPath);
		return true;
	}

	public static boolean createRecordingDirIfNeeded(String fullPathToRecordings)
	{
		File recordingDir = new File(fullPathToRecordings);
		boolean isRecDirExists = recordingDir.exists();
        // Short-circuit: mkdirs runs only when the directory is missing, and it also creates any
        // missing parents.
        boolean mkdirsReturnVal = (isRecDirExists || recordingDir.mkdirs()); 
        if (!isRecDirExists && !mkdirsReturnVal)
        {
        	Log.e(TAG, recordingDir.getPath() + " path could not be created");
        	return false;
        }
        
		// Only a newly created directory gets .nomedia here; one that already exists returns true
		// unchecked, and the version upgrade covers older directories.
		if(!isRecDirExists)
		{
			return adjustDirToAvoidMediaPlayers(fullPathToRecordings);
		}
		
		return true;
	}
	
	/**
	 * Returns false when storage is unavailable. It returns true when the root cannot be listed,
	 * so a missing root counts as nothing to do. Otherwise it runs the functor on every entry,
	 * plain files included, without stopping at a failure, and returns false if any call failed.
	 */
	public static boolean iterateOnExistingDirs(DirFunctor functor)
	{
		final File rootRecordDir = getRootRecordingDir();
		if(null == rootRecordDir)
		{
			if(Config.DEBUG || PreferencesLib.DoLogs())
			{
				Log.v(TAG, "rootRecordDir is null");
			}
			return false;
		}

		File[] listFiles = rootRecordDir.listFiles();
		if(null != listFiles)
		{
			boolean returnResult = true;
			for (File thisDir : listFiles) 
			{
				boolean functorRetVal = functor.work(thisDir.getAbsolutePath());
				if(!functorRetVal)
				{
					returnResult = false;
				}
	        }
			return returnResult;
		}
		else
		{
			Log.v(TAG, "listFiles is null: " + rootRecordDir);
		}
		
		return true;
	}
}
