/*
 * One-button text dialog that subclasses reuse by overriding layoutId: onCreateView inflates that
 * layout, and onViewCreated hooks its dialog_btn to onClick, which dismisses the dialog.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellavan.wonderai.R;

/**
 * "Contact us" dialog: how to reach customer support. Its OK button closes it.
 */
public class ContactDialog extends DialogFragment implements View.OnClickListener {

    public static void createDialog(FragmentManager fragmentManager) {
        ContactDialog dialog = new ContactDialog();
        dialog.show(fragmentManager, "ContactDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, which is why it is set in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId(), container, false);
    }

    /**
     * The one-button dialogs that only show a text differ in nothing but their layout.
     */
    protected int layoutId() {
        return R.layout.dialog_contact;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every layout returned by layoutId needs a view with id dialog_btn; otherwise
        // findViewById returns null and this call throws.
        view.findViewById(R.id.dialog_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only dialog_btn is given this listener, so this check always holds for the views
        // registered here.
        if (view.getId() == R.id.dialog_btn) {
            dismiss();
        }
    }
}
