/*
 * Tests how AppPreferences and TimePreference read, save and veto settings, how the quiet-hours
 * check handles windows that wrap past midnight, and the night-mode fallback. Times are stored as
 * HHMM integers.
 */
package com.caldalia.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.caldalia.thegtabase.R;
import com.caldalia.thegtabase.ui.Settings;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

  private final Context ctx = RuntimeEnvironment.getApplication();

  @Before
  public void forgetEarlierTestsPreferences() {
    // AppPreferences keeps a static instance. Clearing it stops values cached by earlier tests
    // from leaking into this one.
    ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
  }

  @Test
  public void timePreferenceSavesHhmmUnlessVetoed() {
    Settings settings = Robolectric.setupActivity(Settings.class);
    TimePreference start = (TimePreference) settings.findPreference(AppPreferences.PREF_PUSH_QUIET_START_TIME);
    View dialog = LayoutInflater.from(settings).inflate(R.layout.pref_time, null);
    // Binding the inflated dialog view ties the picker to the preference before it is changed and
    // closed.
    start.onBindDialogView(dialog);
    TimePicker picker = (TimePicker) dialog.findViewById(R.id.prefTimePicker);
    picker.setCurrentHour(21);
    picker.setCurrentMinute(30);
    // Closing with a positive result saves 21 * 100 + 30 = 2130.
    start.onDialogClosed(true);
    assertEquals(2130, AppPreferences.getInt(ctx, AppPreferences.PREF_PUSH_QUIET_START_TIME));

    // The listener returns false, so the 6:30 change is vetoed. The raw shared preferences still
    // hold 2130.
    start.setOnPreferenceChangeListener((preference, value) -> false);
    picker.setCurrentHour(6);
    start.onDialogClosed(true);
    assertEquals(2130, PreferenceManager.getDefaultSharedPreferences(ctx)
        .getInt(AppPreferences.PREF_PUSH_QUIET_START_TIME, 0));
    assertEquals("A", AppPreferences.getString(ctx, AppPreferences.PREF_ROTATE_MODE));
  }

  /**
   * Current time as HHMM, for example 21:05 gives 2105.
   */
  private static int hhmm() {
    Calendar now = Calendar.getInstance();
    return now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE);
  }

  private boolean quiet(int start, int end) {
    AppPreferences.setInt(ctx, AppPreferences.PREF_PUSH_QUIET_START_TIME, start);
    AppPreferences.setInt(ctx, AppPreferences.PREF_PUSH_QUIET_END_TIME, end);
    return AppPreferences.quietNow(ctx);
  }

  @Test
  public void quietNowWrapsPastMidnightWithExclusiveBounds() {
    // Quiet hours are still disabled here, so even a 0–2400 window reports false.
    boolean off = quiet(0, 2400);
    AppPreferences.setBoolean(ctx, AppPreferences.PREF_PUSH_QUIET_ENABLED, true);
    int now;
    boolean[] got;
    // Repeats if the minute changes while the cases run, so that every case is judged against the
    // same now.
    do {
      now = hhmm();
      got = new boolean[] {quiet(now - 1, now + 1), quiet(now + 1, now - 1), quiet(now - 1, now - 2),
          quiet(now + 2, now + 1), quiet(now, now + 1), quiet(now - 1, now), quiet(now, now - 1),
          quiet(now + 1, now), quiet(now, now)};
    } while (now != hhmm());
    assertFalse(off);
    // A window around now is quiet. When start is after end the window wraps midnight: now+1 to
    // now-1 excludes now, while now-1 to now-2 and now+2 to now+1 include it. Bounds equal to now,
    // and start == end, are never quiet.
    assertTrue(got[0]);
    assertFalse(got[1]);
    assertTrue(got[2]);
    assertTrue(got[3]);
    for (int i = 4; i < got.length; i++)
      assertFalse("case " + i, got[i]);
  }

  @Test
  public void nightModeFallsBackToDarkTheme() {
    // Night mode defaults to false. It follows the dark-theme setting until night mode itself is
    // set, and false then wins.
    assertFalse(AppPreferences.getNightMode(ctx));
    AppPreferences.setBoolean(ctx, AppPreferences.PREF_USE_DARK_THEME, true);
    assertTrue(AppPreferences.getNightMode(ctx));
    AppPreferences.setBoolean(ctx, AppPreferences.PREF_NIGHT_MODE, false);
    assertFalse(AppPreferences.getNightMode(ctx));
  }
}
