/*
 * Builds an edit dialog whose inputs travel in its arguments: create packs product, type, id, name
 * and action, onCreate unpacks them, and onViewCreated puts name and action into the two fields.
 * The right button checks the trimmed fields, opens a CommandDAO for the product and either adds
 * or updates, then reports the result and closes; the left button closes without storing or
 * reporting.
 */
package com.tellavan.wonder_ai.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonderai.R;

/**
 * Dialog for a custom action's name and action. With id -1 it stores a new action of the given
 * product and type; otherwise it changes the stored action with that id. The listener gets
 * whether the store succeeded.
 */
public class AddDanceDialog extends DialogFragment implements View.OnClickListener {
    private String product;
    private int type;
    /**
     * -1 selects adding; any other value is the _id of the row to change.
     */
    private int id;
    private String name;
    private String action;
    private OnAddDanceDialogClickListener onAddDanceDialogClickListener;
    private EditText nameEt;
    private EditText actionEt;

    public static void create(AppCompatActivity activity, FragmentManager fragmentManager, String product, int type,
                              int id, String name, String action, OnAddDanceDialogClickListener listener) {
        AddDanceDialog dialog = new AddDanceDialog();
        Bundle args = new Bundle();
        args.putString("product", product);
        args.putInt("type", type);
        args.putInt("id", id);
        args.putString("name", name);
        args.putString("action", action);
        dialog.setArguments(args);
        // The listener is held only in this field, not in the arguments, so a dialog the system
        // recreates has none; onClick checks for null.
        dialog.onAddDanceDialogClickListener = listener;
        dialog.show(fragmentManager, "AddDanceDialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            product = getArguments().getString("product");
            type = getArguments().getInt("type");
            id = getArguments().getInt("id");
            name = getArguments().getString("name");
            action = getArguments().getString("action");
        }
        // setStyle must run before the dialog window is built, so it is called here rather than in
        // onViewCreated.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_dance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameEt = view.findViewById(R.id.dance_add_title);
        actionEt = view.findViewById(R.id.dance_add_action);
        nameEt.setText(name);
        actionEt.setText(action);
        view.findViewById(R.id.dialog_left_btn).setOnClickListener(this);
        view.findViewById(R.id.dialog_right_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel: nothing is stored and the listener is not told.
        if (v.getId() == R.id.dialog_left_btn) {
            dismiss();
            return;
        }
        String newName = nameEt.getText().toString().trim();
        String newAction = actionEt.getText().toString().trim();
        // Both fields are needed; an empty one keeps the dialog open.
        if (newName.length() == 0 || newAction.length() == 0) {
            Toast.makeText(getActivity(), R.string.information_erro, Toast.LENGTH_SHORT).show();
            return;
        }
        CommandDAO dao = new CommandDAO(getActivity(), product);
        boolean isSuccess;
        // type is used only when adding. An update keeps the row's type, and because the DAO
        // filters by product, an id that is not this product's row changes nothing and is reported
        // as false.
        if (id == -1) {
            isSuccess = dao.add(type, newName, newAction);
        } else {
            isSuccess = dao.update(id, newName, newAction);
        }
        if (onAddDanceDialogClickListener != null) {
            onAddDanceDialogClickListener.onAddDanceDialogClick(isSuccess);
        }
        // The dialog closes whether or not the store succeeded; only the listener learns which.
        dismiss();
    }

    public interface OnAddDanceDialogClickListener {
        void onAddDanceDialogClick(boolean isSuccess);
    }
}
