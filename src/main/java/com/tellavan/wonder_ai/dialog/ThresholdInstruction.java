package com.tellavan.wonder_ai.dialog;

import android.app.FragmentManager;

import com.tellavan.wonderai.R;

/**
 * Explains the colour threshold (LAB) screen. Its OK button closes it.
 */
public class ThresholdInstruction extends ContactDialog {

    public static void createDialog(FragmentManager fragmentManager) {
        ThresholdInstruction dialog = new ThresholdInstruction();
        dialog.show(fragmentManager, "ThresholdInstruction");
    }

    @Override
    protected int layoutId() {
        return R.layout.dialog_threshold_instruction;
    }
}
