// Stand-in for the radio world around the phone (host side of the provisioning stand-in): which
// devices are in range, and for each its model, id, host address, security and the Wi-Fi
// networks it sees. DeviceCenterBiz and AlinkPhoneAPProvision answer from this.
package com.aliyun.alink.business.devicecenter;

import com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap.WiFiModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NearbyDevices {

    public static final class Device {
        public final String model;
        public final String deviceId;
        public final String host;
        public final String security;
        public final List<WiFiModel> networks;

        Device(String model, String deviceId, String host, String security, List<WiFiModel> networks) {
            this.model = model;
            this.deviceId = deviceId;
            this.host = host;
            this.security = security;
            this.networks = Collections.unmodifiableList(new ArrayList<WiFiModel>(networks));
        }

        public boolean sees(String ssid) {
            for (WiFiModel network : networks) {
                if (network.ssid != null && network.ssid.equals(ssid)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final List<Device> devices = new ArrayList<Device>();

    private NearbyDevices() {
    }

    /**
     * Host side: a device comes into range.
     */
    public static synchronized void add(String model, String deviceId, String host, String security,
                                        List<WiFiModel> networks) {
        devices.add(new Device(model, deviceId, host, security, networks));
    }

    /**
     * Host side: no device is in range any more.
     */
    public static synchronized void clear() {
        devices.clear();
    }

    /**
     * The devices in range now.
     */
    public static synchronized List<Device> all() {
        return new ArrayList<Device>(devices);
    }

    /**
     * The device in range at that host address, or null.
     */
    public static synchronized Device atHost(String host) {
        for (Device device : devices) {
            if (device.host.equals(host)) {
                return device;
            }
        }
        return null;
    }
}
