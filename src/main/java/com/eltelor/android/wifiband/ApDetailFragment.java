/*
 * Shows one Wi‑Fi access point's details, taken entirely from the hosting activity's intent
 * extras. onCreate keeps the application object, onCreateView inflates the layout and caches its
 * views, and onResume, which runs after both, fills them. The address section is filled and made
 * visible only when a DHCP_INFO extra is present, using the application's wifiIpAddress to turn
 * each packed integer into dotted text.
 */
package com.eltelor.android.wifiband;

import android.app.Fragment;
import android.net.DhcpInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ApDetailFragment extends Fragment {

	private TextView ssidTv;
	private TextView bssidTv;
	private TextView apVendorTv;
	private TextView frequencyTv;
	private TextView signalLevelTv;
	private TextView capabilitiesTv;
	
	private TextView ipAddressTv;
	private TextView netMaskTv;
	private TextView gatewayTv;
	private TextView dnsTv;

	LinearLayout ipSection;
	
	private WiFiBandApplication wfbApp;
	
	
	
	@Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        // Kept so onResume can call wifiIpAddress; the fragment is already attached to its
        // activity when onCreate runs.
        wfbApp = (WiFiBandApplication)getActivity().getApplication();
        
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.wifinetwork_details, container, false);
    	
        ssidTv = v.findViewById(R.id.ssid);
        bssidTv = v.findViewById(R.id.bssid);
        apVendorTv = v.findViewById(R.id.apVendor);
        frequencyTv = v.findViewById(R.id.frequency);
        signalLevelTv = v.findViewById(R.id.signal);
        capabilitiesTv = v.findViewById(R.id.capabilities);
        
        ipSection = v.findViewById(R.id.ip_section_layout);
        ipAddressTv = v.findViewById(R.id.ipAddress);
        netMaskTv = v.findViewById(R.id.netmask);
        gatewayTv = v.findViewById(R.id.gateway);
        dnsTv = v.findViewById(R.id.dns);

        
        return v;
    }
	
	@Override
    public void onResume() {
        super.onResume();
        // Extras are reread on every resume, so the views follow the activity's current intent.
        Bundle extras = getActivity().getIntent().getExtras();
        
        String ssid = (String) extras.get("SSID");
        String bssid = (String) extras.get("BSSID");
        String apVendor = (String) extras.get("AP_VENDOR_NAME");
        String channel = (String) extras.get("CHANNEL");
        String signal = (String) extras.get("SIGNAL");
        String capabilities = (String) extras.get("SECURITY");
        
        ssidTv.setText(ssid);
        bssidTv.setText(bssid);
        apVendorTv.setText(apVendor);
        frequencyTv.setText(channel);
        signalLevelTv.setText(signal);
        // Puts one flag per line, e.g. "[WPA2-PSK][ESS]" becomes "WPA2-PSK\nESS": inner "][" pairs
        // become newlines, then the outer brackets are dropped.
        capabilities = capabilities.replace("][", "\n").replace("[", "").replace("]", "");
        capabilitiesTv.setText(capabilities);
        
        if (extras.containsKey("DHCP_INFO")) {
        	DhcpInfo dhcpInfo = (DhcpInfo) extras.get("DHCP_INFO");
        	ipAddressTv.setText(String.valueOf(wfbApp.wifiIpAddress(dhcpInfo.ipAddress)));
        	netMaskTv.setText(String.valueOf(wfbApp.wifiIpAddress(dhcpInfo.netmask)));
        	gatewayTv.setText(String.valueOf(wfbApp.wifiIpAddress(dhcpInfo.gateway)));
        	dnsTv.setText(wfbApp.wifiIpAddress(dhcpInfo.dns1) +"\n"+ wfbApp.wifiIpAddress(dhcpInfo.dns2));
        	// Without the DHCP_INFO extra the section keeps the visibility set in the layout.
        	ipSection.setVisibility(View.VISIBLE);
        }
	}

}
