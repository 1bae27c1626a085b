/*
 * Picks the strongest network from a list of scan results handed in by intent, and decides over
 * repeated scans whether it has been seen strongly enough and often enough to switch to.
 * onHandleIntent sorts the list with FiveGHzComparator and takes the top entry. It packs that
 * entry, and the tracked candidate read from wfbApp.wfbSettings, into two Bundles and passes both
 * to evaluateCandidates. That method updates the tracked SSID, BSSID and counter in wfbSettings,
 * so each result depends on what earlier intents stored. When it returns true, a
 * NEW_FIVE_GHZ_CANDIDATE broadcast is sent.
 */
package com.eltelor.android.wifiband.helpers;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.eltelor.android.wifiband.WiFiBandApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FiveGHzCandidate extends IntentService {

    /**
     * Set in onCreate and read by onHandleIntent, evaluateCandidates and the inner comparator for
     * the verboseLogging flag, the prefer5GhzAlgorithm threshold and the wfbSettings store.
     */
    WiFiBandApplication wfbApp;

    public FiveGHzCandidate (){
        // IntentService takes a name for its worker thread; null is passed, which only affects
        // that thread's name.
        super(null);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate(){
        // Cached before any intent is handled, since IntentService calls onHandleIntent on its
        // worker thread only after onCreate has run.
        wfbApp = (WiFiBandApplication) getApplication();
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.onHandleIntent: Extracting newCandidateArrayList from Intent Extra");
        // The extra must be a non-empty list of maps holding new_candidate_bssid,
        // new_candidate_ssid and new_candidate_signal, the last as a decimal integer string. A
        // missing extra fails in the sort, an empty list fails at get(0), and a non-numeric signal
        // throws NumberFormatException in the comparator or in parseInt.
        ArrayList<HashMap<String, String>> candidateList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("new_candidate_arraylist");

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.onHandleIntent: Sorting candidateList to choose the best one");
        // Sorts in place, highest signal first, so index 0 is the strongest entry; entries with
        // equal signal keep their order because Collections.sort is stable.
        Collections.sort(candidateList, new FiveGHzComparator("new_candidate_signal"));
        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.onHandleIntent: candidateList sorted. Let's extract the new candidate");

        /**
         * The new candidate is the one at the top of the sorted candidateList
         */
        String newCandidateBssid = candidateList.get(0).get("new_candidate_bssid");
        String newCandidateSsid = candidateList.get(0).get("new_candidate_ssid");
        int newCandidateSignal = Integer.parseInt(candidateList.get(0).get("new_candidate_signal"));

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.onHandleIntent: New candidate is: " + newCandidateSsid + ":" + newCandidateBssid + ":" + newCandidateSignal);

        Bundle newCandidateBundle = new Bundle();
        newCandidateBundle.putString("new_candidate_bssid", newCandidateBssid);
        newCandidateBundle.putString("new_candidate_ssid", newCandidateSsid);
        newCandidateBundle.putInt("new_candidate_signal", newCandidateSignal);

        // The tracked candidate persists between intents in wfbSettings; before anything is stored
        // the defaults apply and the counter starts at zero.
        String previousCandidateBssid = wfbApp.wfbSettings.getString("previous_candidate_bssid", "");
        String previousCandidateSsid = wfbApp.wfbSettings.getString("previous_candidate_ssid", "");
        int previousCandidateSignal = wfbApp.wfbSettings.getInt("previous_candidate_signal", 0);
        int previousCandidateCounter = wfbApp.wfbSettings.getInt("previous_candidate_counter", 0);

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "Previous candidate was: " + previousCandidateSsid + ":" + previousCandidateBssid + ":" + previousCandidateSignal + ":" + previousCandidateCounter);


        Bundle previousCandidateBundle = new Bundle();
        previousCandidateBundle.putString("previous_candidate_bssid", previousCandidateBssid);
        previousCandidateBundle.putString("previous_candidate_ssid", previousCandidateSsid);
        previousCandidateBundle.putInt("previous_candidate_signal", previousCandidateSignal);
        previousCandidateBundle.putInt("previous_candidate_counter", previousCandidateCounter);

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.onHandleIntent: Preparing to evaluate previous and current 5GHz candidate...");

        // Must come after the previous values are read, because evaluateCandidates overwrites the
        // same keys in wfbSettings.
        boolean newCandidate = evaluateCandidates(newCandidateBundle, previousCandidateBundle);

        if (newCandidate) {

            if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.onHandleIntent: A new candidate has been selected for 5GHz switchover. Sending NEW_FIVE_GHZ_CANDIDATE broadcast");

            // Notify receivers that a new 5GHz candidate has been selected
            Intent intentNewCandidate = new Intent();
            // The broadcast carries only the action and no extras.
            intentNewCandidate.setAction("com.example.custom.intent.action.NEW_FIVE_GHZ_CANDIDATE");
            sendBroadcast(intentNewCandidate);

        } else {
            if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.onHandleIntent: No candidate selected for 5GHz switchover");
        }

    }

    /**
     * Decides whether the switch to the preferred 5GHz network can be done.
     * It saves the best 5GHz candidate based on signal strength and number of times the candidate was verified across continuous device scans.
     *
     * @param newCandidateBundle
     * @param previousCandidateBundle
     * @return TRUE when the candidate counter reached the selected algorithm level, otherwise FALSE
     */
    private boolean evaluateCandidates(Bundle newCandidateBundle, Bundle previousCandidateBundle) {
        boolean goodCandidate = false;

        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: evaluatingCandidate for:");
        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: current candidate => " + newCandidateBundle.toString());
        if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: previous candidate => " + previousCandidateBundle.toString());

        // Three paths are keyed on how the new top entry relates to the tracked one. The level is
        // calculateSignalLevel(rssi, 4), a bucket from 0 to 3, and the same prefer5GhzAlgorithm
        // value serves both as the minimum level and as the count of strong scans needed.
        if (newCandidateBundle.getString("new_candidate_ssid").equals(previousCandidateBundle.getString("previous_candidate_ssid"))) {

            if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: current SSID:" + newCandidateBundle.getString("new_candidate_ssid") + "is the same of previous " + previousCandidateBundle.getString("previous_candidate_ssid"));

            if (newCandidateBundle.getString("new_candidate_bssid").equals(previousCandidateBundle.getString("previous_candidate_bssid"))) {

                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: current BSSID:" + newCandidateBundle.getString("new_candidate_bssid") + "is the same of previous " + previousCandidateBundle.getString("previous_candidate_bssid"));

                // Same SSID and BSSID: a strong scan adds one to the counter and a weak one
                // subtracts one. Nothing floors it, so after weak scans it can go below zero and
                // must climb back.
                if (WifiManager.calculateSignalLevel(newCandidateBundle.getInt("new_candidate_signal"), 4) >= wfbApp.prefer5GhzAlgorithm) {
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The new candidate signal level is equal or higher than selected algorigthm: " + wfbApp.prefer5GhzAlgorithm);
                    wfbApp.wfbSettings.edit().putInt("previous_candidate_counter", previousCandidateBundle.getInt("previous_candidate_counter") + 1).commit();

                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The candidate counter has been incremented. New value is: " + wfbApp.wfbSettings.getInt("previous_candidate_counter", 0));

                } else {
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The new candidate signal level is lower than selected algorigthm: " + wfbApp.prefer5GhzAlgorithm);

                    wfbApp.wfbSettings.edit().putInt("previous_candidate_counter", previousCandidateBundle.getInt("previous_candidate_counter") - 1).commit();

                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The candidate counter has been decremented. New value is: " + wfbApp.wfbSettings.getInt("previous_candidate_counter", 0));

                }

            } else {

                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: current BSSID:" + newCandidateBundle.getString("new_candidate_bssid") + "is the different from previous " + previousCandidateBundle.getString("previous_candidate_bssid"));

                // Same SSID on a new BSSID: a strong scan makes it the tracked BSSID and restarts
                // the counter at 1. A weak one changes nothing, so the old BSSID and its count
                // stay.
                if (WifiManager.calculateSignalLevel(newCandidateBundle.getInt("new_candidate_signal"), 4) >= wfbApp.prefer5GhzAlgorithm) {
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The new candidate signal level is equal or higher than selected algorigthm: " + wfbApp.prefer5GhzAlgorithm);
                    wfbApp.wfbSettings.edit().putString("previous_candidate_bssid", newCandidateBundle.getString("new_candidate_bssid")).commit();
                    wfbApp.wfbSettings.edit().putInt("previous_candidate_counter", 1).commit();

                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The candidate BSSID has been updated. New value is: " + wfbApp.wfbSettings.getString("previous_candidate_bssid", ""));

                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The candidate counter has been set to: " + wfbApp.wfbSettings.getInt("previous_candidate_counter", 0));

                } else {
                    if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The new BSSID candidate signal level is lower than selected algorigthm: " + wfbApp.prefer5GhzAlgorithm + " ...ignoring");
                }
            }

            if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: Verify if the 5GHz candidate can be used for bandwidth switchover...");

            // The counter is read back after the commits above. With prefer5GhzAlgorithm 2 and
            // level 3 on each scan, the first scan of a new SSID stores counter 1 and returns
            // false; the next scan of the same BSSID raises it to 2 and returns true. Because the
            // weak new-BSSID path leaves the count untouched, true can also come from the stored
            // count of the previously tracked BSSID.
            if (wfbApp.wfbSettings.getInt("previous_candidate_counter", 0) >= wfbApp.prefer5GhzAlgorithm) {
                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: New candidate is adequate for switchover. Returning TRUE");

                goodCandidate = true;
            } else {
                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: New candidate isn't adequate for switchover. Returning FALSE");
                goodCandidate = false;
            }

        } else if (!newCandidateBundle.getString("new_candidate_ssid").equals(previousCandidateBundle.getString("previous_candidate_ssid"))) {

            if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: current SSID:" + newCandidateBundle.getString("new_candidate_ssid") + "is the different from the previous " + previousCandidateBundle.getString("previous_candidate_ssid"));

            if (WifiManager.calculateSignalLevel(newCandidateBundle.getInt("new_candidate_signal"), 4) >= wfbApp.prefer5GhzAlgorithm) {
                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The new candidate signal level is equal or higher than selected algorigthm: " + wfbApp.prefer5GhzAlgorithm);
                wfbApp.wfbSettings.edit().putString("previous_candidate_ssid", newCandidateBundle.getString("new_candidate_ssid")).commit();
                wfbApp.wfbSettings.edit().putString("previous_candidate_bssid", newCandidateBundle.getString("new_candidate_bssid")).commit();
                wfbApp.wfbSettings.edit().putInt("previous_candidate_counter", 1).commit();

                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The candidate SSID has been updated. New value is: " + wfbApp.wfbSettings.getString("previous_candidate_ssid", ""));

                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The candidate BSSID has been updated. New value is: " + wfbApp.wfbSettings.getString("previous_candidate_bssid", ""));

                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The candidate counter has been set to: " + wfbApp.wfbSettings.getInt("previous_candidate_counter", 0));

            } else {
                if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: The new SSID:BSSID candidate signal level is lower than selected algorigthm: " + wfbApp.prefer5GhzAlgorithm + " ...ignoring");
            }

            if (wfbApp.verboseLogging) Log.d("WiFiBand", "FiveGHzCandidate.evaluateCandidates: SSID changed. New candidate isn't adequate for switchover. Returning FALSE");
            goodCandidate = false;

        }

        return goodCandidate;
    }


    /**
     * The comparator needed to sort the candidate list by signal.
     */
    public class FiveGHzComparator implements Comparator<HashMap<String, String>> {
        /**
         * The signal comparison runs only when this key contains new_candidate_signal; for any
         * other filter compare returns 0 and the sort keeps the list's order. As a non-static
         * inner class it reads the enclosing service's wfbApp.
         */
        String mFilter;

        public FiveGHzComparator(String filter){
            mFilter = filter;
        }

        public int compare(HashMap<String, String> left, HashMap<String, String> right){
            int result = 0;

            if (mFilter.contains("new_candidate_signal")){
                if (wfbApp.verboseLogging) Log.d("WiFiBand","FiveGHzCandidate.FiveGHzComparator: Comparing left " + left.get("new_candidate_signal") + " to right " + right.get("new_candidate_signal"));
                // Signals are compared as numbers, strongest first, so -9 comes before -100.
                result = Integer.valueOf(right.get("new_candidate_signal")).compareTo(Integer.valueOf(left.get("new_candidate_signal")));
            }
            return result;
        }
    }

}
