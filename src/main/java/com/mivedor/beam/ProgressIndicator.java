/*
 * Draws a vertical column of evenly spaced dots and animates a larger, highlighted dot moving down
 * it in an endless loop. onSizeChanged derives the dot count from the view height and rebuilds the
 * animator. The animator drives setSelected through the "selected" property name and redraws the
 * view on every frame. Attach and detach restart and cancel the animator.
 */
package com.mivedor.beam;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ProgressIndicator extends View
{
    private static final int ANIM_DURATION_MS = 1000;
    /**
     * The animated index runs up to mNumCircles + 2, so for the last steps of each cycle no dot
     * matches and none is highlighted.
     */
    private static final int ANIM_EXTRA_POS = 2; // number of extra animation steps before / after the circles

    private Paint mCirclePaint;
    private int mNumCircles;
    private int mSelected;
    private float mCenterPosition;
    private float mSelectedCircleRadius;
    private float mCircleRadius;
    private int mCircleDistance;

    private ObjectAnimator mObjectAnimator;

    public ProgressIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setColor(getResources().getColor(R.color.BeamPrimaryDark));

        Resources res = getResources();
        mCircleRadius = res.getDimensionPixelOffset(R.dimen.ProgressIndicatorCircleRadius);
        mSelectedCircleRadius = res.getDimensionPixelOffset(R.dimen.ProgressIndicatorSelectedCircleRadius);
        mCircleDistance = res.getDimensionPixelOffset(R.dimen.ProgressIndicatorCircleDistance);
    }

    public void setSelected(int selected)
    {
        mSelected = selected;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        int paddingH = getPaddingTop() + getPaddingBottom();
        // Counts how many spacings fit below the top dot. Example: h = 100, no padding, selected
        // radius 10 and distance 20 give (100 - 20) / 20 + 1 = 5 dots.
        mNumCircles = (int) ((h - mSelectedCircleRadius * 2.0f - paddingH) / mCircleDistance + 1.0f);
        mCenterPosition = (getPaddingLeft() + w - getPaddingRight()) * .5f;

        if (mObjectAnimator != null)
        {
            // Ends the previous endless animator so only one drives setSelected.
            mObjectAnimator.end();
        }

        // ObjectAnimator finds setSelected(int) by the property name "selected", so renaming that
        // method breaks the animation.
        mObjectAnimator = ObjectAnimator.ofInt(this, "selected", 0, mNumCircles + ANIM_EXTRA_POS).setDuration(ANIM_DURATION_MS);
        mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }
        });
        mObjectAnimator.start();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Starts again the animation stopped on detach; a first attach has none yet.
        if (mObjectAnimator != null)
        {
            mObjectAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // An endless animator left running would keep the detached view alive.
        if (mObjectAnimator != null)
        {
            mObjectAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The first dot's centre sits one selected radius down, so the enlarged dot fits at the
        // top.
        float cy = mSelectedCircleRadius;

        for (int i = 0; i < mNumCircles; ++i)
        {
            canvas.drawCircle(mCenterPosition, cy, i == mSelected ? mSelectedCircleRadius : mCircleRadius, mCirclePaint);
            cy += mCircleDistance;
        }
    }
}
