/*
 * Starts the app under Robolectric and prints the section list, each article page of the first
 * section, and a home-screen widget configured for that section. It asserts nothing, so the output
 * has to be read.
 */
package com.caldalia.thegtabase.ui;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalia.fragment.RssViewPager;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.widget.WidgetConfigure;
import com.caldalia.thegtabase.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric against the news site that the README serves,
 * and prints what its screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void run() throws Exception {
    Launch launch = Robolectric.setupActivity(Launch.class);
    // Waits for the launch refresh thread so that the list and the stored feeds are filled before
    // they are read.
    launch.refresh.join();
    System.out.println("== Sections");
    for (int i = 0; i < launch.getListAdapter().getCount(); i++)
      System.out.println("  " + launch.getListAdapter().getItem(i));

    shadowOf(launch.getListView()).performItemClick(0);
    // Clicking the first row starts an intent. The pager activity is then built from that same
    // intent.
    Intent section = shadowOf(launch).getNextStartedActivity();
    RssViewPager pager = Robolectric.buildActivity(RssViewPager.class, section).setup().get();
    System.out.println("== Articles of " + launch.getListAdapter().getItem(0));
    // The ViewPager is taken as the first child of the content view.
    ViewPager viewPager = (ViewPager) ((ViewGroup) pager.findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
      // instantiateItem builds each page's view so its title and body can be read.
      View page = (View) viewPager.getAdapter().instantiateItem(viewPager, i);
      System.out.println("  " + text(page, R.id.articleTitle) + ": "
          + text(page, R.id.articleBody).replace('\uFFFC', ' ').trim().replace('\n', ' '));
    }

    AppWidgetManager manager = AppWidgetManager.getInstance(launch);
    // The widget is created through the shadow manager, and the configure activity is then run
    // with its id. Picking row 0 binds it to the first offered section before its view is read.
    int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
    WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
    shadowOf((ListView) configure.findViewById(R.id.lvListView)).performItemClick(0);
    View widget = shadowOf(manager).getViewFor(widgetId);
    System.out.println("== Home-screen widget");
    System.out.println("  " + text(widget, R.id.widgetTitle) + " | " + text(widget, R.id.summaryTitle));
  }
}
