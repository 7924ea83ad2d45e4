/*
 * Builds eight equal boxes in a row in code and drives them with a keyboard drawn into an outside
 * container. mIndex points at the next box to fill. Each key tap writes that box and moves on,
 * delete clears the box before it, and the keyboard is rebuilt after each tap to match mIndex.
 * When the last counted box is filled, the keyboard hides and the listener gets the joined plate.
 */
package com.velrevan.qhweishi.event;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Plate entry row of eight boxes. Tapping it shows a plate keyboard in the container given by
 * setKeyboardContainerLayout: provinces for the first box, letters and digits after.
 */
public class LicensePlateView extends LinearLayout {
    private static final String PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
    private static final String CHARS = "1234567890QWERTYUPASDFGHJKLZXCVBNM";
    private static final String DELETE = "删除";

    private TextView[] mBoxes = new TextView[8];
    /**
     * How many boxes must be filled: 8 by default, 7 after hideLastView.
     */
    private int mCount = 8;
    /**
     * Next box to fill, from 0 to mCount; it equals mCount once the plate is complete.
     */
    private int mIndex;
    private RelativeLayout mContainer;
    private InputListener mInputListener;

    public LicensePlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Pixels per dp, used to turn the 40 dp height, 2 dp margins and 1 dp border into pixels;
        // at density 3 a box is 120 px tall.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mBoxes.length; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(18);
            box.setTextColor(Color.BLACK);
            GradientDrawable border = new GradientDrawable();
            border.setStroke((int) density, Color.GRAY);
            box.setBackground(border);
            box.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showKeyboard();
                }
            });
            // Width 0 with weight 1 splits the row evenly among the boxes.
            LayoutParams params = new LayoutParams(0, (int) (40 * density), 1);
            params.setMargins((int) (2 * density), 0, (int) (2 * density), 0);
            addView(box, params);
            mBoxes[i] = box;
        }
    }

    public void setInputListener(InputListener inputListener) {
        mInputListener = inputListener;
    }

    public void setKeyboardContainerLayout(RelativeLayout container) {
        mContainer = container;
    }

    /**
     * Hides the eighth box (new-energy plates), leaving seven to fill.
     */
    public void hideLastView() {
        mBoxes[7].setVisibility(GONE);
        mCount = 7;
    }

    private void showKeyboard() {
        // With no container set there is no keyboard at all, and taps on the boxes do nothing.
        if (mContainer == null) {
            return;
        }
        // Cleared first so that each call leaves exactly one keyboard in the container.
        mContainer.removeAllViews();
        GridLayout keyboard = new GridLayout(getContext());
        keyboard.setColumnCount(10);
        String keys = mIndex == 0 ? PROVINCES : CHARS;
        for (int i = 0; i < keys.length(); i++) {
            addKey(keyboard, keys.substring(i, i + 1));
        }
        addKey(keyboard, DELETE);
        mContainer.addView(keyboard, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainer.setVisibility(VISIBLE);
        mark();
    }

    /** Outlines the box the next key fills in thick blue, the others in gray. */
    private void mark() {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mBoxes.length; i++) {
            ((GradientDrawable) mBoxes[i].getBackground()).setStroke((int) (density * (i == mIndex ? 2 : 1)),
                    i == mIndex ? Color.parseColor("#1E88E5") : Color.GRAY);
        }
    }

    private void addKey(GridLayout keyboard, final String key) {
        Button button = new Button(getContext());
        button.setText(key);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                press(key);
            }
        });
        // Each column has weight 1 and each key width 0, so the ten columns share the container's
        // width evenly.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        keyboard.addView(button, params);
    }

    private void press(String key) {
        // Delete on an empty plate clears nothing but still notifies the listener.
        if (DELETE.equals(key)) {
            if (mIndex > 0) {
                mBoxes[--mIndex].setText("");
            }
            if (mInputListener != null) {
                mInputListener.deleteContent();
            }
        } else if (mIndex < mCount) {
            mBoxes[mIndex++].setText(key);
            // mark then runs with mIndex equal to mCount, so no visible box stays outlined in
            // blue.
            if (mIndex == mCount) {
                // mContainer is not null here, since keys exist only after showKeyboard has passed
                // its check.
                mContainer.setVisibility(GONE);
                mark();
                StringBuilder plate = new StringBuilder();
                for (int i = 0; i < mCount; i++) {
                    plate.append(mBoxes[i].getText());
                }
                if (mInputListener != null) {
                    mInputListener.inputComplete(plate.toString());
                }
                // Returning skips the rebuild, so the keyboard stays hidden; tapping a box shows
                // it again, and after completion only delete changes anything.
                return;
            }
        }
        // The first box takes a province, the others letters and digits.
        showKeyboard();
    }

    public interface InputListener {
        void inputComplete(String content);

        void deleteContent();
    }
}
