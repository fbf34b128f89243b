/*
 * Wraps the Android Bluetooth adapter as one shared instance that runs classic discovery, timed LE
 * scans, a GATT connection to one device at a time and a list of scan results. The platform scan
 * and GATT callbacks only wrap their data in a message and send it to the static bleHandler.
 * BleHandler then passes each message to processMsg on its looper thread, which updates
 * isConnected and calls scanListener or commListener. getInstance must be called first to set up
 * the adapter and the handler, and connect must come before the characteristic read, write and
 * notify calls. release disconnects, closes the GATT, stops a scan and drops all queued messages.
 */
package cn.telvotec.tools.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.GattResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>BluetoothMgr</h1>基于android.bluetooth相关API的蓝牙操作封装类<br />
 * 经典蓝牙/蓝牙ble不同的操作方式<br />
 * <b>初始化方式：</b>BluetoothMgr sMgr = BluetoothMgr.getInstance(Activity或Service的Context)：<br />
 * &emsp;&emsp;参数为Activity或Service的Context<br />
 * <b>主要功能：</b> 扫描设备/连接设备/断开设备<br />
 * 
 * <b>主要方法：</b>getInstance/isEnabled/startDiscovery/cancelDiscovery/isDiscovering/startScan/stopScan
 * /connect/disconnect/readCharacteristic/writeCharacteristic/setCharacteristicNotification/isConnected/isSupportBLE
 * /isSupportedBLE/isMACValid/addOne/deleteOne/clearAllDevices/getDevList/findOne/isExist/isDevListEmpty/getAdapter
 * /getSupportedGattServices/setLastConnectedDeviceMac/getLastConnectedDeviceMac/regBluetoothReceiver/unregBluetoothReceiver/getVersion
 * 
 */
@SuppressLint("InlinedApi")
public class BluetoothMgr {
	/** 蓝牙操作消息 */
	private static final int MSG_COMM_CHARACTERISTIC_CHANGED = 8;
	/**
	 * These are the message codes sent to bleHandler and switched on in processMsg, so each value
	 * must stay unique.
	 */
	private static final int MSG_COMM_CHARACTERISTIC_READ = 7;
	private static final int MSG_COMM_CONNECTED = 4;
	private static final int MSG_COMM_DISCONNECTED = 5;
	private static final int MSG_COMM_SERVICES_DISCOVERED = 6;
	/**
	 * The Error payload codes are 0 for adapter off, 1 for a bad address, 2 for a failed
	 * reconnect, 3 for failed service discovery and 4 for a failed read.
	 */
	private static final int MSG_ERROR = 9;
	/**
	 * Only the API 21+ ScanCallback sends this, with the platform error code in arg1.
	 */
	private static final int MSG_SCAN_FAILED = 3;
	private static final int MSG_SCAN_FINISHED = 2;
	private static final int MSG_SCAN_FOUND = 1;
	
	/** bluemgr(一般)版本号 */
	private static final String VERSION = "1.0.0";
	
	/** 过滤log打印的TAG */
	static private final String TAG = BluetoothMgr.class.getName();
	
	/** 扫描到的设备 */
	private List<BleResult> devList = new ArrayList<BleResult>();
	/** app上下文 */
	private Context context;
	/** 此手机的蓝牙适配器(api>=18)/默认蓝牙适配器(api<18) */
	private BluetoothAdapter adapter = null;
	/** 蓝牙状态监听器 */
	private BroadcastReceiver receiver = null;
	/** 当前连接BLE从设备的BluetoothGatt实例 */
	private BluetoothGatt bluetoothGatt;
	/** 最后连接的设备macs */
	private String lastConnectedDevMac = null;
	/** 是否已经连接上蓝牙设备 */
	private boolean isConnected = false;
	/** 取消掉扫描操作 */
	private boolean scanCanceled = false;
	/** 扫描计时线程 */
	Thread scanTimerThread = null;
	/** 扫描停止计时器 */
	private Runnable scanTimer = null;
	/** 扫描回调接口 */
	private IScanListener scanListener = null;
	/** BLE链接通讯成功回调接口 */
	private ICommListener commListener = null;
	/** 此手机的蓝牙扫描器(api>=21) */
	private BluetoothLeScanner bleScanner = null;
	/** 该类的实例 */
	private static BluetoothMgr oneInstance = null;
	/** 进行蓝牙操作消息处理的handler */
	private static Handler bleHandler = null;
	// 扫描到ble设备回调处理具体程序实现
	/** 能运行于SDK 21以后的LeScan回调接口实现类实例 */
	private Object callback21Later = null;
	/**
	 * This LE scan callback is used below API 21 and runs off the handler thread, so it only posts
	 * the result and leaves dispatch to processMsg.
	 */
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if(bleHandler != null) {
				Message msg = bleHandler.obtainMessage(MSG_SCAN_FOUND, new BleResult(device, rssi, scanRecord));
				bleHandler.sendMessage(msg);
			}
		}
	};
	/**
	 * This callback serves every connection made through connectGatt in connect and turns each
	 * event into a message for processMsg.
	 */
	@SuppressLint("NewApi")
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Message msg = bleHandler.obtainMessage(MSG_COMM_CONNECTED, new GattResult(gatt, null));
				bleHandler.sendMessage(msg);
				// The connected message is queued before discovery starts, so listeners get
				// onConnected before onServicesDiscovered.
				if(bluetoothGatt != null){
					bluetoothGatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Message msg = bleHandler.obtainMessage(MSG_COMM_DISCONNECTED, new GattResult(gatt, null));
				bleHandler.sendMessage(msg);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Any status other than success becomes error 3, with the status number in the text.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Message msg = bleHandler.obtainMessage(MSG_COMM_SERVICES_DISCOVERED, new GattResult(gatt, null));
				bleHandler.sendMessage(msg);
			} else {
				Log.w(TAG, "onServicesDiscovered - status = " + status);
				Message msg = bleHandler.obtainMessage(MSG_ERROR, new Error(3, "onServicesDiscovered - status = " + status));
				bleHandler.sendMessage(msg);
			}
		}
		
		// Notifications carry no status and are forwarded as they are.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Message msg = bleHandler.obtainMessage(MSG_COMM_CHARACTERISTIC_CHANGED, new GattResult(gatt, characteristic));
			bleHandler.sendMessage(msg);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed read becomes error 4, and no read event is sent for it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Message msg = bleHandler.obtainMessage(MSG_COMM_CHARACTERISTIC_READ, new GattResult(gatt, characteristic));
				bleHandler.sendMessage(msg);
			} else {
				Log.e(TAG, "onCharacteristicRead - status = " + status);
				Message msg = bleHandler.obtainMessage(MSG_ERROR, new Error(4, "onCharacteristicRead - status = " + status));
				bleHandler.sendMessage(msg);
			}
		}
	};
	
	/** 辅助类(boolean) */
	public class BoolResult {
		/** 结果code */
		public boolean code = false;
		/** 结果位置 */
		public int location = 0;
		/**
		 * location holds the index of the match only when code is true; otherwise it is 0.
		 */
		public BoolResult(boolean code, int location) {
			this.code = code;
			this.location = location;
		}
	}
	
	/** 辅助类(Error) */
	private class Error {
		/** 错误代码 */
		public int errorCode;
		/** 错误附加字符串 */
		public String more;
		/**
		 * This object travels as the obj of MSG_ERROR and reaches commListener.onError as code and
		 * text.
		 */
		public Error(int errorCode, String more) {
			this.errorCode = errorCode;
			this.more = more;
		}
	}
	
	/** 
	 * 扫描时长<br />
	 * ScanPeriod.SP_MIN(默认值):指定扫描时长最小值<br />
	 * ScanPeriod.SP_MAX:指定扫描时长最大值<br />
	 * 可通过startScan()参数传递扫描时长<br />
	 * 范围之外的扫描时长，默认按最小值处理<br />
	 */
	public class ScanPeriod {
		/** 指定扫描毫秒数的最小值 */
		static public final long SP_MIN = 10 * 1000;
		/** 指定扫描毫秒数的最大值 */
		static public final long SP_MAX = 20 * 1000;
	}
	
	/** 构造 */
	private BluetoothMgr() {
	}
	
	/**
	 * 构造函数<br />
	 * 主要实现<br />
	 * <p>
	 * - initialize adapter<br>
	 * - initialize handler
	 * </p>
	 * @param context
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private BluetoothMgr(Context context) {
		// The application context of the one passed here is kept for registerReceiver and
		// connectGatt for the life of the singleton.
		this.context = context.getApplicationContext();
		// SDK 17及以下使用默认蓝牙适配器,之后通过BluetoothManager获取蓝牙适配器
		final int sdkVersion = android.os.Build.VERSION.SDK_INT;
		if(sdkVersion <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { // SDK 17
			this.adapter = BluetoothAdapter.getDefaultAdapter();
		} else { // SDK 18 later
			final BluetoothManager manager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			this.adapter = manager.getAdapter();
			// bleScanner stays null below API 21 and while Bluetooth is off. The scan methods branch
			// on the same SDK check and fetch it again while it is null.
			if(sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				this.bleScanner = this.adapter.getBluetoothLeScanner();
			}
		}
		
		// The handler takes the caller's looper, so the thread that first calls getInstance
		// decides where every listener callback runs.
		initializeHandler();
	};
	
	/**
	 * 该 bluemgr(一般)版本号
	 * @return VERSION
	 */
	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * 指定的设备是否支持BLE功能.<br>
	 * @param context 上下文
	 * @return 是否支持BLE
	 * @see  <uses-feature android:name="android.hardware.bluetooth_le" android:required="true"/> 
	 */
	@SuppressLint("InlinedApi")
	public static boolean isSupportedBLE(Context context) {
		// This static form needs no instance, so support can be checked before getInstance.
		return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
	}
	
	/** 准备bleHandler */
	void initializeHandler() {
		// 优先使用当前线程的Looper,没有则使用主线程Looper
		Looper looper = Looper.myLooper();
		if(looper != null) {
			bleHandler = new BleHandler(this, looper);
		} else {
			looper = Looper.getMainLooper();
			if(looper != null)
				bleHandler = new BleHandler(this, looper);
		}
	}
	
	/** 销毁bleHandler */
	void finializeHandler() {
		if(bleHandler != null) {
			// This clears the pending scan stop timer and every queued message, but the handler
			// stays usable for later posts.
			bleHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/** 处理BLE消息 */
	void processMsg(Message msg) {
		// This runs on bleHandler's looper. Each case tolerates a missing listener by doing
		// nothing except the isConnected update.
		switch (msg.what) {
		case MSG_SCAN_FOUND:{
			BleResult result = (BleResult)msg.obj;
			if(scanListener != null)
				scanListener.onScanFound(result);
			break;
		}
		
		case MSG_SCAN_FINISHED:
			if(scanListener != null) {
				// After stopScan the finished report is suppressed; the next startScan clears the
				// flag again.
				if(scanCanceled == false) {
					scanListener.onScanFinished();
				}
			}
			break;
			
		case MSG_SCAN_FAILED:
			if(scanListener != null) {
				if(scanCanceled == false) {
					scanListener.onScanFailed(msg.arg1);
				}
			}
			break;
			
		// 蓝牙模块连接成功
		case MSG_COMM_CONNECTED: {
			// The flag is set before the listener is called, so isConnected() inside onConnected
			// already returns true.
			isConnected = true;
			
			GattResult result = (GattResult)msg.obj;
			if(commListener != null)
				commListener.onConnected(result.gatt);
			break;
		}
		
		// BLE蓝牙从设备断开连接
		case MSG_COMM_DISCONNECTED: {
			isConnected = false;
			GattResult result = (GattResult)msg.obj;
			if(commListener != null)
				commListener.onDisconnected(result.gatt);
			break;
		}
			
		case MSG_COMM_SERVICES_DISCOVERED: {
			GattResult result = (GattResult)msg.obj;
			if(commListener != null)
				commListener.onServicesDiscovered(result.gatt);
			break;
		}
			
		case MSG_COMM_CHARACTERISTIC_READ: {
			GattResult result = (GattResult)msg.obj;
			if(commListener != null)
				commListener.onCharacteristicRead(result.gatt, result.characteristic);
			break;
		}
		
		case MSG_COMM_CHARACTERISTIC_CHANGED: {
			GattResult result = (GattResult)msg.obj;
			if(commListener != null)
				commListener.onCharacteristicChanged(result.gatt, result.characteristic);
			break;
		}
			
		// Errors go only to commListener, and are dropped when there is none.
		case MSG_ERROR:{
			Error error = (Error)msg.obj;
			if((commListener != null) &&
			   (error != null)) {
				commListener.onError(error.errorCode, error.more);
			}
			break;
		}
		}
	}
	
	/** 自定义handler, 实现BLE消息处理 */
	private static class BleHandler extends Handler {
		/**
		 * BleHandler is a static class, so it reaches the manager only through this field, which
		 * is set once in the constructor.
		 */
		private BluetoothMgr mgr = null;
		
		public BleHandler(BluetoothMgr mgr, Looper looper) {
			super(looper);
			this.mgr = mgr;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(mgr != null) {
				mgr.processMsg(msg);
			}else{
				super.handleMessage(msg);
			} 
		}
	}
	
	/**
	 * 获取蓝牙适配器
	 * @return {@link BluetoothAdapter}
	 */
	public BluetoothAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * 注册蓝牙广播器：<br />
	 * 搜索到设备/设备连接/设备断开/搜索结束
	 * @param handler
	 */
	public void regBluetoothReceiver(Handler handler) {
		/** 实例化自定义的蓝牙广播接收器 */
		receiver = new BlueToothReceiver(handler);
		// The receiver built around the caller's handler is registered through the application
		// context for these four broadcasts; unregBluetoothReceiver removes it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
	}
	
	public void unregBluetoothReceiver() {
		// This does nothing if regBluetoothReceiver was never called.
		if(receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}
	
	/**
	 * 判断该android设备是否支持蓝牙ble功能
	 * @return
	 */
	public boolean isSupportBLE() {
		return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
	}
	
	/**
	 * 该蓝牙adapter是否可用
	 * @return
	 */
	public boolean isEnabled() {
		// Most public operations call this first, and they return false, return 3 or send error 0
		// while the adapter is off.
		return this.adapter.isEnabled();
	}
	
	/**
	 * 获取BluetoothMgr的实例
	 * @param context
	 * @return {@link BluetoothMgr}
	 */
	public static BluetoothMgr getInstance(Context context) {
		// Only the first call's context is used; contexts passed on later calls are ignored.
		if (null == oneInstance) {
			oneInstance = new BluetoothMgr(context);
		}
		
		return oneInstance;
	}

	/**
	 * 开始搜索经典蓝牙设备<br />
	 * @return start指令是否执行成功
	 */
	public boolean startDiscovery() {
		if (!isEnabled()) {
			return false;
		}
				
		boolean ret;
		// A running discovery is cancelled first so that the call always starts a fresh one, and
		// the adapter's start result is returned.
		if (this.adapter.isDiscovering())
			this.adapter.cancelDiscovery();
		ret = this.adapter.startDiscovery();
		return ret;
	}
	
	/**
	 * 开始扫描LE蓝牙设备<br />
	 * 扫描时长在10秒到20秒之间(ScanPeriod.SP_MIN,ScanPeriod.SP_MAX为极限值),范围之外按最小值处理<br/>
	 * @param backgroundScanPeriod
	 *            扫描时长(请确认在ScanPeriod.SP_MIN(MAX)之间)<br/>
	 * @param scanListener
	 *            扫描操作结果接收<br/>
	 * @return 0(指令发出成功)<br/>
	 *            3(蓝牙模块没有开启)<br/>
	 */
	@SuppressLint("NewApi")
	public long startScan(long backgroundScanPeriod, IScanListener scanListener) {
		if (!isEnabled()) {
			return 3; // 蓝牙模块没有开启
		}
		
		// 验证时长
		if ((backgroundScanPeriod < ScanPeriod.SP_MIN) ||
			(backgroundScanPeriod > ScanPeriod.SP_MAX)) {
			// For example, 15000 ms is kept as it is, while 5000 ms or 30000 ms becomes SP_MIN,
			// which is 10000 ms.
			backgroundScanPeriod = ScanPeriod.SP_MIN;
		}
		
		final long backgroundSP = backgroundScanPeriod;
		Log.d(TAG, "stop scan...after "+backgroundSP+"ms");
		// The stop timer of an earlier scan would end this one early.
		bleHandler.removeCallbacks(scanTimer);
		
		// Below API 21 the adapter's startLeScan is used. The stop timer is posted before the scan
		// starts and stored in scanTimer so the next startScan can cancel it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			this.scanListener = scanListener;
			
			bleHandler.postDelayed(scanTimer = new Runnable() {
				@Override
				public void run() {
					// When the period ends the scan is stopped and MSG_SCAN_FINISHED is queued,
					// which processMsg reports unless stopScan set scanCanceled.
					adapter.stopLeScan(callback);
					if(bleHandler != null) {
						bleHandler.sendEmptyMessage(MSG_SCAN_FINISHED);
					}
				}
			}, backgroundSP);
			
			// Clearing the flag lets the finished and failed reports of this scan reach the
			// listener.
			scanCanceled = false;
			Log.d(TAG, "startLeScan...");
			adapter.startLeScan(callback);
		}else{ // api>=21
			// The callback is created once and kept, because stopScan must pass the same instance
			// that startScan registered.
			if(callback21Later == null) {
				callback21Later = new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						super.onScanResult(callbackType, result);
						if(bleHandler != null) {
							// The ScanResult is turned into the same BleResult as the older path,
							// so listeners see one type on every API level.
							Message msg = bleHandler.obtainMessage(MSG_SCAN_FOUND, new BleResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()));
							bleHandler.sendMessage(msg);
						}
					}
					
					@Override
					public void onBatchScanResults(List<ScanResult> results) {
						super.onBatchScanResults(results);
					}

					@Override
					public void onScanFailed(int errorCode) {
						super.onScanFailed(errorCode);
						if(bleHandler != null) {
							// The platform error code goes in arg1, and processMsg hands it to
							// onScanFailed.
							Message msg = bleHandler.obtainMessage(MSG_SCAN_FAILED, errorCode, 0);
							bleHandler.sendMessage(msg);
						}
					}
				};
			}
			
			this.scanListener = scanListener;
			
			if(bleScanner == null)
				bleScanner = adapter.getBluetoothLeScanner();
			bleHandler.postDelayed(scanTimer = new Runnable() {
				@Override
				public void run() {
					bleScanner.stopScan((ScanCallback)callback21Later);
					if(bleHandler != null) {
						bleHandler.sendEmptyMessage(MSG_SCAN_FINISHED);
					}
				}
			}, backgroundSP);
			
			scanCanceled = false;
			Log.d(TAG, "startScan...");
			bleScanner.startScan((ScanCallback)callback21Later);
		}
		
		// 0 only means the scan was requested; on API 21+ a later start failure arrives through
		// onScanFailed.
		return 0;
	}
	
	/**
	 * 停止扫描LE蓝牙设备
	 */
	@SuppressLint("NewApi")
	public void stopScan() {
		// The flag is set first. A still-pending stop timer later posts MSG_SCAN_FINISHED, which
		// processMsg drops while the flag is true.
		scanCanceled = true;
		Log.d(TAG, "stopScan...");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			adapter.stopLeScan(callback);
		}else{ //api>=21
			if(bleScanner == null)
				bleScanner = adapter.getBluetoothLeScanner();
			bleScanner.stopScan((ScanCallback)callback21Later);
		}
	}

	public boolean cancelDiscovery() {
		if (!isEnabled()) {
			return false;
		}
		
		return this.adapter.cancelDiscovery();
	}

	public boolean isDiscovering() {
		if (!isEnabled()) {
			return false;
		}
		
		return this.adapter.isDiscovering();
	}
	
	/** 验证是否蓝牙已经连接 */
	public boolean isConnected() {
		// This reports false while the adapter is off, even if the last connection event set the
		// flag.
		if (!isEnabled()) {
			return false;
		}

		return isConnected;
	}
	
	/**
	 * BLE设备链接
	 * @param address 连接目标设备的MAC地址
	 * @param listener 后续通讯事件回调接口
	 */
	@SuppressLint("NewApi")
	public void connect(String address, ICommListener listener) {
		// The listener is replaced before the checks, so the errors sent below go to the new
		// listener.
		commListener = listener;
		
		if (!isEnabled()) {
			Message msg = bleHandler.obtainMessage(MSG_ERROR, new Error(0, ""));
			bleHandler.sendMessage(msg);
			return;
		}
		
		// This check rejects null or empty text, then anything checkBluetoothAddress refuses, and
		// reports it as error 1.
		if(address==null || address.length()==0 || !isMACValid(address)) {
			Message msg = bleHandler.obtainMessage(MSG_ERROR, new Error(1, ""));
			bleHandler.sendMessage(msg);
			return;
		}
		
		// Previously connected device.  Try to reconnect.
		if (lastConnectedDevMac != null && address.equalsIgnoreCase(lastConnectedDevMac) && bluetoothGatt != null) {
			// This branch is taken only when the caller has recorded the same address with
			// setLastConnectedDeviceMac and a GATT is still held. connect() only starts the
			// request, and the result arrives through gattCallback.
			if (bluetoothGatt.connect()) {
				setLastConnectedDeviceMac(address);
			} else {
				Message msg = bleHandler.obtainMessage(MSG_ERROR, new Error(2, address));
				bleHandler.sendMessage(msg);
			}
		} else {
			// A new address, or none recorded, builds a fresh GATT, and lastConnectedDevMac is not
			// set on this path.
			final BluetoothDevice device = adapter.getRemoteDevice(address);
			
			// We want to directly connect to the device, so we are setting the mAutoConnect
			// parameter to false(如果传递参数TRUE，表示当前的bluetoothGatt状态处于断开连接的
			// 状态下，当搜索到目标设备就会自动连接).
			if (bluetoothGatt != null) {
				// The previous GATT is closed before it is replaced, and the flag is cleared
				// because that link is gone.
				bluetoothGatt.close();
				isConnected = false;
			}
			// The call returns at once, and the outcome arrives later as MSG_COMM_CONNECTED or
			// MSG_COMM_DISCONNECTED.
			bluetoothGatt = device.connectGatt(context, false, gattCallback);
		}
	}
	
	/**
	 *  断开蓝牙设备链接<br />
	 *  <i>isConnected在此直接置为false,不等待断开状态的消息</i>
	 */
	public void disconnect() {
		// This does nothing while the adapter is off. Otherwise the flag is cleared at once, and
		// the platform's disconnected event still comes later as a message.
		if (this.isEnabled()) {
			isConnected = false;
			scanCanceled = false;
			if(bluetoothGatt != null)
				bluetoothGatt.disconnect();
		}
	}

	@SuppressLint("NewApi")
	public void release() {
		// The order is disconnect, close, stop the scan, clear the queue, then cancel discovery.
		// Because the queue is cleared, disconnect events not yet handled may never reach
		// commListener.
		disconnect();
		
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		
		// The pending stop timer is dropped below, so a running scan is stopped here.
		if (isEnabled()) {
			stopScan();
		}
		finializeHandler();
		
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}
	
	/** 验证MAC地址是否正确 */
	public boolean isMACValid(String macs) {
		// BluetoothAdapter.checkBluetoothAddress accepts only colon-separated hex pairs with
		// uppercase letters, so a lowercase address fails here and in connect.
		return BluetoothAdapter.checkBluetoothAddress(macs);
	}
	
	public void addOne(BleResult result) {
		if (result == null ||
			result.device == null ||
			!isMACValid(result.device.getAddress())) {
			return;
		}

		// Entries are unique by address, compared without case, and the first result seen is kept
		// while later ones for the same device are ignored.
		BoolResult ret = isExist(result);
		if(!ret.code) {
			this.devList.add(result);
		}
	}
	
	/**
	 * 查找列表中是否已存在指定MAC的记录
	 * @param macs
	 * @return BoolResult：code 是否存在， location 所在位置
	 */
	public BoolResult isExist(String macs) {
		BoolResult ret;
		
		// Invalid or empty input returns code false, the same result as not found.
		if (macs==null || macs.length()==0 || !isMACValid(macs)) {
			ret = new BoolResult(false, 0);
			return ret;
		}
		
		if(isDevListEmpty()) {
			ret = new BoolResult(false, 0);
			return ret;
		}
		
		ret = new BoolResult(false, 0);
		int index = 0;
		for (BleResult item : this.devList) {
			// For example, in a list holding devices A and B, looking up B gives code true and
			// location 1.
			if (item.device.getAddress().equalsIgnoreCase(macs)) {
				ret = new BoolResult(true, index);
				break;
			}
			
			index++;
		}
		
		return ret;
	}
	
	/**
	 * 查找列表中是否已存在指定设备的记录
	 * @param result
	 * @return BoolResult：code 是否存在， location 所在位置
	 */
	public BoolResult isExist(BleResult result) {
		if (result == null ||
			result.device == null ||
			result.device.getAddress() == null ||
			!isMACValid(result.device.getAddress())) {
			return new BoolResult(false, 0);
		}
		
		return isExist(result.device.getAddress());
	}

	/**
	 * 从列表中删除一条已存在的记录
	 * @param macs
	 */
	public void deleteOne(String macs) {
		// The address is not validated here, and only the first match is removed; lists filled
		// through addOne hold no duplicates.
		if (macs==null || macs.length()==0) {
			return;
		}
		
		for (int i=0; i<this.devList.size(); i++) {
			BleResult result = this.devList.get(i);
			if (result.device.getAddress().equalsIgnoreCase(macs)) {
				this.devList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * 删除保存的所有设备(通常用于刷新搜索到的设备列表前)
	 */
	public void clearAllDevices(){
		this.devList.clear();
	}
	
	/**
	 * 在列表中查找指定项
	 * @param pos,有效范围：0~size-1
	 * @return null 没找到， 指定项
	 */
	public BleResult findOne(int pos) {
		// For example, with three entries only positions 0, 1 and 2 return an item, and anything
		// else returns null.
		if (pos<0 || pos>=this.devList.size()) {
			return null;
		}
		
		return this.devList.get(pos);
	}
	
	/**
	 * 获取已扫描到的设备列表
	 * @return
	 */
	public List<BleResult> getDevList() {
		// This returns the manager's own list, so changes made by the caller affect isExist,
		// findOne and addOne.
		return this.devList;
	}
	
	/**
	 * 返回ble设备支持的服务
	 * 在返回回调函数onServiceDiscovered(BluetoothGatt gatt, int status)中处理支持的服务
	 * @return
	 */
	@SuppressLint("NewApi")
	public List<BluetoothGattService> getSupportedGattServices() {
		// This returns null before the first connect. The list is only useful after
		// onServicesDiscovered has been delivered.
		if(bluetoothGatt == null) {
			return null;
		}
		
		return bluetoothGatt.getServices();
	}
	
	/**
	 * 是否扫描列表为空(如查找一个指定的MAC，如果记录为空，就不用浪费搜索开销)
	 * @return
	 */
	public boolean isDevListEmpty() {
		return (this.devList == null || this.devList.isEmpty());
	}
	
	/**
	 * 设置最后一次连接的设备macs
	 * @param macs
	 */
	public void setLastConnectedDeviceMac(String macs) {
		// connect compares against this value to reuse the existing GATT instead of building a new
		// one.
		lastConnectedDevMac = macs;
	}
	
	/**
	 * 获取最后一次连接的设备macs
	 * @return
	 */
	public String getLastConnectedDeviceMac() {
		return lastConnectedDevMac;
	}
	
	/**
	 * 读取蓝牙从机的数据
	 * @param characteristic
	 * @return
	 */
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// This returns false when no GATT exists. true only means the read started, and the value
		// arrives through onCharacteristicRead.
		if((bluetoothGatt != null))
			return bluetoothGatt.readCharacteristic(characteristic);
		
		return false;
	}
	
	/**
	 * 设置是否接收notification
	 * @param characteristic
	 * @param enable
	 * @return
	 */
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		// This returns false when no GATT exists. Changes that are then reported arrive through
		// onCharacteristicChanged.
		if((bluetoothGatt != null))
			return bluetoothGatt.setCharacteristicNotification(characteristic, enable);
		
		return false;
	}
	
	/**
	 * 将指定数据写入连接的蓝牙从机中
	 * @param characteristic
	 * @return
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// This returns false when no GATT exists. gattCallback forwards no write-completion event,
		// so this return value is the only result the caller gets.
		if((bluetoothGatt != null))
			return bluetoothGatt.writeCharacteristic(characteristic);
		
		return false;
	}
}
