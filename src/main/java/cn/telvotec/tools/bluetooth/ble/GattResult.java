package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** A GATT event: the connection and, for reads and notifications, the characteristic. */
public class GattResult {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;

    public GattResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
    }
}
