/*
 * Top-screen pager that accepts only a TopPageAdapter and moves to the first page each time an
 * adapter is set.
 */
package mylib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import mylib.adapter.TopPageAdapter;

public class TopViewPager extends ViewPager {

    TopPageAdapter mTopPageAdapter;

    private boolean hasDragged = false;
    private boolean isTabArea = false;

    public int tabHeight;

    public TopViewPager(Context context) {
        super(context);
    }

    public TopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The cast runs before super.setAdapter, so any other adapter type throws
        // ClassCastException before the pager changes.
        mTopPageAdapter = (TopPageAdapter) adapter;
        super.setAdapter(adapter);
        setCurrentItem(0);
    }

    private float pointX;
    private float pointY;

    private boolean isDraggingHorizontal;

}
