/*
 * Tests the home-screen widget. After news is fetched and its images cached, the widget service
 * fills in the title, the first article and an image, and a click opens Launch with that section
 * and article. The configure activity offers only RSS sections, saves the choice for the widget id
 * and returns the result.
 */
package com.caldalia.thegtabase.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalia.StubSite;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.image.ImageCacher;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.ui.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

  private static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  @Test
  public void widgetShowsFirstArticleAndOpensIt() throws Exception {
    try (StubSite site = new StubSite()) {
      EncappItem news = EncappConfig.getItem("news");
      RssFeedExtended feed = (RssFeedExtended) news.refreshFromNetwork(app, null);
      // Images are cached before the service runs so the widget has a bitmap to show.
      ImageCacher.cacheImages(app, news, feed);
      int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
      // The section choice is saved per widget id before the service reads it.
      WidgetConfigure.saveSectionPref(app, widgetId, "news");
      // Runs the WidgetService intent that the app last queued, with flags 0 and start id 1.
      Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

      View widget = shadowOf(manager).getViewFor(widgetId);
      assertEquals("TheGTABase News", text(widget, R.id.widgetTitle));
      assertEquals("Harbour bridge reopens", text(widget, R.id.summaryTitle));
      // The widget image must be a 64-pixel-wide bitmap.
      assertEquals(64, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.summaryImage)).getDrawable())
          .getBitmap().getWidth());
      // Clicking the widget starts Launch with the section id and the first article's database id.
      widget.findViewById(R.id.widgetLayout).performClick();
      Intent open = shadowOf(app).getNextStartedActivity();
      assertEquals(Launch.class.getName(), open.getComponent().getClassName());
      assertEquals("news", open.getStringExtra(WidgetProvider.BUNDLE_WIDGET_SECTION_ID));
      assertEquals(feed.rssItemList.get(0)._id, open.getLongExtra(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, 0));
    }
  }

  @Test
  public void configureOffersRssSectionsAndSavesTheChoice() {
    int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
    WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    ListView list = (ListView) configure.findViewById(R.id.lvListView);
    // Only the two RSS sections are offered, even though EncappConfig holds more items.
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Podcast", list.getAdapter().getItem(1));
    shadowOf(list).performItemClick(1);

    assertEquals("podcast", WidgetConfigure.loadSectionPref(app, widgetId));
    // Nothing has been fetched in this test, so the widget shows its empty-state text.
    assertEquals("No content available", text(shadowOf(manager).getViewFor(widgetId), R.id.summaryTitle));
    assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
    // The result must carry the widget id back, or the host has no widget to keep.
    assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    assertTrue(configure.isFinishing());

    // Without a widget id the activity cancels and finishes at once.
    ActivityController<WidgetConfigure> noId = Robolectric.buildActivity(WidgetConfigure.class, new Intent()).setup();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(noId.get()).getResultCode());
    assertTrue(noId.get().isFinishing());
  }
}
