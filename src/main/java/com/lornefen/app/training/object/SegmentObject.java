/*
 * Holds one training segment's text, media links, rep counts, challenge flag and shop link, filled
 * either from given values or by parsing a segment JSON object. The JSON constructor reads each
 * field inside its own try block, so a missing or malformed key is only logged through
 * LornefenLogger and leaves that field at its local default without aborting construction. The
 * image and video links are built from the segment's name key.
 */
package com.lornefen.app.training.object;

import com.lornefen.app.training.utils.MongoUtils;
import com.lornefen.app.training.utils.LornefenLogger;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Data Model Object for Segments in MongoDB
 */
public class SegmentObject implements Serializable {
    /**
     * Tag passed to LornefenLogger for every parse failure in this class.
     */
    private static final String TAG = "SegmentObject";

    public String segmentId;
    public String title;
    public String description;
    public String image;
    public String video;
    /**
     * Rep counts are kept as strings; the JSON constructor stores whatever text the JSON value
     * prints as.
     */
    public String repsCompleted;
    public String repsNeeded;
    public boolean isChallenge;
    /**
     * Neither constructor sets this, so it stays false unless assigned directly.
     */
    public boolean isChallengeWithoutAnInstructional = false;

    public String drillId;

    public boolean hasAChallengeListAttached =false;
    public String shopProductId;
    public String shopBtnText;

    /**
     * Raw list that neither constructor fills, so it stays null unless assigned directly.
     */
    public ArrayList challengeList = null;

    /**
     * Both constructors overwrite this default with their skillDrillAreaTitle argument.
     */
    public String skillDrillAreaTitle = "Uninitialized";

    public SegmentObject(String segmentId,
                         String title,
                         String description,
                         String image,
                         String video,
                         String repsCompleted,
                         String repsNeeded,
                         String skillDrillAreaTitle,
                         String drillId,
                         Boolean isChallenge) {
        this.segmentId = segmentId;
        this.title = title;
        this.description = description;
        this.image = image;
        this.video = video;
        this.repsCompleted = repsCompleted;
        this.repsNeeded = repsNeeded;
        this.skillDrillAreaTitle = skillDrillAreaTitle;
        this.drillId = drillId;
        // isChallenge is a boxed Boolean, so passing null throws NullPointerException when it is
        // unboxed here.
        this.isChallenge = isChallenge;
    }

    /**
     * Builds a segment from its JSON representation.
     *
     * @param skillDrillAreaTitle The title of the area that the skill drill is in
     * @param o Json Object describing the segment
     */
    public SegmentObject(String skillDrillAreaTitle, JSONObject o) {

        // An "_id" that is missing or malformed gives an empty id rather than an exception.
        final String segmentId =  MongoUtils.getMongoId(o);

        String title           = "";
        String description     = "";
        String name            = "";
        String repsCompleted   = "";
        String repsNeeded      = "";
        String drillId         = "";
        String shopBtnText     = "";
        String shopProductId   = "";
        Boolean isChallenge    =  false;

        try {
            // Converting through toString accepts either a nested object or a string holding JSON;
            // only the "en-US" entry is kept, e.g. {"title":{"en-US":"Dribbling"}} gives
            // "Dribbling".
            final  JSONObject jObjTitle = new JSONObject(o.get("title").toString());
            title = jObjTitle.get("en-US").toString();
        } catch (Exception e) {
            LornefenLogger.log(TAG, e.toString());
        }

        try {
            final JSONObject jObjTitle = new JSONObject(o.get("description").toString());
            description = jObjTitle.get("en-US").toString();
        } catch (Exception e) {
            LornefenLogger.log(TAG, e.toString());
        }

        try {
            // If "name" is missing it stays "", and the media links below end in "/.jpg" and
            // "/-manifest.mpd".
            name = o.getString("name");
        } catch (Exception e) {
            LornefenLogger.log(TAG, e.toString());
        }

        try {
            // Set before the check, so a null or absent "progress", or a progress object without
            // "reps", leaves the count at "0".
            repsCompleted = "0";
            if (o.isNull("progress") == false) {
                JSONObject jProgress = o.getJSONObject("progress");
                repsCompleted = jProgress.get("reps").toString();
            }
        } catch (Exception e) {
            LornefenLogger.log(TAG, e.toString());
        }

        try {
            repsNeeded = o.get("reps").toString();
        } catch (Exception e) {
            LornefenLogger.log(TAG, e.toString());
        }

        try {
            // getInt also accepts numeric strings; any value above zero marks a challenge, e.g. 1
            // gives true and 0 gives false.
            Integer is_challenge_val = o.getInt("is_challenge");
            isChallenge = (is_challenge_val > 0);
        } catch (Exception e) {
            LornefenLogger.log(TAG, e.toString());
        }

        try {
            // "additional" is optional; without it, or without either key, the shop fields stay
            // empty strings.
            if (o.has("additional")) {
                JSONObject additional = o.getJSONObject("additional");

                if (additional.has("product_id")) {
                    shopProductId = additional.get("product_id").toString();
                }

                if (additional.has("product_btn_text")) {
                    shopBtnText = additional.get("product_btn_text").toString();
                }
            }
        } catch (Exception e) {
            LornefenLogger.log(TAG, e.toString());
        }

        // Image and video locations are derived from the segment name
        final String image = "https://media-cdn.example/" + name + ".jpg";
        // For example, the name "wall-pass" yields "wall-pass.jpg" and "wall-pass-manifest.mpd"
        // under the same host.
        final String video = "https://media-cdn.example/" + name + "-manifest.mpd";

        this.segmentId         = segmentId;
        this.title             = title;
        this.description       = description;
        this.image             = image;
        this.video             = video;
        this.repsCompleted     = repsCompleted;
        this.repsNeeded        = repsNeeded;
        this.skillDrillAreaTitle = skillDrillAreaTitle;
        this.drillId           = drillId;
        this.isChallenge       = isChallenge;
        // The shop fields are set only by this constructor; the other one leaves them null.
        this.shopBtnText       = shopBtnText;
        this.shopProductId     = shopProductId;
    }
}
