/*
 * Lays views out as a vertical column of horizontal rows. The caller adds views to the row from
 * getMCurrentLine and calls renewLine to start a new row below, so where rows break is decided by
 * the caller, not measured here.
 */
package mylib.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 折り返し付きリニアレイアウトクラス.<br>
 */
public class WrapLayout extends LinearLayout {

    /** カレントライン */
    private LinearLayout mCurrentLine;

    public WrapLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A LinearLayout defaults to horizontal, so each row lays its views side by side; the
        // first row exists from construction, so getMCurrentLine never returns null.
        mCurrentLine = new LinearLayout(getContext());
        mCurrentLine.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(mCurrentLine);
    }

    /**
     * カレントライン取得
     *
     * @return カレントライン
     */
    public final LinearLayout getMCurrentLine() {
        return mCurrentLine;
    }

    /**
     * 折り返し.<br>
     */
    public final void renewLine() {
        mCurrentLine = new LinearLayout(getContext());
        mCurrentLine.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Earlier rows stay in place; only the newest row is reachable through getMCurrentLine.
        super.addView(mCurrentLine);
    }
}
