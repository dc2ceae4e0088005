package com.lornefen.app.training.views;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornefen.app.training.R;
import com.lornefen.app.training.fragments.ChallengeViewPagingFragment;
import com.lornefen.app.training.fragments.InstructionalViewFragment;
import com.lornefen.app.training.fragments.SkillDrillsFragment;
import com.lornefen.app.training.object.SegmentObject;

import java.util.ArrayList;

/*
* The Carousel of Skill Drill pages, which are custom FrameLayouts in themselves of type
* SkillDrillMenuItemScalingWrapper, inflated from fragment_skill_drills_menu_item.
* It is filled by a SkillDrillsFragment.
*
*/
public class SkillDrillCarousel extends HorizontalScrollView {

    private static String TAG = SkillDrillCarousel.class.getSimpleName();

    private Context mContext;
    private float mInitialItemsFittedCount = SkillDrillsFragment.INITIAL_ITEMS_FITTED;//item width is the screen width divided by this.
    private int mActiveFeature = 0;
    private GestureDetector mGestureDetector;
    private LinearLayout mCarouselElementsWrapper;
    private int itemsListSize;
    private ArrayList currentSegmentObjectsFullList;

    public SkillDrillCarousel(Context context) {
        super(context);
        mContext = context;
        setSmoothScrollingEnabled(true);
    }

    public SkillDrillCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setSmoothScrollingEnabled(true);
    }

    public SkillDrillCarousel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setSmoothScrollingEnabled(true);
    }

    /*
    * This method is called from the SkillDrillsFragment to fill the carousel of the menu
    * with its skill drill menu items.
    * Each menu item is its own page, or View of type FrameLayout or SkillDrillMenuItemScalingWrapper.
    *  */
    public void fillCarouselContainer(float initialItemsCount,
                               ArrayList segmentObjects,
                               final SkillDrillsFragment caller,
                               final LinearLayout carouselContainerLayout) {
        //Storage of list and size as class level variables. Also, container.
        currentSegmentObjectsFullList = segmentObjects;
        itemsListSize = segmentObjects.size();
        mCarouselElementsWrapper = carouselContainerLayout;

        //Setup dimensions for the scale-oriented measurement stuff.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Items are narrower than the screen so the neighbours peek in. Example: a 1080px screen
        // with 1.24 fitted gives (int)870.97 = 870px.
        int itemWidth = (int)(displayMetrics.widthPixels / mInitialItemsFittedCount);
        // This is half the leftover width, so a centred item leaves this gap on each side. With
        // the example above, (1080 - 870) / 2 = 105px.
        int firstItemCenterShift = (displayMetrics.widthPixels - itemWidth) / 2;
        //Critical initial scroll movement.
        int scrollTo = 0 + firstItemCenterShift;
        // Start scrolled by one side gap, so the first item sits centred before any touch.
        smoothScrollTo(scrollTo, 0);

        boolean noPrecedingInstructional = true;
        boolean hasAChallengeListGoing = false;

        //place list of instructionals, or standalone challenges, with possible challenge list
        //attached from the previous instructionals

        //temporary list;
        ArrayList currentChallengeList = new ArrayList();
        SegmentObject currentActiveInstructional = null;
        SkillDrillMenuItemScalingWrapper pageViewZeroForTouch = null;

        // Challenges that follow an instructional are folded into that instructional and get no
        // page. So there can be fewer pages than segments.
        for (int i = 0; i < segmentObjects.size(); i++) {
            SegmentObject currentSegment = (SegmentObject)segmentObjects.get(i);
            if (!currentSegment.isChallenge) {
                //If it is an instructional.
                noPrecedingInstructional = false;

                //If challenges have been collected, attach them to the previous instructional.
                if (hasAChallengeListGoing) {
                    // A collected list is attached when the next instructional is reached, or
                    // after the loop for the last one.
                    currentActiveInstructional.challengeList = currentChallengeList;
                    currentActiveInstructional.hasAChallengeListAttached = true;
                    currentChallengeList = new ArrayList();
                    hasAChallengeListGoing = false;
                }
                //Just a reference to the active instructional to attach the list of challenges to.
                currentActiveInstructional = currentSegment;

            } else {
                //The current segment is a challenge.
                if (!noPrecedingInstructional) {
                    //If there is an active instructional for the challenge.
                    if (!hasAChallengeListGoing) {
                        //If there is no possible active challenge list already in use then create one.
                        currentChallengeList = new ArrayList();
                        hasAChallengeListGoing = true;
                    }
                    //  And you just proceed to add current challenge segment to list of challenges.
                    //  It gets no page of its own.
                    currentChallengeList.add(currentSegment);
                    // Skip the inflation below, so a grouped challenge adds no view.
                    continue;
                } else {
                    //A challenge before any instructional gets its own page,
                    //with a challenge list holding just itself.
                    currentSegment.isChallengeWithoutAnInstructional = true;
                    currentSegment.challengeList = new ArrayList();
                    currentSegment.challengeList.add(currentSegment);
                }
            }

            //instructional or segment challenge list
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SkillDrillMenuItemScalingWrapper pageView = (SkillDrillMenuItemScalingWrapper)inflater
                    .inflate(R.layout.fragment_skill_drills_menu_item, null, false);
            TextView drillTitle = (TextView)pageView.findViewById(R.id.skill_drill_title);
            drillTitle.setText(currentSegment.title);
            TextView drillText = (TextView)pageView.findViewById(R.id.skill_drill_text);
            drillText.setText(currentSegment.description);
            // Long descriptions scroll inside their own TextView rather than growing the page.
            drillText.setMovementMethod(new ScrollingMovementMethod());
            Button start = (Button)pageView.findViewById(R.id.skill_drill_play);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getParent();
                    // The segment is read from the tag when clicked, so it follows whatever setTag
                    // stored last.
                    SegmentObject thisViewsSegmentObject = (SegmentObject) pageView.getTag();
                    if (thisViewsSegmentObject.isChallengeWithoutAnInstructional) {
                        ChallengeViewPagingFragment cvf =  ChallengeViewPagingFragment
                                .newInstance(thisViewsSegmentObject.title);
                        cvf.setSegmentObjectList(thisViewsSegmentObject.challengeList);
                        FragmentManager fm =
                                caller.getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Replacing with a back-stack entry lets Back return to this menu.
                        ft.replace(R.id.central_fragment_container, cvf, "ChallengeView");
                        ft.addToBackStack("challenge_view");
                        ft.commit();
                    } else {
                        InstructionalViewFragment ivf = InstructionalViewFragment.newInstance();
                        ivf.setSegmentObject(thisViewsSegmentObject);
                        FragmentManager fm =
                                caller.getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.central_fragment_container, ivf, "InstructionalView");
                        ft.addToBackStack("instructional_view");
                        ft.commit();
                    }
                }
            });
            //place them visually.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    itemWidth, itemWidth + 40);

            if (i == 0) {
                //Adjust to make the item be centered.
                layoutParams.setMargins(firstItemCenterShift,0, 0, 0);
                // This page receives the synthetic touch-up at the end.
                pageViewZeroForTouch = pageView;
            }
            pageView.setLayoutParams(layoutParams);
            // The click handler above depends on this tag being a SegmentObject.
            pageView.setTag(currentSegment);
            // The wrapper's scaling maths divides by this width, so it must be set before the page
            // draws.
            pageView.setYourContainerWidth(displayMetrics.widthPixels);
            pageView.setYourItemsFitted(mInitialItemsFittedCount);

            carouselContainerLayout.addView(pageView);
            // FrameLayout skips onDraw by default when it has no background. This makes the
            // wrapper's onDraw run.
            pageView.setWillNotDraw(false);

        }

        if (hasAChallengeListGoing) {
            currentActiveInstructional.challengeList = currentChallengeList;
            currentActiveInstructional.hasAChallengeListAttached = true;
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                 // Every listener method here returns false, so the detector does not consume
                 // events and this branch is not taken.
                 if (mGestureDetector.onTouchEvent(event)) {
                     return true;
                 }
                 int scrollX = getScrollX();
                 int featureWidth = (int)(v.getMeasuredWidth() / mInitialItemsFittedCount);
                 // This rounds to the nearest item index. Example: width 1080, featureWidth 870,
                 // scrollX 1000 gives (1000 + 435) / 870 = 1.
                 mActiveFeature = (scrollX + (featureWidth / 2)) / featureWidth;
                 // This is the scroll offset that centres that item. For index 1 it is 870 - 105 =
                 // 765.
                 int scrollTo = (mActiveFeature * featureWidth) -
                         ((v.getMeasuredWidth() - featureWidth) / 2);

                 // Down and move events return false so the scroll view drags as usual.
                 if (event.getAction() != MotionEvent.ACTION_UP
                         && event.getAction() != MotionEvent.ACTION_CANCEL) {
                     return false;
                 }

                 //On release, snap to the nearest item; the first and last items get an
                 //extra margin on their outer side so they can be centered.
                 FrameLayout.LayoutParams containerViewLayoutParams
                         = (FrameLayout.LayoutParams) mCarouselElementsWrapper
                         .getLayoutParams();

                 if ((getScrollX() + featureWidth/2) / featureWidth == 0) {
                    containerViewLayoutParams.setMargins(
                            (v.getMeasuredWidth() - featureWidth) / 2, 0, 0, 0);
                    mCarouselElementsWrapper.setLayoutParams(containerViewLayoutParams);
                    smoothScrollTo(scrollTo, 0);

                 } else if ((getScrollX() + featureWidth/2) / featureWidth == mCarouselElementsWrapper.getChildCount()-1) {
                    containerViewLayoutParams.setMargins(
                            0, 0, (v.getMeasuredWidth() - featureWidth) / 2, 0);
                    mCarouselElementsWrapper.setLayoutParams(containerViewLayoutParams);
                    smoothScrollTo(scrollTo, 0);

                 } else {
                    containerViewLayoutParams.setMargins(0, 0, 0, 0);
                    mCarouselElementsWrapper.setLayoutParams(containerViewLayoutParams);
                    smoothScrollTo(scrollTo, 0);

                 }
                 // Consuming the release stops the default fling, so the snap scroll is the only
                 // movement.
                 return true;
            }
        });

        //Place the gesture detector as a visible field.
        mGestureDetector = new GestureDetector(new MyGestureDetector());

        //Send a synthetic touch-up to the first page.
        if (pageViewZeroForTouch != null) {
            // If the list is empty there is no first page and no event is sent.
            MotionEvent eventUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, 340, 220, 0);
            pageViewZeroForTouch.dispatchTouchEvent(eventUp);
        }
    }
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2
                , float velocityX, float velocityY) {
            // Returning false leaves the fling unhandled by the detector.
            return false;
        }
    }
}
