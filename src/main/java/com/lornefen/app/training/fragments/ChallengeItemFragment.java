/*
 * Shows one training segment (title, description, thumbnail) and lets the user either play its
 * video or enter how many reps they did in a picker dialog. The segment comes from
 * setSegmentObject or, after the system rebuilds the fragment, from saved state, and every
 * lifecycle callback reads it. The fragment reports the segment's flow progress to the model in
 * order: "pre" when the view is created, "started" on play, "quit" on each stop, "watched" on each
 * resume after the first, and "completed" when reps are saved. Playing writes the current video
 * and segment into the model cache before posting a PlayVideo event on the default EventBus. The
 * reps dialog saves against the cache's current segment, which launchPicker sets first.
 */
package com.lornefen.app.training.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornefen.app.training.R;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;
import com.lornefen.app.training.utils.LornefenLogger;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Implements the picker listener only so showRepPicker can register this fragment; the callback
 * just logs the old and new values.
 */
public class ChallengeItemFragment extends Fragment
        implements NumberPicker.OnValueChangeListener {

    private static final String TAG = "ChallengeItemFragment";

    private LornefenModelNew mModel;
    private SegmentObject mSegmentObject;

    private LornefenAnalytics mAnalytics;


    /**
     * Lets onResume tell the first resume after onCreate from a later one; onCreate resets it, so
     * a rebuilt fragment does not report "watched" on its first resume.
     */
    private boolean firstResume = true;


    /**
     * Takes no arguments, so setSegmentObject must be called before onCreateView runs, since the
     * view code dereferences mSegmentObject.
     */
    public static ChallengeItemFragment newInstance() {
        ChallengeItemFragment fragment = new ChallengeItemFragment();
        return fragment;
    }

    public void setSegmentObject(SegmentObject segmentObject) {
        mSegmentObject = segmentObject;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the "segment" key that onCreate reads back.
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
        mModel = LornefenModelNew.getInstance(getActivity());
        mAnalytics = LornefenAnalytics.getInstance(getActivity().getApplicationContext(), getActivity().getApplication());
        firstResume = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge_view_item, container, false);

        TextView challengeName = (TextView) rootView.findViewById(R.id.fragment_challenge_title);
        TextView descriptionText = (TextView) rootView.findViewById(R.id.fragment_challenge_description_text);

        ImageView thumbnail = (ImageView) rootView.findViewById(R.id.fragment_challenge_thumbnail_image);

        //display the thumbnail
        final String thumbnailUrl = mSegmentObject.image;
        // TextUtils.isEmpty is true for both null and "", so a segment without an image keeps
        // whatever the layout shows and only writes a debug log.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnail);
        }
        else {
            Log.d(TAG, "<><><>i thumbnailUrl IS EMPTY! " + thumbnailUrl);
        }

        challengeName.setText(mSegmentObject.title);
        descriptionText.setText(mSegmentObject.description);


        Button button_play = (Button) rootView.findViewById(R.id.fragment_challenge_play_btn);
        button_play.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Records a SELECT event of SEGMENT type with both numeric arguments at
                        // zero, before playVideo changes the cache and posts the play event.
                        mModel.userTrackVideoWatch(mSegmentObject.segmentId,
                                LornefenModelNew.VideoWatchEventName.SELECT, LornefenModelNew.VideoWatchEventType.SEGMENT, 0, 0);
                        playVideo(mSegmentObject.video, mSegmentObject.title, true, mSegmentObject.segmentId);
                    }
                }
        );

        Button button_take_challenge = (Button) rootView.findViewById(R.id.fragment_challenge_start_button);
        button_take_challenge.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // launchPicker stores this segment's id in the cache, and the dialog's
                        // save button reads it back from there.
                        launchPicker(mSegmentObject.segmentId);
                    }
                }
        );

        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs each time the view is created, so a view rebuilt for the same fragment reports
        // "pre" again.
        mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "pre");
    }


    /**
     * Sets the cache's current video and segment, then sends a "Watched Video" event with the
     * cached sport, the title and a type chosen by is_challenge (true gives "Challenge", false
     * "Instructional"), marks the flow "started", and posts PlayVideo last, after the cache holds
     * the new values.
     */
    public void playVideo(String videoPath, String videoTitle, Boolean is_challenge, String segmentID) {
        mModel.mModelCache.currentVideo = videoPath;
        mModel.mModelCache.currentSegment = segmentID;

        HashMap<String, String> videoWatchedEvents = new HashMap<String, String>();
        videoWatchedEvents.put("Sport", mModel.mModelCache.currentSport);
        videoWatchedEvents.put("Video", videoTitle);

        if(is_challenge) {
            videoWatchedEvents.put("Video Type", "Challenge");
        } else {
            videoWatchedEvents.put("Video Type", "Instructional");
        }

        mAnalytics.trackEventWithProperties("Watched Video", videoWatchedEvents, false);

        // Progress is tracked for this fragment's segment rather than the segmentID argument; from
        // the play button both are the same id.
        mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "started");

        EventBus.getDefault().post(new LornefenEvent("PlayVideo"));

        return;
    }


    private void launchPicker(String segmentID) {
        LornefenLogger.log(TAG, "launchPicker w/ segmentID " + segmentID);
        // This is the segment the save button later passes to saveChallengeProgress.
        mModel.mModelCache.currentSegment = segmentID;

        showRepPicker();
        return;
    }


    @Override
    public void onStart() {
        super.onStart();
        return;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume only clears the flag, so "watched" is sent on the second and every
        // later resume.
        if(firstResume) {
            firstResume = false;
        } else {
            //returning to this fragment, e.g. after watching the video
            mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "watched");
        }


        // Unlike the progress update above, this screen event is sent on every resume, the first
        // included.
        HashMap<String, String> challengeViewEvents = new HashMap<String, String>();
        challengeViewEvents.put("Sport", mModel.mModelCache.currentSport);
        challengeViewEvents.put("Video", mSegmentObject.title);
        challengeViewEvents.put("Video Type", "Challenge");

        mAnalytics.trackEventWithProperties("Viewed Video Page", challengeViewEvents, false);

        return;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sent on every stop, so leaving and coming back produces "quit" followed by "watched".
        mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "quit");
    }



    /**
     * Sends the start events, then builds a dialog with a 1 to 500 picker. Cancel only dismisses
     * and shows a short toast, while Save records the count and marks the flow completed. Nothing
     * is stored unless Save is pressed.
     */
    public void showRepPicker() {
        mAnalytics.trackScreen("Start Challenge");

        HashMap<String, String> startChallengeEvents = new HashMap<String, String>();
        startChallengeEvents.put("Record Video", "No");

        mAnalytics.trackEventWithProperties("Start Challenge", startChallengeEvents, false);

        final Dialog dialog = new Dialog(getActivity(), R.style.RepPickerDialog);
        dialog.setContentView(R.layout.rep_dialog_old);
        dialog.setTitle(R.string.how_many_did_you_do);

        Button cancelRepsBtn = (Button) dialog.findViewById(R.id.cancel_reps_btn);
        // setWidth and setHeight take pixels, so both buttons are 140 by 50 pixels at any screen
        // density.
        cancelRepsBtn.setWidth(140);
        cancelRepsBtn.setHeight(50);

        Button saveRepsBtn = (Button) dialog.findViewById(R.id.save_reps_btn);
        saveRepsBtn.setWidth(140);
        saveRepsBtn.setHeight(50);

        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Once the minimum is 1, the picker's starting value is raised to 1. With wrapping off,
        // scrolling stops at 1 and 500 instead of cycling.
        np.setMaxValue(500);
        np.setMinValue(1);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);


        cancelRepsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.reps_selected_toast,
                        (ViewGroup) getActivity().findViewById(R.id.reps_toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
                text.setText("Okay, maybe later!" );

                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
                return;
            }
        });


        saveRepsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.trackScreen("Completed Challenge");

                HashMap<String, String> completedChallengeEvents = new HashMap<String, String>();
                completedChallengeEvents.put("Record Video", "No");

                mAnalytics.trackEventWithProperties("Completed Challenge", completedChallengeEvents, false);

                LornefenLogger.log(TAG, "DIALOG REPS: " + mModel.mModelCache.currentSegment);
                // The count is read from the picker at tap time and passed as a string, against
                // the segment id that launchPicker stored in the cache.
                mModel.saveChallengeProgress(mModel.mModelCache.currentSegment, String.valueOf(np.getValue()),"");
                dialog.dismiss();

                int mNumberOfRepsSelected = np.getValue();
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.reps_selected_toast,
                        (ViewGroup) getActivity().findViewById(R.id.reps_toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
                // For example, picking 12 on a segment titled "Push" shows "Submitted 12 for Push
                // challenge.  Thanks!".
                text.setText("Submitted " + String.valueOf(mNumberOfRepsSelected) + " for " + mSegmentObject.title + " challenge.  Thanks!");

                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();


                //save the user's answer and move the flow progress to the completed state
                mModel.meSaveSegmentFlowProgress(mSegmentObject.segmentId, String.valueOf(mNumberOfRepsSelected), "0");
                mModel.meTrackSegmentFlowProgress(mSegmentObject.segmentId, "completed");

            }
        });

        // Shown only after both buttons and the picker are wired, so no tap can reach an unset
        // listener.
        dialog.show();
    }



    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        LornefenLogger.log(TAG, "ON VALUE CHANGED w/ oldVal = " + oldVal + ", newVal = " + newVal);
    }

}
