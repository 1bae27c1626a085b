package com.eltelor.android.wifiband.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.eltelor.android.wifiband.Device;
import com.eltelor.android.wifiband.WiFiBandApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FiveGHzTest {

    private static final String NEW_CANDIDATE = "com.example.custom.intent.action.NEW_FIVE_GHZ_CANDIDATE";
    private static final ScanResult HOME_24 = Device.ap("Home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437);
    private static final ScanResult HOME_5 = Device.ap("Home", "aa:bb:cc:00:00:05", "[WPA2-PSK-CCMP][ESS]", -40, 5180);
    private static final ScanResult FAR_5 = Device.ap("Home", "aa:bb:cc:00:00:07", "[WPA2-PSK-CCMP][ESS]", -100, 5745);

    private final WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();
    private final Device device = new Device(app);
    private final WifiManager wifiMan = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void connectOn24GHz() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        app.wfbSettings.edit().putString("AABBCC", "Acme Networks")
                .putBoolean(WiFiBandApplication.WFB_SETTING_PREFER_5GHZ, true).commit();
        app.refreshSettings();
        device.connect("Home", HOME_24.BSSID, HOME_24.frequency);
        app.startService(new Intent(app, WiFiBandService.class));
        device.runStartedServices();
    }

    private void scanAndRun(ScanResult... results) throws Exception {
        device.scan(results);
        background.runAll();
        device.runStartedServices();
    }

    private boolean broadcastSent() {
        return device.lastBroadcast(NEW_CANDIDATE) != null;
    }

    @Test
    public void strongSameNetworkOn5GHzMovesTheConnection() throws Exception {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int networkId = wifiMan.addNetwork(home);

        scanAndRun(HOME_24, FAR_5, HOME_5);
        assertEquals(1, app.wfbSettings.getInt(WiFiBandApplication.PREVIOUS_CANDIDATE_COUNTER, 0));
        assertFalse(broadcastSent());

        scanAndRun(HOME_24, FAR_5, HOME_5);
        assertTrue(broadcastSent());
        assertTrue(app.fiveGHzSwitchOverInProgress);
        assertEquals(HOME_5.BSSID, wifiMan.getConfiguredNetworks().get(0).BSSID);

        background.runAll();
        Device.idle();
        assertEquals(networkId, wifiMan.getConfiguredNetworks().get(0).networkId);
        assertEquals("00:00:00:00:00:00", wifiMan.getConfiguredNetworks().get(0).BSSID);
        assertTrue(shadowOf(wifiMan).wasConfigurationSaved());
        assertFalse(app.fiveGHzSwitchOverInProgress);
    }

    @Test
    public void noCandidateWithPreferenceOffOrAlreadyOn5GHz() throws Exception {
        app.prefer5Ghz = false;
        scanAndRun(HOME_24, HOME_5);
        app.prefer5Ghz = true;
        device.connect("Home", HOME_5.BSSID, HOME_5.frequency);
        scanAndRun(HOME_24, HOME_5);
        assertEquals("", app.wfbSettings.getString(WiFiBandApplication.PREVIOUS_CANDIDATE_SSID, ""));
    }

    /** One scan's same-SSID 5 GHz results, as the service hands them to FiveGHzCandidate. */
    private void evaluate(String ssid, String bssid, int level) {
        HashMap<String, String> candidate = new HashMap<String, String>();
        candidate.put(WiFiBandApplication.NEW_CANDIDATE_SSID, ssid);
        candidate.put(WiFiBandApplication.NEW_CANDIDATE_BSSID, bssid);
        candidate.put(WiFiBandApplication.NEW_CANDIDATE_SIGNAL, String.valueOf(level));
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.add(candidate);
        // Robolectric's device gives every RSSI one level: set it as a phone would for this one.
        ShadowWifiManager.setSignalLevelInPercent(Math.max(0f, Math.min(1f, (level + 100) / 45f)));
        Intent intent = new Intent(app, FiveGHzCandidate.class).putExtra(WiFiBandApplication.NEW_CANDIDATE_ARRAYLIST, list);
        Robolectric.buildIntentService(FiveGHzCandidate.class, intent).create().handleIntent();
    }

    private void assertCandidate(String ssid, String bssid, int counter) {
        assertEquals(ssid, app.wfbSettings.getString(WiFiBandApplication.PREVIOUS_CANDIDATE_SSID, ""));
        assertEquals(bssid, app.wfbSettings.getString(WiFiBandApplication.PREVIOUS_CANDIDATE_BSSID, ""));
        assertEquals(counter, app.wfbSettings.getInt(WiFiBandApplication.PREVIOUS_CANDIDATE_COUNTER, 0));
    }

    @Test
    public void candidateCountingRules() {
        app.prefer5GhzAlgorithm = 1;
        evaluate("Home", "aa:bb:cc:00:00:05", -40);
        assertCandidate("Home", "aa:bb:cc:00:00:05", 1);
        assertFalse("a new network never switches at once", broadcastSent());

        app.prefer5GhzAlgorithm = 2;
        evaluate("Home", "aa:bb:cc:00:00:05", -95);
        assertCandidate("Home", "aa:bb:cc:00:00:05", 0);
        evaluate("Home", "aa:bb:cc:00:00:05", -95);
        assertCandidate("Home", "aa:bb:cc:00:00:05", -1);

        evaluate("Home", "aa:bb:cc:00:00:06", -95);
        assertCandidate("Home", "aa:bb:cc:00:00:05", -1);
        evaluate("Home", "aa:bb:cc:00:00:06", -40);
        assertCandidate("Home", "aa:bb:cc:00:00:06", 1);
        assertFalse(broadcastSent());
    }
}
