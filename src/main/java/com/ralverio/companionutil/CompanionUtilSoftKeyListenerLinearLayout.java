/*
 * Tells a registered listener the layout's new height each time the layout gets shorter, which the
 * soft keyboard causes when it takes space; growth and same-height changes are ignored.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports its height whenever the soft keyboard makes it shorter.
 */
public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {

    public interface OnSoftKeyShownListener {
        void onSoftKeyShown(int viewHeight);
    }

    private OnSoftKeyShownListener mListener;

    public CompanionUtilSoftKeyListenerLinearLayout(Context context) {
        super(context);
    }

    public CompanionUtilSoftKeyListenerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnSoftKeyShownListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only shrinking counts. On first layout oldh is 0 and never exceeds h, so it does not
        // fire; a change from 1200 to 700 reports 700.
        if (mListener != null && oldh > h) {
            mListener.onSoftKeyShown(h);
        }
    }
}
