/*
 * Holds each section's latest refreshed feed in one map keyed by section id, shared by the whole
 * process; storing again under the same id replaces the earlier feed, and both methods lock on the
 * class so the refresh thread and the article screen can use it together.
 */
package com.caldalia.data.memprovider;

import android.content.Context;

import com.caldalia.rss.RssFeedExtended;

import java.util.HashMap;

/**
 * The latest feed of each section, kept in memory so the article screen needn't read the
 * database.
 */
public class MemoryProvider {

  private static final HashMap<String, RssFeedExtended> feeds =
      new HashMap<String, RssFeedExtended>();

  public static synchronized void storeRssFeed(Context ctx, String sectionId, RssFeedExtended feed) {
    feeds.put(sectionId, feed);
  }

  /**
   * Null when the section hasn't been refreshed since the app started.
   */
  public static synchronized RssFeedExtended getRssFeed(String sectionId) {
    return feeds.get(sectionId);
  }
}
