/*
 * Sizes an ImageView so its height follows its width in the ratio of the current drawable; the
 * three constructors only pass through to ImageView.
 */
package mylib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedAspectRatioImageView extends ImageView {

    public FixedAspectRatioImageView(Context context) {
        super(context);
    }

    public FixedAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public FixedAspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Get the desired aspect ratio of the view
        Drawable d = getDrawable();

        // Reset the height based on the desired aspect ratio
        int iHeight;
        if (d != null) {
            // Integer math, truncating: width 1080 with a 400 by 200 drawable gives 1080*200/400 =
            // 540, and the height spec is not used.
            iHeight = iWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        } else {
            // With no drawable the height is the size from the height spec, whatever its mode.
            iHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(iWidth, iHeight);
    }
}
