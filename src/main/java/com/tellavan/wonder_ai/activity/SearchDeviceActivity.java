/*
 * Finds robots on the local network and opens the matching home page. search sends one UDP
 * {"op":"search"} request and collects replies for three seconds on a background thread. Each
 * reply is added to the grid on the UI thread through addDevice. Tapping a device calls
 * openHomePage, which picks the home-page activity from the device id. The two buttons set the
 * static model, WIFI_Name and Password fields before starting DirectConnectionModeActivity, which
 * reads them for a direct connection or for Wi-Fi provisioning.
 */
package com.tellavan.wonder_ai.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.JetAcker.JetAckerHomePageActivity;
import com.tellavan.wonder_ai.activity.JetArm.Pro.JetArmProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetArm.Starter.JetArmStarterHomePageActivity;
import com.tellavan.wonder_ai.activity.JetAuto.JetAutoHomePageActivity;
import com.tellavan.wonder_ai.activity.JetAutoPro.JetAutoProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetAutoTank.JetAutoTankHomePageActivity;
import com.tellavan.wonder_ai.activity.JetHexa.JetHexaAdvanced.JetHexaProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetHexa.JetHexaROS2.JetHexaROS2HomePageActivity;
import com.tellavan.wonder_ai.activity.JetMax.JetMaxHomePageActivity;
import com.tellavan.wonder_ai.activity.JetMaxPro.JetMaxProHomePageActivity;
import com.tellavan.wonder_ai.activity.JetRover.JetRoverAckerHomePageActivity;
import com.tellavan.wonder_ai.activity.JetRover.JetRoverHomePageActivity;
import com.tellavan.wonder_ai.activity.JetRover.JetRoverTankHomePageActivity;
import com.tellavan.wonder_ai.activity.JetSpider.SpiderHomePageActivity;
import com.tellavan.wonder_ai.activity.ROSOrin.ROSOrinHomePageActivity;
import com.tellavan.wonder_ai.component.HorizontalListViewAdapter;
import com.tellavan.wonder_ai.component.InputWifiDialog;
import com.tellavan.wonderai.R;

import org.json.JSONObject;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Finds the robots on the local network, lists them by device id and opens the home page of the
 * tapped one with the "deviceid" and "deviceip" extras. It also leads to the direct connection to a
 * robot's own access point and to Wi-Fi provisioning (DirectConnectionModeActivity).
 */
public class SearchDeviceActivity extends TitleActivity {
    //拍照保存目录
    public static String photofile_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WonderAi";
    //1 直连, 2 配网
    public static int model;
    /**
     * Filled in only by startProvisioning, just before the next screen opens; a direct connection
     * leaves them unchanged.
     */
    public static String WIFI_Name;
    public static String Password;

    // A robot answers {"op":"search"} on this UDP port with {"deviceid":"..."}.
    private static final int SEARCH_PORT = 9027;
    /**
     * One window for all replies, counted from the moment the request is sent.
     */
    private static final int SEARCH_TIME_MS = 3000;

    private HorizontalListViewAdapter adapter;
    private TextView noDeviceTv;
    /**
     * True from the start of a search until the worker thread has finished and the UI thread has
     * reset it; it blocks a second concurrent search.
     */
    private boolean searching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device);
        setLeftBtn(true);
        showRightBtn(false);
        showLogo(false);
        showLogo_tv(true, MainActivity.deviceName);
        showTv_electricity(false, "");
        showIv_electricity(false, R.drawable.battery);
        showRefreshBtn(true);
        // Creates the photo folder up front so later photo saves have somewhere to write.
        new File(photofile_path).mkdirs();

        noDeviceTv = (TextView) findViewById(R.id.tv_no_device);
        GridView deviceList = (GridView) findViewById(R.id.device_list);
        adapter = new HorizontalListViewAdapter(this);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectIndex(position);
                // Passes the raw id and the sender's address as received; openHomePage upper-cases
                // its own copy only for matching.
                openHomePage(adapter.getItem(position).get("item_id"), adapter.getItem(position).get("ip"));
            }
        });
        ((Button) findViewById(R.id.direct_connect_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                model = 1;
                startActivity(new Intent(SearchDeviceActivity.this, DirectConnectionModeActivity.class));
            }
        });
        ((Button) findViewById(R.id.network_config_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProvisioning();
            }
        });
        // The first search starts as soon as the screen opens; the refresh button repeats it.
        search();
    }

    @Override
    protected void onRefreshClick(View v) {
        search();
    }

    private void search() {
        // A refresh tap during a running search is ignored rather than starting a second socket.
        if (searching) {
            return;
        }
        searching = true;
        // Old results are cleared first, so the grid shows only robots that answer this search.
        adapter.clear();
        noDeviceTv.setText(R.string.searching_device);
        RefreshBtnAnimStart(true);
        // By default the request is a broadcast; a "search_host" setting in the "settings"
        // preferences aims it at one address instead.
        final String host = getSharedPreferences("settings", MODE_PRIVATE).getString("search_host", "255.255.255.255");
        new Thread() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    byte[] ask = "{\"op\":\"search\"}".getBytes("utf-8");
                    socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(host), SEARCH_PORT));
                    long end = System.currentTimeMillis() + SEARCH_TIME_MS;
                    byte[] buf = new byte[1024];
                    while (System.currentTimeMillis() < end) {
                        // The timeout is the time left in the window, with a floor of 1 ms because
                        // a timeout of 0 would make receive block forever.
                        socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                        DatagramPacket answer = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(answer);
                        } catch (SocketTimeoutException e) {
                            // A timeout means the window is over, so the loop stops waiting.
                            break;
                        }
                        // Only the bytes actually received are decoded, so the reused buffer's
                        // leftovers from a longer earlier reply are not read.
                        final String id = new JSONObject(new String(answer.getData(), 0, answer.getLength(), "utf-8")).getString("deviceid");
                        final String ip = answer.getAddress().getHostAddress();
                        // The adapter and views may only be changed on the UI thread, hence the
                        // hop for each device.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDevice(id, ip);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the loop ends and after any exception, so the spinner always stops
                // and the flag is always cleared.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searching = false;
                        RefreshBtnAnimStart(false);
                        // The "no device" text appears only when nothing answered.
                        noDeviceTv.setText(adapter.getCount() == 0 ? getString(R.string.no_device_found) : "");
                    }
                });
            }
        }.start();
    }

    private void addDevice(String id, String ip) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // A second reply with the same id and address is dropped, so each robot is listed
            // once.
            if (adapter.getItem(i).get("ip").equals(ip) && adapter.getItem(i).get("item_id").equals(id)) {
                return;
            }
        }
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("item_id", id);
        item.put("ip", ip);
        adapter.add(item);
        noDeviceTv.setText("");
    }

    /**
     * The home page follows from the device id, tested in the adapter's order (a JETAUTOPRO id also
     * contains JETAUTO); an id that names no known robot falls back to the product tapped on the
     * start screen.
     */
    private void openHomePage(String deviceId, String deviceIp) {
        // Matching works on an upper-cased copy; the intent still carries the id as the robot sent
        // it.
        String id = deviceId.toUpperCase();
        if (!id.contains("JET") && !id.contains("ROSORIN") && MainActivity.deviceName != null) {
            // An id without a known family name gets the product picked on the start screen
            // prepended, so the chain below can match on that.
            id = MainActivity.deviceName + "_" + id;
        }
        Class<?> home;
        if (id.contains("JETARM_STARTER")) {
            home = JetArmStarterHomePageActivity.class;
        } else if (id.contains("JETARM_ADVANCED")) {
            home = JetArmProHomePageActivity.class;
        } else if (id.contains("JETMAX")) {
            // Within JETMAX, a PRO anywhere in the id selects the Pro home page.
            home = id.contains("PRO") ? JetMaxProHomePageActivity.class : JetMaxHomePageActivity.class;
        } else if (id.contains("JETTANK")) {
            home = JetAutoTankHomePageActivity.class;
        } else if (id.contains("JETAUTOPRO")) {
            home = JetAutoProHomePageActivity.class;
        } else if (id.contains("JETAUTO")) {
            home = JetAutoHomePageActivity.class;
        } else if (id.contains("JETHEXA")) {
            home = id.contains("JETHEXAPRO") ? JetHexaProHomePageActivity.class : JetHexaROS2HomePageActivity.class;
        } else if (id.contains("JETROVER_TANK")) {
            home = JetRoverTankHomePageActivity.class;
        } else if (id.contains("JETROVER_ACKER")) {
            home = JetRoverAckerHomePageActivity.class;
        } else if (id.contains("JETROVER")) {
            home = JetRoverHomePageActivity.class;
        } else if (id.contains("JETACKER")) {
            home = JetAckerHomePageActivity.class;
        } else if (id.contains("ROSORIN")) {
            home = ROSOrinHomePageActivity.class;
        } else if (id.contains("JETSPIDER")) {
            home = SpiderHomePageActivity.class;
        } else {
            // An id that matches none of these opens nothing; the grid selection is still set.
            return;
        }
        Intent intent = new Intent(this, home);
        intent.putExtra("deviceid", deviceId);
        intent.putExtra("deviceip", deviceIp);
        startActivity(intent);
    }

    /**
     * 配网: the phone's current Wi-Fi is the router the robot should join. Its password is asked
     * (prefilled when remembered), then DirectConnectionModeActivity hands both to the robot once the
     * phone is on the robot's own access point.
     */
    private void startProvisioning() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID returns the name in double quotes, and they are stripped before it is used as a
        // key and sent on.
        final String ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        final SharedPreferences wifiSp = getSharedPreferences("wifi", MODE_PRIVATE);
        // Passwords are remembered per SSID in the "wifi" preferences; an unknown network prefills
        // an empty password.
        ConnectWifiInfo saved = new ConnectWifiInfo(ssid, wifiSp.getString(ssid, ""));
        InputWifiDialog.createDialog(getFragmentManager(), saved.wifiName, saved.password, new InputWifiDialog.OnInputPasswordListenner() {
            @Override
            public void onInputPassword(String password) {
                // The entered password is saved before moving on, so the next provisioning of the
                // same network is prefilled.
                wifiSp.edit().putString(ssid, password).apply();
                // The static fields must be set before the activity starts, because
                // DirectConnectionModeActivity reads them instead of intent extras.
                model = 2;
                WIFI_Name = ssid;
                Password = password;
                startActivity(new Intent(SearchDeviceActivity.this, DirectConnectionModeActivity.class));
            }
        });
    }
}
