/*
 * Builds and pushes the home-screen widget views for this app. Update broadcasts and callers such
 * as WidgetConfigure pass ids to startUpdateWidgetsService, which re-reads every id of this
 * provider and hands them all to WidgetService. The service calls updateAppWidget per widget,
 * which looks up the widget's section, reads that section's feed from its database, and shows the
 * first item's title and image. The image comes from the image cache, a missing-image resource or
 * a broken-image fallback, and is scaled down when too large. Tapping the widget opens Launch with
 * the section and item id.
 */
package com.caldalia.thegtabase.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import com.caldalia.database.DatabaseHandler;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.image.ImageCacher;
import com.caldalia.logging.LogIt;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.ui.Launch;

import java.io.File;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Both keys go on the tap intent built in updateAppWidget: the section id, and the shown
	 * item's _id, or -1 when the feed had no items.
	 */
	public static final String BUNDLE_WIDGET_SECTION_ID = "com.caldalia.extras.widget_section_id";
	public static final String BUNDLE_WIDGET_SELECTED_ID = "com.caldalia.extras.widget_selected_id";

	// images over this size are scaled down before being set on the widget
	private static final float MAX_IMAGE_SIZE = 1000 * 1024 * 3;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The ids passed here are only used to reach the overload, which fetches all of the
		// provider's ids again.
		startUpdateWidgetsService(context, appWidgetManager, appWidgetIds);
	}

	public static void startUpdateWidgetsService(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context.getApplicationContext());
		ComponentName thisWidget = new ComponentName(
				context.getApplicationContext(), WidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		startUpdateWidgetsService(context, appWidgetManager, appWidgetIds);

	}

	public static void startUpdateWidgetsService(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context,
				WidgetProvider.class);
		// Always update every widget of this provider, not only the given ids
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Intent intent = new Intent(context.getApplicationContext(),
				WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

		context.startService(intent);
	}

	/*
	 * Returns an integer representing the number of allocated bytes of memory
	 * that should be used to store drawable
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected static int sizeOf(Bitmap data) {
		// Before API 12 getByteCount does not exist, so the size is computed as row bytes times
		// height.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? data
				.getRowBytes() * data.getHeight() : data.getByteCount();
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId, String sectionId) {		
		EncappItemRSS rssItem = (EncappItemRSS) EncappConfig.getItem(sectionId);

		// An unknown section ends the update without calling updateAppWidget, so the widget keeps
		// its previous views.
		if (rssItem == null) {
			LogIt.logE("Widget Update Failed, No Section For " + sectionId);
			return;
		}
		
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		RssFeedExtended feed = null;
		DatabaseHandler dbh = new DatabaseHandler(context,
				rssItem.getSectionId());
		SQLiteDatabase db = dbh.getReadableDatabaseWithRetry(3, 2000);
		// When no database is returned, feed stays null and the widget shows the "No content
		// available" text.
		if (db != null) {
			feed = dbh.getRssFeedExtended(context, db);
			db.close();
			dbh.close();
		}

		String title = "";
		Bitmap bm = null;
		Long _id = -1l;
		String primaryImage = "unknown";
		if (feed != null && feed.rssItemList != null
				&& feed.rssItemList.size() != 0) {
			// Only the first item in the list is shown.
			RssItemExtended i = feed.rssItemList.get(0);

			primaryImage = i.getPrimaryImage(rssItem.getArticleFormat());
			if (primaryImage == null || primaryImage.length() == 0) {
				bm = BitmapFactory.decodeResource(context.getResources(),
						rssItem.getMissingImageId(i._id));
			} else {
				File imageFile = ImageCacher.getCacheFilename(context,
						primaryImage);
				if (!imageFile.exists()) {
					bm = BitmapFactory.decodeResource(context.getResources(),
							rssItem.getMissingImageId(i._id));
				} else {
					bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				}
			}
			// _id stays -1 on the empty-feed branch, so the tap intent then carries -1.
			_id = i._id;
			title = i.title;
		} else {
			title = "No content available";
			bm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.image_broken);
		}
		
		// The decode calls above can return null, for example for an unreadable cache file, so the
		// broken image is used instead.
		if (bm == null) {
			bm = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.image_broken);
		}

		// Scale down images over the size limit
		if (sizeOf(bm) > MAX_IMAGE_SIZE) {
			// Each side is divided by the whole byte ratio, so area shrinks by its square. For
			// example, a 1600x960 bitmap at 4 bytes per pixel is 6,144,000 bytes against the
			// 3,072,000 limit, giving scaler 2.0 and 800x480, which is 1,536,000 bytes.
			float scaler = sizeOf(bm) / (MAX_IMAGE_SIZE);
			int dstHeight = (int) ((bm.getHeight()) / scaler);
			int dstWidth = (int) ((bm.getWidth()) / scaler);
			LogIt.logD("Image '" + primaryImage + "' is too large at "
					+ (sizeOf(bm) / 1024) + "kb, scaling from "
					+ bm.getWidth() + "x" + bm.getHeight() + " to " + dstWidth
					+ "x" + dstHeight);
			bm = Bitmap.createScaledBitmap(bm, (dstWidth), (dstHeight), false);
		}

		views.setImageViewBitmap(R.id.summaryImage, bm);
		views.setTextViewText(R.id.widgetTitle, context.getString(R.string.app_name) + " " + rssItem.getTitle());
		views.setTextViewText(R.id.summaryTitle, title);

		// Create an intent that fires when the user clicks
		// the widget
		Intent intent = new Intent(context, Launch.class);
		intent.putExtra(BUNDLE_WIDGET_SECTION_ID, rssItem.getSectionId());
		intent.putExtra(BUNDLE_WIDGET_SELECTED_ID, _id);
		// Using appWidgetId as the request code keeps one PendingIntent per widget, and
		// FLAG_UPDATE_CURRENT replaces its extras on each refresh.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);

		// Tell the AppWidgetManager to perform an update on the
		// current widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
