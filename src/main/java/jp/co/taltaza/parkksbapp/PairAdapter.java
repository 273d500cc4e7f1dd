/*
 * Spinner adapter over KeyValuePair items that shows each item's getValue text in both the closed
 * spinner and its drop-down rows, in place of the text ArrayAdapter sets from toString.
 */
package jp.co.taltaza.parkksbapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * {@link android.widget.Spinner}用のAdapter
 * スタイルを指定する場合は第2引数を使用
 * @see android.support.v7.widget.AppCompatSpinner
 */
public class PairAdapter extends ArrayAdapter<KeyValuePair> {
    public PairAdapter(Context context, int resource) {
        super(context, resource);
    }

    public PairAdapter(Context context, int resource, List<KeyValuePair> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass still inflates or reuses the row and then sets its own text, which is
        // overwritten here. The cast requires the layout resource given to the constructor to be a
        // TextView, or it throws ClassCastException.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getValue());
        return view;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows get the same replacement, so both views show the same text.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getValue());
        return view;
    }
}
