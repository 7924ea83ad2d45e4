// Stand-in for the HiChip camera SDK's HiGLMonitor: the video surface; while a live show runs it draws a plain
// dark frame (no video decoding here).
package com.hichip.control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class HiGLMonitor extends View {
    private volatile boolean mShowing;

    public HiGLMonitor(Context context) {
        super(context);
    }

    public HiGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setShowing(boolean showing) {
        mShowing = showing;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShowing) canvas.drawColor(0xFF333333);
    }
}
