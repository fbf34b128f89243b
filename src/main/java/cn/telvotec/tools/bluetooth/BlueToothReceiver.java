/*
 * Maps four classic Bluetooth broadcast actions to Handler messages. The action picks the message
 * code, and the message object is a BRResult built from the intent's device and RSSI extras. Any
 * other action gives 0 and is dropped, and so is everything when the handler is null. The handler
 * is the receiver's only state.
 */
package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/** Turns the adapter's broadcasts into the messages BluetoothConnHandler reads: 1 found, 2 connected, 4 disconnected, 5 discovery finished. */
public class BlueToothReceiver extends BroadcastReceiver {
    private final Handler handler;

    public BlueToothReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int what = BluetoothDevice.ACTION_FOUND.equals(action) ? 1
                : BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ? 2
                : BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ? 4
                : BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) ? 5 : 0;
        // The device is null when the intent carries no EXTRA_DEVICE, and RSSI falls back to
        // Short.MIN_VALUE when the intent has no RSSI extra.
        if (what != 0 && handler != null)
            handler.obtainMessage(what, new BRResult((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                    intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE))).sendToTarget();
    }
}
