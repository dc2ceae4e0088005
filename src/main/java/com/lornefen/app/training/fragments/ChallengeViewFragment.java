/*
 * Shows a single challenge page for the first segment of a list: its title and description, a
 * large image scaled to the view's width, and a play button. Only element 0 is read, so the list
 * must be set through setSegmentObjectList, or restored from saved state, and must be non-empty
 * before onCreateView and onResume run. Play stores the video and segment in the model cache and
 * posts a PlayVideo event on the default EventBus. onResume also casts the host to
 * LornefenCentralActivity to set its action bar, and sends a screen event.
 */
package com.lornefen.app.training.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lornefen.app.training.R;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenEvent;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.object.SegmentObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChallengeViewFragment extends Fragment {

    private static final String TAG = "ChallengeViewFragment";

    private LornefenModelNew mModel;
    private ArrayList<SegmentObject> mSegmentObjectList;
    private LornefenAnalytics analytics;

    public static ChallengeViewFragment newInstance() {
        ChallengeViewFragment fragment = new ChallengeViewFragment();
        return fragment;
    }

    public void setSegmentObjectList(ArrayList<SegmentObject> segmentObjectList) {
        mSegmentObjectList = segmentObjectList;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the "segmentList" key that onCreate reads back.
        outState.putSerializable("segmentList", mSegmentObjectList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system rebuilds this fragment after a configuration change without the setter
        // call, so what the setter gave is read back from the saved state.
        if (savedInstanceState != null) {
            // The cast is unchecked; it holds as long as only setSegmentObjectList fills this key.
            mSegmentObjectList = (ArrayList<SegmentObject>) savedInstanceState.getSerializable("segmentList");
        }
        mModel = LornefenModelNew.getInstance(getActivity());
        analytics= LornefenAnalytics.getInstance(getActivity().getApplicationContext(), getActivity().getApplication());
    }


    @Override
    public void onResume() {
        super.onResume();

        // The host must be LornefenCentralActivity; any other activity throws ClassCastException
        // here.
        LornefenCentralActivity sca= (LornefenCentralActivity)getActivity();
        // The first segment's title names the screen; an empty list throws
        // IndexOutOfBoundsException here.
        SegmentObject tempSO = mSegmentObjectList.get(0);
        sca.setCustomActionBarTitle(tempSO.title);
        sca.setCustomActionBarIconAndBackPressedAction();

        analytics.trackScreen("Take Challenge");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge_view_item, container, false);

        TextView challengeName = (TextView) rootView.findViewById(R.id.fragment_challenge_title);
        TextView descriptionText = (TextView) rootView.findViewById(R.id.fragment_challenge_description_text);

        final ImageView imageView = (ImageView) rootView.findViewById(R.id.fragment_challenge_thumbnail_image);

        // Declared final so the play listener below can capture it.
        final SegmentObject tempSO = mSegmentObjectList.get(0);
        challengeName.setText(tempSO.title);
        descriptionText.setText(tempSO.description);



        //load Large Image
        ImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // A cached image arrives at once, before layout gives the view its width, so the
                // image is set once the view has been laid out.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(new BitmapDrawable(loadedImage).getBitmap(), imageView);
                    }
                });
            }
        };
        // loadImage is given no target view, so the image reaches the screen only through the
        // listener above.
        mModel.mModelCache.imageLoader.loadImage(tempSO.image, loadingListener);

        Button button = (Button) rootView.findViewById(R.id.fragment_challenge_play_btn);
        button.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        playVideo(tempSO.video, tempSO.title, true, tempSO.segmentId);
                    }
                }
        );

        return rootView;
    }



    /**
     * Scales by width alone and sets the height to match. For example, a 1080-pixel-wide view and
     * a 540 by 300 bitmap give xScale 2.0 and a height of 600. The new params are RelativeLayout
     * ones, so the image is expected to sit in a RelativeLayout, and a view of width 0 gets height
     * 0.
     */
    private void setImageBitmap(Bitmap bitmap, ImageView imageView)
    {
        //scale the image to the view's width, keeping its aspect ratio
        float xScale = ((float) imageView.getWidth()) / bitmap.getWidth();
        float newHeight = xScale * bitmap.getHeight();

        imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageView.getWidth(), (int)newHeight));
        imageView.setImageBitmap(bitmap);
    }


    /**
     * Stores the video and segment in the model cache before posting PlayVideo. No analytics or
     * flow progress is sent here, and is_challenge changes nothing.
     */
    public void playVideo(String videoPath, String videoTitle, Boolean is_challenge, String segmentID) {
        mModel.mModelCache.currentVideo = videoPath;
        mModel.mModelCache.currentSegment = segmentID;

        if(is_challenge) {
            /*TODO: Add Analytics */
        }

        EventBus.getDefault().post(new LornefenEvent("PlayVideo"));

        return;
    }
}
