/*
 * Keeps the signed-in user's session and profile state in one shared instance and makes the HTTP
 * calls for login, Facebook sign-in, registration, profile, skill areas, drills, image upload and
 * challenge progress. Each call builds form parameters and sends them. Most calls use an async
 * client; Facebook sign-in and setCoachPlayer use a blocking client on a new thread. The response
 * handlers parse the body, update the public fields and post an event. The login and registration
 * paths also persist uid and ticket to the default SharedPreferences. The profile, coach, drill,
 * upload and progress calls send the stored uid and ticket, so isLoggedIn or a successful login or
 * registration must set them first. getInstance must be called with a Context before any
 * preference access.
 */
package app.lornefen.com.lornefen.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import app.lornefen.com.lornefen.utils.FacebookProfilePicture;
import app.lornefen.com.lornefen.utils.Logger;
import app.lornefen.com.lornefen.utils.MongoUtils;

import com.facebook.Session;
import com.google.gson.Gson;
import com.lornefen.app.training.model.LornefenEvent;
import com.google.gson.internal.LinkedTreeMap;
import com.kissmetrics.sdk.KISSmetricsAPI;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared model that holds session state (uid, token, profile data) and wraps the backend
 * calls. Results are never returned; every call reports back only by posting a LornefenEvent on the
 * default EventBus. The public fields are written from the response callbacks.
 */
public class LornefenModel {
	
	/**
	 * Created lazily by getInstance and never reset, so every caller shares the same fields.
	 */
	private static LornefenModel _instance = null; // this will be the only instance of this class
	/**
	 * Static and shared by every preference read and write in this class.
	 */
	private static Context context;
	
	/**
	 * Profile of the signed-in user, replaced with the response's data map by login, register,
	 * getMe and the Facebook login step.
	 */
	public Map<String, String> me;
	public Map<String, String> user;
	public Map<String, String> currentTrainingPlan;
	/**
	 * Set from the data list of the skill-areas response; Gson produces its elements as
	 * LinkedTreeMap.
	 */
	public ArrayList<LinkedTreeMap<String, Object>> skillareas;
	/**
	 * The whole parsed skill-areas response, status included, not only its data array.
	 */
	public JSONObject skillareasObj;
	public ArrayList<HashMap<String, Object>> sports;
	/**
	 * Holds the path of each entry in data.image. It is rebuilt as a new list on each successful
	 * login, register, getMe or Facebook login, so a parse failure part-way leaves only the paths
	 * read before it.
	 */
	public ArrayList<String> userImages;
	public Map<String, String> drillAndChallenges;
	
	public String fbUsername;
	public String currentTopic;
	public String currentSkillAreaId;
	public String currentSegment;
	public String currentChallengeId;
	public String currentChallengeName;
	public String currentVideo;
	public String currentSavedChallengeImage;
	public String currentSavedChallengeVideo;
	public String currentSavedChallengeVideoFilename;
	public String currentSavedSegmentSaveId;
	public String facebookUserID;
	/**
	 * Facebook access token; set by loginWithFacebook and, from data.accessToken, by register.
	 */
	public String accessToken;
	/**
	 * uid and token are sent as id and ticket on authenticated calls; isLoggedIn sets them from
	 * preferences and the login and registration handlers set them from replies.
	 */
	public String uid;
	public String token;
	public String deviceToken;
	public String user_email;
	
	public int currentPlanIndex = 0;
	/**
	 * Reset to zero by logout and not changed anywhere else in this class.
	 */
	public int currentNumWatchedVideos = 0;
	public int numberOfWatchesBeforeSubscription = 0;
	
	/**
	 * Read by setCoachPlayer when its thread runs and sent as is_coach 1 or 0.
	 */
	public boolean isCoach = false;
	/**
	 * True after a success status from the coachplayer call and false after any other status; an
	 * HTTP failure leaves it unchanged.
	 */
	public boolean isCoachCallSet = false;


    /**
     * Private so instances come only from getInstance.
     */
    private LornefenModel() {
         
    }

    /**
     * Creates the instance on the first call and registers it on the default EventBus only then,
     * so its onEvent receives posted LornefenEvents.
     */
    public static LornefenModel getInstance(Context c) {
         
        if (_instance == null) {
            _instance = new LornefenModel();
             
            EventBus.getDefault().register(_instance);
        }
        
        // Assigned outside the null check, so a later caller's Context replaces the earlier one
        // even when the instance already exists.
        context = c;
         
        return _instance;
    }
    
    /**
     * Registration means this receives every LornefenEvent on the default bus, including the ones
     * this class posts itself; it only logs the name.
     */
    public void onEvent(LornefenEvent event) {
    	Logger.log("Lornefen Model", event.eventName);
    }
    
    /**
     * Reports whether both uid and ticket are stored in the default preferences, and as a side
     * effect copies them into uid and token. Example: a stored uid "u1" with an empty ticket
     * returns false and leaves the fields as they were.
     */
    public boolean isLoggedIn() {
    	boolean isLoggedIn = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		String puid  = settings.getString("uid", "");
		String ptoken  = settings.getString("ticket", "");
		
		Logger.log("LornefenModel - IS LOGGED IN UID", puid);
		// A non-empty ticket is logged only as a mask so its value does not reach the log.
		Logger.log("LornefenModel - IS LOGGED IN TOKEN", ptoken.isEmpty() ? "" : "****");

		if (!puid.isEmpty() && !ptoken.isEmpty()) {
			this.uid = puid;
			this.token = ptoken;
			isLoggedIn = true;
		}
		
		return isLoggedIn;
    }
    
    /**
     * Wipes every key in the default preferences, not only uid and ticket, so the accessToken
     * stored by the Facebook login goes too. It also resets the watch counter, closes an open
     * Facebook session and clears the analytics identity. uid, token, me and the other fields keep
     * their values in memory. isLoggedIn still returns false afterwards, because it reads the
     * cleared preferences. The result is always true.
     */
    public boolean logout() {
    	boolean isSuccessful = false;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.clear();
		editor.commit();
		
		this.currentNumWatchedVideos = 0;

		Session session = Session.getActiveSession();

		// enableBackButton is true when there is no session or it is not open; only an open
		// session is closed and its token cleared.
		boolean enableBackButton = ! (session != null && session.isOpened());

		if (!enableBackButton) {
			session.closeAndClearTokenInformation();
		}

		KISSmetricsAPI kissmetricsAPI = KISSmetricsAPI.sharedAPI();

		kissmetricsAPI.clearIdentity();
    	
    	isSuccessful = true;
    	return isSuccessful;
    }
    
    /**
     * Posts email and password to the login endpoint. On success the handler sets uid, token,
     * user_email, me and userImages, stores uid and ticket, starts setCoachPlayer and posts
     * UserLoggedInSuccess. A non-success status or an HTTP failure posts UserLoggedInFailure
     * instead.
     */
    public void login(String email, String password) {
		final String TAG = "Lornefen Model";
		Gson gson = new Gson();

		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post("https://api.trainer.example/api/v1/login", params, new AsyncHttpResponseHandler() {
			
		    @Override
		    public void onStart() {
		    	Logger.log(TAG, "Start Login Call");
		        // called before request is started
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	// Stays empty if decoding fails, so the JSON parse below also fails and the status
		    	// check takes the failure branch.
		    	String responseString = "";
		    	try {
		    		responseString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		    	// Starts as an empty object, so after a parse failure toString() still gives "{}"
		    	// for Gson.
		    	JSONObject jsonObj = new JSONObject();
		    	Logger.log(getClass().getSimpleName(), "Login 200");
		    	Logger.log(getClass().getSimpleName(), responseString);
		    	
		    	try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		        Map<String, Object> map = new HashMap<String, Object>();

				// The body is parsed twice. Gson reads the JSONObject's text, so a body that is not
				// JSON gives an empty map and the failure event; it gives the status and the "data"
				// map kept in me. The JSONObject gives typed reads for uid, ticket, email and
				// images. Gson fills a raw map, so values in me can be numbers (as Double),
				// booleans, lists or nested maps, whatever its declared String type.
				Map<String, Object> map1 = gson.fromJson(jsonObj.toString(), map.getClass());
				// String.valueOf turns a missing status into "null", which fails the comparison
				// instead of throwing; "SUCCESS" also passes because case is ignored.
				if (String.valueOf(map1.get("status")).equalsIgnoreCase("success")) {

					// save _id aka userId to sharedpreferences
					try {
						// Each of these three reads has its own try, so a missing key leaves that
						// field with its earlier value and the other reads still run.
						uid = MongoUtils.getMongoId(jsonObj.getJSONObject("data"));
					} catch (JSONException ex) {
						Logger.log(getClass().getSimpleName(), ex.toString());
					}
					// save ticket aka userToken to sharedpreferences
					try {
						token = jsonObj.getJSONObject("data").get("ticket").toString();
					} catch (JSONException ex) {
						Logger.log(getClass().getSimpleName(), ex.toString());
					}
					// keep email aka userEmail in the model
					try {
						user_email = jsonObj.getJSONObject("data").get("email").toString();
					} catch (JSONException ex) {
						Logger.log(getClass().getSimpleName(), ex.toString());
					}
					
					// The cast is unchecked; me gets whatever Gson produced for data, or null when
					// data is absent.
					me = (Map<String, String>) map1.get("data");
					userImages = new ArrayList<String>();
					try {
						// A missing image array jumps to the catch and leaves userImages empty.
						JSONArray jArray = (jsonObj.getJSONObject("data")).getJSONArray("image");
				    	
				    	for (int i = 0; i < jArray.length(); i++) {
				    		JSONObject jArrayObj = jArray.getJSONObject(i);
				    		Logger.log("JSON ARRAY", "json (" + i + ") = " + jArrayObj.toString());
				    		String imagePath = jArrayObj.getString("path");
				    		userImages.add(imagePath);
				    	}
					} catch (Exception e) {
						Logger.log("Turds", "turds");
					}
				    
				    Logger.log("UID", uid);
				    Logger.log("TICKET", token == null || token.isEmpty() ? "" : "****");
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					
					// Stored under uid and ticket, the keys isLoggedIn reads; commit writes
					// synchronously, before the events below are posted.
					editor.putString("uid", uid);
					editor.putString("ticket", token);
					editor.commit();
					
					// Runs after uid and token are set, because its thread reads them. Its
					// SetCoachPlayer events come from another thread and may arrive before or
					// after UserLoggedInSuccess.
					setCoachPlayer();
					
					EventBus.getDefault().post(new LornefenEvent("UserLoggedInSuccess", null));
				}
				else {
					EventBus.getDefault().post(new LornefenEvent("UserLoggedInFailure", null));
				}
		    }

		    // Reached for non-2xx replies and network errors; the error body is not inspected.
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		    	Logger.log("Debug", "Login Error: " + String.valueOf(statusCode));
		    	EventBus.getDefault().post(new LornefenEvent("UserLoggedInFailure", null));
		    }
		    
		    @Override
		    public void onRetry(int retryNo) {
		    	Logger.log("Debug", "Login Retry " + String.valueOf(retryNo));
		    }

		});
    }
    
    /**
     * Runs three blocking requests in sequence on a new thread: the Facebook Graph me query,
     * register-facebook with the profile fields, then login-facebook. Each handler starts the next
     * request from inside its onSuccess, so every event here is posted from that background
     * thread. An HTTP failure at any stage posts FacebookUserRegistrationLoginFailed.
     */
    public void loginWithFacebook( final String aToken) {	
    	
    	// The token travels in the query string; the log call below prints the URL without it.
    	final String facebookUrl = "https://graph.facebook.com/me" + "?access_token=" + aToken;
    	
    	Runnable runnable = new Runnable() {
    	    public void run() {
    	    	
    	    	Logger.log("LOGIN WITH FACEBOOK", "https://graph.facebook.com/me");
    	    	
    	    	// A SyncHttpClient blocks the calling thread and runs its handler there, which is
    	    	// why the whole chain runs on a new Thread.
    	    	SyncHttpClient syncClient = new SyncHttpClient();
    	    	syncClient.get(facebookUrl, new JsonHttpResponseHandler() {
    	            @Override
    	            public void onStart() {
    	                // called before request is started
    	            }

    	            @Override
    	            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	            	
    	            	Logger.log("Lornefen Model - Login with Facebook", response.toString());
    	            	
    	            	try {
							fbUsername = response.getString("username");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
    	            	
    	            	// Set before the fields are read so both later backend requests send it.
    	            	accessToken = aToken;
    	            	
						String id = null;
						String email = null;
						String birthday = null;
						String first_name = null;
						String last_name = null;
						String username = null;
						String gender = null;
						String timezone = null;

    	            	
    	            	// Each field is read in its own try, so a missing one is logged and left
    	            	// null while the others are still read.
    	            	try {
							id = response.getString("id");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
						try {
							email = response.getString("email");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
						try {
							birthday = response.getString("birthday");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
						try {
							first_name = response.getString("first_name");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
						try {
							last_name = response.getString("last_name");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
						try {
							username = response.getString("username");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
						try {
							gender = response.getString("gender");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
						try {
							timezone = response.getString("timezone");
						} catch (JSONException e1) {
							Logger.log("Lornefen Model - Login With Facebook", e1.toString());
						}
    	            	
    	            	// These params go to register-facebook; login-facebook below builds its
    	            	// own with only facebook_id and user_token.
    	            	RequestParams params = new RequestParams();
    	            	params.put("facebook_id", id);
    	            	params.put("access_token", accessToken);
    	            	params.put("email", email);
    	            	params.put("birthday", birthday);
    	            	params.put("first_name", first_name);
    	            	params.put("last_name", last_name);
    	            	params.put("username", username);
    	            	params.put("gender", gender);
    	            	params.put("timezone", timezone);
    	            	params.put("platform", "android");
    	            	
    	            	// Kept in a field so the nested handlers can pass it to the picture fetch
    	            	// and to login-facebook.
    	            	facebookUserID = id.toString();
    	            	
    	            	SyncHttpClient syncFBClient = new SyncHttpClient();
    	            	syncFBClient.post("https://api.trainer.example/api/v1/register-facebook", params, new JsonHttpResponseHandler() {
    	            	@Override
    	            	public void onStart() {
    	            	  // called before request is started
    	            	}

    	            	@Override
    	            	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							String status = null;
							try {
								status = response.getString("status");
							} catch (JSONException e2) {
								Logger.log("Lornefen Model - Facebook Register", e2.toString());
							}

							// A status other than failure sets uid, token and user_email and posts
							// FacebookUserRegisterTrack. The login-facebook request below is
							// outside this branch, so a failure status from registration still
							// leads to it, and its reply sets these fields again.
							if (!status.equalsIgnoreCase("failure")) {
								EventBus.getDefault().post(new LornefenEvent("FacebookUserRegisterTrack"));
								// keep _id aka userId in the model
								try {
									uid = MongoUtils.getMongoId(response.getJSONObject("data"));
								} catch (JSONException ex) {
									Logger.log(getClass().getSimpleName(), ex.toString());
								}
								// keep ticket aka userToken in the model
								try {
									token = response.getJSONObject("data").get("ticket").toString();
								} catch (JSONException ex) {
									Logger.log(getClass().getSimpleName(), ex.toString());
								}
								// keep email aka userEmail in the model
								try {
									user_email = response.getJSONObject("data").get("email").toString();
								} catch (JSONException ex) {
									Logger.log(getClass().getSimpleName(), ex.toString());
								}
							}

							// Get Profile Picture from Facebook
							Bitmap profilePicutre;

							try {
								// Any exception from fetching the picture is only logged, so the
								// login request still goes out.
								profilePicutre = new FacebookProfilePicture().execute(facebookUserID).get();
							} catch (Exception e2) {
								Logger.log("Register", e2.toString());
							}

    	            		RequestParams params = new RequestParams();
    	            		params.put("facebook_id", facebookUserID);
    	            		params.put("user_token", accessToken);
    	            		
    	            		SyncHttpClient syncFBLoginClient = new SyncHttpClient();
    	                	syncFBLoginClient.post("https://api.trainer.example/api/v1/login-facebook", params, new JsonHttpResponseHandler() {
    	                	@Override
    	                	public void onStart() {
    	                	  // called before request is started
    	                	}

    	                	@Override
    	                	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    	                		
    	                		String status = null;
								try {
									status = response.getString("status");
								} catch (JSONException e) {
									Logger.log("Lornefen Model - Facebook Register", e.toString());
								}

								if (status.equalsIgnoreCase("success")) {
									Map<String, Object> map = new HashMap<String, Object>();
    				            	Gson gson = new Gson();
    				            	// Gson reads the JSONObject handed to the handler, as in
    				            	// login, to get the raw data map kept in me.
    				            	Map<String, Object> map1 = gson.fromJson(response.toString(), map.getClass());
    				            	
    		    					// save _id aka userId to sharedpreferences
    		    					try {
    		    						uid = MongoUtils.getMongoId(response.getJSONObject("data"));
    		    					} catch (JSONException ex) {
    		    						Logger.log(getClass().getSimpleName(), ex.toString());
    		    					}
    		    					// save ticket aka userToken to sharedpreferences
    		    					try {
    		    						token = response.getJSONObject("data").get("ticket").toString();
    		    					} catch (JSONException ex) {
    		    						Logger.log(getClass().getSimpleName(), ex.toString());
    		    					}
    		    					// keep email aka userEmail in the model
    		    					try {
    		    						user_email = response.getJSONObject("data").get("email").toString();
    		    					} catch (JSONException ex) {
    		    						Logger.log(getClass().getSimpleName(), ex.toString());
    		    					}
    		    					
    		    					// Besides uid and ticket, this path also persists the Facebook
    		    					// accessToken; logout clears it with the rest.
    		    					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	            				SharedPreferences.Editor editor = settings.edit();
    	            				
    	            				editor.putString("uid", uid);
    	            				editor.putString("ticket", token);
    		    					editor.putString("accessToken", accessToken);	    					
    	            				editor.commit();
    	    					
    		    					me = (Map<String, String>) map1.get("data");
    		    					userImages = new ArrayList<String>();
    		    					try {
    		    						JSONArray jArray = (response.getJSONObject("data")).getJSONArray("image");
    		    				    	
    		    				    	for (int i = 0; i < jArray.length(); i++) {
    		    				    		JSONObject jArrayObj = jArray.getJSONObject(i);
    		    				    		Logger.log("JSON ARRAY", "json (" + i + ") = " + jArrayObj.toString());
    		    				    		String imagePath = jArrayObj.getString("path");
    		    				    		userImages.add(imagePath);
    		    				    	}
    		    					} catch (Exception e) {
    		    						Logger.log("Turds", "turds");
    		    					}

									Bitmap profilePicutre;

									try {
										profilePicutre = new FacebookProfilePicture().execute(facebookUserID).get();
									} catch (Exception e) {
										Logger.log("Register", e.toString());
									}

    		    					// Called only after uid and token hold the values from this
    		    					// reply, since its thread sends them.
    		    					setCoachPlayer();
									EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginSuccess", null));
    	            			}
    	            			else {
    	            				EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed", null));
    	            			}
    	            		}
    	                	
    	                	@Override
    	                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
    	                    	EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed", null));
    	                    }
    	                	});
    	            		
    	            	}

                    	@Override
                    	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    		EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed", null));
                    	}
                    	});
    	            }
    					
    	            // A failed Graph query ends the flow before either backend request is sent.
    	            @Override
    	            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
    	            	EventBus.getDefault().post(new LornefenEvent("FacebookUserRegistrationLoginFailed", null));
    	            }
    	        });
    	    }
    		};

    	    new Thread(runnable).start();
    }
    
    /**
     * Copies each entry of hm into the form params, using the key's toString(). Each entry is
     * removed through the iterator, so the caller's map is empty when this returns. The handler
     * mirrors login but also reads data.accessToken, and it posts UserRegisteredSuccess or
     * UserRegisteredFailure.
     */
    public void register( HashMap hm ) {
    	final String TAG = "Lornefen Model";
    	Gson gson = new Gson();
    	RequestParams params = new RequestParams();
    	
    	Iterator it = hm.entrySet().iterator();
    	while (it.hasNext()) {
    	   Map.Entry pairs = (Map.Entry)it.next();
    	   params.put(pairs.getKey().toString(), pairs.getValue());
    	   it.remove(); 
    	}
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.post("https://api.trainer.example/api/v1/register", params, new AsyncHttpResponseHandler() {
    		
    		@Override
    		public void onStart() {
    			Logger.log(TAG, "Start Register Call");
    			// called before request is started
    		}
    		
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    			String responseString = "";
    			try {
    				responseString = new String(response, "UTF-8");
    			} catch (UnsupportedEncodingException ex) {
    				Logger.log(getClass().getSimpleName(), ex.toString());
    			}
    			
    			JSONObject jsonObj = new JSONObject();
    			Logger.log(getClass().getSimpleName(), "Register 200");
    			Logger.log(getClass().getSimpleName(), responseString);
    			
    			try {
    				jsonObj = new JSONObject(responseString);
    			} catch (JSONException ex) {
    				Logger.log(getClass().getSimpleName(), ex.toString());
    			}
    			
    			Map<String, Object> map = new HashMap<String, Object>();
    			
    			Map<String, Object> map1 = gson.fromJson(jsonObj.toString(), map.getClass());
    			// Same status rule as login: a missing status or an unparsable body gives the
    			// failure event.
    			if (String.valueOf(map1.get("status")).equalsIgnoreCase("success")) {
    				
    				// save _id aka userId to sharedpreferences
    				try {
    					uid = MongoUtils.getMongoId(jsonObj.getJSONObject("data"));
    				} catch (JSONException ex) {
    					Logger.log(getClass().getSimpleName(), ex.toString());
    				}
    				// save ticket aka userToken to sharedpreferences
    				try {
    					token = jsonObj.getJSONObject("data").get("ticket").toString();
    				} catch (JSONException ex) {
    					Logger.log(getClass().getSimpleName(), ex.toString());
    				}
    				// keep email aka userEmail in the model
    				try {
    					user_email = jsonObj.getJSONObject("data").get("email").toString();
    				} catch (JSONException ex) {
    					Logger.log(getClass().getSimpleName(), ex.toString());
    				}
					// set AccessToken
					try {
						// Only registration reads accessToken from the backend reply; it is kept
						// in the field but not written to preferences here.
						accessToken = jsonObj.getJSONObject("data").get("accessToken").toString();
					} catch (JSONException ex) {
						Logger.log(getClass().getSimpleName(), ex.toString());
					}
    				
    				me = (Map<String, String>) map1.get("data");
    				userImages = new ArrayList<String>();
    				try {
    					JSONArray jArray = (jsonObj.getJSONObject("data")).getJSONArray("image");
    					
    					for (int i = 0; i < jArray.length(); i++) {
    						JSONObject jArrayObj = jArray.getJSONObject(i);
    						Logger.log("JSON ARRAY", "json (" + i + ") = " + jArrayObj.toString());
    						String imagePath = jArrayObj.getString("path");
    						userImages.add(imagePath);
    					}
    				} catch (Exception e) {
    					Logger.log("Turds", "turds");
    				}
    				
    				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    				SharedPreferences.Editor editor = settings.edit();
    				
    				editor.putString("uid", uid);
    				editor.putString("ticket", token);
    				editor.commit();
    				
    				setCoachPlayer();
    				
    				EventBus.getDefault().post(new LornefenEvent("UserRegisteredSuccess", null));
    			}
    			else {
    				EventBus.getDefault().post(new LornefenEvent("UserRegisteredFailure", null));
    			}
    		}
    		
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    			Logger.log("Debug", "Register Error: " + String.valueOf(statusCode));
    			EventBus.getDefault().post(new LornefenEvent("UserRegisteredFailure", null));
    		}
    		
    		@Override
    		public void onRetry(int retryNo) {
    			Logger.log("Debug", "Register Retry " + String.valueOf(retryNo));
    		}
    		
    	});
    }

    /**
     * Sends the current isCoach flag to the coachplayer endpoint on a new thread and records the
     * outcome in isCoachCallSet. isCoach, uid and token are read when the thread runs, not when
     * this method is called, so changes made in between are what get sent.
     */
    public void setCoachPlayer() {
    	Gson gson = new Gson();

    	// the runnable runs on its own thread
    	Runnable runnable = new Runnable() {
    	    public void run() {
	    		Boolean is_coach = false;

		    	if (isCoach) {
		    		is_coach = true;
		    	}

		    	// Example: isCoach true gives is_coach 1; false gives 0.
		    	int coach = (is_coach) ? 1 : 0;

		    	RequestParams params = new RequestParams();
		    	params.put("id", uid);
		    	params.put("ticket", token);
				params.put("is_coach", coach);


		    	
				SyncHttpClient syncClient = new SyncHttpClient();
				syncClient.post("https://api.trainer.example/api/v1/me/profile/coachplayer", params, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
					  // called before request is started
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						String status = null;
						try {
							status = response.getString("status");
						} catch (JSONException e) {
							Logger.log("Lornefen Model - Set Coach Player", e.toString());
						}

						if (status.equalsIgnoreCase("success")) {
							isCoachCallSet = true;
							EventBus.getDefault().post(new LornefenEvent("SetCoachPlayerSuccess", null));
						}
						else {
							isCoachCallSet = false;
							EventBus.getDefault().post(new LornefenEvent("SetCoachPlayerFailure", null));
						}


					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
						EventBus.getDefault().post(new LornefenEvent("SetCoachPlayerFailure", null));
					}
				});
	    	}
		};
		new Thread(runnable).start();
    }
    
    /**
     * Fetches the signed-in profile using the uid and token already in the model, so isLoggedIn or
     * a login must have set them. On success it replaces me and userImages but leaves uid, token
     * and the stored preferences untouched.
     */
    public void getMe() {
    	
    	final String TAG = "Lornefen Model";
    	Gson gson = new Gson();
    	
    	RequestParams params = new RequestParams();
    	params.put("id", uid);
    	params.put("ticket", token);
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.post("https://api.trainer.example/api/v1/me", params, new AsyncHttpResponseHandler() {

    		@Override
    		public void onStart() {
    			Logger.log(TAG, "Start Get Me Call");
    			// called before request is started
    		}

    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    	    	String responseString = "";
		    	try {
		    		responseString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		    	JSONObject jsonObj = new JSONObject();
		    	Logger.log(getClass().getSimpleName(), "Get Me 200");
		    	Logger.log(getClass().getSimpleName(), responseString);
		    	
		    	try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		        Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> map1 = gson.fromJson(jsonObj.toString(), map.getClass());
				if (String.valueOf(map1.get("status")).equalsIgnoreCase("success")) {
									
					me = (Map<String, String>) map1.get("data");
					userImages = new ArrayList<String>();
					try {
						JSONArray jArray = (jsonObj.getJSONObject("data")).getJSONArray("image");
				    	
				    	for (int i = 0; i < jArray.length(); i++) {
				    		JSONObject jArrayObj = jArray.getJSONObject(i);
				    		Logger.log("JSON ARRAY", "json (" + i + ") = " + jArrayObj.toString());
				    		String imagePath = jArrayObj.getString("path");
				    		userImages.add(imagePath);
				    	}
					} catch (Exception e) {
						Logger.log("Turds", "turds");
					}
					
					EventBus.getDefault().post(new LornefenEvent("GetMeSuccess", null));
				}
				else {
					EventBus.getDefault().post(new LornefenEvent("GetMeFailure", null));
				}
    	        
    		}
    		
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    			Logger.log("Debug", "Get Me Error: " + String.valueOf(statusCode));
    			EventBus.getDefault().post(new LornefenEvent("GetMeFailure", null));
    		}
    		
    		@Override
    		public void onRetry(int retryNo) {
    			Logger.log("Debug", "Login Retry " + String.valueOf(retryNo));
    		}
    		
    	});
    }


       
    /**
     * Fetches the skill areas for the sport whose id is fixed in the path; no uid or ticket is
     * sent. On success it keeps the data list in skillareas and the whole response in
     * skillareasObj. The AllSkillAreasReceived event carries the full Gson map, status included.
     */
    public void getSkillAreas() {
		final String TAG = "Get Skill Areas";
		Gson gson = new Gson();

		AsyncHttpClient client = new AsyncHttpClient();
		client.get("https://api.trainer.example/api/v1/sport/52edb59656e0d43d9a9279d7/skillareas", new AsyncHttpResponseHandler() {
			
		    @Override
		    public void onStart() {
		    	Logger.log(TAG, "Start Login Call");
		        // called before request is started
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	String responseString = "";
		    	try {
		    		responseString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		    	JSONObject jsonObj = new JSONObject();
		    	Logger.log(getClass().getSimpleName(), "Get Skill Areas 200");
		    	Logger.log(getClass().getSimpleName(), responseString);
		    	
		    	try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		        Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> map1 = gson.fromJson(jsonObj.toString(), map.getClass());
				if (String.valueOf(map1.get("status")).equalsIgnoreCase("success")) {
									
					// save skillareas to model
					skillareas = (ArrayList<LinkedTreeMap<String, Object>>) map1.get("data");
					skillareasObj = jsonObj;
					
					EventBus.getDefault().post(new LornefenEvent("AllSkillAreasReceived", map1));
				}
				else {
					EventBus.getDefault().post(new LornefenEvent("AllSkillAreasFailure", null));
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		    	Logger.log(getClass().getSimpleName(), "Get All Skill Areas Error: " + String.valueOf(statusCode));
		    	EventBus.getDefault().post(new LornefenEvent("AllSkillAreasFailure", null));
		    }
		    
		    @Override
		    public void onRetry(int retryNo) {
		    	Logger.log(getClass().getSimpleName(), "Get All Skill Areas Retry " + String.valueOf(retryNo));
		    }

		});
    }

    /**
     * Requests the segments for one skill area and keeps nothing in the model; the reply reaches
     * listeners only through the event. Event names end with the skill-area id, so replies for
     * different areas can be told apart. Example: for skillArea "abc", success posts
     * SegmentSkillAreaReceivedabc and failure posts SegmentSkillAreaReceivedErrorabc.
     */
    public void getDrillsForSkillArea(String skillArea) {
    	final String TAG = "Get Drill Skill Areas";
		Gson gson = new Gson();

		// skillArea is appended to the path as given, without encoding.
		String postUrl = "https://api.trainer.example/api/v1/me/segments/" + skillArea;
		final String trainingPlanReceived = "SegmentSkillAreaReceived" + skillArea;
		final String trainingPlanReceivedError = "SegmentSkillAreaReceivedError" + skillArea;


		RequestParams params = new RequestParams();
		params.put("id", uid);
		params.put("ticket", token);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(postUrl, params, new AsyncHttpResponseHandler() {
			
		    @Override
		    public void onStart() {
		    	Logger.log(TAG, "Start Login Call");
		        // called before request is started
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		    	String responseString = "";
		    	try {
		    		responseString = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		    	JSONObject jsonObj = new JSONObject();
		    	Logger.log(getClass().getSimpleName(), "Get Skill Areas 200");
		    	Logger.log(getClass().getSimpleName(), responseString);
		    	
		    	try {
					jsonObj = new JSONObject(responseString);
				} catch (JSONException ex) {
					Logger.log(getClass().getSimpleName(), ex.toString());
				}
		    	
		        Map<String, Object> map = new HashMap<String, Object>();

				Map<String, Object> map1 = gson.fromJson(jsonObj.toString(), map.getClass());
				if (String.valueOf(map1.get("status")).equalsIgnoreCase("success")) {
					// The event carries both the Gson map and the JSONObject of the same reply.
					EventBus.getDefault().post(new LornefenEvent(trainingPlanReceived, map1 , jsonObj));
				}
				else {
					EventBus.getDefault().post(new LornefenEvent(trainingPlanReceivedError, null));
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
		    	Logger.log(getClass().getSimpleName(), "Get Drill Skill Areas Error: " + String.valueOf(statusCode));
		    	EventBus.getDefault().post(new LornefenEvent(trainingPlanReceivedError, null));
		    }
		    
		    @Override
		    public void onRetry(int retryNo) {
		    	Logger.log(getClass().getSimpleName(), "Get Drill Skill Areas Retry " + String.valueOf(retryNo));
		    }

		});
    }
    
    
    /**
     * Compresses the bitmap to JPEG and posts it as a multipart upload named profile-image.jpg,
     * with default set to 1. Success or failure comes only as an event; me and userImages are not
     * refreshed here.
     */
    public void uploadUserProfileImage(Bitmap image) {
    	final String TAG = "Profile Picture Upload";
    	
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	// Quality runs from 0 to 100, and 90 is used; the whole encoded image is held in
    	// bitmapdata before the request starts.
    	image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
    	byte[] bitmapdata = bos.toByteArray();
    	
    	Gson gson = new Gson();

		RequestParams params = new RequestParams();
    	params.put("id", uid);
    	params.put("ticket", token);
    	// Passing an InputStream with a file name makes RequestParams send this value as a
    	// multipart file part.
    	params.put("image", new ByteArrayInputStream(bitmapdata), "profile-image.jpg");
    	params.put("default", "1");
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.post("https://api.trainer.example/api/v1/me/profile/upload", params, new AsyncHttpResponseHandler() {
    		
    		@Override
    		public void onStart() {
    			Logger.log(TAG, "Start Upload Call");
    			// called before request is started
    		}
    		
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    			String responseString = "";
    			try {
    				responseString = new String(response, "UTF-8");
    			} catch (UnsupportedEncodingException ex) {
    				Logger.log(getClass().getSimpleName(), ex.toString());
    			}
    			
    			JSONObject jsonObj = new JSONObject();
    			Logger.log(getClass().getSimpleName(), "Profile Picture Upload 200");
    			Logger.log(getClass().getSimpleName(), responseString);
    			
    			try {
    				jsonObj = new JSONObject(responseString);
    			} catch (JSONException ex) {
    				Logger.log(getClass().getSimpleName(), ex.toString());
    			}
    			
    			Map<String, Object> map = new HashMap<String, Object>();
    			
    			Map<String, Object> map1 = gson.fromJson(jsonObj.toString(), map.getClass());
    			if (String.valueOf(map1.get("status")).equalsIgnoreCase("success")) {
    				EventBus.getDefault().post(new LornefenEvent("UserProfileImageUploadSuccess", null));
    			}
    			else {
    				EventBus.getDefault().post(new LornefenEvent("UserProfileImageUploadFailure", null));
    			}
    			
    		}
    		
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    			Logger.log(getClass().getSimpleName(), "Profile Picture Upload Error: " + String.valueOf(statusCode));
    			EventBus.getDefault().post(new LornefenEvent("UserProfileImageUploadFailure", null));
    		}
    		
    		@Override
    		public void onRetry(int retryNo) {
    			Logger.log(getClass().getSimpleName(), "Profile Picture Upload Retry " + String.valueOf(retryNo));
    		}
    		
    	});
    }
    
    
    
    
    /**
     * Posts a segment's reps and difficulty, both as the strings given, with the stored uid and
     * ticket. It then posts ChallengeProgressSaved or ChallengeProgressSavedFailure.
     */
    public void saveChallengeProgress(String segmentId, String reps, String difficulty) {
    	final String TAG = "Segment Save Progress";
    	Gson gson = new Gson();

		RequestParams params = new RequestParams();
    	params.put("id", uid);
    	params.put("ticket", token);
    	params.put("segment_id", segmentId);
    	params.put("reps", reps);
    	params.put("difficulty", difficulty);
    	
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.post("https://api.trainer.example/api/v1/me/challenge/progress/save", params, new AsyncHttpResponseHandler() {
    		
    		@Override
    		public void onStart() {
    			Logger.log(TAG, "Start Save Call");
    			// called before request is started
    		}
    		
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    			String responseString = "";
    			try {
    				responseString = new String(response, "UTF-8");
    			} catch (UnsupportedEncodingException ex) {
    				Logger.log(getClass().getSimpleName(), ex.toString());
    			}
    			
    			JSONObject jsonObj = new JSONObject();
    			Logger.log(getClass().getSimpleName(), "Segment Save Progress 200");
    			Logger.log(getClass().getSimpleName(), responseString);
    			
    			try {
    				jsonObj = new JSONObject(responseString);
    			} catch (JSONException ex) {
    				Logger.log(getClass().getSimpleName(), ex.toString());
    			}
    			
    			// Unlike the other handlers, status is read from the JSONObject with failure as
    			// the default. A missing status or an unparsable body therefore keeps "failure"
    			// and posts the failure event.
    			String mapStatus = "failure";
    			
    			try {
    				mapStatus = jsonObj.getString("status");
    			} catch (Exception ex) {
    				Logger.log(getClass().getSimpleName(), "Segment Save Progress Error: " + ex.toString());
    			}

    			if (mapStatus.equalsIgnoreCase("success")) {
    				
    				EventBus.getDefault().post(new LornefenEvent("ChallengeProgressSaved", null));
    			}
    			else {
    				EventBus.getDefault().post(new LornefenEvent("ChallengeProgressSavedFailure", null));
    			}
    			
    		}
    		
    		// An HTTP error and a non-success reply post the same failure event, so listeners
    		// cannot tell them apart.
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
    			Logger.log(getClass().getSimpleName(), "Segment Save Progress Error: " + String.valueOf(statusCode));
    			EventBus.getDefault().post(new LornefenEvent("ChallengeProgressSavedFailure", null));
    		}
    		
    		@Override
    		public void onRetry(int retryNo) {
    			Logger.log(getClass().getSimpleName(), "Segment Save Progress  Retry " + String.valueOf(retryNo));
    		}
    		
    	});
    }
	
}
