// Stand-in for NiceSpinner (org.angmarch.views): a text view showing the selected item; a tap lists the items
// in a dialog and a pick shows it and tells the listener.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends TextView {
    private final List<Object> mItems = new ArrayList<>();
    private int mSelectedIndex;
    private OnSpinnerItemSelectedListener mListener;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showList());
    }

    /** Replaces the items and shows the first one. */
    public <T> void attachDataSource(List<T> list) {
        mItems.clear();
        mItems.addAll(list);
        mSelectedIndex = 0;
        setText(mItems.isEmpty() ? "" : String.valueOf(mItems.get(0)));
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        mListener = listener;
    }

    /** Shows the item at position without telling the listener. */
    public void setSelectedIndex(int position) {
        mSelectedIndex = position;
        setText(String.valueOf(mItems.get(position)));
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    private void showList() {
        if (mItems.isEmpty()) return;
        String[] labels = new String[mItems.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(mItems.get(i));
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setItems(labels, null).show();
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            setSelectedIndex(position);
            if (mListener != null) mListener.onItemSelected(this, view, position, id);
        });
    }
}
