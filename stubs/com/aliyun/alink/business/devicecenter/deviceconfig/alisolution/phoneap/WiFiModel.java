// Stand-in for the device provisioning SDK's Wi-Fi network as a device sees it.
package com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap;

public class WiFiModel {

    public String xssid;
    public String ssid;
    public int rssi;
    public String auth;

    public WiFiModel() {
    }

    public WiFiModel(String ssid, String xssid, int rssi, String auth) {
        this.ssid = ssid;
        this.xssid = xssid;
        this.rssi = rssi;
        this.auth = auth;
    }
}
