package com.tellavan.wonder_ai.dialog;

import android.app.FragmentManager;

import com.tellavan.wonderai.R;

/**
 * Prompt of the AiNova simple patrol screen: how to start a patrol. Its OK button closes it.
 */
public class PromptDialog extends ContactDialog {

    public static void createDialog(FragmentManager fragmentManager) {
        PromptDialog dialog = new PromptDialog();
        dialog.show(fragmentManager, "PromptDialog");
    }

    @Override
    protected int layoutId() {
        return R.layout.dialog_prompt;
    }
}
