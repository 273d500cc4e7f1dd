/*
 * View helpers: one blocks repeat taps by disabling a view for one second, the other finds the
 * widest item a spinner's adapter can draw.
 */
package mylib;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class ViewUtils {
    /** 1秒間タッチできないようにするAPI */
    private static final long DELAY = 1000;

    /**
     * viewのenabledをfalseにして1秒後にtrueに戻すAPI
     * @param view
     */
    public static void protect(final View view) {
        view.setEnabled(false);

        // new Handler() binds to the calling thread's Looper, so call this on a thread that has
        // one, such as the UI thread; a second tap within 1000 ms finds the view disabled.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, DELAY);
    }

    /**
     * スピナーの最大幅を求めるAPI
     * @param spinner
     * @return spinnerの中で一番文字が大きい時の幅を返す
     */
    public static int measureContentWidthPerfectly(Spinner spinner) {

        // A null spinner, a null adapter or an adapter with no items all give 0.
        if (spinner == null) {
            return 0;
        }

        SpinnerAdapter adapter = spinner.getAdapter();

        if (adapter == null) {
            return 0;
        }

        int width = 0;
        View itemView = null;
        int itemType = 0;
        int widthMeasureSpec = spinner.getMeasuredWidth();
        int heightMeasureSpec = spinner.getMeasuredHeight();
        int count = adapter.getCount();

        for (int i = 0 ; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);

            // A recycled view goes back to getView only while the item type stays the same; on a
            // type change the old view is dropped and the adapter makes a new one.
            if (positionType != itemType) {
                // Clear old recycled view since this is a different type
                itemType = positionType;
                itemView = null;
            }

            // Give the Spinner a chance to recycle this view
            itemView = adapter.getView(i, itemView, spinner);

            // Ensure subviews don't attempt to fill the available space
            final ViewGroup.LayoutParams p = itemView.getLayoutParams();
            if (p == null) {
                final ViewGroup.LayoutParams lp =
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(lp);
            }
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            // Keeps the widest item seen so far, e.g. items measuring 80, 120 and 95 pixels give
            // 120.
            width = Math.max(width, itemView.getMeasuredWidth());
        }

        return width;
    }

}
