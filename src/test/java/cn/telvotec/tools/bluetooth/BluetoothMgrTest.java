/*
 * Tests BluetoothMgr, a process-wide singleton, on Robolectric's shadow adapter, LE scanner and
 * GATT. Each test clears the singleton field so a fresh manager is built from the application
 * context. Listener callbacks append strings to the shared events list, which tests compare after
 * running the main looper, where those callbacks are delivered. Time moves only when a test idles
 * the looper for a set span, so scan periods pass without real waiting. The shadows play the
 * peripheral, injecting scan results, connections, discoverable services and characteristic
 * changes.
 */
package cn.telvotec.tools.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BLE scan, connect, read/write and notifications on Robolectric's Bluetooth, the peripheral played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothMgrTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * Filled by the scan and connection listeners in the order their callbacks arrive; order and
     * exact text are both asserted.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothMgr mgr;

    @Before
    public void freshManager() {
        // Clears the singleton so a running scan or an open GATT from an earlier test cannot carry
        // over, then enables the adapter the new manager uses.
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "oneInstance", null);
        mgr = BluetoothMgr.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(mgr.getAdapter()).setEnabled(true);
    }

    private void idle() {
        // Runs every main-looper task that is already due, which is where the manager delivers its
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanReportsDevicesThenFinishes() {
        // a peripheral advertising nearby
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The shadow scanner hands this result to any scan that starts later, and -60 is the RSSI
        // the listener must echo back.
        ScanResult seen = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0);
        shadowOf(mgr.getAdapter().getBluetoothLeScanner()).addScanResult(seen);
        assertEquals(0, startScan());
        idle();
        assertEquals(Arrays.asList("found " + MAC + " -60"), events);
        // Moving the clock forward by SP_MIN milliseconds ends the scan period and adds exactly
        // one finished event after the found one.
        idleFor(BluetoothMgr.ScanPeriod.SP_MIN);
        assertEquals(Arrays.asList("found " + MAC + " -60", "finished"), events);
    }

    private long startScan() {
        return mgr.startScan(BluetoothMgr.ScanPeriod.SP_MIN, new IScanListener() {
            public void onScanFound(BleResult result) { events.add("found " + result.device.getAddress() + " " + result.rssi); }
            public void onScanFinished() { events.add("finished"); }
            public void onScanFailed(int errorCode) { events.add("failed"); }
        });
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Counts the scan callbacks registered with the shadow scanner, which is how many LE scans are
     * running.
     */
    private int scansRunning() {
        return shadowOf(mgr.getAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void scansWhenBluetoothWasOffAtFirstUse() {
        // Rebuilds the manager while Bluetooth and always-available BLE scanning are both off,
        // then turns the adapter on. startScan must still register a scan, and stopScan must
        // remove it.
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "oneInstance", null);
        shadowOf(mgr.getAdapter()).setEnabled(false);
        shadowOf(mgr.getAdapter()).setBleScanAlwaysAvailable(false);
        mgr = BluetoothMgr.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(mgr.getAdapter()).setEnabled(true);
        assertEquals(0, startScan());
        assertEquals(1, scansRunning());
        mgr.stopScan();
        assertEquals(0, scansRunning());
    }

    @Test
    public void aNewScanRunsItsWholePeriodAfterStop() {
        // Worked timing: the first scan runs 5 s and is stopped. The second must still be running
        // 6 s after it starts and must finish within the next 4 s. Its period is therefore timed
        // from its own start and lasts more than 6 s but no more than 10 s. The first scan's timer
        // must neither end it nor report finished, and stopScan itself reports nothing.
        startScan();
        idleFor(5000);
        mgr.stopScan();
        startScan();
        idleFor(6000);
        assertEquals(1, scansRunning());
        assertEquals(Arrays.asList(), events);
        idleFor(4000);
        assertEquals(Arrays.asList("finished"), events);
    }

    @Test
    public void releaseStopsARunningScan() {
        // release must unregister a scan that is still running, without any looper idling.
        startScan();
        mgr.release();
        assertEquals(0, scansRunning());
    }

    @Test
    public void keepsTheApplicationNotTheActivity() {
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "oneInstance", null);
        // The manager is first created from an Activity, which is then destroyed. After up to five
        // GC requests the Activity must be collectable, so the singleton may hold only the
        // application context.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        BluetoothMgr.getInstance(screen.get());
        WeakReference<Activity> left = new WeakReference<>(screen.get());
        screen.pause().stop().destroy();
        screen = null;
        for (int i = 0; i < 5 && left.get() != null; i++) System.gc();
        assertNull(left.get());
    }

    private ICommListener listener(String who) {
        // The prefix tells which connect call's listener received an event when several are made
        // in one test.
        return new ICommListener() {
            public void onConnected(BluetoothGatt gatt) { events.add(who + "connected"); }
            public void onDisconnected(BluetoothGatt gatt) { events.add(who + "disconnected"); }
            public void onServicesDiscovered(BluetoothGatt gatt) { events.add(who + "services"); }
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch) { events.add(who + "read " + new String(ch.getValue())); }
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) { events.add(who + "changed " + new String(ch.getValue())); }
            public void onError(int errorCode, String more) { events.add(who + "error " + errorCode); }
        };
    }

    @Test
    public void connectErrorsReachTheListenerOfThatCall() {
        // Each error reaches the listener of its own connect call: an empty address and a
        // malformed one each report 1, and a disabled adapter reports 0.
        mgr.connect("", listener("empty "));
        idle();
        mgr.connect("xyz", listener("xyz "));
        idle();
        shadowOf(mgr.getAdapter()).setEnabled(false);
        mgr.connect(MAC, listener("off "));
        idle();
        assertEquals(Arrays.asList("empty error 1", "xyz error 1", "off error 0"), events);
    }

    @Test
    public void connectsReadsWritesAndIsNotified() {
        mgr.connect(MAC, listener(""));
        // connect creates a GATT on the remote device; the test takes that first GATT and uses its
        // shadow as the peripheral.
        BluetoothGatt gatt = shadowOf(mgr.getAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt peripheral = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(ch);
        peripheral.addDiscoverableService(service);
        // Announcing the connection yields connected and then services, so the manager starts
        // service discovery on connect without a further call from the test.
        peripheral.notifyConnection(MAC);
        idle();
        assertEquals(Arrays.asList("connected", "services"), events);
        assertTrue(mgr.isConnected());
        assertEquals(Arrays.asList(service), mgr.getSupportedGattServices());

        ch.setValue("ping");
        // The write reaches the shadow at once, with no idling, while the read below needs an idle
        // before its callback arrives.
        assertTrue(mgr.writeCharacteristic(ch));
        assertArrayEquals("ping".getBytes(), peripheral.getLatestWrittenBytes());
        ch.setValue("9000");
        assertTrue(mgr.readCharacteristic(ch));
        idle();
        assertEquals("read 9000", events.get(2));
        // The shadow must allow notifications for the characteristic before
        // setCharacteristicNotification can return true; the change is then pushed through the
        // GATT callback, as a peripheral would send it.
        peripheral.allowCharacteristicNotification(ch);
        assertTrue(mgr.setCharacteristicNotification(ch, true));
        ch.setValue("card in");
        peripheral.getGattCallback().onCharacteristicChanged(gatt, ch, ch.getValue());
        idle();
        assertEquals(Arrays.asList("connected", "services", "read 9000", "changed card in"), events);
    }

    @Test
    public void connectingAnotherDeviceClosesThePreviousGatt() {
        mgr.connect(MAC, listener(""));
        BluetoothGatt first = shadowOf(mgr.getAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        shadowOf(first).notifyConnection(MAC);
        idle();
        // Connecting to another address closes the first GATT straight away, and isConnected stays
        // false until the new device announces a connection.
        mgr.connect("00:11:22:AA:BB:DD", listener(""));
        assertTrue(shadowOf(first).isClosed());
        assertFalse(mgr.isConnected());
    }
}
