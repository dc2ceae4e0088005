/*
 * Asks for a challenge rep count in a fullscreen dialog with a number wheel as soon as its view is
 * created, then saves the chosen count through the model and leaves the screen. The segment comes
 * from setSegmentObject or the saved state. onCreateView calls launchPicker, which stores the
 * segment id in the model cache. showRepPicker builds the dialog, whose save handler reads that
 * cached id back when it calls saveChallengeProgress. Both dialog buttons close the dialog, show a
 * centred custom toast and call onBackPressed.
 */
package com.lornefen.app.training.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.lornefen.app.training.R;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;
import com.lornefen.app.training.views.HorizontalPickerTwo;

public class TakeChallengeOldPickerFragment extends Fragment implements  NumberPicker.OnValueChangeListener {
    private static final String TAG = "TakeChallengeOldPicker";

    private LornefenModelNew mModel;

    private SegmentObject mSegmentObject;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    HorizontalPickerTwo horizontalPickerTwo;

    TextView currentSelection;

    LinearLayout selector;
    private boolean firstTime = true;

    /**
     * Set only by the save handler; the fragment's own submit button reports 0 if pressed before
     * any save.
     */
    private int mNumberOfRepsSelected = 0;

    /**
     * Held so onDestroyView can dismiss the open dialog; each showRepPicker call replaces it.
     */
    private Dialog mRepDialog;

    /**
     * Creates a new instance of this fragment.
     * @return A new instance of TakeChallengeOldPickerFragment.
     */
    public static TakeChallengeOldPickerFragment newInstance() {
        TakeChallengeOldPickerFragment fragment = new TakeChallengeOldPickerFragment();
        return fragment;
    }

    public TakeChallengeOldPickerFragment() {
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

    /**
     * The rep dialog belongs to this view, so it closes with it; a view created again opens its
     * own.
     */
    @Override
    public void onDestroyView() {
        if (mRepDialog != null) {
            mRepDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_challenge_take_old_picker, container, false);

        Button submitReps = (Button) rootView.findViewById(R.id.fragment_challenge_take_submit_score_button);

        submitReps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Submitted " + mNumberOfRepsSelected + " for " + mSegmentObject.title + " challenge.  Thanks!", Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();


            }
        });



        // Runs on every view creation, so a view recreated after a configuration change opens a
        // new dialog; mSegmentObject must be non-null at this point.
        launchPicker(mSegmentObject.segmentId);

        return rootView;
    }


    private void launchPicker(String tempSegmentID) {
        // The save handler reads the segment back from this shared cache field rather than from
        // mSegmentObject, so progress goes to whatever segment the cache holds when save is
        // pressed.
        mModel.mModelCache.currentSegment = tempSegmentID;

        showRepPicker();
    }


    public void showRepPicker() {

        // Full-screen translucent theme with no title bar, so the fragment's screen shows through
        // behind the wheel.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mRepDialog = dialog;
        dialog.setContentView(R.layout.rep_dialog);


        Button cancelRepsBtn = (Button) dialog.findViewById(R.id.cancel_reps_btn);
        Button saveRepsBtn = (Button) dialog.findViewById(R.id.save_reps_btn);


        final NumberPicker np = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        // Range 1 to 500 with no wrapping, so the wheel stops at either end instead of jumping
        // from 500 back to 1.
        np.setMaxValue(500);
        np.setMinValue(1);
        np.setWrapSelectorWheel(false);
        // The listener does nothing, and the count is read from np only when save is pressed.
        np.setOnValueChangedListener(this);

        cancelRepsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Cancel saves nothing and leaves mNumberOfRepsSelected unchanged; it only closes
                // the dialog, shows the toast and goes back.
                dialog.dismiss();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.reps_selected_toast,
                        (ViewGroup) getActivity().findViewById(R.id.reps_toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
                text.setText("Okay, maybe later!");

                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

                getActivity().onBackPressed();
            }
        });

        saveRepsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Progress is saved before the dialog closes, with the count as a decimal string,
                // so 12 becomes "12", plus an empty third argument.
                mModel.saveChallengeProgress(mModel.mModelCache.currentSegment, String.valueOf(np.getValue()), "");

                dialog.dismiss();

                mNumberOfRepsSelected = np.getValue();

                // Show confirmation toast...
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.reps_selected_toast,
                        (ViewGroup) getActivity().findViewById(R.id.reps_toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.reps_toast_confirmation_text);
                text.setText("Submitted " + mNumberOfRepsSelected + " for " + mSegmentObject.title + " challenge.  Thanks!");

                // The toast is created on the application context and shown before onBackPressed;
                // a toast stays visible after the screen behind it changes.
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();

                getActivity().onBackPressed();
            }
        });

        dialog.show();



    }


    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }
}
