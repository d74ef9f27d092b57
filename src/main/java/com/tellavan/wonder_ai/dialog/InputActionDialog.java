/*
 * Lets the user set the name and action number of one of five custom slots and saves them to
 * config.dat in the app's files directory. createDialog puts the 1-based slot index, the previous
 * name and action, and the listener straight onto a new instance and then shows it. onViewCreated
 * fills the two fields from those values. The OK button checks the input, calls writeCustomData,
 * passes its boolean result to the listener and closes the dialog. The file holds one line of five
 * "name:X action:N;" entries, one for each slot.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellavan.wonderai.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class InputActionDialog extends DialogFragment implements View.OnClickListener {
    private Button okBtn, cancelBtn;
    private OnInputActionDialogClickListenner onInputActionDialogClickListenner;
    private TextView actionNameTx, actionNumTx;
    /**
     * 1-based slot number; writeCustomData writes the input into entry indexCustom-1, so slot 3
     * replaces the third entry.
     */
    private int indexCustom;
    private int prevAction;
    private String prevName;

    public void setInputActionDialogClickListenner(OnInputActionDialogClickListenner onInputActionDialogClickListenner) {
        this.onInputActionDialogClickListenner = onInputActionDialogClickListenner;
    }
    /**
     * Values go into fields, not into the arguments bundle, and they must be set before show() so
     * that onViewCreated can read them.
     */
    public static void createDialog(Context context, FragmentManager fragmentManager, int index, String name, int action,
                                    OnInputActionDialogClickListenner onInputActionDialogClickListenner){
        InputActionDialog dialog = new InputActionDialog();
        Log.d("niubility","index : = "+index);
        dialog.indexCustom = index;
        dialog.prevName = name;
        dialog.prevAction = action;
        dialog.setInputActionDialogClickListenner(onInputActionDialogClickListenner);
        dialog.show(fragmentManager, "InputActionDialog");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_input_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = (Button) view.findViewById(R.id.dialog_right_btn);
        okBtn.setOnClickListener(this);
        cancelBtn = (Button) view.findViewById(R.id.dialog_left_btn);
        cancelBtn.setOnClickListener(this);
        actionNameTx = (EditText) view.findViewById(R.id.dance_add_title);
        actionNameTx.setText(prevName);
        actionNumTx = (EditText) view.findViewById(R.id.dance_add_action);
        // prevAction is an int, so it is shown as decimal text, for example 255 becomes "255".
        actionNumTx.setText(String.valueOf(prevAction));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_left_btn) {
            this.dismiss();
        }else {
            // Both fields must be non-empty and the name must not contain ';'. Otherwise a toast is
            // shown and the dialog stays open.
            if(actionNameTx.getText().length()>0 && actionNumTx.getText().length()>0
                    && actionNameTx.getText().toString().indexOf(';') < 0){
                // The listener gets the result even when it is false, and the dialog closes in
                // both cases.
                boolean bResult= writeCustomData();
                if (onInputActionDialogClickListenner != null) {
                    onInputActionDialogClickListenner.onInputActionDialogClick(bResult);
                }
                this.dismiss();
            }else{
                Toast.makeText(getActivity(),R.string.information_erro,Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * @brief write the custom informationt to  the config.dat
     * */
    private boolean writeCustomData() {
        boolean bDataWriteSuccessful = false;
        String dataToWrite = "";
        // Relative to getFilesDir(), so the file is private to the app and is read and replaced in
        // place.
        File file = new File(getActivity().getFilesDir(), "config.dat");
        try {
            // An empty file is treated like a missing one, so readLine below never returns null.
            if (file.length() > 0) {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
                String strLine;//存储读到的字符
                // Only the first line is read.
                strLine = bufferedReader.readLine();
                fis.close();

                // split drops trailing empty strings, so a well-formed line such as "name:a
                // action:1;...;name:e action:5;" gives exactly 5 parts. The ';' check in onClick
                // keeps a new name from adding extra parts on the next read.
                String[] vec = strLine.split(";");
                if(vec.length == 5){//"name:jump action:1;","name:jump action:1;","name:jump action:1;","name:jump action:1;","name:jump action:1;"
                    String strNameNum = "name:"+actionNameTx.getText().toString()+" "+"action:"+actionNumTx.getText().toString();
                    // For example, indexCustom 2 replaces vec[1]. An index outside 1..5 throws
                    // here, before anything is written, and the catch returns false.
                    vec[indexCustom-1] = strNameNum;
                    // Appending ';' after each part restores the separator that split removed,
                    // giving the same one-line format.
                    for (int i = 0; i < vec.length; i++) {
                        dataToWrite += vec[i];
                        dataToWrite += ";";
                    }
                    // Set before the write. If the write throws, the catch sets it back to false.
                    bDataWriteSuccessful = true;
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(dataToWrite.getBytes());
                    } finally {
                        fos.close();
                    }
                }else {//None setup Write the predefined document, keeping the input in its slot
                    // Any other count, such as a damaged line, discards the old entries and
                    // rebuilds all five from placeholders, keeping only the new input.
                    String[] aryNameNum = new String[5];
                    for (int i = 0; i < 5; i++) {
                        if(indexCustom == i+1){
                            aryNameNum[i] = "name:"+actionNameTx.getText().toString()+" "+"action:"+actionNumTx.getText().toString()+";";
                        }else{
                            // Placeholder entry for a slot the user has not set.
                            aryNameNum[i] = "name:custom action:255;";
                        }
                    }
                    bDataWriteSuccessful = true;
                    for (String aryNameNum1 : aryNameNum) {
                        dataToWrite += aryNameNum1;
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(dataToWrite.getBytes());
                    fos.close();
                }

            } else {//Docant exist and direct generation
                // Same five-entry construction as the branch above. With an index outside 1..5,
                // all five entries become placeholders.
                String[] aryNameNum = new String[5];
                for (int i = 0; i < 5; i++) {
                    if(indexCustom == i+1){
                        aryNameNum[i] = "name:"+actionNameTx.getText().toString()+" "+"action:"+actionNumTx.getText().toString()+";";
                    }else{
                        aryNameNum[i] = "name:custom action:255;";
                    }
                }
                bDataWriteSuccessful = true;
                for (String aryNameNum1 : aryNameNum) {
                    dataToWrite += aryNameNum1;
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(dataToWrite.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            bDataWriteSuccessful = false;
            e.printStackTrace();
        }
       return bDataWriteSuccessful;
    }

    //    Add the new action number callback
    public interface OnInputActionDialogClickListenner {
        /**
         * b is the result of writeCustomData: true once the file was written, false on any
         * exception.
         */
        void onInputActionDialogClick(boolean b);
    }


}
