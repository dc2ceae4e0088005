package com.lornefen.app.training.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.lornefen.app.training.fragments.PickRepsSlidePageFragment;

import java.util.ArrayList;

public class PickRepsCarouselAdapter extends FragmentPagerAdapter {
    private static final String TAG = "PickRepsCarouselAdapter";

    private final ViewPager mViewPager;
    private FragmentManager myFM;
    private ArrayList<Integer> mPickFromTheseNumbers = new ArrayList<Integer>();

    public PickRepsCarouselAdapter(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        Log.d(TAG, "<*> ctor PickRepsCarouselAdapter");
        mViewPager = viewPager;
        myFM = fm;

        // Position x holds x+1, so the 200 pages offer the numbers 1 through 200.
        for (int x = 0; x < 200; x++) {
            mPickFromTheseNumbers.add(x, x+1);
        }
    }

    /**
     * Return *the Fragment* (not View)
     */
    @Override
    public Fragment getItem(int position) {
        // Position must be in 0..199, and the page shows position+1.
        PickRepsSlidePageFragment fragment = PickRepsSlidePageFragment.create(position, mViewPager);
        fragment.setNumber(mPickFromTheseNumbers.get(position));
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
        // The list is filled in the constructor, so this is 200.
        return mPickFromTheseNumbers == null ? 0 : mPickFromTheseNumbers.size();
    }
}
