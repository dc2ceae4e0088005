/*
 * Builds a menu whose first row shows the user's name and avatar, and whose other rows each show
 * one skill area from the model's shared cache, with its icon and a count of cached videos. Row n
 * (n ≥ 1) maps to skill area n − 1, both in the skillareas list and in the data array of
 * skillareasObj, so the two must stay in the same order. Rows are recycled, so getView clears or
 * overwrites whatever a previous binding set. While an area's count is still zero, a delayed task
 * re-reads the cache and updates the row if it still shows that area.
 */
package com.lornefen.app.training.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lornefen.app.training.R;
import com.lornefen.app.training.model.LornefenAnalytics;
import com.lornefen.app.training.model.LornefenModelNew;
import com.lornefen.app.training.utils.MongoUtils;
import com.lornefen.app.training.utils.LornefenLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillAreaMenuAdapter extends BaseAdapter implements ListAdapter {
    private static final String TAG = "SkillAreaMenuAdapter";

    private Context mContext;
    private LornefenModelNew mModel;
    private LornefenAnalytics mAnalytics;

    /**
     * The model's mModelCache is read on every call, so each row reflects the cache as it is when
     * that row is drawn.
     */
    public SkillAreaMenuAdapter(Context context) {
        mContext = context;
        mModel = LornefenModelNew.getInstance(context);
    }

    @Override
    public int getCount() {
        // One extra row holds the user header, so 4 skill areas give 5 rows. A null list gives 0
        // rows, which hides the header as well.
        return (mModel.mModelCache.skillareas == null) ? 0 : mModel.mModelCache.skillareas.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        JSONArray jArray = new JSONArray();
        try {
            jArray = mModel.mModelCache.skillareasObj.getJSONArray("data");
        } catch (Exception ex) {
            LornefenLogger.log(TAG, "Exception processing skill areas json: " + ex.toString());
        }

        JSONObject skillAreaObj = new JSONObject();
        try {
            skillAreaObj = jArray.getJSONObject(position - 1);
        } catch (Exception ex) {
            LornefenLogger.log(TAG, "Exception processing skill areas json: " + ex.toString());
        }

        return (Object)skillAreaObj;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The icon, name, count and count tag are cleared so nothing from the row's previous skill
        // area lingers while the new data loads.
        if(row != null) { // Reset the recycled row
            ImageView icon = (ImageView)row.findViewById(R.id.menu_entry_icon);
            icon.setImageDrawable(null);
            TextView skillName = (TextView)row.findViewById(R.id.menu_entry_category);
            skillName.setText("");
            TextView numVideos = (TextView)row.findViewById(R.id.menu_entry_count);
            numVideos.setText("");
            numVideos.setTag(null);
        } else { // Create
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.fragment_skill_area_menu_item, parent, false);
        }
        ImageView connector = (ImageView)row.findViewById(R.id.menu_entry_connector);
        if(lastEntry(position)) {
            connector.setVisibility(View.INVISIBLE);
        } else {
            connector.setVisibility(View.VISIBLE);
        }

        TextView skillName = (TextView)row.findViewById(R.id.menu_entry_category);
        final TextView numVideos = (TextView)row.findViewById(R.id.menu_entry_count);
        TextView singleLine = (TextView)row.findViewById(R.id.menu_entry_singleline);
        View doubleLine = (View)row.findViewById(R.id.menu_entry_doubleline);
        final ImageView skillIcon = (ImageView)row.findViewById(R.id.menu_entry_icon);

        String sectionName = "";
        String sectionSportId = "";
        String skillIconUrl = null;

        if(position == 0) {
            // Show the user's name
            String userString = "User Name";
            // If first_name or last_name is missing, the row keeps the "User Name" placeholder.
            JSONObject jsonObjectMe = new JSONObject(mModel.mModelCache.me);
            try {
                String firstName = jsonObjectMe.getString("first_name");
                String lastName = jsonObjectMe.getString("last_name");
                userString = firstName +" "+lastName;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            doubleLine.setVisibility(View.GONE);
            singleLine.setVisibility(View.VISIBLE);
            singleLine.setText(userString);

            // Show the user's avatar
            String thumbnailUrl = "";
            // Only the first cached user image is used; with none, or with an empty URL, a bundled
            // drawable is shown instead.
            if(mModel.mModelCache.userImages != null && mModel.mModelCache.userImages.size() > 0)
                thumbnailUrl = mModel.mModelCache.userImages.get(0);
            if(!TextUtils.isEmpty(thumbnailUrl)) {
                ImageLoader.getInstance().displayImage(thumbnailUrl, skillIcon);
            } else {
                skillIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.happy_balloon_head));
            }
        } else {
            doubleLine.setVisibility(View.VISIBLE);
            singleLine.setVisibility(View.GONE);
            // The string forms of the area's name and _id fields are parsed as JSON, and values
            // are read from the en-US and $oid keys; the id also names the icon file. If any step
            // fails, the error is logged, the name stays empty and no icon is loaded.
            LinkedTreeMap<String, Object> currentObj = mModel.mModelCache.skillareas.get(position-1);
            try {
                JSONObject jsonObjSectionName = new JSONObject(currentObj.get("name").toString());
                sectionName = jsonObjSectionName.getString("en-US");
                JSONObject jsonObjSportId = new JSONObject(currentObj.get("_id").toString());
                sectionSportId = jsonObjSportId.get("$oid").toString();

                skillIconUrl = "https://assets.example/icons/"+sectionSportId+".png";
                ImageLoader.getInstance().displayImage(skillIconUrl, skillIcon);
            } catch (Exception e) {
                LornefenLogger.log(TAG, e.toString());
            }
            skillName.setText(sectionName);

            // Find this skillarea's mongo id
            JSONArray jArray = new JSONArray();
            try {
                jArray = mModel.mModelCache.skillareasObj.getJSONArray("data");
            } catch (Exception ex) {
                LornefenLogger.log(TAG, "Exception processing skill areas json: " + ex.toString());
            }

            JSONObject currentJsonObj = new JSONObject();
            try {
                currentJsonObj = jArray.getJSONObject(position - 1);
            } catch (Exception ex) {
                LornefenLogger.log(TAG, "Exception processing skill areas json: " + ex.toString());
            }
            // The id used for the counts comes from the JSON array, at the same index position −
            // 1.
            final String currentSkillAreaId = MongoUtils.getMongoId(currentJsonObj);

            // Show the combined count of instructional and challenge videos cached in mModelCache
            int combinedVideosCount = 0;
            // An area missing from either count map adds nothing to that map's share: 3
            // instructional videos and no challenge entry give "3 videos".
            if(mModel.mModelCache.instructionalVideoCountBySkillArea.get(currentSkillAreaId) != null) {
                combinedVideosCount += mModel.mModelCache.instructionalVideoCountBySkillArea.get(currentSkillAreaId);
            }
            if(mModel.mModelCache.challengeVideoCountBySkillArea.get(currentSkillAreaId) != null) {
                combinedVideosCount += mModel.mModelCache.challengeVideoCountBySkillArea.get(currentSkillAreaId);
            }
            numVideos.setText(combinedVideosCount+" videos");
            row.setTag(skillIconUrl);

            // Re-count after a delay if no instructional or challenge videos were counted yet
            if (combinedVideosCount == 0) {
                Handler handler = new Handler();
                final TextView finalNumVideos = numVideos;
                // The row can be recycled for another area before the retry runs.
                finalNumVideos.setTag(currentSkillAreaId);
                Runnable r=new Runnable() {
                    @Override
                    public void run() {
                        int count = 0;
                        if(mModel.mModelCache.instructionalVideoCountBySkillArea.get(currentSkillAreaId) != null) {
                            count += mModel.mModelCache.instructionalVideoCountBySkillArea.get(currentSkillAreaId);
                        }
                        if(mModel.mModelCache.challengeVideoCountBySkillArea.get(currentSkillAreaId) != null) {
                            count += mModel.mModelCache.challengeVideoCountBySkillArea.get(currentSkillAreaId);
                        }

                        // The text changes only if the view still belongs to this area. The retry
                        // runs once, 1234 ms later, on the thread that made the Handler, and may
                        // still show 0.
                        if (currentSkillAreaId.equals(finalNumVideos.getTag())) {
                            finalNumVideos.setText(count+" videos");
                        }
                        LornefenLogger.log(TAG, "Delayed load: " + currentSkillAreaId);
                    }
                };
                handler.postDelayed(r, 1234);
            }
        }

        return row;
    }

    // Used to tell if the item is last, so the connector line can be hidden
    private boolean lastEntry(int position) {
        // The header shifts every index by one, so with 4 areas the last row is position 4.
        return (position == mModel.mModelCache.skillareas.size());
    }
}
