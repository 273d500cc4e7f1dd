/*
 * Shows its children turned a quarter turn: they are measured and laid out with width and height
 * swapped, then rotated 90 degrees and shifted so they sit centered in this frame.
 */
package mylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * レイアウト回転用フレームレイアウトクラス.<br>
 */
public class LandscapeFrameLayout extends FrameLayout {

    public LandscapeFrameLayout(Context context) {
        super(context);
    }

    public LandscapeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children get the specs swapped, while this view still reports the unswapped sizes.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                child.setRotation(90);
                // Example: a 1080 by 1920 frame lays a child out as 1920 by 1080; tx = -420 and ty
                // = 420 move its center from (960, 540) to (540, 960), and the rotation about the
                // default pivot, the child's center, makes it cover the frame.
                int tx = (r - l - (b - t)) / 2;
                int ty = (b - t - (r - l)) / 2;
                child.setTranslationX(tx);
                child.setTranslationY(ty);
            }
        }
        super.onLayout(changed, 0, 0, b, r);
    }
}
