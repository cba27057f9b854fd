/*
 * Describes a summary section that points at two other sections by their ids. It saves them to and
 * restores them from a Bundle by key and a Parcel by position, on top of the base item's state.
 * The Bundle key names say feed code, but the values held are the two section ids.
 */
package com.caldalia.encappsulate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.caldalia.thegtabase.R;

public class EncappItemRSSSummary extends EncappItem {

  private String mSummarySectionId1;
  private String mSummarySectionId2;

  public static final String BUNDLE_SUMMARY_FEED_CODE_1 = "ENCAPPITEM_SUMMARY_FEED_CODE_1";
  public static final String BUNDLE_SUMMARY_FEED_CODE_2 = "ENCAPPITEM_SUMMARY_FEED_CODE_2";

  /**
   * Both referenced sections start out null until a bundle or the full constructor supplies them.
   */
  public EncappItemRSSSummary() {
    mSummarySectionId1 = null;
    mSummarySectionId2 = null;
  }

  /**
   * Slide logos are set only by the full constructor, not here.
   */
  public EncappItemRSSSummary(Bundle bundle) {
    getFromBundle(bundle);
  }

  public EncappItemRSSSummary(String sectionName, int iconId,
      String feedCode,
      String summarySectionId1,
      String summarySectionId2) {
    super(sectionName, iconId, feedCode, 2);
    mSummarySectionId1 = summarySectionId1;
    mSummarySectionId2 = summarySectionId2;
    this.setSlideLogos(R.drawable.sm_summary_light, R.drawable.sm_summary_dark);
  }

  public String getSummarySection1() {
    return mSummarySectionId1;
  }

  public String getSummarySection2() {
    return mSummarySectionId2;
  }

  @Override
  public Bundle getBundle() {
    Bundle b = super.getBundle();
    b.putString(BUNDLE_SUMMARY_FEED_CODE_1, mSummarySectionId1);
    b.putString(BUNDLE_SUMMARY_FEED_CODE_2, mSummarySectionId2);
    return b;
  }

  @Override
  public void getFromBundle(Bundle b) {
    super.getFromBundle(b);
    mSummarySectionId1 = b.getString(BUNDLE_SUMMARY_FEED_CODE_1);
    mSummarySectionId2 = b.getString(BUNDLE_SUMMARY_FEED_CODE_2);
  }

  /**
   * Reads the two ids in the same order writeToParcel writes them, after the base class's fields.
   */
  public EncappItemRSSSummary(Parcel in) {
    super(in);
    mSummarySectionId1 = in.readString();
    mSummarySectionId2 = in.readString();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(mSummarySectionId1);
    out.writeString(mSummarySectionId2);
  }

  public static final Parcelable.Creator<EncappItemRSSSummary> CREATOR =
      new Parcelable.Creator<EncappItemRSSSummary>() {
        @Override
        public EncappItemRSSSummary createFromParcel(Parcel in) {
          return new EncappItemRSSSummary(in);
        }

        @Override
        public EncappItemRSSSummary[] newArray(int size) {
          return new EncappItemRSSSummary[size];
        }
      };
}
