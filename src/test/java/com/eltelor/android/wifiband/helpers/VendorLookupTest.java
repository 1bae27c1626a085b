package com.eltelor.android.wifiband.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltelor.android.wifiband.Device;
import com.eltelor.android.wifiband.R;
import com.eltelor.android.wifiband.WiFiBandApplication;
import com.eltelor.android.wifiband.WiFiBandDetails;

import macvendors.MacVendorsStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VendorLookupTest {

    private final WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();
    private final Device device = new Device(app);
    private MacVendorsStub vendors;

    @After
    public void stopVendorService() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        vendors.stop();
    }

    @Test
    public void looksUpUncachedVendorsOnceAndShowsThem() throws Exception {
        // The app's URL stays as written: the JVM's proxy settings lead it to the local service.
        vendors = new MacVendorsStub(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(vendors.port()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScanResult[] scan = {Device.ap("Home", "d0:37:45:12:34:56", "[ESS]", -48, 2437),
                Device.ap("Neighbour", "38:94:ed:ab:cd:ef", "[ESS]", -71, 2462),
                Device.ap("Unknown", "02:00:00:00:00:01", "[ESS]", -80, 5180)};
        device.connect("Home", scan[0].BSSID, scan[0].frequency);
        // Started twice, as the background receiver does on every broadcast: one scan receiver.
        app.startService(new Intent(app, WiFiBandService.class));
        app.startService(new Intent(app, WiFiBandService.class));
        device.runStartedServices();

        device.scan(scan);
        assertEquals("TP-LINK TECHNOLOGIES CO.,LTD.", app.wfbSettings.getString("D03745", ""));
        assertEquals("NETGEAR", app.wfbSettings.getString("3894ED", ""));
        assertFalse(app.wfbSettings.contains("020000"));
        assertEquals(3, vendors.requests());

        device.scan(scan);
        assertEquals("only the unknown prefix is asked again", 4, vendors.requests());

        WiFiBandDetails screen = Robolectric.setupActivity(WiFiBandDetails.class);
        ListAdapter rows = screen.getListAdapter();
        View first = rows.getView(0, null, screen.getListView());
        assertEquals("TP-LINK TECHNOLOGIES CO.,LTD.", ((TextView) first.findViewById(R.id.ap_vendor_key)).getText().toString());
        View second = rows.getView(1, null, screen.getListView());
        assertEquals("NETGEAR", ((TextView) second.findViewById(R.id.ap_vendor_key)).getText().toString());
    }
}
