/*
 * Keeps a home-screen widget in step with the recording preference, showing a microphone icon that
 * reflects whether recording is on. onUpdate draws each widget with a click handler that
 * broadcasts ACTION_WIDGET_RECEIVER back to this same class. onReceive catches that broadcast,
 * flips the preference through PreferencesLib.toggleRecording and redraws every widget of this
 * provider with the matching icon. Other broadcasts go on to the base provider's handling.
 */
package net.renranix.callrecorder.pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Config;
import android.util.Log;
import android.widget.RemoteViews;

import net.renranix.callrecorder.lib.PreferencesLib;

public class AutoCallRecorderWidgetBroadcastReceiver extends AppWidgetProvider {
	public static final String TAG = "ACRP";
	/**
	 * Custom action set on the widget's click intent, so that onReceive can tell a button tap
	 * apart from the system's widget broadcasts.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "onUpdate");}
		// Each widget instance gets its own RemoteViews, but all of them share the same click
		// broadcast and icon choice.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
			Intent btnClickIntent = new Intent(context,
					AutoCallRecorderWidgetBroadcastReceiver.class);
			btnClickIntent.setAction(ACTION_WIDGET_RECEIVER);
			// Request code 0 and flags 0 give every widget an equivalent PendingIntent, so a tap
			// on any instance sends the same broadcast.
			PendingIntent btnClickPI = PendingIntent.getBroadcast(context, 0,
					btnClickIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btnToggleRecordingOnWidget,
					btnClickPI);
			// The icon is read from the stored preference here, so a fresh or resized widget shows
			// the current state: ok_mic when recording is on, no_mic when it is off.
			remoteViews.setImageViewResource(R.id.btnToggleRecordingOnWidget,
					PreferencesLib.isRecordingOn(context) ? R.drawable.ok_mic : R.drawable.no_mic);
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "onReceive");}
		// Only taps from the widget button take this branch; other actions are just logged and
		// passed to the superclass.
		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
			// toggleRecording returns the new state, which picks the icon below: true gives
			// ok_mic, false gives no_mic.
			final boolean btnToggleRecordingResult = PreferencesLib.toggleRecording(context);
			final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);

			remoteViews.setImageViewResource(R.id.btnToggleRecordingOnWidget,
					btnToggleRecordingResult ? R.drawable.ok_mic : R.drawable.no_mic);
			// The new views replace the old ones whole, so they carry the click handler too.
			Intent btnClickIntent = new Intent(context,
					AutoCallRecorderWidgetBroadcastReceiver.class);
			btnClickIntent.setAction(ACTION_WIDGET_RECEIVER);
			remoteViews.setOnClickPendingIntent(R.id.btnToggleRecordingOnWidget,
					PendingIntent.getBroadcast(context, 0, btnClickIntent, 0));
			// Updating by ComponentName redraws all widgets of this provider, not only the one
			// that was tapped, so every instance shows the same state.
			AppWidgetManager.getInstance(context).updateAppWidget(
					new ComponentName(context,
							AutoCallRecorderWidgetBroadcastReceiver.class),
					remoteViews);
			if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "Preferences.toggleRecording result: " + btnToggleRecordingResult);}
		} else {
			if (Config.DEBUG || PreferencesLib.DoLogs()) {Log.v(TAG, "intent.getAction: " + intent.getAction());}
		}

		// The base AppWidgetProvider routes standard widget broadcasts, such as updates, to
		// onUpdate and the other callbacks, so this call must stay.
		super.onReceive(context, intent);
	}
}
