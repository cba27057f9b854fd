package com.caldalia.thegtabase.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.thegtabase.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * config screen for choosing the section shown by the widget
 * 
 */
public class WidgetConfigure extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Keys in this file are PREF_PREFIX_KEY plus the widget id; loadAllSectionPrefs depends on
	 * every key having that form.
	 */
	private static final String PREFS_NAME = "com.caldalia.thegtabase.widget.WidgetProvider";
	private static final String PREF_PREFIX_KEY = "widget_";
	private ArrayList<String> sections;

	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widget_configure);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() does not return from onCreate, so the rest of this method still runs with
			// INVALID_APPWIDGET_ID.
			finish();
		}

		loadSectionPref(this, mAppWidgetId);
		
		ListView lv 			= findViewById(R.id.lvListView);
		sections				= new ArrayList<String>();
		ArrayList<String> titles	= new ArrayList<String>();
				
		// Offers only type 1 items other than "_demo". sections and titles are filled together, so
		// a list position indexes both.
		for (int i = 0; i < EncappConfig.getCount(); i++) {
			if (EncappConfig.getEncappItem(i).getType() == 1) {				
				if (!EncappConfig.getEncappItem(i).getSectionId().equals("_demo")) {
					sections.add(EncappConfig.getEncappItem(i).getSectionId());
					titles.add(EncappConfig.getEncappItem(i).getTitle());
				}
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				titles);		
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(this);				
	}

	/**
	 * Write the section id to the SharedPreferences object for this widget
	 */
	static void saveSectionPref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, 0).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		// commit() writes synchronously, so later reads by WidgetService see this value.
		prefs.commit();
	}

	static String loadSectionPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		String sectionId = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
		
		if (sectionId == null) {
			// A widget with no saved section shows whichever RSS feed EncappConfig returns.
			sectionId = EncappConfig.getAnyRssFeed().getSectionId();
		}

		return sectionId;
	}

	static void deleteSectionPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		prefs.edit().remove(PREF_PREFIX_KEY + appWidgetId).commit();
	}

	static void loadAllSectionPrefs(Context context,
			ArrayList<Integer> appWidgetIds, ArrayList<String> sections) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		Set<String> keys = prefs.getAll().keySet();
		for (String key : keys) {
			// Each key must be "widget_" followed by an int, or parseInt throws
			// NumberFormatException.
			Integer wId = Integer.parseInt(key.replace(PREF_PREFIX_KEY, ""));
			appWidgetIds.add(wId);
			// Falls back to an RSS feed section as loadSectionPref does, so each id gets a
			// section.
			sections.add(loadSectionPref(context, wId));
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Position is valid for sections because it was built alongside titles.
		saveSectionPref(this, mAppWidgetId, sections.get(position));

		// It is the responsibility of the configuration activity to update the app widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		WidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId, sections.get(position));

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK with the same id confirms the placement. The earlier RESULT_CANCELED still
		// applies if the user leaves without choosing.
		setResult(RESULT_OK, resultValue);
		finish();
	}

}
