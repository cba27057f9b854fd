/*
 * Builds the fixed list of sections once, when the class loads, and answers lookups by id or by
 * position. The list order is both the order of the start screen and the order of the refresh. RSS
 * sections share one set of missing-image thumbnails and take their options through chained
 * setters; the summary section refers to two other sections by id.
 */
package com.caldalia.encappsulate;

import android.content.Context;

import com.androidquery.AQuery;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.thegtabase.R;

import java.util.ArrayList;

/**
 * The app's sections and settings. Every feed URL starts from FEED_BASE_URL, the news site; set
 * the system property caldalia.feedBaseUrl to point it elsewhere.
 */
public class EncappConfig {

  /**
   * Rewrites an article's HTML around the app's own reformatting.
   */
  public interface HtmlPreprocessor {
    void preProcess(EncappItemRSS section, RssItemExtended item);

    void postProcess(EncappItemRSS section, RssItemExtended item);
  }

  /**
   * Read once, when the class loads, so the property must be set before anything touches this
   * class; otherwise the local default is used.
   */
  public static final String FEED_BASE_URL =
      System.getProperty("caldalia.feedBaseUrl", "http://localhost:8080/");

  public static int[] missingColours = {0xFF4D7399, 0xFF99734D, 0xFF5E8C5E};

  private static final int[] MISSING_THUMBS =
      {R.drawable.missing_thumb_1, R.drawable.missing_thumb_2};

  private static final ArrayList<EncappItem> sections = new ArrayList<EncappItem>();

  static {
    // The news section inserts its enclosure image into every article and ends each body at the
    // first "<p>The post " it holds.
    sections.add(new EncappItemRSS("News", R.drawable.icon_news, "news",
        FEED_BASE_URL + "news.xml", MISSING_THUMBS, EncappItemRSS.COMMENTS_WEB, false,
        new ArticleFormat("<p>The post "))
        .setInsertEnclosureImage(EncappItemRSS.ENCLOSURE_IMAGE_INSERT_ALWAYS));
    // Podcast articles get an MP3 link appended. Its page limit of 3 reaches RssViewPager through
    // limitPages.
    sections.add(new EncappItemRSS("Podcast", R.drawable.icon_podcast, "podcast",
        FEED_BASE_URL + "podcast.xml", MISSING_THUMBS, EncappItemRSS.COMMENTS_NONE, false,
        null)
        .setInsertEnclosureMP3(EncappItemRSS.ENCLOSURE_MP3_APPEND)
        .setPageLimit(3));
    // Same feed as news but a different id, so this section has its own database and its own
    // memory entry.
    sections.add(new EncappItemRSS("Demo", R.drawable.icon_news, "_demo",
        FEED_BASE_URL + "news.xml", MISSING_THUMBS, EncappItemRSS.COMMENTS_NONE, false,
        null));
    // Pages through the "news" and "podcast" sections; both ids must stay in this list, or
    // RssViewPager gets null from getItem.
    sections.add(new EncappItemRSSSummary("Top Stories", R.drawable.icon_summary, "summary",
        "news", "podcast"));
  }

  public static boolean offerMP3caching() {
    return true;
  }

  public static AQuery getAquery(Context ctx) {
    return new AQuery(ctx);
  }

  /**
   * This app has no preprocessor of its own.
   */
  public static HtmlPreprocessor getHtmlPreprocessor() {
    return null;
  }

  /**
   * A linear search; a null or unknown id returns null, which is how Launch ignores an intent that
   * names no section.
   */
  public static EncappItem getItem(String sectionId) {
    for (EncappItem item : sections) {
      if (item.getSectionId().equals(sectionId))
        return item;
    }
    return null;
  }

  public static int getCount() {
    return sections.size();
  }

  public static EncappItem getEncappItem(int index) {
    return sections.get(index);
  }

  /**
   * Casts the first section, so the first entry must stay an RSS section.
   */
  public static EncappItemRSS getAnyRssFeed() {
    return (EncappItemRSS) sections.get(0);
  }

  public static boolean hasDarkTitleBar() {
    return false;
  }

  public static String getTAG() {
    return "TheGTABase";
  }
}
