/*
 * A process-wide singleton that shares one full-screen translucent panel window among callers by
 * counting references. The first showMask adds the window through the caller activity's
 * WindowManager, and later calls only raise the count. Each hideMask lowers the count, and the
 * window is removed when it reaches zero. Every showMask must be matched by exactly one hideMask,
 * or the mask stays up or is removed early.
 */
package com.tellavan.wonder_ai.dialog.ShareActionDialog;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class MaskManager {

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile MaskManager instance;
    private int refCount = 0;
    private View maskView;
    private WindowManager windowManager;

    private MaskManager() {}

    public static MaskManager getInstance() {
        if (instance == null) {
            synchronized (MaskManager.class) {
                if (instance == null) {
                    instance = new MaskManager();
                }
            }
        }
        return instance;
    }

    public void showMask(Activity activity) {
        // Returns without counting, so the caller's matching hideMask would lower a count this
        // call never raised.
        if (activity == null || activity.isFinishing()) return;

        // While the count is above zero, a later caller's activity is ignored and the mask stays
        // on the first activity's window.
        if (refCount == 0) {
            windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
            if (windowManager == null) return;

            maskView = new View(activity);
            maskView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            maskView.setBackgroundColor(0x80000000); // 半透明遮罩

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.START | Gravity.TOP;
            windowManager.addView(maskView, params);
        }

        refCount++;
    }

    public void hideMask() {
        // Extra calls at zero are ignored, so the count never goes negative.
        if (refCount > 0) {
            refCount--;
            // Both references are cleared so the next first showMask builds a fresh view for
            // whichever activity calls it.
            if (refCount == 0 && maskView != null && maskView.getParent() != null) {
                windowManager.removeView(maskView);
                maskView = null;
                windowManager = null;
            }
        }
    }
}
