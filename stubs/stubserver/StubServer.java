/*
 * Stub server: stands in, for the app's tests and for its start command, for three outside servers
 * the app calls, written from the app's own calls (not the real services):
 *   - the training backend          https://api.trainer.example/api/v1/...   (see Backend.java)
 *   - Facebook Graph, two paths      https://graph.facebook.com/me?access_token=..&fields=..
 *                                    https://graph.facebook.com/{id}/picture[?redirect=false]
 *   - the shop's product pages       https://shop.trainer.example/products.json[?page=N&limit=M]
 *                                    https://shop.trainer.example/products/{id}.json
 *
 * Run:   java -cp target/classes:<gson jar> stubserver.StubServer <data.json> <keystore.jks>
 * It listens with HTTPS on 127.0.0.1:443, or the address given third, (keystore password "changeit", key alias "stub"; the
 * certificate names the three hosts), prints "stub server ready" once listening, and logs every
 * request to stdout (method, host, path, status; no query strings, which carry tokens). All state
 * is in memory: every start begins clean from the data file.
 *
 * Control endpoints, served only by this stub (on any of its host names):
 *   POST /stub/billing?paid=1   receipt uploads (me/receipt/upload/android) now answer paid;
 *                    paid=0     back to unpaid, which is how the server starts
 *   GET  /stub/state            JSON dump of users (no passwords), progress, watches, tracking
 *                               calls, receipts and uploaded pictures, for tests to check
 *   POST /stub/answer?path=P&status=N&body=B   requests to api/v1/P answer status N with
 *                               the text body B instead, until the server restarts
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One answer: HTTP status, content type and body. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8",
                    GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One uploaded file of a multipart request. */
    record Part(String filename, String contentType, byte[] bytes) { }

    private final Backend backend;
    private final JsonObject data;
    private final Map<String, Reply> answers = new java.util.concurrent.ConcurrentHashMap<>();

    StubServer(JsonObject data) {
        this.data = data;
        this.backend = new Backend(data);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -cp <classes>:<gson.jar> stubserver.StubServer <data.json> <keystore.jks> [address]");
            System.exit(2);
        }
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(args[0]))).getAsJsonObject();
        StubServer stub = new StubServer(data);

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stub server ready");
        System.out.flush();
    }

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        Reply reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Part> files = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params, files);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            path = URLDecoder.decode(path, StandardCharsets.UTF_8);
            reply = route(method, host, path, params, files);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            reply = Reply.json(500, Backend.failure("stub server error: " + e));
        }
        System.out.println(method + " " + host + " " + path + " -> " + reply.status());
        System.out.flush();
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            out.write(reply.body());
        } catch (Exception e) {
            System.out.println("  could not answer: " + e);
        }
    }

    private Reply route(String method, String host, String path, Map<String, String> p, Map<String, Part> files) {
        if (path.startsWith("/stub/")) {
            return control(method, path, p);
        }
        if (host.equals("graph.facebook.com")) {
            return graph(path, p);
        }
        if (host.equals("shop.trainer.example")) {
            return shop(path, p);
        }
        if (answers.containsKey(path)) {
            return answers.get(path);
        }
        if (path.startsWith("/api/v1/")) {
            return backend.api(method, path.substring("/api/v1/".length()), p, files);
        }
        if (path.startsWith("/uploads/") && method.equals("GET")) {
            return backend.uploadedPicture(path.substring("/uploads/".length()));
        }
        return Reply.json(404, Backend.failure("not found: " + path));
    }

    private Reply control(String method, String path, Map<String, String> p) {
        if (path.equals("/stub/billing") && method.equals("POST")) {
            boolean paid = "1".equals(p.get("paid")) || "true".equalsIgnoreCase(p.get("paid"));
            backend.setBillingPaid(paid);
            JsonObject d = new JsonObject();
            d.addProperty("paid", paid);
            return Reply.json(200, Backend.success(d));
        }
        if (path.equals("/stub/answer") && method.equals("POST")) {
            answers.put("/api/v1/" + p.get("path"), new Reply(intParam(p.get("status"), 500),
                    "text/plain; charset=utf-8", p.getOrDefault("body", "").getBytes(StandardCharsets.UTF_8)));
            return Reply.json(200, Backend.success(new JsonObject()));
        }
        if (path.equals("/stub/state") && method.equals("GET")) {
            return Reply.json(200, Backend.success(backend.state()));
        }
        return Reply.json(404, Backend.failure("unknown control endpoint: " + method + " " + path));
    }

    // ---------------------------------------------------------------- Facebook Graph

    private Reply graph(String path, Map<String, String> p) {
        String[] s = path.replaceAll("^/+(v[0-9.]+/)?", "").split("/");
        if (s.length == 1 && s[0].equals("me")) {
            JsonObject account = backend.facebookAccountByToken(p.get("access_token"));
            if (account == null) {
                return graphError(400, "Invalid OAuth access token.", 190);
            }
            // Default fields are all the account has (the older SDK's answer); "fields" narrows them.
            JsonObject me = new JsonObject();
            String fields = p.get("fields");
            // A requested field that the account lacks is silently left out here, whereas Graph
            // answers a request for a field that does not exist with an error.
            for (String key : account.keySet()) {
                boolean asked = fields == null || key.equals("id")
                        || ("," + fields.replace(" ", "") + ",").contains("," + key + ",");
                if (asked && !key.startsWith("_") && !key.equals("token") && !key.startsWith("picture")) {
                    me.add(key, account.get(key));
                }
            }
            return Reply.json(200, me);
        }
        if (s.length == 2 && s[1].equals("picture")) {
            JsonObject account = backend.facebookAccountById(s[0]);
            if (account == null) {
                return graphError(404, "Unsupported get request. Object with ID '" + s[0] + "' does not exist.", 100);
            }
            boolean hasPicture = account.has("picture_png_base64");
            // Without redirect=false this stub sends the image bytes directly with status 200,
            // whereas Graph answers such a request with a 302 redirect to the image URL.
            if (!"false".equals(p.get("redirect")) && hasPicture) {
                return picture(account);
            }
            JsonObject d = new JsonObject();
            // Height and width only echo the request (50 when absent or not a number), whereas
            // Graph reports the size of the image it actually picked.
            d.addProperty("height", intParam(p.get("height"), 50));
            d.addProperty("width", intParam(p.get("width"), 50));
            // Graph still gives a url for a silhouette, pointing at its default picture; here only
            // accounts with stored picture bytes get a url.
            d.addProperty("is_silhouette", !hasPicture);
            if (hasPicture) {  // without a picture there is no url: the app's picture task then yields null
                d.addProperty("url", "https://graph.facebook.com/" + s[0] + "/picture/image.png");
            }
            JsonObject answer = new JsonObject();
            answer.add("data", d);
            return Reply.json(200, answer);
        }
        if (s.length == 3 && s[1].equals("picture") && s[2].equals("image.png")) {
            JsonObject account = backend.facebookAccountById(s[0]);
            if (account != null && account.has("picture_png_base64")) {
                return picture(account);
            }
        }
        return graphError(404, "Unknown path components: " + path, 2500);
    }

    private static Reply picture(JsonObject account) {
        return new Reply(200, "image/png", Base64.getDecoder().decode(account.get("picture_png_base64").getAsString()));
    }

    private static Reply graphError(int status, String message, int code) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", "OAuthException");
        e.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.add("error", e);
        return Reply.json(status, answer);
    }

    // ---------------------------------------------------------------- shop

    private Reply shop(String path, Map<String, String> p) {
        JsonArray products = data.getAsJsonArray("shop_products");
        if (path.equals("/products.json")) {
            int limit = Math.max(1, intParam(p.get("limit"), 50));
            int page = Math.max(1, intParam(p.get("page"), 1));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * limit; i < Math.min(products.size(), page * limit); i++) {
                list.add(products.get(i).deepCopy());
            }
            JsonObject answer = new JsonObject();
            answer.add("products", list);
            return Reply.json(200, answer);
        }
        if (path.startsWith("/products/") && path.endsWith(".json")) {
            String id = path.substring("/products/".length(), path.length() - ".json".length());
            for (JsonElement product : products) {
                if (product.getAsJsonObject().get("id").getAsString().equals(id)) {
                    JsonObject answer = new JsonObject();
                    answer.add("product", product.deepCopy());
                    return Reply.json(200, answer);
                }
            }
        }
        if (path.startsWith("/images/") && data.has("shop_image_png_base64")) {
            return new Reply(200, "image/png", Base64.getDecoder().decode(data.get("shop_image_png_base64").getAsString()));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errors", "Not Found");
        return Reply.json(404, answer);
    }

    // ---------------------------------------------------------------- request parsing

    static int intParam(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }

    /** multipart/form-data: text parts become params, parts with a filename become files. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, Part> files) {
        String boundary = contentType.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;  // closing delimiter
            }
            int headersStart = start + 2;  // skip CRLF after the delimiter
            int headersEnd = indexOf(body, headerEnd, headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + headerEnd.length, next);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            String type = headers.replaceFirst("(?is).*content-type:\\s*([^\r\n;]+).*", "$1");
            if (type.equals(headers)) {
                type = "application/octet-stream";
            }
            if (name != null && filename != null) {
                files.put(name, new Part(filename, type.trim(), content));
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
