package com.tellavan.wonder_ai.utils.BluetoothTool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's Bluetooth LE service. TitleActivity only names it in an Intent that it neither starts
 * nor binds; the link to the robot itself is BleManager, shared by the screens.
 */
public class BLEService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
