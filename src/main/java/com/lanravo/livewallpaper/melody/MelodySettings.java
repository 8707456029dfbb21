package com.lanravo.livewallpaper.melody;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 *	The wallpaper's settings screen. It writes the "settings" preferences that the engine reads.
 */
public class MelodySettings extends PreferenceActivity 
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getPreferenceManager().setSharedPreferencesName("settings");
		addPreferencesFromResource(R.xml.settings);
	}
}
