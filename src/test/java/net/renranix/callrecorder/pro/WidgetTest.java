/*
 * One test toggles recording from the widget's button and checks the image shown on two widgets.
 * It runs with a shadow that gives provider-wide updates to each bound widget. Recording is turned
 * off before the widgets exist, so they start out showing no_mic.
 */
package net.renranix.callrecorder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import net.renranix.callrecorder.lib.PreferencesLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 7: the widget's button toggles recording and shows the new state on every widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {
	/** Stands in for the home screen, which serves updates by provider; Robolectric's shadow does not. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Expands the provider to the ids bound to it, so every widget of that provider gets
			// the same views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private static int shownImage(ShadowAppWidgetManager widgets, int widgetId) {
		ImageButton button = (ImageButton) widgets.getViewFor(widgetId).findViewById(R.id.btnToggleRecordingOnWidget);
		// Reads the image resource from the button in the widget's current views.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tapTogglesRecordingOnEveryWidget() {
		Context context = RuntimeEnvironment.getApplication();
		// Recording is on by default, so this turns it off before any widget is created.
		PreferencesLib.toggleRecording(context);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		// The home screen builds each widget anew from the latest views, as after its restart.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		// Two widgets, so the test can show that a tap on one also updates the other.
		int[] ids = widgets.createWidgets(AutoCallRecorderWidgetBroadcastReceiver.class, R.layout.widget_layout, 2);
		assertEquals(R.drawable.no_mic, shownImage(widgets, ids[1]));

		// The tap sends the button's broadcast, and idling delivers it; afterwards both widgets
		// show ok_mic.
		widgets.getViewFor(ids[0]).findViewById(R.id.btnToggleRecordingOnWidget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferencesLib.isRecordingOn(context));
		assertEquals(R.drawable.ok_mic, shownImage(widgets, ids[0]));
		assertEquals(R.drawable.ok_mic, shownImage(widgets, ids[1]));

		// A tap on the second widget toggles recording back off, and the first widget follows.
		widgets.getViewFor(ids[1]).findViewById(R.id.btnToggleRecordingOnWidget).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferencesLib.isRecordingOn(context));
		assertEquals(R.drawable.no_mic, shownImage(widgets, ids[0]));
	}
}
