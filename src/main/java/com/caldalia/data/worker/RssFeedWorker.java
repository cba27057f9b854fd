/*
 * Downloads one feed URL, keeps the start of the response for the debug log, parses the body as
 * XML and builds an RssFeedExtended holding one RssItemExtended per entry. The root tag decides
 * the dialect: "feed" is read as Atom and any other root as RSS 2.0. Small helpers take the text
 * of the first matching tag, an attribute, a link chosen by rel, and a date in one of three
 * patterns. Each item then gets fallbacks, so its guid is filled where possible and its content is
 * never null.
 */
package com.caldalia.data.worker;

import com.androidquery.AQuery;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.thegtabase.ui.Launch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fetches one RSS 2.0 or Atom feed and parses it into a RssFeedExtended.
 */
public class RssFeedWorker {

  /** How much of a response the debug log keeps as the last network result. */
  private static final int PARTIAL_LENGTH = 2000;

  /**
   * Tried in order: the RSS 2.0 style first, then the Atom style without and with milliseconds.
   * The Atom patterns match only after date() has rewritten the zone into +hhmm form.
   */
  private static final String[] DATE_FORMATS =
      {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ"};

  /**
   * An HTTP failure arrives as IOException, a document that doesn't parse as SAXException.
   * JSONException is declared for the caller's catch; no feed is read as JSON.
   */
  public static RssFeedExtended start(AQuery aq, String url, String sectionId, String userAgent)
      throws IOException, URISyntaxException, ParserConfigurationException, SAXException,
      JSONException {
    new URI(url); // a malformed URL fails here, before any fetch
    byte[] body = aq.fetch(url, userAgent);
    // Only the first 2000 bytes are kept, or the whole body if it is shorter, so a large feed
    // doesn't fill the log.
    Launch.networkResponsePartial = new String(body, 0, Math.min(body.length, PARTIAL_LENGTH), "UTF-8");

    // The factory isn't namespace-aware by default, so tags keep their prefix as written and
    // content:encoded below is matched by its full name.
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(body)).getDocumentElement();
    boolean atom = root.getTagName().equals("feed");
    RssFeedExtended feed = new RssFeedExtended();
    feed.sectionId = sectionId;
    // getElementsByTagName searches all descendants in document order, so for RSS this finds the
    // channel's title as long as it comes before the first item's.
    feed.title = text(root, "title");
    // Atom links are chosen by rel, so an enclosure or self link isn't taken as the page link; a
    // link without rel counts as alternate.
    feed.link = atom ? attr(first(root, "link", "", "alternate"), "href") : text(root, "link");

    NodeList entries = root.getElementsByTagName(atom ? "entry" : "item");
    for (int i = 0; i < entries.getLength(); i++) {
      Element e = (Element) entries.item(i);
      RssItemExtended item = new RssItemExtended();
      item.title = text(e, "title");
      if (atom) {
        item.link = attr(first(e, "link", "", "alternate"), "href");
        item.guid = text(e, "id");
        item.pubDate = date(text(e, "updated", "published"));
        item.encodedContent = text(e, "content", "summary");
      } else {
        item.link = text(e, "link");
        item.guid = text(e, "guid");
        item.pubDate = date(text(e, "pubDate"));
        item.encodedContent = text(e, "content:encoded", "description");
      }
      Element enclosure = atom ? first(e, "link", "enclosure") : first(e, "enclosure");
      item.enclosureUrl = attr(enclosure, atom ? "href" : "url");
      item.enclosureMimeType = attr(enclosure, "type");
      // With no guid the link is used, then the title, so the database can still match the item on
      // the next refresh.
      if (item.guid == null)
        item.guid = item.link != null ? item.link : item.title;
      // Content is never left null, so later string work on it needs no null check.
      if (item.encodedContent == null)
        item.encodedContent = "";
      feed.rssItemList.add(item);
    }
    return feed;
  }

  /**
   * The text of the first of the tags that the element holds, or null.
   */
  private static String text(Element parent, String... tags) {
    // Tags are tried in the order given, so the first one is preferred even if a later one appears
    // earlier in the element. An empty element yields "" rather than null.
    for (String tag : tags) {
      NodeList nodes = parent.getElementsByTagName(tag);
      if (nodes.getLength() > 0)
        return nodes.item(0).getTextContent().trim();
    }
    return null;
  }

  private static String attr(Element e, String name) {
    return e == null ? null : e.getAttribute(name);
  }

  /**
   * The first element of the tag whose rel is one of the given ones ("" for none), or with no
   * rels given the first element of the tag; null when there is none.
   */
  private static Element first(Element parent, String tag, String... rels) {
    // Descendants at any depth are searched, and the first match in document order wins.
    NodeList nodes = parent.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) {
      Element e = (Element) nodes.item(i);
      if (rels.length == 0 || Arrays.asList(rels).contains(e.getAttribute("rel")))
        return e;
    }
    return null;
  }

  /**
   * Milliseconds since 1970, or 0 when the date is missing or in no known format. An Atom zone
   * such as Z or +01:00 is first written as +0000 or +0100.
   */
  private static long date(String text) {
    if (text != null) {
      // The Z rewrite runs first. A trailing zone such as -05:30 then loses its colon and becomes
      // -0530.
      text = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
      for (String format : DATE_FORMATS) {
        try {
          // A new formatter is made for each attempt, in the US locale, so English day and month
          // names parse on any device. A ParseException moves on to the next pattern.
          return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
          // try the next format
        }
      }
    }
    return 0;
  }
}
