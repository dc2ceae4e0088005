package com.lornefen.app.training.views;

import android.content.Context;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornefen.app.training.R;
import com.lornefen.app.training.fragments.TakeChallengeFragment;

/**
 * A horizontal scroller that highlights and reports the item at the current scroll position
 */
public class HorizontalPickerTwo extends HorizontalScrollView implements View.OnTouchListener {

    /**
     * Called on every scroll change with the item under the computed index and that index.
     */
    public interface ScrollXTrack {
        void receiveCurrentScrollX(TextView text, int index);
    };

    private final static String TAG = "HorizontalPickerTwo";

    private Context mContext;
    private int mItemWidth;
    private int mActiveItem = 0;

    /**
     * Each item is assumed to be 200 px wide, and PARENT_WIDTH, kept by each picker, becomes
     * 200 × its item count, e.g. 5 items give 1000.
     */
    private static double CHILD_WIDTH = 200;
    private double PARENT_WIDTH = 0;
    View mTargetView;
    View targetLeft;
    TextView leftText;
    View targetRight;
    TextView rightText;

    private static final int SWIPE_PAGE_ON_FACTOR = 4;

    private boolean firstTimeThrough = false;

    private int initialXScroll = 0;

    private float mPrevScrollX;
    private boolean mStart;
    private VelocityTracker mVelocityTracker = null;
    private boolean wasFlingingBefore = false;

    private TakeChallengeFragment mScrollXListner;

    public HorizontalPickerTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOnTouchListener(this);
    }

    /**
     * Only the horizontal value is kept; top is ignored.
     */
    public void setInitialScroll(int left, int top) {
        initialXScroll = left;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (firstTimeThrough==true) {
            PARENT_WIDTH = CHILD_WIDTH * getMaxItemCount();
        }

        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(index);
        int X = (int) event.getRawX();

        // Switches on getAction(), not the masked action, so secondary-pointer events carry index
        // bits and match no case.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                // Instantiates fling velocity tracker
                if (mVelocityTracker == null) {
                    // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                    mVelocityTracker = VelocityTracker.obtain();
                }
                else {
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker.clear();
                }
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(event);

                break;
            }
            case MotionEvent.ACTION_UP: {
                // Velocity is in pixels per second, so the threshold below is 3000 px/s. This
                // relies on ACTION_DOWN having created the tracker first.
                mVelocityTracker.computeCurrentVelocity(1000);

                float xVelocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);

                // Quickly swipes the scroller as fast as you want
                if (Math.abs(xVelocity) > 3000) {
                    // Fast swipes are handed to the built-in fling, and the next slow release
                    // snaps to the item nearest the scroll position.
                    wasFlingingBefore = true;
                    this.fling((int) xVelocity);
                    break;
                } else {
                    if (wasFlingingBefore) {

                        wasFlingingBefore = false;

                        // Code below attempts to automatically snap it to the appropriate scroll position
                        final double scrollPosition = this.getScrollX();
                        final double scrollPositionComputed = scrollPosition / CHILD_WIDTH;
                        super.smoothScrollTo((int) (Math.round(scrollPositionComputed) * CHILD_WIDTH), 0);
                        break;
                    }

                    mStart = true;

                    final int childSpan = mItemWidth;
                    final int springDamping = childSpan / SWIPE_PAGE_ON_FACTOR;
                    if (mPrevScrollX - X > springDamping) {
                        if (mActiveItem < getMaxItemCount() - 1) {
                            ++mActiveItem;
                        }
                    } else if (X - mPrevScrollX > springDamping) {
                        if (mActiveItem > 0) {
                            --mActiveItem;
                        }
                        }
                    this.scrollToActiveItem();
                    return true;
                }
            }
            case MotionEvent.ACTION_MOVE: {
                // Add a user's movement to the tracker.
                mVelocityTracker.addMovement(event);

                if (mStart) {
                    mPrevScrollX = X;
                    mStart = false;
                }

                break;
            }
        }
        // Returning false lets HorizontalScrollView handle the same event as well.
        return false;
    }

    /**
     * Assumes the only child is a LinearLayout holding the items. Any other child type throws
     * ClassCastException.
     */
    private int getMaxItemCount() {
        LinearLayout linearLayout = (LinearLayout) this.getChildAt(0);
        return linearLayout.getChildCount();
    }

    private LinearLayout getLinearLayout() {
        return (LinearLayout) this.getChildAt(0);
    }

    public void centerCurrentItem() {
        // Nothing to center when there are no items
        if (getMaxItemCount()==0) {
            return;
        };
        int currentX = getScrollX();
        View c;
        int i = -1;
        // Finds the first item whose left edge is at or past the scroll position. If every item
        // starts further left, i ends at the item count, and scrollToActiveItem clamps it to the
        // last item.
        do {
            i++;
            c = getLinearLayout().getChildAt(i);
        } while (i < getMaxItemCount() && c.getLeft() < currentX);
        if (mActiveItem != i) {
            mActiveItem = i;
            scrollToActiveItem();
        }
    }

    private void scrollToActiveItem() {
        final int maxCount = getMaxItemCount();

        if (maxCount == 0) {
            return;
        }
        // Clamps to [0, count − 1], so out-of-range indices from setCurrentItemAndCenter go to the
        // nearest end.
        int targetItem = Math.min(maxCount - 1, mActiveItem);
        targetItem = Math.max(0, targetItem);
        mActiveItem = targetItem;

        // The item highlighted before goes back to black, however far away the new target is.
        if (mTargetView != null) {
            ((TextView) mTargetView).setTextColor(getContext().getResources().getColor(R.color.black));
        }
        mTargetView = getLinearLayout().getChildAt(targetItem);
        // Every item must be a TextView. The target turns white and its direct neighbours black.
        TextView textView = (TextView) mTargetView;
        int newColor = getContext().getResources().getColor(R.color.white);
        textView.setTextColor(newColor);
        textView.invalidate();

        if (targetItem-1>=0) {
            targetLeft = getLinearLayout().getChildAt(targetItem - 1);
            leftText = (TextView) targetLeft;
            leftText.setTextColor(getContext().getResources().getColor(R.color.black));
            leftText.invalidate();
        }

        if (targetItem+1<maxCount) {
            targetRight = getLinearLayout().getChildAt(targetItem + 1);
            rightText = (TextView) targetRight;
            rightText.setTextColor(getResources().getColor(R.color.black));
            rightText.invalidate();
        }
        int offset = mTargetView.getLeft();
        int width = mTargetView.getRight() - offset;
        int pickerWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        // Centres the item in the padded width, e.g. left 400, width 200, picker 600 gives 400 −
        // (600 − 200) / 2 = 200.
        offset -= (pickerWidth - width) / 2;
        super.smoothScrollTo(offset, 0);

    }

    public void setCurrentItemAndCenter(int index) {
        mActiveItem = index;
        this.scrollToActiveItem();
    }

    public void setScrollXListener(TakeChallengeFragment takeChallengeFragment) {
        mScrollXListner = takeChallengeFragment;
    }

    @Override public void fling(int velocityX) {
        super.fling(velocityX);
    }

    @Override public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Runs before super on every scroll change, including each frame of smoothScrollTo and
        // fling.
        selectCenterAndPost(l);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
    }

    private void selectCenterAndPost(int l) {

        // Computed once per picker while still below CHILD_WIDTH, so a later change in its item
        // count does not update it.
        if (PARENT_WIDTH < CHILD_WIDTH) {
            PARENT_WIDTH = CHILD_WIDTH * getMaxItemCount();
        }
        double scrollLength = l;
        double maxLength = PARENT_WIDTH;

        TextView target;

        // Index = count × scrollX / PARENT_WIDTH, truncated, e.g. 5 items, 1000, scrollX 450 gives
        // 2.25, so item 2. scrollX 0 gives an infinite ratio and index 0 without throwing.
        double scrollRatio = maxLength/scrollLength;

        double scrollProportion = getMaxItemCount()/scrollRatio;

        int bestIdx = (int)scrollProportion;
        mActiveItem = bestIdx;

        target = (TextView) getLinearLayout().getChildAt(mActiveItem);

        // setScrollXListener must be called before any scroll happens, because this call needs the
        // listener to be set.
        mScrollXListner.receiveCurrentScrollX(target, mActiveItem);
    }
}
