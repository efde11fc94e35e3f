// Stand-in for the app's backend server (its real service is not available here): a small HTTP
// server on 127.0.0.1 answering every endpoint the app calls (API under AppConfig.getBaseUrl(),
// sign-in under AppConfig.getWebHost(), the version file, article images) from BackendData.
package com.valneria.mobile_phone.lamembers.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valneria.mobile_phone.lamembers.support.AesCipherUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each request is read whole in handle, recorded in the received list before it is routed (so
 * failed or refused calls are recorded too), and then dispatched on its method and path together.
 * API calls pass through api, which answers 503 in maintenance before it checks for a non-empty
 * Bearer header and turns any runtime error from an endpoint into a 400 error body. Sign-in calls
 * pass through web, which checks the Basic header first and gives maintenance as returncode -2
 * with status 200. Endpoints read and write the shared BackendData, and any other uncaught runtime
 * error becomes a 500 error body in handle.
 */
public final class BackendServer {
    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String authorization;
        public final String userAgent;
        public final String body;

        Received(String method, String path, Map<String, String> query, String authorization, String userAgent, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.userAgent = userAgent;
            this.body = body;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The error body the API's response classes read: {code, message}. */
        static Reply error(int status, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("code", status);
            json.addProperty("message", message);
            return json(status, json);
        }
    }

    private static final Pattern IMAGE_PATH = Pattern.compile("/images/article/(\\d+)\\.png");

    private final BackendData data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private BackendServer(BackendData data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts on a free port of 127.0.0.1. */
    public static BackendServer start(BackendData data) throws IOException {
        BackendServer server = new BackendServer(data);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:port", no trailing slash, like the hosts in AppConfig. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public BackendData data() {
        return data;
    }

    /** Every request received so far, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests received on one path, e.g. "/apis/v1/steps". */
    public List<Received> received(String path) {
        List<Received> matching = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equals(path)) {
                matching.add(request);
            }
        }
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parseQuery(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("User-Agent"), body);
            received.add(request);
            reply = route(request);
        } catch (RuntimeException e) {
            reply = Reply.error(500, "server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Received request) {
        switch (request.method + " " + request.path) {
            case "GET /apis/v1/stepsThreshold":
                return api(request, this::stepsThreshold);
            case "POST /apis/v1/fcmtoken":
                return api(request, this::fcmToken);
            case "POST /apis/v1/steps":
                return api(request, this::steps);
            case "POST /apis/v1/todaysSteps":
                return api(request, this::todaysSteps);
            case "POST /apis/v1/getUserInfo":
                return api(request, this::userInfo);
            case "POST /apis/v3/article":
                return api(request, this::articles);
            case "GET /apis/v1/getScheduleCharging":
                return api(request, this::getScheduleCharging);
            case "POST /apis/v1/setScheduleCharging":
                return api(request, this::setScheduleCharging);
            case "POST /common/authentication/rkxrkAuthenticate/encryptedToken/":
                return web(request, this::authenticate);
            case "POST /common/push/fcmRegist/":
                return web(request, this::fcmRegist);
            case "GET /version.txt":
                return new Reply(200, "text/plain; charset=utf-8", data.version().getBytes(StandardCharsets.UTF_8));
            default:
                Matcher image = IMAGE_PATH.matcher(request.path);
                if ("GET".equals(request.method) && image.matches()) {
                    return articleImage(Integer.parseInt(image.group(1)));
                }
                return Reply.error(404, "no such endpoint: " + request.method + " " + request.path);
        }
    }

    private interface Endpoint {
        Reply answer(Received request);
    }

    // ---- API (AppConfig.getBaseUrl()): Bearer header, JSON bodies, 503 in maintenance ----

    private Reply api(Received request, Endpoint endpoint) {
        if (data.maintenance()) {
            return Reply.error(503, "under maintenance");
        }
        if (request.authorization == null || !request.authorization.startsWith("Bearer ")
                || request.authorization.length() == "Bearer ".length()) {
            return Reply.error(401, "Bearer authorization required");
        }
        try {
            return endpoint.answer(request);
        } catch (RuntimeException e) {
            // a body that is not JSON, lacks a field, or holds a value of the wrong kind
            return Reply.error(400, "bad request: " + e);
        }
    }

    private static JsonObject jsonBody(Received request) {
        return JsonParser.parseString(request.body).getAsJsonObject();
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value.getAsString();
    }

    private BackendData.User member(JsonObject json) {
        JsonElement token = json.get("token");
        return token == null || token.isJsonNull() ? null : data.userForJwt(token.getAsString());
    }

    private Reply stepsThreshold(Received request) {
        JsonObject json = new JsonObject();
        json.addProperty("code", 0);
        json.addProperty("message", "OK");
        int[] values = data.stepsThresholds();
        if (values != null) {
            JsonArray thresholds = new JsonArray();
            for (int threshold : values) {
                thresholds.add(threshold);
            }
            json.add("steps_threshold", thresholds);
        }
        return Reply.json(200, json);
    }

    private Reply fcmToken(Received request) {
        JsonObject body = jsonBody(request);
        BackendData.User user = member(body);
        if (user == null) {
            return Reply.error(401, "unknown token");
        }
        String fcmToken = string(body, "fcm_token");
        if (fcmToken.isEmpty()) {
            throw new IllegalArgumentException("fcm_token is empty");
        }
        user.fcmToken = fcmToken;
        user.mobileTypeName = body.has("mobile_type_name") ? body.get("mobile_type_name").getAsString() : "";
        JsonObject stored = new JsonObject();
        stored.addProperty("user_id", user.userId);
        stored.addProperty("fcm_token", user.fcmToken);
        stored.addProperty("mobile_type_name", user.mobileTypeName);
        JsonArray reply = new JsonArray();
        reply.add(stored);
        return Reply.json(200, reply);
    }

    private Reply steps(Received request) {
        JsonObject body = jsonBody(request);
        BackendData.User user = member(body);
        if (user == null) {
            return Reply.error(401, "unknown token");
        }
        String date = LocalDate.parse(string(body, "date")).toString();
        int steps = body.get("steps").getAsInt();
        if (steps < 0) {
            throw new IllegalArgumentException("steps is negative");
        }
        data.putSteps(user.uid, date, steps);
        JsonArray reply = new JsonArray();
        for (Map.Entry<String, Integer> day : data.steps(user.uid).entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("date", day.getKey());
            entry.addProperty("steps", day.getValue());
            reply.add(entry);
        }
        return Reply.json(200, reply);
    }

    private Reply todaysSteps(Received request) {
        JsonObject body = jsonBody(request);
        BackendData.User user = member(body);
        if (user == null) {
            return Reply.error(401, "unknown token");
        }
        String date = LocalDate.parse(string(body, "date")).toString();
        Map<String, Object> record = new HashMap<>();
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!field.getKey().equals("token") && !field.getKey().equals("date") && !field.getValue().isJsonNull()) {
                JsonElement value = field.getValue();
                record.put(field.getKey(), value.getAsJsonPrimitive().isNumber() ? (Object) value.getAsLong() : value.getAsString());
            }
        }
        if (!(record.get("steps") instanceof Long) || (Long) record.get("steps") < 0) {
            throw new IllegalArgumentException("steps must be a number of at least 0");
        }
        data.putTodaysSteps(user.uid, date, Collections.unmodifiableMap(record));
        JsonObject entry = new JsonObject();
        entry.addProperty("date", date);
        entry.addProperty("steps", (Long) record.get("steps"));
        JsonArray reply = new JsonArray();
        reply.add(entry);
        return Reply.json(200, reply);
    }

    private Reply userInfo(Received request) {
        BackendData.User user = member(jsonBody(request));
        if (user == null) {
            return Reply.error(401, "unknown token");
        }
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.userId);
        return Reply.json(200, json);
    }

    /**
     * The newest articles first, of the asked keyword; only the new ones when is_new is 1; at most
     * limit when limit is above 0. Members-only articles need a known token; an unknown token is
     * refused.
     */
    private Reply articles(Received request) {
        JsonObject body = jsonBody(request);
        boolean signedIn = false;
        if (body.has("token") && !body.get("token").isJsonNull()) {
            if (member(body) == null) {
                return Reply.error(401, "unknown token");
            }
            signedIn = true;
        }
        int keywordId = body.get("keyword_id").getAsInt();
        boolean onlyNew = body.has("is_new") && body.get("is_new").getAsInt() == 1;
        int limit = body.has("limit") ? body.get("limit").getAsInt() : 0;
        List<BackendData.Article> chosen = new ArrayList<>();
        for (BackendData.Article article : data.articles()) {
            if (article.keywordId == keywordId && (!onlyNew || article.isNew) && (signedIn || !article.membersOnly)) {
                chosen.add(article);
            }
        }
        chosen.sort((a, b) -> b.startDate.compareTo(a.startDate));
        if (limit > 0 && chosen.size() > limit) {
            chosen = chosen.subList(0, limit);
        }
        JsonArray articles = new JsonArray();
        for (BackendData.Article article : chosen) {
            JsonObject json = new JsonObject();
            json.addProperty("id", article.id);
            json.addProperty("start_date", article.startDate);
            json.addProperty("permalink", baseUrl() + "/article/" + article.id);
            json.addProperty("title", article.title);
            json.addProperty("body", article.body);
            json.addProperty("media_name", article.mediaName);
            json.addProperty("link_url", baseUrl() + "/article/" + article.id);
            json.addProperty("image_url", baseUrl() + "/images/article/" + article.id + ".png");
            json.addProperty("is_new", article.isNew ? 1 : 0);
            articles.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("articles", articles);
        return Reply.json(200, json);
    }

    private Reply getScheduleCharging(Received request) {
        JsonObject json = new JsonObject();
        json.addProperty("all_reduction_energy", data.allReduction());
        json.addProperty("starttime", data.peakStart());
        json.addProperty("endtime", data.peakEnd());
        json.addProperty("collaborator", (double) data.collaborators());
        json.addProperty("code", 0);
        json.addProperty("message", "OK");
        return Reply.json(200, json);
    }

    private Reply setScheduleCharging(Received request) {
        JsonObject body = jsonBody(request);
        BackendData.User user = member(body);
        if (user == null) {
            return Reply.error(401, "unknown token");
        }
        JsonArray charges = body.getAsJsonArray("data");
        if (charges == null) {
            throw new IllegalArgumentException("data is required");
        }
        List<BackendData.Charge> parsed = new ArrayList<>();
        for (JsonElement element : charges) {
            JsonObject charge = element.getAsJsonObject();
            String date = LocalDate.parse(string(charge, "date")).toString();
            String start = string(charge, "starttime");
            String end = string(charge, "endtime");
            LocalTime.parse(start);
            LocalTime.parse(end);
            int reduction = charge.get("reduction_energy").getAsInt();
            parsed.add(new BackendData.Charge(date, start, end, charge.get("is_peak").getAsInt(), reduction));
        }
        for (BackendData.Charge charge : parsed) {
            data.putCharge(user.uid, charge);
        }
        JsonObject json = new JsonObject();
        json.addProperty("total_reduction_energy", (double) data.totalReduction(user.uid));
        json.addProperty("code", 0);
        json.addProperty("message", "OK");
        return Reply.json(200, json);
    }

    /** A PNG drawn for the article: a band of colour picked from its id over a light ground. */
    private Reply articleImage(int id) {
        if (data.article(id) == null) {
            return Reply.error(404, "no article " + id);
        }
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int colour = Integer.rotateLeft(id * 0x9E3779B9, 7) & 0xFFFFFF;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, y > 30 && y < 60 ? colour : 0xF0F0F0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- sign-in host (AppConfig.getWebHost()): Basic auth, AES-encrypted query values ----

    private Reply web(Received request, Endpoint endpoint) {
        if (request.authorization == null || !request.authorization.startsWith("Basic ")) {
            return Reply.error(401, "Basic authorization required");
        }
        if (data.maintenance()) {
            return Reply.json(200, status(-2, "under maintenance", "E_MAINTENANCE", ""));
        }
        return endpoint.answer(request);
    }

    private static JsonObject status(int returnCode, String message, String errorDetailCode, String errorItem) {
        JsonObject status = new JsonObject();
        status.addProperty("returncode", returnCode);
        status.addProperty("returnmessage", message);
        status.addProperty("errordetailcode", errorDetailCode);
        status.addProperty("erroritem", errorItem);
        JsonObject json = new JsonObject();
        json.add("status", status);
        return json;
    }

    /** The decrypted query value, or null when it is missing or was not made by AesCipherUtil. */
    private static String decrypted(Received request, String name) {
        String value = request.query.get(name);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return AesCipherUtil.decrypt(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Codes: 0 signed in; 1 wrong password, phone number or unreadable values; 2002 locked;
     * 2101 unknown member; 9 withdrawn. A success carries a new jwt as the session cookie.
     */
    private Reply authenticate(Received request) {
        String uid = decrypted(request, "uid");
        String password = decrypted(request, "pwd");
        String telno = decrypted(request, "telno");
        if (uid == null || password == null || telno == null) {
            return Reply.json(200, status(1, "uid, pwd and telno must be encrypted values", "E_PARAM", "uid,pwd,telno"));
        }
        BackendData.User user = data.user(uid);
        if (user == null) {
            return Reply.json(200, status(2101, "unknown member", "E_UID", "uid"));
        }
        if (user.withdrawn) {
            return Reply.json(200, status(9, "member has withdrawn", "E_WITHDRAWN", "uid"));
        }
        if (user.locked) {
            return Reply.json(200, status(2002, "member is locked", "E_LOCKED", "uid"));
        }
        if (!user.password.equals(password)) {
            return Reply.json(200, status(1, "wrong password", "E_PWD", "pwd"));
        }
        if (!user.telno.equals(telno)) {
            return Reply.json(200, status(1, "phone number does not match", "E_TELNO", "telno"));
        }
        JsonObject cookie = new JsonObject();
        cookie.addProperty("key", "jwt");
        cookie.addProperty("value", data.issueJwt(uid));
        cookie.addProperty("expires", "");
        cookie.addProperty("domain", "127.0.0.1");
        cookie.addProperty("path", "/");
        cookie.addProperty("secure", false);
        JsonObject result = new JsonObject();
        result.add("cookie", cookie);
        result.addProperty("pushserver", "fcm");
        result.addProperty("migratedflag", 1);
        result.addProperty("encryptedasid", AesCipherUtil.encryptWithDefaultKey(user.asid));
        result.addProperty("registrationid", user.registrationId);
        result.addProperty("registrationidvalidflag", user.registrationId.isEmpty() ? 0 : 1);
        JsonObject json = status(0, "OK", "", "");
        json.add("result", result);
        return Reply.json(200, json);
    }

    /**
     * Codes: 0 registered (the registrationid is stored for the member); 2001 wrong password or
     * unreadable values; 2002 locked; 2101 unknown member. A withdrawn member is let through: the
     * authentication that follows reports it (code 9), the only step whose answer the app reads it
     * from.
     */
    private Reply fcmRegist(Received request) {
        String uid = decrypted(request, "uid");
        String password = decrypted(request, "pwd");
        if (uid == null || password == null) {
            return Reply.json(200, status(2001, "uid and pwd must be encrypted values", "E_PARAM", "uid,pwd"));
        }
        BackendData.User user = data.user(uid);
        if (user == null) {
            return Reply.json(200, status(2101, "unknown member", "E_UID", "uid"));
        }
        if (user.locked) {
            return Reply.json(200, status(2002, "member is locked", "E_LOCKED", "uid"));
        }
        if (!user.password.equals(password)) {
            return Reply.json(200, status(2001, "sign-in refused", "E_PWD", "pwd"));
        }
        String registrationId = request.query.get("registrationid");
        user.registrationId = registrationId == null ? "" : registrationId;
        return Reply.json(200, status(0, "OK", "", ""));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
