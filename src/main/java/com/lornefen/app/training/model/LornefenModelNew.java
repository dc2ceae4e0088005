/*
 * Keeps one shared model that talks to the training backend over HTTP and stores every result in
 * the shared LornefenModelCache, reporting outcomes as named LornefenEvent posts on the default
 * EventBus. Start-up runs as a chain of callbacks: in-app products, then the watch allowance, then
 * (if saved credentials exist) skill areas, the me profile and the watch count, and finally the
 * central screen plus one drill request per skill area. Email login, registration and the Facebook
 * paths each fill uid and appolloToken in the cache and write them to the default
 * SharedPreferences, where isLoggedIn finds them on the next launch. Almost every later request
 * sends that uid and ticket pair, so one of these paths or isLoggedIn must have run first. The
 * static Context and Activity fields are read from callbacks long after the call that set them, so
 * the most recently supplied ones are used.
 */
package com.lornefen.app.training.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.kissmetrics.sdk.KISSmetricsAPI;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lornefen.app.training.CoachPlayerActivity;
import com.lornefen.app.training.LandingActivity;
import com.lornefen.app.training.ShopActivity;
import com.lornefen.app.training.LornefenCentralActivity;
import com.lornefen.app.training.utils.FacebookProfilePicture;
import com.lornefen.app.training.utils.MongoUtils;
import com.lornefen.app.training.utils.LornefenLogger;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import io.branch.referral.Branch;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton model. Each method issues an HTTP call and writes what it gets into mModelCache.
 * Results are reported as LornefenEvent names on EventBus rather than as return values.
 */
public class LornefenModelNew {
	private final static String TAG = "LornefenModelNew";

	/**
	 * Created on the first getInstance call and never replaced, so one cache lives for the whole
	 * process.
	 */
	private static LornefenModelNew _instance;
	/**
	 * Activity whose runOnUiThread carries the result events of the blocking Facebook flow in
	 * loginWithFacebook; it must be set through the setter before that flow reaches a result.
	 */
	private Activity regActivityForFBInteraction;

	/**
	 * Sent as the "platform" parameter by the Facebook registration paths and by
	 * userTrackVideoWatch, and passed as an extra to the coach/player screen.
	 */
	public final static String PLATFORM = "android";

	/**
	 * Values compared against mModelCache.startPathMain; in this class only the shop value
	 * triggers anything, in appStartPageRouter.
	 */
	public static final String START_PATH_MAIN_CHALLENGES = "challenges";
	public static final String START_PATH_MAIN_SKILLAREAS = "skillareas";
	public static final String START_PATH_MAIN_INSTRUCTIONS = "instructions";
	public static final String START_PATH_MAIN_SHOP = "shop";

	/**
	 * Static and overwritten by every getInstance call, so intents and preference reads in later
	 * callbacks use whichever Context was passed most recently.
	 */
	private static Context context;

	public void setRegActivityForFBInteraction(Activity activity) {
		regActivityForFBInteraction = activity;
	}

	/**
	 * Shared cache that all callbacks write into; its uid and appolloToken pair is read as the
	 * credentials of nearly every request below.
	 */
	public LornefenModelCache mModelCache;

	/*
	  -----------------------------------------------------
	  Core Model Methods
	 */

	private LornefenModelNew(Context ctxt) {
		// The cache is built with the Context of the first getInstance call only; later Contexts
		// do not rebuild it.
		mModelCache = new LornefenModelCache(ctxt);
	}

	public static LornefenModelNew getInstance(Context c) {
		if (_instance == null) {
			_instance = new LornefenModelNew(c);
		}
		// Assigned on every call, not just the first, so later callers replace the Context used by
		// pending callbacks.
		context = c;
		return _instance;
	}

	/**
	 * Raised by onAppStartStep1 so callers can see start-up has begun; nothing in this class
	 * lowers it.
	 */
	public boolean onAppStartStep1InProgress = false;

	/**
	 * First link of the start-up chain. It loads products, then the watch allowance, then, for a
	 * logged-in user, skill areas, the me profile, the watch count and finally the central
	 * activity with per-area drill loads. A failed products or allowance request doesn't stop
	 * the chain; each later link runs only when the previous response has status "success".
	 */
	public void onAppStartStep1() {
		onAppStartStep1InProgress = true;

		Gson gsonProducts = new Gson();
		String postUrlProduct = "https://api.trainer.example/api/v1/products/android/inapp/get";

		// The map is replaced before the request, so a failed or non-success response leaves it
		// empty instead of holding an earlier run's entries.
		mModelCache.products = new HashMap<String, String>();

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(postUrlProduct, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// If decoding fails the string stays empty, the JSON parse below throws, and the
				// empty JSONObject survives.
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				// An empty object as default means an unparsable body turns into "{}", Gson yields
				// an empty map, and String.valueOf(null) gives the status "null", which fails the
				// success check.
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				// Gson reads into a raw HashMap, so numbers come back as Double, nested objects as
				// LinkedTreeMap and arrays as ArrayList; later handlers cast to these types.
				Map<String, Object> retMapProduct = gsonProducts
						.fromJson(jsonObj.toString(), map.getClass());

				String status = String.valueOf(retMapProduct.get("status"));

				// Only a success status moves on to the allowance request; a reply with any other
				// status, or an unparsable body, ends the chain here without an event.
				if ( status.equalsIgnoreCase("success")) {
					try {
						// Each data entry is read as a string and sorted by a case-insensitive
						// substring; for entries "pro.Monthly" and "pro.yearly" the map gets
						// monthly to "pro.Monthly" and yearly to "pro.yearly".
						JSONArray jArray = jsonObj.getJSONArray("data");
						for (int i = 0; i < jArray.length(); i++) {
							String jArrayString = jArray.getString(i);

							// An entry containing both words lands under monthly, and a later
							// entry matching the same word overwrites an earlier one.
							if ( jArrayString.toLowerCase().contains("monthly") ) {

								mModelCache.products.put("monthly", jArrayString);

							} else if ( jArrayString.toLowerCase().contains("yearly")) {

								mModelCache.products.put("yearly", jArrayString);

							}
						}
					} catch (Exception ex) {
						// An exception stops the loop, but entries already put stay in the map and
						// the chain still continues below.
						LornefenLogger.log(TAG, "error in json array products");
					}

					// Start loading Number of Watches for subscription
					appStart1NumberOfWatches();
				}

			}

			// The products only feed the subscription offer, so a failed request leaves the map
			// empty and start-up goes on.
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {
				appStart1NumberOfWatches();
			}

		});

	}

	/**
	 * Fetches the number of videos a user may watch before subscribing, then either continues
	 * start-up or shows the landing screen.
	 */
	public void appStart1NumberOfWatches() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("https://api.trainer.example/api/v1/subscription/hit",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {
						String responseString = "";
						try {
							responseString = new String( response, "UTF-8" ) ;
						} catch (UnsupportedEncodingException e) {
							LornefenLogger.log(TAG, e.toString());
						}

						try {
							// The body is read as a bare integer: "5" gives 5, while "5.0", text
							// or an empty body throws and the allowance becomes 1.
							mModelCache.numberOfWatchesBeforeSubscription = Integer
									.parseInt(responseString);
						} catch (Exception e) {
							mModelCache.numberOfWatchesBeforeSubscription = 1;
						}

						// isLoggedIn also copies the saved uid and ticket into the cache, which
						// every following request in the chain reads, so this check must come
						// before appStart1GetSkillAreas.
						if (isLoggedIn()) {

							appStart1GetSkillAreas();

						} else {

							// Start the Landing Activity
							Intent intent = new Intent(context, LandingActivity.class);
							context.startActivity(intent);
						}

					}

					// A failed request is read like an unusable body: the allowance falls back to 1
					// and start-up goes on.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {
						onSuccess(statusCode, headers, new byte[0]);
					}

				});
	}

	/**
	 * Reports whether both a uid and a ticket are saved in the default preferences and, when they
	 * are, loads them into the cache; a null Context gives false without touching the cache.
	 */
	public boolean isLoggedIn() {
		boolean response = false;

		if (context == null) {
			LornefenLogger.log(TAG, "=== isLoggedIn has null context");
			return response;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		String uid = settings.getString("uid", "");
		String token = settings.getString("ticket", "");

		// Both values must be non-empty: a saved uid with no ticket gives false and leaves the
		// cache's uid and token as they were.
		if (!uid.isEmpty() && !token.isEmpty()) {
			mModelCache.uid = uid;
			mModelCache.appolloToken = token;
			response = true;
		}

		return response;
	}

	/**
	 * Loads the skill areas of one fixed sport and, on success, continues the chain with the me
	 * request.
	 */
	public void appStart1GetSkillAreas() {
		RequestParams params = new RequestParams();

		Gson gson = new Gson();

		String mainSportId = "52edb59656e0d43d9a9279d7";

		String postUrl = "https://api.trainer.example/api/v1/sport/" + mainSportId + "/skillareas"; // Post ID or Sport to find its skill areas

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();
				Map<String, Object> retMap = gson
						.fromJson(jsonObj.toString(), map.getClass());

				String status = String.valueOf(retMap.get("status"));
				if ( status.equalsIgnoreCase("success") ) {
					// The areas are kept twice: as Gson maps for
					// cacheSkillDrillAreaIconsAndStartCentralActivity and as the raw JSONObject
					// that appStart2Point1 walks again.
					mModelCache.skillareas = (ArrayList<LinkedTreeMap<String, Object>>) retMap.get("data");

					mModelCache.skillareasObj = jsonObj;

					// Chain: Get User Watches, then Start Central Activity...
					onAppStartStep2();
				}

			}
			// A failed request posts no event and the start-up chain stops here.
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
			}
		});
	}

	/**
	 * Loads the current user's profile with the cached credentials and, on success, continues with
	 * the watch count.
	 */
	public void onAppStartStep2() {
		Gson gsonGetMe = new Gson();
		RequestParams params = new RequestParams();
		// uid and appolloToken must already be in the cache, which isLoggedIn guarantees on this
		// path.
		params.put("id", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("lang", "en");
		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.trainer.example/api/v1/me", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();
				Map<String, Object> retMap = gsonGetMe
						.fromJson(jsonObj.toString(), map.getClass());

				String status = String.valueOf(retMap.get("status"));
				if ( status.equalsIgnoreCase("success") ) {
					// The profile is stored as a Gson map; has_subscription later reads its
					// "subscription" key.
					mModelCache.me = (Map<String, Object>) retMap.get("data");
					// A fresh list is set before filling, so a profile without an "image" array
					// leaves the list empty rather than holding older paths.
					mModelCache.userImages = new ArrayList<String>();

					try {
						// Each image entry must be an object with a "path"; the first entry
						// lacking one stops the loop, keeping the paths read before it.
						JSONArray jArray = jsonObj.getJSONObject("data").getJSONArray("image");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jArrayObj = jArray.getJSONObject(i);
							String imagePath = jArrayObj.getString("path");

							mModelCache.userImages.add(imagePath);

						}
					} catch (Exception ex) {
						LornefenLogger.log(TAG, "Get Me User Images Error");
					}

					// Start making the calls for watches etc....
					appStart2GetWatches();

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				EventBus.getDefault()
						.post(new LornefenEvent("GetMeFailure"));
			}
		});
	}

	/**
	 * Reads how many videos the user has watched and, on success, opens the central screen;
	 * RequestParams on a GET travel as the query string.
	 */
	public void appStart2GetWatches() {
		RequestParams params = new RequestParams();
		Gson gsonWatches = new Gson();
		params.put("id", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("lang", "en");

		AsyncHttpClient client = new AsyncHttpClient();
		client.get("https://api.trainer.example/api/v1/user/watches", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();
				Map<String, Object> retMap = gsonWatches.fromJson(jsonObj.toString(), map.getClass());
				String status = String.valueOf(retMap.get("status"));

				if (status.equalsIgnoreCase("success")) {

					// Gson turns the number into a Double, so data 3 arrives as 3.0, prints "3.0",
					// loses ".0" and parses as 3.
					mModelCache.currentNumWatchedVideos = Integer
							.parseInt(retMap.get("data").toString().replace(".0", ""));


					// 	Start Central Activity...
					appStart2Point1();
				} else {
					// A non-success status posts this failure, but a transport failure below posts
					// nothing and the chain simply stops.
					EventBus.getDefault().post(new LornefenEvent("onAppStartStep2Failure"));
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			}

		});


	}

	/**
	 * Same watch-count request as appStart2GetWatches outside the start-up chain; the flag only
	 * chooses which event names are posted.
	 */
	public void getWatches(final boolean chainToStartCentral) {
		// Start making the calls for watches etc....

		Gson gson = new Gson();
		// Here the uid goes under the segmentId query key and is concatenated into the URL, unlike
		// appStart2GetWatches, which sends it as id through RequestParams.
		String watchUrl = "https://api.trainer.example/api/v1/user/watches?segmentId=" + mModelCache.uid + "&ticket=" + mModelCache.appolloToken;

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(watchUrl, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();
				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(),
						map.getClass());
				String status = String.valueOf(retMap.get("status"));

				if (status.equalsIgnoreCase("success")) {

					mModelCache.currentNumWatchedVideos = Integer
							.parseInt(retMap.get("data").toString().replace(".0", ""));

					// This method starts nothing itself; the Chain event names let a subscriber
					// decide whether to continue into the central screen.
					if (chainToStartCentral) {
						EventBus.getDefault().post(
								new LornefenEvent("GetUserWatchesSuccessChain",
										retMap));
					} else {
						EventBus.getDefault().post(
								new LornefenEvent("GetUserWatchesSuccess", retMap));
					}

				} else {
					if (chainToStartCentral) {
						EventBus.getDefault().post(
								new LornefenEvent("GetUserWatchesFailureChain"));
					} else {
						EventBus.getDefault().post(
								new LornefenEvent("GetUserWatchesFailure"));
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				EventBus.getDefault().post(
						new LornefenEvent("GetUserWatchesFailure"));
			}

		});
	}

	/**
	 * Opens the central screen first and then starts one drill request per skill area, so drill
	 * results arrive as events after the screen is already up.
	 */
	private void appStart2Point1() {

		// Start the Central Activity
		LornefenLogger.log(TAG, " - start LornefenCentralActivity");

		Intent intent = new Intent(context, LornefenCentralActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets Android start the activity even when the stored Context is
		// not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);


		// Go and get the skill areas as well per drill
		JSONArray jArray = new JSONArray(); // to be retrieved from global variable
		try {
			// Reads the raw skill area JSON saved by appStart1GetSkillAreas; if it is missing, the
			// array stays empty and no drill requests are made.
			jArray = mModelCache.skillareasObj.getJSONArray("data");
		} catch (Exception ex) {
			LornefenLogger.log(TAG, "Exception processing skill areas json: " + ex.toString());
		}

		mModelCache.skillAreaLoadCount = 0;

		for (int x = 0; x < jArray.length(); x++) {
			JSONObject currentJsonObj = new JSONObject();
			try {
				// A non-object entry leaves an empty object, which is still passed to
				// MongoUtils.getMongoId.
				currentJsonObj = jArray.getJSONObject(x);
			} catch (Exception ex) {
				LornefenLogger.log(TAG, "Exception processing skill areas json: " + ex.toString());
			}

			String currentSkillAreaId = MongoUtils.getMongoId(currentJsonObj);
			// The requests run in parallel and may finish in any order; each reports back with its
			// own area id.
			getDrillsForSkillArea(currentSkillAreaId);

			// Set on every pass, so after the loop it holds the id of the last area: for areas A,
			// B and C it ends as C, while all three requests are in flight.
			mModelCache.currentSkillAreaId = currentSkillAreaId;
		}
	}

	/**
	 * Opens the shop when start-up was asked to land there; startPathMain must be non-null because
	 * it is compared directly.
	 */
	public void appStartPageRouter() {
		if (mModelCache.startPathMain.equalsIgnoreCase(START_PATH_MAIN_SHOP)) {

			// Start the ShopActivity
			Intent intent = new Intent(context, ShopActivity.class);
			context.startActivity(intent);

			// Clearing the path after starting the shop keeps a second call from opening it again.
			mModelCache.clearStartPathMain();
		}

	}

	/**
	 * Loads the drills of one skill area, splits them into instructional and challenge lists in
	 * the cache, and posts the area id when done.
	 */
	public void getDrillsForSkillArea(final String currentSkillAreaIdToGet) {
		final String postUrl = "https://api.trainer.example/api/v1/me/segments/" + currentSkillAreaIdToGet;

		RequestParams params = new RequestParams();
		params.put("id", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				// The "undefined" default makes a body without a readable status fail the success
				// check below.
				String mapStatusString = "undefined";
				JSONArray jsonResponseDataArray = new JSONArray();

				try {
					JSONObject jsonResponseObj = new JSONObject(responseString);
					mapStatusString = jsonResponseObj.get("status").toString();
					// If the status reads "success" but data is not an array, the status is
					// already set, so the area is stored with an empty array and counts of 0 and
					// 0.
					jsonResponseDataArray = jsonResponseObj.getJSONArray("data");
				} catch (JSONException ex) {
					LornefenLogger.log(TAG, "Problem parsing drills for skill area response:\n" + ex.toString());
				}

				if (mapStatusString.equalsIgnoreCase("success")) {

					TwoIntegers counts = countInstructionalAndChallengeVideos(
							currentSkillAreaIdToGet, jsonResponseDataArray);

					// Counts are keyed by area id, so a repeated request for the same area
					// overwrites the earlier numbers.
					mModelCache.instructionalVideoCountBySkillArea.put( currentSkillAreaIdToGet, counts.instructionalVideoCount );
					mModelCache.challengeVideoCountBySkillArea.put( currentSkillAreaIdToGet, counts.challengeVideoCount);

					// The event carries the area id so a subscriber can tell which of the parallel
					// requests in appStart2Point1 finished.
					EventBus.getDefault().post(
							new LornefenEvent("skillAreaDrillsProcessedSuccess", currentSkillAreaIdToGet));
				}

			}
			// A failed request posts nothing, so subscribers never hear about that area.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			}
		});

	}

	/**
	 * Stores the full drill array for the area, splits it by is_challenge into two arrays in the
	 * cache, and returns how many landed in each.
	 */
	private TwoIntegers countInstructionalAndChallengeVideos(String skillArea,
															 JSONArray skillAndDrillsArray) {

		// The full array is stored before splitting, so it is kept even for entries that fail to
		// parse below.
		mModelCache.instructionalAndChallengeVideosBySkillArea.put(skillArea, skillAndDrillsArray);

		TwoIntegers countingResult = new TwoIntegers();

		JSONArray instructionalVideosArray = new JSONArray();
		JSONArray challengeVideosArray = new JSONArray();

		// Process items in skillAndDrillsArray and identify which ones
		// are either instructional or challenges
		// and also count up videos
		for (int x = 0; x < skillAndDrillsArray.length(); x++) {

			// A non-object entry stays an empty object, has no is_challenge, and so is counted and
			// stored as instructional.
			JSONObject jArrayObj = new JSONObject();
			try {
				jArrayObj = skillAndDrillsArray.getJSONObject(x);
			} catch (Exception ex) {
				LornefenLogger.log(TAG, "countInstructionalAndChallengeVideos, failed to iterate array");
				LornefenLogger.log(TAG, ex.toString());
			}

			Integer is_challenge_val;
			boolean isAChallenge = false;
			try {
				// getInt also accepts a numeric string; any value above 0 marks a challenge, while
				// 0, a negative number, a missing key or a non-numeric value leaves the entry
				// instructional.
				is_challenge_val = jArrayObj.getInt("is_challenge");
				if (is_challenge_val > 0) {
					isAChallenge = true;
				} else {
					isAChallenge = false;
				}
			} catch (Exception ex) {
				Log.d(TAG, "<><><> failed to get - challenge");
				LornefenLogger.log(TAG, ex.toString());
			}

			if (isAChallenge) {

				// For entries with is_challenge 1, 0 and none, the result is one challenge and two
				// instructional videos.
				countingResult.challengeVideoCount += 1;

				challengeVideosArray.put(jArrayObj);

			} else {

				countingResult.instructionalVideoCount += 1;

				instructionalVideosArray.put(jArrayObj);

			}

		}

		// Both split arrays replace whatever an earlier request stored for the same area.
		mModelCache.instructionalVideosAloneBySkillArea.put(skillArea, instructionalVideosArray);
		mModelCache.challengeVideosAloneBySkillArea.put(skillArea, challengeVideosArray);

		// all done now
		countingResult.allDoneNow = true;
		return countingResult;
	}

	/**
	 * Only preloads each skill area's icon through ImageLoader; it starts no activity.
	 */
	public void cacheSkillDrillAreaIconsAndStartCentralActivity() {
		// we also iterate the array of skill areas and get the image
		String skillIconUrl;
		String sectionSportIdName;
		String sectionSportIdValueOid;

		// mModelCache.skillareas must already be set, which needs a successful
		// appStart1GetSkillAreas.
		for (int x = 0; x < mModelCache.skillareas.size(); x++) {
			LinkedTreeMap<String, Object> currentObj = mModelCache.skillareas
					.get(x);
			try {

				// The name and _id values are Gson maps; their text is parsed back into
				// JSONObjects to read the en-US name and the $oid, and any failure skips only this
				// area's icon.
				sectionSportIdName = new JSONObject(currentObj.get("name").toString()).getString("en-US");
				sectionSportIdValueOid = new JSONObject(currentObj.get("_id").toString()).get("$oid").toString();


				// The icon URL is built from the id alone: an $oid of abc gives .../icons/abc.png.
				skillIconUrl = "https://cdn.trainer.example/icons/" + sectionSportIdValueOid + ".png";

				String mImageUrl = skillIconUrl;

				if (!TextUtils.isEmpty(mImageUrl)) {
					// The listener ignores the bitmap, so the only effect is whatever ImageLoader
					// keeps from the load.
					ImageLoader.getInstance().loadImage(mImageUrl, (new SimpleImageLoadingListener() {


						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						}
					}));
				}

			} catch (Exception e1) {
				LornefenLogger.log(TAG , e1.toString());
			}

		}



	}

	/**
	 * Fetches one drill's details and posts them as InstructionalHasChallenges without checking
	 * the status, so subscribers must inspect the payload themselves.
	 */
	public void getChallengesForDrillId(final String theIdInQuestion) {

		// call to get some metadata about a specific drill

		Gson gson = new Gson();


		String postUrl = "https://api.trainer.example/api/v1/me/drill/" + theIdInQuestion;


		RequestParams params = new RequestParams();
		params.put("id", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("lang", "en");

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				JSONObject jsonResponseDataObject = new JSONObject();
				try {
					JSONObject jsonResponseObj = new JSONObject(responseString);
					// If the body is unparsable or data is not an object, the event carries an
					// empty JSONObject.
					jsonResponseDataObject = jsonResponseObj.getJSONObject("data");
				} catch (JSONException ex) {
					LornefenLogger.log(TAG, "Problem parsing drills for skill area response:\n" + ex.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();
				// Unlike the other handlers, Gson reads the raw body here, so an empty body gives
				// a null map in the event.
				Map<String, Object> retMap = gson
						.fromJson(responseString, map.getClass());

				EventBus.getDefault().post(
						new LornefenEvent("InstructionalHasChallenges",
								retMap, jsonResponseDataObject));
			}

			// A failed request posts nothing.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

			}
		});

	}

	/**
	 * Clears the saved session and signs out of Branch, Facebook and KISSmetrics; it always
	 * returns true.
	 */
	public boolean logout() {
		// With no Context, the preferences and Branch are skipped, but the watch count, Facebook
		// and KISSmetrics steps below still run.
		if (context == null) {
			LornefenLogger.log(TAG, "=== logout() has null context");
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			// clear() removes every key in the default preferences, including fbAccessToken, so
			// isLoggedIn returns false afterwards.
			editor.clear();
			// commit writes synchronously, so the cleared state is stored before the method
			// returns.
			editor.commit();

			Branch.getInstance(context).logout();
		}
		// Only the watch count is reset in the cache; the uid, ticket and me map held there are
		// left as they are.
		mModelCache.currentNumWatchedVideos = 0;

		// Logout from Facebook if applicable
		LoginManager.getInstance().logOut();

		// Clear KiSSMetrics identity
		KISSmetricsAPI.sharedAPI().clearIdentity();

		return true;
	}

	/**
	 * Reports a subscription when the profile's "subscription" value prints as a non-empty string.
	 */
	public boolean has_subscription() {
		String response = "has_subscription";

		// Does this user have a subscription?

		try {
			// An empty string gives false; a value such as 0.0 prints as "0.0" and gives true; if
			// me is null or the key is absent, the exception keeps the non-empty default, which
			// gives true.
			response = mModelCache.me.get("subscription").toString();
		} catch (Exception e) {
		}

		// if response length is more than zero, this user has a subscription.
		return (response.length() > 0) ? true : false;
	}

	public void getAdTag() {
		mModelCache.noopCaught = true;
		// Cleared before the request so a failed request leaves no URL from an earlier call.
		mModelCache.adTagUrl = null;

		AsyncHttpClient client = new AsyncHttpClient();
		client.get("https://api.trainer.example/api/v1/ad/tag",
				new AsyncHttpResponseHandler() {

					// Called just before a request is started
					@Override
					public void onStart() {
						super.onStart();

						mModelCache.noopCaught = false;
					}

					// Called in all cases when the request is finished, after
					// both on success or onFailure
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] response) {

						String responseString = "";
						try {
							responseString = new String( response, "UTF-8" ) ;
						} catch (UnsupportedEncodingException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							// The body itself is taken as the ad tag URL; anything shorter than
							// three characters, such as an empty body, is stored as null, and
							// GetAdTagSuccess is still posted.
							mModelCache.adTagUrl = responseString;

							if (mModelCache.adTagUrl.length() < 3) {
								mModelCache.adTagUrl = null;
							}
						} catch (Exception e) {
							mModelCache.adTagUrl = null;
						}

						EventBus.getDefault().post(
								new LornefenEvent("GetAdTagSuccess"));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] errorResponse, Throwable e) {

						// A transport failure leaves adTagUrl null and posts GetAdTagError.
						EventBus.getDefault().post(
								new LornefenEvent("GetAdTagError"));

					}

					// Called when the request is canceled
					@Override
					public void onCancel() {

						super.onCancel();

					}

				});

		if (mModelCache.noopCaught == true) {
			EventBus.getDefault().post(new LornefenEvent("GetAdTagNoOp"));
		}

	}

	/**
	 * Signs in with email and password; on success it fills the session and profile in the cache,
	 * saves uid and ticket, and posts UserLoggedInSuccess.
	 */
	public void login(String email, String password) {
		Gson gson = new Gson();

		String postUrl = "https://api.trainer.example/api/v1/login";

		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();


				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(),
						map.getClass());

				String mapStatus = String.valueOf(retMap.get("status"));
				String mapData = String.valueOf(retMap.get("data"));

				// Each field has its own try, so a missing ticket keeps the cache's previous
				// appolloToken while uid and email are still updated, and that previous value is
				// what gets saved.
				if (mapStatus.equalsIgnoreCase("success")) {
					// unpackage user, store token, post broadcast
					try {
						mModelCache.uid = MongoUtils.getMongoId(jsonObj.getJSONObject("data"));
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}
					try {
						mModelCache.appolloToken = jsonObj.getJSONObject("data")
								.get("ticket").toString();
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}
					try {
						mModelCache.user_email = jsonObj.getJSONObject("data")
								.get("email").toString();
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}

					// The whole data object becomes the me profile, the same shape onAppStartStep2
					// and getMe store.
					mModelCache.me = (Map<String, Object>) retMap.get("data");

					mModelCache.userImages = new ArrayList<String>();
					try {
						JSONObject jObj = jsonObj.getJSONObject("data");
						JSONArray jArray = jObj.getJSONArray("image");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jArrayObj = jArray.getJSONObject(i);
							String imagePath = jArrayObj.getString("path");

							mModelCache.userImages.add(imagePath);
						}
					} catch (Exception ex) {
						LornefenLogger.log(TAG, "User images could not be retrieved");
					}

					// Saving uid and ticket here is what lets isLoggedIn skip the login screen on
					// the next start.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("uid", mModelCache.uid);
					editor.putString("ticket", mModelCache.appolloToken);
					// commit writes synchronously, so the session is stored before
					// UserLoggedInSuccess is posted.
					editor.commit();

					mModelCache.user_email_hack = mModelCache.user_email;

					EventBus.getDefault().post(
							new LornefenEvent("UserLoggedInSuccess"));
				} else {
					LornefenLogger.log(TAG, "UserLoggedInFailure");
					// On a non-success status the server's data text is logged, but the event
					// carries no detail.
					LornefenLogger.log(TAG, mapData);

					EventBus.getDefault().post(
							new LornefenEvent("UserLoggedInFailure"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {


				LornefenLogger.log(TAG,
						"Login Error: " + String.valueOf(statusCode));

				// A transport failure posts the same event as a rejected login, so subscribers
				// cannot tell them apart.
				EventBus.getDefault().post(new LornefenEvent("UserLoggedInFailure"));

			}

		});
	}

	/**
	 * Reads the Facebook profile for the given token, keeps its fields in the cache, and passes
	 * the email to checkEmailExists to choose between login and sign-up.
	 */
	public void facebookGetUserInfo(AccessToken accessToken) {


		// The token is stored before the Graph request so checkEmailExists and facebookLogin can
		// send it later.
		mModelCache.fbAccessToken = accessToken.getToken();

		GraphRequest request = GraphRequest.newMeRequest(
				accessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted( JSONObject object, GraphResponse response) {
						LornefenLogger.log(TAG, object.toString());

						String facebook_id = null;
						try {
							facebook_id = object.getString("id");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						String first_name = null;
						try {
							first_name = object.getString("first_name");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						String last_name = null;
						try {
							last_name = object.getString("last_name");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						String email = null;
						try {
							email = object.getString("email");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						String birthday = null;
						try {
							birthday = object.getString("birthday");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						String gender = null;
						try {
							gender = object.getString("gender");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						// A profile without a timezone keeps 0 here.
						int timezone = 0;
						try {
							timezone = object.getInt("timezone");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}

						// save information so it can be used later
						mModelCache.facebookUserID = facebook_id;
						mModelCache.facebookFirstName = first_name;
						mModelCache.facebookLastName = last_name;
						mModelCache.facebookEmail = email;
						mModelCache.facebookBirthday = birthday;
						mModelCache.facebookGender = gender;
						mModelCache.facebookTimezone = timezone;

						// Without an email the flow stops after logging; no event is posted and no
						// screen is opened.
						if (email != null) {

							checkEmailExists(email);

						} else {
							LornefenLogger.log(TAG, "null email");
						}

					}
				});

		// Only these fields are requested; one the user did not grant is absent from the reply,
		// and its try above leaves null.
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id, first_name, last_name, email, birthday, gender, timezone");
		request.setParameters(parameters);
		request.executeAsync();
	}


	/**
	 * Asks the backend whether the email is registered: if so, it logs in with Facebook, otherwise
	 * it opens the coach/player screen with the Facebook fields as extras.
	 */
	public void checkEmailExists(String email) {

		Gson gson = new Gson();

		String postUrl = "https://api.trainer.example/api/v1/register/exists";

		RequestParams params = new RequestParams();
		params.put("email", email);

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}


				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMapProduct = gson.fromJson(responseString, map.getClass());

				// Gson returns numbers as Double, so "exists": 1 arrives as 1.0 and casts to 1,
				// which leads to facebookLogin; 0.0 becomes 0 and leads to the coach/player
				// screen.
				int exists = (int) (double) retMapProduct.get("exists");


				LornefenLogger.log(TAG, "exists: " + exists);

				if ( exists == 1 ) {
					// This email exists, therefore we are going to login user with facebook

					facebookLogin();

				} else {
					// We are going to send user to next page on Coach/Player Selection page

					Intent intent = new Intent(context, CoachPlayerActivity.class);
					// FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity Context, as
					// in appStart2Point1.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					intent.putExtra("facebook_id", mModelCache.facebookUserID);
					intent.putExtra("access_token", mModelCache.fbAccessToken);
					intent.putExtra("email", mModelCache.facebookEmail);
					intent.putExtra("birthday", mModelCache.facebookBirthday);
					intent.putExtra("first_name", mModelCache.facebookFirstName);
					intent.putExtra("last_name", mModelCache.facebookLastName);
					// The username joins the names with a plus: first name X and last name Y give
					// "X+Y", the same form facebookRegistration sends.
					intent.putExtra("username", mModelCache.facebookFirstName + "+" + mModelCache.facebookLastName);
					intent.putExtra("gender", mModelCache.facebookGender);
					intent.putExtra("timezone", mModelCache.facebookTimezone);
					intent.putExtra("platform", PLATFORM);

					context.startActivity(intent);
				}

			}
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
			}
		});

	}

	/**
	 * Signs in with the cached Facebook id and token; on success it fills the session like login
	 * does and posts the success event shared with registration.
	 */
	public void facebookLogin() {
		LornefenLogger.log(TAG, "facebookLogin");

		Gson gson = new Gson();
		String postUrl = "https://api.trainer.example/api/v1/login-facebook";

		RequestParams params = new RequestParams();
		params.put("facebook_id", mModelCache.facebookUserID);
		params.put("user_token", mModelCache.fbAccessToken);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(), map.getClass());

				String status = String.valueOf(retMap.get("status"));

				if ( status.equalsIgnoreCase("success")) {
					LornefenLogger.log(TAG, "facebookLogin success");

					// If data is missing, an empty object goes to MongoUtils.getMongoId and the
					// field reads below fail one by one.
					JSONObject jObjData = new JSONObject();
					try {
						jObjData = jsonObj.getJSONObject("data");
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}


					mModelCache.uid = MongoUtils.getMongoId(jObjData);
					try {
						mModelCache.appolloToken = jObjData.get("ticket").toString();
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}
					try {
						mModelCache.user_email = jObjData.get("email").toString();
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("uid", mModelCache.uid);
					editor.putString("ticket", mModelCache.appolloToken);
					// Unlike login, the Facebook token is saved as well.
					editor.putString("fbAccessToken", mModelCache.fbAccessToken);
					editor.commit();

					mModelCache.me = (Map<String, Object>) retMap.get("data");

					mModelCache.userImages = new ArrayList<String>();
					try {
						JSONArray jArray = jObjData.getJSONArray("image");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jArrayObj = jArray.getJSONObject(i);
							String imagePath = jArrayObj.getString("path");

							mModelCache.userImages.add(imagePath);
						}
					} catch (Exception ex) {
						LornefenLogger.log(TAG, "Login with Facebook User Images not Received");
					}

					// The same event name as facebookRegistration uses, so one subscriber handles
					// both paths.
					EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginSuccess"));

				} else {
					LornefenLogger.log(TAG, "FB Login non success: " + retMap.get("data"));
					EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				LornefenLogger.log(TAG, "FB Login Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
			}

		});
	}

	/**
	 * Registers a Facebook user from the fields facebookGetUserInfo cached, plus the coach choice,
	 * then fills and saves the session like facebookLogin.
	 */
	public void facebookRegistration() {
		LornefenLogger.log(TAG, "facebookReg");

		Gson gson = new Gson();
		String postUrl = "https://api.trainer.example/api/v1/register-facebook";

		RequestParams params = new RequestParams();
		params.put("facebook_id", mModelCache.facebookUserID);
		params.put("access_token", mModelCache.fbAccessToken);
		params.put("email", mModelCache.facebookEmail);
		params.put("birthday", mModelCache.facebookBirthday);
		params.put("first_name", mModelCache.facebookFirstName);
		params.put("last_name", mModelCache.facebookLastName);
		params.put("username", mModelCache.facebookFirstName + "+" + mModelCache.facebookLastName);
		params.put("gender", mModelCache.facebookGender);
		// The timezone is sent as the int read from Graph, 0 when it was absent.
		params.put("timezone", mModelCache.facebookTimezone);
		params.put("platform", PLATFORM);
		// The isCoach flag goes out as the text "1" or "0".
		String is_coach = "0";
		if ( mModelCache.isCoach ) {
			is_coach = "1";
		}
		params.put("is_coach", is_coach);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(), map.getClass());

				String status = String.valueOf(retMap.get("status"));

				if (status.equalsIgnoreCase("success")) {
					LornefenLogger.log(TAG, "facebookReg success");

					// The tracking event is posted before uid and ticket are stored below, so its
					// subscribers cannot rely on the new session yet.
					EventBus.getDefault().post(new LornefenEvent("FacebookUserRegisterTrack"));


					JSONObject jObjData = new JSONObject();
					try {
						jObjData = jsonObj.getJSONObject("data");
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}


					mModelCache.uid = MongoUtils.getMongoId(jObjData);
					try {
						mModelCache.appolloToken = jObjData.get("ticket").toString();
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}
					try {
						mModelCache.user_email = jObjData.get("email").toString();
					} catch (JSONException e) {
						LornefenLogger.log(TAG, e.toString());
					}

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();

					editor.putString("uid", mModelCache.uid);
					editor.putString("ticket", mModelCache.appolloToken);
					editor.putString("fbAccessToken", mModelCache.fbAccessToken);
					editor.commit();

					mModelCache.me = (Map<String, Object>) retMap.get("data");

					mModelCache.userImages = new ArrayList<String>();
					try {
						JSONArray jArray = jObjData.getJSONArray("image");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jArrayObj = jArray.getJSONObject(i);
							String imagePath = jArrayObj.getString("path");

							mModelCache.userImages.add(imagePath);
						}
					} catch (Exception ex) {
						LornefenLogger.log(TAG, "Reg with Facebook User Images error");
					}

					EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginSuccess"));

				} else {
					LornefenLogger.log(TAG, "FB Reg non success: " + retMap.get("data"));
					EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				LornefenLogger.log(TAG, "FB Reg Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
			}

		});
	}

	/**
	 * Runs the whole Facebook sign-in on a new thread with blocking clients: Graph me, then
	 * register-facebook, then login-facebook, with events posted through
	 * regActivityForFBInteraction's UI thread.
	 */
	@Deprecated
	public void loginWithFacebook(final String aToken) {
		LornefenLogger.log(TAG, ">>---> loginWithFacebook");

		// The token travels in the query string of the Graph request.
		final String facebookUrl = "https://graph.facebook.com/me?access_token=" + aToken;

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				LornefenLogger.log("LOGIN WITH FACEBOOK", "https://graph.facebook.com/me");
				// SyncHttpClient runs the request and its handler on the calling thread, so the
				// nested requests below run one after another on this worker thread.
				SyncHttpClient syncClient = new SyncHttpClient();


				syncClient.get(facebookUrl, new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						LornefenLogger
								.log(TAG,
										" FB LOGIN - onSuccess Response = " + response.toString());


						try {
							mModelCache.fbUsername = response.getString("name");
						} catch (JSONException ex) {
							LornefenLogger.log(TAG, "onSuccess JSONException = " + ex.toString());
						}

						mModelCache.fbAccessToken = aToken;

						// Facebook Stuff
						String facebookID = null;
						String email = null;
						String birthday = null;
						String first_name = null;
						String last_name = null;
						String username = null;
						String gender = null;
						// Here the timezone is kept as a string, unlike the int read in
						// facebookGetUserInfo.
						String timezone = null;

						try {
							facebookID = response.getString("id");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							email = response.getString("email");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							birthday= response.getString("birthday");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							first_name = response.getString("first_name");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							last_name = response.getString("last_name");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							username = response.getString("name");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							gender = response.getString("gender");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}
						try {
							timezone = response.getString("timezone");
						} catch (JSONException e) {
							LornefenLogger.log(TAG, e.toString());
						}

						// Lornefen Stuff
						RequestParams params = new RequestParams();
						params.put("facebook_id", facebookID);
						params.put("access_token", mModelCache.fbAccessToken);
						params.put("email", email);
						params.put("birthday", birthday);
						params.put("first_name", first_name);
						params.put("last_name", last_name);
						params.put("username", username);
						params.put("gender", gender);
						params.put("timezone", timezone);
						params.put("platform", PLATFORM);

						// Stored before registering because both login requests below read the id
						// from the cache.
						mModelCache.facebookUserID = facebookID;

						SyncHttpClient syncFBClient = new SyncHttpClient();
						syncFBClient.post("https://api.trainer.example/api/v1/register-facebook",
								params, new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
												  Header[] headers, JSONObject response) {
								LornefenLogger
										.log(TAG,
												"A-FB REGIS - onSuccess statusCode = "
														+ statusCode);
								String status = null;
								try {
									status = response.getString("status");
								} catch (JSONException e2) {
									LornefenLogger.log("Lornefen Model - Facebook Register", e2.toString());
								}
								// A failure whose data contains "already exists" logs in and
								// returns; a failure with other data falls through to the profile
								// picture and the login request further down, as a successful
								// registration does.
								if ( status.equalsIgnoreCase("failure") ) {

									String dataDeGroove = null;
									try {
										dataDeGroove = response.getString("data");
									} catch (JSONException e2) {
										LornefenLogger.log("Lornefen Model - Facebook Register", e2.toString());
									}
									if ( dataDeGroove.contains("already exists") ) {

										LornefenLogger.log(TAG, "dataDeGroove.contains(\"already exists\"");
										// User exists (most likely) as facebook user already, so log in instead

										// Lornefen Stuff
										RequestParams params = new RequestParams();
										params.put("facebook_id", mModelCache.facebookUserID);
										params.put("user_token", mModelCache.fbAccessToken);
										params.put("lang", "en");
										Log.d(TAG, ">> Params for facebook_id = " + mModelCache.facebookUserID);
										Log.d(TAG, ">> And Url= " + "https://api.trainer.example/api/v1/login-facebook");

										SyncHttpClient syncFBLoginClient = new SyncHttpClient();
										syncFBLoginClient.post("https://api.trainer.example/api/v1/login-facebook", params, new JsonHttpResponseHandler() {

											@Override
											public void onStart() {
											}

											@Override
											public void onSuccess(int statusCode,
																  Header[] headers, JSONObject response) {
												LornefenLogger
														.log(TAG,
																"A-FB LOGIN (Reg-) - onSuccess statusCode = "
																		+ statusCode);
												String status = null;
												try {
													status = response.getString("status");
												} catch (JSONException e) {
													LornefenLogger.log(TAG, e.toString());
												}
												if ( status.equalsIgnoreCase("success") ) {

													Map<String, Object> map = new HashMap<String, Object>();
													Gson gson = new Gson();

													// The Gson copy of the reply supplies the me map
													// below, while the JSONObject supplies the session
													// fields.
													Map<String, Object> retMap = gson.fromJson(
															response.toString(), map.getClass());


													try {
														mModelCache.uid = MongoUtils.getMongoId(response.getJSONObject("data"));
													} catch (JSONException ex) {
														LornefenLogger.log(getClass().getSimpleName(), ex.toString());
													}
													try {
														mModelCache.appolloToken = response.getJSONObject(
																"data").get("ticket").toString();
													} catch (JSONException ex) {
														LornefenLogger.log(getClass().getSimpleName(), ex.toString());
													}
													try {
														mModelCache.user_email = response.getJSONObject("data")
																.get("email").toString();
													} catch (JSONException ex) {
														LornefenLogger.log(getClass().getSimpleName(), ex.toString());
													}

													SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
													SharedPreferences.Editor editor = settings.edit();

													editor.putString("uid", mModelCache.uid);
													editor.putString("ticket", mModelCache.appolloToken);
													editor.putString("fbAccessToken",mModelCache.fbAccessToken);
													editor.commit();

													// User data...
													mModelCache.me = (Map<String, Object>) retMap.get("data");

													mModelCache.userImages = new ArrayList<String>();
													try {
														JSONArray jArray = response.getJSONObject("data").getJSONArray("image");

														for (int i = 0; i < jArray.length(); i++) {
															JSONObject jArrayObj = jArray.getJSONObject(i);
															LornefenLogger.log("JSON ARRAY", "json (" + i + ") = " + jArrayObj.toString());
															String imagePath = jArrayObj.getString("path");

															mModelCache.userImages.add(imagePath);
														}
													} catch (Exception ex) {
														LornefenLogger.log(TAG, "Login with Facebook User Images not Received");
													}


													// End user data

													// get the facebook profile image
													try {
														// The returned Bitmap goes into a local that is not
														// used further.
														Bitmap facebookProfileBitMapTemp = new FacebookProfilePicture().execute(mModelCache.facebookUserID).get();
													} catch (Exception ex) {
														LornefenLogger.log("Register", ex.toString());
													}

													// Posting through runOnUiThread moves the event from
													// the worker thread to the main thread;
													// regActivityForFBInteraction must be non-null by
													// now.
													regActivityForFBInteraction.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginSuccess"));
														}
													});

												} else {

													regActivityForFBInteraction.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
														}
													});

												}
											}

											@Override
											public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {



												regActivityForFBInteraction.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
													}
												});
											}
										});
										// Signed in above, so the login after this branch is not sent again.
										return;
									}
								} else {

									// A successful registration only fills the cache here; the
									// login request below is what saves the session to
									// preferences.
									regActivityForFBInteraction.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											EventBus.getDefault().post(new LornefenEvent("FacebookUserRegisterTrack"));
										}
									});

									try {
										mModelCache.uid = MongoUtils.getMongoId(response.getJSONObject("data"));
									} catch (JSONException ex) {
										LornefenLogger.log(getClass().getSimpleName(), ex.toString());
									}
									try {
										mModelCache.appolloToken = response.getJSONObject(
												"data").get("ticket").toString();
									} catch (JSONException ex) {
										LornefenLogger.log(getClass().getSimpleName(), ex.toString());
									}
									try {
										mModelCache.user_email = response.getJSONObject("data")
												.get("email").toString();
									} catch (JSONException ex) {
										LornefenLogger.log(getClass().getSimpleName(), ex.toString());
									}

								}

								// get the facebook profile image
								try {
									Bitmap facebookProfileBitMapTemp = new FacebookProfilePicture().execute(mModelCache.facebookUserID).get();
								} catch (Exception ex) {
									LornefenLogger.log("Register", ex.toString());
								}

								// Lornefen Stuff
								RequestParams params = new RequestParams();
								params.put("facebook_id", mModelCache.facebookUserID);
								params.put("user_token", mModelCache.fbAccessToken);
								params.put("lang", "en");
								Log.d(TAG, ">> Params for facebook_id = " + mModelCache.facebookUserID);
								Log.d(TAG, ">> And Url= " + "https://api.trainer.example/api/v1/login-facebook");

								SyncHttpClient syncFBLoginClient = new SyncHttpClient();
								syncFBLoginClient.post("https://api.trainer.example/api/v1/login-facebook", params, new JsonHttpResponseHandler() {

									@Override
									public void onStart() {
									}

									@Override
									public void onSuccess(int statusCode,
														  Header[] headers, JSONObject response) {
										LornefenLogger
												.log(TAG,
														"A-FB LOGIN (Reg+) - onSuccess statusCode = "
																+ statusCode);
										String status = null;
										try {
											status = response.getString("status");
										} catch (JSONException e) {
											LornefenLogger.log(TAG, e.toString());
										}
										if ( status.equalsIgnoreCase("success") ) {

											Map<String, Object> map = new HashMap<String, Object>();
											Gson gson = new Gson();

											Map<String, Object> retMap = gson.fromJson(
													response.toString(), map.getClass());


											try {
												mModelCache.uid = MongoUtils.getMongoId(response.getJSONObject("data"));
											} catch (JSONException ex) {
												LornefenLogger.log(getClass().getSimpleName(), ex.toString());
											}
											try {
												mModelCache.appolloToken = response.getJSONObject(
														"data").get("ticket").toString();
											} catch (JSONException ex) {
												LornefenLogger.log(getClass().getSimpleName(), ex.toString());
											}
											try {
												mModelCache.user_email = response.getJSONObject("data")
														.get("email").toString();
											} catch (JSONException ex) {
												LornefenLogger.log(getClass().getSimpleName(), ex.toString());
											}

											SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
											SharedPreferences.Editor editor = settings.edit();

											// As in facebookLogin, the Facebook token is saved
											// alongside uid and ticket.
											editor.putString("uid", mModelCache.uid);
											editor.putString("ticket", mModelCache.appolloToken);
											editor.putString("fbAccessToken",mModelCache.fbAccessToken);
											editor.commit();

											// User data...
											mModelCache.me = (Map<String, Object>) retMap.get("data");

											mModelCache.userImages = new ArrayList<String>();
											try {
												JSONArray jArray = response.getJSONObject("data").getJSONArray("image");

												for (int i = 0; i < jArray.length(); i++) {
													JSONObject jArrayObj = jArray.getJSONObject(i);
													LornefenLogger.log("JSON ARRAY", "json (" + i + ") = " + jArrayObj.toString());
													String imagePath = jArrayObj.getString("path");

													mModelCache.userImages.add(imagePath);
												}
											} catch (Exception ex) {
												LornefenLogger.log(TAG, "Login with Facebook User Images not Received");
											}


											// End user data


											regActivityForFBInteraction.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginSuccess"));
												}
											});

										} else {

											regActivityForFBInteraction.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
												}
											});

										}
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {



										regActivityForFBInteraction.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
											}
										});
									}
								});


							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {

								// call failed on target URL

								regActivityForFBInteraction.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
									}
								});
							}
						});

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse){

						// call failed on target URL

						regActivityForFBInteraction.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed"));
							}
						});
					}
				});
			}
		};

		// The method returns at once; all results arrive later as events.
		new Thread(runnable).start();

	}


	/**
	 * Registers a user from the caller's field map and, on success, fills and saves the session,
	 * asks for the watch count and posts UserRegisteredSuccess.
	 */
	public void register(HashMap hm) {
		Gson gson = new Gson();

		String postUrl = "https://api.trainer.example/api/v1/register";

		RequestParams params = new RequestParams();

		Iterator it = hm.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			// Values go in as plain Objects, so their types decide how RequestParams sends them.
			params.put(pairs.getKey().toString(), pairs.getValue());
			// it.remove() empties the caller's map while copying, so the map is empty after this
			// call.
			it.remove();
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(), map.getClass());

				String mapStatus = String.valueOf(retMap.get("status"));
				if ( mapStatus.equalsIgnoreCase("success") ) {

					try {
						mModelCache.uid = MongoUtils.getMongoId(jsonObj.getJSONObject("data"));
					} catch (JSONException ex) {
						LornefenLogger.log(getClass().getSimpleName(), ex.toString());
					}
					try {
						mModelCache.appolloToken = jsonObj.getJSONObject("data").get("ticket").toString();
					} catch (JSONException ex) {
						LornefenLogger.log(getClass().getSimpleName(), ex.toString());
					}
					try {
						mModelCache.user_email = jsonObj.getJSONObject("data").get("email").toString();
					} catch (JSONException ex) {
						LornefenLogger.log(getClass().getSimpleName(), ex.toString());
					}

					try {
						// A Facebook token is taken from data when present; only uid and ticket
						// are saved below.
						mModelCache.fbAccessToken = jsonObj.getJSONObject("data").get("fbAccessToken").toString();
					} catch (JSONException ex) {
						LornefenLogger.log(getClass().getSimpleName(), ex.toString());
					}

					mModelCache.me = (Map<String, Object>) retMap.get("data");

					mModelCache.userImages = new ArrayList<String>();
					try {
						JSONObject jObj = jsonObj.getJSONObject("data");
						JSONArray jArray = jObj.getJSONArray("image");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jArrayObj = jArray.getJSONObject(i);
							String imagePath = jArrayObj.getString("path");

							mModelCache.userImages.add(imagePath);
						}
					} catch (Exception ex) {
						LornefenLogger.log(TAG, "Registration could not get user images");
					}

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

					SharedPreferences.Editor editor = settings.edit();

					editor.putString("uid", mModelCache.uid);
					editor.putString("ticket", mModelCache.appolloToken);
					editor.commit();

					try {
						// getWatches runs asynchronously, so its GetUserWatches events arrive
						// after UserRegisteredSuccess is posted.
						getWatches(false);
					} catch (Exception ex) {
						// Nothing to do
					}

					EventBus.getDefault().post(new LornefenEvent("UserRegisteredSuccess"));


				} else {
					// The rejection event carries the server's map so subscribers can read its
					// data.
					EventBus.getDefault().post(new LornefenEvent("UserRegisteredFailure", retMap));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {

				LornefenLogger.log(TAG,
						"Register Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(new LornefenEvent("UserRegisteredFailure"));
			}
		});

	}

	public void setCoachPlayer() {

		// SyncHttpClient blocks, so the request runs on its own thread
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				int isCoach = 0;
				// The boolean choice is sent as the int 1 or 0.
				if (mModelCache.isCoach == true ) { isCoach = 1;} else { isCoach = 0; }

				RequestParams params = new RequestParams();
				// Here the uid goes under the segmentId key.
				params.put("segmentId", mModelCache.uid);
				params.put("ticket", mModelCache.appolloToken);
				params.put("is_coach", isCoach );

				SyncHttpClient syncClient = new SyncHttpClient();

				syncClient.post("https://api.trainer.example/api/v1/me/profile/coachplayer",
						params,	new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
												  Header[] headers, JSONObject response) {

								String status = null;
								try {
									status = response.getString("status");
								} catch (JSONException e2) {
									LornefenLogger.log("Lornefen Model - Set Coach Player", e2.toString());
								}

								if (status.equalsIgnoreCase("success")) {
									// isCoachCallSet records the outcome of the last reply; a
									// transport failure leaves it unchanged. Events from this
									// handler are posted on the worker thread.
									mModelCache.isCoachCallSet = true;
									EventBus.getDefault().post(new LornefenEvent("SetCoachPlayerSuccess"));
								} else {
									mModelCache.isCoachCallSet = false;
									EventBus.getDefault().post(new LornefenEvent("SetCoachPlayerFailure"));
								}
							}

							@Override
							public void onFailure(int statusCode,
												  Header[] headers, Throwable e, JSONObject errorResponse) {

								EventBus.getDefault().post(new LornefenEvent("SetCoachPlayerFailure"));
							}

						});
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Reloads the profile with the cached ticket, replacing me and the image list, and reports
	 * GetMeSuccess or GetMeFailure.
	 */
	public void getMe() {
		Gson gsonGetMe = new Gson();
		String postUrlGetMe = "https://api.trainer.example/api/v1/me";

		RequestParams params = new RequestParams();
		params.put("id", "");
		params.put("ticket", mModelCache.appolloToken);
		params.put("lang", "en");

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrlGetMe, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gsonGetMe
						.fromJson(jsonObj.toString(), map.getClass());

				String mapStatus = String.valueOf(retMap.get("status"));
				if ( mapStatus.equalsIgnoreCase("success") ) {
					// The profile and image list are replaced only on success; a failure keeps the
					// previous ones.
					mModelCache.me = (Map<String, Object>) retMap.get("data");

					mModelCache.userImages = new ArrayList<String>();

					try {
						JSONArray jArray = jsonObj.getJSONObject("data").getJSONArray("image");
						for (int i = 0; i < jArray.length(); i++) {
							String imagePath = jArray.getJSONObject(i).getString("path");

							mModelCache.userImages.add(imagePath);
						}
					} catch (Exception ex) {
						LornefenLogger.log(TAG, "Get Me User Images Error");
					}

					EventBus.getDefault().post(new LornefenEvent("GetMeSuccess"));

				} else {
					LornefenLogger
							.log(TAG, "Failed with map status = " + mapStatus);

					// A non-success status and a transport failure below post the same event.
					EventBus.getDefault().post(new LornefenEvent("GetMeFailure"));
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				LornefenLogger.log("Debug", "Get Me Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(
						new LornefenEvent("GetMeFailure"));
			}

		});
	}

	/**
	 * Saves reps and difficulty for one segment; the result is only logged and no event is posted.
	 */
	public void saveChallengeProgress(String segmentId, String reps, String difficulty) {
		String postUrl2 = "https://api.trainer.example/api/v1/me/challenge/progress/save";

		RequestParams params = new RequestParams();
		// Same endpoint as meSaveSegmentFlowProgress, but the uid goes under segmentId and
		// difficulty replaces reps_time.
		params.put("segmentId", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("segment_id", segmentId);
		params.put("reps", reps);
		params.put("difficulty", difficulty);


		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl2, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					LornefenLogger.log(getClass().getSimpleName(), ex.toString());
				}

				// The "failure" default makes an unreadable body count as non-success.
				String mapStatus = "failure";

				try {
					mapStatus = jsonObj.getString("status");
				} catch (Exception ex) {
					LornefenLogger.log(getClass().getSimpleName(),
							"Segment Save Progress Error: " + ex.toString());
				}

				if (mapStatus.equalsIgnoreCase("success")) {
					// Correct, so we do nothing
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

				LornefenLogger.log("LornefenModelNew",
						"Segment Save Progress Error: " + String.valueOf(statusCode));
			}
		});
	}

	/*
	  -----------------------------------------------------
	  Core Drill Events
	 */

	public void setWatch(String segmentId) {
		Gson gson = new Gson();

		String postUrl = "https://api.trainer.example/api/v1/user/watch";

		RequestParams params = new RequestParams();
		params.put("segmentId", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("segment_id", segmentId);


		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(),
						map.getClass());

				String mapStatus = String.valueOf(retMap.get("status"));

				if (mapStatus.equalsIgnoreCase("success")) {
					// Update the mCurrentNumWatchedVideos by 1
					mModelCache.currentNumWatchedVideos++;
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {

			}

		});

	}

	/**
	 * Uploads a purchase receipt; on success it refreshes the profile and reports one of three
	 * outcomes.
	 */
	public void uploadReceiptPurchase(String receipt) {
		Gson gson = new Gson();

		String postUrl = "https://api.trainer.example/api/v1/me/receipt/upload/android";

		RequestParams params = new RequestParams();
		params.put("segmentId", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("receipt", receipt);


		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(),
						map.getClass());

				String mapStatus = String.valueOf(retMap.get("status"));

				if (mapStatus.equalsIgnoreCase("success")) {
					// if all fine then we make a get me call
					getMe();

					EventBus.getDefault().post(
							new LornefenEvent("SaveAndroidReceiptSuccess"));
				} else if (mapStatus.equalsIgnoreCase("error")) {
					EventBus.getDefault().post(
							new LornefenEvent("SaveAndroidReceiptError"));
				} else {
					EventBus.getDefault().post(
							new LornefenEvent("SaveAndroidReceiptFailure"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {

				LornefenLogger.log(TAG, "Set Upload Receipt Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(
						new LornefenEvent("SaveAndroidReceiptFailure"));

			}

		});
	}

	/**
	 * Saves reps and rep time for one segment and maps the reply to a Success, Error or Failure
	 * event.
	 */
	public void meSaveSegmentFlowProgress(String segmentId, String reps, String reps_time) {

		Gson gson = new Gson();

		String postUrl = "https://api.trainer.example/api/v1/me/challenge/progress/save";

		RequestParams params = new RequestParams();
		params.put("id", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("segment_id", segmentId);
		params.put("reps", reps);
		params.put("reps_time", reps_time);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(),
						map.getClass());

				// An unreadable body yields "null" here and so posts the Failure event, as a
				// transport failure does.
				String mapStatus = String.valueOf(retMap.get("status"));

				if (mapStatus.equalsIgnoreCase("success")) {

					EventBus.getDefault().post(
							new LornefenEvent("MeSaveSegmentFlowProgressSuccess"));

				} else if (mapStatus.equalsIgnoreCase("error")) {
					EventBus.getDefault().post(
							new LornefenEvent("MeSaveSegmentFlowProgressError"));
				} else {
					EventBus.getDefault().post(
							new LornefenEvent("MeSaveSegmentFlowProgressFailure"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] errorResponse, Throwable e) {

				LornefenLogger.log(TAG, "meSaveSegmentFlowProgress Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(
						new LornefenEvent("MeSaveSegmentFlowProgressFailure"));

			}

		});

	}


	/**
	 * Sends a caller-given status for one segment and maps the reply to a Success, Error or
	 * Failure event like meSaveSegmentFlowProgress.
	 */
	public void meTrackSegmentFlowProgress(String segmentId, String status) {

		Gson gson = new Gson();

		String postUrl = "https://api.trainer.example/api/v1/me/challenge/progress/track";

		RequestParams params = new RequestParams();
		params.put("id", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		params.put("segment_id", segmentId);
		params.put("status", status);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(),
						map.getClass());

				String mapStatus = String.valueOf(retMap.get("status"));

				if (mapStatus.equalsIgnoreCase("success")) {

					EventBus.getDefault().post(new LornefenEvent("MeTrackSegmentFlowProgressSuccess"));

				} else if (mapStatus.equalsIgnoreCase("error")) {
					EventBus.getDefault().post(new LornefenEvent("MeTrackSegmentFlowProgressError"));
				} else {
					EventBus.getDefault().post(new LornefenEvent("MeTrackSegmentFlowProgressFailure"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

				LornefenLogger.log(TAG, "meTrackSegmentFlowProgress Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(new LornefenEvent("MeTrackSegmentFlowProgressFailure"));

			}

		});

	}


	/**
	 * Reports one video event with its length and position, stamped with the current time and the
	 * platform, and maps the reply to a Success, Error or Failure event.
	 */
	public void userTrackVideoWatch(String segmentId, VideoWatchEventName event, VideoWatchEventType type, int length, int event_time) {

		Gson gson = new Gson();

		// Seconds with a fraction: a clock reading of 1234 ms gives 1.234.
		double timestamp = System.currentTimeMillis()/1000.0;

		String postUrl = "https://api.trainer.example/api/v1/user/video/watch";

		RequestParams params = new RequestParams();
		params.put("id", mModelCache.uid);
		params.put("ticket", mModelCache.appolloToken);
		// The enums' string values go on the wire, for example USER as "user" and START as
		// "start".
		params.put("type", type.value);
		params.put("video_id", segmentId);
		params.put("length", length);
		params.put("event", event.value);
		params.put("event_time", event_time);
		params.put("timestamp", timestamp);
		params.put("platform", PLATFORM);


		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				String responseString = "";
				try {
					responseString = new String( response, "UTF-8" ) ;
				} catch (UnsupportedEncodingException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException e) {
					LornefenLogger.log(TAG, e.toString());
				}

				Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> retMap = gson.fromJson(jsonObj.toString(),
						map.getClass());

				String mapStatus = String.valueOf(retMap.get("status"));

				String mapData = String.valueOf(retMap.get("data"));

				if (mapStatus.equalsIgnoreCase("success")) {

					EventBus.getDefault().post(new LornefenEvent("MeTrackVideoWatchSuccess"));

				} else if (mapStatus.equalsIgnoreCase("failure")) {
					EventBus.getDefault().post(new LornefenEvent("MeTrackVideoWatchError"));
				} else {
					EventBus.getDefault().post(new LornefenEvent("MeTrackVideoWatchFailure"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

				LornefenLogger.log(TAG, "meTrackVideoWatch Error: " + String.valueOf(statusCode));
				EventBus.getDefault().post(new LornefenEvent("MeTrackVideoWatchFailure"));

			}

		});

	}

	/*
	  -----------------------------------------------------
	  Helper Classes and Methods
	 */

	public enum VideoWatchEventType {
		SEGMENT("segment"),
		USER("user");

		/**
		 * The text sent as the type parameter; private to the enum yet readable by the enclosing
		 * class, which userTrackVideoWatch relies on.
		 */
		private String value;

		VideoWatchEventType(String  val) {
			value = val;
		}

	}

	// "select | start | exit"
	public enum VideoWatchEventName {
		SELECT("select"),
		START("start"),
		EXIT("exit");

		/**
		 * The text sent as the event parameter by userTrackVideoWatch.
		 */
		private String value;

		VideoWatchEventName(String  val) {
			value = val;
		}
	}


	// For use in counting up all the instructional and challenge videos
	// for a given skill area
	private class TwoIntegers {
		public int instructionalVideoCount = 0;
		public int challengeVideoCount = 0;
		/**
		 * Set to true just before countInstructionalAndChallengeVideos returns; no caller in this
		 * class reads it.
		 */
		public boolean allDoneNow = false;
	}

}
