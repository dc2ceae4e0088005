package com.lornefen.app.training.model;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory state shared by the model's requests and the screens.
 */
public class LornefenModelCache {

    // Signed-in user
    public String uid;
    public String appolloToken;
    public String user_email;
    public String user_email_hack;
    public Map<String, Object> me;
    public ArrayList<String> userImages = new ArrayList<String>();
    public boolean isCoach = false;
    public boolean isCoachCallSet = false;

    // Facebook profile
    public String fbAccessToken;
    public String fbUsername;
    public String facebookUserID;
    public String facebookFirstName;
    public String facebookLastName;
    public String facebookEmail;
    public String facebookBirthday;
    public String facebookGender;
    public int facebookTimezone;

    // Products, watches and ads
    public HashMap<String, String> products = new HashMap<String, String>();
    public int numberOfWatchesBeforeSubscription;
    public int currentNumWatchedVideos;
    public String adTagUrl;
    public boolean noopCaught;

    // Skill areas and their drills
    public ArrayList<LinkedTreeMap<String, Object>> skillareas = new ArrayList<LinkedTreeMap<String, Object>>();
    public JSONObject skillareasObj;
    public int skillAreaLoadCount;
    public String currentSkillAreaId;
    public String currentSport;
    public Map<String, JSONArray> instructionalAndChallengeVideosBySkillArea = new HashMap<String, JSONArray>();
    public Map<String, JSONArray> instructionalVideosAloneBySkillArea = new HashMap<String, JSONArray>();
    public Map<String, JSONArray> challengeVideosAloneBySkillArea = new HashMap<String, JSONArray>();
    public Map<String, Integer> instructionalVideoCountBySkillArea = new HashMap<String, Integer>();
    public Map<String, Integer> challengeVideoCountBySkillArea = new HashMap<String, Integer>();

    // What is playing
    public String currentSegment;
    public String currentVideo;

    // Where a link or push asked the app to start
    public String startPathMain = "";
    public String startPathId1 = "";
    public String startPathId2 = "";

    public ImageLoader imageLoader;

    public LornefenModelCache(Context context) {
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .memoryCache(new WeakMemoryCache())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
    }

    public void clearStartPathMain() {
        startPathMain = "";
    }

    public void clearStartPathId1() {
        startPathId1 = "";
    }

    public void clearStartPathId2() {
        startPathId2 = "";
    }
}
