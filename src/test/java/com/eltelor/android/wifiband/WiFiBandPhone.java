package com.eltelor.android.wifiband;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a phone would, under Robolectric, and prints the rows of its main screen.
 * It plays the device's part only: a connected Wi-Fi, made-up scan results and the system's
 * broadcasts and service starts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiBandPhone {

    private static final ScanResult[] SCAN = {
            Device.ap("Home", "d0:37:45:12:34:56", "[WPA2-PSK-CCMP][ESS]", -48, 2437),
            Device.ap("Home", "d0:37:45:12:34:57", "[WPA2-PSK-CCMP][ESS]", -55, 5180),
            Device.ap("Neighbour", "38:94:ed:ab:cd:ef", "[WPA2-PSK-CCMP][ESS]", -71, 2462),
            Device.ap("CoffeeShop", "74:83:c2:01:02:03", "[ESS]", -83, 5745),
    };

    @Test
    public void start() throws Exception {
        WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();
        // The app's background work runs in order on this thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Device device = new Device(app);
        device.connect("Home", SCAN[0].BSSID, SCAN[0].frequency);

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WiFiBandDetails.class);
        WiFiBandDetails screen = Robolectric.buildActivity(WiFiBandDetails.class, home).setup().get();
        device.runStartedServices();
        // Two scans: the first one's vendor lookups show in the second one's rows.
        for (int i = 0; i < 2; i++) {
            device.scan(SCAN);
            device.runStartedServices();
        }

        ListAdapter rows = screen.getListAdapter();
        System.out.println("WiFiBand main screen, " + rows.getCount() + " access points:");
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, screen.getListView());
            System.out.printf("  %-11s %s  %-7s %-20s %-13s %s%n", text(row, R.id.ssid_key), text(row, R.id.bssid_key),
                    text(row, R.id.signal_key), text(row, R.id.radio_channel), SCAN[i].capabilities, text(row, R.id.ap_vendor_key));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
