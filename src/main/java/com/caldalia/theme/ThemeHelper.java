package com.caldalia.theme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.thegtabase.R;

public class ThemeHelper {
	
	/**
	 * Gets the actionbar background drawable which is dependant on theme
	 */
	public static Drawable getActionBarBackground(Context ctx) {		
		Drawable bg = ctx.getResources().getDrawable(
				isLightTitleBar(ctx) ? 
						R.drawable.actionbar_background_light : R.drawable.actionbar_background_dark);
		// Dithering reduces banding in the gradient background.
		bg.setDither(true);
		
		return bg;
	}
	
	
	/**
	 * Light or dark theme?
	 */
	public static boolean isLightTheme(Context ctx) {
		return (!AppPreferences.getBoolean(ctx, AppPreferences.PREF_USE_DARK_THEME));
	}
	
	/**
	 * the titlebar and actionbar are always defined as whatever EncappConfig states unless
	 * preference has forced the dark theme which always has a dark titlebar
	 */
	public static boolean isLightTitleBar(Context ctx) {
		// The dark theme preference overrides EncappConfig, so a dark theme never has a light
		// titlebar.
		return !EncappConfig.hasDarkTitleBar() && !AppPreferences.getBoolean(ctx, AppPreferences.PREF_USE_DARK_THEME);
	}
	
	/**
	 * Gets the theme defined by preferences.
	 */
	public static int getTheme(Context ctx) {
		return isLightTheme(ctx) ? R.style.Theme_TheGTABase_Light : R.style.Theme_TheGTABase_Dark;
	}
	
	/**
	 * Sets the theme and rotate mode defined by preferences
	 */
	public static void setTheme(Activity ctx) {
		ctx.setTheme(getTheme(ctx));
		setRotateMode(ctx);
	}
	
	/**
	 * Sets the rotate mode defined by preferences
	 */
	public static void setRotateMode(Activity ctx) {
		String rotatePref;
		rotatePref = AppPreferences.getString(ctx, AppPreferences.PREF_ROTATE_MODE);
		
		// A missing preference or "A" leaves orientation to the device. Any other unknown value
		// does the same.
		if (rotatePref == null || rotatePref.equals(AppPreferences.ROTATE_AUTO)) {
			// Using the default rotation as device dictates
		} else if (rotatePref.equals(AppPreferences.ROTATE_PORTRAIT)) {
			ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (rotatePref.equals(AppPreferences.ROTATE_LANDSCAPE)) {
			ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	/**
	 * Gets appropriate theme colour
	 */
	public static int getThemeColor(Context ctx) {
		return isLightTheme(ctx) ? 
				ctx.getResources().getColor(R.color.pressed_override_light)
				: ctx.getResources().getColor(R.color.pressed_override_dark);
	}

	/**
	 * Picks black or white depending on the perceived brightness of the
	 * theme colour.
	 */
	public static int getThemeComplementaryColor(Context ctx) {
		int colour = getThemeColor(ctx);
		// The colour is packed as ARGB. Alpha in the top byte is ignored.
		double blue = colour & 0xFF;
		double green = (colour >> 8) & 0xFF;
		double red = (colour >> 16) & 0xFF;
		// Perceived brightness weights green most and blue least. White gives 255, which is over
		// 186, so black is returned. Mid grey (128) gives white.
		double brightness = 0.299 * red + 0.587 * green + 0.114 * blue;
		return brightness > 186.0 ? ctx.getResources().getColor(R.color.black)
				: ctx.getResources().getColor(R.color.white);
	}
}
