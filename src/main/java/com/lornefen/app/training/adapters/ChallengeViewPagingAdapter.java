/*
 * Serves one ChallengeItemFragment page for each SegmentObject in the list given to the
 * constructor. Each page is titled with its segment's title and its 1-based position. As a
 * FragmentStatePagerAdapter, it may drop the fragments of off-screen pages and keep only their
 * saved state, so getItem builds a fresh fragment whenever a page is needed again.
 */
package com.lornefen.app.training.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.lornefen.app.training.fragments.ChallengeItemFragment;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;

import java.util.ArrayList;

public class ChallengeViewPagingAdapter extends FragmentStatePagerAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "ChallengeViewPagingAdap";

    private ArrayList<SegmentObject>  mSegmentObjectList;

    private Fragment mFragmentBeingServed;
    private FragmentManager myFM;
    private LornefenModelNew mModel;

    /**
     * The list is held as given, so later changes to it show up in getCount, getItem and the
     * titles.
     */
    public ChallengeViewPagingAdapter(FragmentManager fm, Fragment fragmentBeginServed, ArrayList segmentObjects) {
        super(fm);
        mFragmentBeingServed = fragmentBeginServed;
        mSegmentObjectList = segmentObjects;
        myFM = fm;
    }

    @Override
    public Fragment getItem(int i) {
        ChallengeItemFragment fragment = ChallengeItemFragment.newInstance();
        fragment.setSegmentObject(mSegmentObjectList.get(i));
        return fragment;
    }

    @Override
    public int getCount() {
        return mSegmentObjectList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The base class adds the page's fragment, or reuses the one it already holds for this
        // position, with menu and user-visible hint off unless it is the current page.
        return super.instantiateItem(container, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For the third of five segments, titled "Dribble", this gives "Dribble (3/5)".
        return mSegmentObjectList.get(position).title + " (" + (position+1) + "/" + mSegmentObjectList.size() + ")";
    }
}
