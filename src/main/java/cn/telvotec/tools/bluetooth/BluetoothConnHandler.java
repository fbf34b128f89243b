/*
 * Turns message codes 1 to 5 into calls on the listener methods, on the looper given to the
 * constructor. For codes 1 to 4 it casts a non-null obj to BRResult and skips a message whose obj
 * is null; code 5 carries no payload, and any other code is ignored.
 */
package cn.telvotec.tools.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class BluetoothConnHandler extends Handler implements IBluetoothEventListener {
	
	public BluetoothConnHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// 1:发现设备 2:已连接 3:连接失败 4:已断开 5:搜索结束
		switch (msg.what) {
		case 1:
			if (msg.obj != null) {
				BRResult result = (BRResult)msg.obj;
				onFound(result);
			}
			break;
			
		case 2:
			if (msg.obj != null) {
				BRResult result = (BRResult)msg.obj;
				onConnected(result);
			}
			break;
			
		case 3:
			if (msg.obj != null) {
				BRResult result = (BRResult)msg.obj;
				onConnectFailed(result);
			}
			break;
			
		case 4:
			if (msg.obj != null) {
				BRResult result = (BRResult)msg.obj;
				onDisconnected(result);
			}
		    break;

		case 5:
			onDiscoveryFinished();
			break;
		}
	}

	/**
	 * Removes every queued message with codes 1 to 5, so none of them reaches a listener method
	 * after this call returns.
	 */
	public void clearMsgs() {
		removeMessages(1);
		removeMessages(2);
		removeMessages(3);
		removeMessages(4);
		removeMessages(5);
	}
}
