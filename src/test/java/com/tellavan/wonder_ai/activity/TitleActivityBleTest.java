/*
 * Plays the robot's side of a Bluetooth LE link with Robolectric's Bluetooth shadows, checking the
 * link that TitleActivity.bleManager and the title-bar screens keep. A scan result makes the robot
 * visible; robotAccepts adds the serial service to the GATT the app opened and reports a
 * connection; robotSends feeds notifications straight into the app's GATT callback. The tests
 * check what the app writes, how framed replies update the static readings in CommandConstant, and
 * how a stop, a failed write or a remote disconnection change TitleActivity.isConnected. The
 * statics are shared across tests, so setUp resets them and tearDown stops any manager left
 * running.
 */
package com.tellavan.wonder_ai.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.AiNova.AiNovaHomePage;
import com.tellavan.wonder_ai.utils.BluetoothTool.BleManager;
import com.tellavan.wonder_ai.utils.CommandConstant;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Bluetooth LE link of the AiNova/AiArm screens. The test plays the robot through
 * Robolectric's Bluetooth shadows: it advertises (scan result), offers the serial service on the
 * GATT the app opened, accepts or drops the connection, takes the app's writes and notifies replies.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityBleTest {
    /**
     * UUID of the descriptor on the notify characteristic that the app writes
     * ENABLE_NOTIFICATION_VALUE to.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    private BluetoothDevice robot;
    /**
     * Set by robotAccepts and read by robotSends, so robotSends needs robotAccepts to have run
     * first in the same test.
     */
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() {
        // These statics survive from one test to the next; -1 is the value the app is expected to
        // hold when no reading has arrived.
        TitleActivity.bleManager = null;
        TitleActivity.isConnected = false;
        CommandConstant.AiNova_BATTERY = -1;
        CommandConstant.AiNova_ULTRASONIC = -1;
        // Without these runtime permissions the app could not scan or connect, so they are granted
        // before any screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device object is the one the app will connect to; its shadow keeps the GATT clients
        // the app opens on it.
        robot = adapter.getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        if (TitleActivity.bleManager != null) {
            TitleActivity.bleManager.stop();
        }
    }

    @Test
    public void searchConnectSendReceiveAndDisconnect() throws Exception {
        // The scan result is added before the screen starts so the scan the button begins can find
        // the robot.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(robot, null, -50, 0L));
        AiNovaHomePage home = Robolectric.buildActivity(AiNovaHomePage.class).setup().get();

        // The title-bar Bluetooth button lists the robot found by the scan; tapping it connects.
        home.onRightBtn();
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = dialog.getContentView().findViewById(R.id.lv_ble_devices);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Tapping the robot closes the list and stops scanning, but the link only counts as
        // connected once the robot accepts.
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertFalse(TitleActivity.isConnected);

        BluetoothGatt gatt = robotAccepts();
        assertTrue(TitleActivity.isConnected);
        // On connecting, the app turned on notifications by writing ENABLE_NOTIFICATION_VALUE to
        // the notify characteristic's descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                notify.getDescriptor(CLIENT_CONFIG).getValue());

        home.sendBatteryCMD("CMD|2|50|50$");
        assertEquals("CMD|2|50|50$", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII));

        // Replies use the commands' frame; one may come split over two notifications.
        robotSends(gatt, "CMD|3|85$CMD|4|1");
        robotSends(gatt, "23$");
        assertEquals(85, CommandConstant.AiNova_BATTERY);
        assertEquals(123, CommandConstant.AiNova_ULTRASONIC);
        // The battery label is checked only after a short real-time wait and a run of the main
        // looper's pending tasks.
        Thread.sleep(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("85%", ((TextView) home.findViewById(R.id.tv_electricity)).getText().toString());

        // Stopping drops the connection flag, closes the GATT and resets the battery reading; a
        // send afterwards writes nothing, so the last written bytes are still the earlier command.
        TitleActivity.bleManager.stop();
        assertFalse(TitleActivity.isConnected);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(-1, CommandConstant.AiNova_BATTERY);
        home.sendBatteryCMD("CMD|7$");
        assertEquals("CMD|2|50|50$", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII));
    }

    @Test
    public void failedSendIsReportedAndRobotCanDropTheLink() {
        // Setting up TitleActivity leaves TitleActivity.bleManager in place, so the test connects
        // to the robot directly without a scan.
        TitleActivity screen = Robolectric.buildActivity(TitleActivity.class).setup().get();
        TitleActivity.bleManager.connect(robot);
        BluetoothGatt gatt = robotAccepts();
        // A battery reading of 40 is received first so that the reset to -1 after the drop can be
        // seen.
        robotSends(gatt, "CMD|3|40$");

        // The next characteristic write returns this result instead of success; the app reports it
        // with a toast and keeps the link up.
        shadowOf(gatt).setWriteCharacteristicResult(257);
        screen.sendBatteryCMD("CMD|7$");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.send_data_fail_reconnect), ShadowToast.getTextOfLatestToast());
        assertTrue(TitleActivity.isConnected);

        shadowOf(gatt).notifyDisconnection(robot.getAddress());
        assertFalse(TitleActivity.isConnected);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(-1, CommandConstant.AiNova_BATTERY);
    }

    /** The robot offers the serial service on the GATT the app opened and accepts the connection. */
    private BluetoothGatt robotAccepts() {
        // The app must already have started connecting, or the shadow would hold no GATT to answer
        // on.
        BluetoothGatt gatt = shadowOf(robot).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        // The service and notification permission are set before the connection is reported, so
        // the discovery and notification setup that follow the connection find them.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).notifyConnection(robot.getAddress());
        return gatt;
    }

    private void robotSends(BluetoothGatt gatt, String text) {
        // Calls the app's own GATT callback as if the robot had notified the bytes on the notify
        // characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, text.getBytes(StandardCharsets.US_ASCII));
    }
}
