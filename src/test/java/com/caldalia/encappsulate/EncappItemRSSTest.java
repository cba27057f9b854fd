/*
 * Tests RSS sections: fetching and storing feeds from StubSite, error codes for bad feeds, copying
 * sections through Bundle and Parcel, and the per-section rules for page limits, placeholder
 * images and enclosures. Fetch tests read back what the section database stored and compare it
 * with the returned feed and the notification titles. Sections taken from EncappConfig are shared
 * objects, so a test that must change one works on a copy built from its bundle.
 */
package com.caldalia.encappsulate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.caldalia.StubSite;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.image.ImageCacher;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.ui.Launch;

import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncappItemRSSTest {

  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * Reads back the feed that the section's own database holds, and closes the handler before
   * returning the result.
   */
  private RssFeedExtended stored(String sectionId) {
    DatabaseHandler dbh = new DatabaseHandler(ctx, sectionId);
    SQLiteDatabase db = dbh.getReadableDatabaseWithRetry(1, 0);
    RssFeedExtended feed = dbh.getRssFeedExtended(ctx, db);
    dbh.close();
    return feed;
  }

  @Test
  public void refreshStoresFeedOnceAndRecordsOnlyNewItems() throws Exception {
    try (StubSite site = new StubSite()) {
      EncappItemRSS news = (EncappItemRSS) EncappConfig.getItem("news");
      EncappNotificationInfo info = new EncappNotificationInfo();
      RssFeedExtended feed = (RssFeedExtended) news.refreshFromNetwork(ctx, info);
      // The test expects error code 1 after a successful fetch, and one notification title for
      // each of the four new items.
      assertEquals(1, news.mErrorCode);
      assertEquals(4, info.titles.size());
      assertTrue(feed.rssItemList.get(1).imageList.contains("https://img.youtube.com/vi/dQw4w9WgXcQ/0.jpg"));
      // The image link in the feed has been rewritten by StubSite, so the primary image resolves
      // to the stub server.
      assertEquals(site.base + "img/orange.png", feed.rssItemList.get(2).getPrimaryImage(news.getArticleFormat()));

      // A second fetch of the same feed must find no new titles. The stored feed still has four
      // items, so items are neither duplicated nor lost.
      EncappNotificationInfo again = new EncappNotificationInfo();
      news.refreshFromNetwork(ctx, again);
      assertEquals(0, again.titles.size());
      RssFeedExtended newsStored = stored("news");
      assertEquals(4, newsStored.rssItemList.size());
      assertEquals("Stub News", newsStored.title);
      assertEquals("Harbour bridge reopens", newsStored.rssItemList.get(0).title);

      EncappItemRSS podcast = (EncappItemRSS) EncappConfig.getItem("podcast");
      // This reuses the same info object, which held 0 titles. Podcast's four new items bring it
      // to 4.
      podcast.refreshFromNetwork(ctx, again);
      assertEquals(4, again.titles.size());
      RssItemExtended episode = stored("podcast").rssItemList.get(0);
      assertEquals("Episode 4: Live from the market", episode.title);
      // The enclosure URL, rewritten to the stub base, shows up as a link in the episode's encoded
      // content.
      assertTrue(episode.encodedContent.contains("<a href=\"" + site.base + "audio/episode4.mp3\">"));
    }
  }

  @Test
  public void unreachableOrBrokenFeedGivesErrorCode3() throws Exception {
    try (StubSite site = new StubSite()) {
      // A copy is built from the bundle so that setFeedUrl leaves the shared "news" section
      // untouched for the other tests.
      EncappItemRSS news = new EncappItemRSS(EncappConfig.getItem("news").getBundle());
      news.setFeedUrl(site.base + "missing.xml");
      // A null info is accepted. A failed fetch returns null and sets error code 3.
      assertNull(news.refreshFromNetwork(ctx, null));
      assertEquals(3, news.mErrorCode);
      // A 404 is reported in the static Launch.networkResponsePartial with an IOException prefix.
      assertTrue(Launch.networkResponsePartial.startsWith("IOException: MSG: [HTTP 404"));

      // A PNG served as a feed fails XML parsing, so the same error code comes with a SAXException
      // message.
      news.setFeedUrl(site.base + "img/red.png");
      assertNull(news.refreshFromNetwork(ctx, null));
      assertEquals(3, news.mErrorCode);
      assertTrue(Launch.networkResponsePartial.startsWith("SAXException: "));
    }
  }

  /**
   * Compares key sets, then each value deeply so that arrays match by content. ArticleFormat
   * values are compared only by endOfArticleMessage, so two distinct instances still count as
   * equal.
   */
  private static void assertSameBundle(Bundle expected, Bundle actual) {
    assertEquals(expected.keySet(), actual.keySet());
    for (String key : expected.keySet()) {
      Object e = expected.get(key), a = actual.get(key);
      if (e instanceof ArticleFormat) {
        e = ((ArticleFormat) e).endOfArticleMessage;
        a = ((ArticleFormat) a).endOfArticleMessage;
      }
      assertTrue(key, Objects.deepEquals(e, a));
    }
  }

  /**
   * Writes the item and rewinds to position 0. Without the rewind, CREATOR would start reading at
   * the end of the data.
   */
  private static Parcel parcel(EncappItem item) {
    Parcel p = Parcel.obtain();
    item.writeToParcel(p, 0);
    p.setDataPosition(0);
    return p;
  }

  @Test
  public void sectionsSurviveBundleAndParcel() {
    EncappItemRSS news = (EncappItemRSS) EncappConfig.getItem("news");
    assertSameBundle(news.getBundle(), new EncappItemRSS(news.getBundle()).getBundle());
    EncappItemRSS fromParcel = EncappItemRSS.CREATOR.createFromParcel(parcel(news));
    assertSameBundle(news.getBundle(), fromParcel.getBundle());
    assertEquals("news", fromParcel.getSectionId());

    EncappItemRSSSummary summary = (EncappItemRSSSummary) EncappConfig.getItem("summary");
    assertSameBundle(summary.getBundle(), new EncappItemRSSSummary(summary.getBundle()).getBundle());
    EncappItemRSSSummary summaryFromParcel = EncappItemRSSSummary.CREATOR.createFromParcel(parcel(summary));
    assertSameBundle(summary.getBundle(), summaryFromParcel.getBundle());
    // The summary's second section id, "podcast", survives the parcel round trip.
    assertEquals("podcast", summaryFromParcel.getSummarySection2());
  }

  /**
   * Builds a bare item whose image list comes from the given HTML, the same way ImageCacher
   * extracts it, with no context.
   */
  private static RssItemExtended item(String html, String enclosureType) {
    RssItemExtended item = new RssItemExtended();
    item.encodedContent = html;
    item.imageList = ImageCacher.getImageListFromHtml(null, html);
    item.enclosureMimeType = enclosureType;
    return item;
  }

  @Test
  public void sectionRules() {
    EncappItemRSS news = (EncappItemRSS) EncappConfig.getItem("news");
    EncappItemRSS plain = new EncappItemRSS();
    // Podcast caps paging at 3: a request for 8 gives 3, and a request for 2 stays 2. A limit of 0
    // on a plain section leaves 8 uncapped.
    assertEquals(3, ((EncappItemRSS) EncappConfig.getItem("podcast")).limitPages(8));
    assertEquals(2, ((EncappItemRSS) EncappConfig.getItem("podcast")).limitPages(2));
    assertEquals(8, plain.setPageLimit(0).limitPages(8));
    // Placeholder choices are fixed per argument: 5 gives missing_thumb_2. For colour, -7 on news
    // and 4 on its parcel copy both give missingColours[1], so negative arguments are accepted.
    assertEquals(R.drawable.missing_thumb_2, news.getMissingImageId(5));
    assertEquals(EncappConfig.missingColours[1], news.getMissingColour(-7));
    assertEquals(EncappConfig.missingColours[1],
        EncappItemRSS.CREATOR.createFromParcel(parcel(news)).getMissingColour(4));

    RssItemExtended withImage = item("<img src=\"a.png\">", "image/png");
    RssItemExtended noImage = item("text", "image/jpeg");
    // An image that comes after text in the body, with no image enclosure, yields no primary image
    // under news's article format.
    assertNull(item("text<p>The post <img src=\"a.png\">", null).getPrimaryImage(news.getArticleFormat()));
    // News asks for the enclosure image even when the body has one. A default section asks only
    // when the body has none, and INSERT_NEVER turns that off. An audio enclosure never counts.
    assertTrue(news.requireEnclosureImage(withImage));
    assertTrue(plain.requireEnclosureImage(noImage));
    assertFalse(plain.requireEnclosureImage(withImage));
    plain.setInsertEnclosureImage(EncappItemRSS.ENCLOSURE_IMAGE_INSERT_NEVER);
    assertFalse(plain.requireEnclosureImage(noImage));
    assertFalse(news.requireEnclosureImage(item("", "audio/mpeg")));

    EncappItemRSS podcast = (EncappItemRSS) EncappConfig.getItem("podcast");
    // Only the exact type "audio/mpeg" on the podcast section qualifies. "audio/mp3", or the news
    // section, gives false.
    assertTrue(podcast.requireEnclosureMP3(null, item("", "audio/mpeg")));
    assertFalse(podcast.requireEnclosureMP3(null, item("", "audio/mp3")));
    assertFalse(news.requireEnclosureMP3(null, item("", "audio/mpeg")));

    RssFeedExtended feed = new RssFeedExtended();
    feed.rssItemList.add(item("<img src=\"1\"><img src=\"2\"><img src=\"1\">", null));
    feed.rssItemList.add(item("<p>none</p>", null));
    feed.rssItemList.add(item("<img src=\"2\"><img src=\"3\">", null));
    // Primary images take the first image of each item that has one: "1", then "2", with the
    // imageless item skipped. The other list holds the rest once each, "2" and "3", with the
    // repeated "1" not returned.
    assertEquals(Arrays.asList("1", "2"), news.getPrimaryImageList(feed));
    assertEquals(Arrays.asList("2", "3"), news.getOtherImageList(feed));
  }
}
