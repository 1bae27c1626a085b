package com.eltelor.android.wifiband;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.eltelor.android.wifiband.helpers.MockWiFiData;
import com.eltelor.android.wifiband.helpers.WiFiBandLazyAdapter;
import com.eltelor.android.wifiband.helpers.WiFiBandService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen: lists the access points of the latest scan and opens the details of a tapped one.
 */
public class WiFiBandDetails extends ListActivity {

	/**
	 * The channels that the fake data draws from, by index 1 to 36: 2.4 GHz channels 1 to 11,
	 * then the 5 GHz channels.
	 */
	private static final int[] CHANNELS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144,
			149, 153, 157, 161, 165};

	private static final int MENU_SETTINGS = 1;
	private static final int MENU_RELEASE_NOTES = 2;
	private static final int MENU_QUIT = 3;

	/**
	 * The extras that a row hands on to the details screen.
	 */
	private static final String[] DETAIL_KEYS = {"SSID", "BSSID", "AP_VENDOR_NAME", "CHANNEL", "SIGNAL", "SECURITY"};

	private WiFiBandApplication wfbApp;
	private WifiManager wifiMan;
	private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private WiFiBandLazyAdapter adapter;

	/**
	 * Takes the scan results that WiFiBandBackgroundReceiver forwards while the screen is shown.
	 */
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<ScanResult> results = intent.getParcelableArrayListExtra(WiFiBandApplication.WFB_BGR_SCAN_RESULT);
			showScanResults(results);
		}
	};

	/**
	 * Centre frequency in MHz of the channel at index 1 to 36.
	 */
	public static int getFrequencyFromIdx(int idx) {
		int channel = CHANNELS[idx - 1];
		return (channel < 14) ? 2407 + 5 * channel : 5000 + 5 * channel;
	}

	/**
	 * The channel number, as text, of a 2.4 GHz or 5 GHz centre frequency in MHz.
	 */
	public static String getChannelFromFrequency(int frequency) {
		if (frequency == 2484) {
			return "14";
		}
		return String.valueOf((frequency - (frequency < 5000 ? 2407 : 5000)) / 5);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wfbApp = (WiFiBandApplication) getApplication();
		wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// The application's first refreshSettings call has already told whether this is the first
		// run after install. The settings open once for it.
		if (wfbApp.firstRun) {
			wfbApp.firstRun = false;
			startActivity(new Intent(this, WiFiBandPreferences.class));
		}
		startService(new Intent(this, WiFiBandService.class));
		wfbApp.setBackgroundReceiverEnabled(true);

		adapter = new WiFiBandLazyAdapter(this, rows);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(WiFiBandApplication.WFB_BGR_SCAN_RESULT_AVAILABLE_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(scanReceiver, filter);
		}
		showScanResults(wifiMan.getScanResults());
	}

	@Override
	protected void onPause() {
		unregisterReceiver(scanReceiver);
		super.onPause();
	}

	/**
	 * Rebuilds the rows, one map a scan result with the keys that WiFiBandLazyAdapter reads.
	 */
	private void showScanResults(List<ScanResult> results) {
		rows.clear();
		if (!WiFiBandApplication.WFB_FAKE_DATA_ONLY) {
			for (ScanResult result : results) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("SSID", result.SSID);
				row.put("BSSID", result.BSSID);
				row.put("SIGNAL", result.level + "dBm");
				String band = String.valueOf(result.frequency).startsWith("24") ? "2.4GHz" : "5GHz";
				row.put("CHANNEL", band + " - Channel " + getChannelFromFrequency(result.frequency));
				row.put("LEVEL", String.valueOf(WifiManager.calculateSignalLevel(result.level, 4)));
				row.put("SECURITY", result.capabilities);
				// The service caches each vendor under the BSSID's first three octets, colons
				// removed and upper-cased.
				String vendorId = result.BSSID.substring(0, 8).replace(":", "").toUpperCase();
				row.put("AP_VENDOR_NAME", wfbApp.wfbSettings.getString(vendorId, ""));
				rows.add(row);
			}
		}
		if (WiFiBandApplication.WFB_FAKE_DATA) {
			MockWiFiData mockWiFiData = new MockWiFiData();
			for (int i = 0; i < WiFiBandApplication.WFB_FAKE_NETWORK_COUNT; i++) {
				rows.add(mockWiFiData.generateItem());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, String> row = rows.get(position);
		Intent details = new Intent(this, ApDetailActivity.class);
		for (String key : DETAIL_KEYS) {
			details.putExtra(key, row.get(key));
		}
		WifiInfo connection = wifiMan.getConnectionInfo();
		if (connection != null && String.valueOf(row.get("BSSID")).equalsIgnoreCase(connection.getBSSID())) {
			details.putExtra("DHCP_INFO", wifiMan.getDhcpInfo());
		}
		startActivity(details);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
		menu.add(Menu.NONE, MENU_RELEASE_NOTES, Menu.NONE, "Release notes");
		menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, "Quit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SETTINGS:
				startActivity(new Intent(this, WiFiBandPreferences.class));
				return true;
			case MENU_RELEASE_NOTES:
				new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(wfbApp.getReleaseNotes())
						.setPositiveButton(android.R.string.ok, null)
						.show();
				return true;
			case MENU_QUIT:
				wfbApp.quit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
