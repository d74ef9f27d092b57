/*
 * Holds a Wi-Fi network name and its password as two public fields.
 */
package com.tellavan.wonder_ai.activity;

public class ConnectWifiInfo {
    public String wifiName;
    public String password;

    public ConnectWifiInfo(String wifiName, String password) {
        this.wifiName = wifiName;
        this.password = password;
    }
}
