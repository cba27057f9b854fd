package com.caldalia.thegtabase.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.IBinder;

import com.caldalia.logging.LogIt;

/**
 * Background service for loading widget data from the DB and updating the
 * relevant widget's views
 */
public class WidgetService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogIt.enableLogToFile(this);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
				getApplicationContext());
		
		// This extra is set by WidgetProvider.startUpdateWidgetsService with all of the provider's
		// ids. A sticky restart brings a null intent, so there is nothing to update.
		int[] allWidgetIds = intent == null ? null : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		if (allWidgetIds == null)
			allWidgetIds = new int[0];
		
		for (int appWidgetId : allWidgetIds) {
			String sectionId = WidgetConfigure.loadSectionPref(this,
					appWidgetId);
			WidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId, sectionId);
		}
		
		// Every update above runs synchronously on this thread, so the service can stop once the
		// loop ends.
		stopSelf();

		super.onStart(intent, startId);		
	}
}
