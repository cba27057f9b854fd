/*
 * Holds one section's feed in memory and writes statuses that were set on its items before they
 * had database rows.
 */
package com.caldalia.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.caldalia.database.DatabaseHandler;

import java.util.ArrayList;

/**
 * One section's feed: its title and link, and its items, newest first once read from the
 * database.
 */
public class RssFeedExtended {

  public String sectionId;
  public String title;
  public String link;
  public ArrayList<RssItemExtended> rssItemList = new ArrayList<RssItemExtended>();

  /**
   * Writes the status kept on items that had no row when it was set, now that they have one.
   */
  public void applyDeferredStatus(Context ctx, SQLiteDatabase db) {
    // Call this after updateOrInsertRssItemsFromRssFeed has given each item its _id. An item still
    // at 0, or at -1 from a failed insert, keeps its deferred status for a later call.
    for (RssItemExtended item : rssItemList) {
      if (item.deferredStatus != null && item._id > 0) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHandler.KEY_STATUS, item.deferredStatus);
        db.update(DatabaseHandler.TABLE_ITEMS, values, DatabaseHandler.KEY_ID + " = ?",
            new String[] {String.valueOf(item._id)});
        // The status is cleared once written, so calling this again doesn't repeat the update.
        item.deferredStatus = null;
      }
    }
  }
}
