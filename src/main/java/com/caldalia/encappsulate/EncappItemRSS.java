/*
 * Describes one RSS-backed section: its feed address, placeholder thumbnails and colours, comment
 * style, article format and how enclosures, page count and direct URL launch are handled. The same
 * fields are saved to and restored from a Bundle (by key) and a Parcel (by position), so the two
 * write/read pairs must stay in step. refreshFromNetwork downloads the feed and rewrites each
 * item's HTML. It then saves the feed to the database and the in-memory store, and records new
 * items for notification. mErrorCode is left at 3 on any failure and set to 1 on success. The
 * image-list methods then pick primary and secondary image URLs from the returned feed.
 */
package com.caldalia.encappsulate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.data.worker.RssFeedWorker;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.fragment.RssViewPager;
import com.caldalia.html.HtmlReformatter;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.thegtabase.R;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class EncappItemRSS extends EncappItem implements Parcelable {

  private String mFeedUrl;
  /**
   * Placeholder image resource ids, picked per position by getMissingImageId.
   */
  private int[] mMissingLargeThumb;
  /**
   * Placeholder colours; set by every constructor except the Parcel one, and refilled on demand by
   * getMissingColour when null.
   */
  private int[] mMissingColour;
  private int mCommentsType;
  private ArticleFormat mArticleFormat;
  private boolean mHasCalendar, mCanWorkWithoutImages;
  private int mInsertEnclosureImage = ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER;
  private int mMP3Append = ENCLOSURE_MP3_IGNORE;
  private static final int NO_PAGE_LIMIT = -1;
  private int mPageLimit = NO_PAGE_LIMIT;
  private boolean mDirectLaunchUrl = false;

  public static final int COMMENTS_NONE = 0, COMMENTS_WEB = 1,
      COMMENTS_WORDPRESS = 2, COMMENTS_DISQUS = 3,
      COMMENTS_INTENSEDEBATE = 4;
  public static final int ENCLOSURE_MP3_IGNORE = 0,
      ENCLOSURE_MP3_APPEND = 1;
  public static final int ENCLOSURE_IMAGE_INSERT_NEVER = 0,
      ENCLOSURE_IMAGE_INSERT_ALWAYS = 1,
      ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER = 2;

  private static final String BUNDLE_FEED_URL = "ENCAPPITEM_FEED_URL";
  private static final String BUNDLE_MISSING_THUMB_LARGE =
      "ENCAPPITEM_MISSING_THUMB_LARGE";
  private static final String BUNDLE_COMMENTS_TYPE =
      "ENCAPPITEM_HAS_COMMENTS";
  private static final String BUNDLE_HAS_CALENDAR =
      "ENCAPPITEM_HAS_CALENDAR";
  private static final String BUNDLE_ARTICLE_FORMAT =
      "ENCAPPITEM_END_OF_ARTICLE_MARKER";
  private static final String BUNDLE_CAN_WORK_WITHOUT_IMAGES =
      "ENCAPPITEM_CAN_WORK_WITHOUT_IMAGES";
  public static final String BUNDLE_INSERT_ENCLOSURE_IMAGE = "com.caldalia.encappsulate.encappitemrss.insertEnclosureImage";
  public static final String BUNDLE_INSERT_ENCLOSURE_MP3 = "com.caldalia.encappsulate.encappitemrss.insertEnclosureMP3";
  public static final String BUNDLE_PAGE_LIMIT = "com.caldalia.encappsulate.encappitemrss.pageLimit";
  public static final String BUNDLE_DIRECT_LAUNCH_URL = "com.caldalia.encappsulate.encappitemrss.directLaunchUrl";
  
  public EncappItemRSS() {
    initialise();
  }

  public EncappItemRSS(Bundle bundle) {
    initialise();
    getFromBundle(bundle);
  }

  /**
   * Puts every field back to its default; the Bundle and full constructors call it first and then
   * overwrite what they are given.
   */
  private void initialise() {
    mCommentsType = COMMENTS_WEB;
    mFeedUrl = null;
    mDirectLaunchUrl = false;
    // One-element array, so the modulo in getMissingImageId never divides by a zero length before
    // a real list is supplied.
    mMissingLargeThumb = new int[1];
    mArticleFormat = null;
    mHasCalendar = false;
    setMissingColours(EncappConfig.missingColours);
    mCanWorkWithoutImages = true;
    mInsertEnclosureImage = ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER;
    mMP3Append = ENCLOSURE_MP3_IGNORE;
    mPageLimit = NO_PAGE_LIMIT;
    this.setSlideLogos(R.drawable.sm_blog_light, R.drawable.sm_blog_dark);
  }

  public ArticleFormat getArticleFormat() {
    return mArticleFormat;
  }

  public String getFeedUrl() {
    return mFeedUrl;
  }

  @Override
  public EncappItemRSS setIcon(int id) {
    super.setIcon(id);
    return this;
  }

  public EncappItemRSS(String sectionName, int iconId,
      String feedCode, String feedUrl,
      int[] missingLargeThumbId, int commentsType,
      boolean hasCalendar, ArticleFormat articleFormat) {
    super(sectionName, iconId, feedCode, 1);
    initialise();
    mFeedUrl = feedUrl;
    mMissingLargeThumb = missingLargeThumbId;
    setMissingColours(EncappConfig.missingColours);
    mCommentsType = commentsType;
    mArticleFormat = articleFormat;
    mHasCalendar = hasCalendar;
  }

  public void setFeedUrl(String feedUrl) {
    mFeedUrl = feedUrl;
  }

  public boolean hasCalendar() {
    return mHasCalendar;
  }

  public int getCommentsType() {
    return mCommentsType;
  }

  public String[] getEndOfArticleMarkers() {
    return mArticleFormat == null ? null : mArticleFormat.endOfArticleMessage;
  }

  /**
   * Wraps any index onto the colour array, e.g. index -7 with three colours gives abs 7, 7 % 3 =
   * 1, so the second colour; a null array is first replaced by the configured default.
   */
  public int getMissingColour(long index) {
    if (getMissingColours() == null)
      setMissingColours(EncappConfig.missingColours);
    return getMissingColours()[(int) (Math.abs(index) % getMissingColours().length)];
  }

  /**
   * Turns the chosen placeholder drawable id into an android.resource URI string so it can be
   * loaded like any other image URL.
   */
  public String getMissingImageUrl(long adapterPos) {
    return Uri.parse(
        "android.resource://com.caldalia.thegtabase/"
            + getMissingImageId(adapterPos)).toString();
  }

  /**
   * Cycles through the placeholders by position, e.g. position 5 with two ids gives 5 % 2 = 1, the
   * second id.
   */
  public int getMissingImageId(long adapterPos) {
    return mMissingLargeThumb[(int) (adapterPos % mMissingLargeThumb.length)];
  }

  /**
   * Adds this class's fields on top of the base bundle, under the same keys getFromBundle reads.
   */
  @Override
  public Bundle getBundle() {
    Bundle b = super.getBundle();
    b.putString(BUNDLE_FEED_URL, mFeedUrl);
    b.putIntArray(BUNDLE_MISSING_THUMB_LARGE, mMissingLargeThumb);
    b.putInt(BUNDLE_COMMENTS_TYPE, mCommentsType);
    b.putBoolean(BUNDLE_HAS_CALENDAR, mHasCalendar);
    b.putParcelable(BUNDLE_ARTICLE_FORMAT, mArticleFormat);
    b.putInt(BUNDLE_INSERT_ENCLOSURE_IMAGE, mInsertEnclosureImage);
    b.putInt(BUNDLE_INSERT_ENCLOSURE_MP3, mMP3Append);
    b.putBoolean(BUNDLE_CAN_WORK_WITHOUT_IMAGES, mCanWorkWithoutImages);
    b.putInt(BUNDLE_PAGE_LIMIT, mPageLimit);
    b.putBoolean(BUNDLE_DIRECT_LAUNCH_URL, mDirectLaunchUrl);
    return b;
  }

  @Override
  public void getFromBundle(Bundle b) {
    super.getFromBundle(b);
    mFeedUrl = b.getString(BUNDLE_FEED_URL);
    mMissingLargeThumb = b.getIntArray(BUNDLE_MISSING_THUMB_LARGE);
    mCommentsType = b.getInt(BUNDLE_COMMENTS_TYPE);
    mHasCalendar = b.getBoolean(BUNDLE_HAS_CALENDAR);
    mArticleFormat = b.getParcelable(BUNDLE_ARTICLE_FORMAT);
    mInsertEnclosureImage = b.getInt(BUNDLE_INSERT_ENCLOSURE_IMAGE);
    mMP3Append = b.getInt(BUNDLE_INSERT_ENCLOSURE_MP3);
    mCanWorkWithoutImages = b.getBoolean(BUNDLE_CAN_WORK_WITHOUT_IMAGES);
    mPageLimit = b.getInt(BUNDLE_PAGE_LIMIT);
    mDirectLaunchUrl = b.getBoolean(BUNDLE_DIRECT_LAUNCH_URL);
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(mFeedUrl);
    // Length goes first so the Parcel constructor can size the array before readIntArray fills it.
    out.writeInt(mMissingLargeThumb == null ? 0 : mMissingLargeThumb.length);
    out.writeIntArray(mMissingLargeThumb);
    out.writeInt(mCommentsType);
    out.writeInt(mHasCalendar ? 1 : 0);
    out.writeParcelable(mArticleFormat, 0);
    out.writeInt(mInsertEnclosureImage);
    out.writeInt(mCanWorkWithoutImages ? 1 : 0);
    out.writeInt(mMP3Append);
    out.writeInt(mPageLimit);
    out.writeInt(mDirectLaunchUrl ? 1 : 0);
  }

  /**
   * Reads fields back in the order writeToParcel wrote them; booleans travel as 1 or 0.
   */
  public EncappItemRSS(Parcel in) {
    super(in);
    mFeedUrl = in.readString();
    int aLen = in.readInt();
    mMissingLargeThumb = new int[aLen];
    in.readIntArray(mMissingLargeThumb);
    mCommentsType = in.readInt();
    mHasCalendar = in.readInt() == 1;
    // The ArticleFormat class loader is passed so the nested Parcelable can be rebuilt.
    mArticleFormat = in.readParcelable(ArticleFormat.class.getClassLoader());
    mInsertEnclosureImage = in.readInt();
    mCanWorkWithoutImages = in.readInt() == 1;
    mMP3Append = in.readInt();
    mPageLimit = in.readInt();
    mDirectLaunchUrl = in.readInt() == 1;
  }

  public static final Parcelable.Creator<EncappItemRSS> CREATOR =
      new Parcelable.Creator<EncappItemRSS>() {
        @Override
        public EncappItemRSS createFromParcel(Parcel in) {
          return new EncappItemRSS(in);
        }

        @Override
        public EncappItemRSS[] newArray(int size) {
          return new EncappItemRSS[size];
        }
      };

  public int getInsertEnclosureImage() {
    return mInsertEnclosureImage;
  }

  public EncappItemRSS setInsertEnclosureImage(int mInsertEnclosureImage) {
    this.mInsertEnclosureImage = mInsertEnclosureImage;
    return this;
  }

  public EncappItemRSS setInsertEnclosureMP3(int insertMP3) {
    mMP3Append = insertMP3;
    return this;
  }

  /**
   * True only when MP3 caching is offered app-wide, this section does not ignore MP3 enclosures,
   * and the enclosure type is exactly audio/mpeg.
   */
  public boolean requireEnclosureMP3(Context ctx, RssItemExtended rssItem) {
    return EncappConfig.offerMP3caching() && mMP3Append != ENCLOSURE_MP3_IGNORE
        && rssItem.enclosureMimeType != null
        && rssItem.enclosureMimeType.equals("audio/mpeg");
  }

  /**
   * With INSERT_ALWAYS any image enclosure qualifies. With INSERT_IF_NO_OTHER it qualifies only
   * when the item has no primary image or an empty one. For example, image/jpeg plus an existing
   * primary gives false under INSERT_IF_NO_OTHER and true under INSERT_ALWAYS.
   */
  public boolean requireEnclosureImage(RssItemExtended rssItem) {
    return mInsertEnclosureImage != ENCLOSURE_IMAGE_INSERT_NEVER
        && rssItem.enclosureMimeType != null
        && rssItem.enclosureMimeType.startsWith("image/")
        && (rssItem.getPrimaryImage(mArticleFormat) == null
            || rssItem.getPrimaryImage(mArticleFormat).length() <= 0
            || mInsertEnclosureImage != ENCLOSURE_IMAGE_INSERT_IF_NO_OTHER);
  }

  @Override
  public Object refreshFromNetwork(Context ctx, EncappNotificationInfo info) {
    RssFeedExtended resultFeed = null;
    mErrorCode = 4;
    
    boolean errorFlag = false;
    RssItemExtended itemRSS;
    DatabaseHandler dbh;
    SQLiteDatabase db;

    try {
      // Each caught exception's message and stack trace is passed to the base class's
      // network-result text, and errorFlag is set so the branch below discards the feed.
      resultFeed = RssFeedWorker.start(EncappConfig.getAquery(ctx), getFeedUrl(), getSectionId(), getUserAgent());
    } catch (IllegalStateException e) {
      spoofNetworkResult("IllegalStateException: " + getStackTraceAsString(e));
      errorFlag = true;
    } catch (IOException e) {
      spoofNetworkResult("IOException: MSG: " + getStackTraceAsString(e));
      errorFlag = true;
    } catch (URISyntaxException e) {
      spoofNetworkResult("URISyntaxException: " + getStackTraceAsString(e));
      errorFlag = true;
    } catch (ParserConfigurationException e) {
      prependNetworkResult("ParserConfiguationException: " + getStackTraceAsString(e));
      errorFlag = true;
    } catch (SAXException e) {
      prependNetworkResult("SAXException: " + getStackTraceAsString(e));
      errorFlag = true;
    } catch (JSONException e) {
      prependNetworkResult("JSONException: " + getStackTraceAsString(e));
      errorFlag = true;
    }

    if (errorFlag) {
      mErrorCode = 3;
      resultFeed = null;
    } else if (resultFeed == null) {
      LogIt.logE("In update " + getSectionId() + ", resultFeed is null");
      mErrorCode = 3;
      resultFeed = null;
    } else if (resultFeed.rssItemList == null) {
      LogIt.logE("In update " + getSectionId() + ", resultFeed.items is null");
      mErrorCode = 3;
      resultFeed = null;
    } else {
      Iterator<RssItemExtended> i = resultFeed.rssItemList.iterator();

      while (i.hasNext()) {
        itemRSS = i.next();
        // The optional preprocessor runs before the YouTube rewrite and image scan, so its changes
        // to the content are what they see; postProcess runs after enclosures are handled.
        if (EncappConfig.getHtmlPreprocessor() != null) {
          EncappConfig.getHtmlPreprocessor().preProcess(this, itemRSS);
        }
        itemRSS.encodedContent =
            HtmlReformatter.handleYouTube(itemRSS.encodedContent);
        // Generate a list of the images we might use later on
        itemRSS.imageList = ImageCacher.getImageListFromHtml(ctx,
            itemRSS.encodedContent);
        // If necessary, take image and mp3 enclosures 
        HtmlReformatter.processEnclosures(ctx, this,
            itemRSS);
        if (EncappConfig.getHtmlPreprocessor() != null) {
          EncappConfig.getHtmlPreprocessor().postProcess(this, itemRSS);
        }
      }

      dbh = new DatabaseHandler(ctx, getSectionId());
      db = dbh.getWritableDatabase();
      // Items are written before the feed row, then deferred statuses are applied. All three are
      // skipped if the database opened read-only, but it is closed either way.
      if (!db.isReadOnly()) {
        dbh.updateOrInsertRssItemsFromRssFeed(db, resultFeed);
        dbh.updateRssFeedExtended(db, resultFeed);
        resultFeed.applyDeferredStatus(ctx, db);
      }
      db.close();
      dbh.close();

      // The memory copy is stored only after the database writes, under the feed's own section id.
      MemoryProvider.storeRssFeed(ctx, resultFeed.sectionId, resultFeed);

      // A caller-supplied info object is reused, so new items from several sections can be
      // collected into one notification.
      notificationInfo = info == null ? new EncappNotificationInfo() : info;
      // Record every new item this update has brought
      i = resultFeed.rssItemList.iterator();
      while (i.hasNext()) {
        itemRSS = i.next();
        if (itemRSS.isNew) {
          notificationInfo.record(getSectionId(), itemRSS._id,
              itemRSS.title, itemRSS.getPrimaryImage(mArticleFormat));
        }
      }

      mErrorCode = 1;
    }
    return resultFeed;
  }

  /**
   * Builds "[message]\n" followed by each stack frame and "\n\t\t". For example, two frames give
   * "[msg]\nframe1\n\t\tframe2\n\t\t".
   */
  private String getStackTraceAsString(Exception e) {
    StackTraceElement[] stack = e.getStackTrace();
    String result = "[" + e.getMessage() + "]\n";
    for (StackTraceElement ste : stack) {
      result = result + ste.toString() + "\n\t\t";
    }
    return result;
  }

  @Override
  public ArrayList<String> getPrimaryImageList(Object pRssFeed) {
    RssFeedExtended rssFeed = (RssFeedExtended) pRssFeed;
    ArrayList<String> primary = new ArrayList<String>();
    String primaryImage;
    Iterator<RssItemExtended> itemIter = rssFeed.rssItemList.iterator();

    while (itemIter.hasNext()) {
      RssItemExtended item = itemIter.next();
      primaryImage = item.getPrimaryImage(mArticleFormat);
      if (primaryImage != null)
        primary.add(primaryImage);
    }

    return primary;
  }

  @Override
  public ArrayList<String> getOtherImageList(Object pRssFeed) {
    RssFeedExtended rssFeed = (RssFeedExtended) pRssFeed;
    ArrayList<String> other = new ArrayList<String>();
    String otherImage;
    String primaryImage;
    Iterator<RssItemExtended> itemIter = rssFeed.rssItemList.iterator();

    while (itemIter.hasNext()) {
      RssItemExtended item = itemIter.next();
      primaryImage = item.getPrimaryImage(mArticleFormat);
      Iterator<String> imgIter = item.imageList.iterator();
      while (imgIter.hasNext()) {
        otherImage = imgIter.next();
        if (!otherImage.equals(primaryImage) && !other.contains(otherImage)) {
          other.add(otherImage);
        }
      }
    }
    return other;
  }

  @Override
  public boolean getCanWorkWithoutImages() {
    return mCanWorkWithoutImages;
  }

  public EncappItemRSS setCanWorkWithoutImages(boolean canWorkWithoutImages) {
    mCanWorkWithoutImages = canWorkWithoutImages;
    return this;
  }

  @Override
  public Class getDisplayClass() {
    return RssViewPager.class;
  }

  /**
   * A limit below 1 means unlimited. For example, a limit of 3 gives 3 of 10 pages, but only 2
   * when there are 2 pages.
   */
  public int limitPages(int pages) {
    if (mPageLimit < 1 || mPageLimit >= pages) {
      return pages;
    } else {
      return mPageLimit;
    }
  }

  public EncappItemRSS setPageLimit(int mPageLimit) {
    this.mPageLimit = mPageLimit;
    return this;
  }

  public EncappItemRSS setDirectLaunchUrl(boolean directLaunchUrl) {
    mDirectLaunchUrl = directLaunchUrl;
    return this;
  }

  public boolean shouldDirectLaunchUrl() {
    return mDirectLaunchUrl;
  }

  public int[] getMissingColours() {
    return mMissingColour;
  }

  /**
   * Stores the given array reference as is.
   */
  public EncappItemRSS setMissingColours(int[] mMissingColour) {
    this.mMissingColour = mMissingColour;
    return this;
  }
}
