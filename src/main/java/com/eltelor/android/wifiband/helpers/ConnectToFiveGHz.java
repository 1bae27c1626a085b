package com.eltelor.android.wifiband.helpers;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.eltelor.android.wifiband.WiFiBandApplication;

import java.util.List;

/**
 * Binds the SSID to a specific candidate BSSID (5GHz) for better performances.
 * It reads the candidate BSSID from the bundle and:
 * onPreExecute: updates the configuration of the network with the same SSID adding the BSSID of the new candidate
 * doInBackground: disconnects and reconnects WiFi
 * onPostExecute: once WiFi is reconnected removes the BSSID restoring previous functionality
 */
public class ConnectToFiveGHz extends AsyncTask<Void, Void, Void> {


    /**
     * The application context must be a WiFiBandApplication or the cast in the constructor throws.
     * Its switchover flag is set true on construction and shared with the rest of the application.
     */
    private WiFiBandApplication wfbApp;
    private String bssid;
    private String ssid;
    private WifiManager wifiMan;
    private int newNetworkId = -1;
    /**
     * Written over the candidate BSSID in onPostExecute.
     */
    private String blankBSSID = "00:00:00:00:00:00";

    /**
     * RETRIEVE INITIALIZATION PARAMETERS
     */
    public ConnectToFiveGHz(Context context, Bundle bundle) {

        /*
         * GET APPLICATION AND WIFIMANAGER
         */
        wfbApp = (WiFiBandApplication)context.getApplicationContext();
        wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        /*
         * GET CANDIDATE BSSID FOR THE SAME SSID
         */
        bssid = bundle.getString("new_candidate_bssid","");
        // Missing keys default to empty strings. An empty SSID only matches a configuration whose
        // stored SSID is two quotes.
        ssid = bundle.getString("new_candidate_ssid", "");

        /*
         * SET FIVEGHZ SWITCH OVER FLAG TO TRUE
         */
        wfbApp.fiveGHzSwitchOverInProgress = true;


        if(wfbApp.verboseLogging) {
            Log.d("WiFiBand", "ConnectToFiveGHz: initialized and SSID: "+ssid+" and BSSID "+bssid+" recovered from bundle");
        }
    }


    /**
     * UPDATE THE CONFIGURATION OF THE CURRENTLY ASSOCIATED NETWORK WITH THE BSSID OF THE NEW CANDIDATE
     */
    @Override
    protected void onPreExecute() {


        if(wifiMan.isWifiEnabled()) {

            if(wfbApp.verboseLogging) {
                Log.d("WiFiBand","ConnectToFiveGHz.onPreExecute: WiFi is enabled. Listing configured network to update the configuration of the connected one");
            }

            List<WifiConfiguration> configuredNetworks = wifiMan.getConfiguredNetworks();

            /*
             * UPDATE THE CURRENTLY ASSOCIATED NETWORK WITH THE BSSID
             */
            for(WifiConfiguration config : configuredNetworks) {

                //If it is the same SSID bind its configuration to the candidate bssid
                //all the bandwidth optimization is done binding to a specific bssid
                if(config.SSID.equals("\"" +ssid+ "\"")) {

                    if(wfbApp.verboseLogging) {
                        Log.d("WiFiBand","ConnectToFiveGHz.onPreExecute: Current configuration SSID:"+config.SSID+" == \""+ssid+"\"");
                    }

                    if(wfbApp.verboseLogging) {
                        Log.d("WiFiBand", "ConnectToFiveGHz.onPreExecute: WiFiConfiguration identified. Backup configuration and adding BSSID: "+bssid+" to configuration");
                    }

                    // Binds this configuration to the candidate, so the reconnect in
                    // doInBackground can only associate with that access point.
                    config.BSSID = bssid;

                    int result = wifiMan.updateNetwork(config);

                    if(wfbApp.verboseLogging) {
                        Log.d("WiFiBand","ConnectToFiveGHz.onPreExecute: Network configuration id: "+config.networkId+" | Update network result: "+result);
                    }

                    // updateNetwork returns the configuration's network id on success and -1 on
                    // failure.
                    if(result == config.networkId) {

                        if(wfbApp.verboseLogging) {
                            Log.d("WiFiBand", "ConnectToFiveGHz.onPreExecute: Configuration updated with BSSID: " + config.BSSID);
                        }

                        break;
                    }

                    if(wfbApp.verboseLogging) {
                        Log.d("WiFiBand", "ConnectToFiveGHz.onPreExecute: ERROR: configuration not updated. Current networkID: "+config.networkId+", result: "+result+" and configuration.BSSID="+config.BSSID);
                    }

                    break;

                }else{


                    if(wfbApp.verboseLogging) {
                        Log.d("WiFiBand","ConnectToFiveGHz.onPreExecute: Current configuration SSID:"+config.SSID+" != "+ssid);
                    }
                }
            }
        }

        super.onPreExecute();
    }

    /**
     * RECONNECT WIFI AS FAST AS POSSIBLE
     */
    @Override
    protected Void doInBackground(Void... params) {

        //Wait for association problems
        try {
            // Gives the updated configuration a second to apply before the disconnect. The waits
            // run here, off the main thread.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(wifiMan.isWifiEnabled()) {

            if(wfbApp.verboseLogging) {
                Log.d("WiFiBand","ConnectToFiveGHz.doInBackgroung: WiFi enabled. Preparing to disconnect and reconnect to the modified network");
            }

            /*
             * USE DISCONNECT AND RECONNECT INSTEAD OF wifiMan.enableNetwork
             */
            wifiMan.disconnect();

            /*
             * WAIT FOR REASSOCIATION
             */
            try {
                if(wfbApp.verboseLogging) {
                    Log.d("WiFiBand", "ConnectToFiveGHz.doInBackgroung: Disconnected. Waiting for 500ms...");
                }
                // A 500ms gap between disconnect and reconnect, so the reconnect is not issued
                // while the disconnect is still in progress.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(wfbApp.verboseLogging) {
                Log.d("WiFiBand", "ConnectToFiveGHz.doInBackgroung: Reconnecting...");
            }

            /*
             * CALL RECONNECT
             */
            wifiMan.reconnect();

            /*
             * WAIT FOR COMPLETE ASSOCIATION
             */
            try {
                if(wfbApp.verboseLogging) {
                    Log.d("WiFiBand", "ConnectToFiveGHz.doInBackgroung: waiting 500ms for complete connection...");

                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //Wait for association problems
            try {
                if(wfbApp.verboseLogging) {
                    Log.d("WiFiBand", "ConnectToFiveGHz.doInBackgroung: Waiting 1s for association to complete before removing networkId:" + newNetworkId + " configuration");
                }
                // onPostExecute runs after this returns, so the BSSID is cleared about 1.5s after
                // reconnect was called.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        return null;
    }


    /**
     * WHEN THE RECONNECTION IS DONE THE CANDIDATE BSSID WILL BE REMOVED FROM THE CONFIGURATION
     * AND THE SWITCHOVER FLAG WILL BE SET TO FALSE
     */
    @Override
    protected void onPostExecute(Void aVoid) {


        if(wifiMan.isWifiEnabled()) {

            if(wfbApp.verboseLogging) {
                Log.d("WiFiBand", "ConnectToFiveGHz.onPostExecute: WiFi enabled and procedure to switchover executed...");
            }

            /*
             * FIND THE NEW CONFIGURED NETWORK AND REMOVE THE BSSID
             */
            List<WifiConfiguration> configuredNetworks = wifiMan.getConfiguredNetworks();

            for(WifiConfiguration config : configuredNetworks) {

                //Find the new network and remove the bssid --> android will choose the best one
                if(config.SSID.equals("\""+ssid+"\"")) {

                    if (wfbApp.verboseLogging) {
                        Log.d("WiFiBand","ConnectToFiveGHz.onPostExecute: Updating "+config.SSID+" removing BSSID "+config.BSSID);
                    }

                    // Overwrites the candidate BSSID so the configuration is no longer tied to one
                    // access point. The current connection is not dropped, so it stays on the
                    // candidate until the next association.
                    config.BSSID = blankBSSID;

                    int result = wifiMan.updateNetwork(config);

                    if (result == config.networkId) {
                        Log.d("WiFiBand", "ConnectToFiveGHz.onPostExecute: Configuration updated");
                        if (wfbApp.verboseLogging) {
                            Log.d("WiFiBand", config.toString());
                        }
                    } else {
                        Log.d("WiFiBand", "ConnectToFiveGHz.onPostExecute: ERROR: Configuration not updated");
                        if (wfbApp.verboseLogging) {
                            Log.d("WiFiBand", config.toString());
                        }
                    }

                    break;
                }
            }

            if (wfbApp.verboseLogging) {
                Log.d("WiFiBand", "ConnectToFiveGHz.onPostExecute: Bandwidth switchover completed");
            }

            //Save the configuration
            wifiMan.saveConfiguration();

            /*
             * SET FLAG TO FALSE
             */
            if (wfbApp.verboseLogging) {
                Log.d("WiFiBand", "ConnectToFiveGHz.onPostExecute: Resetting switchover status");
            }
        }

        // This is the only place the flag is cleared, also when WiFi was switched off meanwhile,
        // so a later candidate can start a new switchover.
        wfbApp.fiveGHzSwitchOverInProgress = false;
        super.onPostExecute(aVoid);
    }
}
