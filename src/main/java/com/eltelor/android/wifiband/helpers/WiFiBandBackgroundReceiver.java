package com.eltelor.android.wifiband.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.eltelor.android.wifiband.WiFiBandApplication;

import java.util.ArrayList;
import java.util.List;

/*
 * This is a BroadcastReceiver that will receive the ScanResult intents and
 * change them to a custom intent
 */

public class WiFiBandBackgroundReceiver extends BroadcastReceiver {
	
	private Context mContext;
	private Intent mIntent;
	private WiFiBandApplication wfbApp;
	private WifiManager wifiMan;
	
	/**
	 * Forwards three Wi-Fi system broadcasts under app-specific actions, but only once the service
	 * start has been requested.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//BroadcastReceiver become eligible for GC as soon as onReceive exits
		mContext   = context;
		mIntent    = intent;
		wfbApp = (WiFiBandApplication) mContext.getApplicationContext();
		
		// goAsync exists only from Honeycomb on, so older devices skip the call. Its result is
		// finished on every way out, which completes the broadcast.
		PendingResult pendingResult = null;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			pendingResult = goAsync();
		}
		
		// Intents with no action are dropped, and nothing is forwarded while the app's
		// bgReceiverEnabled flag is false.
		if((mIntent.getAction() == null) || (!wfbApp.bgReceiverEnabled)){
			if(pendingResult != null) pendingResult.finish();
			return;
		}
		
		Intent serviceIntent = new Intent(mContext, WiFiBandService.class);
		// startService returns null when the service cannot be found, and then nothing is
		// forwarded.
		if( mContext.startService(serviceIntent) == null){
			if(pendingResult != null) pendingResult.finish();
			return;
		}
		
		Intent broadcastInt = new Intent();
		wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// The forwarded scan results tell where the device is, so only this app's receivers get
		// them. The flag lets the broadcast reach the app even while it is in the stopped state.
		broadcastInt.setPackage(mContext.getPackageName());
		broadcastInt.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		
		if(mIntent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Receiving SCAN_RESULT_AVAILABLE_ACTION. Getting scan results...");
			List<ScanResult> scanResults = wifiMan.getScanResults();
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Setting intent actiont to: WFB_BGR_SCAN_RESULT_AVAILABLE_ACTION");
			broadcastInt.setAction("com.eltelor.custom.intent.action.SCAN_RESULT_AVAILABLE_ACTION");
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Adding scan result to intent extras...");
			broadcastInt.putParcelableArrayListExtra("wfb_bgr_scan_result", (ArrayList<? extends Parcelable>)scanResults);
		}
		if(mIntent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Receiving WIFI_STATE_CHANGED_ACTION");
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Setting new intent action to WFB_BGR_WIFI_STATE_CHANGED_ACTION");
			broadcastInt.setAction("com.eltelor.custom.intent.action.WIFI_STATE_CHANGED_ACTION");
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Adding new and previous state to new intent extra");
			// A missing extra becomes WIFI_STATE_UNKNOWN rather than 0.
			broadcastInt.putExtra("wfb_bgr_wifi_extra_new_state", mIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
			broadcastInt.putExtra("wfb_bgr_wifi_extra_previous_state", mIntent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
		}
		if(mIntent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Receiving NETWORK_STATE_CHANGED_ACTION");
			if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Setting new intent action to WFB_BGR_NETWORK_STATE_CHANGED_ACTION");
			broadcastInt.setAction("com.eltelor.custom.intent.action.NETWORK_STATE_CHANGED_ACTION");
		}
		// The three checks are separate ifs, so an action matching none of them still reaches
		// sendBroadcast with no action set.
		if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBackgroundReceiver.onReceive: Sending new intent broadcast action");
		mContext.sendBroadcast(broadcastInt);
		if(pendingResult != null) pendingResult.finish();
	}

}
