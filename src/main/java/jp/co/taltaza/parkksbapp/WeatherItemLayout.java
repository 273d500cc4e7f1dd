/*
 * Sets its own height from the measured width: 0.618 of the width, multiplied by a further 1.3
 * when the width is 540 or less, and rounded up.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 横幅比で高さを決定するレイアウト
 * 幅が540以下の場合は、縦方向を1.3倍する
 */
public class WeatherItemLayout extends RelativeLayout {

	// 横と縦の長さの比率
	private static final float ratio_height = 0.618f;

	public WeatherItemLayout(Context context) {
		super(context);
	}

	public WeatherItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeatherItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int finalHeightForView = 0;

		// 幅が540以下では高さを1.3倍する
		if (width <= 540) {
			// At width 500 this gives 500 × 0.618 × 1.3 = 401.7, rounded up to 402; at width 600
			// the other branch gives 370.8, rounded up to 371.
			finalHeightForView = (int)Math.ceil(width * ratio_height * 1.3f);
		} else {
			finalHeightForView = (int)Math.ceil(width * ratio_height);
		}

		heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeightForView, MeasureSpec.AT_MOST);
		// WrapContentのままだとheightが取れないのでここでセット
		getLayoutParams().height = finalHeightForView;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
