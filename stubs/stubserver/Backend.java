package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Part;
import stubserver.StubServer.Reply;

/**
 * The training-backend part of the stub server (see StubServer): answers
 * https://api.trainer.example/api/v1/{path} from the data file and in-memory state.
 *
 * Shapes, as the app parses them: {"status":"success","data":...}; failures are HTTP 200
 * {"status":"failure","data":"<message>","message":"<message>"} (the app reads the message under
 * "data"); ids are {"$oid":"..."}; names, titles and descriptions are JSON text keyed "en-US".
 * A "user" below is {_id, email, first_name, last_name, username, birthday, gender, timezone,
 * platform, is_coach (0/1), facebook_id?, image:[{_id, path, name, content_type, size, default}],
 * subscription ("" = none; the app counts any non-empty text as subscribed)} plus whatever else
 * register was sent; a "session" is a user plus "ticket" (and "fbAccessToken"/"accessToken" on the
 * Facebook paths).
 *
 *   GET  products/android/inapp/get        -> data: [in-app product ids]
 *   GET  subscription/hit                  -> bare integer body (free watches before subscribing)
 *   GET  ad/tag                            -> empty body (no ad tag)
 *   GET  sport/{sport}/skillareas          -> data: [{_id, name, sport_id, order}]
 *   POST login          email, password    -> data: session | failure "Invalid email or password"
 *   POST register       email, password, first_name, last_name, birthday, gender, timezone,
 *                       username, platform, is_coach (all stored)  -> data: session
 *                       | failure "A user with this email already exists"
 *   GET  register/exists  email            -> {"status":"success","exists":1|0}
 *   POST login-facebook   facebook_id, user_token (must be that Facebook test account's token)
 *                       -> data: session (a user with that facebook_id, else the user with the
 *                          account's email, which is then linked) | failure
 *   POST register-facebook facebook_id, access_token (checked the same way), email, names, ...,
 *                       is_coach -> data: session | failure "... already exists"
 * User calls: "ticket" plus the user's id under "id" or "segmentId" (as each caller sends it; an
 * empty or absent id means the ticket alone decides, as getMe sends it); a wrong ticket or id
 * answers failure "Invalid or expired ticket".
 *   POST me                                -> data: user
 *   GET  user/watches                      -> data: count of the user's watches
 *   POST user/watch      segment_id        -> data: new count
 *   POST me/segments/{area}                -> data: [segment], each {_id, skillarea_id, name, title,
 *                          description, reps, is_challenge, additional?{product_id, product_btn_text},
 *                          progress: null | {segment_id, reps, reps_time?, difficulty?, updated_at}}
 *   POST me/drill/{drill}                  -> data: segment + challenges: [segment]
 *   POST me/profile/coachplayer  is_coach  -> data: user
 *   POST me/profile/upload  multipart image (file), default ("1" puts it first) -> data: user; the
 *                          picture is then served at its image path, GET /uploads/{id}/{name}
 *   POST me/challenge/progress/save  segment_id, reps, reps_time? difficulty? -> data: progress
 *   POST me/challenge/progress/track segment_id, status -> data: the recorded entry
 *   POST user/video/watch  video_id, type, event, length, event_time, timestamp, platform -> data: entry
 *   POST me/receipt/upload/android  receipt -> failure "... not paid" unless POST /stub/billing?paid=1,
 *                          then the user's subscription is set and data: user
 */
final class Backend {

    private static final class User {
        final String id;
        final JsonObject fields = new JsonObject();
        final List<JsonObject> images = new ArrayList<>();
        String password;      // null for Facebook sign-ups
        String facebookId;
        String subscription = "";
        int watches;

        User(String id) {
            this.id = id;
        }
    }

    /** Params that are not stored as user fields. */
    private static final Set<String> NOT_FIELDS = Set.of("password", "access_token", "facebook_id", "id", "ticket", "lang");

    private final JsonObject data;
    private final Map<String, JsonObject> areas = new LinkedHashMap<>();
    private final Map<String, JsonObject> segments = new LinkedHashMap<>();
    private final Map<String, String> segmentArea = new HashMap<>();
    private final Map<String, JsonObject> facebookAccounts = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tickets = new HashMap<>();                      // ticket -> user id
    private final Map<String, Map<String, JsonObject>> progress = new HashMap<>();    // user -> segment -> progress
    private final Map<String, Part> pictures = new HashMap<>();                      // image id -> upload
    private final JsonArray watchLog = new JsonArray();
    private final JsonArray flowTracks = new JsonArray();
    private final JsonArray videoTracks = new JsonArray();
    private final JsonArray receipts = new JsonArray();
    private final SecureRandom random = new SecureRandom();
    private boolean billingPaid;

    Backend(JsonObject data) {
        this.data = data;
        for (JsonElement a : data.getAsJsonArray("skill_areas")) {
            JsonObject area = a.getAsJsonObject();
            String areaId = oidOf(area);
            areas.put(areaId, area);
            for (JsonElement s : area.getAsJsonArray("segments")) {
                segments.put(oidOf(s.getAsJsonObject()), s.getAsJsonObject());
                segmentArea.put(oidOf(s.getAsJsonObject()), areaId);
            }
        }
        for (JsonElement f : data.getAsJsonArray("facebook_accounts")) {
            facebookAccounts.put(f.getAsJsonObject().get("id").getAsString(), f.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User(oidOf(u));
            for (String key : u.keySet()) {
                if (!key.equals("_id") && !NOT_FIELDS.contains(key)) {
                    user.fields.add(key, u.get(key).deepCopy());
                }
            }
            user.password = u.has("password") ? u.get("password").getAsString() : null;
            user.facebookId = u.has("facebook_id") ? u.get("facebook_id").getAsString() : null;
            users.put(user.id, user);
        }
    }

    synchronized Reply api(String method, String path, Map<String, String> p, Map<String, Part> files) {
        String[] s = path.split("/");
        switch (method + " " + path) {
            case "GET products/android/inapp/get":
                return ok(data.get("inapp_products").deepCopy());
            case "GET subscription/hit":
                return Reply.text(String.valueOf(data.get("free_watches").getAsInt()));
            case "GET ad/tag":
                return Reply.text("");
            case "POST login":
                return login(p);
            case "POST register":
                return register(p);
            case "GET register/exists": {
                JsonObject answer = success(JsonNull.INSTANCE);
                answer.addProperty("exists", userByEmail(p.get("email")) != null ? 1 : 0);
                return Reply.json(200, answer);
            }
            case "POST login-facebook":
                return loginFacebook(p);
            case "POST register-facebook":
                return registerFacebook(p);
            default:
        }
        if (method.equals("GET") && s.length == 3 && s[0].equals("sport") && s[2].equals("skillareas")) {
            return skillAreas(s[1]);
        }
        String route = method + " " + (s.length == 3 && s[0].equals("me") && (s[1].equals("segments") || s[1].equals("drill"))
                ? "me/" + s[1] + "/*" : path);
        if (!Set.of("POST me", "GET user/watches", "POST user/watch", "POST me/segments/*", "POST me/drill/*",
                "POST me/profile/coachplayer", "POST me/profile/upload", "POST me/challenge/progress/save",
                "POST me/challenge/progress/track", "POST user/video/watch", "POST me/receipt/upload/android").contains(route)) {
            return Reply.json(404, failure("no such endpoint: " + method + " /api/v1/" + path));
        }
        User u = authenticate(p);
        if (u == null) {
            return fail("Invalid or expired ticket");
        }
        switch (route) {
            case "POST me":
                return ok(view(u));
            case "GET user/watches":
                return ok(new JsonPrimitive(u.watches));
            case "POST user/watch": {
                String segmentId = p.get("segment_id");
                if (!segments.containsKey(segmentId)) {
                    return fail("Unknown segment");
                }
                u.watches++;
                watchLog.add(record(u, "segment_id", segmentId));
                return ok(new JsonPrimitive(u.watches));
            }
            case "POST me/segments/*": {
                JsonObject area = areas.get(s[2]);
                if (area == null) {
                    return fail("Unknown skill area");
                }
                JsonArray list = new JsonArray();
                for (JsonElement seg : area.getAsJsonArray("segments")) {
                    list.add(segmentView(u, seg.getAsJsonObject()));
                }
                return ok(list);
            }
            case "POST me/drill/*": {
                JsonObject drill = segments.get(s[2]);
                if (drill == null) {
                    return fail("Unknown drill");
                }
                JsonObject answer = segmentView(u, drill);
                JsonArray challenges = new JsonArray();
                if (drill.has("challenges")) {
                    for (JsonElement id : drill.getAsJsonArray("challenges")) {
                        challenges.add(segmentView(u, segments.get(id.getAsString())));
                    }
                }
                answer.add("challenges", challenges);
                return ok(answer);
            }
            case "POST me/profile/coachplayer": {
                String flag = p.getOrDefault("is_coach", "");
                if (!Set.of("0", "1", "true", "false").contains(flag)) {
                    return fail("is_coach must be 0 or 1");
                }
                u.fields.addProperty("is_coach", flag(flag));
                return ok(view(u));
            }
            case "POST me/profile/upload":
                return upload(u, p, files);
            case "POST me/challenge/progress/save":
                return saveProgress(u, p);
            case "POST me/challenge/progress/track": {
                if (!segments.containsKey(p.get("segment_id")) || p.getOrDefault("status", "").isEmpty()) {
                    return fail("Unknown segment or empty status");
                }
                JsonObject entry = record(u, "segment_id", p.get("segment_id"));
                entry.addProperty("status", p.get("status"));
                flowTracks.add(entry);
                return ok(entry.deepCopy());
            }
            case "POST user/video/watch": {
                if (p.getOrDefault("video_id", "").isEmpty()) {
                    return fail("video_id is required");
                }
                JsonObject entry = record(u, "video_id", p.get("video_id"));
                p.forEach((k, v) -> {
                    if (!NOT_FIELDS.contains(k)) {
                        entry.addProperty(k, v);
                    }
                });
                videoTracks.add(entry);
                return ok(entry.deepCopy());
            }
            default: // POST me/receipt/upload/android
                return receipt(u, p);
        }
    }

    // ---------------------------------------------------------------- sign-in and sign-up

    private Reply login(Map<String, String> p) {
        if (p.getOrDefault("email", "").isBlank() || p.getOrDefault("password", "").isEmpty()) {
            return fail("Email and password are required");
        }
        User u = userByEmail(p.get("email"));
        if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
            return fail("Invalid email or password");
        }
        return ok(session(u, null));
    }

    private Reply register(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (!email.contains("@")) {
            return fail("A valid email address is required");
        }
        if (userByEmail(email) != null) {
            return fail("A user with this email already exists");
        }
        String facebookId = p.get("facebook_id");
        String token = p.get("access_token");
        boolean viaFacebook = facebookId != null && !facebookId.isEmpty();
        if (viaFacebook && !validFacebook(facebookId, token)) {
            return fail("Invalid Facebook account or access token");
        }
        if (viaFacebook && userByFacebookId(facebookId) != null) {
            return fail("A user with this Facebook account already exists");
        }
        if (!viaFacebook && p.getOrDefault("password", "").isEmpty()) {
            return fail("A password is required");
        }
        User u = newUser(p);
        u.password = viaFacebook ? null : p.get("password");
        u.facebookId = viaFacebook ? facebookId : null;
        return ok(session(u, viaFacebook ? token : null));
    }

    private Reply registerFacebook(Map<String, String> p) {
        String facebookId = p.get("facebook_id");
        if (!validFacebook(facebookId, p.get("access_token"))) {
            return fail("Invalid Facebook account or access token");
        }
        if (userByFacebookId(facebookId) != null) {
            return fail("A user with this Facebook account already exists");
        }
        Map<String, String> fields = new LinkedHashMap<>(p);
        if (fields.getOrDefault("email", "").isEmpty()) {
            fields.put("email", facebookAccounts.get(facebookId).get("email").getAsString());
        }
        if (userByEmail(fields.get("email")) != null) {
            return fail("A user with this email already exists");
        }
        User u = newUser(fields);
        u.facebookId = facebookId;
        return ok(session(u, p.get("access_token")));
    }

    private Reply loginFacebook(Map<String, String> p) {
        String facebookId = p.get("facebook_id");
        if (!validFacebook(facebookId, p.get("user_token"))) {
            return fail("Invalid Facebook account or access token");
        }
        User u = userByFacebookId(facebookId);
        if (u == null) {  // a user who signed up by email with the same address: link the account
            u = userByEmail(facebookAccounts.get(facebookId).get("email").getAsString());
            if (u == null || u.facebookId != null) {
                return fail("No user is registered with this Facebook account");
            }
            u.facebookId = facebookId;
        }
        return ok(session(u, p.get("user_token")));
    }

    private boolean validFacebook(String facebookId, String token) {
        JsonObject account = facebookId == null ? null : facebookAccounts.get(facebookId);
        return account != null && account.get("token").getAsString().equals(token);
    }

    private User newUser(Map<String, String> p) {
        User u = new User(newOid());
        p.forEach((k, v) -> {
            if (!NOT_FIELDS.contains(k)) {
                u.fields.addProperty(k, v);
            }
        });
        u.fields.addProperty("email", p.get("email").trim());
        u.fields.addProperty("is_coach", flag(p.get("is_coach")));
        if (!u.fields.has("username")) {
            u.fields.addProperty("username", p.get("email").trim().split("@")[0]);
        }
        users.put(u.id, u);
        return u;
    }

    /** A user's answer plus a fresh ticket (and the Facebook token on the Facebook paths). */
    private JsonObject session(User u, String facebookToken) {
        JsonObject o = view(u);
        String ticket = hex(16);
        tickets.put(ticket, u.id);
        o.addProperty("ticket", ticket);
        if (facebookToken != null) {
            o.addProperty("fbAccessToken", facebookToken);   // read by the newer model
            o.addProperty("accessToken", facebookToken);     // read by the older model
        }
        return o;
    }

    private User authenticate(Map<String, String> p) {
        String userId = p.get("ticket") == null ? null : tickets.get(p.get("ticket"));
        if (userId == null) {
            return null;
        }
        String claimed = p.getOrDefault("id", "").isEmpty() ? p.getOrDefault("segmentId", "") : p.get("id");
        return claimed.isEmpty() || claimed.equals(userId) ? users.get(userId) : null;
    }

    // ---------------------------------------------------------------- content, progress, uploads, billing

    private Reply skillAreas(String sportId) {
        if (!sportId.equals(data.get("sport_id").getAsString())) {
            return fail("Unknown sport");
        }
        JsonArray list = new JsonArray();
        int order = 0;
        for (Map.Entry<String, JsonObject> e : areas.entrySet()) {
            JsonObject area = new JsonObject();
            area.add("_id", oid(e.getKey()));
            area.add("name", text(e.getValue().get("name")));
            area.add("sport_id", oid(sportId));
            area.addProperty("order", ++order);
            list.add(area);
        }
        return ok(list);
    }

    private JsonObject segmentView(User u, JsonObject segment) {
        JsonObject o = new JsonObject();
        for (String key : segment.keySet()) {
            if (!key.equals("challenges")) {
                boolean localized = key.equals("title") || key.equals("description");
                o.add(key, localized ? text(segment.get(key)) : segment.get(key).deepCopy());
            }
        }
        String id = oidOf(segment);
        o.add("skillarea_id", oid(segmentArea.get(id)));
        JsonObject saved = progress.getOrDefault(u.id, Map.of()).get(id);
        o.add("progress", saved == null ? JsonNull.INSTANCE : saved.deepCopy());
        return o;
    }

    private Reply saveProgress(User u, Map<String, String> p) {
        String segmentId = p.get("segment_id");
        if (!segments.containsKey(segmentId)) {
            return fail("Unknown segment");
        }
        int reps = StubServer.intParam(p.get("reps"), -1);
        if (reps < 0) {
            return fail("reps must be a whole number");
        }
        JsonObject saved = new JsonObject();
        saved.addProperty("segment_id", segmentId);
        saved.addProperty("reps", reps);
        for (String key : new String[] {"reps_time", "difficulty"}) {
            if (p.containsKey(key)) {
                saved.addProperty(key, p.get(key));
            }
        }
        saved.addProperty("updated_at", Instant.now().toString());
        progress.computeIfAbsent(u.id, k -> new HashMap<>()).put(segmentId, saved);
        return ok(saved.deepCopy());
    }

    private Reply upload(User u, Map<String, String> p, Map<String, Part> files) {
        Part part = files.containsKey("image") ? files.get("image") : files.values().stream().findFirst().orElse(null);
        if (part == null || part.bytes().length == 0) {
            return fail("No image uploaded");
        }
        String imageId = newOid();
        String name = part.filename().replaceAll("[^A-Za-z0-9._-]", "_");
        if (part.contentType().equals("application/octet-stream")) {   // how the app's client sends a stream
            String lower = name.toLowerCase();
            String type = lower.endsWith(".png") ? "image/png" : lower.matches(".*\\.jpe?g") ? "image/jpeg" : part.contentType();
            part = new Part(part.filename(), type, part.bytes());
        }
        pictures.put(imageId, part);
        boolean isDefault = "1".equals(p.get("default"));
        JsonObject image = new JsonObject();
        image.add("_id", oid(imageId));
        image.addProperty("path", "https://api.trainer.example/uploads/" + imageId + "/" + name);
        image.addProperty("name", part.filename());
        image.addProperty("content_type", part.contentType());
        image.addProperty("size", part.bytes().length);
        image.addProperty("default", isDefault ? 1 : 0);
        if (isDefault) {
            u.images.forEach(i -> i.addProperty("default", 0));
            u.images.add(0, image);   // the app shows the first image as the avatar
        } else {
            u.images.add(image);
        }
        return ok(view(u));
    }

    synchronized Reply uploadedPicture(String rest) {
        Part part = pictures.get(rest.split("/")[0]);
        return part == null ? Reply.json(404, failure("no such picture"))
                : new Reply(200, part.contentType(), part.bytes());
    }

    private Reply receipt(User u, Map<String, String> p) {
        String receipt = p.getOrDefault("receipt", "");
        if (receipt.isEmpty()) {
            return fail("receipt is required");
        }
        JsonObject entry = record(u, "receipt", receipt);
        entry.addProperty("paid", billingPaid);
        receipts.add(entry);
        if (!billingPaid) {
            return fail("Receipt not verified: the purchase is not paid");
        }
        String product = "android";
        try {
            product = JsonParser.parseString(receipt).getAsJsonObject().get("productId").getAsString();
        } catch (Exception notJsonOrNoProduct) {
            // keep "android"
        }
        u.subscription = product;
        return ok(view(u));
    }

    synchronized void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    synchronized JsonObject state() {
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        for (User u : users.values()) {
            JsonObject v = view(u);
            v.addProperty("watches", u.watches);
            list.add(v);
        }
        o.add("users", list);
        o.add("progress", StubServer.GSON.toJsonTree(progress));
        o.add("watches", watchLog.deepCopy());
        o.add("flow_tracks", flowTracks.deepCopy());
        o.add("video_tracks", videoTracks.deepCopy());
        o.add("receipts", receipts.deepCopy());
        o.addProperty("billing_paid", billingPaid);
        return o;
    }

    synchronized JsonObject facebookAccountByToken(String token) {
        for (JsonObject account : facebookAccounts.values()) {
            if (account.get("token").getAsString().equals(token)) {
                return account;
            }
        }
        return null;
    }

    synchronized JsonObject facebookAccountById(String id) {
        return facebookAccounts.get(id);
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject view(User u) {
        JsonObject o = new JsonObject();
        o.add("_id", oid(u.id));
        u.fields.entrySet().forEach(e -> o.add(e.getKey(), e.getValue().deepCopy()));
        if (u.facebookId != null) {
            o.addProperty("facebook_id", u.facebookId);
        }
        JsonArray images = new JsonArray();
        u.images.forEach(i -> images.add(i.deepCopy()));
        o.add("image", images);
        o.addProperty("subscription", u.subscription);
        return o;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.fields.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private User userByFacebookId(String facebookId) {
        for (User u : users.values()) {
            if (facebookId != null && facebookId.equals(u.facebookId)) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject record(User u, String key, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("user_id", u.id);
        entry.addProperty(key, value);
        entry.addProperty("at", Instant.now().toString());
        return entry;
    }

    /** {"en-US": ...} objects from the data file go out as JSON text, as the app re-parses them. */
    private static JsonElement text(JsonElement value) {
        return value.isJsonPrimitive() ? value : new JsonPrimitive(StubServer.GSON.toJson(value));
    }

    private static int flag(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value) ? 1 : 0;
    }

    private static JsonObject oid(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("$oid", id);
        return o;
    }

    private static String oidOf(JsonObject o) {
        return o.getAsJsonObject("_id").get("$oid").getAsString();
    }

    /** A new 24-hex-digit id starting with "5a", so it never reads as a number. */
    private String newOid() {
        String id;
        do {
            id = "5a" + hex(11);
        } while (users.containsKey(id) || pictures.containsKey(id) || segments.containsKey(id));
        return id;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static JsonObject success(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.add("data", data);
        return o;
    }

    static JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failure");
        o.addProperty("data", message);
        o.addProperty("message", message);
        return o;
    }

    private static Reply ok(JsonElement data) {
        return Reply.json(200, success(data));
    }

    private static Reply fail(String message) {
        return Reply.json(200, failure(message));
    }
}
