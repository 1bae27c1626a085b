package com.eltelor.android.wifiband.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltelor.android.wifiband.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that shows one scan result (access point) per list entry.
 */

public class WiFiBandLazyAdapter extends BaseAdapter {
	
    private Activity activity;
    /**
     * Each map is one row, read by the keys BSSID, SSID, SIGNAL, CHANNEL, AP_VENDOR_NAME, SECURITY
     * and LEVEL.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * The inflater is static, so each new adapter replaces it for all instances.
     */
    private static LayoutInflater inflater=null;
    /**
     * Passed as the icon's image state, so a drawable that reacts to state_encrypted can show its
     * secured variant.
     */
    private static final int[] STATE_SECURED = {R.attr.state_encrypted};
    private static final int[] STATE_NONE = {};

    public WiFiBandLazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused as they are. Only new rows are inflated.
        if(convertView==null)
            view = inflater.inflate(R.layout.list_scan_result, null);

        TextView bssid    = view.findViewById(R.id.bssid_key);
        TextView ssid     = view.findViewById(R.id.ssid_key);
        TextView signal   = view.findViewById(R.id.signal_key);
        TextView channel  = view.findViewById(R.id.radio_channel);
        ImageView sigIcon = view.findViewById(R.id.signalIcon);
        TextView vendor   = view.findViewById(R.id.ap_vendor_key);

        HashMap<String, String> scanresult = data.get(position);
        
        bssid.setText(scanresult.get("BSSID")); 
        ssid.setText(scanresult.get("SSID"));
        signal.setText(scanresult.get("SIGNAL"));
        channel.setText(scanresult.get("CHANNEL"));
        // Only an exact empty string hides the vendor. A missing key leaves the view visible with
        // empty text.
        if( "".equals(scanresult.get("AP_VENDOR_NAME")) )
        	vendor.setVisibility(View.GONE);
        else{
        	vendor.setText(scanresult.get("AP_VENDOR_NAME"));
        	// Visibility is set again because a recycled row may have been hidden by an earlier
        	// entry.
        	vendor.setVisibility(View.VISIBLE);        	
        }
        // Setting if the AP has encryption and setting the image resource corresponding
        //  to the value of the level for the AP
        
        final String cap = scanresult.get("SECURITY");
        
        if (cap != null) {
            // WPA is tested before WEP, so text containing both counts as WPA. PSK and EAP are
            // never assigned here.
            if (cap.contains("WPA")) {
                security = SECURITY_WPA;
            } else if (cap.contains("WEP")) {         
                security = SECURITY_WEP;
            } else {
                security = SECURITY_NONE;
            }
            // For the icon, WEP and WPA look the same. Only secured versus none matters.
            sigIcon.setImageState(security != SECURITY_NONE ? STATE_SECURED : STATE_NONE, true);
            // LEVEL must hold an integer; a missing or non-numeric value throws
            // NumberFormatException. The number picks the drawable level.
            sigIcon.setImageLevel(Integer.parseInt(scanresult.get("LEVEL")));
            // A recycled row may have hidden the icon for an earlier entry.
            sigIcon.setVisibility(View.VISIBLE);
        } else {
        	// no security information
            sigIcon.setVisibility(View.GONE);
        }
        return view;
    }

	
	/**
	 * Indicates no security present in the AP represented by a given entry.
	 */
	
    static final int SECURITY_NONE = 0;
	
	/**
	 * Indicates WEP security present in the AP represented by a given entry.
	 */
    static final int SECURITY_WEP  = SECURITY_NONE + 1;
	/**
	 * Indicates PSK security present in the AP represented by a given entry.
	 */
    static final int SECURITY_PSK  = SECURITY_WEP + 1;
	/**
	 * Indicates EAP security present in the AP represented by a given entry.
	 */
    static final int SECURITY_EAP  = SECURITY_PSK + 1;
	/**
	 * Indicates WPA security in the AP represented by a given entry.
	 */
    static final int SECURITY_WPA  = SECURITY_EAP + 1;	

    
    /**
	 * Security type of the access point represented by
	 * the last entry shown.
	 */
    int security;
    
}
