package com.elrodex.gms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the preferences in R.xml.pref_settings. MenuBar starts it for
 * G.SETTINGS_REQUEST and applies the chosen values when it returns.
 */
public class SettingsMenu extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_settings_menu);
		addPreferencesFromResource(R.xml.pref_settings);
	}
}
