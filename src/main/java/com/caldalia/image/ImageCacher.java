/*
 * Extracts img sources from article HTML, names a cache file for each URL, and downloads the
 * images a refreshed section lists into the images folder, skipping those already cached.
 */
package com.caldalia.image;

import android.content.Context;

import com.androidquery.AQuery;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.logging.LogIt;
import com.caldalia.storage.Cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the images of articles and keeps a copy of each in the "images" cache folder.
 */
public class ImageCacher {

  /**
   * Takes the quoted src value of each img tag; an unquoted src isn't matched.
   */
  private static final Pattern IMG_SRC =
      Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

  /**
   * The sources of the img tags in order, each once.
   */
  public static ArrayList<String> getImageListFromHtml(Context ctx, String html) {
    ArrayList<String> images = new ArrayList<String>();
    if (html != null) {
      Matcher m = IMG_SRC.matcher(html);
      while (m.find()) {
        if (!images.contains(m.group(1)))
          images.add(m.group(1));
      }
    }
    return images;
  }

  /**
   * The name is the URL's hashCode in unsigned hex, so hashCode -1 gives ffffffff.img. Readers
   * call this too, so the writer and the readers agree on the name.
   */
  public static File getCacheFilename(Context ctx, String url) {
    return new File(Cache.getCacheDir(ctx, "images"), Integer.toHexString(url.hashCode()) + ".img");
  }

  /**
   * Downloads the images of a refreshed section that aren't cached yet, the primary ones first.
   * An image that fails is logged and left for the next refresh.
   */
  public static void cacheImages(Context ctx, EncappItem section, Object feed) {
    ArrayList<String> urls = section.getPrimaryImageList(feed);
    urls.addAll(section.getOtherImageList(feed));
    // Cache.getCacheDir doesn't create the folder, so it is made here before any file is written.
    Cache.getCacheDir(ctx, "images").mkdirs();
    AQuery aq = EncappConfig.getAquery(ctx);
    for (String url : urls) {
      File file = getCacheFilename(ctx, url);
      if (file.exists())
        continue;
      try {
        byte[] image = aq.fetch(url, section.getUserAgent());
        // Writing to a .part file and renaming it afterwards means a download cut short never sits
        // under the final name, which the exists check above would treat as cached.
        File part = new File(file.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        out.write(image);
        out.close();
        part.renameTo(file);
      } catch (IOException e) {
        LogIt.logW("Image not cached: " + url, e);
      }
    }
  }
}
