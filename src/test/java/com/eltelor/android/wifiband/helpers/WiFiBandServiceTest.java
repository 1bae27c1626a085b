package com.eltelor.android.wifiband.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.eltelor.android.wifiband.Device;
import com.eltelor.android.wifiband.R;
import com.eltelor.android.wifiband.WiFiBandApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WiFiBandServiceTest {

    private final WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();
    private final Device device = new Device(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startService() throws Exception {
        // Cached vendors: no lookup leaves the machine.
        app.wfbSettings.edit().putString("AABBCC", "Acme Networks").commit();
        device.connect("Home", "aa:bb:cc:00:00:01", 2437);
        app.startService(new Intent(app, WiFiBandService.class));
        device.runStartedServices();
    }

    private void connectAndScan(String bssid, int frequency) throws Exception {
        device.connect("Home", bssid, frequency);
        device.scan(Device.ap("Home", bssid, "[WPA2-PSK-CCMP][ESS]", -50, frequency));
    }

    private Notification posted() {
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void notifiesOnBandChangeAndRemovesWhenWifiGoes() throws Exception {
        connectAndScan("aa:bb:cc:00:00:01", 2437);
        assertTrue(device.broadcastFinished(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        Notification first = posted();
        assertEquals("\"Home\" (2.4GHz)", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("IP: 192.168.1.23", first.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.ic_24ghz, first.getSmallIcon().getResId());
        assertEquals(0, first.defaults);

        connectAndScan("aa:bb:cc:00:00:01", 2437);
        assertSame("the same band and network post nothing new", first, posted());

        app.wfbSettings.edit().putBoolean(WiFiBandApplication.WFB_SETTING_SOUND_NOTIFICATION, true)
                .putBoolean(WiFiBandApplication.WFB_SETTING_VIBRATE_NOTIFICATION, true)
                .putBoolean(WiFiBandApplication.WFB_SETTING_PERSISTENT_NOTIFICATION, true).commit();
        app.refreshSettings();
        connectAndScan("aa:bb:cc:00:00:05", 5180);
        Notification moved = posted();
        assertEquals("\"Home\" (5GHz)", moved.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_5ghz, moved.getSmallIcon().getResId());
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, moved.defaults);
        assertTrue((moved.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, shadowOf(device.service(WiFiBandService.class)).getLastForegroundNotificationId());

        device.disconnect();
        device.scan();
        assertNull(posted());
        assertEquals("", app.getConnectedSSID());

        connectAndScan("aa:bb:cc:00:00:01", 2437);
        assertEquals("\"Home\" (2.4GHz)", posted().extras.getString(Notification.EXTRA_TEXT));
        device.wifiState(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED);
        assertNull(posted());
    }

    @Test
    public void quitEndsTheService() {
        app.quit();
        Device.idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(device.service(WiFiBandService.class)).isStoppedBySelf());
    }
}
