/*
 * Reuses ContactDialog's one-button dialog with its own layout, and fills in the version line
 * after the base class has wired the OK button.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellavan.wonderai.R;

/**
 * "About" dialog showing the app's version name given by the caller. Its OK button closes it.
 */
public class AboutUsDialog extends ContactDialog {
    private static final String ARG_VERSION = "version";

    public static void createDialog(FragmentManager fragmentManager, String version) {
        AboutUsDialog dialog = new AboutUsDialog();
        Bundle args = new Bundle();
        // The version travels in the arguments, so a dialog the system recreates still has it;
        // onViewCreated relies on these arguments being set.
        args.putString(ARG_VERSION, version);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "AboutUsDialog");
    }

    @Override
    protected int layoutId() {
        return R.layout.dialog_about_us;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionTv = (TextView) view.findViewById(R.id.about_version);
        versionTv.setText(getString(R.string.dialog_about_us_version, getArguments().getString(ARG_VERSION)));
    }
}
