/*
 * Fakes the device side of the app for Robolectric tests: the Wi-Fi connection and DHCP lease, the
 * connectivity state, the scan result list and the system broadcasts that announce them. connect
 * must come before scan, because connect resets the scan list to empty. Every broadcast and every
 * service start is followed by idling the main looper, so receivers and services have done their
 * work before the caller checks anything. runStartedServices drains the app's queued service
 * starts and keeps one controller per plain Service class. service, lastBroadcast and
 * broadcastFinished then let a test look at what came out.
 */
package com.eltelor.android.wifiband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part: its Wi-Fi connection, its scan results and the system's broadcasts of them.
 */
public final class Device {

    /** 192.168.1.23, 255.255.255.0, 192.168.1.1 and 8.8.8.8 as DhcpInfo keeps them, lowest byte first. */
    public static final int IP = 0x1701A8C0, NETMASK = 0x00FFFFFF, GATEWAY = 0x0101A8C0, DNS = 0x08080808;

    private final Context context;
    private final WifiManager wifiMan;
    /**
     * One controller for each plain Service class that runStartedServices has created. Later
     * starts reach the same instance through it, and service() reads it.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<Class<?>, ServiceController<?>>();
    /**
     * Shared by all services and pre-incremented, so the first onStartCommand gets start id 1 and
     * every later one gets a higher id.
     */
    private int startId;

    public Device(Context context) {
        this.context = context;
        this.wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The level is in dBm and the frequency in MHz, the units ScanResult keeps. For example, 2437
     * is channel 6 to the app.
     */
    public static ScanResult ap(String ssid, String bssid, String capabilities, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, frequency);
    }

    /** Connects the Wi-Fi to the access point, as the supplicant reports a completed association. */
    public void connect(String ssid, String bssid, int frequency) throws UnknownHostException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 23}));
        shadowOf(wifiMan).setConnectionInfo(info);
        // dns2 stays 0, so a second DNS entry shows as 0.0.0.0.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = IP;
        dhcp.netmask = NETMASK;
        dhcp.gateway = GATEWAY;
        dhcp.dns1 = DNS;
        shadowOf(wifiMan).setDhcpInfo(dhcp);
        setNetwork(NetworkInfo.DetailedState.CONNECTED);
        // A device that has not scanned yet has an empty list.
        shadowOf(wifiMan).setScanResults(new ArrayList<ScanResult>());
    }

    public void disconnect() {
        setNetwork(NetworkInfo.DetailedState.DISCONNECTED);
    }

    /**
     * One NetworkInfo serves both as the TYPE_WIFI entry and as the active network, so a lookup by
     * type and getActiveNetworkInfo agree. Only CONNECTED gives isConnected true.
     */
    private void setNetwork(NetworkInfo.DetailedState state) {
        ConnectivityManager cMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf(cMan).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cMan).setActiveNetworkInfo(wifi);
    }

    /** A finished scan: its results, as the system's list, then the system's broadcast. */
    public void scan(ScanResult... results) {
        // The varargs go into a new ArrayList rather than the fixed-size view that Arrays.asList
        // returns.
        shadowOf(wifiMan).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * previous and state take WifiManager's WIFI_STATE_* values.
     */
    public void wifiState(int previous, int state) {
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    /**
     * Idling after the send lets every registered receiver handle the intent before this returns.
     */
    public void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        idle();
    }

    /**
     * Runs the services that the app has asked to start, as the system does: one instance of each,
     * which gets onStartCommand for every start. An IntentService handles its intent here.
     */
    public void runStartedServices() throws ClassNotFoundException {
        // Takes queued starts until none is left. Because the looper is idled after each one,
        // starts made while a service runs are picked up in the same call.
        ShadowApplication app = shadowOf((Application) context.getApplicationContext());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // The class comes from the intent's component, so each start needs an explicit
            // component. asSubclass throws ClassCastException for a class that is not a Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService gets a new instance for each intent: it is created, handles
                // that one intent and is destroyed, and no controller is kept.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else {
                // Only the first start creates the service. Later starts deliver onStartCommand to
                // that same instance.
                if (!running.containsKey(type)) {
                    running.put(type, Robolectric.buildService(type, intent).create());
                }
                running.get(type).withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // The type must be a plain Service already started through runStartedServices. Otherwise
        // running has no entry, and the call throws NullPointerException.
        return (T) running.get(type).get();
    }

    /** The last broadcast sent with the action, or null. */
    public Intent lastBroadcast(String action) {
        Intent found = null;
        // Walks the whole broadcast history in send order and keeps overwriting, so the latest
        // match wins.
        for (Intent intent : shadowOf((Application) context.getApplicationContext()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Whether each receiver of the intent that held its broadcast open with goAsync has finished it. */
    public boolean broadcastFinished(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf((Application) context.getApplicationContext()).getReceiversForIntent(intent)) {
            // A null original pending result means the receiver never called goAsync, so it counts
            // as finished.
            BroadcastReceiver.PendingResult result = shadowOf(receiver).getOriginalPendingResult();
            // The future is done once the receiver has called finish on its pending result.
            if (result != null && !shadowOf(result).getFuture().isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs every task that is due on the main looper, including receiver callbacks and posted
     * work.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
