/*
 * Keeps the download URL in the fragment's arguments bundle, set by createDialog, so the framework
 * restores it if the dialog is recreated. onViewCreated routes both buttons to onClick, which
 * reads the URL back only for the right button; either button then closes the dialog.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellavan.wonderai.R;

/**
 * Tells the user a newer version exists. Download opens the download link in a viewer (the
 * browser); Cancel closes the dialog.
 */
public class UpdateDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Key shared by createDialog, which stores the URL, and onClick, which reads it.
     */
    private static final String ARG_URL = "download_url";

    public static void createDialog(FragmentManager fragmentManager, String downloadUrl) {
        UpdateDialog dialog = new UpdateDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, downloadUrl);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "UpdateDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog window is built, which is why it runs in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_update, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dialog_left_btn).setOnClickListener(this);
        view.findViewById(R.id.dialog_right_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_right_btn) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString(ARG_URL))));
        }
        // Runs for both buttons, after any startActivity, so the dialog closes whether or not the
        // viewer opened.
        dismiss();
    }
}
