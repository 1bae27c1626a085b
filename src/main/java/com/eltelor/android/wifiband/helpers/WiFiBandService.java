/*
 * Watches Wi-Fi through a single receiver that the service registers at run time, so it can track
 * the current access point, flag 5 GHz alternatives and keep a status notification in step. The
 * receiver handles scan results, Wi-Fi state changes and two app-defined actions, one ending the
 * process and one starting a switch to a stored 5 GHz candidate. On scan results it records the
 * connected frequency, BSSID, SSID and IP address, caches vendor names per address prefix, and
 * collects 5 GHz access points sharing the connected SSID. It compares its values with those kept
 * on the application object to decide when to notify. The isReceiverRegistered flag is shared by
 * start, unbind, rebind and destroy so the receiver is registered at most once at a time.
 */
package com.eltelor.android.wifiband.helpers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltelor.android.wifiband.WiFiBandApplication;
import com.eltelor.android.wifiband.WiFiBandDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the receiver and its filter across lifecycle callbacks; registerScanReceiver uses both
 * fields, and onStartCommand is the only place they are built.
 */
public class WiFiBandService extends Service {

    private WiFiBandApplication wfbApp;
    private IntentFilter filter;
    /**
     * Keeps registration and unregistration paired; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so every unregister path
     * checks and clears this first.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Base of the vendor lookup request; the full BSSID of a scan result is appended to it before
     * fetching.
     */
    private static final String WFB_MACVENDORLOOKUP_URL = "http://macvendors.co/api/";
    private FirebaseAnalytics mFirebaseAnalytics;
    private ServiceScanReceiver receiver;
    /**
     * The same binder instance is returned to every client, so all clients reach this one service
     * object.
     */
    private final IBinder mBinder = new MyBinder();
    /**
     * Written by the scan loop and by FetchMacVendorLookup.onPostExecute, so each holds only the
     * value of whichever access point was processed last.
     */
    String mAPVendorID, mAPVendorName;

    /**
     * Builds the filter and receiver on the first start only. START_STICKY asks the system to
     * recreate the service after it is killed, and this method runs again then; the intent is
     * never read here.
     */
    public int onStartCommand(Intent intent, int flags, int serviceID) {
        wfbApp = (WiFiBandApplication)getApplication();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Analytics collection is switched on again at every start, including starts that return
        // early below.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Every startService call, such as the background receiver's on each Wi-Fi broadcast,
        // comes here again: the scan receiver is registered only once.
        if (isReceiverRegistered) {
            return START_STICKY;
        }
        // A fresh receiver is created whenever the flag is false, including a start after onUnbind
        // dropped the earlier registration.
        receiver = new ServiceScanReceiver();
        filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Wi-Fi state changes are listened for so the stored connection values can be cleared when
        // the radio goes down or comes up.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // We create a custom INTENT in order to allow onReceive() to communicate directly from outside this class
        filter.addAction(WiFiBandApplication.WFB_END_SERVICE_ACTION);
        // App-defined action that asks the receiver to connect to the 5 GHz candidate stored in
        // the settings.
        filter.addAction("com.example.custom.intent.action.NEW_FIVE_GHZ_CANDIDATE");

        // The flag is set only after registration, so an exception during registration leaves it
        // false.
        registerScanReceiver();
        isReceiverRegistered = true;
        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onStartCommand: Returning START_STICKY");
        return START_STICKY;
    }   // onStartCommand


    @Override
    public IBinder onBind(Intent intent) {
        // The receiver is not registered here; registration comes from onStartCommand or from
        // onRebind.
        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onBind: onBind has been triggered");
        return mBinder;

    }   // onBind

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // onUnbind may already have unregistered the receiver, hence the check.
        if (isReceiverRegistered) {
            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onDestroy: Unregistering scan receiver.");
            unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onDestroy: Calling super.onDestroy()...");
        super.onDestroy();

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onDestroy: Service has been terminated");
    }

    @Override
    public boolean onUnbind (Intent intent) {
        if (isReceiverRegistered) {
            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onUnbind: Unregistering scan receiver.");
            unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onUnbind: unbinding service");
        // true asks for onRebind when a client binds again, which registers the receiver again.
        return true;
    }

    /**
     * Re-registers the existing receiver and filter objects instead of building new ones as
     * onStartCommand does.
     */
    @Override
    public void onRebind(Intent intent) {
        if (!isReceiverRegistered) {
            registerScanReceiver();
            isReceiverRegistered = true;
        }
        super.onRebind(intent);
    }

    /**
     * From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED stops other apps from
     * delivering the two app-defined actions, while system Wi-Fi broadcasts still arrive.
     */
    private void registerScanReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Inner rather than static, so it can call startService, startForeground, stopForeground and
     * stopSelf on the enclosing service. Its own fields hold the connection as last seen, and the
     * application object holds the values last notified.
     */
    public class ServiceScanReceiver extends BroadcastReceiver {
        private static final String WFB_CONNECTED_FREQUENCY = "connected_frequency";
        private static final String WFB_CONNECTED_SSID = "connected_ssid";
        private static final String WFB_CONNECTED_BSSID = "connected_bssid";
        private static final String WFB_CONNECTED_IPADDRESS = "connected_ipaddress";
        WifiManager wifiMan;
        WifiInfo wifiInf;
        NetworkInfo netInf = null;
        /**
         * Used only by FetchMacVendorLookup to download and parse the vendor lookup response.
         */
        JSONParser mJSONParser = new JSONParser();

        /**
         * Frequency in MHz taken from ScanResult.frequency, for example 2437 or 5180; 0 marks no
         * connection.
         */
        private int connectedFrequency;
        private String connectedBSSID;
        private String connectedSSID;
        private String connectedIPAddress;

        @SuppressLint("NewApi")
        public void onReceive(final Context c, final Intent intent) {
            // The result is finished when onReceive returns, which completes the broadcast.
            PendingResult pendingResult = null;
            // goAsync exists from API 11; on older versions pendingResult stays null and the final
            // finish call is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pendingResult = this.goAsync();
            }
            // Overwrites the service's wfbApp field with the application taken from the receiver's
            // context.
            wfbApp = (WiFiBandApplication)c.getApplicationContext();
            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Entering onReceive WiFiScanReceiver");
            wifiMan = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: " + intent.getAction());

            // The app's end-service action terminates the whole process.
            if (intent.getAction() == WiFiBandApplication.WFB_END_SERVICE_ACTION) {
                android.os.Process.killProcess(android.os.Process.myPid());
                stopSelf();
            }

            if (intent.getAction() == "com.example.custom.intent.action.NEW_FIVE_GHZ_CANDIDATE") {
                // Skipped while the application flag says a switch is running, so repeated
                // broadcasts do not start overlapping connection tasks.
                if (!wfbApp.fiveGHzSwitchOverInProgress) {
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: " + "WFB_NEW_FIVE_GHZ_CANDIDATE broadcast received. Preparing to switch to 5GHz radio");

                    Bundle fiveGHzParams = new Bundle();
                    // Reads the candidate from settings keys; with nothing stored both values
                    // default to an empty string.
                    fiveGHzParams.putString("new_candidate_bssid", wfbApp.wfbSettings.getString("previous_candidate_bssid", ""));
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: " + "fiveGHzParmas NEW_CANDIDATE_BSSID =>  " + wfbApp.wfbSettings.getString("previous_candidate_bssid", ""));
                    fiveGHzParams.putString("new_candidate_ssid", wfbApp.wfbSettings.getString("previous_candidate_ssid", ""));
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: " + "fiveGHzParmas NEW_CANDIDATE_SSID =>  " + wfbApp.wfbSettings.getString("previous_candidate_ssid", ""));
                    ConnectToFiveGHz connectToFiveGHz = new ConnectToFiveGHz(c, fiveGHzParams);
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Preparing to execute ConnectToFiveGHz");
                    connectToFiveGHz.execute();
                }
                else if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: 5GHz switchover already in progress");
            }

            if (intent.getAction() == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                int previousWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Previous state: " + previousWifiState + " New state: " + wifiState );
                // Only a real transition is handled; when the extras are missing, both default to
                // WIFI_STATE_UNKNOWN and the switch is skipped.
                if (previousWifiState != wifiState) {
                    switch (wifiState) {
                        // DISABLING, ENABLING and DISABLED clear the local values and also reset
                        // the application frequency when the notification is persistent.
                        case WifiManager.WIFI_STATE_DISABLING:
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: WifiManager.WIFI_STATE_DISABLING");
                            setConnectedBSSID("");
                            setConnectedSSID("");
                            setConnectedFrequency(0);
                            if (wfbApp.persistentNotification)
                                wfbApp.setConnectedFrequency(0);
                            break;
                        // Only DISABLED and UNKNOWN remove the notification; WIFI_STATE_ENABLED
                        // falls to the default branch and changes nothing.
                        case WifiManager.WIFI_STATE_DISABLED:
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: WifiManager.WIFI_STATE_DISABLED");
                            setConnectedBSSID("");
                            setConnectedSSID("");
                            setConnectedFrequency(0);
                            if (wfbApp.persistentNotification)
                                wfbApp.setConnectedFrequency(0);
                            notificationDismiss(c);
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: WifiManager.WIFI_STATE_ENABLING");
                            setConnectedBSSID("");
                            setConnectedSSID("");
                            setConnectedFrequency(0);
                            if (wfbApp.persistentNotification)
                                wfbApp.setConnectedFrequency(0);
                            break;
                        // Unlike the other cases, UNKNOWN leaves the application frequency
                        // untouched.
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: WifiManager.WIFI_STATE_UNKNOWN");
                            setConnectedBSSID("");
                            setConnectedSSID("");
                            setConnectedFrequency(0);
                            notificationDismiss(c);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Set when the band or SSID differs from the values stored on the application object.
            boolean notify = false;
            ConnectivityManager cMan = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                String mBSSID = "";
                String mSSID = "";
                // Both strings stay empty unless the supplicant has finished association, so the
                // BSSID match below then finds nothing.
                if (wifiMan.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED)) {
                    mBSSID = wifiMan.getConnectionInfo().getBSSID();
                    mSSID = wifiMan.getConnectionInfo().getSSID();
                    if (mSSID != null) {
                        // Strips the double quotes Android puts around UTF-8 SSIDs, so a reported
                        // "Home" in quotes becomes Home and can equal ScanResult.SSID.
                        mSSID = mSSID.replaceAll("^\"|\"$", "");

                    }
                }
                if (intent.getAction() == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
                        && wifiMan.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED)
                        && mSSID != null) {
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Entering Scan result section and trying to get list of wifi network");

                    List<ScanResult> wifiList = wifiMan.getScanResults();
                    if (wifiList.size() != 0) {
                        // The loop walks the scan list from last entry to first.
                        int count = wifiList.size() - 1;
                        ArrayList<HashMap<String, String>> fiveGHzArrayList =
                                new ArrayList<HashMap<String, String>>();
                        boolean fiveGHzFound = false;
                        for (int index = count; index >= 0; index--) {

                            // Only the connected access point updates the stored details; the SSID
                            // is stored as WifiInfo reports it, quotes included, unlike mSSID.
                            if ((mBSSID.equalsIgnoreCase(wifiList.get(index).BSSID))) {
                                setConnectedFrequency(wifiList.get(index).frequency);
                                setConnectedBSSID(wifiList.get(index).BSSID);
                                setConnectedSSID(String.valueOf(wifiMan.getConnectionInfo().getSSID()));
                                setConnectedIPAddress(String.valueOf(wfbApp.wifiIpAddress(wifiMan.getConnectionInfo().getIpAddress())));

                            }
                            // Vendor key is the first three address bytes without colons,
                            // uppercased: 00:1a:2b:3c:4d:5e gives 001A2B.
                            mAPVendorID = wifiList.get(index).BSSID.substring(0,8).replace(":","").toUpperCase();
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "mApVendorID ==> " + mAPVendorID);
                            // Vendor names are cached in settings under that key; an empty default
                            // means the prefix has not been looked up yet.
                            mAPVendorName = wfbApp.wfbSettings.getString(mAPVendorID, "");
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "mApVendorID - mApVendorName ==> " + mAPVendorID + " - " + mAPVendorName);
                            // A request starts only for an uncached prefix while a network is
                            // connected; several scan entries with the same uncached prefix each
                            // start one.
                            if (mAPVendorName == "" && cMan.getActiveNetworkInfo() != null && cMan.getActiveNetworkInfo().isAvailable() && cMan.getActiveNetworkInfo().isConnected()) {
                                if (wfbApp.verboseLogging) Log.d("WiFiBand", "Local mAPVendorName is empty, call async task to fetch from the network...");

                                new FetchMacVendorLookup().execute(WFB_MACVENDORLOOKUP_URL + wifiList.get(index).BSSID);
                            } else if (wfbApp.verboseLogging) Log.d("WiFiBand", "Local mAPVendorName contains a value " + mAPVendorName + " for mApVendorID " + mAPVendorID);

                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: mSsid=" + mSSID + " | scanResultSSDI=" + wifiList.get(index).SSID);
                            // A candidate shares the connected SSID and has a frequency whose
                            // digits begin with 5: 5180 qualifies, 2437 does not.
                            if ((mSSID.equals(wifiList.get(index).SSID)) &&
                                    (String.valueOf(wifiList.get(index).frequency).startsWith("5"))) {
                                HashMap<String,String> new_candidate = new HashMap<String, String>();
                                if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Pushing 5GHz candidate " + wifiList.get(index).BSSID + " in HashMap");
                                new_candidate.put("new_candidate_ssid", wifiList.get(index).SSID);
                                new_candidate.put("new_candidate_bssid", wifiList.get(index).BSSID);
                                // Signal level in dBm, kept as text because the map holds strings
                                // only.
                                new_candidate.put("new_candidate_signal", String.valueOf(wifiList.get(index).level));
                                fiveGHzArrayList.add(new_candidate);
                                if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Added " + new_candidate.toString() + " to fiveGHzArraylist");
                                if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: fiveGHzArraylist now contains " + fiveGHzArrayList.toString());
                                fiveGHzFound = true;
                            }

                        } // for
                        // Starts the FiveGHzCandidate service from a background thread with the
                        // list of candidates as an extra.
                        AsyncTask<Intent, Void, Void> computeCandidate = new AsyncTask<Intent, Void, Void>() {
                            @Override
                            protected Void doInBackground(Intent... params) {
                                if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive.computeCandidate: " + "Going Async to perform FiveGHzCandidate procedures");
                                startService(params[0]);
                                return null;
                            }
                        };
                        // Candidate computation runs only if prefer5Ghz is on, the frequency
                        // begins with 24 (such as 2412 or 2437) and a candidate was found; a
                        // frequency of 0 never qualifies.
                        if (!wfbApp.prefer5Ghz || !String.valueOf(getConnectedFrequency()).startsWith("24") || !fiveGHzFound) {
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: prefer5GHz is false or we are already connected to 5GHz radio... skipping candidate computation");
                        } else {
                            Intent fiveGHzCandidate = new Intent(getApplicationContext(), FiveGHzCandidate.class);
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Adding fiveGHzArrayList to extra before starting FiveGHzCandidate...");
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: fiveGHzArrayList ==> " + fiveGHzArrayList.toString());
                            // An ArrayList of HashMaps is Serializable, so it travels as an intent
                            // extra.
                            fiveGHzCandidate.putExtra("new_candidate_arraylist", fiveGHzArrayList );
                            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Preparing to execute computeCandidate()");
                            computeCandidate.execute(fiveGHzCandidate);
                        }
                    } // if wifiList.size != 0

                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Previous BAND: " + String.valueOf(wfbApp.getConnectedFrequency()).substring(0,1) + " - Current BAND: " + String.valueOf(getConnectedFrequency()).substring(0,1));
                    // Compares only the first digit: stored 2437 against current 5180 gives 2
                    // against 5 and notifies, and stored 0 against 2437 also notifies. Storing the
                    // new frequency stops the next scan on the same band from notifying again.
                    if (!String.valueOf(wfbApp.getConnectedFrequency()).substring(0,1).equals(String.valueOf(getConnectedFrequency()).substring(0,1))) {
                        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: A new notification has to be triggered because the connected radio band changed");
                        wfbApp.setConnectedFrequency(getConnectedFrequency());
                        notify = true;
                    }
                    // Check SSID has changed in case we moved from one AP/Ext to another without changing the frequency
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: Previous SSID: " + wfbApp.getConnectedSSID() + " - Current SSID: " + getConnectedSSID());
                    // The SSID comparison catches moving to another network on the same band.
                    if (!wfbApp.getConnectedSSID().equals(getConnectedSSID())) {
                        if (wfbApp.verboseLogging) Log.d("WiFiBand","WiFiBandService.onReceive: A new notification has to be triggered because the connected radio SSID changed");
                        wfbApp.setConnectedSSID(getConnectedSSID());
                        notify = true;
                    }

                    // Refreshed so the notification shows the SSID as the connection currently
                    // reports it.
                    wifiInf = wifiMan.getConnectionInfo();
                    if (notify) {
                        // FLAG_UPDATE_CURRENT reuses the pending intent with this request code and
                        // opens the details screen on tap.
                        PendingIntent pendingIntent = PendingIntent.getActivity(c, 123456789,
                                new Intent(c.getApplicationContext(), WiFiBandDetails.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.onReceive: " + pendingIntent.toString());

                        Bundle connectedNetworkDetails = new Bundle();

                        // The bundle passes the stored frequency, BSSID and IP address plus the
                        // live SSID to the notification builder.
                        connectedNetworkDetails.putInt(WFB_CONNECTED_FREQUENCY, getConnectedFrequency());
                        connectedNetworkDetails.putString(WFB_CONNECTED_SSID, wifiInf.getSSID());
                        connectedNetworkDetails.putString(WFB_CONNECTED_BSSID, getConnectedBSSID());
                        connectedNetworkDetails.putString(WFB_CONNECTED_IPADDRESS, getConnectedIPAddress());

                        Notification notification = new WiFiBandNotificationBuilder(c, pendingIntent, connectedNetworkDetails).build();

                        // Sound and vibration are OR-ed into the notification defaults according
                        // to the user's settings.
                        if (wfbApp.soundNotification) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                        if (wfbApp.vibrateNotification) {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }

                        notificationBuild(notification, c);
                    }//if notify
                }//if action
            }// if networkinfo detailstate
            else {
                // We're not connected to a wireless network so we want to remove notification if present
                notificationDismiss(c);
                setConnectedBSSID("");
                setConnectedFrequency(0);
                setConnectedSSID("");
                wfbApp.setConnectedFrequency(0);
                wfbApp.setConnectedSSID("");
            }//else
            // Completes the broadcast after all synchronous work; the tasks started above keep
            // running after this.
            if (pendingResult != null) pendingResult.finish();
        }//onReceive

        /**
         * Returns the MHz value from the last matching scan entry, or 0 after a reset.
         */
        public int getConnectedFrequency() {
            return connectedFrequency;
        }

        private void setConnectedFrequency(int connectedFrequency) {
            if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.setConnectedFrequency: invoked with param " + connectedFrequency);
            this.connectedFrequency = connectedFrequency;
        }

        public String getConnectedBSSID() {
            return connectedBSSID;
        }

        /**
         * Set to an empty string on resets rather than null.
         */
        public void setConnectedBSSID(String connectedBSSID) {
            this.connectedBSSID = connectedBSSID;
        }

        public String getConnectedSSID() {
            return connectedSSID;
        }

        /**
         * Holds the quoted SSID from WifiInfo after a scan match and an empty string after a
         * reset.
         */
        public void setConnectedSSID(String connectedSSID) {
            this.connectedSSID = connectedSSID;
        }

        /**
         * Stores the text that wfbApp.wifiIpAddress produces from the integer IP of the
         * connection.
         */
        public void setConnectedIPAddress(String connectedIPAddress) {this.connectedIPAddress = connectedIPAddress;}

        public String getConnectedIPAddress() {return connectedIPAddress;}

        /**
         * Id 1 is shared by notify, startForeground and cancel, so every post replaces the same
         * notification. With persistence on, the service runs in the foreground holding it.
         */
        private void notificationBuild(Notification n, Context c) {
            NotificationManager notMan = getNotificationManager(c);
            notMan.notify(1, n);
            if (wfbApp.persistentNotification) {
                startForeground(1, n);
            }
        }//notificationBuild

        /**
         * stopForeground(true) also removes the notification; cancel then covers the case where
         * the service was not in the foreground.
         */
        private void notificationDismiss(Context c) {
            NotificationManager notMan = getNotificationManager(c);
            if (wfbApp.persistentNotification) {
                stopForeground(true);
            }
            notMan.cancel(1);
        }

        /**
         * Looks up the system notification service through the given context each time.
         */
        private NotificationManager getNotificationManager(Context c) {
            return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        /**
         * Downloads the lookup result in the background and caches it in settings on the main
         * thread. The response must contain a result object with company and start_hex, for
         * example 001A2B followed by more digits, which yields the key 001A2B, matching the scan
         * loop's format.
         */
        private class FetchMacVendorLookup extends AsyncTask<String, Void, JSONObject> {
            @Override
            protected JSONObject doInBackground(String... urls) {
                return mJSONParser.getJSONObjFromUrl(urls[0]);
            }

            @Override
            protected void onPostExecute(JSONObject apVendorInfo) {
                super.onPostExecute(apVendorInfo);
                // A null result from the parser caches nothing, so the next scan requests the same
                // prefix again.
                if (apVendorInfo != null) {
                    Log.d("JSONObject", apVendorInfo.toString());
                    try {
                        JSONObject result_jsonObject = apVendorInfo.getJSONObject("result");
                        mAPVendorName = result_jsonObject.getString("company");
                        mAPVendorID = result_jsonObject.getString("start_hex").substring(0,6);
                        mAPVendorID = mAPVendorID.toUpperCase();
                        if (wfbApp.verboseLogging) Log.d("WiFiBand", "WiFiBandService.asyncTask.fetchVendorLookup mAPVendorID-mAPVendorName = " + mAPVendorID + "-" + mAPVendorName);
                        // commit writes synchronously on the main thread before the next scan
                        // reads the cache.
                        wfbApp.wfbSettings.edit().putString(mAPVendorID, mAPVendorName).commit();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Hands clients in the same process the service instance itself.
     */
    public class MyBinder extends Binder {
        public WiFiBandService getService() {
            return WiFiBandService.this;
        }
    }
}
