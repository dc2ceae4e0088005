/*
 * Supplies the home screen's swipeable pages, one per entry in the model's shared skillareas list.
 * getCount, getItem and getPageTitle all index that same list. Each entry's "name" value holds a
 * JSON object keyed by locale, and only its "en-US" text is used; for example,
 * {"en-US":"Defending"} gives "Defending".
 */
package app.lornefen.com.lornefen.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import app.lornefen.com.lornefen.fragments.SegmentFragment;
import app.lornefen.com.lornefen.model.LornefenAnalytics;
import app.lornefen.com.lornefen.model.LornefenModel;
import app.lornefen.com.lornefen.utils.Logger;

import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONObject;

public class HomeCollectionPagerAdapter extends FragmentStatePagerAdapter {
 
        private Context _context;
        private LornefenModel model;
        private LornefenAnalytics analytics;
 
        public HomeCollectionPagerAdapter(FragmentManager fm, Context context) {
                super(fm);
                this._context = context;
                model = LornefenModel.getInstance(_context);
        }
 
        @Override
        public Fragment getItem(int i) {
                String sectionName = "";
    			// If the name is missing, is not JSON or has no "en-US" key, the exception is
    			// logged and the page gets an empty section name.
    			LinkedTreeMap<String, Object> currentObj = model.skillareas.get(i);
    			try {
    				JSONObject skillObj = new JSONObject(currentObj.get("name").toString());
    				sectionName = skillObj.getString("en-US");
    			} catch (Exception e) {
    				Logger.log("Home Collection Pager Adapter", e.toString());
    			}
    			Fragment fragment = SegmentFragment.newInstance(i, sectionName);
                // The page's position is also stored under "object" in the fragment's arguments.
                Bundle args = new Bundle();
                args.putInt("object", i);
                fragment.setArguments(args);
                return fragment;
        }
 
        @Override
        public int getCount() {
                return model.skillareas.size();
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
        	// This repeats the parsing in getItem, and any failure leaves the tab title empty.
        	String sectionName = "";
			LinkedTreeMap<String, Object> currentObj = model.skillareas.get(position);
			try {
				JSONObject skillObj = new JSONObject(currentObj.get("name").toString());
				sectionName = skillObj.getString("en-US");
			} catch (Exception e) {
				Logger.log("Home Collection Pager Adapter", e.toString());
			}
			return sectionName;
        }
 
}
