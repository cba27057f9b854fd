package com.androidquery.util;

/**
 * Stand-in for the android-query fork's utility class: only the last network error, which the
 * debug log prints.
 */
public class AQUtility {

  public static String mNetworkError = null;
}
