package com.tellavan.wonder_ai.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;

import com.tellavan.wonder_ai.activity.SearchDeviceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayUtils {
    private static final String TAG = "DisplayUtils";

    /**
     * Saves what the WebView shows as a JPEG in SearchDeviceActivity.photofile_path, named like the
     * screens' snapshot code: "IMG _NN  HH-mm-ss.jpg", NN one past the highest number already in
     * the folder, zero-padded below 10. Files not named that way are skipped. Returns whether the
     * photo was saved.
     */
    public static boolean getBitmap(WebView webView) {
        // The measured size is the size the WebView was laid out with.
        if (webView.getMeasuredWidth() <= 0 || webView.getMeasuredHeight() <= 0) {
            // not measured yet: nothing is shown, so nothing is saved
            return false;
        }
        FileOutputStream out = null;
        try {
            Bitmap bmp = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            webView.draw(new Canvas(bmp));
            File dir = new File(SearchDeviceActivity.photofile_path);
            dir.mkdirs();
            int mod = 1;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    int start = name.indexOf("_");
                    int stop = name.indexOf("  ");
                    if (!name.startsWith("IMG _") || stop <= start) continue;
                    try {
                        int n = Integer.parseInt(name.substring(start + 1, stop));
                        if (n >= mod) mod = n + 1;
                    } catch (NumberFormatException e) {
                        // not one of ours
                    }
                }
            }
            String time = new SimpleDateFormat("HH-mm-ss").format(new Date(System.currentTimeMillis()));
            String num = mod < 10 ? "0" + mod : String.valueOf(mod);
            out = new FileOutputStream(new File(dir, "IMG _" + num + "  " + time + ".jpg"));
            boolean saved = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            bmp.recycle();
            return saved;
        } catch (Exception e) {
            Log.e(TAG, "photo not saved", e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "close failed", e);
                }
            }
        }
    }

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Rounds the corners of a popup's content view; radius is in dp.
     */
    public static void setCorner(Activity activity, View view, int radius) {
        final int px = dp2px(activity, radius);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), px);
            }
        });
        view.setClipToOutline(true);
    }
}
