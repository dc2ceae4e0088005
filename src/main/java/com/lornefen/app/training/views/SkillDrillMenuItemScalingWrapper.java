package com.lornefen.app.training.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lornefen.app.training.object.SegmentObject;

/**
 * A wrapper for carousel items or pages of a horizontal scrollview that can apply a
 * transformation to the canvas before drawing.
 */
public class SkillDrillMenuItemScalingWrapper extends FrameLayout {

    private static final String TAG = "SkillDrillMenuItemScali";

    private int containerWidth;
    private int yourScrollPosition;
    /**
     * This is overwritten by setYourItemsFitted.
     */
    private float mItemsFitted = 1.4f;
    private float scaleYbasisTemp;
    public int indexRef;
    public boolean shouldShrinkOverride = false;

    public SkillDrillMenuItemScalingWrapper(Context context) {
        super(context);
    }

    public SkillDrillMenuItemScalingWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkillDrillMenuItemScalingWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // When false, the canvas is scaled down and the frame's own onDraw is skipped.
        if (!shouldScale()) {
            //Shrink the canvas and skip the normal drawing.
            canvas.scale(0.8f, 0.8f);
        } else {
            super.onDraw(canvas);
        }
    }

    private boolean shouldScale() {

        SegmentObject tag = (SegmentObject)getTag();

        //Scroll position relative to the start of the current container width.
        int quotion = yourScrollPosition / containerWidth;
        int adjustm = quotion * containerWidth;
        int relativeRemainder = yourScrollPosition - adjustm;

        //True when within 50px of either edge.
        if (relativeRemainder < 50 || containerWidth - relativeRemainder < 50) {
            return true;
        }

        return false;
    }

    private float scaleXBy() {
        float scale = 1f;

        //Half of the container width not covered by one item.
        float lowerBound = (float)(containerWidth - containerWidth / mItemsFitted) / 2;
        if (yourScrollPosition < containerWidth - containerWidth / mItemsFitted) {
            scale = yourScrollPosition / lowerBound;
        } else if (yourScrollPosition > containerWidth / mItemsFitted) {
            scale = (yourScrollPosition - containerWidth / mItemsFitted) / lowerBound;
        }
        //Clamp to at most 90%.
        if (scale > .9f) scale = .9f;
        //Then, at least 10% of the size, to prevent negative values.
        if (scale < .1f) scale = .1f;

        // scaleYBy relies on this, so it must be called after scaleXBy.
        scaleYbasisTemp = scale;
        return scale;
    }

    private float scaleYBy() {
        // Y runs 10% above X, then is clamped to the same range.
        float scale = scaleYbasisTemp * 1.1f;
        //Clamp to at most 90%.
        if (scale > .9f) scale = .9f;
        //Then, at least 10% of the size.
        else if (scale < .1f) scale = .1f;
        return scale;
    }

    /*
    * Dependencies and setters.
    * */
    public void setYourContainerWidth(int containerWidth) {
        this.containerWidth = containerWidth;
    }
    public void setYourScrollPosition(int mCurrentScrollPos) {
        this.yourScrollPosition = mCurrentScrollPos;
    }
    public void setYourItemsFitted(float initialItemsCount) {
        this.mItemsFitted = initialItemsCount;
    }
}
