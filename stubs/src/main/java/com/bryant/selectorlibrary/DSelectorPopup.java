// Stand-in for DSelectorPopup (com.bryant.selectorlibrary): a popup over a dimmed screen with a title, a
// single-choice list of the items and a confirm button that reports the checked item.
package com.bryant.selectorlibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DSelectorPopup {
    public interface SelectorClickListener {
        void onSelectorClick(int position, String text);
    }

    private final Context mContext;
    private final List<String> mItems;
    private String mTitle = "";
    private String mButtonText = "";
    private Drawable mButtonBackground;
    private SelectorClickListener mListener;
    private PopupWindow mPopup;

    public DSelectorPopup(Context context, List<String> items) {
        mContext = context;
        mItems = items;
    }

    public DSelectorPopup setTitleText(String title) {
        mTitle = title;
        return this;
    }

    public DSelectorPopup setButtonText(String text) {
        mButtonText = text;
        return this;
    }

    public DSelectorPopup setButton_background(Drawable background) {
        mButtonBackground = background;
        return this;
    }

    public void setSelectorListener(SelectorClickListener listener) {
        mListener = listener;
    }

    /** Builds the popup from the items as they are now; the first item starts checked. */
    public DSelectorPopup build() {
        Context c = mContext;
        final List<String> items = new ArrayList<>(mItems);
        List<String> labels = new ArrayList<>();
        for (String item : items) labels.add(String.valueOf(item));
        float dp = c.getResources().getDisplayMetrics().density;
        LinearLayout panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        panel.setPadding((int) (16 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        TextView title = new TextView(c);
        title.setText(mTitle);
        title.setTextSize(16);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);
        ListView list = new ListView(c);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_list_item_single_choice, labels));
        if (!items.isEmpty()) list.setItemChecked(0, true);
        panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (Math.min(items.size(), 5) * 48 * dp)));
        Button button = new Button(c);
        button.setText(mButtonText);
        button.setTextColor(Color.WHITE);
        if (mButtonBackground != null) button.setBackground(mButtonBackground);
        button.setOnClickListener(v -> {
            int position = list.getCheckedItemPosition();
            if (mListener != null && position >= 0 && position < items.size()) mListener.onSelectorClick(position, items.get(position));
            else dismissPopup();
        });
        panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout shade = new FrameLayout(c);
        shade.setBackgroundColor(0x66000000);
        shade.setOnClickListener(v -> dismissPopup());
        shade.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mPopup = new PopupWindow(shade, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        return this;
    }

    /** Shows the built popup over the window of anchor. */
    public void popOutShadow(View anchor) {
        if (mPopup != null && !mPopup.isShowing()) mPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismissPopup() {
        if (mPopup != null) mPopup.dismiss();
    }
}
