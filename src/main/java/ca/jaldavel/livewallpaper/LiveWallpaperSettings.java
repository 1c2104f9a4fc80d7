/*
 * Settings screen that copies the user's "listpref" choice into the private "Preferences" file
 * that the wallpaper reads. The ListPreference saves to the preference manager's store; the
 * listener registered in onCreate copies each change across, and onPause and onDestroy write the
 * held value again.
 */
package ca.jaldavel.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class LiveWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference listpref;
	private static final String CHECKBOX_FIELD = "orientationPref";
	private static final String CHECKBOX_FIELD2 = "orientationPref2";
	private static final String PREFERENCES_NAME = "Preferences";
	private SharedPreferences preferences;
	private String listprefValue;
	private CheckBoxPreference checkBoxPreference;
	private CheckBoxPreference checkBoxPreference2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.livewallpaper_settings);
		preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		listpref = (ListPreference)findPreference("listpref");
		// This listens to the preference manager's store, not to "Preferences"; it is removed in
		// onDestroy.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		initPreferences();
	}

	private void initPreferences() {
		// Without a saved value this writes "auto", so the wallpaper's default is stored
		// explicitly.
		listprefValue = preferences.getString("listpref", "auto");
		savePreferences();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
	}

	private void savePreferences() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("listpref", listprefValue);
		editor.commit();
	}
	
	@Override
	protected void onDestroy() {
		savePreferences();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Fires for any key in the store and always copies the list's current value.
		listprefValue=listpref.getValue();
		savePreferences();

		
	}
	

}
