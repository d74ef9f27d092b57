/*
 * Robolectric tests that drive the app's dialogs by clicking their buttons and then check what
 * reached the caller. The checked results are the booleans passed to each listener, the keys
 * written into the static Parameters fields, the rows stored through CommandDAO and the intent
 * started. Popup dialogs are created and shown directly. Fragment dialogs are looked up by tag
 * once the main looper has run the transaction that adds them. One test recreates the activity to
 * check that a restored dialog still stores its row.
 */
package com.tellavan.wonder_ai.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonder_ai.db.CommandModel;
import com.tellavan.wonder_ai.utils.Parameters;
import com.tellavan.wonder_ai.weight.ApiKeySetDialogROS;
import com.tellavan.wonderai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogResultTest {

    /**
     * Idling the main looper after performClick runs whatever the click posted, such as a
     * dismissal or a listener call, before the test checks state.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupAnswersReachTheirListeners() {
        // A plain Activity is enough for the popup dialogs; setup() moves it through create, start
        // and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each listener below appends its answer here, so the order of entries is what the
        // equality checks compare.
        List<Boolean> got = new ArrayList<>();

        // The right button answers true and closes the dialog; the left button answers false.
        NormalDialog normal = NormalDialog.createDialog(activity, 400, 300, "Title", "Disconnect?", false, got::add);
        normal.showDialog();
        assertEquals("Disconnect?", ((TextView) normal.getContentView().findViewById(R.id.dialog_content)).getText().toString());
        click(normal.getContentView(), R.id.dialog_right_btn);
        assertFalse(normal.isShowing());
        // A new dialog is needed for each answer because the previous click closed the first one.
        normal = NormalDialog.createDialog(activity, 400, 300, "Title", "Disconnect?", false, got::add);
        normal.showDialog();
        click(normal.getContentView(), R.id.dialog_left_btn);

        // In ChooseDialog, edit answers true and delete answers false.
        ChooseDialog choose = ChooseDialog.createDialog(activity, "JetHexa", 400, 300, got::add);
        choose.showDialog();
        click(choose.getContentView(), R.id.choose_edit);
        choose = ChooseDialog.createDialog(activity, "JetHexa", 400, 300, got::add);
        choose.showDialog();
        click(choose.getContentView(), R.id.choose_delete);
        // The expected order is NormalDialog right then left, then ChooseDialog edit then delete.
        assertEquals(Arrays.asList(true, false, true, false), got);

        got.clear();
        // These keys are static fields, so they get a known value first. The cancel path must
        // leave them at "old".
        Parameters.input_llmKey = "old";
        Parameters.input_vllmKey = "old";
        ApiKeySetDialogROS keys = ApiKeySetDialogROS.createDialog(activity, 400, 300, got::add);
        keys.showDialog();
        ((EditText) keys.getContentView().findViewById(R.id.llm_key_input)).setText("sk-llm");
        // The left button cancels: the listener gets false and the typed key is not copied into
        // Parameters.
        click(keys.getContentView(), R.id.dialog_left_btn);
        assertEquals("old", Parameters.input_llmKey);
        keys = ApiKeySetDialogROS.createDialog(activity, 400, 300, got::add);
        keys.showDialog();
        ((EditText) keys.getContentView().findViewById(R.id.llm_key_input)).setText("sk-llm");
        ((EditText) keys.getContentView().findViewById(R.id.vllm_key_input)).setText("sk-vllm");
        // With both fields filled, the right button copies both keys into Parameters, answers true
        // and closes.
        click(keys.getContentView(), R.id.dialog_right_btn);
        assertEquals(Arrays.asList(false, true), got);
        assertEquals("sk-llm", Parameters.input_llmKey);
        assertEquals("sk-vllm", Parameters.input_vllmKey);
        assertFalse(keys.isShowing());
    }

    @Test
    public void addDanceDialogAddsThenEditsTheStoredAction() {
        // AddDanceDialog lives on the support fragment manager, so it needs an AppCompatActivity.
        // The AppCompat theme is set before setup because AppCompat views refuse to inflate
        // without one.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        // This DAO reads back whatever the dialog stored for the same product.
        CommandDAO dao = new CommandDAO(activity, "JetHexa");
        List<Boolean> got = new ArrayList<>();

        // An id of -1 with empty title and action opens the dialog for a new type 1 row. The later
        // call with a stored id edits that row instead.
        AddDanceDialog.create(activity, activity.getSupportFragmentManager(), "JetHexa", 1, -1, "", "", got::add);
        // The fragment is added by a transaction that runs only when the looper idles; before
        // that, findFragmentByTag finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getSupportFragmentManager().findFragmentByTag("AddDanceDialog").getView();
        click(view, R.id.dialog_right_btn);
        // Empty fields: refused with a toast, nothing stored, dialog still open.
        assertEquals(activity.getString(R.string.information_erro), ShadowToast.getTextOfLatestToast());
        assertTrue(got.isEmpty());
        assertTrue(dao.query(1).isEmpty());
        ((EditText) view.findViewById(R.id.dance_add_title)).setText("Hop");
        ((EditText) view.findViewById(R.id.dance_add_action)).setText("hop");
        // With both fields filled, saving stores exactly one editable custom row.
        click(view, R.id.dialog_right_btn);
        CommandModel row = dao.query(1).get(0);
        assertEquals("hop", row.getAction());
        assertTrue(row.isCanEdit());

        // Given the row's id, title and action, the dialog prefills the title. Saving then updates
        // that same row rather than adding one, which the size check of 1 below confirms.
        AddDanceDialog.create(activity, activity.getSupportFragmentManager(), "JetHexa", 1, row.getId(), row.getTitle(), row.getAction(), got::add);
        shadowOf(Looper.getMainLooper()).idle();
        view = activity.getSupportFragmentManager().findFragmentByTag("AddDanceDialog").getView();
        assertEquals("Hop", ((EditText) view.findViewById(R.id.dance_add_title)).getText().toString());
        ((EditText) view.findViewById(R.id.dance_add_action)).setText("jump");
        click(view, R.id.dialog_right_btn);
        // Both saves answered true, and the refused empty save reported nothing.
        assertEquals(Arrays.asList(true, true), got);
        assertEquals(1, dao.query(1).size());
        assertEquals("jump", dao.query(1).get(0).getAction());
    }

    @Test
    public void addDanceDialogStillStoresAfterThePhoneIsTurned() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        AppCompatActivity activity = controller.setup().get();
        // The listener is left empty because only the stored row is checked.
        AddDanceDialog.create(activity, activity.getSupportFragmentManager(), "JetHexa", 1, -1, "", "", ok -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the phone rebuilds the screen and the open dialog.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getSupportFragmentManager().findFragmentByTag("AddDanceDialog").getView();
        ((EditText) view.findViewById(R.id.dance_add_title)).setText("Hop");
        ((EditText) view.findViewById(R.id.dance_add_action)).setText("hop");
        click(view, R.id.dialog_right_btn);
        assertEquals("hop", new CommandDAO(activity, "JetHexa").query(1).get(0).getAction());
    }

    @Test
    public void updateOpensTheDownloadLinkAndAboutShowsTheVersion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UpdateDialog uses the framework fragment manager and is given the download address.
        UpdateDialog.createDialog(activity.getFragmentManager(), "http://127.0.0.1:1/app.apk");
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.getFragmentManager().findFragmentByTag("UpdateDialog").getView(), R.id.dialog_right_btn);
        // The right button starts an ACTION_VIEW intent on that address and removes the dialog.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:1/app.apk"), started.getData());
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("UpdateDialog"));

        // AboutUsDialog must show the version text it is given in about_version.
        AboutUsDialog.createDialog(activity.getFragmentManager(), "1.4.2");
        shadowOf(Looper.getMainLooper()).idle();
        TextView version = activity.getFragmentManager().findFragmentByTag("AboutUsDialog").getView().findViewById(R.id.about_version);
        assertTrue(version.getText().toString().contains("1.4.2"));
    }
}
