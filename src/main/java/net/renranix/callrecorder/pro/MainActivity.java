/*
 * Shows the app's settings screen from the preferences XML, keeps each list and number
 * preference's summary in step with its stored value, and handles the donate and
 * delete-old-recordings buttons. On creation it loads the preference layout, writes the XML
 * defaults into shared preferences, installs the summary listeners, then runs the
 * backward-compatibility step on those same shared preferences. The keep-N-months buttons store a
 * month count in a static field and open a confirm dialog. Both of the dialog's buttons call back
 * into this activity's onClick, which reads that field to choose what to delete and reports the
 * outcome in a toast.
 */
package net.renranix.callrecorder.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Config;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import net.renranix.callrecorder.lib.BackwardCompatibilityHandler;
import net.renranix.callrecorder.lib.DirFilter;
import net.renranix.callrecorder.lib.FileManagement;
import net.renranix.callrecorder.lib.PreferencesLib;

public class MainActivity extends PreferenceActivity implements DialogInterface.OnClickListener {
    /**
     * Reuses the tag from Preferences so this activity logs under the same name as the rest of the
     * app.
     */
    private final static String TAG = Preferences.TAG;
    /**
     * Opened by the donate handler; the query string is already percent-encoded, so it goes to
     * Uri.parse as is.
     */
    private final static String m_paypalDonateUrl = 
        "https://www.paypal.com/cgi-bin/webscr?cmd=_donations" +
        "&business=DONATION_ACCOUNT_ID&lc=IL&item_name=AutoCallRecorder" +
        "&item_number=AutoCallRecorder%2eapp&currency_code=USD" +
        "&bn=PP%2dDonationsBF%3abtn_donate_SM%2egif%3aNonHosted";
    
    /**
     * Sentinel meaning no keep-months button has been pressed yet; onClick returns early while the
     * field still holds it.
     */
    private static final int INVALID_N_MONTHS_TO_KEEP = -1; 
    /**
     * Static, so the value is shared by every instance of this activity and outlives any one
     * dialog; written by deleteOldRecordings and read when a dialog button is pressed.
     */
    private static int m_nMonthsToKeep = INVALID_N_MONTHS_TO_KEEP;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        // The preference tree must exist before findPreference can return anything in
        // prepareWidgetsOnStartup.
        addPreferencesFromResource(R.xml.preferences);
        // Defaults are stored before prepareWidgetsOnStartup reads the saved strings, so its
        // parseInt calls find values; false applies them only if they have never been applied
        // before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prepareWidgetsOnStartup();
        
        // Runs after the widgets are set up, on the same default shared preferences the screen
        // edits.
        BackwardCompatibilityHandler.handleBackwardCompatibility(PreferenceManager.getDefaultSharedPreferences(this));
        
        // Verbose logs are written only in debug builds or when the library's logging switch is
        // on; the same test guards every log call below.
        if(Config.DEBUG || PreferencesLib.DoLogs())
        	Log.v(TAG, "MainActivity: onCreate isEnabled=" + PreferencesLib.isRecordingOn(this) + " getAudioSourceMax=" + MediaRecorder.getAudioSourceMax()); 
    }
    
    protected void onResume() {
    	super.onResume();
    	
    	if(Config.DEBUG || PreferencesLib.DoLogs())
    		Log.v(TAG, "MainActivity: onResume");
    	
    	// Re-reads the recording switch on each resume so the checkbox shows the stored value
    	// whenever the screen comes back; a missing key reads as false.
    	final Preference isRecOnPref = findPreference((String)(getResources().getText(R.string.chkEnableRecording)));
        if (isRecOnPref == null) {
            Log.e(TAG, "MainActivity: onResume unable to handle isRecOnPref");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final boolean curVal = prefs.getBoolean(getResources().getString(R.string.chkEnableRecording), false);
            ((CheckBoxPreference)isRecOnPref).setChecked(curVal);
        }    
    }
    
    /**
     * Gives the two list preferences a summary naming their current choice and the two
     * minimum-length entries a summary ending in their value, and updates each summary when the
     * user changes it.
     */
    private void prepareWidgetsOnStartup() {
        // preferences for notification type preference      
        final Preference notificationTypePref = findPreference((String)(getResources().getText(R.string.radNotificationType)));
        if (notificationTypePref == null) {
            Log.e(TAG, "MainActivity: prepareWidgetsOnStartup unable to handle notificationTypePref");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String curVal = prefs.getString(getResources().getString(R.string.radNotificationType), "");
            // The stored value is a numeric string used as an index into the display array, so a
            // stored "1" shows the second entry of arrNotificationOptions.
            notificationTypePref.setSummary(getResources().getStringArray(R.array.arrNotificationOptions)[Integer.parseInt(curVal)]);
                
            // The listener runs before the new value is saved, so the summary is built from
            // newValue rather than from preferences; returning true lets the change be stored.
            notificationTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(Config.DEBUG || PreferencesLib.DoLogs())
                    	Log.v(TAG, "MainActivity: onPreferenceChange notificationTypePref val=" + newValue);
                    preference.setSummary(getResources().getStringArray(R.array.arrNotificationOptions)[Integer.parseInt((String) newValue)]); 
                    return true;
                }
            });
        }
            
        // preferences for recording format to use
        final Preference radRecordingFormatPref = findPreference((String)(getResources().getText(R.string.radRecordingFormat)));
        if (radRecordingFormatPref == null) {
            Log.e(TAG, "MainActivity: prepareWidgetsOnStartup unable to handle radRecordingFormatPref");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String curVal = prefs.getString(getResources().getString(R.string.radRecordingFormat), "");
            // Same index lookup as the notification type, against arrRecFormatOptions.
            radRecordingFormatPref.setSummary(getResources().getStringArray(R.array.arrRecFormatOptions)[Integer.parseInt(curVal)]);
                
            radRecordingFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(Config.DEBUG || PreferencesLib.DoLogs())
                    	Log.v(TAG, "MainActivity: onPreferenceChange radRecordingFormatPref val=" + newValue);
                    preference.setSummary(getResources().getStringArray(R.array.arrRecFormatOptions)[Integer.parseInt((String) newValue)]); 
                    return true;
                }
            });
        }
            
        // Outgoing and incoming calls each have their own minimum-length entry, set up the same
        // way.
        prepareNSecondsEntry(R.string.txtMinFileLenToKeepOutgoing, R.string.txtMinFileLenToKeepOutgoingSummary);
        prepareNSecondsEntry(R.string.txtMinFileLenToKeepIncoming, R.string.txtMinFileLenToKeepIncomingSummary);
    }
    
    /**
     * menuEntryId is the resource for the preference key and summaryResId the label text. The
     * summary becomes label, colon, value, so a label "Min length" with a stored "5" shows "Min
     * length: 5".
     */
    private void prepareNSecondsEntry(final int menuEntryId, final int summaryResId) {
    	final String prefName = (String)(getResources().getText(menuEntryId));
        final Preference pref = findPreference(prefName);
        if (pref == null) {
            Log.e(TAG, "MainActivity: prepareWidgetsOnStartup unable to handle: " + prefName);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // An unset value gives an empty string, leaving the summary as the label followed by
            // ": ".
            final String curVal = prefs.getString(prefName, "");
            pref.setSummary(new StringBuilder(getResources().getString(summaryResId)).append(": ").append(curVal).toString());
                
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(Config.DEBUG || PreferencesLib.DoLogs())
                    	Log.v(TAG, "MainActivity: onPreferenceChange " + prefName + " val=" + newValue);
                    preference.setSummary(new StringBuilder(getResources().getString(summaryResId)).append(": ").append(newValue).toString()); 
                    return true;
                }
            }); 
        }
    }

    /**
     * ACTION_VIEW on an https URI hands the link to whichever installed app handles web links.
     */
    protected void onClick_Donate_Internal() {
    	if(Config.DEBUG || PreferencesLib.DoLogs())
    		Log.v(TAG, "MainActivity: onClick_Donate");
    	
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_paypalDonateUrl));
        
        startActivity(myIntent);
    }

    // click on donate button
    public void onClick_Donate(View view) { onClick_Donate_Internal(); }

    // the value passed is the number of months to keep plus one
    public void onClick_btnKeepOneMonth(View view) { deleteOldRecordings(2, view.getContext());  }
    public void onClick_btnKeepThreeMonths(View view) { deleteOldRecordings(4, view.getContext()); }
    public void onClick_btnKeepSixMonths(View view) { deleteOldRecordings(7, view.getContext()); }
    public void onClick_btnKeepOneYear(View view) { deleteOldRecordings(13, view.getContext()); }
    
 
    /**
     * Only records the month count and asks for confirmation; no files are touched until the
     * positive button reaches onClick. This activity is the listener for both buttons.
     */
    private void deleteOldRecordings(final int nMonthsToKeep, final Context context) {
    	if(Config.DEBUG || PreferencesLib.DoLogs())
    		Log.v(TAG, "MainActivity: deleteOldRecordings nMonthsToKeep=" + nMonthsToKeep);
    	
    	m_nMonthsToKeep = nMonthsToKeep; // save it to member var, to be used on confirm 
        
        AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(R.string.dlgDelConfimTitle)
        .setMessage(R.string.dlgDelConfimTxt)
        .setIcon(R.drawable.icon_mic_black_pro)
        .setPositiveButton(R.string.dlgDelConfimOkBtnTxt, this)
        .setNegativeButton(R.string.dlgDelConfimCancelBtnTxt, this)
        .create();
        
        dialog.show();
    }

    public void onDestroy() {
    	if(Config.DEBUG || PreferencesLib.DoLogs())
    		Log.v(TAG, "MainActivity: onDestroy");
    	super.onDestroy();
    }    
    
    /**
     * Handles both confirm-dialog buttons. The positive button deletes the saved directories
     * selected by a DirFilter built from the stored month count; any other button only reports
     * that the deletion was aborted. Resources and the toast use the dialog's own context.
     */
    public void onClick(DialogInterface dialog, int which) {
    	Context context = ((AlertDialog)dialog).getContext();
    	
    	if(MainActivity.INVALID_N_MONTHS_TO_KEEP == m_nMonthsToKeep) {
    		Log.e(TAG, "MainActivity: onClick: m_nMonthsToKeep is invalid");
    		return;
    	}
    	
    	String txtToShow;
    	if(which == DialogInterface.BUTTON_POSITIVE) {
    		// oK. delete recordings.
    		final DirFilter dirFilter = new DirFilter(m_nMonthsToKeep);
            final int nDeletedDirs = FileManagement.deleteSavedDirs(dirFilter);
            
            // Starts with the nothing-deleted text and replaces it only when at least one
            // directory was removed; with 3 deleted directories the toast reads "3 " followed by
            // the deleted-months text.
            txtToShow = (String)(context.getResources().getText(R.string.nothing_to_del_notification));
            
            if(nDeletedDirs > 0) {
            	txtToShow = new StringBuilder().append(nDeletedDirs).append(" ").append((String)(context.getResources().getText(R.string.deleted_months_notification))).toString();
            }
    	} else {
    		// Any button other than the positive one lands here.
    		txtToShow = (String)(context.getResources().getText(R.string.delete_aborted_notification));
    	}

        Toast.makeText(context, txtToShow, Toast.LENGTH_SHORT).show();
    }
}
