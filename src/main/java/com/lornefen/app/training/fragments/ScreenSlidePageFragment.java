/*
 * Shows one drill as a page: its title, a scrollable description and a start button. Start either
 * opens the challenge pager directly for a challenge segment, wrapped in a one-item list, or asks
 * the model for the drill's challenges and opens InstructionalViewFragment. Both paths replace the
 * central container and push onto the back stack. onResume also checks the model cache for a
 * pending "instructions" start path. If the path's second id equals this page's segment id, the
 * page opens its drill and clears all three path fields, so the drill opens only once.
 */
package com.lornefen.app.training.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornefen.app.training.R;
import com.lornefen.app.training.adapters.ZoomOutPageTransformer;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;

import java.util.ArrayList;

// Instances of this class are fragments representing a single
// object in our collection.
public class ScreenSlidePageFragment extends Fragment {
	private static final String TAG = "ScreenSlidePageFragment";
	public static final String ARG_PAGE = "page";
	private static ZoomOutPageTransformer sPageTransformer;

	private SegmentObject mSegmentObject;
	private RelativeLayout mPageView;
	private int mPageNumber;
	private ZoomOutPageTransformer mTransformer;
	private boolean mTransformOnce = false;
	private LornefenModelNew mModel;

	public static ScreenSlidePageFragment create(int pageNumber, ZoomOutPageTransformer transformer, ViewPager pager) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * mModel is set here and again in onCreate, so displayDrill and onResume always have it.
	 */
	public void setSegmentObject(SegmentObject segmentObject) {
		mSegmentObject = segmentObject;
		mModel = LornefenModelNew.getInstance(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("segment", mSegmentObject);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The system rebuilds this fragment after a configuration change without the setter
		// call, so what the setter gave is read back from the saved state.
		if (savedInstanceState != null) {
			mSegmentObject = (SegmentObject) savedInstanceState.getSerializable("segment");
		}
		// The page index comes from the arguments that create() stores.
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mModel = LornefenModelNew.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout resource that'll be returned
		mPageView = (RelativeLayout) inflater.inflate(R.layout.fragment_skill_drills_menu_item, container, false);
		TextView drillTitle = (TextView) mPageView.findViewById(R.id.skill_drill_title);
		// With no segment, for example when the setter was never called and there is no saved
		// state, the page shows nothing.
		if (mSegmentObject == null ){
			return null;
		}
		else {
			drillTitle.setText(mSegmentObject.title);

			TextView drillText = (TextView) mPageView.findViewById(R.id.skill_drill_text);
			drillText.setText(mSegmentObject.description);
			// Lets a long description scroll inside its own text view.
			drillText.setMovementMethod(new ScrollingMovementMethod());

			//plays instructional, challenge intro or challenge drill
			Button start = (Button) mPageView.findViewById(R.id.skill_drill_play);
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					displayDrill();
				}
			});

			if (mTransformOnce) {
				mTransformer.transformPage(mPageView, 0.0f);
				mTransformOnce = false;
			}
			return mPageView;
		}
	}

	/**
	 * Every branch below replaces the central container and uses a back stack entry, so Back
	 * returns to the pager.
	 */
	public void displayDrill() {
		//if challenge is selected, bypass the instructional step
		if(mSegmentObject.isChallenge) {
			ChallengeViewPagingFragment cvf = ChallengeViewPagingFragment.newInstance(mSegmentObject.title);
			ArrayList<SegmentObject> challengeList = new ArrayList<>();
			challengeList.add(mSegmentObject);
			cvf.setSegmentObjectList(challengeList);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.central_fragment_container, cvf , "ChallengeView");
			transaction.addToBackStack("challenge_view");
			transaction.commit();
		} else {
			// The request goes out before the instructional fragment is shown; that fragment fills
			// its challenge list from an "InstructionalHasChallenges" event.
			mModel.getChallengesForDrillId(mSegmentObject.segmentId);
			InstructionalViewFragment fragment = InstructionalViewFragment.newInstance();
			fragment.setSegmentObject(mSegmentObject);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.central_fragment_container, fragment, "InstructionalView");
			transaction.addToBackStack("instructional_view");
			transaction.commit();
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		String startPathMain = mModel.mModelCache.startPathMain;
		String startPathId1 = mModel.mModelCache.startPathId1;
		String startPathId2 = mModel.mModelCache.startPathId2;

		// All start path fields and mSegmentObject must be non-null here. Example: main
		// "instructions" with id2 equal to this segment's id opens the drill, while a page with a
		// different id does nothing.
		if (startPathMain.equalsIgnoreCase("instructions") && startPathId2.equalsIgnoreCase(mSegmentObject.segmentId)) {
			displayDrill();
			// Clearing happens after the transaction is committed, so later resumes of this page
			// do not reopen the drill.
			mModel.mModelCache.clearStartPathMain();
			mModel.mModelCache.clearStartPathId1();
			mModel.mModelCache.clearStartPathId2();
		}
	}
}
