/*
 * Drives the main list screen and the details screen through the Device fake. Before each test the
 * vendor cache is seeded, the phone connects to "Home" and a three-access-point scan lands. The
 * tests cover row formatting, refresh on a forwarded scan, the extras a tap passes on with DHCP
 * only for the connected BSSID, the details fields, the frequency and channel formulas, and the
 * menu's settings, release notes and quit.
 */
package com.eltelor.android.wifiband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltelor.android.wifiband.helpers.MockWiFiData;
import com.eltelor.android.wifiband.helpers.WiFiBandBackgroundReceiver;
import com.eltelor.android.wifiband.helpers.WiFiBandService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WiFiBandDetailsTest {

    private final WiFiBandApplication app = (WiFiBandApplication) RuntimeEnvironment.getApplication();
    private final Device device = new Device(app);

    @Before
    public void connectAndScan() throws Exception {
        // showScanResults looks vendors up under the first three BSSID octets, colons removed and
        // upper-cased. So "aa:bb:cc:00:00:01" reads "AABBCC", while 11:22:33 has no entry and
        // gives an empty vendor.
        app.wfbSettings.edit().putString("AABBCC", "Acme Networks").commit();
        // connect clears the scan list, so it has to run before scan.
        device.connect("Home", "aa:bb:cc:00:00:01", 2437);
        device.scan(Device.ap("Home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -45, 2437),
                Device.ap("Home", "11:22:33:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 5180),
                Device.ap("Cafe", "44:55:66:00:00:03", "[ESS]", -80, 2412));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The signal icon marks encryption through its drawable state set, so this checks for
     * state_encrypted in it.
     */
    private static boolean secured(View row) {
        int[] state = ((ImageView) row.findViewById(R.id.signalIcon)).getDrawable().getState();
        return Arrays.stream(state).anyMatch(s -> s == R.attr.state_encrypted);
    }

    @Test
    public void mainScreenStartsTheAppAndListsTheScan() {
        // setupActivity runs create, start and resume. onResume reads the scan results that
        // connectAndScan already installed.
        WiFiBandDetails activity = Robolectric.setupActivity(WiFiBandDetails.class);

        // A fresh application reports a first run, so onCreate opens the settings before starting
        // the service.
        assertEquals(WiFiBandPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WiFiBandService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.bgReceiverEnabled);

        ListAdapter adapter = activity.getListAdapter();
        assertEquals(3, adapter.getCount());
        View first = adapter.getView(0, null, activity.getListView());
        assertEquals("Home", text(first, R.id.ssid_key));
        assertEquals("-45dBm", text(first, R.id.signal_key));
        // "2437" starts with "24", so the band is 2.4GHz, and (2437 - 2407) / 5 = 6.
        assertEquals("2.4GHz - Channel 6", text(first, R.id.radio_channel));
        assertEquals("Acme Networks", text(first, R.id.ap_vendor_key));
        assertTrue("secured", secured(first));
        View second = adapter.getView(1, null, activity.getListView());
        // "5180" does not start with "24", so the band is 5GHz, and (5180 - 5000) / 5 = 36.
        assertEquals("5GHz - Channel 36", text(second, R.id.radio_channel));
        // An empty vendor string hides the vendor view rather than showing a blank.
        assertEquals(View.GONE, second.findViewById(R.id.ap_vendor_key).getVisibility());
        View third = adapter.getView(2, null, activity.getListView());
        assertEquals("Cafe", text(third, R.id.ssid_key));
        assertEquals("2.4GHz - Channel 1", text(third, R.id.radio_channel));
        assertFalse("open", secured(third));
    }

    @Test
    public void forwardedScanRefreshesTheList() {
        WiFiBandDetails activity = Robolectric.setupActivity(WiFiBandDetails.class);
        // The system broadcast goes through the background receiver to the activity's
        // scanReceiver, and the looper idle inside Device.broadcast rebuilds the rows before they
        // are counted. 5745 gives (5745 - 5000) / 5 = 149, and null capabilities hide the icon.
        device.scan(Device.ap("Office", "77:88:99:00:00:04", null, -50, 5745),
                Device.ap("Office", "77:88:99:00:00:05", "[ESS]", -50, 5180));
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, activity.getListView());
        assertEquals("5GHz - Channel 149", text(row, R.id.radio_channel));
        assertEquals("no security, no icon", View.GONE, row.findViewById(R.id.signalIcon).getVisibility());
        // The first row's view is passed back as convertView, so the adapter must set the icon to
        // VISIBLE again rather than keep GONE from the last binding.
        row = adapter.getView(1, row, activity.getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.signalIcon).getVisibility());
    }

    @Test
    public void tapOpensDetailsWithDhcpOnlyForTheConnectedAccessPoint() {
        WiFiBandDetails activity = Robolectric.setupActivity(WiFiBandDetails.class);
        // Drops the settings start from onCreate's first run, so the next started activity is the
        // details screen.
        shadowOf(app).clearNextStartedActivities();

        // Row 0's BSSID matches the connection's BSSID when compared without regard to case, so
        // DHCP_INFO is added.
        shadowOf(activity.getListView()).performItemClick(0);
        Intent connected = shadowOf(app).getNextStartedActivity();
        assertEquals(ApDetailActivity.class.getName(), connected.getComponent().getClassName());
        assertEquals("Home", connected.getStringExtra("SSID"));
        assertEquals("aa:bb:cc:00:00:01", connected.getStringExtra("BSSID"));
        assertEquals("Acme Networks", connected.getStringExtra("AP_VENDOR_NAME"));
        assertEquals("2.4GHz - Channel 6", connected.getStringExtra("CHANNEL"));
        assertEquals("-45dBm", connected.getStringExtra("SIGNAL"));
        assertEquals("[WPA2-PSK-CCMP][ESS]", connected.getStringExtra("SECURITY"));
        assertEquals(Device.IP, ((DhcpInfo) connected.getParcelableExtra("DHCP_INFO")).ipAddress);

        // Row 2's BSSID differs from the connection's, so no DHCP extra is added.
        shadowOf(activity.getListView()).performItemClick(2);
        Intent other = shadowOf(app).getNextStartedActivity();
        assertEquals("Cafe", other.getStringExtra("SSID"));
        assertFalse(other.hasExtra("DHCP_INFO"));
    }

    /**
     * Carries the same extras a tap on row 0 would, without DHCP_INFO.
     */
    private static Intent detailsIntent(Context context) {
        return new Intent(context, ApDetailActivity.class).putExtra("SSID", "Home")
                .putExtra("BSSID", "aa:bb:cc:00:00:01").putExtra("AP_VENDOR_NAME", "Acme Networks")
                .putExtra("CHANNEL", "2.4GHz - Channel 6").putExtra("SIGNAL", "-45dBm")
                .putExtra("SECURITY", "[WPA2-PSK-CCMP][ESS]");
    }

    @Test
    public void detailsShowEveryFieldAndTheIpSectionOnlyWithDhcp() {
        // setup runs the lifecycle. With no saved state, onCreate adds the details fragment, which
        // reads these extras.
        Activity details = Robolectric.buildActivity(ApDetailActivity.class, detailsIntent(app)).setup().get();
        View root = details.findViewById(android.R.id.content);
        assertEquals("Home", text(root, R.id.ssid));
        assertEquals("aa:bb:cc:00:00:01", text(root, R.id.bssid));
        assertEquals("Acme Networks", text(root, R.id.apVendor));
        assertEquals("2.4GHz - Channel 6", text(root, R.id.frequency));
        assertEquals("-45dBm", text(root, R.id.signal));
        // The bracketed capability groups show one per line, brackets removed.
        assertEquals("WPA2-PSK-CCMP\nESS", text(root, R.id.capabilities));
        // Without DHCP_INFO the IP section stays hidden.
        assertEquals(View.GONE, root.findViewById(R.id.ip_section_layout).getVisibility());

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = Device.IP;
        dhcp.netmask = Device.NETMASK;
        dhcp.gateway = Device.GATEWAY;
        dhcp.dns1 = Device.DNS;
        Intent withDhcp = detailsIntent(app).putExtra("DHCP_INFO", dhcp);
        root = Robolectric.buildActivity(ApDetailActivity.class, withDhcp).setup().get().findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ip_section_layout).getVisibility());
        // IP is 0x1701A8C0 read lowest byte first: C0 = 192, A8 = 168, 01 = 1, 17 = 23.
        assertEquals("192.168.1.23", text(root, R.id.ipAddress));
        assertEquals("255.255.255.0", text(root, R.id.netmask));
        assertEquals("192.168.1.1", text(root, R.id.gateway));
        // dns1 and dns2 are shown one per line. dns2 was never set, so it reads 0.0.0.0.
        assertEquals("8.8.8.8\n0.0.0.0", text(root, R.id.dns));
    }

    @Test
    public void frequencyAndChannelRulesCoverBothBands() {
        // Index 1 is channel 1: 2407 + 5 = 2412. Index 12 is channel 36: 5000 + 180 = 5180. Index
        // 36 is channel 165: 5825.
        assertEquals(2412, WiFiBandDetails.getFrequencyFromIdx(1));
        assertEquals(2462, WiFiBandDetails.getFrequencyFromIdx(11));
        assertEquals(5180, WiFiBandDetails.getFrequencyFromIdx(12));
        assertEquals(5825, WiFiBandDetails.getFrequencyFromIdx(36));
        // 2484 needs its own case, because the general formula would give (2484 - 2407) / 5 = 15.
        assertEquals("14", WiFiBandDetails.getChannelFromFrequency(2484));
        for (int idx = 1; idx <= 36; idx++) {
            int frequency = WiFiBandDetails.getFrequencyFromIdx(idx);
            int channel = Integer.parseInt(WiFiBandDetails.getChannelFromFrequency(frequency));
            // For indexes up to 11 the channel must come back equal to the index. For higher
            // indexes only the 36 to 165 range is checked.
            assertTrue(idx + " gives channel " + channel, idx <= 11 ? channel == idx : channel >= 36 && channel <= 165);
        }
        for (int i = 0; i < 50; i++) {
            // Each call builds a new MockWiFiData. The pattern accepts 2.4GHz channels 1 to 11 and
            // 5GHz channels 36 to 169.
            String row = new MockWiFiData().generateItem().get("CHANNEL");
            assertTrue(row, row.matches("2\\.4GHz - Channel ([1-9]|1[01])|5GHz - Channel (3[6-9]|[4-9][0-9]|1[0-6][0-9])"));
        }
    }

    @Test
    public void menuOpensSettingsShowsReleaseNotesAndQuits() {
        WiFiBandDetails activity = Robolectric.setupActivity(WiFiBandDetails.class);
        // Clears the settings start from the first run, so the settings item's own start is the
        // one read below.
        shadowOf(app).clearNextStartedActivities();
        // RoboMenu lets the items be found by the titles that onCreateOptionsMenu gave them.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem settings = menu.findMenuItem("Settings");
        MenuItem notes = menu.findMenuItem("Release notes");
        MenuItem quit = menu.findMenuItem("Quit");

        activity.onOptionsItemSelected(settings);
        assertEquals(WiFiBandPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(notes);
        assertEquals(app.getReleaseNotes(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(app.getReleaseNotes().startsWith("WiFiBand 0.3.5"));

        // Gives quit a connected SSID, a frequency and a posted notification, so there is state
        // for it to reset.
        app.setConnectedSSID("\"Home\"");
        app.setConnectedFrequency(2437);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new android.app.Notification());
        activity.onOptionsItemSelected(quit);
        // After quit, every notification is cancelled, the connection fields are reset, and the
        // background receiver is off both as a field and as a component.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("", app.getConnectedSSID());
        assertEquals(0, app.getConnectedFrequency());
        assertFalse(app.bgReceiverEnabled);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, WiFiBandBackgroundReceiver.class)));
        // ShadowProcess records the kill of the app's own pid rather than ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
