package com.caldalia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caldalia.thegtabase.R;

import java.util.Calendar;

/**
 * All static helpers share one lazily created instance that holds the default SharedPreferences.
 */
public class AppPreferences
{
	private Context context;
	
    private SharedPreferences sharedPrefs;

	// Private instance class variable.
	private static AppPreferences instance = null;    
	
    public static final String PREF_DEMO_URL = "demoUrl";

	public static final CharSequence PREF_DOWNLOAD_PREFS = "downloadPrefs";
	public static final String PREF_SHOWN_DEMO = "shownDemo";
	public static final String PREF_ADFREE = "adFree";
	public static final String PREF_ROOT = "root";
	public static final String PREF_CACHE_MP3 = "cacheMP3";
	public static final String PREF_MP3_WIFI_ONLY = "mp3OnlyOnWiFi";

	public static final String PREF_NIGHT_MODE = "nightMode";
	public static final String PREF_USE_DARK_THEME = "useDarkTheme"; // Older preference, used as fallback for night mode
	public static final String PREF_TEXT_SIZE = "textSize";
	public static final String PREF_ROTATE_MODE = "rotateMode";
	public static final String PREF_NOTIFICATION_TONE = "notificationTone";

	public static final String ROTATE_AUTO = "A";
	public static final String ROTATE_PORTRAIT = "P";
	public static final String ROTATE_LANDSCAPE = "L";
	
	public static final String PREF_PUSH_ENABLED = "pushEnabled";
	public static final String PREF_PUSH_QUIET_ENABLED = "pushQuietEnabled";
	public static final String PREF_PUSH_QUIET_START_TIME = "pushQuietStartTime";
	public static final String PREF_PUSH_QUIET_END_TIME = "pushQuietEndTime";
	public static final String PREF_PUSH_LAST_MESSAGE = "pushLastMessage";
	public static final String PREF_PUSH_LAST_RESULT = "pushLastResult";
	public static final String PREF_PUSH_REG_ID = "pushRegId";
	public static final String PREF_PUSH_ALERT_MODE = "pushAlert";
	public static final String PREF_PUSH_QUIET_SCREEN = "pushQuietScreen";

	public static final String PREF_PUSH_ASKED_FIRST_TIME = "pushAskedFirstTime";

	public static final int PUSH_ALERT_TEXT_ONLY = 0;
	public static final int PUSH_ALERT_SOUND = 1;
	public static final int PUSH_ALERT_VIBRATE = 2;

	//
	// Constructor.
	//
	public AppPreferences(Context context) 
	{
		this.context = context;
	    // With readAgain false, the XML defaults are applied only on first run and never replace
	    // stored values.
	    PreferenceManager.setDefaultValues(this.context, R.xml.preferences, false);
	    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	/**
	 * The first Context passed creates the instance. Later calls ignore their argument.
	 */
	public static AppPreferences getInstance(Context context) 
	{
       if (instance == null) 
       {
    	   instance = new AppPreferences(context);
	   }

       return instance;
	}

	//
	// Get the current setting for the specified key, with the given default value
	//
	public static String getString(Context context, String key, String defaultValue)
	{
		return getInstance(context).sharedPrefs.getString(key, defaultValue);
	}

	//
	// Get the current setting for the specified key, with a value of null as default
	//
	public static String getString(Context context, String key)
	{
		return getString(context,key,null);
	}

	//
	// Get an int value from preferences for a key
	//
	public static int getInt(Context context, String key)
	{
		return getInstance(context).sharedPrefs.getInt(key, 0);
	}

	//
	// Get value from preferences String (converted to int)
	//
	public static int getIntFromString(Context context, String key)
	{
		// The value is stored as a String. A missing key yields 0; non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(getInstance(context).sharedPrefs.getString(key, "0"));
	}

	//
	// Get value from preferences, storing a Boolean for a key
	//
	public static boolean getBoolean(Context context, String key)
	{
		return getInstance(context).sharedPrefs.getBoolean(key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue)
	{
		return getInstance(context).sharedPrefs.getBoolean(key, defValue);
	}

	public static void setBoolean(Context context, String key, boolean value)
	{
		// commit() writes synchronously before returning.
		getInstance(context).sharedPrefs.edit().putBoolean(key, value).commit();
	}


	public static void setInt(Context context, String key, int value)
	{
		getInstance(context).sharedPrefs.edit().putInt(key, value).commit();
	}

	public static void setString(Context context, String key, String value)
	{
		getInstance(context).sharedPrefs.edit().putString(key, value).commit();
	}

	//
	// Calculate if quiet-time is in effect right now
	//
	public static boolean quietNow(Context context)
	{
		boolean quiet = false;
		if ( AppPreferences.getBoolean(context,AppPreferences.PREF_PUSH_QUIET_ENABLED) )
		{
			// Encodes the time as HHMM, the same encoding TimePreference stores; 21:30 becomes
			// 2130.
			int timeNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)*100 + Calendar.getInstance().get(Calendar.MINUTE);
			int quietEnd = AppPreferences.getInt(context,AppPreferences.PREF_PUSH_QUIET_END_TIME);
			int quietStart = AppPreferences.getInt(context,AppPreferences.PREF_PUSH_QUIET_START_TIME);

			// The window wraps past midnight. With start 2200 and end 0700, both 2300 and 0630 are
			// quiet. Bounds are exclusive, so 2200 and 0700 themselves are not quiet. Equal start
			// and end, including both unset at 0, means never quiet.
			if ( quietEnd < quietStart )
			{
				if ( timeNow < quietEnd || timeNow > quietStart )
					quiet = true;
			}
			else    // End Is After Start
			{
				if ( timeNow < quietEnd && timeNow > quietStart )
					quiet = true;
			}
		}
		return quiet;
	}

	//
	// Isolate logic for night mode into a single place
	//
	public static boolean getNightMode(Context context)
	{
		// Falls back to PREF_USE_DARK_THEME when PREF_NIGHT_MODE is not set
		return getBoolean(context, PREF_NIGHT_MODE,getBoolean(context, PREF_USE_DARK_THEME,false));
	}
}
