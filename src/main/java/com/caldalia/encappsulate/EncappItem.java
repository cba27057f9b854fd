/*
 * Describes one section and copies itself into a Parcel or a Bundle, so an activity can rebuild it
 * from its intent. Both copies carry the same six fields. A subclass adds its own fields after
 * these, which only works if the Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. The base refresh fetches nothing and its image lists are empty, so
 * only subclasses with a feed download anything.
 */
package com.caldalia.encappsulate;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.fragment.RssViewPager;
import com.caldalia.thegtabase.ui.Launch;

import java.util.ArrayList;

/**
 * One section of the app: its name, icon, id and type (1 = RSS, 2 = summary). Subclasses add their
 * own fields to the Bundle and the Parcel after these.
 */
public class EncappItem implements Parcelable {

  private String mSectionName;
  private int mIconId;
  /**
   * getSectionId returns this code, so it is the id used for the database name, the memory map and
   * lookups.
   */
  private String mFeedCode;
  private int mType;
  private int mSlideLogoLight, mSlideLogoDark;

  protected int mErrorCode;
  protected EncappNotificationInfo notificationInfo;

  private static final String USER_AGENT =
      "Mozilla/5.0 (Linux; Android) TheGTABase/1.0";

  public static final String BUNDLE_SECTION_NAME = "ENCAPPITEM_SECTION_NAME";
  public static final String BUNDLE_ICON_ID = "ENCAPPITEM_ICON_ID";
  public static final String BUNDLE_FEED_CODE = "ENCAPPITEM_FEED_CODE";
  public static final String BUNDLE_TYPE = "ENCAPPITEM_TYPE";
  public static final String BUNDLE_SLIDE_LOGO_LIGHT = "ENCAPPITEM_SLIDE_LOGO_LIGHT";
  public static final String BUNDLE_SLIDE_LOGO_DARK = "ENCAPPITEM_SLIDE_LOGO_DARK";

  public EncappItem() {
  }

  public EncappItem(String sectionName, int iconId, String feedCode, int type) {
    mSectionName = sectionName;
    mIconId = iconId;
    mFeedCode = feedCode;
    mType = type;
  }

  /**
   * Reads must follow writeToParcel field for field; one mismatch shifts every later value.
   */
  public EncappItem(Parcel in) {
    mSectionName = in.readString();
    mIconId = in.readInt();
    mFeedCode = in.readString();
    mType = in.readInt();
    mSlideLogoLight = in.readInt();
    mSlideLogoDark = in.readInt();
  }

  /**
   * The Parcel carries these fields in a fixed order with no keys; subclasses call this first,
   * then write their own fields.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mSectionName);
    out.writeInt(mIconId);
    out.writeString(mFeedCode);
    out.writeInt(mType);
    out.writeInt(mSlideLogoLight);
    out.writeInt(mSlideLogoDark);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Unlike the Parcel, the Bundle uses named keys, so RssViewPager can read BUNDLE_TYPE from the
   * intent before it knows which class to build.
   */
  public Bundle getBundle() {
    Bundle b = new Bundle();
    b.putString(BUNDLE_SECTION_NAME, mSectionName);
    b.putInt(BUNDLE_ICON_ID, mIconId);
    b.putString(BUNDLE_FEED_CODE, mFeedCode);
    b.putInt(BUNDLE_TYPE, mType);
    b.putInt(BUNDLE_SLIDE_LOGO_LIGHT, mSlideLogoLight);
    b.putInt(BUNDLE_SLIDE_LOGO_DARK, mSlideLogoDark);
    return b;
  }

  /**
   * A missing int key reads as 0 and a missing string as null, so a Bundle without these keys
   * yields a section with no id.
   */
  public void getFromBundle(Bundle b) {
    mSectionName = b.getString(BUNDLE_SECTION_NAME);
    mIconId = b.getInt(BUNDLE_ICON_ID);
    mFeedCode = b.getString(BUNDLE_FEED_CODE);
    mType = b.getInt(BUNDLE_TYPE);
    mSlideLogoLight = b.getInt(BUNDLE_SLIDE_LOGO_LIGHT);
    mSlideLogoDark = b.getInt(BUNDLE_SLIDE_LOGO_DARK);
  }

  public EncappItem setIcon(int id) {
    mIconId = id;
    return this;
  }

  public EncappItem setSlideLogos(int light, int dark) {
    mSlideLogoLight = light;
    mSlideLogoDark = dark;
    return this;
  }

  public String getSectionId() {
    return mFeedCode;
  }

  public String getTitle() {
    return mSectionName;
  }

  public int getType() {
    return mType;
  }

  /**
   * One agent string serves every section and is sent with both feed and image downloads.
   */
  public String getUserAgent() {
    return USER_AGENT;
  }

  /**
   * The last network result is kept in Launch.networkResponsePartial for the debug log.
   */
  protected void spoofNetworkResult(String result) {
    Launch.networkResponsePartial = result;
  }

  protected void prependNetworkResult(String text) {
    Launch.networkResponsePartial = text + Launch.networkResponsePartial;
  }

  /**
   * A section with no feed of its own fetches nothing and returns null.
   */
  public Object refreshFromNetwork(Context ctx, EncappNotificationInfo info) {
    return null;
  }

  public ArrayList<String> getPrimaryImageList(Object feed) {
    return new ArrayList<String>();
  }

  public ArrayList<String> getOtherImageList(Object feed) {
    return new ArrayList<String>();
  }

  public boolean getCanWorkWithoutImages() {
    return true;
  }

  /**
   * Launch starts this activity for the section; the base class uses the article pager.
   */
  public Class getDisplayClass() {
    return RssViewPager.class;
  }
}
