// Stand-in for the device provisioning SDK's phone-hotspot provisioning: devices in range
// (NearbyDevices) are discovered, list the Wi-Fi networks they see and switch to one of them.
// Listener calls are posted to the main looper.
package com.aliyun.alink.business.devicecenter.deviceconfig.alisolution.phoneap;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aliyun.alink.business.devicecenter.NearbyDevices;

import java.util.ArrayList;
import java.util.List;

public class AlinkPhoneAPProvision {

    private static final String TAG = "AlinkPhoneAPProvision";

    public interface ISetupWifiAPListener {
        void onEnable();

        void onFail();
    }

    public interface IDiscoveryListener {
        void onFound(PhoneAPDeviceModel model);
    }

    public interface IGetWiFiListListener {
        void onResult(List<WiFiModel> wifiList);

        void onTimeOut();
    }

    public interface ISwitchAPListenr {
        void onSucc();

        void onFail(String msg);
    }

    /** The devices found by the current discovery so far. */
    private final List<PhoneAPDeviceModel> discovered = new ArrayList<PhoneAPDeviceModel>();
    /** Hold what discovery and the Wi-Fi list request still have to report, so stop can drop it. */
    private Handler discoveryHandler;
    private Handler unicastHandler;

    /**
     * Turns the phone's hotspot on; fails when the phone has no Wi-Fi.
     */
    public void setupWifiAP(Context context, final ISetupWifiAPListener listener) {
        final boolean hasWifi = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) instanceof WifiManager;
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (hasWifi) {
                    listener.onEnable();
                } else {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Turns the hotspot off, back to the phone's own Wi-Fi connection.
     */
    public void recoverWiFiConnect(Context context) {
        Log.i(TAG, "recoverWiFiConnect");
    }

    /**
     * Reports each device in range, one onFound per device.
     */
    public void discoveryDevices(final IDiscoveryListener listener) {
        stopDiscovery();
        synchronized (discovered) {
            discovered.clear();
        }
        discoveryHandler = mainHandler();
        for (NearbyDevices.Device device : NearbyDevices.all()) {
            final PhoneAPDeviceModel model = new PhoneAPDeviceModel();
            model.deviceId = device.deviceId;
            model.host = device.host;
            model.model = device.model;
            model.security = device.security;
            discoveryHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (discovered) {
                        discovered.add(model);
                    }
                    listener.onFound(model);
                }
            });
        }
    }

    public void stopDiscovery() {
        if (discoveryHandler != null) {
            discoveryHandler.removeCallbacksAndMessages(null);
        }
    }

    public List<PhoneAPDeviceModel> getDiscoveryDevices() {
        synchronized (discovered) {
            return new ArrayList<PhoneAPDeviceModel>(discovered);
        }
    }

    /**
     * The networks the device at host sees; a timeout when no device answers there.
     */
    public void getWiFiList(String host, final IGetWiFiListListener listener) {
        final NearbyDevices.Device device = NearbyDevices.atHost(host);
        unicastHandler = mainHandler();
        unicastHandler.post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    listener.onResult(new ArrayList<WiFiModel>(device.networks));
                } else {
                    listener.onTimeOut();
                }
            }
        });
    }

    public void stopDeviceUnicast() {
        if (unicastHandler != null) {
            unicastHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Tells the device at host to join ssid; it succeeds when that device sees the network.
     */
    public void switchAP(final String host, final String ssid, String pwd, String security, final ISwitchAPListenr listener) {
        final NearbyDevices.Device device = NearbyDevices.atHost(host);
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (device == null) {
                    listener.onFail("no device at " + host);
                } else if (!device.sees(ssid)) {
                    listener.onFail("device does not see network " + ssid);
                } else {
                    listener.onSucc();
                }
            }
        });
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
