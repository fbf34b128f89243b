package cn.telvotec.tools.bluetooth.ble;

/** BLE scan events, delivered on BluetoothMgr's looper. */
public interface IScanListener {
    void onScanFound(BleResult result);

    void onScanFinished();

    void onScanFailed(int errorCode);
}
