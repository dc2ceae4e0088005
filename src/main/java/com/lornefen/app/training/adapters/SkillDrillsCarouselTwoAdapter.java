/*
 * Pages a list of SegmentObjects as ScreenSlidePageFragments, each given the shared page
 * transformer and ViewPager. The list arrives later through setSegmentObjects; until then the
 * pager has no pages. The adapter can also move the pager to a page and find a segment's page by
 * its id.
 */
package com.lornefen.app.training.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.lornefen.app.training.fragments.ScreenSlidePageFragment;
import com.lornefen.app.training.object.SegmentObject;
import com.lornefen.app.training.utils.LornefenLogger;

import java.util.ArrayList;

public class SkillDrillsCarouselTwoAdapter extends FragmentPagerAdapter {
    private static final String TAG = "SkillDrillsCarouselTwoA";

    private final ZoomOutPageTransformer mTransformer;
    private final ViewPager mViewPager;
    private FragmentManager myFM;
    private ArrayList<SegmentObject>  mSegmentObjects;

    public SkillDrillsCarouselTwoAdapter(FragmentManager fm, ZoomOutPageTransformer transformer, ViewPager viewPager) {
        super(fm);
        mTransformer = transformer;
        mViewPager = viewPager;
        myFM = fm;
    }

    /**
     * Return *the Fragment* (not View)
     */
    @Override
    public Fragment getItem(int position) {
        // The base class calls this only for a position whose fragment it does not already hold,
        // so each page fragment is bound once to the segment at that index.
        ScreenSlidePageFragment fragment = ScreenSlidePageFragment.create(position, mTransformer, mViewPager);
        fragment.setSegmentObject(mSegmentObjects.get(position));
        return fragment;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The base class adds the page's fragment, or reuses the one it already holds for this
        // position, with menu and user-visible hint off unless it is the current page.
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return mSegmentObjects == null ? 0 : mSegmentObjects.size();
    }

    public void setSegmentObjects(ArrayList segmentObjects) {
        // The list is held as given. Nothing here calls notifyDataSetChanged, so the pager sees a
        // new count only when its owner notifies it.
        mSegmentObjects = segmentObjects;
    }

    public void setCurrentTab(int position) {
        mViewPager.setCurrentItem(position);
    }

    // Position of the segment with the given id, or 0 if it is not found
    public int getPositionBySegmentId(String targetSegmentId) {
        // Ids are compared ignoring case, and the first match wins. With no match or a null id the
        // result is 0, the same as a match on the first page. Segment ids a, B, c and the target
        // "b" give 1.
        int backupPos = 0;
        if(targetSegmentId == null) return backupPos;

        for (int x=0; x<mSegmentObjects.size(); x++) {
            String curObjSegmentId= mSegmentObjects.get(x).segmentId;

            if(curObjSegmentId.equalsIgnoreCase(targetSegmentId)) {
                backupPos = x;
                LornefenLogger.log(TAG, "getPositionBySegmentId: " + backupPos);
                break;
            }
        }

        return backupPos;
    }
}
