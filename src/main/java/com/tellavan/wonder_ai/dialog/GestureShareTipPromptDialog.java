/*
 * Shows a one-button dialog of gesture tips for the product passed in its arguments. When the
 * product is JetHexa or empty, it fills the tip text and builds rich content text: two section
 * titles are made bold and larger, and an icon is put after each of four gesture names, found by
 * searching the localized strings. CenterImageSpan sizes and draws each icon so it sits centered
 * on the middle of the text line. The button dismisses the dialog.
 */
package com.tellavan.wonder_ai.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellavan.wonderai.R;

public class GestureShareTipPromptDialog extends DialogFragment implements View.OnClickListener{
    private static final String DIALOG_TAG = "NormalPromptDialog";
    private static final String ARG_PRODUCT = "product";
    /**
     * Two spaces go in after each gesture name; the icon replaces the second one, and the first
     * one stays as a gap.
     */
    private static final String ICON_PLACEHOLDER = "  ";
    private static final int TITLE_SIZE_INCREASE = 2;
    public static final String PRODUCT_JET_HEXA = "JetHexa";

    private Button okBtn;
    private TextView gestureTipTv;
    private TextView gestureContentTv;

    /**
     * The product is stored in the arguments rather than a field, so it is still there when the
     * fragment is re-created.
     */
    public static void createDialog(FragmentManager fragmentManager, String product) {
        GestureShareTipPromptDialog dialog = new GestureShareTipPromptDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PRODUCT, product);
        dialog.setArguments(args);
        dialog.show(fragmentManager, DIALOG_TAG);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title area.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_jethexa_gesture_tip_prompt, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okBtn = view.findViewById(R.id.dialog_btn);
        gestureTipTv = view.findViewById(R.id.gesture_tip);
        gestureContentTv = view.findViewById(R.id.gesture_content);
        okBtn.setOnClickListener(this);
        updateGestureText();
    }

    private void updateGestureText() {
        String product = getProduct();
        // getProduct never returns null, so the length check cannot throw; any other product keeps
        // the layout's default texts.
        if (PRODUCT_JET_HEXA.equals(product) || product.length() == 0) {
            gestureTipTv.setText(R.string.jethexa_gesture_tips1);
            gestureContentTv.setText(createJetHexaGestureContent());
        }
    }

    private SpannableStringBuilder createJetHexaGestureContent() {
        // Spans are placed by finding substrings in the localized text, so a title or gesture name
        // that the translation lacks is skipped.
        SpannableStringBuilder ss = new SpannableStringBuilder(getString(R.string.jethexa_gesture_tips2));
        applyTitleSpan(ss, getString(R.string.jethexa_gesture_static_title));
        applyTitleSpan(ss, getString(R.string.jethexa_gesture_dynamic_title));
        // Each insertion shifts the text after it, but every call searches the current text again
        // and the builder moves spans it already holds, so earlier spans stay aligned.
        appendGestureIcon(ss, getString(R.string.jethexa_gesture_thumb), R.drawable.gesture_1);
        appendGestureIcon(ss, getString(R.string.jethexa_gesture_ok), R.drawable.gesture_2);
        appendGestureIcon(ss, getString(R.string.jethexa_gesture_rock), R.drawable.gesture_3);
        appendGestureIcon(ss, getString(R.string.jethexa_gesture_yes), R.drawable.gesture_4);
        return ss;
    }

    private void applyTitleSpan(SpannableStringBuilder ss, String titleText) {
        // indexOf finds only the first occurrence, so only that occurrence is styled.
        int titleStart = ss.toString().indexOf(titleText);
        if (titleStart < 0) {
            return;
        }
        int titleEnd = titleStart + titleText.length();
        // Converts the content text size from pixels to dp and adds 2: 42 px at density 3.0 gives
        // 16. The true flag makes the span read that value as dp.
        int titleTextSize = (int) (gestureContentTv.getTextSize() / getResources().getDisplayMetrics().density) + TITLE_SIZE_INCREASE;
        ss.setSpan(new StyleSpan(Typeface.BOLD), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(titleTextSize, true), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void appendGestureIcon(SpannableStringBuilder ss, String gestureName, @DrawableRes int resId) {
        int gestureStart = ss.toString().indexOf(gestureName);
        if (gestureStart < 0) {
            return;
        }

        int gestureEnd = gestureStart + gestureName.length();
        // For a name at 10 to 14, spaces fill 14 and 15 and the icon span covers 15 to 16.
        ss.insert(gestureEnd, ICON_PLACEHOLDER);
        Drawable drawable = getResources().getDrawable(resId);
        // The icon is a square 20 px larger than the text size, e.g. 42 px text gives 62.
        int size = (int) gestureContentTv.getTextSize() + 20;
        drawable.setBounds(0, 0, size, size);
        ss.setSpan(new CenterImageSpan(drawable), gestureEnd + 1, gestureEnd + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private String getProduct() {
        Bundle args = getArguments();
        if (args == null) {
            return "";
        }
        // The null check covers a product that was stored explicitly as null, which the default
        // value does not replace.
        String product = args.getString(ARG_PRODUCT, "");
        return product == null ? "" : product;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_btn) {
            dismiss();
        }
    }

    /**
     * Image span that centers its drawable on the text's vertical middle instead of its baseline.
     */
    private static class CenterImageSpan extends ImageSpan {
        CenterImageSpan(Drawable drawable) {
            super(drawable);
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable drawable = getDrawable();
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                int fmPaintHeight = fmPaint.descent - fmPaint.ascent;
                int fmDrawableHeight = drawable.getBounds().bottom - drawable.getBounds().top;
                int centerY = fmPaint.ascent + fmPaintHeight / 2;
                fm.ascent = centerY - fmDrawableHeight / 2;
                fm.top = fm.ascent;
                fm.descent = centerY + fmDrawableHeight / 2;
                fm.bottom = fm.descent;
            }
            return drawable.getBounds().right;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            Drawable drawable = getDrawable();
            // Saving and restoring the canvas keeps the translate from moving later drawing.
            canvas.save();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Baseline plus the midpoint of ascent and descent, minus half the icon height; with y
            // 100, ascent -40, descent 10 and a 62 px icon this is 100 - 15 - 31 = 54.
            int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().height() / 2;
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
