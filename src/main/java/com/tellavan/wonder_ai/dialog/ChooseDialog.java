package com.tellavan.wonder_ai.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.tellavan.wonderai.R;

/**
 * Popup offering Edit or Delete for a stored custom action: Edit reports true, Delete false.
 * A touch outside closes it without a choice.
 */
public class ChooseDialog extends PopupWindow implements View.OnClickListener {
    private Activity context;
    private OnChooseDialogClickListener onChooseDialogClickListener;

    private ChooseDialog(Activity context, View view, int width, int height) {
        super(view, width, height, true);
        this.context = context;
        view.findViewById(R.id.choose_edit).setOnClickListener(this);
        view.findViewById(R.id.choose_delete).setOnClickListener(this);
    }

    /**
     * product is the one the action belongs to; the choice itself does not depend on it.
     */
    public static ChooseDialog createDialog(Activity context, String product, int width, int height,
                                            OnChooseDialogClickListener listener) {
        View view = context.getLayoutInflater().inflate(R.layout.dialog_choose, null);
        ChooseDialog dialog = new ChooseDialog(context, view, width, height);
        dialog.onChooseDialogClickListener = listener;
        dialog.setOutsideTouchable(true);
        dialog.setBackgroundDrawable(new ColorDrawable());
        return dialog;
    }

    public void showDialog() {
        showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (onChooseDialogClickListener != null) {
            onChooseDialogClickListener.onChooseDialogClick(v.getId() == R.id.choose_edit);
        }
        dismiss();
    }

    public interface OnChooseDialogClickListener {
        void onChooseDialogClick(boolean isEdit);
    }
}
