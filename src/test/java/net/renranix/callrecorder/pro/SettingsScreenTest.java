/*
 * These tests build MainActivity through Robolectric's lifecycle, then read back preference
 * summaries, stored values and files on the emulated external storage. The delete tests create
 * month folders named from today's date minus some months, in both the year-first and the
 * month-first form. They click the keep-one-month button inside the list row's own view, answer
 * the confirmation dialog, and read the result from the latest toast. The upgrade tests check the
 * stored code version and the .nomedia marker.
 */
package net.renranix.callrecorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.renranix.callrecorder.lib.DirFilter;
import net.renranix.callrecorder.lib.PreferencesLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: the settings screen, the upgrade step, deleting old recordings and donating. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * The recordings root on external storage; the month folders sit directly inside it.
	 */
	private File m_root;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_root = new File(Environment.getExternalStorageDirectory(), "auto_call_recorder");
	}

	private static MainActivity start() {
		// setup drives the activity through creation up to resume, so anything the activity does
		// on start, such as the upgrade step, has run when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int upgradeVersion(MainActivity activity) {
		// 0 is the default when nothing was stored, meaning the upgrade step has not run.
		return PreferenceManager.getDefaultSharedPreferences(activity).getInt("currentOnPhoneCodeVersion", 0);
	}

	@Test
	public void firstStartShowsDefaultsAsSummaries() {
		MainActivity activity = start();
		// With nothing stored, the summaries show the labels of the defaults, and each minimum
		// length appears as ": 0" after its text.
		assertEquals("Status bar", activity.findPreference("radNotificationType").getSummary());
		assertEquals("3GP", activity.findPreference("radRecordingFormat").getSummary());
		assertEquals(activity.getString(R.string.txtMinFileLenToKeepOutgoingSummary) + ": 0",
				activity.findPreference("txtMinFileLenToKeepOutgoing").getSummary());
		assertEquals(activity.getString(R.string.txtMinFileLenToKeepIncomingSummary) + ": 0",
				activity.findPreference("txtMinFileLenToKeepIncoming").getSummary());
	}

	@Test
	public void newNotificationTypeShowsItsLabel() {
		ListPreference pref = (ListPreference) start().findPreference("radNotificationType");
		// Calls the listener directly, as the framework does before saving; true accepts the
		// value, and the summary becomes the label for "1".
		assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, "1"));
		assertEquals("Toast", pref.getSummary());
	}

	@Test
	public void resumeShowsRecordingSwitchedOffMeanwhile() {
		// The activity is paused before recording is toggled, so resume must read the setting
		// again; toggling from the default on state leaves recording off.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
		PreferencesLib.toggleRecording(controller.get());
		CheckBoxPreference box = (CheckBoxPreference) controller.resume().get().findPreference("chkEnableRecording");
		assertFalse(box.isChecked());
	}

	@Test
	public void upgradeStepMarksFoldersAndStoresVersion() {
		// This folder is created before the activity starts, so the upgrade step finds it and
		// marks it.
		File month = new File(m_root, "2010-Jan");
		assertTrue(month.mkdirs());
		MainActivity activity = start();
		assertTrue(new File(month, ".nomedia").exists());
		assertEquals(1, upgradeVersion(activity));
	}

	@Test
	public void upgradeStepWaitsForStorage() {
		// While storage is unmounted the step is skipped and the version stays 0; the next start
		// after mounting runs it and stores 1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(0, upgradeVersion(start()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, upgradeVersion(start()));
	}

	/** The view of the main screen's row that shows the given layout, as the list shows it. */
	private static View row(MainActivity activity, int layoutId) {
		// Rows are built by the list's adapter, so a preference with a custom layout is found by
		// its layout resource, and getView with no view to reuse builds a fresh row whose buttons
		// are wired; the first match wins.
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((Preference) adapter.getItem(i)).getLayoutResource() == layoutId) {
				return adapter.getView(i, null, list);
			}
		}
		throw new AssertionError("no row with layout " + layoutId);
	}

	private static File monthDir(File root, String format, int monthsBack) throws Exception {
		// A monthsBack of 6 gives the folder for six months before today, in the given format.
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, -monthsBack);
		File dir = new File(root, new SimpleDateFormat(format).format(month.getTime()));
		// mkdirs must return true, so a second call with the same format and month fails here.
		assertTrue(dir.mkdirs());
		// Each folder holds one file, so it is not empty.
		assertTrue(new File(dir, "call.3gp").createNewFile());
		return dir;
	}

	/** Keeps one month, then presses the confirm dialog's button and returns the toast. */
	private static String keepOneMonthAndPress(int button) {
		row(start(), R.layout.dlg_del_old_recs).findViewById(R.id.btnKeepOneMonth).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling runs the work posted after the button press, so the toast exists before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void keepOneMonthDeletesOlderMonthsInBothNameForms() throws Exception {
		// The folders six and eight months back are both past the one month kept, so two are
		// deleted and the current one stays.
		File oldNew = monthDir(m_root, "yyyy-MMM", 6);
		File oldOld = monthDir(m_root, "MMM-yyyy", 8);
		File current = monthDir(m_root, "yyyy-MMM", 0);
		assertEquals("2 months of recordings deleted", keepOneMonthAndPress(DialogInterface.BUTTON_POSITIVE));
		assertFalse(oldNew.exists());
		assertFalse(oldOld.exists());
		assertTrue(current.exists());
	}

	@Test
	public void cancelDeletesNothing() throws Exception {
		File old = monthDir(m_root, "yyyy-MMM", 6);
		// The negative button ends the delete with nothing removed.
		assertEquals("Delete aborted", keepOneMonthAndPress(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(old.exists());
	}

	@Test
	public void nothingOldToDelete() throws Exception {
		// Only the current month exists, so nothing falls outside the month kept.
		monthDir(m_root, "yyyy-MMM", 0);
		assertEquals("Nothing to delete", keepOneMonthAndPress(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void donateOpensPayPal() {
		MainActivity activity = start();
		// The about row opens a view intent whose host and cmd query are checked below.
		row(activity, R.layout.about).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("www.paypal.com", intent.getData().getHost());
		assertEquals("_donations", intent.getData().getQueryParameter("cmd"));
	}

	@Test
	public void monthRuleAtItsEdge() throws Exception {
		// Keeps three months: a month one ahead is not deleted, three back is kept, four back is
		// deleted, and a name that is not a month is kept.
		DirFilter filter = new DirFilter(3);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM");
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, 1);
		assertFalse("future", filter.ShouldDelete(format.format(month.getTime())));
		month.add(Calendar.MONTH, -4);
		assertFalse("exactly the keep value back", filter.ShouldDelete(format.format(month.getTime())));
		month.add(Calendar.MONTH, -1);
		assertTrue("one more", filter.ShouldDelete(format.format(month.getTime())));
		assertFalse("not a month", filter.ShouldDelete(".nomedia"));
	}
}
