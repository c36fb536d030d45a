// Stand-in for the sign-in service the app talks to (provisioning with access codes, web and SSO login,
// sessions, PIN, the SSO session-api, device storage, the app version check, checkpoint and report intake):
// a plain stand-in for the sign-in service, not a rebuild. It listens on 127.0.0.1 port 8478 (prod region "1")
// and 8479 (non-prod region "1") over plain HTTP and keeps its tenants, access codes and users in
// stubs/standin/signin-data.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The sign-in server stand-in. Both ports share one state. Everything it answers is worked out from what it is
 * sent and from the data file: unknown access codes get 404, claimed/expired/revoked ones 410 with the codes
 * 102/103/104, a wrong password 401 and the login form again, a wrong PIN 404 (with PIN_ATTEMPTS_EXCEEDED once
 * the data file's maxPinAttempts is reached), an obvious new PIN 422 PIN_BLACKLISTED.
 * <p>
 * Tests: {@link #start()} (or {@link #start(Path)}), {@link #stop()}, {@link #reset()}, and the read-backs
 * {@link #checkpoints()}, {@link #reports()}, {@link #deviceStorage(boolean, String)}, {@link #pin(String)},
 * {@link #failedPinAttempts(String)}, {@link #accessCodeState(String)}, {@link #sessions()},
 * {@link #deprovisions()}. Command line: {@code java -cp <classes>:<gson.jar> standin.SignInServer [data.json]}.
 */
public final class SignInServer {

    public static final int PROD_PORT = 8478;
    public static final int NON_PROD_PORT = 8479;
    public static final String SESSION_HEADER = "Ixravio-Session-ID";
    public static final String SESSION_COOKIE = "_ion_server_session";
    public static final Path DEFAULT_DATA_FILE = Paths.get("stubs", "standin", "signin-data.json");

    private static final String APP_VERSION_HEADER = "Ixravio-App-Version";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    private static SignInServer running;
    private static boolean verbose;

    private final Path dataFile;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;

    // The state; every request runs under the lock of this object.
    private Data data;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** One-time login codes handed to the browser, each naming the session it completes. */
    private final Map<String, String> loginCodes = new HashMap<>();
    /** Device storage items by "PROD|NON_PROD/deviceId/item", each the JSON text the app PUT. */
    private final Map<String, String> deviceItems = new HashMap<>();
    private final List<JsonElement> checkpoints = new ArrayList<>();
    private final List<JsonElement> reports = new ArrayList<>();
    private final List<String> deprovisions = new ArrayList<>();

    private SignInServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        this.data = load(dataFile);
    }

    /**
     * Starts the server with the data file {@code stubs/standin/signin-data.json} (relative to the working
     * directory, or the system property {@code standin.data}), or returns the one already running.
     */
    public static SignInServer start() throws IOException {
        String property = System.getProperty("standin.data");
        return start(property != null ? Paths.get(property) : DEFAULT_DATA_FILE);
    }

    /**
     * Starts the server with the given data file, or returns the one already running (whatever its data file).
     */
    public static synchronized SignInServer start(Path dataFile) throws IOException {
        if (running == null) {
            SignInServer server = new SignInServer(dataFile);
            server.listen();
            running = server;
        }
        return running;
    }

    /**
     * @return the running server, or null.
     */
    public static synchronized SignInServer get() {
        return running;
    }

    public static void main(String[] args) throws IOException {
        verbose = true;
        SignInServer server = start(args.length > 0 ? Paths.get(args[0]) : DEFAULT_DATA_FILE);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Sign-in stand-in listening on " + server.baseUrl(true) + " (prod region 1) and "
                + server.baseUrl(false) + " (non-prod region 1), data " + server.dataFile);
    }

    private void listen() throws IOException {
        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "signin-standin");
            thread.setDaemon(true);
            return thread;
        });
        for (boolean prod : new boolean[]{true, false}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", prod ? PROD_PORT : NON_PROD_PORT), 0);
            server.createContext("/", exchange -> handle(exchange, prod));
            server.setExecutor(executor);
            server.start();
            servers.add(server);
        }
    }

    /**
     * Stops both ports. {@link #start()} afterwards starts a fresh server.
     */
    public void stop() {
        synchronized (SignInServer.class) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
            servers.clear();
            if (executor != null) {
                executor.shutdownNow();
            }
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * Reloads the data file and forgets sessions, login codes, device storage, checkpoints, reports and
     * deprovisions.
     */
    public synchronized void reset() throws IOException {
        data = load(dataFile);
        sessions.clear();
        loginCodes.clear();
        deviceItems.clear();
        checkpoints.clear();
        reports.clear();
        deprovisions.clear();
    }

    public String baseUrl(boolean prod) {
        return "http://127.0.0.1:" + (prod ? PROD_PORT : NON_PROD_PORT);
    }

    /** @return the checkpoint objects received so far, in order. */
    public synchronized List<JsonElement> checkpoints() {
        return new ArrayList<>(checkpoints);
    }

    /** @return the reports received so far, in order (each element of each uploaded array). */
    public synchronized List<JsonElement> reports() {
        return new ArrayList<>(reports);
    }

    /** @return the device storage map the app last PUT for this environment and device, or null. */
    public synchronized Map<String, String> deviceStorage(boolean prod, String deviceId) {
        String text = deviceItems.get(deviceKey(prod, deviceId, "DEVICE_STORAGE"));
        return text == null ? null : gson.fromJson(text, new TypeToken<LinkedHashMap<String, String>>() { }.getType());
    }

    /** @return the user's current PIN, or null when the user has none (or is unknown). */
    public synchronized String pin(String username) {
        User user = user(username);
        return user == null ? null : user.pin;
    }

    /** @return the wrong PIN entries since the user's last password login or correct PIN. */
    public synchronized int failedPinAttempts(String username) {
        User user = user(username);
        return user == null ? 0 : user.failedPinAttempts;
    }

    /** @return "valid", "claimed", "expired" or "revoked", or null for an unknown code. */
    public synchronized String accessCodeState(String code) {
        AccessCode accessCode = accessCode(code);
        return accessCode == null ? null : accessCode.state;
    }

    /** @return copies of the sessions, oldest first. */
    public synchronized List<Session> sessions() {
        List<Session> copies = new ArrayList<>();
        for (Session session : sessions.values()) {
            copies.add(session.copy());
        }
        return copies;
    }

    /** @return one "tenantId/username" entry per deprovision received. */
    public synchronized List<String> deprovisions() {
        return new ArrayList<>(deprovisions);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Dispatch

    private void handle(HttpExchange exchange, boolean prod) throws IOException {
        try {
            Call call = new Call(exchange, prod);
            Reply reply;
            synchronized (this) {
                reply = route(call);
            }
            if (verbose) {
                System.out.println(call.method + " " + exchange.getRequestURI() + " -> " + reply.status);
            }
            reply.send(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            new Reply(500, "text/plain; charset=utf-8", String.valueOf(e)).send(exchange);
        } finally {
            exchange.close();
        }
    }

    private Reply route(Call c) {
        String[] s = c.segments;
        String p = c.path;

        if (p.equals("/checkpoints")) {
            return c.is("POST") ? receive(c, checkpoints) : notAllowed();
        }
        if (p.equals("/reports")) {
            return c.is("POST") ? receive(c, reports) : notAllowed();
        }
        if (s.length == 3 && p.startsWith("/application/versions/")) {
            return c.is("GET") ? version(s[2]) : notAllowed();
        }
        if (p.startsWith("/session-api/v2/")) {
            if (!c.is("POST")) {
                return notAllowed();
            }
            if (p.equals("/session-api/v2/slo")) {
                return singleLogout(c);
            }
            if (p.equals("/session-api/v2/activity")) {
                return activity(c);
            }
            return notFound();
        }

        // An expired app version is refused on the service calls, as the app's 412 handling expects.
        String appVersion = c.header(APP_VERSION_HEADER);
        if (appVersion != null && data.versions.expired != null && data.versions.expired.contains(appVersion)) {
            return json(412, error("VERSION_EXPIRED"));
        }

        if (s.length >= 1 && s[0].equals("devices")) {
            if (s.length == 4 && s[1].equals("access_codes") && s[3].equals("region")) {
                return c.is("GET") ? region(c, s[2]) : notAllowed();
            }
            if (s.length == 3 && s[1].equals("access_codes")) {
                return c.is("GET") ? tenantCredential(c, s[2]) : notAllowed();
            }
            if (s.length == 4 && s[1].equals("claim") && s[2].equals("access_codes")) {
                return c.is("POST") ? claim(c, s[3]) : notAllowed();
            }
            if (s.length == 2 && s[1].equals("authorization")) {
                return c.is("DELETE") ? deprovision(c) : notAllowed();
            }
            if (s.length == 4 && s[2].equals("items")) {
                return c.is("GET") ? getDeviceItem(c, s[1], s[3]) : c.is("PUT") ? putDeviceItem(c, s[1], s[3]) : notAllowed();
            }
            return notFound();
        }

        if (s.length >= 1 && s[0].equals("authn")) {
            switch (p) {
                case "/authn/session":
                    return c.is("GET") ? legacySession(c) : c.is("DELETE") ? deleteSession(c) : notAllowed();
                case "/authn/session/details":
                    return c.is("GET") ? sessionDetails(c) : notAllowed();
                case "/authn/pin_validation":
                    return c.is("POST") ? pinCheck(c, true, false) : notAllowed();
                case "/authn/pin_create":
                    return c.is("POST") ? pinCreate(c) : notAllowed();
                case "/authn/pin":
                    return c.is("DELETE") ? pinDelete(c) : notAllowed();
                default:
                    break;
            }
            if (s.length == 3 && s[1].equals("login")) {
                return c.is("GET") ? loginPage(c, s[2], false, false, null)
                        : c.is("POST") ? loginSubmit(c, s[2], false, false) : notAllowed();
            }
            if (s.length == 3 && s[2].equals("session_complete")) {
                return c.is("GET") ? sessionComplete(c, s[1]) : notAllowed();
            }
            return notFound();
        }

        if (p.startsWith("/api/v2/authn/")) {
            switch (p) {
                case "/api/v2/authn/session":
                    return c.is("GET") ? ssoSession(c) : c.is("DELETE") ? deleteSession(c) : notAllowed();
                case "/api/v2/authn/session/create":
                    return c.is("POST") ? createSession(c) : notAllowed();
                case "/api/v2/authn/session/lock":
                    return c.is("POST") ? lock(c) : notAllowed();
                case "/api/v2/authn/session/unlock":
                    return c.is("POST") ? unlockWithSecret(c) : notAllowed();
                case "/api/v2/authn/session/pin/unlock":
                    return c.is("POST") ? pinCheck(c, true, true) : notAllowed();
                case "/api/v2/authn/session/abdicate":
                    return c.is("GET") ? abdicate(c) : notAllowed();
                case "/api/v2/authn/pin/validate":
                    return c.is("POST") ? pinCheck(c, false, false) : notAllowed();
                case "/api/v2/authn/pin/create":
                    return c.is("POST") ? pinCreate(c) : notAllowed();
                case "/api/v2/authn/pin":
                    return c.is("DELETE") ? pinDelete(c) : notAllowed();
                case "/api/v2/authn/login":
                    return c.is("GET") ? joinAny(c) : notAllowed();
                default:
                    break;
            }
            if (s.length == 6 && s[3].equals("sso") && s[4].equals("inquiry")) {
                return c.is("GET") ? ssoInquiry(c, s[5]) : notAllowed();
            }
            if (s.length == 5 && (s[3].equals("login") || s[3].equals("reauth"))) {
                boolean reauth = s[3].equals("reauth");
                return c.is("GET") ? loginPage(c, s[4], true, reauth, null)
                        : c.is("POST") ? loginSubmit(c, s[4], true, reauth) : notAllowed();
            }
        }
        return notFound();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Provisioning

    private Reply region(Call c, String code) {
        AccessCode accessCode = accessCodeFor(c, code);
        if (accessCode == null) {
            return codeNotFound(code);
        }
        JsonObject region = new JsonObject();
        region.addProperty("id", tenant(accessCode.tenantId).regionId);
        JsonArray regions = new JsonArray();
        regions.add(region);
        return json(200, regions);
    }

    private Reply tenantCredential(Call c, String code) {
        AccessCode accessCode = accessCodeFor(c, code);
        if (accessCode == null) {
            return codeNotFound(code);
        }
        Reply refused = refuseUnusable(accessCode);
        if (refused != null) {
            return refused;
        }
        Tenant tenant = tenant(accessCode.tenantId);
        JsonObject credential = new JsonObject();
        credential.addProperty("accessCode", accessCode.code);
        credential.addProperty("tenantId", tenant.tenantId);
        credential.addProperty("tenantDisplay", tenant.tenantDisplay);
        credential.addProperty("tenantDomain", tenant.tenantDomain);
        credential.addProperty("tenantLocation", tenant.tenantLocation);
        credential.addProperty("regionId", tenant.regionId);
        credential.addProperty("prod", tenant.prod);
        credential.addProperty("idsp", tenant.idsp);
        credential.addProperty("idspDescription", tenant.idspDescription);
        credential.addProperty("tenantColor", tenant.tenantColor);
        credential.addProperty("credential", tenant.credential);
        return json(200, credential);
    }

    private Reply claim(Call c, String code) {
        AccessCode accessCode = accessCodeFor(c, code);
        if (accessCode == null) {
            return codeNotFound(code);
        }
        Reply refused = refuseUnusable(accessCode);
        if (refused != null) {
            return refused;
        }
        Session session = session(c);
        if (session == null) {
            return json(401, errors(401, "No session"));
        }
        if (accessCode.user != null && !accessCode.user.equals(session.username)) {
            return json(422, errors(422, "Access code " + code + " is intended for another user"));
        }
        JsonObject claimed = new JsonObject();
        if (accessCode.shared) {
            // A shared (userless) code stays valid for further devices.
            claimed.addProperty("username", "");
        } else {
            accessCode.state = "claimed";
            claimed.addProperty("username", session.username);
        }
        return json(200, claimed);
    }

    private Reply deprovision(Call c) {
        Session session = session(c);
        if (session == null) {
            return json(401, errors(401, "No session"));
        }
        deprovisions.add(session.tenantId + "/" + session.username);
        return empty(204);
    }

    /** Looks the code up among the tenants of the environment the request came in on. */
    private AccessCode accessCodeFor(Call c, String code) {
        AccessCode accessCode = accessCode(code);
        if (accessCode == null) {
            return null;
        }
        Tenant tenant = tenant(accessCode.tenantId);
        return tenant != null && tenant.prod == c.prod ? accessCode : null;
    }

    private Reply refuseUnusable(AccessCode accessCode) {
        switch (accessCode.state) {
            case "claimed":
                return json(410, errors(102, "Access code " + accessCode.code + " has already been claimed"));
            case "expired":
                return json(410, errors(103, "Access code " + accessCode.code + " has expired"));
            case "revoked":
                return json(410, errors(104, "Access code " + accessCode.code + " has been revoked"));
            default:
                return null;
        }
    }

    private Reply codeNotFound(String code) {
        return json(404, errors(101, "Access code " + code + " not found"));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Device storage, version check, checkpoints and reports

    private Reply getDeviceItem(Call c, String deviceId, String item) {
        String text = deviceItems.get(deviceKey(c.prod, deviceId, item));
        if (text == null) {
            return empty(204);
        }
        JsonObject value = new JsonObject();
        value.addProperty("value", text);
        return json(200, value);
    }

    private Reply putDeviceItem(Call c, String deviceId, String item) {
        JsonElement body = parse(c.body);
        if (body == null || !body.isJsonObject()) {
            return json(400, error("INVALID_JSON"));
        }
        deviceItems.put(deviceKey(c.prod, deviceId, item), gson.toJson(body));
        return empty(204);
    }

    private static String deviceKey(boolean prod, String deviceId, String item) {
        return (prod ? "PROD/" : "NON_PROD/") + deviceId + "/" + item;
    }

    private Reply version(String version) {
        Versions versions = data.versions;
        JsonObject answer = new JsonObject();
        Integer days = versions.expiring != null ? versions.expiring.get(version) : null;
        boolean expired = versions.expired != null && versions.expired.contains(version);
        // The latest version, and any version the data file lists neither as expiring nor as expired, is current.
        answer.addProperty("latestVersion", version.equals(versions.latest) || (days == null && !expired));
        answer.addProperty("daysTillExpired", days != null ? days : 0);
        answer.addProperty("updateUrl", versions.updateUrl);
        return json(200, answer);
    }

    private Reply receive(Call c, List<JsonElement> into) {
        JsonElement body = parse(c.body);
        if (body == null) {
            return json(400, error("INVALID_JSON"));
        }
        if (body.isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray()) {
                into.add(element);
            }
        } else {
            into.add(body);
        }
        return empty(204);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Sessions

    private Reply legacySession(Call c) {
        Session session = session(c);
        if (session == null) {
            return json(401, error("NO_SESSION"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", session.status);
        answer.add("user", userJson(session));
        return json(200, answer);
    }

    private Reply ssoSession(Call c) {
        Session session = sessions.get(c.sessionId());
        JsonObject answer = new JsonObject();
        if (session == null) {
            answer.addProperty("status", "invalid_session");
            return json(200, answer);
        }
        answer.addProperty("status", session.status);
        if (!session.loggedOff()) {
            answer.addProperty("userHasPin", user(session.username).pin != null);
            answer.addProperty("unlockRestrictionMode", data.unlockRestrictionMode);
            answer.addProperty("timeRemainingForUnlock", secondsLeftToUnlock(session));
        }
        return json(200, answer);
    }

    private Reply sessionDetails(Call c) {
        Session session = session(c);
        if (session == null) {
            return json(401, error("NO_SESSION"));
        }
        return json(200, authnJson(session, c)).cookie(session.id);
    }

    private Reply deleteSession(Call c) {
        Session session = session(c);
        if (session != null) {
            session.status = "logged_off";
        }
        return empty(204).cookie("");
    }

    private Reply lock(Call c) {
        Session session = session(c);
        if (session == null) {
            return json(401, error("NO_SESSION"));
        }
        session.status = "locked";
        session.lockedAt = System.currentTimeMillis();
        JsonObject answer = new JsonObject();
        answer.addProperty("status", session.status);
        return json(200, answer);
    }

    private Reply unlockWithSecret(Call c) {
        Session session = session(c);
        if (session == null) {
            return json(401, error("NO_SESSION"));
        }
        String secret = form(c.body).get("secret");
        if (secret == null || !secret.equals(session.unlockSecret)) {
            return json(401, error("INVALID_SECRET"));
        }
        if ("disabled".equals(data.unlockRestrictionMode)) {
            return json(403, error("UNLOCK_DISABLED"));
        }
        if (unlockDurationExceeded(session)) {
            return empty(207);
        }
        session.status = "unlocked";
        return empty(204);
    }

    private Reply ssoInquiry(Call c, String tenantId) {
        Tenant tenant = tenantFor(c, tenantId);
        if (tenant == null) {
            return json(404, error("TENANT_NOT_FOUND"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ssoEnabled", tenant.ssoEnabled);
        return json(200, answer);
    }

    /** Exchanges the one-time code from the SSO browser redirect for the session it names. */
    private Reply createSession(Call c) {
        JsonElement body = parse(c.body);
        if (body == null || !body.isJsonObject()) {
            return json(400, error("INVALID_JSON"));
        }
        JsonObject request = body.getAsJsonObject();
        String code = request.has("code") ? request.get("code").getAsString() : null;
        String tenantId = request.has("tenant_id") ? request.get("tenant_id").getAsString() : null;
        String sessionId = code != null ? loginCodes.remove(code) : null;
        Session session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null || session.loggedOff() || !session.tenantId.equals(tenantId)) {
            return json(400, error("INVALID_CODE"));
        }
        session.shared = request.has("shared") && "true".equals(request.get("shared").getAsString());
        return json(200, authnJson(session, c)).cookie(session.id);
    }

    private Reply singleLogout(Call c) {
        JsonElement body = parse(c.body);
        String sessionId = body != null && body.isJsonObject() && body.getAsJsonObject().has("session_id")
                ? body.getAsJsonObject().get("session_id").getAsString() : null;
        Session session = sessionId != null ? sessions.get(sessionId) : null;
        JsonObject answer = new JsonObject();
        if (session == null || session.loggedOff()) {
            answer.addProperty("result", "invalid_session");
            return json(404, answer);
        }
        session.status = "logged_off";
        answer.addProperty("result", "success");
        answer.addProperty("logout_url", "");
        return json(200, answer);
    }

    private Reply activity(Call c) {
        JsonElement body = parse(c.body);
        if (body == null || !body.isJsonObject()) {
            return json(400, error("INVALID_JSON"));
        }
        JsonObject request = body.getAsJsonObject();
        Session session = request.has("session_id") && !request.get("session_id").isJsonNull()
                ? sessions.get(request.get("session_id").getAsString()) : null;
        if (session == null || session.loggedOff()) {
            return json(404, error("NO_SESSION"));
        }
        String csrf = request.has("csrf_token") && !request.get("csrf_token").isJsonNull()
                ? request.get("csrf_token").getAsString() : null;
        if (!session.csrfToken.equals(csrf)) {
            return json(403, error("INVALID_CSRF_TOKEN"));
        }
        if (request.has("elapsed_time")) {
            session.lastElapsedTime = request.get("elapsed_time").getAsLong();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("unlock_by_secret", data.unlockRestrictionMode);
        answer.addProperty("unlock_by_secret_allowed_duration_seconds", data.unlockAllowedDurationSeconds);
        return json(200, answer);
    }

    private boolean unlockDurationExceeded(Session session) {
        return "durationLimited".equals(data.unlockRestrictionMode) && secondsLeftToUnlock(session) <= 0;
    }

    private long secondsLeftToUnlock(Session session) {
        if (!"locked".equals(session.status)) {
            return data.unlockAllowedDurationSeconds;
        }
        long elapsed = (System.currentTimeMillis() - session.lockedAt) / 1000;
        return Math.max(0, data.unlockAllowedDurationSeconds - elapsed);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Browser pages: web login (non-SSO), SSO login/reauth, join, force logout

    private Reply loginPage(Call c, String tenantId, boolean sso, boolean reauth, String error) {
        Tenant tenant = tenantFor(c, tenantId);
        if (tenant == null) {
            return new Reply(404, HTML, page("Unknown tenant", "<p>No tenant " + esc(tenantId) + ".</p>"));
        }
        Map<String, String> values = c.is("POST") ? form(c.body) : c.query;
        StringBuilder form = new StringBuilder();
        form.append("<h1>").append(esc(tenant.tenantDisplay)).append("</h1>\n");
        if (error != null) {
            form.append("<p id=\"error\">").append(esc(error)).append("</p>\n");
        }
        form.append("<form method=\"post\" action=\"").append(esc(c.path)).append("\">\n");
        form.append(hidden("tenant", tenant.tenantId));
        if (sso) {
            form.append(hidden("appId", values.get("appId")));
            if (reauth) {
                form.append(hidden("assize", values.get("assize")));
            }
        }
        String username = values.get("username");
        form.append("<label>Username <input name=\"username\" value=\"").append(esc(username)).append("\"></label>\n");
        form.append("<label>Password <input name=\"password\" type=\"password\"></label>\n");
        form.append("<button type=\"submit\">Sign in</button>\n</form>\n");
        return new Reply(error == null ? 200 : 401, HTML, page("Sign in", form.toString()));
    }

    private Reply loginSubmit(Call c, String tenantId, boolean sso, boolean reauth) {
        Tenant tenant = tenantFor(c, tenantId);
        if (tenant == null) {
            return loginPage(c, tenantId, sso, reauth, null);
        }
        Map<String, String> values = form(c.body);
        User user = user(values.get("username"));
        if (user == null || !user.password.equals(values.get("password"))) {
            return loginPage(c, tenantId, sso, reauth, "Incorrect username or password.");
        }
        // A password login clears the PIN lockout.
        user.failedPinAttempts = 0;

        // The session this browser already has (cookie, header or the reauth "assize" id) is taken up again when
        // it is the same user's at the same tenant, so a reauthentication keeps its session id.
        Session session = sessions.get(reauth && values.get("assize") != null ? values.get("assize") : c.sessionId());
        if (session == null || session.loggedOff() || !session.username.equals(user.username)
                || !session.tenantId.equals(tenant.tenantId)) {
            session = newSession(user, tenant, sso, c.prod);
        }
        session.status = "unlocked";

        String code = token();
        loginCodes.put(code, session.id);
        String location;
        if (sso) {
            String appId = values.get("appId") != null ? values.get("appId") : "com.ixravio.ion.security";
            location = appId + "://authn/complete?code=" + enc(code) + "&tenantId=" + enc(tenant.tenantId)
                    + "&idsp=" + enc(tenant.idsp) + "&principalUri=" + enc(user.globalId);
        } else {
            location = c.baseUrl() + "/authn/" + enc(tenant.tenantId) + "/session_complete?code=" + enc(code);
        }
        return empty(302).header("Location", location).cookie(session.id);
    }

    /** Non-SSO: exchanges the one-time code for the AuthnResponse of the session the login made. */
    private Reply sessionComplete(Call c, String tenantId) {
        String code = c.query.get("code");
        String sessionId = code != null ? loginCodes.remove(code) : null;
        Session session = sessionId != null ? sessions.get(sessionId) : null;
        if (session == null || session.loggedOff() || !session.tenantId.equals(tenantId)) {
            return json(400, error("INVALID_CODE"));
        }
        return json(200, authnJson(session, c)).cookie(session.id);
    }

    /** SSO join: a browser that has a session gets a new one-time code for it; one without gets no code. */
    private Reply joinAny(Call c) {
        String appId = c.query.get("appId") != null ? c.query.get("appId") : "com.ixravio.ion.security";
        Session session = session(c);
        if (session == null || !session.sso) {
            return empty(302).header("Location", appId + "://authn/complete");
        }
        Tenant tenant = tenant(session.tenantId);
        String code = token();
        loginCodes.put(code, session.id);
        return empty(302).header("Location", appId + "://authn/complete?code=" + enc(code) + "&tenantId="
                + enc(tenant.tenantId) + "&idsp=" + enc(tenant.idsp) + "&principalUri=" + enc(user(session.username).globalId));
    }

    /** SSO force logout: ends the browser's session and sends the browser back to the app. */
    private Reply abdicate(Call c) {
        String appId = c.query.get("appId") != null ? c.query.get("appId") : "com.ixravio.ion.security";
        Session session = session(c);
        if (session != null) {
            session.status = "logged_off";
        }
        return empty(302).header("Location", appId + "://authn/abdicate?success=true").cookie("");
    }

    // ---------------------------------------------------------------------------------------------------------
    // PIN

    /**
     * Checks the PIN of the session's user. {@code unlock} also unlocks the session; {@code limited} applies the
     * durationLimited unlock restriction (207 once the allowed time since the lock is over).
     */
    private Reply pinCheck(Call c, boolean unlock, boolean limited) {
        Session session = session(c);
        if (session == null) {
            return json(401, error("NO_SESSION"));
        }
        String pin = pinOf(c);
        User user = user(session.username);
        if (user.failedPinAttempts >= data.maxPinAttempts) {
            return json(404, error("PIN_ATTEMPTS_EXCEEDED"));
        }
        if (user.pin == null || !user.pin.equals(pin)) {
            user.failedPinAttempts++;
            return user.failedPinAttempts >= data.maxPinAttempts ? json(404, error("PIN_ATTEMPTS_EXCEEDED")) : empty(404);
        }
        user.failedPinAttempts = 0;
        if (unlock) {
            if (limited && unlockDurationExceeded(session)) {
                // The PIN calls parse their answer as a String, so this body is a bare JSON string.
                return json(207, new JsonPrimitive("PIN_DURATION_EXCEEDED"));
            }
            session.status = "unlocked";
        }
        return empty(204);
    }

    private Reply pinCreate(Call c) {
        Session session = session(c);
        if (session == null) {
            return json(401, error("NO_SESSION"));
        }
        String pin = pinOf(c);
        if (pin == null || !pin.matches("[0-9]{4}")) {
            return json(422, error("PIN_INVALID"));
        }
        if (obvious(pin)) {
            return json(422, error("PIN_BLACKLISTED"));
        }
        User user = user(session.username);
        user.pin = pin;
        user.failedPinAttempts = 0;
        return empty(204);
    }

    private Reply pinDelete(Call c) {
        Session session = session(c);
        if (session == null) {
            return json(401, error("NO_SESSION"));
        }
        user(session.username).pin = null;
        return empty(204);
    }

    private String pinOf(Call c) {
        JsonElement body = parse(c.body);
        if (body != null && body.isJsonObject() && body.getAsJsonObject().has("pin")) {
            return body.getAsJsonObject().get("pin").getAsString();
        }
        return null;
    }

    /** Repeated digits (1111) and straight runs up or down (1234, 9876) are refused as new PINs. */
    private static boolean obvious(String pin) {
        boolean same = true;
        boolean up = true;
        boolean down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same || up || down;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Session and answer building

    private Session newSession(User user, Tenant tenant, boolean sso, boolean prod) {
        Session session = new Session();
        session.id = token();
        session.username = user.username;
        session.tenantId = tenant.tenantId;
        session.sso = sso;
        session.prod = prod;
        session.status = "unlocked";
        session.unlockSecret = token();
        session.csrfToken = token();
        sessions.put(session.id, session);
        return session;
    }

    /** The session named by the Ixravio-Session-ID header or the session cookie, unless unknown or logged off. */
    private Session session(Call c) {
        Session session = sessions.get(c.sessionId());
        return session == null || session.loggedOff() ? null : session;
    }

    /** AuthnResponse (and, for SSO sessions, SSOAuthnResponse) JSON of a session. */
    private JsonObject authnJson(Session session, Call c) {
        Tenant tenant = tenant(session.tenantId);
        JsonObject answer = new JsonObject();
        answer.addProperty("sessionId", session.id);
        answer.addProperty("ionServerSessionId", session.id);
        answer.addProperty("tenant", tenant.tenantId);
        answer.addProperty("status", session.status);
        answer.add("user", userJson(session));
        answer.add("capabilities", data.capabilities.deepCopy());
        answer.add("features", data.features.deepCopy());
        answer.addProperty("isSSOSession", session.sso);
        answer.addProperty("unlockRestrictionMode", data.unlockRestrictionMode);
        answer.addProperty("idspDescription", tenant.idspDescription);
        answer.addProperty("badgeColor", tenant.tenantColor);
        if (session.sso) {
            answer.addProperty("unlockSecret", session.unlockSecret);
            answer.addProperty("authzURI", c.baseUrl());
            answer.addProperty("csrfToken", session.csrfToken);
        }
        return answer;
    }

    private JsonObject userJson(Session session) {
        User user = user(session.username);
        Tenant tenant = tenant(session.tenantId);
        JsonObject json = new JsonObject();
        json.addProperty("username", user.username);
        json.addProperty("globalId", user.globalId);
        json.addProperty("openId", user.openId);
        json.addProperty("firstName", user.firstName);
        json.addProperty("lastName", user.lastName);
        json.addProperty("idsp", tenant.idsp);
        json.addProperty("hasPin", user.pin != null);
        json.addProperty("sharedBadge", session.shared);
        json.addProperty("pinServiceDown", false);
        json.addProperty("hasExceededMaxAttempts", user.failedPinAttempts >= data.maxPinAttempts);
        return json;
    }

    // ---------------------------------------------------------------------------------------------------------
    // Data

    private Data load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, Data.class);
        }
    }

    private Tenant tenant(String tenantId) {
        for (Tenant tenant : data.tenants) {
            if (tenant.tenantId.equals(tenantId)) {
                return tenant;
            }
        }
        return null;
    }

    /** The tenant, when it belongs to the environment (prod or non-prod) of the port the request came in on. */
    private Tenant tenantFor(Call c, String tenantId) {
        Tenant tenant = tenant(tenantId);
        return tenant != null && tenant.prod == c.prod ? tenant : null;
    }

    private AccessCode accessCode(String code) {
        for (AccessCode accessCode : data.accessCodes) {
            if (accessCode.code.equals(code)) {
                return accessCode;
            }
        }
        return null;
    }

    private User user(String username) {
        for (User user : data.users) {
            if (user.username.equals(username)) {
                return user;
            }
        }
        return null;
    }

    /** The data file: tenants, access codes, users, version list, and what sessions get. */
    static final class Data {
        List<Tenant> tenants;
        List<AccessCode> accessCodes;
        List<User> users;
        Versions versions;
        JsonObject capabilities;
        JsonObject features;
        int maxPinAttempts;
        String unlockRestrictionMode;
        int unlockAllowedDurationSeconds;
    }

    static final class Tenant {
        String tenantId;
        String tenantDisplay;
        String tenantDomain;
        String tenantLocation;
        String regionId;
        boolean prod;
        boolean ssoEnabled;
        String idsp;
        String idspDescription;
        String tenantColor;
        String credential;
    }

    static final class AccessCode {
        String code;
        String tenantId;
        /** valid, claimed, expired or revoked. */
        String state;
        /** The user the code is meant for, or null for anyone. */
        String user;
        /** A shared (userless) badge code; it stays valid when claimed. */
        boolean shared;
    }

    static final class User {
        String username;
        String password;
        String pin;
        String firstName;
        String lastName;
        String globalId;
        String openId;
        int failedPinAttempts;
    }

    static final class Versions {
        String latest;
        String updateUrl;
        /** Versions still supported, with the days until they expire. */
        Map<String, Integer> expiring;
        List<String> expired;
    }

    /** A server session (read-back copy for tests). */
    public static final class Session {
        public String id;
        public String username;
        public String tenantId;
        public boolean sso;
        public boolean prod;
        public boolean shared;
        /** unlocked, locked or logged_off. */
        public String status;
        public long lockedAt;
        public String unlockSecret;
        public String csrfToken;
        public long lastElapsedTime;

        boolean loggedOff() {
            return "logged_off".equals(status);
        }

        Session copy() {
            Session copy = new Session();
            copy.id = id;
            copy.username = username;
            copy.tenantId = tenantId;
            copy.sso = sso;
            copy.prod = prod;
            copy.shared = shared;
            copy.status = status;
            copy.lockedAt = lockedAt;
            copy.unlockSecret = unlockSecret;
            copy.csrfToken = csrfToken;
            copy.lastElapsedTime = lastElapsedTime;
            return copy;
        }

        @Override
        public String toString() {
            return "Session{" + id + ", " + username + "@" + tenantId + ", " + status + (sso ? ", sso" : "")
                    + (shared ? ", shared" : "") + "}";
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // HTTP helpers

    /** One request, read in full. */
    private static final class Call {
        final HttpExchange exchange;
        final boolean prod;
        final String method;
        final String path;
        final String[] segments;
        final Map<String, String> query;
        final String body;

        Call(HttpExchange exchange, boolean prod) throws IOException {
            this.exchange = exchange;
            this.prod = prod;
            this.method = exchange.getRequestMethod().toUpperCase();
            String decodedPath = exchange.getRequestURI().getPath();
            this.path = decodedPath.length() > 1 && decodedPath.endsWith("/")
                    ? decodedPath.substring(0, decodedPath.length() - 1) : decodedPath;
            this.segments = path.length() > 1 ? path.substring(1).split("/") : new String[0];
            this.query = form(exchange.getRequestURI().getRawQuery());
            this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        boolean is(String name) {
            return method.equals(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The session id from the Ixravio-Session-ID header, else from the session cookie. */
        String sessionId() {
            String id = header(SESSION_HEADER);
            if (id != null && !id.isEmpty()) {
                return id;
            }
            List<String> cookies = exchange.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String line : cookies) {
                    for (String cookie : line.split(";")) {
                        String[] pair = cookie.trim().split("=", 2);
                        if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && !pair[1].isEmpty()) {
                            return pair[1];
                        }
                    }
                }
            }
            return null;
        }

        /** scheme://host:port this request was sent to. */
        String baseUrl() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + (prod ? PROD_PORT : NON_PROD_PORT));
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** Sets the session cookie; an empty id clears it. */
        Reply cookie(String sessionId) {
            return header("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/" + (sessionId.isEmpty() ? "; Max-Age=0" : ""));
        }

        void send(HttpExchange exchange) throws IOException {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, gson.toJson(body));
    }

    private static Reply empty(int status) {
        return new Reply(status, null, null);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "Not found");
    }

    private static Reply notAllowed() {
        return new Reply(405, "text/plain; charset=utf-8", "Method not allowed");
    }

    /** {"errors":[{"code":..,"message":..}]}, the provisioning error body. */
    private static JsonObject errors(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", list);
        return body;
    }

    /** {"error":".."}, the PIN and session error body. */
    private static JsonObject error(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("error", text);
        return body;
    }

    private static JsonElement parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** Decodes name=value pairs (query strings and form bodies). */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String enc(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String esc(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">\n";
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
                + content + "</body></html>\n";
    }
}
