/*
 * Backs a horizontal list of devices: callers add, remove or clear maps, and each of these calls
 * notifies the attached view, while getView turns each map's item_id into a row. The upper-cased
 * id is matched by substring against a fixed order of model names to pick a picture, which
 * getPropThumnail decodes and crops to thumbnail size. A subset of model families get a title with
 * variant suffixes stripped. setSelectIndex marks one position as selected, and rows read it
 * whenever they are rebuilt. The bitmap and name fields are scratch values overwritten on each
 * getView call.
 */
package com.tellavan.wonder_ai.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellavan.wonderai.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalListViewAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> list;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The value -1 selects no row, since positions start at 0; it is set by setSelectIndex and
     * compared in getView.
     */
    private int selectIndex = -1;
    /**
     * Holds the picture last chosen in getView, or null when no model name matched.
     */
    Bitmap iconBitmap;
    Bitmap iconBitmap_bg;
    String deviceName;

    public HorizontalListViewAdapter(Context context) {
        mContext = context;
        list = new ArrayList<HashMap<String, String>>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each map must carry a non-null item_id entry, because getView upper-cases it without a
     * check.
     */
    public void add(HashMap<String, String> string) {
        list.add(string);
        notifyDataSetChanged();
    }

    /**
     * The position must lie in 0..getCount()-1 or ArrayList throws. selectIndex is not shifted, so
     * it keeps pointing at whichever row now sits at that position.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are removed.
        return position;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; its child views are looked
        // up once and kept in the tag, so reused rows skip findViewById.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.horizontal_list_layout, null);
            holder.mImage = (ImageView) convertView.findViewById(R.id.img_list_item);
            holder.mTitle = (TextView) convertView.findViewById(R.id.text_list_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the state because a recycled view may still carry the selected state
        // from another position.
        if (position == selectIndex) {
            convertView.setSelected(true);
        } else {
            convertView.setSelected(false);
        }

        String name = list.get(position).get("item_id").toUpperCase();
        deviceName = name;
        Log.d("hh_id", "id  : = " + deviceName);
        // Order matters because matching is by substring: JETAUTOPRO is tested before JETAUTO and
        // JETROVER_ACKER before JETACKER, so an id like JETAUTOPRO_ROS2 gets the pro picture and
        // not the plain one.
        if (name.contains("JETARM_STARTER")) {
            iconBitmap = getPropThumnail(R.drawable.jetarm_starter_picture);
        } else if (name.contains("JETARM_ADVANCED")) {
            iconBitmap = getPropThumnail(R.drawable.jetarm_advanced_picture);
        } else if (name.contains("JETMAX")) {
            iconBitmap = getPropThumnail(R.drawable.jetmax);
        } else if (name.contains("AINEXPRO")) {
            iconBitmap = getPropThumnail(R.drawable.ainex);
        } else if (name.contains(("JETTANK"))) {
            iconBitmap = getPropThumnail(R.drawable.jetauto_tank_picture);
        } else if (name.contains("JETAUTOPRO")) {
            iconBitmap = getPropThumnail(R.drawable.jetautopro_picture);
        } else if (name.contains("JETAUTO")) {
            iconBitmap = getPropThumnail(R.drawable.jetauto);
        } else if (name.contains("JETHEXA")) {
            iconBitmap = getPropThumnail(R.drawable.jethexa_new_picture);
            deviceName = deviceName.replace("JETHEXAPRO", "JETHEXA");
            deviceName = deviceName.replace("JETHEXA", "JETHEXA");
            deviceName = deviceName.replace("JETHEXA_ROS2", "JETHEXA");
        } else if (name.contains("JETROVER_MECANUM")) {
            iconBitmap = getPropThumnail(R.drawable.jetrover_picture);
        } else if (name.contains("JETROVER_TANK")) {
            iconBitmap = getPropThumnail(R.drawable.jetrover_tank_picture);
        } else if (name.contains("JETROVER_ACKER")) {
            iconBitmap = getPropThumnail(R.drawable.jetrover_acker_picture);
        } else if (name.contains("JETACKER")) {
            iconBitmap = getPropThumnail(R.drawable.jetacker_picture);
        } else if (name.contains("ROSORIN")) {
            // Any ROSORIN id that also contains PRO anywhere gets the pro picture.
            if(name.contains("PRO")) {
                iconBitmap = getPropThumnail(R.drawable.rosorin_pro_dev);
            } else {
                iconBitmap = getPropThumnail(R.drawable.rosorin);
            }
        } else if (name.contains("JETSPIDER")) {
            iconBitmap = getPropThumnail(R.drawable.jetspider);
        } else {
            // With no match the image view is cleared, so a recycled row does not keep the picture
            // it last showed.
            iconBitmap = null;
        }

        // For these families the title is the upper-cased id with variant suffixes removed; for
        // example jetrover_tank_ros2 becomes JETROVER_TANK_ROS2, loses _TANK to give
        // JETROVER_ROS2, then loses _ROS2 to show JETROVER.
        if (name.contains("JETROVER") || name.contains("JETAUTO") || name.contains(("JETACKER"))
                || name.contains("JETTANK") || name.contains("JETARM") || name.contains("ROSORIN")
                || name.contains("JETMAX")|| name.contains("JETHEXA")) {
            holder.mTitle.setText(name.replace("_TANK", "").replace("_TRACK", "")
                    .replace("_MECANUM", "").replace("_ACKER", "")
                    .replace("_1.0", "").replace("_ROS1", "").replace("_ROS2", "")
                    .replace("_1.0", "").replace("_2.0", "")
                    .replace("_640_400", "").replace("_640_480", ""));
        } else {
            // Other ids, such as AINEXPRO or JETSPIDER ones, are shown upper-cased as they came
            // in.
            holder.mTitle.setText(deviceName);
        }

        if (iconBitmap != null) {
            holder.mImage.setImageBitmap(iconBitmap);
        } else {
            holder.mImage.setImageDrawable(null);
        }
        return convertView;
    }

    private static class ViewHolder {
        private ImageView mImage;
        private TextView mTitle;
    }

    /**
     * Decodes the drawable again on every call, so each row bind creates new bitmaps.
     * extractThumbnail scales and centre-crops to the two dimension resources; the width is read
     * with getDimensionPixelOffset, which truncates, and the height with getDimensionPixelSize,
     * which rounds.
     */
    private Bitmap getPropThumnail(int drawableId) {
        Bitmap mbit = BitmapUtil.drawableToBitmap(mContext.getResources().getDrawable(drawableId));
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(mbit,
                mContext.getResources().getDimensionPixelOffset(R.dimen.thumnail_default_width),
                mContext.getResources().getDimensionPixelSize(R.dimen.thumnail_default_height));
        return bitmap;
    }

    /**
     * Only stores the index; a row shows the change when getView next runs for it, such as after
     * notifyDataSetChanged.
     */
    public void setSelectIndex(int index) {
        selectIndex = index;
    }
}
