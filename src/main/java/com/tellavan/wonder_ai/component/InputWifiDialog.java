/*
 * Shows a no-title dialog asking for the Wi-Fi password of a named device and hands a non-empty
 * entry to a listener. createDialog packs the device name and any known password into the
 * arguments, which onCreate reads back before onViewCreated builds the title and pre-fills the
 * field. The listener lives only in a field set before show, not in the arguments. onClick handles
 * confirm, cancel and the visibility toggle, and both confirm and cancel close the dialog.
 */
package com.tellavan.wonder_ai.component;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderai.R;

public class InputWifiDialog extends DialogFragment implements View.OnClickListener {

    private TextView title;
    private Button okBtn;
    private Button cancelBtn;
    private EditText wifiPassword;

    private String deviceName;

    private String password;
    private boolean canSeePas = false;
    private ImageButton showPswBtn;

    private OnInputPasswordListenner onInputPasswordListenner;

    public void setInputPasswordListenner(OnInputPasswordListenner onInputPasswordListenner) {
        this.onInputPasswordListenner = onInputPasswordListenner;
    }

    /**
     * The tag searchDialog is the name under which the FragmentManager holds this dialog.
     */
    public static void createDialog(FragmentManager manager,String deviceName,String password, OnInputPasswordListenner onInputPasswordListenner) {
        InputWifiDialog dialog = new InputWifiDialog();
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        args.putString("password", password);
        dialog.setArguments(args);
        dialog.setInputPasswordListenner(onInputPasswordListenner);
        dialog.show(manager, "searchDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceName = getArguments().getString("deviceName");
            password = getArguments().getString("password");
        }
        // Called in onCreate so the style is in place before the dialog window is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = view.findViewById(R.id.dialog_title);
        // If no arguments were given, deviceName is null and Java string concatenation prints it
        // as null in the title.
        title.setText(getString(R.string.input_tips)+ deviceName +getString(R.string.password_tips));
        wifiPassword = view.findViewById(R.id.passwordET);
        showPswBtn = (ImageButton)view.findViewById(R.id.eye_password);
        showPswBtn.setOnClickListener(this);
        okBtn = view.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(this);
        cancelBtn = view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);
        // Only a stored password longer than 3 characters is pre-filled, e.g. abcd but not abc;
        // the cursor is then put after the last character.
        if (password!=null&&password.length()>3){
            wifiPassword.setText(password);
            wifiPassword.setSelection(wifiPassword.length());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okBtn:
                // An empty entry shows a toast and skips the listener, but the dialog still closes
                // below, so the user must reopen it to retry.
                if (wifiPassword.getText().toString().length()==0) {
                    Toast.makeText(getActivity(), R.string.input_password, Toast.LENGTH_SHORT).show();
                } else {
                    // Null when the dialog was shown without a listener being set.
                    if (onInputPasswordListenner != null) {
                        onInputPasswordListenner.onInputPassword(wifiPassword.getText().toString());
                    }
                }
                // dismissAllowingStateLoss closes the dialog even if the host state has already
                // been saved, where plain dismiss would throw.
                dismissAllowingStateLoss();
                break;
            case R.id.cancelBtn:
                dismissAllowingStateLoss();
                break;
            case R.id.eye_password:
                // canSeePas starts false, so the first tap reveals the text and switches to the
                // blue eye icon; the next tap masks it again.
                if (canSeePas) {
                    canSeePas = false;
                    wifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPswBtn.setImageResource(R.drawable.eye);
                } else {
                    canSeePas = true;
                    wifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPswBtn.setImageResource(R.drawable.eye_blue);
                }
                // Puts the cursor back at the end after the input type change.
                wifiPassword.setSelection(wifiPassword.length());
                break;
            default:
                break;
        }
    }

    /**
     * Receives the password text exactly as typed, never empty.
     */
    public interface OnInputPasswordListenner {
        public void onInputPassword(String password);
    }

}
