/*
 * Shows a title-less dialog with two image buttons, each of which opens a different JetMax control
 * activity and passes the device id and IP as the "deviceid" and "deviceip" extras. createDialog
 * calls show first and stores the IP and id afterwards. This works because show only commits a
 * fragment transaction, so the values are in place before any click can read them. The values live
 * in static fields shared by every instance, so a later createDialog call overwrites them for a
 * dialog that is still open. Any click closes the dialog.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellavan.wonder_ai.activity.JetMax.JetMaxControlActivity;
import com.tellavan.wonder_ai.activity.JetMax.JetMaxControlCarActivity;
import com.tellavan.wonderai.R;

public class SelectJetMaxFormDialog extends DialogFragment implements View.OnClickListener{
    private ImageView form1Btn;
    private ImageView form2Btn;
    /**
     * Static rather than passed as arguments, so these values are lost if the process is recreated
     * while the dialog is showing.
     */
    private static String _deviceIp;
    private static String _deviceId;
    public static void createDialog(@NonNull FragmentManager manager, String deviceIp, String deviceId) {
        SelectJetMaxFormDialog dialog = new SelectJetMaxFormDialog();
        dialog.show(manager, "SelectJetMaxFormDialog");
        _deviceIp = deviceIp;
        _deviceId = deviceId;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title bar here as well as through the style set in onCreate, so the layout
        // fills the whole dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        return inflater.inflate(R.layout.layout_jetmax_select, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        form1Btn = (ImageView) view.findViewById(R.id.form1);
        form1Btn.setOnClickListener( this);
        form2Btn = (ImageView) view.findViewById(R.id.form2);
        form2Btn.setOnClickListener(this);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // form1 opens JetMaxControlActivity and form2 opens JetMaxControlCarActivity; both get the
        // same two extras.
        int v_id = v.getId();
        Intent intent = new Intent();
        if(v_id == R.id.form1) {
            intent.setClass(getActivity(), JetMaxControlActivity.class);
            intent.putExtra("deviceid", _deviceId);
            intent.putExtra("deviceip", _deviceIp);
            startActivity(intent);
        } else if(v_id == R.id.form2) {
            intent.setClass(getActivity(), JetMaxControlCarActivity.class);
            intent.putExtra("deviceid", _deviceId);
            intent.putExtra("deviceip", _deviceIp);
            startActivity(intent);
        }
        // Runs for every click, including ids that match neither button. The state-loss variant
        // avoids an exception if the host has already saved its state while the activity launches.
        dismissAllowingStateLoss();
    }
}
