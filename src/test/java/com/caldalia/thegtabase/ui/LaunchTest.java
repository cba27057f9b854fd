/*
 * Tests the launch activity: listing and refreshing every section against StubSite, forwarding a
 * widget's intent to its article, and the menu actions that mail the debug logs and open Settings.
 * Each test builds the activity and waits for its refresh thread before checking results.
 */
package com.caldalia.thegtabase.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.caldalia.StubSite;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.fragment.RssViewPager;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.thegtabase.TheGTABaseApplication;
import com.caldalia.thegtabase.widget.WidgetProvider;
import com.caldalia.thegtabase.widget.WidgetService;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /**
   * join with a timeout returns after 60 seconds even if the refresh is still running. A stalled
   * refresh then shows up as a failed assertion instead of a hung test.
   */
  private static Launch start(Intent intent) throws InterruptedException {
    Launch launch = Robolectric.buildActivity(Launch.class, intent).setup().get();
    launch.refresh.join(60000);
    return launch;
  }

  @Test
  public void startListsSectionsRefreshesThemAndUpdatesWidgets() throws Exception {
    try (StubSite site = new StubSite()) {
      // A null intent is the plain start with no widget extras.
      Launch launch = start(null);
      assertEquals(EncappConfig.getCount(), launch.getListAdapter().getCount());
      assertEquals("News", launch.getListAdapter().getItem(0));
      DatabaseHandler dbh = new DatabaseHandler(launch, "podcast");
      // Four stored podcast items show that starting the activity refreshed sections other than
      // the first one listed.
      assertEquals(4, dbh.getRssFeedExtended(launch, dbh.getReadableDatabase()).rssItemList.size());
      dbh.close();
      // The image cache file for an article image exists, so images were fetched as part of the
      // refresh.
      assertTrue(ImageCacher.getCacheFilename(launch, site.base + "img/green.png").exists());
      assertEquals(WidgetService.class.getName(),
          shadowOf(launch.getApplication()).getNextStartedService().getComponent().getClassName());
      NotificationManager nm = (NotificationManager) launch.getSystemService(Context.NOTIFICATION_SERVICE);
      // Exactly one notification is expected after the refresh.
      assertEquals(1, shadowOf(nm).size());
    }
  }

  @Test
  public void widgetIntentOpensItsArticle() throws Exception {
    // Widget extras make Launch open the pager for that section and article. The test only checks
    // the forwarded intent.
    Launch launch = start(new Intent().putExtra(WidgetProvider.BUNDLE_WIDGET_SECTION_ID, "podcast")
        .putExtra(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, 7L));
    Intent opened = shadowOf(launch).getNextStartedActivity();
    assertEquals(RssViewPager.class.getName(), opened.getComponent().getClassName());
    assertEquals("podcast", opened.getStringExtra(EncappItem.BUNDLE_FEED_CODE));
    assertEquals(7L, opened.getLongExtra(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, -1));
  }

  @Test
  public void menuSendsDebugLogWithBothLogFiles() throws Exception {
    Launch launch = start(null);
    // Creates an empty previous log so both log files exist to attach.
    new FileOutputStream(LogIt.getLogFileNamePrevious()).close();
    shadowOf(launch).clickMenuItem(2);
    // The email intent is wrapped inside the started intent's EXTRA_INTENT. Attachments come in
    // order, current log first.
    Intent email = shadowOf(launch).getNextStartedActivityForResult().intent
        .getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Arrays.asList(Uri.fromFile(LogIt.getLogFileNameCurrent()),
        Uri.fromFile(LogIt.getLogFileNamePrevious())),
        email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    assertEquals(TheGTABaseApplication.REPORT_EMAIL, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Report From TheGTABase (V1.0)", email.getStringExtra(Intent.EXTRA_SUBJECT));

    shadowOf(launch).clickMenuItem(1);
    assertEquals(Settings.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
  }
}
