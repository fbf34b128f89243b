/*
 * Holds one BLE scan hit: the device, its signal strength and the raw advertisement bytes.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

/** One BLE device seen by a scan. */
public class BleResult {
    public final BluetoothDevice device;
    public final int rssi;
    /**
     * Kept as the array passed in, not copied.
     */
    public final byte[] scanRecord;

    public BleResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
