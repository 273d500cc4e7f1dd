package mylib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 角丸の背景の上に文字を描くスパン（天気の警報・注意報ラベル）。
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int mTextColor;
    private final int mBackgroundColor;
    private final float mTextSize;
    private final float mPadding;
    private final float mRadius;

    public RoundedBackgroundSpan(int textColor, int backgroundColor, float textSize) {
        mTextColor = textColor;
        mBackgroundColor = backgroundColor;
        mTextSize = textSize;
        mPadding = textSize / 3f;
        mRadius = textSize / 4f;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        Paint p = new Paint(paint);
        p.setTextSize(mTextSize);
        return Math.round(p.measureText(text, start, end) + mPadding * 2);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Paint p = new Paint(paint);
        p.setTextSize(mTextSize);
        float width = p.measureText(text, start, end) + mPadding * 2;
        p.setColor(mBackgroundColor);
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), mRadius, mRadius, p);
        p.setColor(mTextColor);
        // The text is centred vertically in the line.
        float baseline = (top + bottom) / 2f - (p.ascent() + p.descent()) / 2f;
        canvas.drawText(text, start, end, x + mPadding, baseline, p);
    }
}
