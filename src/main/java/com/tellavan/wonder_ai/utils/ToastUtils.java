/*
 * Shows short toasts from either a string resource id or plain text; the two resource-id methods
 * behave identically, both using Toast.LENGTH_SHORT.
 */
package com.tellavan.wonder_ai.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void setToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void makeText(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast1(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
