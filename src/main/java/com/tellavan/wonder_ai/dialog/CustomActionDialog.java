/*
 * Shows a popup listing the saved action commands for one product and type, read from CommandDAO,
 * either as a plain ListView or as a three-column grid of buttons, depending on which constructor
 * builds it. Each entry's label is its title in the language chosen by MainActivity.languageType.
 * A tap hands the entry's action string to whichever click listeners are set. A long press on an
 * editable entry opens ChooseDialog, which leads either to AddDanceDialog to edit the entry or to
 * a CommandDAO delete, and this popup is dismissed. The two factories inflate the layout, store it
 * in view for showDialog, and make outside taps dismiss the popup; the JetHexa factory also shows
 * it at once over a translucent mask that is removed on dismiss.
 */
package com.tellavan.wonder_ai.dialog;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellavan.wonder_ai.activity.MainActivity;
import com.tellavan.wonder_ai.db.CommandDAO;
import com.tellavan.wonder_ai.db.CommandModel;
import com.tellavan.wonder_ai.dialog.ShareActionDialog.ButtonAdapter;
import com.tellavan.wonder_ai.utils.DisplayUtils;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonderai.R;

import java.util.ArrayList;
import java.util.List;

public class CustomActionDialog extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private Button cancel;//取消
    private Button ok;//确定
    /**
     * Category passed to CommandDAO.query and AddDanceDialog, so the list and any new entry use
     * the same group of commands.
     */
    private int type;//类型
    private AppCompatActivity context;
    /**
     * Rows in query order; the ListView adapter is built in the same order, so a list position
     * indexes this list directly.
     */
    private List<CommandModel> actionList;
    private ListView actionListView;//动作列表
    private String product;//机器类型
    /**
     * Width and height are kept only to size the ChooseDialog opened on long press.
     */
    private int width;
    private int height;
    private RecyclerView recyclerView;
    /**
     * Backs the grid buttons; a button's position indexes this list.
     */
    private List<CommandModel> danceList;
    /**
     * The three listeners are optional; each is checked for null before it is called.
     */
    private OnCustomDialogtClickListener onCustomDialogClickListener;
    private OnDanceDialogClickListener onDanceDialogClickListener;
    private OnDanceDialogClickTypeListener onDanceDialogClickTypeListener;
    /**
     * Full-screen dimming view added to the activity content while the popup is shown through
     * showWithMask.
     */
    private View maskView;
    /**
     * Root of the inflated layout, assigned by the factories after construction; showDialog
     * anchors to it.
     */
    private View view;

    public void setCustomDialogClickListener(OnCustomDialogtClickListener onCustomDialogClickListener) {
        this.onCustomDialogClickListener = onCustomDialogClickListener;
    }

    public void setDanceDialogClickListener(OnDanceDialogClickListener onDanceDialogClickListener) {
        this.onDanceDialogClickListener = onDanceDialogClickListener;
    }


    /**
     * Same method name as the setter above, with the overload chosen by argument type; this
     * listener also receives 1 for a fixed entry or 2 for an editable one.
     */
    public void setDanceDialogClickListener(OnDanceDialogClickTypeListener onDanceDialogClickTypeListener) {
        this.onDanceDialogClickTypeListener = onDanceDialogClickTypeListener;
    }

    /**
     * List variant: the view must contain dance_add, dance_cancel and dance_list, and the fields
     * are assigned before showactionList because the query reads context, product and type.
     */
    public CustomActionDialog(AppCompatActivity context, String product, int type, View view, int width, int height) {
        // The last argument false makes the popup not focusable.
        super(view, width, height, false);
        this.context = context;
        this.type = type;
        this.width = width;
        this.height = height;
        this.product = product;
        ok = view.findViewById(R.id.dance_add);
        cancel = view.findViewById(R.id.dance_cancel);
        actionListView = view.findViewById(R.id.dance_list);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        showactionList();//显示所有动作
    }

    /**
     * Grid variant; the trailing int only selects this overload and its value is not read.
     */
    public CustomActionDialog(AppCompatActivity context, String product, int type, View view, int width, int height, int i) {
        super(view, width, height, false);
        this.context = context;
        this.type = type;
        this.width = width;
        this.height = height;
        this.product = product;
        ok = view.findViewById(R.id.dance_add);
        cancel = view.findViewById(R.id.dance_cancel);
        recyclerView = view.findViewById(R.id.recyclerView);
        // 设置布局管理器
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        showDanceList();
    }


    /**
     * Builds the list variant without showing it; the caller shows it with showDialog.
     */
    public static CustomActionDialog createDialog(AppCompatActivity context, String product, int type, int width, int height, OnCustomDialogtClickListener onCustomDialogClickListener) {

        View view;
        // product must not be null, since equals is called on it; "JetSpider" gets its own layout
        // and every other product gets the default one.
        if (product.equals("JetSpider")){
            view = context.getLayoutInflater().inflate(R.layout.layout_action_list_deep, null);
        }else {
            view = context.getLayoutInflater().inflate(R.layout.layout_action_list, null);
        
        }
        CustomActionDialog customActionDialog = new CustomActionDialog(context, product, type, view, width, height);
        customActionDialog.view = view;
        customActionDialog.setCustomDialogClickListener(onCustomDialogClickListener);
        customActionDialog.setOutsideTouchable(true); // 确保可以被取消
        customActionDialog.setBackgroundDrawable(new ColorDrawable()); // 为了使 setOutsideTouchable 生效
        return customActionDialog;
    }


    /**
     * Builds the grid variant, shows it centered behind a mask with a custom animation, and rounds
     * the layout's corners by 8.
     */
    public static CustomActionDialog createDialogJetHexa(AppCompatActivity context, String product, int type, int width, int height, OnCustomDialogtClickListener onCustomDialogClickListener) {
        View view;
        view = context.getLayoutInflater().inflate(R.layout.layout_dance_list, null);
        CustomActionDialog customActionDialog = new CustomActionDialog(context, product, type, view, width, height, 0);
        customActionDialog.view = view;
        customActionDialog.setCustomDialogClickListener(onCustomDialogClickListener);
        customActionDialog.setOutsideTouchable(true); // 确保可以被取消
        customActionDialog.setBackgroundDrawable(new ColorDrawable()); // 为了使 setOutsideTouchable 生效
        customActionDialog.setAnimationStyle(R.style.dialog_anim); // 使用自定义动画样式
        customActionDialog.showWithMask(view, Gravity.CENTER, 0, 0);
        DisplayUtils.setCorner(context, view,8);
        return customActionDialog;
    }

    /**
     * update applies any pending window settings before the popup is shown centered over the
     * stored root view.
     */
    public void showDialog() {
        update();
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }


    /**
     * 显示动作列表
     */
    private void showactionList() {
        // 获取数据
        CommandDAO danceDAO = new CommandDAO(context, product);
        // The list is loaded only here, so later edits or deletes show up only in a newly created
        // dialog.
        actionList = danceDAO.query(type);

        // 将查询结果转换为字符串数组
        String[] actions = new String[actionList.size()];
        for (int i = 0; i < actionList.size(); i++) {
            // Language 0 uses the title, 1 the title from getTitleTw, and 2 the English title.
            if (MainActivity.languageType == 0) {
                actions[i] = actionList.get(i).getTitle();
            } else if (MainActivity.languageType == 1) {
                actions[i] = actionList.get(i).getTitleTw();
            } else if (MainActivity.languageType == 2) {
                actions[i] = actionList.get(i).getTitleEn();
            }
        }

        // 创建并设置适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.context, R.layout.action_item, actions);
        actionListView.setAdapter(adapter);

        // 设置项点击事件监听器
        actionListView.setOnItemClickListener(this);
        actionListView.setOnItemLongClickListener(this);
    }

    /**
     * 显示动作列表
     */
    private void showDanceList() {
        // 获取数据
        CommandDAO danceDAO = new CommandDAO(context, product);
        danceList = danceDAO.query(type);

        // 将查询结果转换为字符串数组
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < danceList.size(); i++) {
            if (MainActivity.languageType == 0) {
                actions.add(danceList.get(i).getTitle());
            } else if (MainActivity.languageType == 1) {
                actions.add(danceList.get(i).getTitleTw());
            } else if (MainActivity.languageType == 2) {
                actions.add(danceList.get(i).getTitleEn());
            }
        }

        // The tap handler calls each listener that is set, in this order: dance, custom, then the
        // typed one.
        ButtonAdapter adapter = new ButtonAdapter(actions, (position, action) -> {
            if (onDanceDialogClickListener != null) {
                onDanceDialogClickListener.onDanceDialogClick(danceList.get(position).getAction());
            }
            if (onCustomDialogClickListener != null) {
                onCustomDialogClickListener.onCustomDialogClick(danceList.get(position).getAction());
            }
            if (onDanceDialogClickTypeListener != null) {
                int type;
                // The typed listener gets 2 for an editable entry and 1 otherwise.
                if (danceList.get(position).isCanEdit()) {
                    type = 2;
                } else {
                    type = 1;
                }
                onDanceDialogClickTypeListener.onDanceDialogClickType(danceList.get(position).getAction(), type);
            }
        }, (position, action) -> {
            // Long-press handler: a fixed entry only shows a toast, and an editable one opens
            // ChooseDialog.
            CommandModel action1 = danceList.get(position);
            if (!action1.isCanEdit()) {
                ToastUtils.makeText(context, R.string.dialog_dance_add_can_edit);
            } else {
                // ChooseDialog is sized at this popup's width and two-thirds of its height,
                // multiplied before dividing, e.g. 1000 gives 666.
                ChooseDialog.createDialog(context, product, width, height * 2 / 3, new ChooseDialog.OnChooseDialogClickListener() {
                    @Override
                    public void onChooseDialogClick(boolean edit) {
                        // true means edit: AddDanceDialog opens prefilled with the entry's id,
                        // localized name and action; false deletes the entry by id and reports the
                        // result in a toast.
                        if (edit) {
                            String actionName = "";
                            if (MainActivity.languageType == 0) {
                                actionName = action1.getTitle();
                            } else if (MainActivity.languageType == 1) {
                                actionName = action1.getTitleTw();
                            } else if (MainActivity.languageType == 2) {
                                actionName = action1.getTitleEn();
                            }
                            AddDanceDialog.create(context, context.getSupportFragmentManager(), product, type, action1.getId(), actionName, action1.getAction(), new AddDanceDialog.OnAddDanceDialogClickListener() {
                                @Override
                                public void onAddDanceDialogClick(boolean isSuccess) {

                                }
                            });
                        } else {
                            CommandDAO actionDAO = new CommandDAO(context, product);
                            boolean b = actionDAO.delete(action1.getId());
                            if (!b) {
                                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }).showDialog();
                // The popup closes as soon as ChooseDialog is shown, before the user picks edit or
                // delete.
                dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * 列表的点击事件
     *
     * @param parent   这里的parent就是ListView
     * @param view     这里的item的布局
     * @param position 点击的下标位置
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onCustomDialogClickListener != null) {
            // The position maps straight to actionList because the adapter's strings were built
            // from it in the same order.
            onCustomDialogClickListener.onCustomDialogClick(actionList.get(position).getAction());
        }
    }

    /**
     * 列表的长按事件
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Same flow as the grid's long-press handler, for the ListView variant.
        CommandModel action = actionList.get(position);
        if (!action.isCanEdit()) {
            Toast.makeText(context, R.string.dialog_dance_add_can_edit, Toast.LENGTH_SHORT).show();
        } else {
            ChooseDialog.createDialog(context, product, width, height * 2 / 3, new ChooseDialog.OnChooseDialogClickListener() {
                @Override
                public void onChooseDialogClick(boolean isEdit) {
                    if (isEdit) {
                        String actionName = "";
                        if (MainActivity.languageType == 0) {
                            actionName = action.getTitle();
                        } else if (MainActivity.languageType == 1) {
                            actionName = action.getTitleTw();
                        } else if (MainActivity.languageType == 2) {
                            actionName = action.getTitleEn();
                        }
                        AddDanceDialog.create(context, context.getSupportFragmentManager(), product, type, action.getId(), actionName, action.getAction(), new AddDanceDialog.OnAddDanceDialogClickListener() {
                            @Override
                            public void onAddDanceDialogClick(boolean isSuccess) {

                            }
                        });
                    } else {
                        CommandDAO actionDAO = new CommandDAO(context,product);
                        boolean b = actionDAO.delete(action.getId());
                        if (!b) {
                            Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }).showDialog();
            dismiss();
        }
        // Returning true consumes the press, so the list does not also deliver it as an item
        // click.
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dance_add) {//添加按钮的点击事件
            // An id of -1 with an empty name and action asks AddDanceDialog for a new entry of
            // this type.
            AddDanceDialog.create(context, context.getSupportFragmentManager(), product, type, -1, "", "", new AddDanceDialog.OnAddDanceDialogClickListener() {
                @Override
                public void onAddDanceDialogClick(boolean isSuccess) {

                }
            });
            dismiss();
        } else if (id == R.id.dance_cancel) {//取消按钮的点击事件
            dismiss();
        }
    }

    /**
     * 自定义对话框点击接口
     */
    public interface OnCustomDialogtClickListener {
        /**
         * Receives the action string of the tapped command.
         */
        void onCustomDialogClick(String customCode);
    }

    /**
     * 自定义对话框点击接口
     */
    public interface OnDanceDialogClickListener {
        void onDanceDialogClick(String customCode);
    }

    /**
     * 自定义对话框点击接口
     */
    public interface OnDanceDialogClickTypeListener {
        /**
         * type is 1 for a fixed command and 2 for an editable one.
         */
        void onDanceDialogClickType(String customCode, int type);
    }

    /**
     * The mask goes in before the popup appears, and the dismiss listener takes it out again; this
     * replaces any dismiss listener set earlier.
     */
    public void showWithMask(View anchor, int gravity, int x, int y) {
        addMask();
        showAtLocation(anchor, gravity, x, y);
        setOnDismissListener(() -> removeMask());
    }

    private void addMask() {
        // No mask is added for a missing or finishing activity; maskView then stays null and
        // removeMask does nothing.
        if (context == null || context.isFinishing()) {
            return;
        }

        maskView = new View(context);
        maskView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 0x99 is 153 of 255, about 60 percent opaque.
        maskView.setBackgroundColor(0x99000000); // 半透明黑色
        // Tapping the mask dismisses the popup, and the dismiss listener then removes the mask.
        maskView.setOnClickListener(v -> dismiss());

        // The mask is added to the activity's content view, so it covers the screen content while
        // the popup window draws above it.
        ViewGroup decorView = context.findViewById(android.R.id.content);
        decorView.addView(maskView);
    }

    private void removeMask() {
        // The checks make repeated calls do nothing, and clearing the field lets a later
        // showWithMask add a fresh mask.
        if (maskView != null && maskView.getParent() != null) {
            ((ViewGroup) maskView.getParent()).removeView(maskView);
            maskView = null;
        }
    }

}
