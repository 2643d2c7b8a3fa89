/*
 * A custom view that draws five bottom-aligned vertical bars to show a signal strength value
 * against fixed thresholds. onSizeChanged derives the drawing bounds, bar width and gap from the
 * view size minus padding. onDraw uses those values to place the bars left to right. Heights are
 * fractions of the bounds height: a bar whose threshold is passed is drawn tall, and the others
 * are drawn short. setSignalStrength stores a new value and schedules a redraw.
 */
package com.drabetec.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.drabetec.utility.R;

public class SignalStrengthView extends View {
    private static final int NUM_BARS = 5;
    /**
     * The gap between bars as a fraction of one bar's width.
     */
    private static final float BAR_GAP = 0.2f;
    /**
     * The height fraction of a bar whose threshold is not passed.
     */
    private static final float BAR_HEIGHT_OFF = 0.20f;
    /**
     * An on bar i is 0.60 + 0.10*i of the height, so heights run from 0.60 for the first bar to
     * 1.00 for the fifth.
     */
    private static final float BAR_HEIGHT_ON_BASE = 0.60f;
    private static final float BAR_HEIGHT_ON_INCREMENT = 0.10f;

    /**
     * Bar i turns on only when the strength is strictly above entry i.
     */
    private final float[] mSignalThresholds = new float[] { 0.10f, 0.20f, 0.30f, 0.50f, 0.70f };

    private float mSignalStrength;
    private int mOnColor;
    private int mOffColor;

    private RectF mBounds;
    private RectF mBar;

    private Paint mPaint;

    private float mBarWidth;
    private float mBarGap;

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSignalStrength = 0;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // These stay empty until onSizeChanged gives them a size, so any draw before then paints
        // zero-sized bars.
        mBounds = new RectF();
        mBar = new RectF();
        mBarWidth = 0;
        mBarGap = 0;

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SignalStrengthView, 0, 0);

        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            mSignalStrength = a.getFloat(R.styleable.SignalStrengthView_signalStrength, 0);
            mOnColor = a.getColor(R.styleable.SignalStrengthView_onColor, Color.GREEN);
            mOffColor = a.getColor(R.styleable.SignalStrengthView_offColor, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }

        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setSignalStrength(final float strength) {
        mSignalStrength = strength;
        this.invalidate();
        // invalidate schedules onDraw, and requestLayout asks for a new measure and layout pass.
        this.requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float draw_height;

        // Draw signal strength bars
        if (mSignalStrength > mSignalThresholds[0]) {
            // Above the first threshold, all five bars use the on color, including the short ones.
            // For example, 0.35 draws bars 0 to 2 at 0.60, 0.70 and 0.80 of the height, and bars 3
            // and 4 at 0.20.
            mPaint.setColor(mOnColor);
            for (int i = 0; i < NUM_BARS; i++) {
                // Bar state and length
                draw_height = mBounds.height() * BAR_HEIGHT_OFF;

                if (mSignalStrength > mSignalThresholds[i]) {
                    draw_height = mBounds.height() * (BAR_HEIGHT_ON_BASE + (i * BAR_HEIGHT_ON_INCREMENT));
                }
                mBar.set(0, 0, mBarWidth, draw_height);
                // offsetTo puts bar i at x = i*(width+gap) with its bottom on the bounds bottom,
                // so each bar grows upward.
                mBar.offsetTo(i * (mBarWidth + mBarGap), mBounds.bottom - mBar.height());

                // Bar
                canvas.drawRect(mBar, mPaint);
            }
        } else {
            // At or below the first threshold, every bar is short and drawn in the off color,
            // which defaults to transparent.
            mPaint.setColor(mOffColor);
            mBar.set(0, 0, mBarWidth, mBounds.height() * BAR_HEIGHT_OFF);
            for (int i = 0; i < NUM_BARS; i++) {
                mBar.offsetTo(i * (mBarWidth + mBarGap), mBounds.bottom - mBar.height());

                // Bar
                canvas.drawRect(mBar, mPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Set appropriate sizes
        float xpad = (float) (getPaddingLeft() + getPaddingRight());
        float ypad = (float) (getPaddingTop() + getPaddingBottom());

        float ww = (float) w - xpad;
        float hh = (float) h - ypad;

        // The bounds are the size left after padding, placed at the origin.
        mBounds = new RectF(0.0f, 0.0f, ww, hh);

        // Five bars plus four gaps of 0.2 bar width fill the width, so each bar is width/5.8. For
        // example, 116 px gives 20 px bars with 4 px gaps.
        mBarWidth = ww / (NUM_BARS + ((NUM_BARS - 1) * BAR_GAP));
        mBarGap = mBarWidth * BAR_GAP;
    }
}
