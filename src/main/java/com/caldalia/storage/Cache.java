/*
 * Maps a folder name to a path under the app's cache dir; callers create the folder.
 */
package com.caldalia.storage;

import android.content.Context;

import java.io.File;

public class Cache {

  /**
   * The named folder under the app's cache dir; it is not created here.
   */
  public static File getCacheDir(Context ctx, String name) {
    return new File(ctx.getCacheDir(), name);
  }
}
