/*
 * Shows an animation full-screen in a VrGifView and closes itself after a short fixed delay. It
 * logs the time at creation, at the delayed finish, and at pause, stop and destroy, so the
 * lifecycle timings can be compared in the log.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaBlockly;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.weight.VrGifView;

public class GifActivity extends AppCompatActivity {

    private static final String TAG = "GifActivity";
    public VrGifView gifView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so removing the title and
        // setting the fullscreen flags have to come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gif);
        Log.e(TAG, "onCreate: " + System.currentTimeMillis());
        gifView = (VrGifView) findViewById(R.id.gifview);
        // The view is display-only: touch, drag and scale are turned off and move mode 1 is
        // chosen.
        gifView.setTouch(false);
        gifView.setDrag(false);
        gifView.setScale(false);
        gifView.setMoveMode(1);
        // The Handler is made on the main thread in onCreate, so the runnable runs there and
        // finish() is called about 1200 ms after creation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "run: " + System.currentTimeMillis());
                finish();
            }
        }, 1200);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: " + System.currentTimeMillis());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: " + System.currentTimeMillis());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: " + System.currentTimeMillis());
    }
}
