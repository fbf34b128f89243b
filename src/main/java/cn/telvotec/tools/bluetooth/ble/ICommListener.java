package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** Events of a BLE connection, delivered on BluetoothMgr's looper. */
public interface ICommListener {
    void onConnected(BluetoothGatt gatt);

    void onDisconnected(BluetoothGatt gatt);

    void onServicesDiscovered(BluetoothGatt gatt);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /** 0 adapter off, 1 bad address, 2 reconnect refused, 3 service discovery failed, 4 read failed. */
    void onError(int errorCode, String more);
}
