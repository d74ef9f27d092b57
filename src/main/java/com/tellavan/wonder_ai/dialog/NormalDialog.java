/*
 * Inflates a two-button layout, writes the title and message into it and wraps it in a focusable
 * PopupWindow of the caller's size. showDialog centres it over the activity's window; a click on
 * either button tells the listener which one was pressed and then dismisses the popup.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellavan.wonderai.R;

/**
 * Yes/no popup with a title and a message, e.g. "disconnect?". OK reports true, Cancel false;
 * either closes it.
 */
public class NormalDialog extends PopupWindow implements View.OnClickListener {
    private Activity context;
    private OnNormalDialogtClickListener onNormalDialogClickListener;

    private NormalDialog(Activity context, View view, int width, int height) {
        // The last argument makes the popup focusable, so it takes input while it is shown.
        super(view, width, height, true);
        this.context = context;
        view.findViewById(R.id.dialog_left_btn).setOnClickListener(this);
        view.findViewById(R.id.dialog_right_btn).setOnClickListener(this);
    }

    /**
     * outsideCancel: whether a touch outside the popup closes it without an answer. The callers
     * pass false, so the user must choose.
     */
    public static NormalDialog createDialog(Activity context, int width, int height, String title, String content,
                                            boolean outsideCancel, OnNormalDialogtClickListener listener) {
        View view = context.getLayoutInflater().inflate(R.layout.dialog_normal, null);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_content)).setText(content);
        NormalDialog dialog = new NormalDialog(context, view, width, height);
        dialog.onNormalDialogClickListener = listener;
        dialog.setOutsideTouchable(outsideCancel);
        // A default ColorDrawable is transparent; it gives the popup a background without drawing
        // over the layout.
        dialog.setBackgroundDrawable(new ColorDrawable());
        return dialog;
    }

    public void showDialog() {
        // The activity's decor view is the anchor, so the activity's window must already be
        // attached when this is called.
        showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (onNormalDialogClickListener != null) {
            // The right button is OK and reports true, the left one reports false; the listener
            // runs before dismiss.
            onNormalDialogClickListener.onNormalDialogClick(v.getId() == R.id.dialog_right_btn);
        }
        dismiss();
    }

    public interface OnNormalDialogtClickListener {
        void onNormalDialogClick(boolean flag);
    }
}
