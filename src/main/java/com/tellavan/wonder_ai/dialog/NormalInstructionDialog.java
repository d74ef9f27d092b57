/*
 * Shows a title-less instruction dialog whose text comes from the caller. The text goes through
 * the fragment arguments bundle under ARG_TIP_TEXT. onCreate reads it into tipText, and
 * onViewCreated puts it into the tip TextView. The single button closes the dialog.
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

public class NormalInstructionDialog extends DialogFragment implements View.OnClickListener {
    private Button okBtn;
    private TextView tipTv;
    String tipText;
    private static final String ARG_TIP_TEXT = "tip_text";


    /**
     * The arguments bundle is kept by the fragment framework, so the text survives the dialog
     * being recreated, for example on rotation.
     */
    public static void createDialog(FragmentManager fragmentManager, String text) {
        NormalInstructionDialog dialog = new NormalInstructionDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TIP_TEXT, text);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "NormalPromptDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        // Guards against an instance built without createDialog. In that case tipText stays null
        // and the TextView is given null.
        if (getArguments() != null) {
            tipText = getArguments().getString(ARG_TIP_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_normal_instruction, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button) view.findViewById(R.id.dialog_btn);
        okBtn.setOnClickListener(this);

        tipTv = (TextView) view.findViewById(R.id.tip_text);
        tipTv.setText(tipText);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_btn) {
            this.dismiss();
        }

    }

}
