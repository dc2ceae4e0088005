/*
 * Home menu that lists skill areas through SkillAreaMenuAdapter; row 0 is a header and ignores
 * taps. Tapping a row opens SkillDrillsFragment for that area with the area's name, id and icon
 * URL, and its index without the header. onResume can also follow a pending start path from the
 * shared model cache. It resolves the area id to a list row and opens that area with no row view,
 * so the icon URL is built from the id instead.
 */
package com.lornefen.app.training.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lornefen.app.training.R;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.adapters.SkillAreaMenuAdapter;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.MongoUtils;
import com.lornefen.app.training.utils.LornefenLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SkillAreaMenuFragment extends Fragment {
    private static final String TAG = "SkillAreaMenuFragment";

    private ListView menuListView;

    private LornefenModelNew mModel;
    /**
     * Static, so all instances share it: newInstance writes it and onAttach reports it, and the
     * last newInstance call decides the value. The arguments bundle does not carry it.
     */
    private static int mSectionNumber;
    private LornefenAnalytics analytics;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */

    public static SkillAreaMenuFragment newInstance(int sectionNumber) {
        SkillAreaMenuFragment fragment = new SkillAreaMenuFragment();
        Bundle args = new Bundle();

        // The section number goes into the static field, not into args, which stays empty.
        mSectionNumber = sectionNumber;
        fragment.setArguments(args);
        return fragment;
    }

    public SkillAreaMenuFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((LornefenCentralActivity) activity).onSectionAttached(mSectionNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is ready from onCreate and analytics from onActivityCreated; both run before
        // onResume and before any click uses them.
        mModel = LornefenModelNew.getInstance(getContext());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        analytics = LornefenAnalytics.getInstance(getActivity().getApplicationContext(), getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_skill_area_menu, container, false);

        this.menuListView = (ListView) rootView.findViewById(R.id.menu_skill_area_list);
        final SkillAreaMenuAdapter skillAreaMenuAdapter = new SkillAreaMenuAdapter(this.getActivity());
        this.menuListView.setAdapter(skillAreaMenuAdapter);
        this.menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // pos 0 = header title for skill areas there fore not a real thing.
                if (position != 0) {
                    displaySkillArea(view, position, skillAreaMenuAdapter);
                }
            }
        });

        return rootView;
    }

    /**
     * The scan starts at 1 to skip the header. It is bounded by the list's own row count but reads
     * items from the given adapter, so both must hold the same rows.
     */
    public int getListPositionById(String id, SkillAreaMenuAdapter skillAreaMenuAdapter) {
        int rtnPos = 1;
        // Rows with an empty id are never matched. If nothing matches, row 1, the first real area,
        // is returned.
        for (int index= 1; index< menuListView.getCount(); index++) {
            JSONObject skillAreaObj = (JSONObject)skillAreaMenuAdapter.getItem(index);
            String skillAreaId = MongoUtils.getMongoId(skillAreaObj);
            if (!skillAreaId.isEmpty() && skillAreaId.equalsIgnoreCase(id)) {
                rtnPos = index;
                break;
            }
        }
        return rtnPos;
    }

    public void displaySkillArea(View view, int position, SkillAreaMenuAdapter skillAreaMenuAdapter) {
        JSONObject skillAreaObj = (JSONObject)skillAreaMenuAdapter.getItem(position);
        String skillAreaName = "";

        try {
            // The "name" field is itself a JSON string of localized names, and its "en-US" entry
            // is used. On failure the name stays "" and the error is logged.
            skillAreaName = new JSONObject(skillAreaObj.getString("name")).getString("en-US");
        }
        catch (JSONException e) {
            LornefenLogger.log(TAG,"displaySkillArea: " + e.getMessage());
        }
        String skillAreaId = MongoUtils.getMongoId(skillAreaObj);
        String skillAreaIconUrl;
        // A tapped row passes its view, and that view's tag is taken as the icon URL.
        if(view != null){

            skillAreaIconUrl= (String)view.getTag();

        }else {
            // The start path passes no view, so the icon URL is built from the area id.
            skillAreaIconUrl = "https://assets.example/icons/" + skillAreaId + ".png";
        }


        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The last argument removes the header offset, for example row 3 becomes index 2.
        transaction.replace(R.id.central_fragment_container, SkillDrillsFragment.newInstance(skillAreaName, skillAreaId,skillAreaIconUrl,position-1), "SkillDrills");
        transaction.addToBackStack("skill_drills");
        transaction.commit();

        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("Skill Area", skillAreaName);

        analytics.trackScreen("Skill area");
        analytics.trackEventWithProperties("Skill area", properties, false);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();

        LornefenCentralActivity sca = (LornefenCentralActivity) getActivity();

        // Assumes the host is LornefenCentralActivity. The title is reset on every resume,
        // including the return from an area.
        sca.restoreActionBar();
        sca.setCustomActionBarTitle(getResources().getString(R.string.soccer));

        analytics.trackScreen("App Home View");

        String startPathMain = mModel.mModelCache.startPathMain;
        String skillAreaId = mModel.mModelCache.startPathId1;

        // Only "skillareas" is cleared here. An "instructions" path stays set so the matching
        // slide page can open its drill and clear it; only its area id is cleared, so the area is
        // opened once even when no page has that drill.
        boolean useId = (
                startPathMain.equalsIgnoreCase("skillareas") ||
                        (startPathMain.equalsIgnoreCase("instructions") && !skillAreaId.equalsIgnoreCase("")) ||
                        (
                                startPathMain.equalsIgnoreCase("challenges") && !skillAreaId.equalsIgnoreCase("")
                        )
        );

        // Example: main "skillareas" with an empty id matches no row, so getListPositionById
        // returns 1, the main path is cleared, and the first area opens. For main "challenges",
        // nothing is cleared here.
        if (useId) {
            SkillAreaMenuAdapter skillAreaMenuAdapter = new SkillAreaMenuAdapter(this.getActivity());
            // A fresh adapter is built because the start path can open an area without going
            // through the list's click handler.
            final int listPosition = getListPositionById(skillAreaId, skillAreaMenuAdapter);
            if (startPathMain.equalsIgnoreCase("skillareas")) {
                mModel.mModelCache.clearStartPathMain();
            }
            if (startPathMain.equalsIgnoreCase("instructions")) {
                mModel.mModelCache.clearStartPathId1();
            }
            // Passing null makes displaySkillArea build the icon URL from the id.
            displaySkillArea(null, listPosition, skillAreaMenuAdapter);
        }
    }
}
