/*
 * Wraps WifiManager to build a network configuration, join it, read the current network id and
 * leave a network. A caller typically creates a configuration with CreateWifiInfo, passes it to
 * addNetwork, and later uses getNetworkId with disconnectWifi to drop that network.
 */
package com.tellavan.wonder_ai.connect;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins and leaves Wi-Fi networks for the direct connection and the provisioning of a robot.
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * type 1: an open network, 3: WPA with the given password.
     */
    public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain SSID wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 3) {
            // A quoted key is taken as a text passphrase rather than hex; any type other than 1 or
            // 3 leaves key management unset.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    public boolean addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, and then enableNetwork is skipped; passing true
        // disables the other saved networks so the phone switches to this one.
        return netId != -1 && mWifiManager.enableNetwork(netId, true);
    }

    public int getNetworkId() {
        // Returns -1 when the phone is on no network.
        return mWifiManager.getConnectionInfo().getNetworkId();
    }

    public void disconnectWifi(int netId) {
        // The network is disabled before disconnecting, so the phone does not reconnect to it
        // straight away.
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
    }
}
