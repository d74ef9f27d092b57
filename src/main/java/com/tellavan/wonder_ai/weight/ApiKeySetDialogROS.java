/*
 * Builds a centred, focusable popup from an inflated layout with two key fields and two buttons.
 * createDialog is the only way to build one: it wires the listener and background, and showDialog
 * then anchors it to the activity's window. A click on the right button copies both trimmed fields
 * into shared static Parameters fields before the listener hears true. Any other click reports
 * false and leaves those fields untouched, and the popup dismisses itself in both cases.
 */
package com.tellavan.wonder_ai.weight;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.tellavan.wonder_ai.utils.Parameters;
import com.tellavan.wonderai.R;

/**
 * Popup asking for the large-model API keys. OK stores what was typed in
 * Parameters.input_llmKey and Parameters.input_vllmKey, then reports true; Cancel reports false.
 * Either closes it.
 */
public class ApiKeySetDialogROS extends PopupWindow implements View.OnClickListener {
    private Activity context;
    private EditText llmKeyEt;
    private EditText vllmKeyEt;
    private OnApiKeySetDialogClickListener onApiKeySetDialogClickListener;

    private ApiKeySetDialogROS(Activity context, View view, int width, int height) {
        // Focusable, so the key fields can take keyboard input.
        super(view, width, height, true);
        this.context = context;
        llmKeyEt = (EditText) view.findViewById(R.id.llm_key_input);
        vllmKeyEt = (EditText) view.findViewById(R.id.vllm_key_input);
        view.findViewById(R.id.dialog_left_btn).setOnClickListener(this);
        view.findViewById(R.id.dialog_right_btn).setOnClickListener(this);
    }

    public static ApiKeySetDialogROS createDialog(Activity context, int width, int height,
                                                  OnApiKeySetDialogClickListener listener) {
        View view = context.getLayoutInflater().inflate(R.layout.dialog_api_key_set_ros, null);
        ApiKeySetDialogROS dialog = new ApiKeySetDialogROS(context, view, width, height);
        dialog.onApiKeySetDialogClickListener = listener;
        // An empty ColorDrawable is transparent, so only the inflated layout draws.
        dialog.setBackgroundDrawable(new ColorDrawable());
        return dialog;
    }

    public void showDialog() {
        // The decor view only anchors the popup to the activity's window; CENTER with zero offsets
        // centres it there.
        showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Only the right button counts as OK; the left button, or any other view routed here,
        // reports false.
        boolean ok = v.getId() == R.id.dialog_right_btn;
        if (ok) {
            // Blank fields store empty strings, replacing any keys stored earlier.
            Parameters.input_llmKey = llmKeyEt.getText().toString().trim();
            Parameters.input_vllmKey = vllmKeyEt.getText().toString().trim();
        }
        // The listener is optional; with none, the keys are still stored and the popup still
        // closes.
        if (onApiKeySetDialogClickListener != null) {
            onApiKeySetDialogClickListener.onApiKeySetDialogClick(ok);
        }
        // Dismissal comes after the listener, so the listener runs while the popup is still
        // showing.
        dismiss();
    }

    public interface OnApiKeySetDialogClickListener {
        void onApiKeySetDialogClick(boolean ok);
    }
}
