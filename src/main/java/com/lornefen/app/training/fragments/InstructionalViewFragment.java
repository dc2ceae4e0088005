/*
 * Shows one instructional segment: its description, its thumbnail, a play button, an optional shop
 * button and a challenge entry. It also reports the user's progress through the segment as the
 * stages "pre", "started", "watched" and "quit". The segment comes from setSegmentObject before
 * the fragment is added, or from saved state after the system rebuilds the fragment, and every
 * lifecycle method reads it. Pressing play posts a "PlayVideo" event and sets a flag; the next
 * resume then records "watched". While the fragment is registered between onStart and onStop, an
 * "InstructionalHasChallenges" event supplies challenge JSON. That JSON is parsed into
 * SegmentObjects and reveals the entry that opens ChallengeViewPagingFragment.
 */
package com.lornefen.app.training.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lornefen.app.training.R;
import com.lornefen.app.training.ShopActivity;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;
import com.lornefen.app.training.utils.LornefenLogger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstructionalViewFragment extends Fragment {
	private static final String TAG = "InstructionalViewFragme";

	private LornefenModelNew mModel;
	private LornefenAnalytics analytics;
	private SegmentObject mSegmentObject;
	/**
	 * Makes the first onResume only clear itself, so the stage "watched" can only be recorded on a
	 * later resume, after the user has returned from elsewhere.
	 */
	private boolean firstResume = true;
	/**
	 * Set by the play button and cleared by onResume once it has recorded "watched".
	 */
	private boolean leftToPlayAVideo = false;

	ImageView thumbnail;
	String thumbnailUrl;

	View mTakeChallengePsuedoButtonView;
	TextView mTakeChallengeCount;

	public static InstructionalViewFragment newInstance() {
		InstructionalViewFragment fragment = new InstructionalViewFragment();
		return fragment;
	}

	/**
	 * Must be called before onCreateView, which reads mSegmentObject's fields without a null
	 * check. The image load starts as soon as the segment is known; its listener only logs.
	 */
	public void setSegmentObject(SegmentObject segmentObject) {
		mSegmentObject = segmentObject;
		if (!TextUtils.isEmpty(mSegmentObject.image)) {
			ImageLoader.getInstance().loadImage(mSegmentObject.image, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
					Log.d(TAG, "<><><> onLoadingComplete w/ imageUri = " + imageUri);
				}
			});
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "segment" so onCreate can restore it when the system recreates the fragment
		// without calling the setter.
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
		// Fetched here because getActivity() is set once the fragment is attached; every click
		// handler and lifecycle method below uses these two.
		mModel = LornefenModelNew.getInstance(getActivity());
		analytics = LornefenAnalytics.getInstance(getActivity().getApplicationContext(), getActivity().getApplication());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_instructional_view, container, false);
		TextView descriptionText = (TextView)rootView.findViewById(R.id.instructional_description_text);
		thumbnail = (ImageView) rootView.findViewById(R.id.instructional_challenge_image);
		// mSegmentObject must already be set, either by the setter or by the state restored in
		// onCreate.
		descriptionText.setText(mSegmentObject.description);

		thumbnailUrl = mSegmentObject.image;
		if (!TextUtils.isEmpty(thumbnailUrl)) {
			ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnail);
		}
		//plays drill
		Button button = (Button)rootView.findViewById(R.id.instructional_play_btn);
		button.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Logs the selection before playVideo posts the event that starts playback.
				mModel.userTrackVideoWatch(mSegmentObject.segmentId,LornefenModelNew.VideoWatchEventName.SELECT, LornefenModelNew.VideoWatchEventType.SEGMENT,0,0);

				playVideo(mSegmentObject.video, mSegmentObject.title, mSegmentObject.isChallenge,mSegmentObject.segmentId);
				// Set after playback is requested, so the onResume that follows the player's
				// return records "watched".
				leftToPlayAVideo = true;
			}

		});

		Button buyButton = (Button)rootView.findViewById(R.id.instructional_buy_btn);
		// Hidden by default and shown only when shopBtnText is non-empty; shopBtnText must not be
		// null, since isEmpty is called on it directly.
		buyButton.setVisibility(View.GONE);
		if (!(mSegmentObject.shopBtnText.isEmpty())) {
			buyButton.setText(mSegmentObject.shopBtnText);
			buyButton.setVisibility(View.VISIBLE);
			buyButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					Intent shopActivity = new Intent(getActivity(), ShopActivity.class);
					// The shop screen receives the product to show through this extra key.
					shopActivity.putExtra("com.lornefen.app.training.PRODUCT_ID" ,mSegmentObject.shopProductId);
					getActivity().startActivity(shopActivity);
				}

			});
		}

		//CHALLENGE VIEW FLOW
		mTakeChallengePsuedoButtonView = rootView.findViewById(R.id.instructional_view_take_challenge_view);
		// Swaps the whole central container for the challenge pager built from the current
		// challengeList. The back stack entry lets Back return here.
		mTakeChallengePsuedoButtonView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				ChallengeViewPagingFragment cvf = ChallengeViewPagingFragment.newInstance(mSegmentObject.title);
				cvf.setSegmentObjectList(mSegmentObject.challengeList);

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.central_fragment_container, cvf , "ChallengeView");
				transaction.addToBackStack("challenge_view");
				transaction.commit();
				analytics.trackScreen("Take Challenge");
			}

		});
		mTakeChallengeCount = (TextView) rootView.findViewById(R.id.instructional_view_take_challenge_number_of);
		// Stays hidden until onStart or onEvent finds a non-empty challenge list.
		mTakeChallengePsuedoButtonView.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs each time the view is created, so returning from the back stack records "pre"
		// again.
		mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "pre");

	}

	private void setImageBitmap(Bitmap bitmap, final ImageView imageView) {
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Stores the path and segment id in the shared model cache for whichever subscriber handles
	 * "PlayVideo". The Boolean is unboxed by the if, so a null value throws. Example: is_challenge
	 * false gives "Video Type" = "Instructional".
	 */
	public void playVideo(String videoPath, String videoTitle, Boolean is_challenge, String segmentID) {
		mModel.mModelCache.currentVideo = videoPath;
		mModel.mModelCache.currentSegment = segmentID;

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Sport", mModel.mModelCache.currentSport);
		properties.put("Video", videoTitle);
		if(is_challenge){
			properties.put("Video Type", "Challenge");
		}
		else{
			properties.put("Video Type", "Instructional");
		}
		analytics.trackEventWithProperties("Watched Video", properties, false);

		// The progress stage uses this fragment's own segment id, not the segmentID argument.
		mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "started");

		// This fragment does not start the player itself; it only posts the event.
		EventBus.getDefault().post(new LornefenEvent("PlayVideo"));
	}

	@Override
	public void onStart() {
		// Registering twice throws in EventBus, so the check guards against a repeated onStart.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// When the view is recreated after Back, no new event arrives, so the list kept on the
		// segment restores the entry here. Example: a size of 1 shows "1 Challenge" and a size of
		// 3 shows "3 Challenges".
		if (mTakeChallengePsuedoButtonView != null && mSegmentObject.challengeList != null && mSegmentObject.challengeList.size() > 0) {
			mTakeChallengePsuedoButtonView.setVisibility(View.VISIBLE);
			mSegmentObject.hasAChallengeListAttached = true;
			String singularOrPlural = " Challenges";
			if (mSegmentObject.challengeList.size() == 1) {
				singularOrPlural = " Challenge";
			}
			mTakeChallengeCount.setText(String.valueOf(mSegmentObject.challengeList.size()) + singularOrPlural);
		}
		super.onStart();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Assumes the host activity is LornefenCentralActivity; any other host throws
		// ClassCastException.
		LornefenCentralActivity sca = (LornefenCentralActivity) getActivity();
		sca.setCustomActionBarTitle(mSegmentObject.title);
		sca.setCustomActionBarIconAndBackPressedAction();
		// On the first resume nothing is recorded; on later resumes "watched" is recorded only if
		// play was pressed since then.
		if (firstResume) {
			firstResume = false;
		}
		else if (leftToPlayAVideo){
			mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "watched");
			leftToPlayAVideo = false;
		}

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Sport", mModel.mModelCache.currentSport);
		properties.put("Video", mSegmentObject.title);
		if(mSegmentObject.isChallenge){
			properties.put("Video Type", "Challenge");
		}
		else{
			properties.put("Video Type", "Instructional");
		}
		// Tracked on every resume, including the return from the player.
		analytics.trackEventWithProperties("Viewed Video Page", properties, false);

	}


	@Override
	public void onStop() {
		// Unregistering stops event delivery while stopped. "quit" is recorded on every stop,
		// including the stop caused by leaving to play a video.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "quit");
		super.onStop();
	}

	/**
	 * EventBus calls this by its method name for every LornefenEvent posted while the fragment is
	 * registered; only "InstructionalHasChallenges" is handled.
	 */
	public void onEvent(LornefenEvent event){
		if (event.eventName.equalsIgnoreCase("InstructionalHasChallenges")) {
			// Cancels the event so later subscribers do not receive it.
			EventBus.getDefault().cancelEventDelivery(event);
			mSegmentObject.challengeList = makeUpChallengeSegmentObjects(event.obj);
			if (mSegmentObject.challengeList != null && mSegmentObject.challengeList.size() > 0) {
				// The view exists here because registration in onStart happens only after
				// onCreateView has run.
				mTakeChallengePsuedoButtonView.setVisibility(View.VISIBLE);
				mSegmentObject.hasAChallengeListAttached = true;
				String singularOrPlural = " Challenges";
				if (mSegmentObject.challengeList.size() == 1) {
					singularOrPlural = " Challenge";
				}
				mTakeChallengeCount.setText(String.valueOf(mSegmentObject.challengeList.size()) + singularOrPlural);
			}
		}
	}

	/**
	 * A missing "challenges" key is printed and leaves the array empty, so the result is an empty
	 * list. An element that is not an object is replaced by an empty JSONObject, so the list
	 * length always equals the array length. Each child keeps the parent's skillDrillAreaTitle.
	 */
	public ArrayList makeUpChallengeSegmentObjects(JSONObject jData){
		JSONArray challengesJSONArray = new JSONArray ();
		try {
			challengesJSONArray = jData.getJSONArray("challenges");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList challengeSegmentObjects = new ArrayList();
		for (int i= 0; i< challengesJSONArray.length(); i++) {
			JSONObject jArrayObj = new JSONObject();
			try {
				jArrayObj = challengesJSONArray.getJSONObject(i);
			} catch (Exception e) {
				LornefenLogger.log(TAG, e.toString());
			}
			SegmentObject segObj = new SegmentObject(mSegmentObject.skillDrillAreaTitle, jArrayObj);
			challengeSegmentObjects.add(segObj);
		}
		return challengeSegmentObjects;
	}

}
