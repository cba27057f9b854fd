/*
 * Keeps one SQLite file per section, named from the section id, with a one-row feed table and an
 * items table whose guid column is unique. Reading builds an RssFeedExtended, newest first, and
 * rebuilds each item's image list from its stored HTML. Writing goes through
 * updateOrInsertRssItemsFromRssFeed, which also sets each item's _id and isNew, and through
 * updateRssFeedExtended for the title and link. Callers open the database, optionally with
 * getReadableDatabaseWithRetry, pass it in and close it themselves.
 */
package com.caldalia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;

/**
 * One database a section, holding its feed's title and link and every item it has fetched.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

  private static final int DATABASE_VERSION = 1;

  public static final String TABLE_FEED = "feed";
  public static final String TABLE_ITEMS = "items";
  public static final String KEY_ID = "_id";
  public static final String KEY_GUID = "guid";
  public static final String KEY_TITLE = "title";
  public static final String KEY_LINK = "link";
  public static final String KEY_PUB_DATE = "pubDate";
  public static final String KEY_CONTENT = "content";
  public static final String KEY_ENCLOSURE_URL = "enclosureUrl";
  public static final String KEY_ENCLOSURE_TYPE = "enclosureType";
  public static final String KEY_STATUS = "status";

  private final String mSectionId;

  public DatabaseHandler(Context context, String sectionId) {
    // Section "news" uses the file section_news.db, so every section gets its own database, even
    // two sections with the same feed URL.
    super(context, "section_" + sectionId + ".db", null, DATABASE_VERSION);
    mSectionId = sectionId;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_FEED + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
        + KEY_TITLE + " TEXT, " + KEY_LINK + " TEXT)");
    // AUTOINCREMENT keeps _id values from being reused after a delete, so an _id held elsewhere
    // can't later point at another article. New rows start at status 0.
    db.execSQL("CREATE TABLE " + TABLE_ITEMS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + KEY_GUID + " TEXT UNIQUE, " + KEY_TITLE + " TEXT, " + KEY_LINK + " TEXT, "
        + KEY_PUB_DATE + " INTEGER, " + KEY_CONTENT + " TEXT, " + KEY_ENCLOSURE_URL + " TEXT, "
        + KEY_ENCLOSURE_TYPE + " TEXT, " + KEY_STATUS + " INTEGER DEFAULT 0)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Returns null when the database still can't be opened after the given tries.
   */
  public SQLiteDatabase getReadableDatabaseWithRetry(int tries, long delayMs) {
    // With 3 tries and a 2000 ms delay, this makes up to three attempts with two 2-second sleeps
    // between them. No sleep follows the last failure, and zero or fewer tries return null at
    // once.
    for (int i = 1; i <= tries; i++) {
      try {
        return getReadableDatabase();
      } catch (SQLiteException e) {
        LogIt.logW("Database " + mSectionId + " not readable, try " + i, e);
        if (i < tries) {
          try {
            Thread.sleep(delayMs);
          } catch (InterruptedException ie) {
            // An interrupt ends the retries early, and the result is null.
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * The stored feed, newest item first.
   */
  public RssFeedExtended getRssFeedExtended(Context ctx, SQLiteDatabase db) {
    RssFeedExtended feed = new RssFeedExtended();
    feed.sectionId = mSectionId;
    // The feed table holds at most the single row with _id 1, so the first row is the only one.
    // With no row, title and link stay null.
    Cursor c = db.query(TABLE_FEED, new String[] {KEY_TITLE, KEY_LINK}, null, null, null, null, null);
    if (c.moveToFirst()) {
      feed.title = c.getString(0);
      feed.link = c.getString(1);
    }
    c.close();
    c = db.query(TABLE_ITEMS, new String[] {KEY_ID, KEY_GUID, KEY_TITLE, KEY_LINK, KEY_PUB_DATE,
        KEY_CONTENT, KEY_ENCLOSURE_URL, KEY_ENCLOSURE_TYPE}, null, null, null, null,
        KEY_PUB_DATE + " DESC, " + KEY_ID);
    while (c.moveToNext()) {
      RssItemExtended item = new RssItemExtended();
      item._id = c.getLong(0);
      item.guid = c.getString(1);
      item.title = c.getString(2);
      item.link = c.getString(3);
      item.pubDate = c.getLong(4);
      item.encodedContent = c.getString(5);
      item.enclosureUrl = c.getString(6);
      item.enclosureMimeType = c.getString(7);
      // The image list isn't stored, so it is rebuilt from the stored HTML on every read.
      item.imageList = ImageCacher.getImageListFromHtml(ctx, item.encodedContent);
      feed.rssItemList.add(item);
    }
    c.close();
    return feed;
  }

  /**
   * An item whose guid is stored already is updated in place; any other is inserted and marked
   * new. Either way it gets its row's _id.
   */
  public void updateOrInsertRssItemsFromRssFeed(SQLiteDatabase db, RssFeedExtended feed) {
    // One transaction covers the whole list: a failure part way rolls back every item, and
    // committing once avoids a commit per row.
    db.beginTransaction();
    try {
      for (RssItemExtended item : feed.rssItemList) {
        ContentValues values = new ContentValues();
        values.put(KEY_GUID, item.guid);
        values.put(KEY_TITLE, item.title);
        values.put(KEY_LINK, item.link);
        values.put(KEY_PUB_DATE, item.pubDate);
        values.put(KEY_CONTENT, item.encodedContent);
        values.put(KEY_ENCLOSURE_URL, item.enclosureUrl);
        values.put(KEY_ENCLOSURE_TYPE, item.enclosureMimeType);
        // The UNIQUE constraint on guid means at most one row can match.
        Cursor c = db.query(TABLE_ITEMS, new String[] {KEY_ID}, KEY_GUID + " = ?",
            new String[] {item.guid}, null, null, null);
        item.isNew = !c.moveToFirst();
        if (item.isNew) {
          // insert returns the new row id, or -1 when the row couldn't be written.
          // applyDeferredStatus skips such an item because its _id isn't positive.
          item._id = db.insert(TABLE_ITEMS, null, values);
        } else {
          item._id = c.getLong(0);
          // values holds no status, so a re-fetched article keeps the status its row already had.
          db.update(TABLE_ITEMS, values, KEY_ID + " = ?", new String[] {String.valueOf(item._id)});
        }
        c.close();
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public void updateRssFeedExtended(SQLiteDatabase db, RssFeedExtended feed) {
    ContentValues values = new ContentValues();
    // The _id is always 1, so replace overwrites the single row instead of adding one per refresh.
    values.put(KEY_ID, 1);
    values.put(KEY_TITLE, feed.title);
    values.put(KEY_LINK, feed.link);
    db.replace(TABLE_FEED, null, values);
  }
}
