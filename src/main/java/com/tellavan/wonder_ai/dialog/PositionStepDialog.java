/*
 * Full-screen, two-step camera calibration dialog. Step one shows a guide image and a position
 * layout. The next button swaps in a live camera stream, loaded from the device's address into a
 * WebView, and sends the camera_cal/up service call over the WebSocket. OK sends camera_cal/save
 * and closes, while cancel closes without saving. The device IP and the client are static and are
 * set by createDialog.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.connect.JWebSocketClient;
import com.tellavan.wonder_ai.utils.JSONutils;
import com.tellavan.wonderai.R;

/**
 * Step calibration position
 */

public class PositionStepDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Static, so every instance shares the latest IP and client passed to createDialog.
     */
    private static String _deviceIp;
    private static JWebSocketClient client;
    private Button nextBtn, okBtn, cancelBtn;
    private LinearLayout jetmaxPosLayout;
    private RelativeLayout videoLayout;
    private TextView tipsTv;
    private WebView mVideoView;
    private ImageView labImg;

    public static void createDialog(FragmentManager fragmentManager, String deviceIp, JWebSocketClient mClient) {
        new PositionStepDialog().show(fragmentManager, "PositionStepDialog");
        _deviceIp = deviceIp;
        client = mClient;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Full-screen window without title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        View view = inflater.inflate(R.layout.layout_position_step, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextBtn = (Button) view.findViewById(R.id.dialog_btn);
        nextBtn.setOnClickListener(this);
        labImg = (ImageView) view.findViewById(R.id.step_img);
        tipsTv = (TextView) view.findViewById(R.id.step_tip);
        mVideoView = (WebView) view.findViewById(R.id.video);
        okBtn = (Button) view.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);
        cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);
        jetmaxPosLayout = (LinearLayout) view.findViewById(R.id.rl_jetmax_pos);
        videoLayout = (RelativeLayout) view.findViewById(R.id.video_layout);

        // Scales a 640x480 stream so its height is four sevenths of the screen height, as a
        // percentage. For example, if screenHigh*4/7 comes to 480, scalePer is 100 and fixedlen is
        // 640.
        double scalePer = MainActivity.screenHigh*4/7 * 100.0 / 480.0;
        int fixedlen = (int) (640.0 * scalePer/100.0);
        // Centers the scaled stream horizontally with 30 px held back. For example, screenWidth
        // 1280 with fixedlen 640 gives (1280-640-30)/2 = 305.
        int margin = (MainActivity.screenWidth - fixedlen - 30) / 2;//Left and right margin
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        mVideoView.setLayoutParams(params);
        // WebView initial scale is a percentage, so scalePer is passed truncated to an int.
        mVideoView.setInitialScale((int) (scalePer));
        String IP = "http://" + _deviceIp;
        // Port 8080 serves the image stream for the camera_cal/image_result topic from the device.
        String url = IP + ":8080/stream?topic=/camera_cal/image_result";
        mVideoView.loadUrl(url);

    }

    @Override
    public void onDestroyView() {
        // Loads a blank page first so the stream stops, then clears the cache and destroys the
        // WebView. This happens before super, while the view still exists.
        mVideoView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mVideoView.clearCache(true);
        mVideoView.destroy();
        mVideoView = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialog_btn) {
            labImg.setVisibility(View.GONE);
            jetmaxPosLayout.setVisibility(View.GONE);
            nextBtn.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            tipsTv.setText(R.string.position_info2);
            okBtn.setVisibility(View.VISIBLE);
            // The layout switches to step two even when the socket is closed. Only the service
            // call is skipped.
            if (client != null && client.isOpen()) {
                client.send(JSONutils.send("call_service", "camera_cal/up"));//Invoke service
            }
        } else if (id == R.id.cancel_btn) {
            // The allowing-state-loss variant closes without throwing if the activity has already
            // saved its state.
            dismissAllowingStateLoss();
        } else {
            // The remaining wired button is OK. It saves the calibration if the socket is open and
            // then closes in either case.
            if (client != null && client.isOpen()) {
                client.send(JSONutils.send("call_service", "camera_cal/save"));//Invoke service
            }
            dismissAllowingStateLoss();
        }

    }

}
