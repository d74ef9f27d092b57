/*
 * Shows a fixed gesture-tip layout with no title. Its only button closes the dialog. createDialog
 * stores the device string on a new instance and shows it under the tag "NormalPromptDialog", the
 * same tag NormalInstructionDialog uses.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tellavan.wonderai.R;

public class JetSpiderGestureTipPromptDialog extends DialogFragment implements View.OnClickListener {
    private Button okBtn;
    private TextView gestureTittle,instructTv;
    private String device;

    /**
     * The device value is set directly on the field before show(), not through the arguments
     * bundle.
     */
    public static void createDialog(FragmentManager fragmentManager, String device) {
        JetSpiderGestureTipPromptDialog dialog = new JetSpiderGestureTipPromptDialog();

        dialog.device = device;
        dialog.show(fragmentManager, "NormalPromptDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_jetspider_gesture_tip_prompt, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button) view.findViewById(R.id.dialog_btn);
        okBtn.setOnClickListener(this);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Only the one button is wired up, so every click that reaches here closes the dialog.
        if (view.getId() == R.id.dialog_btn) {
            this.dismiss();
        }

    }

}
