/*
 * A row view showing an icon, a name, a status text and an arrow image, all inflated from
 * my_monitor_detail_linear. setData fills the icon, name and status together, while setText and
 * setTextColor change only the status text. setArrowVisible hides the status text and shows the
 * arrow, and cutArrow chooses which arrow image is shown.
 */
package com.velrevan.qhweishi.monitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.velrevan.qhweishi.R;

public class MyMonitorLinear extends LinearLayoutCompat {
    private ImageView mImageView;
    private TextView mNameText;
    private TextView mStatusText;
    private ImageView mImageArrow;

    public MyMonitorLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as root attaches the inflated layout directly to the row.
        View view = LayoutInflater.from(context).inflate(R.layout.my_monitor_detail_linear, this);
        mImageView = view.findViewById(R.id.my_monitor_image);
        mNameText = view.findViewById(R.id.my_monitor_name);
        mStatusText = view.findViewById(R.id.my_monitor_status);
        mImageArrow = view.findViewById(R.id.my_monitor_arrow);
    }

    public void setData(Drawable icon, String title, String text) {
        mImageView.setImageDrawable(icon);
        mNameText.setText(title);
        mStatusText.setText(text);
    }

    public void setText(String text) {
        mStatusText.setText(text);
    }

    public void setArrowVisible() {
        mStatusText.setVisibility(View.GONE);
        mImageArrow.setVisibility(View.VISIBLE);
    }

    /**
     * true shows the right arrow and false the down arrow; both drawables are loaded on every
     * call.
     */
    public void cutArrow(boolean right) {
        Drawable drawable_right = getResources().getDrawable(R.drawable.ic_key_arrow_right);
        Drawable drawable_down = getResources().getDrawable(R.drawable.ic_key_arrow_down);
        if (right) {
            mImageArrow.setImageDrawable(drawable_right);
        } else {
            mImageArrow.setImageDrawable(drawable_down);
        }
    }

    public void setTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse.
        mStatusText.setTextColor(Color.parseColor(color));
    }
}
