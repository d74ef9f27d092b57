/*
 * Shows a dialog fragment whose layout holds a SeekBar, and scales the bar's thumb image to the
 * measured height of the container around it. create registers the listener, stores it, and shows
 * the fragment at once. onViewCreated measures the container before layout, builds a resized thumb
 * bitmap through getNewDrawable, and sets it with no padding or thumb offset.
 */
package com.tellavan.wonder_ai.dialog;

import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.tellavan.wonderai.R;

public class DeviceInfoDialog extends DialogFragment {
    private OnSetTimeClickListener onSetTimeClickListener;

    public void setOnChangeClickListener(OnSetTimeClickListener onSetTimeClickListener){
        this.onSetTimeClickListener=onSetTimeClickListener;
    }

    /**
     * Shows the fragment immediately under the tag "SetServoTime" and returns it already added.
     */
    public static DialogFragment create(Activity activity, FragmentManager fragmentManager, OnSetTimeClickListener onSetTimeClickListener){
        DeviceInfoDialog deviceInfoDialog= new DeviceInfoDialog();
        deviceInfoDialog.setOnChangeClickListener(onSetTimeClickListener);
        deviceInfoDialog.show(fragmentManager, "SetServoTime");
        return deviceInfoDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout_ainova_steering_clasw_dialog, container ,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RelativeLayout relativeLayout = view.findViewById(R.id.rl_seekbar);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        // Measuring without constraints gives the container's natural height, since the view has
        // not been laid out yet.
        relativeLayout.measure(makeMeasureSpec(UNSPECIFIED, UNSPECIFIED),
                makeMeasureSpec(UNSPECIFIED, UNSPECIFIED));
        int measuredHeight = relativeLayout.getMeasuredHeight();
        // The thumb is a square with sides of twice that height minus 20 px, e.g. 40 gives 60.
        BitmapDrawable newDrawable = getNewDrawable(getActivity(), R.drawable.seekbar_reset, measuredHeight * 2 - 20, measuredHeight * 2 - 20);
        seekBar.setThumb(newDrawable);
        // Padding and thumb offset are zeroed, so the bar uses its full bounds with no inset for
        // the thumb.
        seekBar.setPadding(0, 0, 0, 0);
        seekBar.setThumbOffset(0);

    }

    /**
     * Decodes the resource, scales it with filtering to the given size, and wraps it in a
     * drawable; a bitmap with no density is set to the display density so it is not rescaled again
     * when drawn.
     */
    public BitmapDrawable getNewDrawable(Activity context, int id, int newWidth, int newHeight) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        bitmap =  Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        BitmapDrawable newBitmap = new BitmapDrawable(bitmap);
        if (newBitmap.getBitmap().getDensity()== Bitmap.DENSITY_NONE){
            newBitmap.setTargetDensity(context.getResources().getDisplayMetrics());
        }
        return newBitmap;
    }

    public interface OnSetTimeClickListener{
        /**
         * Callback that carries a time value as an int.
         */
        void SetTimeClick(int time);
    }
}
