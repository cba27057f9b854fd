/*
 * Shows the app's preference screen from the preferences XML, after applying the user's chosen
 * theme.
 */
package com.caldalia.thegtabase.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.caldalia.theme.ThemeHelper;
import com.caldalia.thegtabase.R;

public class Settings extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme goes in before super.onCreate so that the views the activity builds already use
    // it.
    ThemeHelper.setTheme(this);
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
