/*
 * One article with its stored fields and its flags from a refresh, plus helpers that cut the body
 * at a section's markers and pick its first image.
 */
package com.caldalia.rss;

import com.caldalia.encappsulate.ArticleFormat;
import com.caldalia.image.ImageCacher;

import java.util.ArrayList;

/**
 * One article of a feed. _id is its row in the section's database, 0 until it is stored.
 */
public class RssItemExtended {

  public long _id;
  public String guid;
  public String title;
  public String link;
  public long pubDate;
  public String encodedContent;
  public ArrayList<String> imageList = new ArrayList<String>();
  /**
   * Set by updateOrInsertRssItemsFromRssFeed: true when no stored row had this guid.
   */
  public boolean isNew;
  public String enclosureUrl;
  public String enclosureMimeType;
  /** A status set before the item had a row, written by RssFeedExtended.applyDeferredStatus. */
  public Integer deferredStatus;

  /**
   * The article body, cut at the first end-of-article marker of the format.
   */
  public String getContent(ArticleFormat format) {
    String content = encodedContent == null ? "" : encodedContent;
    if (format != null && format.endOfArticleMessage != null) {
      // Each marker cuts the text already cut, so the result ends before whichever marker comes
      // first. For "A<p>The post B" and the marker "<p>The post ", the body is "A".
      for (String marker : format.endOfArticleMessage) {
        int at = content.indexOf(marker);
        if (at >= 0)
          content = content.substring(0, at);
      }
    }
    return content;
  }

  /**
   * The first image of the body before its end-of-article marker, or null.
   */
  public String getPrimaryImage(ArticleFormat format) {
    // Only the cut body is searched, so an image after the marker is never the primary one. The
    // null context is fine because getImageListFromHtml doesn't use it.
    ArrayList<String> images = ImageCacher.getImageListFromHtml(null, getContent(format));
    return images.isEmpty() ? null : images.get(0);
  }
}
