/*
 * Holds application-wide settings and helpers shared by the app's screens. onCreate loads the
 * default shared preferences into wfbSettings and calls refreshSettings, which copies each stored
 * setting into a public field and enables or disables the boot receiver to match; the preferences
 * screen calls it again on every change. The same preferences store the connected network's SSID
 * and frequency through small getters and setters. Other helpers format DHCP integers as IP text,
 * read the bundled release notes and dump logcat to a cache file, while quit switches off the
 * background receiver and kills the process.
 */
package com.eltelor.android.wifiband;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import com.eltelor.android.wifiband.helpers.WiFiBandBackgroundReceiver;
import com.eltelor.android.wifiband.helpers.WiFiBandBootReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WiFiBandApplication extends Application {
	
	public static final String WFB_TAG = "WiFiBand";

	
	public static final boolean WFB_SEND_LOG = false;
	public static final boolean WFB_FAKE_DATA = false;
	public static final boolean WFB_FAKE_DATA_ONLY = false;
	public static final int WFB_FAKE_NETWORK_COUNT = 20;
	/**
	 * Custom action names and extra keys; of these, quit broadcasts WFB_END_SERVICE_ACTION.
	 */
	public static final String WFB_BGR_SCAN_RESULT_AVAILABLE_ACTION = "com.eltelor.custom.intent.action.SCAN_RESULT_AVAILABLE_ACTION";
    public static final String WFB_BGR_NETWORK_STATE_CHANGED_ACTION = "com.eltelor.custom.intent.action.NETWORK_STATE_CHANGED_ACTION";
    public static final String WFB_BGR_WIFI_STATE_CHANGED_ACTION = "com.eltelor.custom.intent.action.WIFI_STATE_CHANGED_ACTION";
    public static final String WFB_BGR_WIFI_EXTRA_PREVIOUS_STATE = "wfb_bgr_wifi_extra_previous_state";
    public static final String WFB_BGR_WIFI_EXTRA_NEW_STATE = "wfb_bgr_wifi_extra_new_state";
    public static final String WFB_BGR_SCAN_RESULT = "wfb_bgr_scan_result";
    public static final String WFB_END_SERVICE_ACTION = "com.eltelor.custom.intent.action.END_SERVICE_ACTION";
    public static final String WFB_NEW_FIVE_GHZ_CANDIDATE = "com.eltelor.custom.intent.action.NEW_FIVE_GHZ_CANDIDATE";
    public static final String NEW_CANDIDATE_SSID = "new_candidate_ssid";
    public static final String NEW_CANDIDATE_ARRAYLIST = "new_candidate_arraylist";
    public static final String NEW_CANDIDATE_SIGNAL = "new_candidate_signal";
    public static final String NEW_CANDIDATE_BSSID = "new_candidate_bssid";
    public static final String PREVIOUS_CANDIDATE_BSSID = "previous_candidate_bssid";
    public static final String PREVIOUS_CANDIDATE_SSID = "previous_candidate_ssid";
    public static final String PREVIOUS_CANDIDATE_SIGNAL = "previous_candidate_signal";
    public static final String PREVIOUS_CANDIDATE_COUNTER = "previous_candidate_counter";
    
    
    /**
     * Preference keys; refreshSettings reads each into its matching public field, and
     * setBackgroundReceiverEnabled also writes WFB_SETTING_BG_RECEIVER_ENABLED.
     */
    public static final String WFB_SETTING_PERSISTENT_NOTIFICATION = "wfb_persistentNotification";
    public static final String WFB_SETTING_SOUND_NOTIFICATION = "wfb_soundNotification";
    public static final String WFB_SETTING_VIBRATE_NOTIFICATION = "wfb_vibrateNotification";
    public static final String WFB_SETTING_ENABLE_LOG = "debug_enable_log";
    public static final String WFB_SETTING_START_ON_BOOT = "wfb_startOnBoot";
    public static final String WFB_SETTING_PREFER_5GHZ = "wfb_prefer5GHz";
    public static final String WFB_SETTING_PREFER_5GHZ_ALGORITHM = "wfb_5ghz_algorithm";
    public static final String WFB_SETTING_BG_RECEIVER_ENABLED = "wfb_bg_receiver_enabled";
    
    /**
     * WFB_VERSION holds the version code last stored by refreshSettings.
     */
    public static final String WFB_SETTING_COUNT = "wfb_setting_count";
    public static final String WFB_VERSION = "wfb_version";
    public static final String WFB_SETTINGS_UPDATE_DISMISSED = "update_dismissed";
    
    public static final String WFB_FIRST_RUN = "wfb_first_run";
    
    /**
     * Reached only through the connected-SSID and frequency getters and setters below.
     */
    private static final String WFB_STORED_CONNECTED_SSID = "wfb_storede_connected_ssid";
    private static final String WFB_STORED_CONNECTED_FREQUENCY = "wfb_storede_connected_frequency";
    
    public static final String WFB_STORED_LATEST_INTERSTITIAL = "wfb_stored_latest_interstitial";
    
    public static final long WFB_INTERSTITIAL_INTERVAL = 3600000;

	/**
	 * Set in onCreate; every method that reads or writes settings relies on onCreate having run
	 * first.
	 */
	public SharedPreferences wfbSettings;
	
	/**
	 * These initial values hold only until onCreate calls refreshSettings, which overwrites every
	 * field here except fiveGHzSwitchOverInProgress and firstRun with the stored value or its own
	 * default, e.g. soundNotification becomes false when nothing is stored.
	 */
	public boolean persistentNotification = false;
	public boolean soundNotification = true;
	public boolean vibrateNotification = false;
	public boolean verboseLogging = false;
	public boolean prefer5Ghz = false;
	public int prefer5GhzAlgorithm = 2;
	public boolean startOnBoot = true;
	public boolean fiveGHzSwitchOverInProgress = false;
	public boolean bgReceiverEnabled = false;
	/**
	 * Set to true by refreshSettings on the first launch and never set back in this class, so it
	 * stays true for the rest of that process.
	 */
	public boolean firstRun = false;
	
	public long latestInterstitial;
	
	public String mVersionName;
	
	/**
	 * Stays -1 if the package lookup in onCreate fails.
	 */
	public int mVersionCode = -1;

    /**
     * Our Application's onCreate; Since "the entire application is created when
     * the Android system starts your application process." then we want to get
     * preference data so that they are available to Activities and Services
     */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(WiFiBandApplication.WFB_TAG, "WiFiBandApplication.onCreate: Starting application and getting default shared preferences");
		// Must be assigned before refreshSettings, which reads and writes through it.
		this.wfbSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs before mVersionCode is read, so it is still -1 here and the stored-version update
		// inside refreshSettings cannot happen on this call, since any stored code, or the default
		// 0, is not below -1.
		refreshSettings();


        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            mVersionCode = pInfo.versionCode;
            mVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
		
	}
	
    
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
     * Our means to close the application.
     * If any notifications are open, remove them.
     * Then, quit the service. And finally quit the application.
     */
    public void quit() {

    	Log.d(WiFiBandApplication.WFB_TAG, "WiFiBandApplication.quit: Removing notification, if any, before closing application");
    	// cancelAll removes every notification this app has posted, persistent ones included.
    	NotificationManager bgNotifManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    	bgNotifManager.cancelAll();
    	
    	// Resets the stored network to the same values the getters return when nothing is stored.
    	setConnectedFrequency(0);
    	setConnectedSSID("");
        
        Log.d(WiFiBandApplication.WFB_TAG, "WiFiBandApplication.quit: ending broadcast to services");
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(WiFiBandApplication.WFB_END_SERVICE_ACTION);
		this.sendBroadcast(broadcastIntent);
		
		// Also persists the disabled state, so a later refreshSettings reads bgReceiverEnabled as
		// false.
		setBackgroundReceiverEnabled(false);

    	Log.d(WiFiBandApplication.WFB_TAG, "WiFiBandApplication.quit: Closing application");
    	
    	// The commits above write synchronously, so the stored values are on disk before the
    	// process ends here.
    	android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (verboseLogging) Log.d(WFB_TAG, "WiFiBandApplication.onConfigurationChanged: Configuration changed ");
        // Rereads every setting, which also reapplies the boot receiver state.
        refreshSettings();

    }
    
    /**
     * Reloads the preferences file and refreshes our application state.
     * Returns false on the first run, true otherwise.
     */
    public boolean refreshSettings() {
        // Defaults to true only while the key has never been written, which is how a first launch
        // is detected.
        boolean firstRun = this.wfbSettings.getBoolean(WFB_FIRST_RUN, true);
        this.verboseLogging = this.wfbSettings.getBoolean(WFB_SETTING_ENABLE_LOG, false);
        boolean showSettings = false;
        
        int lastVersionCode = this.wfbSettings.getInt(WFB_VERSION, 0);
        
        if(firstRun){
        	Log.d(WFB_TAG, "WiFiBandApplication.refreshSettings: WFB_FIRT_RUN --> "+ firstRun);
        	// Once false is stored, later calls skip this branch and return true.
        	this.wfbSettings.edit().putBoolean(WFB_FIRST_RUN, false).commit();
        	this.firstRun = true;
        	showSettings=true;
        }
        
        // A missing version reads as 0; e.g. stored 61 with installed 62 stores 62, while an equal
        // or higher stored code is left alone.
        if(lastVersionCode < mVersionCode){
        	this.wfbSettings.edit().putInt(WFB_VERSION, mVersionCode).commit();
        }
        
        
        this.persistentNotification = this.wfbSettings.getBoolean(WFB_SETTING_PERSISTENT_NOTIFICATION, false);
        this.soundNotification = this.wfbSettings.getBoolean(WFB_SETTING_SOUND_NOTIFICATION, false);
        this.vibrateNotification = this.wfbSettings.getBoolean(WFB_SETTING_VIBRATE_NOTIFICATION, false);
        this.startOnBoot = this.wfbSettings.getBoolean(WFB_SETTING_START_ON_BOOT, true);
        this.prefer5Ghz = this.wfbSettings.getBoolean(WFB_SETTING_PREFER_5GHZ, false);
        // the list preference stores its value as a string
        String algoValueString = this.wfbSettings.getString(WFB_SETTING_PREFER_5GHZ_ALGORITHM, "2");
        // The stored string must be a decimal integer such as "2"; any other text makes parseInt
        // throw NumberFormatException.
        this.prefer5GhzAlgorithm = Integer.parseInt(algoValueString);
        this.bgReceiverEnabled = this.wfbSettings.getBoolean(WFB_SETTING_BG_RECEIVER_ENABLED, false);
        
        //TODO add other setting updates (for receivers, services etc) here
        updateStartOnBoot(this.startOnBoot);
        
        // Reads 0 when no time has been stored.
        this.latestInterstitial = this.wfbSettings.getLong(WFB_STORED_LATEST_INTERSTITIAL, 0);
               
        // False reports the first-run case; only the call that found WFB_FIRST_RUN unset returns
        // it.
        if (showSettings) {
        	if (verboseLogging) Log.d(WFB_TAG, "WiFiBandApplication..refreshSettings: showSettings -> "+ showSettings);
        	return false;
        } else {
        	return true;
        }

    }
    
    /**
     * Reads the raw release-notes resource as UTF-8 in 2048-char chunks until read returns -1; on
     * an IOException the text read so far is returned, possibly empty.
     */
    public String getReleaseNotes() {    	  
        InputStream inputStream = this.getResources().openRawResource(R.raw.releasenotes);

        char[] buffer = new char[2048];
        StringBuilder out = new StringBuilder();
        Reader in;
		try {
			in = new InputStreamReader(inputStream, "UTF-8");
			 for (;;) {
		          int rsz = in.read(buffer);
		          if (rsz < 0)
		            break;
		          out.append(buffer, 0, rsz);
		        }
		} catch (IOException e) {
		} finally {
			// Closing the stream releases the resource's file handle, also after an error.
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
       
        
					
        return out.toString();
    }
    
    public void setConnectedFrequency(int frequency){
		this.wfbSettings.edit().putInt(WFB_STORED_CONNECTED_FREQUENCY, frequency).commit();
	}
    
    public void setConnectedSSID(String ssid){
		this.wfbSettings.edit().putString(WFB_STORED_CONNECTED_SSID, ssid).commit();
	}
    
    public int getConnectedFrequency(){
		return this.wfbSettings.getInt(WFB_STORED_CONNECTED_FREQUENCY, 0);
	}
    
    public String getConnectedSSID(){
		return this.wfbSettings.getString(WFB_STORED_CONNECTED_SSID, "");
	}
    
    public String wifiIpAddress(int ip) {
    	byte[] ipAddress = { (byte) (ip & 0xFF), (byte) (ip >> 8 & 0xFF),
    	(byte) (ip >> 16 & 0xFF), (byte) (ip >> 24 & 0xFF) };
    	InetAddress addr;
    	try {
    	addr = InetAddress.getByAddress(ipAddress);
    	} catch (UnknownHostException e) {
    	// getByAddress throws this only for an array of illegal length, and this array always has
    	// four bytes.
    	return null;
    	}
    	return addr.getHostAddress();
    }
    
    /**
     * Dumps the buffered logcat output with timestamps into logfile_wifiband.txt in the cache
     * directory and returns the bare file name, not a path, or null if copying fails.
     */
    public String extractLogToFile() {
        String fileName = "logfile_wifiband.txt";
        File outputFile = new File(getApplicationContext().getCacheDir(),fileName);
        if(outputFile.exists()){
			outputFile.delete();
			try {
				outputFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// Passing false for owner-only makes the file readable by all users, not just this app.
    	outputFile.setReadable(true, false);
        InputStreamReader reader = null;
        FileWriter writer = null;
        try {
            // With -d, logcat prints what is buffered and exits, so the read loop ends at end of
            // stream instead of waiting for new lines.
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            reader = new InputStreamReader(process.getInputStream());
            writer = new FileWriter(outputFile);
            char[] buffer = new char[10000];
            do {
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                writer.write(buffer, 0, n);
            } while (true);

            // Nulling each stream after closing it keeps the catch block from closing it a second
            // time.
            reader.close();
            reader = null;
            writer.close();
            writer = null;
        } catch (IOException e) {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException i) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException ie) {
                }
            e.printStackTrace();
            return null;
        }
        
        return (fileName);
    }
    
    // Enables or disables the boot receiver according to the start-on-boot setting
    private void updateStartOnBoot(boolean startOnBoot) {
        ComponentName receiver = new ComponentName(getApplicationContext(), WiFiBandBootReceiver.class);
        PackageManager pm = getPackageManager();
        if(startOnBoot){
        	// DONT_KILL_APP keeps the running process alive while the component state changes.
        	pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
        	pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        
    }

    /**
     * Enables or disables the background receiver and mirrors the choice in both bgReceiverEnabled
     * and the stored setting, so a later refreshSettings reads the same value.
     */
    public void setBackgroundReceiverEnabled(boolean enable){
        ComponentName receiver = new ComponentName(getApplicationContext(), WiFiBandBackgroundReceiver.class);
        PackageManager pm = getPackageManager();
        if(enable){
        	Log.d(WFB_TAG, "WiFiBandApplication.setBackgroundReceiverEnabled: Enabling background receivers");
        	pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        	this.bgReceiverEnabled = true;
        	this.wfbSettings.edit().putBoolean(WiFiBandApplication.WFB_SETTING_BG_RECEIVER_ENABLED, true).commit();
                
	    } else {
	    	//TODO: make sure we are not using it
	    	Log.d(WFB_TAG, "WiFiBandApplication.setBackgrounReceiverEnabled: Disabling background receivers");
	        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	        this.bgReceiverEnabled = false;
	        this.wfbSettings.edit().putBoolean(WiFiBandApplication.WFB_SETTING_BG_RECEIVER_ENABLED, false).commit();
	    }
	        
	    //TODO: (in main activity) add broadcastreceiver support
    }

}
