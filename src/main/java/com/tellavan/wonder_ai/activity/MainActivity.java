/*
 * Lets the user pick a robot kit tier and then a model, routing each pick to a search or product
 * screen, while checking in the background for a newer app version. onCreate restores the last
 * tier from the "kit" preferences and calls one of the four set methods; each one restyles the
 * tier buttons, saves its index and fills the horizontal layout with clickable images. A tapped
 * image writes the static deviceName and starts the next activity. For the version check,
 * networdRequest runs on a worker thread, stores the response in resultStr, and posts
 * READ_VERSION_OVER; MsgCallBack then parses it on the UI thread and may show UpdateDialog.
 */
package com.tellavan.wonder_ai.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellavan.wonder_ai.activity.JetHexa.JetHexaHomePageActivity;
import com.tellavan.wonder_ai.activity.JetRover.JetRoverProductHomePageActivity;
import com.tellavan.wonder_ai.activity.ROSOrin.ROSOrinProductHomePageActivity;
import com.tellavan.wonder_ai.dialog.AboutUsDialog;
import com.tellavan.wonder_ai.dialog.UpdateDialog;
import com.tellavan.wonderai.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends TitleActivity {
    /**
     * Message code that networdRequest posts and MsgCallBack matches to know resultStr holds a
     * fresh response.
     */
    public static final int READ_VERSION_OVER = 1;
    /**
     * Set once at the end of onCreate from the locale tag: 0, 1 or 2, as the branches below assign
     * it; it is public static so other screens can read it.
     */
    public static int languageType;   //0 简体中文版（常规）1 繁体中文版  2 英文版（特殊）

    private LayoutInflater layoutInflater;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    //video size
    public static int videoHeight = 480;
    public static int videoWidth = 640;

    /**
     * Written by every image click handler just before startActivity, so the started screen can
     * read which model was chosen from this static.
     */
    public static String deviceName;

    public static boolean recvFlag = false;

    /**
     * Overwritten on every window focus change with the current display size in pixels.
     */
    public static int screenHigh;
    public static int screenWidth;

    //type
    private int[] primaryMovicetypes = {R.drawable.jet_max, R.drawable.jetarm_starter};

    private int[] advancedMovicetypes = {R.drawable.jet_auto, R.drawable.jetauto_tank, R.drawable.jetacker, R.drawable.jet_autopro};

    private int[] seniorMovicetypes = {R.drawable.jetarm_advanced, R.drawable.jethexa_picture,R.drawable.jethexa_2027, R.drawable.jetrover_all};

    private int[] majorMovicetypes = {R.drawable.rosorin_all, R.drawable.rosorin_pro};

    private Button primaryKitBtn;
    private Button advancedKitBtn;
    private Button seniorkitBtn;
    private Button majorkitBtn;

    /**
     * Written on the worker thread in networdRequest and read on the UI thread in MsgCallBack; the
     * Handler message that separates the two is what orders the write before the read.
     */
    private String resultStr;
    private Handler mHandler;

    private String downloadUrl;
    private String version;

    private LinearLayout linearLayout;
    /**
     * Preferences file "kit", holding "kit_select" as the index of the last chosen tier, from 0 to
     * 3.
     */
    private SharedPreferences sp;

    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setLeftBtn(false);
        showLeftBtn(true);
        showRightBtn(false);
        showLogo(false);
        showLogo_tv(true, getString(com.melvira.netlibrary.R.string.app_name));
        showTv_electricity(false, "");
        showIv_electricity(false, R.drawable.battery);


        // The Handler must exist before checkVersion starts the worker thread, which calls
        // mHandler.sendMessage; it is built on the UI thread so the callback runs there and may
        // show a dialog.
        mHandler = new Handler(new MsgCallBack());
        checkVersion();


        linearLayout = this.findViewById(R.id.id_hsll);
        layoutInflater = LayoutInflater.from(this);

        primaryKitBtn = (Button) this.findViewById(R.id.primarykit_btn);
        advancedKitBtn = (Button) this.findViewById(R.id.advancedkit_btn);
        seniorkitBtn = (Button) this.findViewById(R.id.seniorkit_btn);
        majorkitBtn = (Button) this.findViewById(R.id.majorkit_btn);

        // The set methods use the buttons, linearLayout, layoutInflater and sp, so these lookups
        // must all come before this restore. A stored value outside 0 to 3 matches no branch,
        // which leaves no tier highlighted and the layout empty.
        sp = getSharedPreferences("kit", MODE_PRIVATE);
        int kit_position = sp.getInt("kit_select", 0);
        if (kit_position == 0) {
            setPrimary();
        } else if (kit_position == 1) {
            setAdvance();
        } else if (kit_position == 2) {
            setSenior();
        } else if (kit_position == 3) {
            setMajor();
        }

        primaryKitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPrimary();
            }
        });

        advancedKitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAdvance();
            }
        });

        seniorkitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSenior();
            }
        });
        majorkitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMajor();
            }
        });


        // From API level N the configuration holds a locale list, and the first entry is taken;
        // older versions only have the single locale field.
        Locale locale = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;

        // The tag is compared as written, so "zh-CN" and "zh-Hans-CN" give 0, any tag containing
        // "zh-Hant" or equal to "zh-HK" or "zh-TW" gives 1, and everything else, plain "zh" or
        // "en-US" for example, gives 2.
        String str = locale.toLanguageTag();

        //若语言环境为zh—CN则languageType设置为0
        if (str.equals("zh-Hans-CN") || str.equals("zh-CN") ) {
            languageType = 0;
        }
        //若语言环境是zh-HK,则languageType设置为1
        else if (str.equals("zh-HK")||str.equals("zh-Hant-HK")||str.equals("zh-TW")||str.equals("zh-Hant-TW")||str.contains("zh-Hant")) {
            languageType = 1;
        }
        // 若语言环境为其他语言,此时languageType设置为2
        else   {
            languageType = 2;
        }


    }

//check version
    public void checkVersion() {
        // Network access runs on a new plain thread because it must stay off the UI thread; the
        // thread ends after one request, and nothing retries it.
        new Thread() {
            @Override
            public void run() {
                networdRequest();
            }
        }.start();
    }


    /**
     * Fetches the version information with a GET request. The address is read from the "settings"
     * preferences under "update_url", with a built-in address used when that key is absent.
     * Connect and read each time out after 3000 ms. Only a 200 response with a readable body posts
     * READ_VERSION_OVER; any other code is turned into an IOException that the catch below only
     * prints, so a failed check shows nothing to the user.
     */
    private void networdRequest() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(getSharedPreferences("settings", MODE_PRIVATE).getString("update_url", "https://www.vendor.example/downloads-getNewVersion?soft_name=WonderAi"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.connect();
            int code = conn.getResponseCode();
            if (code == 200) {
                String result = getStringByStream(conn.getInputStream());
                if (result == null) {
                    Log.d("vendor4", "失败了");
                } else {
                    resultStr = result;
                    Message msg = new Message();
                    msg.what = READ_VERSION_OVER;
                    mHandler.sendMessage(msg);
                    Log.d("vendor4", "result:" + result);
                }
            } else {
                throw new IOException("HTTP error code" + code);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including thrown timeouts, so the connection is released whether
            // or not a message was sent.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }


    /**
     * Decodes the whole stream as UTF-8 by reading up to 512 characters at a time until read
     * returns -1. It returns the text, an empty string for an empty body, or null when reading
     * fails, and null is the case networdRequest logs as failure.
     */
    private String getStringByStream(InputStream inputStream) {

        Reader reader;
        try {
            reader = new InputStreamReader(inputStream, "UTF-8");
            char[] rawBuffer = new char[512];
            StringBuffer buffer = new StringBuffer();
            int length;
            while ((length = reader.read(rawBuffer)) != -1) {
                buffer.append(rawBuffer, 0, length);
            }
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Runs on the UI thread because mHandler was made there. It expects JSON with a "data" object
     * that holds "version" and "download_url". Any parse or format error, such as a missing key or
     * a version that is not numeric once dots are removed, is swallowed, and no dialog appears.
     */
    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == READ_VERSION_OVER) {
                try {
                    JSONObject jsonObject = (JSONObject) new JSONTokener(resultStr).nextValue();
                    JSONObject json = jsonObject.getJSONObject("data");
                    MainActivity.this.version = json.getString("version");
                    downloadUrl = json.getString("download_url");

                    // Versions are compared by deleting the dots and reading the rest as an
                    // integer. For example, an installed "1.2.3" becomes 123 and a server "1.3.0"
                    // becomes 130, and since 123 < 130 the update path is taken.
                    if (Integer.valueOf(getVersionName().replace(".", "")) < Integer.valueOf(version.replace(".", ""))) {
                        // The dialog only opens when the download link contains the expected host
                        // string; any other link is ignored without notice.
                        if (downloadUrl.contains("vendor.example")) {
                            UpdateDialog.createDialog(getFragmentManager(), downloadUrl);
                        }
                    }

                } catch (Exception e) {
                }
            }
            // Returning true marks every message as handled, including codes other than
            // READ_VERSION_OVER, so the Handler does nothing further with it.
            return true;
        }
    }

    /**
     * All four set methods follow the same pattern: highlight their own button, reset the other
     * three to the orange unselected style, save their index under "kit_select" with a synchronous
     * commit, then rebuild the image row. removeAllViews comes first so that switching tiers
     * replaces the images instead of adding to them.
     */
    public void setPrimary() {
        primaryKitBtn.setBackground(this.getDrawable(R.drawable.kitbutton_selected));
        primaryKitBtn.setTextColor(Color.WHITE);
        advancedKitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        advancedKitBtn.setTextColor(Color.parseColor("#F99000"));
        seniorkitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        seniorkitBtn.setTextColor(Color.parseColor("#F99000"));
        majorkitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        majorkitBtn.setTextColor(Color.parseColor("#F99000"));
        linearLayout.removeAllViews();
        sp.edit().putInt("kit_select", 0).commit();
        for (int i = 0; i < primaryMovicetypes.length; i++) {
            // Inflating with the parent and attachToRoot false gives the item the layout
            // parameters of linearLayout without attaching it, and addView then attaches it once.
            View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            img.setImageResource(primaryMovicetypes[i]);
            linearLayout.addView(view);
            // The loop index is stored as the tag so that one listener body can tell the images
            // apart; getTag returns it as an Integer, and the (int) cast unboxes it.
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("niubility", "id: =" + view.getTag());
                    Intent intent = new Intent();
                    int id = (int) view.getTag();
                    switch (id) {
                        case 0://JETMAX
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETMAX";
                            startActivity(intent);
                            break;

                        case 1://JETARM_STARTER
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETARM_STARTER";
                            startActivity(intent);
                            break;
                    }
                }
            });
        }
    }


    /**
     * The display size is read here rather than in onCreate, and it refreshes on every focus gain,
     * so the static fields follow rotation or resizing while this activity is shown.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        screenHigh = outMetrics.heightPixels;
    }


    /**
     * Same pattern as setPrimary, but with index 1 and the four advanced images; every case in its
     * switch opens SearchDeviceActivity and only the deviceName differs.
     */
    public void setAdvance() {

        advancedKitBtn.setBackground(this.getDrawable(R.drawable.kitbutton_selected));
        advancedKitBtn.setTextColor(Color.WHITE);

        primaryKitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        primaryKitBtn.setTextColor(Color.parseColor("#F99000"));
        seniorkitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        seniorkitBtn.setTextColor(Color.parseColor("#F99000"));
        majorkitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        majorkitBtn.setTextColor(Color.parseColor("#F99000"));

        linearLayout.removeAllViews();
        sp.edit().putInt("kit_select", 1).commit();
        for (int i = 0; i < advancedMovicetypes.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            img.setImageResource(advancedMovicetypes[i]);
            linearLayout.addView(view);
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("niubility", "id: =" + view.getTag());
                    Intent intent = new Intent();
                    int id = (int) view.getTag();
                    switch (id) {
                        case 0://JETAUTO
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETAUTO";
                            startActivity(intent);
                            break;
                        case 1://JETTANK
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETTANK";
                            startActivity(intent);
                            break;
                        case 2://JETACKER
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETACKER";
                            startActivity(intent);
                            break;
                        case 3://JETAUTOPRO
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETAUTOPRO";
                            startActivity(intent);
                            break;

                    }
                }

            });
        }

    }

    /**
     * Index 2. The cases do not all open the same screen: cases 1 and 3 open product home pages,
     * while cases 0 and 2 open SearchDeviceActivity, and cases 1 and 2 write the same deviceName.
     */
    public void setSenior() {
        seniorkitBtn.setBackground(this.getDrawable(R.drawable.kitbutton_selected));
        seniorkitBtn.setTextColor(Color.WHITE);

        advancedKitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        advancedKitBtn.setTextColor(Color.parseColor("#F99000"));
        primaryKitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        primaryKitBtn.setTextColor(Color.parseColor("#F99000"));
        majorkitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        majorkitBtn.setTextColor(Color.parseColor("#F99000"));
        linearLayout.removeAllViews();
        sp.edit().putInt("kit_select", 2).commit();
        for (int i = 0; i < seniorMovicetypes.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            img.setImageResource(seniorMovicetypes[i]);
            linearLayout.addView(view);
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("niubility", "id: =" + view.getTag());
                    Intent intent = new Intent();
                    int id = (int) view.getTag();
                    switch (id) {
                        case 0://JETARM_ADVANCED
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETARM_ADVANCED";
                            startActivity(intent);
                            break;

                        case 1://JETHEXA
                            intent.setClass(getBaseContext(), JetHexaHomePageActivity.class);
                            deviceName = "JETHEXA";
                            startActivity(intent);
                            break;

                        case 2://JETHEXA
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "JETHEXA";
                            startActivity(intent);
                            break;

                        case 3://JETROVER
                            intent.setClass(getBaseContext(), JetRoverProductHomePageActivity.class);
                            deviceName = "JETROVER";
                            startActivity(intent);
                            break;

                    }
                }
            });
        }
    }

    /**
     * Index 3. Case 0 opens the product home page directly, and case 1 goes through
     * SearchDeviceActivity with its own deviceName.
     */
    public void setMajor() {
        majorkitBtn.setBackground(this.getDrawable(R.drawable.kitbutton_selected));
        majorkitBtn.setTextColor(Color.WHITE);

        seniorkitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        seniorkitBtn.setTextColor(Color.parseColor("#F99000"));
        advancedKitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        advancedKitBtn.setTextColor(Color.parseColor("#F99000"));
        primaryKitBtn.setBackground(this.getDrawable(R.drawable.kit_button_unselected));
        primaryKitBtn.setTextColor(Color.parseColor("#F99000"));
        linearLayout.removeAllViews();
        sp.edit().putInt("kit_select", 3).commit();
        for (int i = 0; i < majorMovicetypes.length; i++) {
            View view = layoutInflater.inflate(R.layout.item_in_movicetype, linearLayout, false);
            ImageView img = (ImageView) view.findViewById(R.id.horizon_img);
            img.setImageResource(majorMovicetypes[i]);
            linearLayout.addView(view);
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("niubility", "id: =" + view.getTag());
                    Intent intent = new Intent();
                    int id = (int) view.getTag();
                    switch (id) {
                        case 0://ROSORIN BASE
                            intent.setClass(getBaseContext(), ROSOrinProductHomePageActivity.class);
                            deviceName = "ROSORIN";
                            startActivity(intent);
                            break;

                        case 1://ROSORIN PRO
                            intent.setClass(getBaseContext(), SearchDeviceActivity.class);
                            deviceName = "ROSORIN_MECANUM_PRO";
                            startActivity(intent);
                            break;

                    }
                }
            });
        }
    }

    /**
     * Bound to the left title button that onCreate shows; here it opens the about dialog with the
     * installed version name instead of navigating back.
     */
    @Override
    protected void onBackward(View v) {
        String version = getVersionName();

        AboutUsDialog.createDialog(getFragmentManager(), version);

    }

    /**
     * Returns the versionName of this package, or "1.0.0" when the package lookup throws.
     * MsgCallBack also uses it for the update comparison, so its dotted format must turn into an
     * integer once the dots are removed.
     */
    private String getVersionName() {
        String currVersionName = "1.0.0";
        PackageManager pckMan = getPackageManager();

        try {
            PackageInfo packageInfo = pckMan.getPackageInfo(getPackageName(), 1);
            currVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currVersionName;
    }

}
