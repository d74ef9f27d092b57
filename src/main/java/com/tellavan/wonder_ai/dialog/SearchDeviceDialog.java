package com.tellavan.wonder_ai.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tellavan.wonderai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup that scans for Bluetooth LE devices while it is shown and lists each one found once, by
 * name and address. Tapping one closes the popup and hands the device to the listener.
 */
public class SearchDeviceDialog extends PopupWindow implements AdapterView.OnItemClickListener {
    private Activity activity;
    private List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceNames;
    private BluetoothLeScanner scanner;
    private OnDeviceSelectedListener onDeviceSelectedListener;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (!devices.contains(device)) {
                devices.add(device);
                String name = device.getName();
                deviceNames.add(name == null ? device.getAddress() : name + "\n" + device.getAddress());
            }
        }
    };

    public SearchDeviceDialog(Activity activity, View view, int width, int height) {
        super(view, width, height, false);
        this.activity = activity;
        deviceNames = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView deviceList = view.findViewById(R.id.lv_ble_devices);
        deviceList.setAdapter(deviceNames);
        deviceList.setOnItemClickListener(this);
        view.findViewById(R.id.bt_ble_search_cancel).setOnClickListener(v -> dismiss());
        // Every way of closing, outside touches included, ends the scan.
        setOnDismissListener(() -> stopScan());
    }

    public static SearchDeviceDialog createDialog(Activity activity, int width, int height, OnDeviceSelectedListener onDeviceSelectedListener) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_search_device, null);
        SearchDeviceDialog searchDeviceDialog = new SearchDeviceDialog(activity, view, width, height);
        searchDeviceDialog.onDeviceSelectedListener = onDeviceSelectedListener;
        searchDeviceDialog.setOutsideTouchable(true);
        searchDeviceDialog.setBackgroundDrawable(new ColorDrawable()); // 为了使 setOutsideTouchable 生效
        return searchDeviceDialog;
    }

    /**
     * Shows the popup in the middle of the screen and starts the scan.
     */
    public void showDialog() {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Null while Bluetooth is off; the list then stays empty.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = devices.get(position);
        dismiss();
        onDeviceSelectedListener.onDeviceSelected(device);
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }
}
