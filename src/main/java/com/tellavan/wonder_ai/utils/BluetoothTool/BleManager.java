package com.tellavan.wonder_ai.utils.BluetoothTool;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.utils.CommandConstant;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The Bluetooth LE link to an AiNova or AiArm robot, shared by every TitleActivity screen.
 * The robot offers a serial-over-BLE service: the app writes "CMD|n|...$" text to its write
 * characteristic, and the robot notifies its replies on the notify characteristic in the same
 * frame, e.g. "CMD|3|85$" (battery 85 %) or "CMD|4|123$" (ultrasonic distance, the answer to
 * "CMD|4$"). A frame may arrive split over several notifications; '$' ends it.
 * State goes to TitleActivity.isConnected and CommandConstant; events go to the handler of the
 * screen in front as the what codes of TitleActivity.MsgCallBack.
 */
public class BleManager {
    private static final String TAG = "BleManager";

    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** The app writes commands here. */
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** The robot notifies its replies here. */
    public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The what codes TitleActivity.MsgCallBack handles.
    private static final int MSG_CONNECTED = 11;
    private static final int MSG_DISCONNECTED = 13;
    private static final int MSG_RECEIVED = 15;
    private static final int MSG_SEND_FAIL = 29;

    private final Context context;
    private Handler handler;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    // GATT takes one write at a time, so commands wait here until the previous one is acknowledged.
    private final LinkedList<String> sendQueue = new LinkedList<>();
    private boolean writing;
    private final StringBuilder received = new StringBuilder();

    public BleManager(Context context) {
        this.context = context;
    }

    /**
     * The handler of the screen in front, which gets the MSG_ codes.
     */
    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Connects to the robot, dropping any earlier link. isConnected turns true once the
     * serial service is found and its notifications are on.
     */
    public synchronized void connect(BluetoothDevice device) {
        linkLost(gatt);
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Disconnects on the user's request.
     */
    public synchronized void stop() {
        BluetoothGatt g = gatt;
        if (g != null) {
            g.disconnect();
            linkLost(g);
        }
    }

    /**
     * Queues one command for the robot. Without a link it is dropped.
     */
    public synchronized void write(String cmd) {
        if (writeCharacteristic == null) {
            Log.d(TAG, "not connected, dropped: " + cmd);
            return;
        }
        sendQueue.add(cmd);
        if (!writing) {
            writeNext();
        }
    }

    private synchronized void writeNext() {
        String cmd = sendQueue.poll();
        if (cmd == null || writeCharacteristic == null) {
            writing = false;
            return;
        }
        writing = true;
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        writeCharacteristic.setValue(cmd.getBytes(StandardCharsets.US_ASCII));
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            writing = false;
            sendQueue.clear();
            post(MSG_SEND_FAIL, cmd);
        }
    }

    /**
     * Closes the link once, whoever notices first: the user, the robot or a failed step.
     */
    private synchronized void linkLost(BluetoothGatt lost) {
        if (lost == null || lost != gatt) {
            return;
        }
        gatt.close();
        gatt = null;
        writeCharacteristic = null;
        sendQueue.clear();
        writing = false;
        received.setLength(0);
        TitleActivity.isConnected = false;
        CommandConstant.AiNova_BATTERY = -1;
        CommandConstant.AiNova_ULTRASONIC = -1;
        post(MSG_DISCONNECTED, null);
    }

    private synchronized void onServicesReady(BluetoothGatt g) {
        if (g != gatt) {
            return;
        }
        BluetoothGattService service = g.getService(SERVICE_UUID);
        BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(WRITE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        if (write == null || notify == null) {
            Log.e(TAG, "no serial service on " + g.getDevice().getAddress());
            g.disconnect();
            linkLost(g);
            return;
        }
        writeCharacteristic = write;
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
        // Commands wait until the robot has taken the notification switch.
        writing = true;
        if (config == null) {
            linkReady(g);
        } else {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(config)) {
                linkReady(g);
            }
        }
    }

    private synchronized void linkReady(BluetoothGatt g) {
        if (g != gatt) {
            return;
        }
        TitleActivity.isConnected = true;
        post(MSG_CONNECTED, null);
        writeNext();
    }

    private synchronized void onReceived(byte[] value) {
        if (value == null) {
            return;
        }
        received.append(new String(value, StandardCharsets.US_ASCII));
        int end;
        while ((end = received.indexOf("$")) >= 0) {
            String frame = received.substring(0, end);
            received.delete(0, end + 1);
            String[] fields = frame.trim().split("\\|");
            if (fields.length < 3 || !fields[0].equals("CMD")) {
                continue;
            }
            try {
                if (fields[1].equals("3")) {
                    CommandConstant.AiNova_BATTERY = Integer.parseInt(fields[2]);
                } else if (fields[1].equals("4")) {
                    CommandConstant.AiNova_ULTRASONIC = Integer.parseInt(fields[2]);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "bad frame: " + frame);
                continue;
            }
            post(MSG_RECEIVED, frame);
        }
    }

    private void post(int what, Object obj) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }

    // Called on a Bluetooth thread (under Robolectric, on the caller's thread).
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    linkLost(g);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                linkLost(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onServicesReady(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            linkReady(g);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                post(MSG_SEND_FAIL, null);
            }
            synchronized (BleManager.this) {
                if (g == gatt) {
                    writeNext();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onReceived(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            onReceived(value);
        }
    };
}
