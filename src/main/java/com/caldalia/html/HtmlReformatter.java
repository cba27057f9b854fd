/*
 * Rewrites article HTML: it turns YouTube player iframes into thumbnail links, and adds a
 * section's enclosure image and MP3 link.
 */
package com.caldalia.html;

import android.content.Context;

import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.rss.RssItemExtended;

import java.util.regex.Pattern;

public class HtmlReformatter {

  /**
   * Captures the video id after /embed/. The source may be http, https or scheme-relative, with or
   * without www, on either YouTube host, and only whitespace may come before </iframe>.
   */
  private static final Pattern YOUTUBE_PLAYER = Pattern.compile(
      "<iframe[^>]+src=[\"'](?:https?:)?//(?:www\\.)?youtube(?:-nocookie)?\\.com/embed/([\\w-]+)[^>]*>\\s*</iframe>",
      Pattern.CASE_INSENSITIVE);

  /**
   * An embedded YouTube player becomes a link to the video around its thumbnail image.
   */
  public static String handleYouTube(String html) {
    if (html == null)
      return null;
    return YOUTUBE_PLAYER.matcher(html).replaceAll(
        "<a href=\"https://www.youtube.com/watch?v=$1\"><img src=\"https://img.youtube.com/vi/$1/0.jpg\" /></a>");
  }

  /**
   * Puts an image enclosure at the head of the article and its image list, and appends an MP3
   * enclosure as a link, as the section's rules ask.
   */
  public static void processEnclosures(Context ctx, EncappItemRSS section, RssItemExtended item) {
    // Removing the URL before inserting it at index 0 leaves the enclosure in the list once, as
    // the first image, even if the body already held it.
    if (section.requireEnclosureImage(item)) {
      item.encodedContent = "<p><img src=\"" + item.enclosureUrl + "\" /></p>" + item.encodedContent;
      item.imageList.remove(item.enclosureUrl);
      item.imageList.add(0, item.enclosureUrl);
    }
    if (section.requireEnclosureMP3(ctx, item)) {
      // The MP3 link goes after the rest of the body.
      item.encodedContent += "<p><a href=\"" + item.enclosureUrl + "\">Listen (MP3)</a></p>";
    }
  }
}
