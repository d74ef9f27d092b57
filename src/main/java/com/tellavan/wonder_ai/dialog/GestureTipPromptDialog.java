package com.tellavan.wonder_ai.dialog;

import android.app.FragmentManager;

import com.tellavan.wonderai.R;

/**
 * Explains how to use gesture control (the hand_gesture screens of JetHexa and JetRover). Its OK
 * button closes it. Callers always pass 0, the one tip there is, so the number does not change
 * what is shown.
 */
public class GestureTipPromptDialog extends ContactDialog {

    public static void createDialog(FragmentManager fragmentManager, int type) {
        GestureTipPromptDialog dialog = new GestureTipPromptDialog();
        dialog.show(fragmentManager, "GestureTipPromptDialog");
    }

    @Override
    protected int layoutId() {
        return R.layout.dialog_gesture_tip_prompt;
    }
}
