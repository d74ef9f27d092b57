/*
 * Shows a popup that lists the commands CommandDAO returns for a product and type as buttons in a
 * two-column grid. Each title is picked by MainActivity.languageType. Tapping a command reports
 * its action to whichever click listener is set; the type listener also receives 2 for editable
 * commands and 1 otherwise. Long-pressing an editable command opens a ChooseDialog and closes this
 * popup, and answering false there deletes the command. Long-pressing any other command shows a
 * toast. The popup draws its own dimming view into the activity's content area, which closes the
 * popup when tapped and is removed on dismiss.
 */
package com.tellavan.wonder_ai.dialog.ShareActionDialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonder_ai.db.CommandModel;
import com.tellavan.wonder_ai.dialog.ChooseDialog;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.Parameters;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonderai.R;

import java.util.ArrayList;
import java.util.List;

public class DanceDialogShare extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Activity context;
	private int type;
	private int width;
	private int height;
	private View view;
	private View maskView;
	private Button ok,cancel;
	private RecyclerView recyclerView;
	private ListView danceListView;
	private OnDanceDialogClickListener onDanceDialogClickListener;
	private OnDanceDialogClickTypeListener onDanceDialogClickTypeListener;
	private List<CommandModel> danceList;
	private String product;
	public interface OnDanceDialogClickListener{
		void onDanceDialogClick(int index);
		void onDanceDialogClick(String action);
	}
	public void setDanceDialogClickListener(OnDanceDialogClickListener listener){
		this.onDanceDialogClickListener = listener;
	}
	public interface OnDanceDialogClickTypeListener{
		void onDanceDialogClickType(int command, int type);
		void onDanceDialogClickType(String command, int type);
	}
	public void setDanceDialogClickListener(OnDanceDialogClickTypeListener listener){
		this.onDanceDialogClickTypeListener = listener;
	}

	/**
	 * The popup itself is always sized from the Parameters dialog dimensions; width1 and height
	 * are stored only to size the ChooseDialog opened on long press.
	 */
	public DanceDialogShare(Activity context, String product, int type, View view, int width1, int height) {
		super(view, DisplayUtils.dp2px(context, Parameters.Dialog_Action_Width), DisplayUtils.dp2px(context,Parameters.Dialog_Action_Height), false);
		this.context = context;
		this.type = type;
		this.width = width1;
		this.height = height;
		this.product = product;
		ok = (Button) view.findViewById(R.id.dance_add);
		cancel = (Button) view.findViewById(R.id.dance_cancel);
		recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new GridLayoutManager(context, 2)); // 设置布局管理器
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		showDanceList();
	}
	/**
	 * Ignores the caller's width and height. It computes 300 dp and 533 dp in pixels and passes
	 * them in the order (height, width), so this.width becomes the 533 dp value and this.height
	 * the 300 dp value.
	 */
	public static DanceDialogShare createDialog(Activity context, String product, int type, int width, int height, OnDanceDialogClickListener onDanceDialogClickListener){
		View view =  context.getLayoutInflater().inflate(R.layout.layout_dance_list, null);
		height = DisplayUtils.dp2px(context,533);
		width = DisplayUtils.dp2px(context,300);
		DanceDialogShare dialog = new DanceDialogShare(context, product, type, view, height,width);
		dialog.view = view;
		dialog.setDanceDialogClickListener(onDanceDialogClickListener);
		dialog.setOutsideTouchable(true);
		dialog.setBackgroundDrawable(new ColorDrawable());
		dialog.setAnimationStyle(R.style.dialog_anim);
		dialog.showWithMask(view, Gravity.CENTER, 0, 0);

		DisplayUtils.setCorner(context, view, 8);
		return dialog;
	}
	/**
	 * Passes the caller's width and height straight through, so this.width and this.height are
	 * exactly the given pixel values.
	 */
	public static DanceDialogShare createDialog(Activity context, String product, int type, int width, int height, OnDanceDialogClickTypeListener onDanceDialogClickTypeListener){
		View view =  context.getLayoutInflater().inflate(R.layout.layout_dance_list, null);
		DanceDialogShare dialog = new DanceDialogShare(context, product, type, view, width,height);
		dialog.view = view;
		dialog.setDanceDialogClickListener(onDanceDialogClickTypeListener);
		dialog.setOutsideTouchable(true);
		dialog.setBackgroundDrawable(new ColorDrawable());
		dialog.setAnimationStyle(R.style.dialog_anim);
		dialog.showWithMask(view, Gravity.CENTER, 0, 0);

		DisplayUtils.setCorner(context, view, 8);
		return dialog;
	}
	/**
	 * Shows again at the center of the stored view without adding a mask.
	 */
	public void showDialog(){
		this.update();
		this.showAtLocation(view, Gravity.CENTER,0,0);
	}
	/**
	 * Titles are added in query order, so adapter positions index directly into danceList. For a
	 * languageType other than 0, 1 or 2, no title is added and the grid shows no buttons.
	 */
	private void showDanceList(){
		danceList = new CommandDAO(this.context, this.product).query(type);
		List<String> list = new ArrayList<>();
		for(int i=0;i<danceList.size();i++){
			if (MainActivity.languageType == 0) {
				list.add(danceList.get(i).getTitle());
			} else if (MainActivity.languageType == 1) {
				list.add(danceList.get(i).getTitleTw());
			} else if (MainActivity.languageType == 2) {
				list.add(danceList.get(i).getTitleEn());
			}
		}
		// 创建 Adapter
		ButtonAdapter adapter = new ButtonAdapter(list, (item, title) -> {
			if (onDanceDialogClickListener !=null){
				onDanceDialogClickListener.onDanceDialogClick(danceList.get(item).getAction());
			}
			if (onDanceDialogClickTypeListener !=null){
				// Reports 1 for a fixed command and 2 for one the user may edit.
				int _type = 1;
				if (danceList.get(item).isCanEdit()){
					_type = 2;
				}
				onDanceDialogClickTypeListener.onDanceDialogClickType(danceList.get(item).getAction(), _type);
			}
		}, (item, title) -> {
			CommandModel task = danceList.get(item);
			if (!task.isCanEdit()) {
				ToastUtils.makeText(context, R.string.dialog_dance_add_can_edit);
			}else {
				int dw = this.width;
				// For example, a stored height of 900 px gives a ChooseDialog height of 600 px,
				// using integer division after the multiplication.
				int dh = this.height*2/3;
				ChooseDialog dialog = ChooseDialog.createDialog(context, product, dw, dh, new ChooseDialog.OnChooseDialogClickListener() {
					@Override
					public void onChooseDialogClick(boolean choose) {
						if (choose) {
							if (MainActivity.languageType == 0) {
								task.getTitle();
							} else if (MainActivity.languageType == 1) {
								task.getTitleTw();
							} else if (MainActivity.languageType == 2) {
								task.getTitleEn();
							}

						} else {
							// Deletes by id from the database only; this popup's list is not
							// reloaded, since the popup has already been dismissed.
							if (!new CommandDAO(context, product).delete(task.getId())) {
								Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				dialog.showDialog();
				// Dismissing here runs the dismiss listener, which removes this popup's dimming
				// view while the ChooseDialog stays open.
				this.dismiss();
			}
		});
		recyclerView.setAdapter(adapter);
	}
	/**
	 * Mirrors the grid tap handling, mapping the AdapterView position onto danceList with the same
	 * 1-or-2 type rule.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (onDanceDialogClickListener !=null){
			onDanceDialogClickListener.onDanceDialogClick(danceList.get(i).getAction());
		}
		if (onDanceDialogClickTypeListener !=null){
			int _type = 1;
			if (danceList.get(i).isCanEdit()){
				_type = 2;
			}
			onDanceDialogClickTypeListener.onDanceDialogClickType(danceList.get(i).getAction(), _type);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int i, long l) {
		// Returns false on both paths, so the long press is not consumed; editable commands just
		// close the popup.
		CommandModel task = this.danceList.get(i);
		if(!task.isCanEdit()) {
			ToastUtils.makeText(context, R.string.dialog_dance_add_can_edit);
			return false;
		}
		this.dismiss();

		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.dance_add:
				break;
			case R.id.dance_cancel:
				break;
		}
	}
	/**
	 * The mask is attached before showing so that it sits behind the popup, and it is removed
	 * through the dismiss listener; this replaces any dismiss listener set earlier.
	 */
	public void showWithMask(View anchor, int gravity, int x, int y) {
		addMask();
		showAtLocation(anchor, gravity, x, y);
		setOnDismissListener(this::removeMask);
	}

	private void addMask() {
		// When the activity is gone or finishing, no mask is created, maskView stays null and
		// removeMask later does nothing.
		if (context == null || context.isFinishing()) return;
		maskView = new View(context);
		maskView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		maskView.setBackgroundColor(0x99000000);
		// Because the popup is built non-focusable, this view receives taps outside it, and any
		// such tap closes the popup.
		maskView.setOnClickListener(v -> dismiss());

		// Added to the activity's content view, so the mask covers the app content but not the
		// popup's own window.
		ViewGroup decorView = (ViewGroup) context.findViewById(android.R.id.content);
		decorView.addView(maskView);
	}

	private void removeMask() {
		// The parent check makes a second call, or a call when no mask was added, a no-op.
		if (maskView != null && maskView.getParent() != null) {
			((ViewGroup) maskView.getParent()).removeView(maskView);
			maskView = null;
		}
	}
}
