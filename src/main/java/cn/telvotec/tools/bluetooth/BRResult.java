package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothDevice;

/** A classic Bluetooth event's device and, for a discovery, its signal strength. */
public class BRResult {
    public final BluetoothDevice device;
    public final short rssi;

    public BRResult(BluetoothDevice device, short rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
