/*
 * Tests how ThemeHelper maps preferences to the theme, title-bar style, complementary colour and
 * screen orientation, using the Settings activity as a host.
 */
package com.caldalia.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.caldalia.preferences.AppPreferences;
import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.ui.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

  @Test
  public void themeRotationAndColoursFollowPreferences() {
    // Clears the cached preferences singleton so the defaults, a light theme and no rotation
    // choice, apply.
    ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    Activity a = Robolectric.setupActivity(Settings.class);
    assertEquals(R.style.Theme_TheGTABase_Light, ThemeHelper.getTheme(a));
    assertTrue(ThemeHelper.isLightTitleBar(a));
    assertEquals(a.getResources().getColor(R.color.black), ThemeHelper.getThemeComplementaryColor(a));

    AppPreferences.setBoolean(a, AppPreferences.PREF_USE_DARK_THEME, true);
    AppPreferences.setString(a, AppPreferences.PREF_ROTATE_MODE, AppPreferences.ROTATE_LANDSCAPE);
    // setTheme applies both the dark theme and the landscape rotation mode.
    ThemeHelper.setTheme(a);
    assertEquals(R.style.Theme_TheGTABase_Dark, ThemeHelper.getTheme(a));
    assertFalse(ThemeHelper.isLightTitleBar(a));
    assertEquals(a.getResources().getColor(R.color.white), ThemeHelper.getThemeComplementaryColor(a));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

    AppPreferences.setString(a, AppPreferences.PREF_ROTATE_MODE, AppPreferences.ROTATE_PORTRAIT);
    // setRotateMode alone changes only the orientation.
    ThemeHelper.setRotateMode(a);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    AppPreferences.setString(a, AppPreferences.PREF_ROTATE_MODE, AppPreferences.ROTATE_AUTO);
    ThemeHelper.setRotateMode(a);
    // ROTATE_AUTO leaves the portrait request from the previous step in place.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
  }
}
