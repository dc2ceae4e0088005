/*
 * Shows one skill area's drills as a swipeable carousel of segment pages, with the area's icon
 * above it. newInstance puts the title and id in the arguments and the icon URL in static state.
 * onCreate copies the area id into the shared model cache. onCreateView picks that area's
 * instructional or challenge video array from the same cache, turns it into SegmentObjects through
 * setupAdapterData and hands them to the pager adapter. onResume then acts on any start path left
 * in the model cache, either clearing it or moving the carousel to the drill it names.
 */
package com.lornefen.app.training.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lornefen.app.training.R;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.adapters.SkillDrillsCarouselTwoAdapter;
import com.lornefen.app.training.adapters.ZoomOutPageTransformer;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;
import com.lornefen.app.training.utils.LornefenLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkillDrillsFragment extends Fragment {
    private static final String TAG = "SkillDrillsFragment";

    private static final String ARG_SKILL_AREA_TITLE = "skill_area";
    private static final String ARG_SKILL_AREA_ID = "skill_area_id";

    private LornefenModelNew mModel;

    private LornefenAnalytics analytics;

    private String mSkillAreaTitle;
    private String mCurrentSkillAreaId;

    public final static float INITIAL_ITEMS_FITTED = 1.24f;
    private static int sSkillAreaIndexPosition;
    /**
     * Static rather than in the arguments, so all instances share one value and the latest
     * newInstance call decides which icon every instance loads.
     */
    private static String sSkillAreaIconUrl;

    private ViewPager mViewPager;

    private ZoomOutPageTransformer mPageTransformer;

    private SkillDrillsCarouselTwoAdapter mPagerAdapter;

    /**
     * Title and id go into the arguments bundle, which the system restores when it recreates the
     * fragment; the icon URL and index position are written to static fields before the fragment
     * even exists.
     */
    public static SkillDrillsFragment newInstance(String skillArea, String skillAreaId, String skillAreaIconUrl, int skillAreaIndexPosition) {
        sSkillAreaIndexPosition = skillAreaIndexPosition;
        sSkillAreaIconUrl = skillAreaIconUrl;
        SkillDrillsFragment fragment = new SkillDrillsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SKILL_AREA_TITLE, skillArea);
        args.putString(ARG_SKILL_AREA_ID, skillAreaId);
        fragment.setArguments(args);
        return fragment;
    }
    public SkillDrillsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSkillAreaTitle = getArguments().getString(ARG_SKILL_AREA_TITLE);
        mCurrentSkillAreaId = getArguments().getString(ARG_SKILL_AREA_ID);
        mModel = LornefenModelNew.getInstance(getActivity());

        // Publishes the area id to the shared model cache singleton, where it outlives this
        // fragment and is overwritten by the next instance created.
        mModel.mModelCache.currentSkillAreaId = mCurrentSkillAreaId;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        analytics = LornefenAnalytics.getInstance(getActivity().getApplicationContext(), getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_skill_drills_menu, container, false);

        final ImageView skillIcon = (ImageView) rootView.findViewById(R.id.skill_drills_skill_icon);
        // Hidden until the image loader delivers the icon, so the slot stays blank meanwhile and
        // also when no URL is set.
        skillIcon.setVisibility(View.INVISIBLE);


        mViewPager = (ViewPager) rootView.findViewById(R.id.skill_drills_c2_pager);
        mPageTransformer = new ZoomOutPageTransformer();

        // The true flag makes the pager draw its pages in reverse order while the transformer is
        // applied.
        mViewPager.setPageTransformer(true, mPageTransformer);
        // Keeps three pages on each side of the current one alive, so nearby pages are not rebuilt
        // while swiping.
        mViewPager.setOffscreenPageLimit(3);

        mPagerAdapter = new SkillDrillsCarouselTwoAdapter(getChildFragmentManager(),mPageTransformer, mViewPager);

        // If the cache has no count map, or no entry for this area, the method returns null and
        // the fragment shows no view; the adapter exists but is never attached to the pager.
        if(mModel.mModelCache.instructionalVideoCountBySkillArea == null) {
            LornefenLogger.log(TAG, "onCreateView instructionalVideoCountBySkillArea is null");
            return null;
        }

        Integer instructionalCount = mModel.mModelCache.instructionalVideoCountBySkillArea.get(mCurrentSkillAreaId);
        if(instructionalCount == null) {
            LornefenLogger.log(TAG, "onCreateView instructionalCount is null");
            return null;
        }
        // Without instructional videos, the carousel shows the challenge videos instead
        if(instructionalCount == 0) {
            // A missing array for the area reaches setupAdapterData as null and yields an empty
            // carousel.
            mPagerAdapter.setSegmentObjects(setupAdapterData(mModel.mModelCache.challengeVideosAloneBySkillArea.get(mCurrentSkillAreaId)));
        } else {
            mPagerAdapter.setSegmentObjects(setupAdapterData(mModel.mModelCache.instructionalVideosAloneBySkillArea.get(mCurrentSkillAreaId)));

        }

        // Attached only after the segment list is set, so the pager's first layout already sees
        // every page.
        mViewPager.setAdapter(mPagerAdapter);

        ImageView tempImageSetter = skillIcon;

        // Load the skill area icon and show it once it is available
        if(!TextUtils.isEmpty(sSkillAreaIconUrl)) {
            mModel.mModelCache.imageLoader.loadImage(sSkillAreaIconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The load finishes asynchronously, possibly after the fragment is detached;
                    // getActivity then returns null and the icon is left untouched.
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        tempImageSetter.setImageDrawable(new BitmapDrawable(fragmentActivity.getResources(), loadedImage));
                        tempImageSetter.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host activity must be a LornefenCentralActivity, or this cast throws.
        LornefenCentralActivity sca = (LornefenCentralActivity)getActivity();
        sca.setCustomActionBarTitle(mSkillAreaTitle);
        sca.setCustomActionBarIconAndBackPressedAction();

        // Handle start path by changing current page
        String startPathMain = mModel.mModelCache.startPathMain;
        String skillAreaDrillId = mModel.mModelCache.startPathId2;

        // Only the skillareas and challenges start paths are cleared here; an instructions path is
        // handled by moving the carousel, and its values stay in the cache.
        if(startPathMain.equalsIgnoreCase("skillareas")) {
            mModel.mModelCache.clearStartPathMain();
            mModel.mModelCache.clearStartPathId1();
            mModel.mModelCache.clearStartPathId2();
        }

        if(startPathMain.equalsIgnoreCase("instructions")) {
            // Finds the page whose segment id matches startPathId2 and selects it through the
            // adapter rather than the pager.
            int position = mPagerAdapter.getPositionBySegmentId(skillAreaDrillId);
            LornefenLogger.log(TAG, "setCurrentTab: " + position);

            mPagerAdapter.setCurrentTab(position);
        }

        if(startPathMain.equalsIgnoreCase("challenges")) {
            mModel.mModelCache.clearStartPathMain();
            mModel.mModelCache.clearStartPathId1();
            mModel.mModelCache.clearStartPathId2();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds one SegmentObject per array index, each tagged with this area's title, and a null
     * array gives an empty list. An element that cannot be read as an object is logged and
     * replaced by an empty JSONObject, so the list length still equals the array length. For a
     * three-element array whose second entry is a plain string, the result holds three objects,
     * the middle one built from an empty object.
     */
    public ArrayList setupAdapterData(final JSONArray jArray) {
        ArrayList mSegmentObjects = new ArrayList();

        if(jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jArrayObj = new JSONObject();
                try{
                    jArrayObj = jArray.getJSONObject(i);
                }catch (Exception e){
                    LornefenLogger.log(TAG, e.toString());
                }
                SegmentObject segObj = new SegmentObject(mSkillAreaTitle, jArrayObj);
                mSegmentObjects.add(segObj);
            }
        }
        return mSegmentObjects;
    }
}
