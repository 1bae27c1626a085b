package com.eltelor.android.wifiband.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.eltelor.android.wifiband.Device;
import com.eltelor.android.wifiband.WiFiBandApplication;
import com.eltelor.android.wifiband.WiFiBandPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(app);
    private final Device device = new Device(app);

    @Test
    public void bootStartsTheAppAndOpensSettingsOnFirstRun() {
        app.wfbSettings.edit().remove(WiFiBandApplication.WFB_FIRST_RUN).commit();
        app.setConnectedSSID("\"Home\"");
        app.setConnectedFrequency(2437);

        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.broadcastFinished(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        Intent settings = system.getNextStartedActivity();
        assertEquals(WiFiBandPreferences.class.getName(), settings.getComponent().getClassName());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(WiFiBandService.class.getName(), system.getNextStartedService().getComponent().getClassName());
        assertEquals("", app.getConnectedSSID());
        assertEquals(0, app.getConnectedFrequency());
        assertTrue(app.bgReceiverEnabled);
    }

    @Test
    public void bootDoesNothingWithoutStartOnBootOrForAnotherAction() {
        new WiFiBandBootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        app.startOnBoot = false;
        device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.broadcastFinished(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertNull(system.getNextStartedService());
        assertNull(system.getNextStartedActivity());
        assertEquals(false, app.bgReceiverEnabled);
    }

    @Test
    public void backgroundReceiverForwardsWhileEnabled() throws Exception {
        device.connect("Home", "aa:bb:cc:00:00:01", 2437);
        ScanResult home = Device.ap("Home", "aa:bb:cc:00:00:01", "[ESS]", -50, 2437);

        device.scan(home);
        assertNull("disabled, nothing", system.getNextStartedService());
        assertNull(device.lastBroadcast(WiFiBandApplication.WFB_BGR_SCAN_RESULT_AVAILABLE_ACTION));
        assertTrue(device.broadcastFinished(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

        app.setBackgroundReceiverEnabled(true);
        device.scan(home);
        assertEquals(WiFiBandService.class.getName(), system.getNextStartedService().getComponent().getClassName());
        Intent scan = device.lastBroadcast(WiFiBandApplication.WFB_BGR_SCAN_RESULT_AVAILABLE_ACTION);
        List<ScanResult> forwarded = scan.getParcelableArrayListExtra(WiFiBandApplication.WFB_BGR_SCAN_RESULT);
        assertEquals(new ArrayList<ScanResult>(List.of(home)), forwarded);
        assertEquals("only the app gets them", app.getPackageName(), scan.getPackage());
        assertTrue(device.broadcastFinished(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

        device.wifiState(WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_ENABLED);
        Intent state = device.lastBroadcast(WiFiBandApplication.WFB_BGR_WIFI_STATE_CHANGED_ACTION);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, state.getIntExtra(WiFiBandApplication.WFB_BGR_WIFI_EXTRA_NEW_STATE, -1));
        assertEquals(WifiManager.WIFI_STATE_ENABLING, state.getIntExtra(WiFiBandApplication.WFB_BGR_WIFI_EXTRA_PREVIOUS_STATE, -1));
    }
}
