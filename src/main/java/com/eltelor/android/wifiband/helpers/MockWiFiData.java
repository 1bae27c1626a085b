/*
 * Builds fake Wi-Fi scan entries as string maps with SSID, BSSID, SIGNAL, CHANNEL, LEVEL and
 * SECURITY keys, all drawn from one shared Random.
 */
package com.eltelor.android.wifiband.helpers;

import android.net.wifi.WifiManager;

import com.eltelor.android.wifiband.WiFiBandDetails;

import java.util.HashMap;
import java.util.Random;

public class MockWiFiData {
    Random rnd = new Random();
    /**
     * Bounds for the SSID suffix length, so each fake SSID is "wifi-" plus 5 to 7 characters from
     * chars.
     */
    int min = 5;
    int max = 7;
    static final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public HashMap<String, String> generateItem () {

        HashMap<String, String> item = new HashMap<String, String>();
        // RSSI is negative: the same value gives SIGNAL and LEVEL.
        int fakeSignal = -randomInt(30,90);
        // The index picks the frequency through WiFiBandDetails, and its parity sets SECURITY:
        // even gives WPA, odd leaves it blank.
        int fakeFrequencyIdx = randomInt(1,36);
        int fakeFrequency = getFakeFrequency(fakeFrequencyIdx);
        String fakeRadioChannel = getFakeRadioChannel(fakeFrequency);
        String fakeRadioBand = getFakeRadioBand(fakeFrequency);
        String fakeEncryption = (fakeFrequencyIdx % 2 == 0) ? "WPA" : "";

        item.put("SSID", getFakeSSID());
        item.put("BSSID", getFakeBSSID());
        item.put("SIGNAL", fakeSignal + "dBm");
        item.put("CHANNEL", fakeRadioBand + " - Channel " + fakeRadioChannel);
        item.put("LEVEL", String.valueOf(WifiManager.calculateSignalLevel(fakeSignal, 4)));
        item.put("SECURITY", fakeEncryption);

        return item;
    }

    //random string
    public String randomString(int count){
        StringBuilder builder = new StringBuilder(count);
        for(int i = 0; i < count; i++){
            builder.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return builder.toString();
    }

    //random int
    public int randomInt(int min, int max){
        // Both ends are inclusive: randomInt(30, 90) is nextInt(61) + 30, giving 30 to 90.
        return rnd.nextInt((max - min) + 1) + min;
    }

    public String getFakeSSID(){
        return "wifi-" + randomString(randomInt(min, max));
    }

    public String getFakeBSSID() {
        String bssid = "";
        for (int i = 0; i < 6; i++) {
            // %2x pads a single hex digit with a space, which replace turns into 0, so 10 becomes
            // "0a"; the substring drops the trailing colon.
            bssid += String.format("%2x:", randomInt(0, 255)).replace(' ', '0');
        }
        return bssid.substring(0, bssid.length() - 1);
    }

    public String getFakeRadioBand(int fakeFrequency) {
        // Tests the decimal text, so a frequency such as 2412 gives 2.4GHz and any value not
        // starting with 24 gives 5GHz.
        return (String.valueOf(fakeFrequency).startsWith("24")) ? "2.4GHz" : "5GHz";
    }

    public int getFakeFrequency(int fakeFrequencyIdx) {
        return WiFiBandDetails.getFrequencyFromIdx(fakeFrequencyIdx);
    }

    public String getFakeRadioChannel(int fakeFrequency) {
        return WiFiBandDetails.getChannelFromFrequency(fakeFrequency);
    }
}
