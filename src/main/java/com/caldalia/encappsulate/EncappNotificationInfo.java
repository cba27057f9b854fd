/*
 * Keeps four parallel lists, so one index describes one new item in every list.
 */
package com.caldalia.encappsulate;

import java.util.ArrayList;

/**
 * The new items that one refresh has brought, across sections, for a single notification.
 */
public class EncappNotificationInfo {

  public final ArrayList<String> sectionIds = new ArrayList<String>();
  public final ArrayList<Long> ids = new ArrayList<Long>();
  public final ArrayList<String> titles = new ArrayList<String>();
  public final ArrayList<String> images = new ArrayList<String>();

  /**
   * Appends to all four lists at once to keep them the same length. Launch reads index 0, the
   * first item recorded, for the notification.
   */
  public void record(String sectionId, long _id, String title, String image) {
    sectionIds.add(sectionId);
    ids.add(_id);
    titles.add(title);
    images.add(image);
  }
}
