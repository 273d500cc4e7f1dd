/*
 * ScrollView whose scrolling can be switched off with setScrollingEnabled and which can be made to
 * take every touch from its children with setIntercept.
 */
package mylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * スクロール制限付きスクロールビュークラス.<br>
 */
public class MyScrollView extends ScrollView {
    private boolean mNeedIntersept = false;
    private boolean mScrollable = true;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public void setIntercept(boolean enabled) {
        mNeedIntersept = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Declining ACTION_DOWN while disabled means the rest of that gesture is not
                // delivered here, so no scroll starts.
                if (mScrollable) return super.onTouchEvent(ev);
                else return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Checked before mScrollable, so an active intercept takes events from children even when
        // scrolling is off; onTouchEvent then still refuses the down event.
        if (mNeedIntersept) {
            return true;
        }

        if (!mScrollable) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }
}
