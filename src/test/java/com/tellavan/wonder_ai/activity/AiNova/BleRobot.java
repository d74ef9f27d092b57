package com.tellavan.wonder_ai.activity.AiNova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.utils.BluetoothTool.BleManager;
import com.tellavan.wonder_ai.utils.CommandConstant;
import com.tellavan.wonderai.R;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays the AiNova / AiArm robot through Robolectric's Bluetooth shadows (the BLE screens' tests):
 * it advertises, is picked in the app's search dialog, offers the serial service on the GATT the
 * app opened, keeps every "CMD|...$" the app writes and notifies replies. Also the few screen steps
 * those tests share; they stay off ScreenHelper, whose network stand-in these screens do not use.
 */
public final class BleRobot {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every command the app wrote, in order. */
    public final List<String> received = new ArrayList<>();
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    /** The app's own GATT callback, which the recorder passes every event on to. */
    private BluetoothGattCallback app;

    /** Bluetooth on, permissions granted, the robot advertising; no link yet. */
    public BleRobot() {
        TitleActivity.isConnected = false;
        CommandConstant.AiNova_BATTERY = -1;
        CommandConstant.AiNova_ULTRASONIC = -1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /** A person taps the title bar's Bluetooth button, then the robot in the list; the robot accepts. */
    public void connectFrom(Activity screen) {
        tap(screen, R.id.right_button);
        pick();
    }

    /** A person taps the robot in the open search dialog; the robot accepts the connection. */
    public void pick() {
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = dialog.getContentView().findViewById(R.id.lv_ble_devices);
        list.performItemClick(null, 0, 0);
        accept();
        assertTrue(TitleActivity.isConnected);
    }

    private void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received.add(new String(c.getValue(), StandardCharsets.US_ASCII));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The robot notifies a reply, e.g. "CMD|3|85$". */
    public void send(String text) {
        app.onCharacteristicChanged(gatt, notify, text.getBytes(StandardCharsets.US_ASCII));
        idle();
    }

    /** The robot drops the link (switched off, out of range). */
    public void drop() {
        if (gatt != null && TitleActivity.isConnected) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** The last command the app wrote. */
    public String last() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** Checks the commands written since the mark (an earlier received.size()), in order. */
    public void assertSince(int mark, String... commands) {
        assertEquals(Arrays.asList(commands), received.subList(mark, received.size()));
    }

    /** Runs what is posted to the main looper (Robolectric's looper is paused). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view with this id. */
    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** One touch event at x, y in the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A quick tap at the view's centre: finger down and up with no time between (no drag, no long press). */
    public static void press(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Taps the screen's SwitchButton and lets its animation end, when it reports the change. */
    public static void flip(Activity screen, int id) {
        press(screen.findViewById(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The intent the screen started last, taken off the list. */
    public static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds; fails after about 5 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the condition did not hold within 5 s");
    }
}
