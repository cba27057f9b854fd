/*
 * Lists the section titles and starts each section's display activity with the section's Bundle
 * and an optional article _id. On a fresh start a background thread runs refreshSections. Every
 * section refreshes in list order into one shared EncappNotificationInfo, then its images are
 * cached. After that the widgets update and a single notification tells of the new items. Tapping
 * the notification comes back here with the first new item's section and _id, which onCreate opens
 * the same way it opens a widget's request.
 */
package com.caldalia.thegtabase.ui;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappNotificationInfo;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.theme.ThemeHelper;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.TheGTABaseApplication;
import com.caldalia.thegtabase.widget.WidgetProvider;

import java.util.ArrayList;

/**
 * The app's start: lists the sections, refreshes them all in the background, and opens a
 * section's articles when one is tapped or when the widget names one.
 */
public class Launch extends ListActivity {

  /** The last network result, printed by the debug log. */
  public static String networkResponsePartial = "";

  private static final int MENU_SETTINGS = 1, MENU_SEND_LOG = 2;
  /**
   * Every new-items notification uses this one id, so each replaces the last instead of stacking.
   */
  private static final int NOTIFICATION_NEW_ITEMS = 1;

  /** The refresh of every section that a fresh start runs. */
  Thread refresh;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ThemeHelper.setTheme(this);
    super.onCreate(savedInstanceState);
    // The themed background is set only when the activity has an action bar.
    if (getActionBar() != null)
      getActionBar().setBackgroundDrawable(ThemeHelper.getActionBarBackground(this));

    ArrayList<String> titles = new ArrayList<String>();
    for (int i = 0; i < EncappConfig.getCount(); i++)
      titles.add(EncappConfig.getEncappItem(i).getTitle());
    setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));

    // A null or unknown section id yields null from getItem, so an ordinary launch opens nothing.
    EncappItem widgetSection =
        EncappConfig.getItem(getIntent().getStringExtra(WidgetProvider.BUNDLE_WIDGET_SECTION_ID));
    if (widgetSection != null)
      open(widgetSection, getIntent().getLongExtra(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, -1));

    // Skipped when the activity is recreated, such as after a rotation, so a saved state doesn't
    // start a second refresh.
    if (savedInstanceState == null) {
      // The application context outlives this activity, so the thread holds no activity that may
      // be destroyed before the thread ends.
      final Context ctx = getApplicationContext();
      refresh = new Thread(new Runnable() {
        @Override
        public void run() {
          refreshSections(ctx);
        }
      });
      refresh.start();
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    open(EncappConfig.getEncappItem(position), -1);
  }

  private void open(EncappItem section, long selectedId) {
    LogIt.breadcrumb("open " + section.getSectionId());
    Intent intent = new Intent(this, section.getDisplayClass());
    intent.putExtras(section.getBundle());
    // A list tap passes -1, meaning no article, so the pager opens at its first page.
    intent.putExtra(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, selectedId);
    startActivity(intent);
  }

  /**
   * Refreshes every section into one notification info, caches the images of each, updates the
   * widgets, then tells of the new items unless it is quiet time.
   */
  private static void refreshSections(Context ctx) {
    EncappNotificationInfo info = new EncappNotificationInfo();
    // Sections refresh one after another on this thread. A section whose refresh returns null gets
    // no image caching.
    for (int i = 0; i < EncappConfig.getCount(); i++) {
      EncappItem section = EncappConfig.getEncappItem(i);
      Object feed = section.refreshFromNetwork(ctx, info);
      if (feed != null)
        ImageCacher.cacheImages(ctx, section, feed);
    }
    // The widgets update only after every section is refreshed and its images cached.
    WidgetProvider.startUpdateWidgetsService(ctx);

    // No notification when nothing is new or when AppPreferences reports quiet time.
    if (info.titles.isEmpty() || AppPreferences.quietNow(ctx))
      return;
    Intent open = new Intent(ctx, Launch.class);
    // Index 0 is the first item recorded, so tapping the notification opens that article through
    // Launch.onCreate.
    open.putExtra(WidgetProvider.BUNDLE_WIDGET_SECTION_ID, info.sectionIds.get(0));
    open.putExtra(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, info.ids.get(0));
    // The title counts the new items across all sections. FLAG_UPDATE_CURRENT puts the new extras
    // into any earlier pending intent, so a tap opens this refresh's first item.
    Notification.Builder builder = new Notification.Builder(ctx)
        .setSmallIcon(R.drawable.icon_news)
        .setContentTitle(info.titles.size() + " new articles")
        .setContentText(info.titles.get(0))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
    // The large icon is decoded from the first item's cached image, which cacheImages wrote above;
    // when no image was recorded, none is set.
    if (info.images.get(0) != null)
      builder.setLargeIcon(BitmapFactory.decodeFile(
          ImageCacher.getCacheFilename(ctx, info.images.get(0)).getAbsolutePath()));
    ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE))
        .notify(NOTIFICATION_NEW_ITEMS, builder.getNotification());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_SETTINGS, 0, "Settings");
    menu.add(0, MENU_SEND_LOG, 0, "Send debug log");
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == MENU_SETTINGS) {
      startActivity(new Intent(this, Settings.class));
    } else if (item.getItemId() == MENU_SEND_LOG) {
      // The debug log goes to the same address as the crash reports.
      LogIt.sendDebugLog(this, getString(R.string.app_name), TheGTABaseApplication.REPORT_EMAIL);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
}
