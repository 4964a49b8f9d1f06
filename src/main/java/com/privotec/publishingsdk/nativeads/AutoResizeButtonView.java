/*
 * Uses the same fitting as AutoResizeTextView through its shared getFittingTextSize, with the size
 * from the constructor or the last setTextSize as the upper limit, and fits again after any size
 * or text change.
 */
package com.privotec.publishingsdk.nativeads;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A Button whose text shrinks like AutoResizeTextView's.
 */
public class AutoResizeButtonView extends Button {
    private float mMaxTextSize;

    public AutoResizeButtonView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Read back after super.setTextSize, so the limit is kept in px whatever unit was passed.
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
        float size = AutoResizeTextView.getFittingTextSize(this, mMaxTextSize);
        if (size > 0 && size != getTextSize()) {
            // super is called so that the fitted size does not replace mMaxTextSize, which would
            // keep the text from growing back.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
