/*
 * Hosts a ViewPager whose pages ChallengeViewPagingAdapter builds from a segment list, under a
 * title given to newInstance. setSegmentObjectList stores the list and starts loading each
 * non-empty image URL through the model cache's loader with a listener that does nothing on
 * completion. The title and the list are saved and restored across recreation. Each resume sets
 * the host's action bar title in singular or plural form from the list size and sends a screen
 * event.
 */
package com.lornefen.app.training.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lornefen.app.training.R;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.adapters.ChallengeViewPagingAdapter;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;

import java.util.ArrayList;

public class ChallengeViewPagingFragment extends Fragment {

    private static final String TAG = "ChallengeViewPagingFr";

    private LornefenAnalytics analytics;

    private LornefenModelNew mModel;
    private ArrayList<SegmentObject> mSegmentObjectList;


    private ChallengeViewPagingAdapter mChallengeViewPagingAdapter;
    private ViewPager mViewPager;
    private String mTitleString = "";

    public ChallengeViewPagingFragment() { }

    /**
     * The title is written straight into the field rather than into arguments, so it survives
     * recreation only through onSaveInstanceState.
     */
    public static ChallengeViewPagingFragment newInstance(String title) {
        ChallengeViewPagingFragment fragment = new ChallengeViewPagingFragment();
        fragment.mTitleString = title;
        return fragment;
    }

    /**
     * Calls getActivity(), so it expects the fragment to be attached already; onCreate fetches the
     * model again in any case.
     */
    public void setSegmentObjectList(ArrayList<SegmentObject> segmentObjectList) {
        mSegmentObjectList = segmentObjectList;
        mModel = LornefenModelNew.getInstance(getActivity());
        preloadTheImages(mSegmentObjectList);
    }

    /**
     * The parameter shadows the field of the same name; only the list passed in is read.
     */
    private void preloadTheImages(ArrayList<SegmentObject> mSegmentObjectList) {
        for(int x=0; x < mSegmentObjectList.size(); x++) {
            final int scopex = x;
            // Null and empty URLs are skipped, so segments without images start no load.
            if(!TextUtils.isEmpty(mSegmentObjectList.get(scopex).image)) {
                mModel.mModelCache.imageLoader.loadImage(mSegmentObjectList.get(scopex).image, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", mTitleString);
        outState.putSerializable("segmentList", mSegmentObjectList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system rebuilds this fragment after a configuration change without the setter
        // call, so what the setter gave is read back from the saved state.
        if (savedInstanceState != null) {
            mTitleString = savedInstanceState.getString("title");
            mSegmentObjectList = (ArrayList<SegmentObject>) savedInstanceState.getSerializable("segmentList");
        }
        mModel = LornefenModelNew.getInstance(getActivity());
        analytics= LornefenAnalytics.getInstance(getActivity().getApplicationContext(), getActivity().getApplication());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge_view_paging_main, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.challenge_view_pager);
        PagerTitleStrip titleStrip = (PagerTitleStrip) rootView.findViewById(R.id.challenge_view_paging_title_strip);

        // Pages go through the child fragment manager, so this fragment owns them. The adapter
        // gets the list as it stands when the view is created.
        mChallengeViewPagingAdapter = new ChallengeViewPagingAdapter(getChildFragmentManager(), this, mSegmentObjectList);
        mViewPager.setAdapter(mChallengeViewPagingAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        LornefenCentralActivity sca= (LornefenCentralActivity)getActivity();

        // For example, title "Core" with three segments gives "Core Challenges", while one
        // segment, or an empty list, gives "Core Challenge".
        if(mSegmentObjectList.size() > 1) {  //this is a set of many challenges
            sca.setCustomActionBarTitle(mTitleString + " Challenges");
        } else { //this is a set with a single challenge
            sca.setCustomActionBarTitle(mTitleString + " Challenge");
        }

        sca.setCustomActionBarIconAndBackPressedAction();

        // Requests a redraw of the pager on every resume.
        mViewPager.invalidate();

        analytics.trackScreen("Take Challenge");
    }


}
