/*
 * Ring-shaped progress indicator. The constructor reads styled attributes into two stroke paints,
 * a text paint, an optional two-colour gradient and a starting progress. onMeasure then builds the
 * square mRectF centred in the padded area and applies the gradient, and onDraw paints a full
 * background ring, an arc sized by mProgress out of 100 and a centred title. The setProgress
 * overloads change progress and title at once or through an animator. The colour and width setters
 * change the paints and request a redraw; mRectF exists only after the first measure pass.
 */
package com.velrevan.qhweishi.base;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.velrevan.qhweishi.R;

public class CircularProgressView extends View{

    /**
     * Starts empty so onDraw can measure it before any setProgress call; a null title passed later
     * would fail at mTitle.length().
     */
    private String mTitle = "";
    private Paint mTextPaint;

    /**
     * 进度条底色的画笔对象
     */
    private Paint mBackPaint;

    /**
     * 进度条当前进度的画笔对象
     */
    private Paint mProgPaint;

    /**
     * 绘制圆弧使用的RectF对象
     */
    private RectF mRectF;

    /**
     * 当前进度条的值
     */
    private int mProgress;

    /**
     * 进度条渐变色数组
     */
    private int[] mColorArray;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 获取xml布局文件中设置的属性值
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView);

        // 初始化进度条底色画笔
        mBackPaint = new Paint();
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackPaint.setAntiAlias(true);
        mBackPaint.setDither(true);
        // getDimension returns pixels, and the defaults 5 and 10 are raw pixels that are not
        // scaled by screen density.
        mBackPaint.setStrokeWidth(typedArray.getDimension(R.styleable.CircularProgressView_backWidth,5));
        mBackPaint.setColor(typedArray.getColor(R.styleable.CircularProgressView_backColor,Color.LTGRAY));

        // 初始化进度条当前进度画笔
        mProgPaint = new Paint();
        mProgPaint.setStyle(Paint.Style.STROKE);
        mProgPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgPaint.setAntiAlias(true);
        mProgPaint.setDither(true);
        mProgPaint.setStrokeWidth(typedArray.getDimension(R.styleable.CircularProgressView_progWidth,10));
        mProgPaint.setColor(typedArray.getColor(R.styleable.CircularProgressView_progColor,Color.GREEN));

        mTextPaint = new Paint();
        // Shares progColor with the progress arc, so the text gets the progress colour when it is
        // set, and white otherwise.
        mTextPaint.setColor(typedArray.getColor(R.styleable.CircularProgressView_progColor,Color.WHITE));
        // Raw pixel size, not scaled by screen density or font settings.
        mTextPaint.setTextSize(50);

        // 获取渐变色参数
        int color1 = typedArray.getColor(R.styleable.CircularProgressView_progStartColor, Color.WHITE);
        int color2 = typedArray.getColor(R.styleable.CircularProgressView_progFirstColor,Color.WHITE);

        // White acts as the "not set" marker: if either gradient colour is left out or set to
        // white, no gradient is used and the solid progColor draws the arc. For example, a red
        // start colour with a white first colour gives no gradient.
        if (color1 == Color.WHITE || color2 == Color.WHITE) {
            mColorArray = null;
        } else {
            mColorArray = new int[]{color1, color2};
        }

        // Not clamped; values outside 0 to 100 reach onDraw unchanged.
        mProgress = typedArray.getInteger(R.styleable.CircularProgressView_progress,0);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // Takes the shorter padded side minus the wider stroke, because a stroke is centred on the
        // path. With 200x150 content and strokes of 5 and 10, the diameter is 140, left is 30 plus
        // paddingLeft and top is 5 plus paddingTop, so the 5-pixel half-stroke fits at the top and
        // bottom.
        int diameter = (int) ((width > height ? height : width)
                - (mBackPaint.getStrokeWidth() > mProgPaint.getStrokeWidth() ? mBackPaint.getStrokeWidth()
                : mProgPaint.getStrokeWidth()));

        int left = (width - diameter) / 2 + getPaddingLeft();
        int top = (height - diameter) / 2 + getPaddingTop();

        mRectF = new RectF(left, top, left + diameter, top + diameter);

        // Rebuilt on every measure pass, so a gradient set before layout gets its real length
        // here. The gradient runs vertically from y 0 to the measured width and mirrors beyond
        // that.
        if(mColorArray != null && mColorArray.length > 1){
            // 给画笔设置LinearGradient
            Shader shader = new LinearGradient(0,0,0,getMeasuredWidth(),mColorArray,null, Shader.TileMode.MIRROR);
            mProgPaint.setShader(shader);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvas != null) {
            canvas.drawArc(mRectF, 0, 360, false, mBackPaint);
            // Starts at 275 degrees, just clockwise of 12 o'clock. The integer sweep truncates:
            // progress 25 gives 90 degrees and 33 gives 118.
            canvas.drawArc(mRectF, 275, mProgress*360/100, false, mProgPaint);
            float width = mTextPaint.measureText(mTitle,0,mTitle.length());
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float height = (float) Math.ceil(fm.descent - fm.ascent);
            // x centres the measured text width. y adds a quarter of the text height to the view's
            // vertical centre as a rough baseline: a height of 300 and a text height of 60 give
            // 165. Unlike the arc, this uses the full measured size and ignores padding.
            canvas.drawText(mTitle,getMeasuredWidth()/2 - width/2,getMeasuredHeight()/2 + height/4,mTextPaint);
        }
    }

    /**
     * 返回当前进度信息
     * @return 当前进度
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * 设置当前进度信息
     * @param progress 当前进度
     */
    public void setProgress(int progress,String title) {
        // No range check; invalidate only schedules a redraw.
        mProgress = progress;
        mTitle = title;
        invalidate();
    }

    /**
     * 设置当前进度信息
     * @param progress 当前进度
     */
    public void setProgress(int progress, String title, long animTime) {
        // A zero or negative time applies the values at once. Otherwise the title is set at once
        // and the animation starts from the current mProgress; the overshoot interpolator can
        // briefly pass the target.
        if (animTime <= 0) {
            setProgress(progress,title);
        } else {
            mTitle = title;
            // Starts from whatever mProgress holds now, so a later call animates from the current
            // drawn value.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(mProgress, progress);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The overshoot interpolator can yield values past the target, for example
                    // above 100, for a few frames.
                    mProgress = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });

            valueAnimator.setInterpolator(new OvershootInterpolator());
            valueAnimator.setDuration(animTime);
            valueAnimator.start();
        }
    }

    /**
     * 设置进度条底部宽度
     * @param width 底部宽度
     */
    public void setBackWidth(int width) {
        // The new width does not move mRectF, because invalidate does not remeasure; the arc inset
        // changes only on the next layout pass.
        mBackPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * 设置进度底部颜色
     * @param color 底部颜色
     */
    public void setBackColor(@ColorRes int color) {
        // Expects a colour resource id, not an ARGB value; ContextCompat resolves it.
        mBackPaint.setColor(ContextCompat.getColor(getContext(),color));
        invalidate();
    }

    /**
     * 设置当前进度条宽度
     * @param width 进度条宽度
     */
    public void setProgWidth(int width) {
        mProgPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * 设置当前进度条颜色
     * @param color 进度条颜色
     */
    public void setProgColor(@ColorRes int color) {
        mProgPaint.setColor(ContextCompat.getColor(getContext(),color));
        // Cleared because a shader overrides the paint colour, and the solid colour would
        // otherwise not show.
        mProgPaint.setShader(null);
        invalidate();
    }

    /**
     * 设置进度渐变色
     * @param colorStart 渐变色起始
     * @param colorFirst 渐变色终止
     */
    public void setProgColor(@ColorRes int colorStart, @ColorRes int colorFirst) {
        mColorArray = new int[] {ContextCompat.getColor(getContext(),colorStart),
                ContextCompat.getColor(getContext(),colorFirst)};
        // Before the first measure getMeasuredWidth() is 0. Because mColorArray is stored,
        // onMeasure rebuilds the shader with the real width.
        Shader shader = new LinearGradient(0,0,0,getMeasuredWidth(),mColorArray,
                null, Shader.TileMode.MIRROR);
        mProgPaint.setShader(shader);
        invalidate();
    }

    /**
     * 设置进度渐变色
     * @param colorArray 渐变色数组
     */
    public void setProgColor(@ColorRes int[] colorArray) {
        // Arrays with fewer than two ids are ignored and leave the paint as it was; LinearGradient
        // needs at least two colours.
        if (colorArray != null && colorArray.length >= 2) {
            mColorArray = new int[colorArray.length];
            for (int i = 0;i < colorArray.length; i++) {
                mColorArray[i] = ContextCompat.getColor(getContext(), colorArray[i]);
            }
            Shader shader = new LinearGradient(0, 0, 0, getMeasuredWidth(),
                    mColorArray, null, Shader.TileMode.MIRROR);
            mProgPaint.setShader(shader);
            invalidate();
        }
    }
}
