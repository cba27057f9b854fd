/*
 * Builds two parallel lists, one entry per page, that pair each article with the section that
 * formats it, and shows them in a ViewPager. For a summary intent (type 2) its two sections are
 * added one after the other; otherwise the section is rebuilt from the intent's Bundle. A
 * section's feed comes from MemoryProvider if it was refreshed in this process, else from its
 * database. The adapter inflates a page per position with the title, the body cut at the section's
 * markers, and the cached primary image or a placeholder.
 */
package com.caldalia.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.encappsulate.EncappItemRSSSummary;
import com.caldalia.image.ImageCacher;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.theme.ThemeHelper;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.widget.WidgetProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Pages through the articles of the section in its start Bundle, or of the two sections of a
 * summary, opening at the article whose _id the intent names.
 */
public class RssViewPager extends Activity {

  /**
   * Always the same length as pageItems; index i of both lists describes page i.
   */
  private final ArrayList<EncappItemRSS> pageSections = new ArrayList<EncappItemRSS>();
  private final ArrayList<RssItemExtended> pageItems = new ArrayList<RssItemExtended>();
  ViewPager pager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ThemeHelper.setTheme(this);
    super.onCreate(savedInstanceState);
    // The intent must carry extras, as Launch.open always supplies; without them this fails.
    Bundle extras = getIntent().getExtras();
    if (extras.getInt(EncappItem.BUNDLE_TYPE) == 2) {
      EncappItemRSSSummary summary = new EncappItemRSSSummary(extras);
      addSection((EncappItemRSS) EncappConfig.getItem(summary.getSummarySection1()));
      addSection((EncappItemRSS) EncappConfig.getItem(summary.getSummarySection2()));
    } else {
      addSection(new EncappItemRSS(extras));
    }

    pager = new ViewPager(this);
    pager.setAdapter(new ArticleAdapter());
    // The default -1 means no article was named. No stored row has that _id, so the pager stays at
    // page 0.
    long selectedId = extras.getLong(WidgetProvider.BUNDLE_WIDGET_SELECTED_ID, -1);
    for (int i = 0; i < pageItems.size(); i++) {
      if (pageItems.get(i)._id == selectedId)
        pager.setCurrentItem(i);
    }
    setContentView(pager);
  }

  /**
   * Adds as many of the section's articles as its page limit allows, from memory when it was
   * refreshed in this run, else from its database.
   */
  private void addSection(EncappItemRSS section) {
    RssFeedExtended feed = MemoryProvider.getRssFeed(section.getSectionId());
    if (feed == null) {
      DatabaseHandler dbh = new DatabaseHandler(this, section.getSectionId());
      // Up to three tries two seconds apart, on the main thread, so a locked database can hold up
      // this screen for about four seconds.
      SQLiteDatabase db = dbh.getReadableDatabaseWithRetry(3, 2000);
      if (db != null) {
        feed = dbh.getRssFeedExtended(this, db);
        db.close();
      }
      // A null db leaves feed null, and the section then adds no pages.
      dbh.close();
    }
    if (feed == null)
      return;
    // limitPages decides how many articles become pages, and the loop takes them from the top of
    // the list.
    int pages = section.limitPages(feed.rssItemList.size());
    for (int i = 0; i < pages; i++) {
      pageSections.add(section);
      pageItems.add(feed.rssItemList.get(i));
    }
  }

  private class ArticleAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return pageItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      EncappItemRSS section = pageSections.get(position);
      RssItemExtended item = pageItems.get(position);
      View page = getLayoutInflater().inflate(R.layout.article_page, container, false);
      ((TextView) page.findViewById(R.id.articleTitle)).setText(item.title);
      ((TextView) page.findViewById(R.id.articleBody))
          .setText(Html.fromHtml(item.getContent(section.getArticleFormat())));
      ImageView image = page.findViewById(R.id.articleImage);
      String primaryImage = item.getPrimaryImage(section.getArticleFormat());
      // The cache file name comes from the image URL, as in ImageCacher.cacheImages, so only
      // images a refresh downloaded can show. Anything else gets the section's placeholder for
      // this position.
      File cached = primaryImage == null ? null : ImageCacher.getCacheFilename(RssViewPager.this, primaryImage);
      if (cached != null && cached.exists())
        image.setImageBitmap(BitmapFactory.decodeFile(cached.getAbsolutePath()));
      else
        image.setImageResource(section.getMissingImageId(position));
      container.addView(page);
      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
      // Pages aren't reused: a page that leaves the pager's range is removed, and instantiateItem
      // builds it again if it comes back.
      container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
      // instantiateItem returns the page view itself as the key, so comparing identity is enough.
      return view == page;
    }
  }
}
