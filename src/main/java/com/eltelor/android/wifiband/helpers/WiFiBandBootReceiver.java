package com.eltelor.android.wifiband.helpers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.eltelor.android.wifiband.WiFiBandApplication;
import com.eltelor.android.wifiband.WiFiBandPreferences;

/*
 * This is a BroadcastReceiver that listen for boot completed
 */

public class WiFiBandBootReceiver extends BroadcastReceiver {

	private WiFiBandApplication wfbApp;
	
	//Avoid GC while running OnReceive until it finishes
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		//BroadcastReceiver become eligible for GC as soon as onReceive exits
		// Finished on every way out, which completes the broadcast. A direct call outside a
		// broadcast gets no result.
		PendingResult pendingResult = goAsync();
		
		// Every received intent is logged, before filtering and whatever the verboseLogging
		// setting.
		Log.d("WiFiBand",intent.toString());
		
		// Only ACTION_BOOT_COMPLETED goes further.
		if((intent.getAction() == null) || (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))){
			if(pendingResult != null) pendingResult.finish();
			return;
		}
		
		wfbApp = (WiFiBandApplication) context.getApplicationContext();
		
		if(!wfbApp.startOnBoot){
			if(pendingResult != null) pendingResult.finish();
			return;
		}
		
		if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBootReceiver.onReceive: Entering onReceive WiFiBandBootReceiver");
		
		if(wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandBootReceiver.onReceive: "+intent.getAction() );
		
		if(!wfbApp.refreshSettings()){ // false means something is null, probably because it's the first time WFB starts or because WFB was just reinstalled
			//Opens preferences to configure application
			Intent mPrefIntent = new Intent(context, WiFiBandPreferences.class);
			// Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
			mPrefIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mPrefIntent);
		}
		
		// Connection state is cleared before the service starts. The background receiver flag is
		// set only after the service start has been requested.
		wfbApp.setConnectedFrequency(0);
		wfbApp.setConnectedSSID("");
		context.startService(new Intent(context,WiFiBandService.class));
		wfbApp.setBackgroundReceiverEnabled(true);
		if(pendingResult != null) pendingResult.finish();
	}
}
