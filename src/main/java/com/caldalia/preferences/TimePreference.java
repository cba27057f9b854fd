/*
 * Edits a time of day held as one int, hours times 100 plus minutes. The constructor takes a
 * default from a defaultValue attribute, binding the dialog splits the stored int into hour and
 * minute for the picker, and a positive close recombines them, lets any change listener veto, then
 * commits the int under this preference's key.
 */
package com.caldalia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.caldalia.thegtabase.R;

public class TimePreference extends DialogPreference
{
	private TimePicker timePicker;
	private static int DEFAULT_TIME = 1200;

	public TimePreference(Context ctxt, AttributeSet attrs) 
	{
		super(ctxt, attrs);
		setPersistent(false);
		for (int i = 0; i < attrs.getAttributeCount(); i++) 
		{
			String s = attrs.getAttributeName(i);
			if (s.equals("defaultValue")) 
			{
				DEFAULT_TIME = attrs.getAttributeIntValue(i, -1);
			}
		}
	}

	@Override
	public void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		timePicker = view.findViewById(R.id.prefTimePicker);		
		// A stored 2230 gives hour 2230 / 100 = 22 here and minute 2230 % 100 = 30 below.
		timePicker.setCurrentHour(getSharedPreferences().getInt(getKey(), DEFAULT_TIME) / 100);
		timePicker.setCurrentMinute(getSharedPreferences().getInt(getKey(),DEFAULT_TIME) % 100);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(timePicker.getContext()));
	}

	@Override
	protected void onDialogClosed(boolean restoreValue)
	{
		super.onDialogClosed(restoreValue);
		int time = timePicker.getCurrentHour() * 100 + timePicker.getCurrentMinute();

		// A listener returning false cancels the save.
		if (restoreValue && getOnPreferenceChangeListener() != null)
			restoreValue = getOnPreferenceChangeListener().onPreferenceChange(this, time);

		if (restoreValue)
		{
			timePicker.clearFocus();
			SharedPreferences.Editor editor = getEditor();
			editor.putInt(getKey(), time);
			editor.commit();
		}
	}
}
