/*
 * A focusable popup that dims the screen behind it through the shared MaskManager while it is
 * shown. showWithMask takes one mask reference, shows the popup, and sets a dismiss listener that
 * gives the reference back. The maskRequested flag makes sure that only one release happens for
 * each request.
 */
package com.tellavan.wonder_ai.dialog.ShareActionDialog;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

public abstract class BaseMaskPopupWindow extends PopupWindow {

    private Activity activity;
    private boolean maskRequested = false;

    public BaseMaskPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        // Stays null when the content view's context is not an Activity; showWithMask then does
        // nothing, so the popup is neither shown nor masked.
        this.activity = contentView != null && contentView.getContext() instanceof Activity
                ? (Activity) contentView.getContext() : null;
    }

    public void showWithMask(View anchor, int gravity, int x, int y) {
        if (activity == null) return;

        MaskManager.getInstance().showMask(activity);
        maskRequested = true;
        showAtLocation(anchor, gravity, x, y);

        // Set after showing, and this replaces any dismiss listener a subclass or caller set
        // earlier.
        setOnDismissListener(() -> {
            if (maskRequested) {
                MaskManager.getInstance().hideMask();
                maskRequested = false;
            }
        });
    }
}
