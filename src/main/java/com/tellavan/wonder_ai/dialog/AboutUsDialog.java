package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellavan.wonderai.R;

/**
 * "About" dialog showing the app's version name given by the caller.
 */
public class AboutUsDialog extends DialogFragment implements View.OnClickListener {
    private static final String ARG_VERSION = "version";

    public static void createDialog(FragmentManager fragmentManager, String version) {
        AboutUsDialog dialog = new AboutUsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_VERSION, version);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "AboutUsDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_about_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView versionTv = (TextView) view.findViewById(R.id.about_version);
        versionTv.setText(getString(R.string.dialog_about_us_version, getArguments().getString(ARG_VERSION)));
        view.findViewById(R.id.dialog_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_btn) {
            dismiss();
        }
    }
}
