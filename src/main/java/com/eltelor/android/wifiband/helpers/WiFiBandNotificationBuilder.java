/*
 * Turns a Bundle of connection details into the app's status notification. The extras constructor
 * reads frequency, SSID, IP address and BSSID under fixed keys, picks a 2.4 GHz or 5 GHz icon and
 * text from the frequency, and makes the notification ongoing when the application's
 * persistentNotification flag is set.
 */
package com.eltelor.android.wifiband.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.eltelor.android.wifiband.R;
import com.eltelor.android.wifiband.WiFiBandApplication;

public class WiFiBandNotificationBuilder extends NotificationCompat.Builder {

	/**
	 * Keys the extras Bundle must use; a missing int reads as 0 and a missing string as null.
	 */
	private static final String WFB_CONNECTED_FREQUENCY   = "connected_frequency";
	private static final String WFB_CONNECTED_SSID        = "connected_ssid";
	private static final String WFB_CONNECTED_IPADDRESS   = "connected_ipaddress";
	private static final String WFB_CONNECTED_BSSID       = "connected_bssid";
	
	private WiFiBandApplication wfbApp;
	
	String mSSID;
	int mFrequency;
	String mIpAddress;
	String mBSSID;
	
	public WiFiBandNotificationBuilder(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	public WiFiBandNotificationBuilder(Context context, PendingIntent mainIntent, Bundle extras){
		super(context);
		
		wfbApp = (WiFiBandApplication) context.getApplicationContext();
		mFrequency = extras.getInt(WFB_CONNECTED_FREQUENCY);
		mSSID = extras.getString(WFB_CONNECTED_SSID);
		mIpAddress = extras.getString(WFB_CONNECTED_IPADDRESS);
		mBSSID = extras.getString(WFB_CONNECTED_BSSID);
		
		//Notification builder
		setContentTitle(context.getResources().getString(R.string.app_name));
		
		// Tests the MHz value's leading digits, so 2437 gives "2437" and the 2.4GHz branch. Both
		// 5180 and a missing frequency (0) fall to 5GHz.
		if(String.valueOf(mFrequency).startsWith("24")){
			setSmallIcon(R.drawable.ic_24ghz);
			setContentText(mSSID+" (2.4GHz)");
		} else{
			setSmallIcon(R.drawable.ic_5ghz);
			setContentText(mSSID+" (5GHz)");
		}
		setSubText("IP: "+mIpAddress);
		setTicker(mSSID);
		/*
		 * If "ongoing" is false, the notification can be dismissed (by the user)
		 */
		setOngoing(wfbApp.persistentNotification);
		setContentIntent(mainIntent);
	}
	
}
