/*
 * Lets the user choose a rep count for one challenge segment with a horizontal scrolling picker,
 * then confirms it with a toast. The segment comes from setSegmentObject or, after recreation,
 * from the saved state. onCreateView fills the picker with numbered labels and offsets its start.
 * The picker reports the centred index back through receiveCurrentScrollX, which keeps the
 * selected count that the submit button shows before returning to the previous screen.
 */
package com.lornefen.app.training.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornefen.app.training.R;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;
import com.lornefen.app.training.views.HorizontalPickerTwo;

public class TakeChallengeFragment extends Fragment implements HorizontalPickerTwo.ScrollXTrack{
    private static final String TAG = "TakeChallengeFragment";

    private LornefenModelNew mModel;

    private SegmentObject mSegmentObject;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    HorizontalPickerTwo horizontalPickerTwo;

    TextView currentSelection;

    LinearLayout selector;
    /**
     * True only until the first onCreateView of this instance, so a view recreated later in the
     * same instance skips the initial scroll offset.
     */
    private boolean firstTime = true;

    /**
     * Stays 0 until the picker first reports a position, so submitting before any scroll reports 0
     * reps.
     */
    private int mNumberOfRepsSelected = 0;

    /**
     * Creates a new instance of this fragment.
     * @return A new instance of TakeChallengeFragment.
     */
    public static TakeChallengeFragment newInstance() {
        TakeChallengeFragment fragment = new TakeChallengeFragment();
        return fragment;
    }

    public TakeChallengeFragment() {
    }

    public void setSegmentObject(SegmentObject segmentObject) {
        mSegmentObject = segmentObject;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

        mModel = LornefenModelNew.getInstance(getActivity());

        mScreenWidth = 0;
        mScreenHeight = 0;
        // Display size in pixels, read once here and used by onCreateView to place the first
        // label.
        Point size = new Point();
        WindowManager w = getActivity().getWindowManager();
        w.getDefaultDisplay().getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;

    }

    @Override
    public void onResume() {
        super.onResume();

        LornefenCentralActivity sca = (LornefenCentralActivity)getActivity();
        sca.setCustomActionBarTitle("CHALLENGE FEEDBACK");
        sca.setCustomActionBarIconAndBackPressedAction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_challenge_take, container, false);

        selector = (LinearLayout) rootView.findViewById(R.id.horizontalPickerTwoLinearLayout);

        horizontalPickerTwo = (HorizontalPickerTwo) rootView.findViewById(R.id.horizontalPickerTwo);
        horizontalPickerTwo.setScrollXListener(this);

        currentSelection = (TextView) rootView.findViewById(R.id.fragment_challenge_take_reps_selected);

        // Fill the horizontal picker with the selectable rep numbers
        for (int x = 0; x < 502; x++) {

            TextView repNumberTextView = new TextView(getActivity());
            // Labels run from 1 to 502, each 200 pixels wide, so child index i shows i+1, matching
            // the count receiveCurrentScrollX computes.
            repNumberTextView.setText(String.valueOf(x+1));
            repNumberTextView.setTextSize(32.0f);

            repNumberTextView.setPadding(24, 20, 24, 0);
            repNumberTextView.setWidth(200);
            selector.addView(repNumberTextView);
        }


        if(firstTime == true) {
            // Shift the picker so the first number starts near the screen centre
            selector.scrollTo(mScreenWidth/2 * -1 + 54, 0);
            firstTime = false;

            // The picker is given the same offset the container was scrolled by. On a
            // 1080-pixel-wide screen both are -1080/2 + 54 = -486, and a negative scroll x moves
            // the labels right by 486 pixels.
            horizontalPickerTwo.setInitialScroll(mScreenWidth/2 * -1 + 54, 0);
        }

        Button submitReps = (Button) rootView.findViewById(R.id.fragment_challenge_take_submit_score_button);

        submitReps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSegmentObject must be set by now, through the setter or the saved state, since
                // its title goes into the message; the count is only shown, then onBackPressed
                // leaves the screen.
                Toast.makeText(getActivity(), "Submitted " + mNumberOfRepsSelected + " for " + mSegmentObject.title + " challenge.  Thanks!", Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void receiveCurrentScrollX(TextView centeredView, int currentIndex) {
        // Indexes are zero-based and labels one-based, so index 0 gives 1 rep and index 501 gives
        // 502.
        mNumberOfRepsSelected = currentIndex+1;

        currentSelection.setText("[ " + mNumberOfRepsSelected + " ]");
    }


}
