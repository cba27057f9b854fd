/*
 * Holds a section's end-of-article markers and carries them between activities as a Parcelable.
 * The array is written and read back as one string array, so the marker order survives the round
 * trip.
 */
package com.caldalia.encappsulate;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a section's articles are laid out: the markers at which an article body ends.
 */
public class ArticleFormat implements Parcelable {

  /**
   * RssItemExtended.getContent cuts the body at each marker it finds; a null or empty array leaves
   * the body whole.
   */
  public String[] endOfArticleMessage;

  public ArticleFormat(String... endOfArticleMessage) {
    this.endOfArticleMessage = endOfArticleMessage;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeStringArray(endOfArticleMessage);
  }

  public static final Parcelable.Creator<ArticleFormat> CREATOR =
      new Parcelable.Creator<ArticleFormat>() {
        @Override
        public ArticleFormat createFromParcel(Parcel in) {
          return new ArticleFormat(in.createStringArray());
        }

        @Override
        public ArticleFormat[] newArray(int size) {
          return new ArticleFormat[size];
        }
      };
}
