/*
 * Keeps the size set by the constructor or by setTextSize as the upper limit, and after each size
 * or text change sets the largest size that getFittingTextSize finds. Fitting lays the text out at
 * falling sizes until it fits.
 */
package com.privotec.publishingsdk.nativeads;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text shrinks from the size set on it until it fits the view's size and line
 * limit.
 */
public class AutoResizeTextView extends TextView {
    /**
     * Lowest size returned; the search stops here even when the text still does not fit.
     */
    private static final float MIN_TEXT_SIZE_PX = 8f;

    private float mMaxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize is in px, so a 20sp size on a screen scaling sp by 2 stores 40.
        mMaxTextSize = getTextSize();
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    private void resizeText() {
        float size = getFittingTextSize(this, mMaxTextSize);
        if (size > 0 && size != getTextSize()) {
            // super is used so the fitted size does not become the new upper limit; a result of -1
            // leaves the size unchanged.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * The largest size in px, up to maxTextSize, at which the view's text fits its size and line
     * limit; -1 while the view has no size or text.
     */
    static float getFittingTextSize(TextView view, float maxTextSize) {
        // Room for text inside the compound padding (padding plus any compound drawables).
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
        CharSequence text = view.getText();
        if (width <= 0 || height <= 0 || maxTextSize <= 0 || text == null || text.length() == 0) {
            return -1;
        }
        int maxLines = view.getMaxLines();
        // A copy, so the trial sizes never change the view's own paint.
        TextPaint paint = new TextPaint(view.getPaint());
        float size = maxTextSize;
        // Steps down by 1px: a max of 20 that first fits at 17 tries 20, 19, 18 and 17 and returns
        // 17; a max of 10.5 that never fits ends at 7.5, and Math.max returns 8.
        while (size > MIN_TEXT_SIZE_PX) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
            // A maxLines below 0 means no line limit, so only the height is checked.
            if (layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines)) {
                break;
            }
            size -= 1f;
        }
        return Math.max(size, MIN_TEXT_SIZE_PX);
    }
}
