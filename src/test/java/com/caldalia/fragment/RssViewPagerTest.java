/*
 * Opens the article pager activity on fetched sections and checks which page it starts on, how
 * many pages it holds, and what a page shows. Both feeds are fetched from StubSite first, because
 * the summary section pages through news and podcast together.
 */
package com.caldalia.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalia.StubSite;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssViewPagerTest {

  /**
   * Starts the pager with the section's bundle as extras plus the id of the article to open. An id
   * of -1 selects none.
   */
  private static RssViewPager open(EncappItem section, long selectedId) {
    Context ctx = RuntimeEnvironment.getApplication();
    return Robolectric.buildActivity(RssViewPager.class, new Intent(ctx, RssViewPager.class)
        .putExtras(section.getBundle()).putExtra(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, selectedId))
        .setup().get();
  }

  @Test
  public void pagesSectionWithinItsLimitFromTheSelectedArticle() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    try (StubSite site = new StubSite()) {
      EncappItem podcast = EncappConfig.getItem("podcast");
      RssFeedExtended feed = (RssFeedExtended) podcast.refreshFromNetwork(ctx, null);
      // News is fetched as well because the summary section opened later draws its pages from it.
      EncappConfig.getItem("news").refreshFromNetwork(ctx, null);

      RssViewPager pager = open(podcast, feed.rssItemList.get(1)._id);
      // Podcast's page limit of 3 caps the pages. Selecting the second stored item puts the pager
      // on index 1.
      assertEquals(3, pager.pager.getAdapter().getCount());
      assertEquals(1, pager.pager.getCurrentItem());
      View page = (View) pager.pager.getAdapter().instantiateItem(pager.pager, 1);
      assertEquals("Episode 4: Live from the market", ((TextView) page.findViewById(R.id.articleTitle)).getText().toString());
      // This episode has no image, so the page shows the section's placeholder drawable.
      assertEquals(R.drawable.missing_thumb_2,
          shadowOf(((ImageView) page.findViewById(R.id.articleImage)).getDrawable()).getCreatedFromResId());

      PagerAdapter summary = open(EncappConfig.getItem("summary"), -1).pager.getAdapter();
      // The summary holds news's four items plus podcast's three allowed pages.
      assertEquals(4 + 3, summary.getCount());
      View first = (View) summary.instantiateItem(pager.pager, 0);
      String body = ((TextView) first.findViewById(R.id.articleBody)).getText().toString();
      // Image spans leave the object replacement character in the text. It is removed before
      // comparing the first news body.
      assertEquals("The bridge is open again.", body.replace("\uFFFC", "").trim());
      // The feed's trailing "appeared first" text must not reach the shown body.
      assertFalse(body.contains("appeared first"));
    }
  }
}
