/*
 * Settings screen built from the wfb_settings XML, registered as a listener on the default shared
 * preferences. Every change to any key calls the application's refreshSettings, so its fields
 * follow the screen.
 */
package com.eltelor.android.wifiband;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class WiFiBandPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	WiFiBandApplication wfbApp;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		wfbApp = (WiFiBandApplication)this.getApplication();
		
		// Initializes the Mobile Ads SDK with the app's ad identifier.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");


		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

		loadPreferencesAndListen();
		
	}

    private void loadPreferencesAndListen() {
        addPreferencesFromResource(R.xml.wfb_settings);
		// Listens on the same preferences file the application loaded, so edits here reach its
		// fields.
		PreferenceManager.getDefaultSharedPreferences(WiFiBandPreferences.this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if(String.valueOf(preference.getTitle()).equals(getString(R.string.settings_label_wfb_prefer5GHz_screen))){
			AlertDialog.Builder builder = new AlertDialog.Builder(WiFiBandPreferences.this);
	        builder.setIcon(android.R.drawable.ic_dialog_info);
	        builder.setTitle(R.string.experimental_dialog_alert_title);
	        builder.setMessage(R.string.experimental_dialog_alert_msg);
	        builder.setPositiveButton(android.R.string.ok, null);
	        builder.show();
		}
		// Returns true for every preference, not just the one that matched.
		return true;
	}

	
	private FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();		
				
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key reloads all settings; a write inside refreshSettings fires this listener again,
		// but the second pass finds the value already stored, so the chain stops there.
		wfbApp.refreshSettings();
		
	}


	
}
