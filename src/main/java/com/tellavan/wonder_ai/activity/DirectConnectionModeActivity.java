/*
 * Runs the phone side of joining a robot to Wi-Fi, branching on the static
 * SearchDeviceActivity.model. With model 1, onResume lists scan results whose SSID starts with HW-
 * or WN-, and tapping one has WifiAdmin join it with an empty password on a background thread.
 * With model 2, once the phone is already on such a network, onResume waits three seconds and
 * sends the router SSID and password from SearchDeviceActivity over a TCP socket as JSON. It then
 * leaves that network and joins the router. Both paths start ScanProcessTask, which posts a timed
 * progress count to mHandler, and MsgCallBack redraws the progress view and closes the activity
 * when the count ends.
 */
package com.tellavan.wonder_ai.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellavan.wonder_ai.connect.WifiAdmin;
import com.tellavan.wonder_ai.view.BluetoothProgressView;
import com.tellavan.wonderai.R;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DirectConnectionModeActivity extends Activity {
    /**
     * Adds, creates and disconnects network configurations; called from list taps and from the
     * socket thread after the credentials are sent.
     */
    protected WifiAdmin mWifiAdmin;
    private Button btn_WIFI;
    private TextView tvNo_wifi;
    /**
     * Count of HW-/WN- entries added by the latest showRobotWifi pass; zero shows tvNo_wifi.
     */
    private int wifi_number = 0;

    private ListView wifiList;
    private WifiAdapter wifiAdapter;
    /**
     * Replaced on each showRobotWifi call by the system's current scan results.
     */
    private List<ScanResult> mWifiList; //扫描到的wifi列表

    public static final int MSG_UPDATA_VALUE = 0;//更新数值
    public static final int MSG_SCAN_OVER = 1;//完成正在处理
    /**
     * Progress count written by ScanProcessTask's background loop and read on the main thread by
     * MsgCallBack.
     */
    protected int value = 0;
    /**
     * Inclusive upper bound of the progress loop: 101 steps of 150 ms each, about 15 s, before the
     * activity closes.
     */
    private int TIMEOUT =100;
    private int timing = 0;
    /**
     * SSID of the tapped list entry, taken from ScanResult.SSID and so without surrounding quotes.
     */
    private String select_ssid ;
    /**
     * Kept so onDestroy can cancel the running count; each tap or model-2 resume replaces it.
     */
    private ScanProcessTask scanTask;
    /**
     * SSID the phone is on, as WifiInfo.getSSID returns it, which wraps UTF-8 names in double
     * quotes.
     */
    private String WIFI_Name_;
    /**
     * Router SSID copied from SearchDeviceActivity.WIFI_Name on the socket thread just before
     * sending.
     */
    private String wifi_name;
    private BluetoothProgressView bluetoothProgressView;
    /**
     * Main-thread handler that turns progress messages into view updates; recreated in onResume.
     */
    private Handler mHandler;


    /**
     * Wires views and the adapter and installs the tap handler; the list is filled later, in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_connection_mode);
        mHandler = new Handler(new DirectConnectionModeActivity.MsgCallBack());
        btn_WIFI = (Button) findViewById(R.id.btn_WIFI);
        wifiList = (ListView) findViewById(R.id.wifi_list);
        tvNo_wifi = (TextView) findViewById(R.id.tvNo_wifi);
        bluetoothProgressView = findViewById(R.id.bluetooth_progress);
        bluetoothProgressView.setText(getString(R.string.connecting));
        bluetoothProgressView.setColor(Color.parseColor("#F99000"));
        bluetoothProgressView.setTextColor(Color.parseColor("#F99000"));
        this.mWifiAdmin = new WifiAdmin(this);
        wifiAdapter = new WifiAdapter(this);
        wifiList.setAdapter(wifiAdapter);
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        WIFI_Name_ = wifiInfo.getSSID();
        // A tap hides the list, shows progress and starts the timed count. On a separate thread it
        // asks WifiAdmin to create and add a configuration for the chosen SSID, with password ""
        // and type argument 1.
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                select_ssid = wifiAdapter.getItem(i).wifiName;
                wifiList.setVisibility(View.GONE);
                bluetoothProgressView.setVisibility(View.VISIBLE);
                bluetoothProgressView.setText(getString(R.string.connecting));
                scanTask = new ScanProcessTask();
                scanTask.execute();
                new Thread() {
                    @Override
                    public void run() {
                        mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(select_ssid, "", 1));
                    }
                }.start();
            }
        });
    }

    /**
     * Runs on every return to the activity, so the SSID is read again after the Wi-Fi picker
     * opened by btn_WIFI closes.
     */
    @Override
    protected void onResume() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
       WIFI_Name_ = wifiInfo.getSSID();
       mHandler = new Handler(new DirectConnectionModeActivity.MsgCallBack());
       if (SearchDeviceActivity.model == 1) { // provisioning goes through the Wi-Fi button alone
           showRobotWifi(wifiManager);
       }
       // The prefix is tested from offset 1 to skip the opening quote getSSID adds, so a quoted
       // HW-… name matches. On such a network outside model 2 the activity closes.
       if(WIFI_Name_.startsWith("HW-", 1)|| WIFI_Name_.startsWith("WN-", 1)){
           if(SearchDeviceActivity.model == 2){
               btn_WIFI.setVisibility(View.GONE);
               wifiList.setVisibility(View.GONE);
               bluetoothProgressView.setVisibility(View.VISIBLE);
               bluetoothProgressView.setText(getString(R.string.connecting));
               scanTask = new ScanProcessTask();
               scanTask.execute();
               // Sleeps 3 s, then re-reads the static model, so a change during the wait skips the
               // send.
               new Thread() {
                   @Override
                   public void run() {
                       try {
                           Thread.sleep(3000);
                       } catch (InterruptedException e) {
                       }
                       if(SearchDeviceActivity.model == 2){ //配网时才需要通过socket把wifi信息发给设备
                           wifi_name = SearchDeviceActivity.WIFI_Name; //要连接的路由名
                           new Thread() {
                               @Override
                               public void run() {
                                   Socket socket = null;
                                   try {
                                       // Host comes from the settings preference robot_ap_host,
                                       // with a built-in default. Any connect or write failure
                                       // jumps to the catch and skips the network switch.
                                       socket = new Socket(getSharedPreferences("settings", MODE_PRIVATE).getString("robot_ap_host", "192.168.149.1"),9026);  //开启socket， 并连接至服务器的ip和端口（pi的192.168.149.1和9026）
                                       OutputStream outputStream = socket.getOutputStream();
                                       // Payload shape is {"setwifi":{"ssid":<router
                                       // SSID>,"passwd":<password>}}, written as UTF-8 with
                                       // nothing after it; closing the socket ends the stream.
                                       JSONObject jobject = new JSONObject();   //创建json包含wifi的ssid和passwd
                                       JSONObject jobjectC = new JSONObject();
                                       jobjectC.put("ssid", wifi_name);
                                       jobjectC.put("passwd", SearchDeviceActivity.Password);
                                       jobject.put("setwifi", jobjectC);
                                       Log.i("setwifi", wifi_name);
                                       outputStream.write(jobject.toString().getBytes("utf-8"));  //写入IO流让服务器接收
                                       outputStream.close();//关闭IO
                                       socket.close();//关闭socket
                                       // Reached only after the send succeeds: the phone leaves
                                       // its current network and joins the router with type
                                       // argument 3.
                                       mWifiAdmin.disconnectWifi(mWifiAdmin.getNetworkId());
                                       mWifiAdmin.addNetwork(mWifiAdmin.CreateWifiInfo(wifi_name, SearchDeviceActivity.Password, 3));
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   } finally {
                                       // Closes the socket on every path; closing an already
                                       // closed socket has no effect.
                                       if (socket != null) {
                                           try {
                                               socket.close();
                                           } catch (Exception e) {
                                           }
                                       }
                                   }
                               }
                           }.start();
                       }
                   }
               }.start();
           }else{
               // On a robot network without model 2 the activity simply closes.
               finish();
           }
       }
       super.onResume();
    }

    /**
     * 监听点击事件
     * @param v
     */
    public void onClick(View v) {
        // btn_WIFI hides the list and opens the system Wi-Fi chooser through the PICK_WIFI_NETWORK
        // action; onResume re-checks the connection on return. left_button closes the activity.
        switch (v.getId()) {
            case R.id.btn_WIFI:
                wifiList.setVisibility(View.GONE);
                Intent wifi = new Intent();
                wifi.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(wifi);
                break;
            case R.id.left_button:
                finish();
                break;
        }
    }

    /**
     * In direct connection, lists the robots' own access points ("HW-" and "WN-" names) found by
     * the Wi-Fi scan; tapping one joins it.
     */
    private void showRobotWifi(WifiManager wifiManager) {
        // Only prompts: a permission request is answered asynchronously, so the scan below runs
        // either way.
        mayRequestLocation();
        // startScan only requests a scan, and getScanResults returns whatever the system already
        // holds, which may come from an earlier scan.
        wifiManager.startScan();
        mWifiList = wifiManager.getScanResults();
        wifiAdapter.clear();
        wifi_number = 0;
        for (ScanResult result : mWifiList) {
            if (result.SSID.startsWith("HW-") || result.SSID.startsWith("WN-")) {
                // calculateSignalLevel with 5 levels maps RSSI to 0–4, matching the five icons in
                // getView.
                wifiAdapter.add(result.SSID, WifiManager.calculateSignalLevel(result.level, 5));
                wifi_number++;
            }
        }
        tvNo_wifi.setVisibility(wifi_number == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 请求定位服务
     */
    private void mayRequestLocation() {
        // With location services off, only a toast is shown and no permission is requested.
        if (!isLocationEnabled()) {
            Toast.makeText(this, R.string.gps_prompt, Toast.LENGTH_SHORT).show();
            return;
        }

        // Runtime permissions apply from Android M on; the request uses code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so no MSG_SCAN_OVER is posted for an already
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanTask != null)
            scanTask.cancel(true);
    }

    /**
     * Any location mode other than off counts as enabled; a missing setting counts as disabled.
     */
    public boolean isLocationEnabled() {
        try {
            int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * WIFI适配器
     */
    class WifiAdapter extends BaseAdapter {
        /**
         * Used only to inflate row layouts.
         */
        private Context context;
        /**
         * Rows in insertion order; position is both index and id.
         */
        private ArrayList<WifiInfo> wifiInfoList;

        public WifiAdapter(Context context) {
            this.context = context;
            wifiInfoList = new ArrayList<WifiInfo>();
        }

        /**
         * Refreshes after every append, so showRobotWifi triggers one redraw per matching result.
         */
        public void add(String name, int Rssi) {

            WifiInfo wifiInfo = new WifiInfo(name, Rssi);
            wifiInfoList.add(wifiInfo);
            notifyDataSetChanged();
        }

        /**
         * 移除
         * @param index
         */
        public void remove(int index) {
            // An index outside the list makes ArrayList throw IndexOutOfBoundsException.
            wifiInfoList.remove(index);
            notifyDataSetChanged();
        }

        /**
         * 清除
         */
        public void clear() {
            wifiInfoList.clear();
            notifyDataSetChanged();
        }

        /**
         * 通知更新
         */
        public void notifydata() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wifiInfoList.size();
        }

        @Override
        public WifiInfo getItem(int position) {
            return wifiInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row brings its holder as its tag; otherwise wifi_item is inflated and a new
         * holder is stored on it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_item, parent, false);
                holder.wifiNameText = (TextView) convertView.findViewById(R.id.wifi_name);
                holder.rssiImag = (ImageView) convertView.findViewById(R.id.rssi_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WifiInfo wifiInfo = wifiInfoList.get(position);
            holder.wifiNameText.setText(wifiInfo.wifiName);
            // Rssi is the 0–4 level from showRobotWifi; any other value also shows wifi_4.
            switch (wifiInfo.Rssi){
                case 0:
                    holder.rssiImag.setImageResource(R.drawable.wifi_0);
                    break;
                case 1:
                    holder.rssiImag.setImageResource(R.drawable.wifi_1);
                    break;
                case 2:
                    holder.rssiImag.setImageResource(R.drawable.wifi_2);
                    break;
                case 3:
                    holder.rssiImag.setImageResource(R.drawable.wifi_3);
                    break;
                case 4:
                    holder.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
                default:
                    holder.rssiImag.setImageResource(R.drawable.wifi_4);
                    break;
            }

            return convertView;
        }

        /**
         * 布局
         */
        class ViewHolder {
            /**
             * Looked up once per inflated row and reused with the recycled view.
             */
            TextView wifiNameText;
            ImageView rssiImag;
        }
    }

    /**
     * WIFI信息
     */
    class WifiInfo {
        String wifiName; //WIFI名
        int Rssi; //信号
        /**
         * Rssi holds a signal level, not a raw dBm value.
         */
        public WifiInfo(String wifiName, int rssi) {
            this.wifiName = wifiName;
            this.Rssi = rssi;
        }
    }
    /**
     * Returning true marks every message as handled, including unknown what codes.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATA_VALUE:
                    // value is read at delivery, so it can be ahead of the step that posted the
                    // message.
                    bluetoothProgressView.setValue(value);
                    bluetoothProgressView.postInvalidate();
                    break;
                case MSG_SCAN_OVER:
                    bluetoothProgressView.postInvalidate();
                    // The end of the count closes the activity whether or not a connection was
                    // made.
                    finish();
                    break;
            }
            return true;
        }
    }

    /**
     * 进度表更新
     */
    class ScanProcessTask extends AsyncTask<Void, Void, Void> {

        /**
         * Counts value from 0 to TIMEOUT inclusive, posting one update and sleeping 150 ms per
         * step: 101 × 150 ms ≈ 15.2 s.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            //透过值，不是真正的处理
            for (value = 0;value <= TIMEOUT;value ++) {
                Message msg = new Message();
                msg.what = MSG_UPDATA_VALUE;
                mHandler.sendMessage(msg);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {

                }
            }
            return null;
        }

       /**
        * Runs on the main thread after the loop and posts MSG_SCAN_OVER, which makes MsgCallBack
        * finish the activity.
        */
       @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Message msg = new Message();
            msg.what = MSG_SCAN_OVER;
            mHandler.sendMessage(msg);
        }
    }
}
