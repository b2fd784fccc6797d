/*
 * Stand-in for the OData authentication server that LoginHandlerImpl calls (not part of the
 * program): a JDK HTTP server on 127.0.0.1 at the port and path of the URL in the setting
 * odata.authentication.url (config/com.sap.banking.commonutil.bo.LoginHandlerImpl.cfg; a system
 * property of that name wins). Its users are its own settings (config/odata.authentication.stub.cfg):
 * user.<name>.password, .agent (true for a user that may sign in for others), .profileId,
 * .userType, .bankId, .affiliateId, .businessId, .locale ("en,US").
 * - POST <path>/OBOSecureUsers?action=OBOLogin with the JSON UserName, Password, AppType,
 *   ChannelType, OboUserName (and AgentProfileId): an agent with that password signs in for the
 *   user OboUserName. Answer 200 {"d": {Id, UserName, UserProfileID, UserType, AppType,
 *   ChannelType, BankID, AffiliateID, BusinessID, UserLocale, AgentUserName, AgentProfileId}} with
 *   the session's headers TokenKey and x-csrf-token; wrong credentials get 401, a blank
 *   OboUserName 400, an unknown one 404, each with an OData error body.
 * - POST <path>/OBOSecureUsers?action=login with the JSON UserName, Password, AppType, ChannelType:
 *   a user with that password (user.<name>.password) signs in for himself; the same answer with a null
 *   AgentUserName, and 401 for a wrong password or a blank or unknown user name.
 * - POST <path>/OBOSecureUsers?action=logout with the JSON UserName and the session's TokenKey and
 *   x-csrf-token headers ends that session (204); anything else gets 401.
 * Tests see the open sessions through isSignedIn(tokenKey) and sessionCount().
 */
package odata;

import com.sap.banking.initializers.SettingsLoader;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class ODataAuthenticationServer {

    /** Settings PID of the client, LoginHandlerImpl. */
    public static final String CLIENT_PID = "com.sap.banking.commonutil.bo.LoginHandlerImpl";
    public static final String URL_KEY = "odata.authentication.url";
    /** Settings PID of the stand-in's users. */
    public static final String USERS_PID = "odata.authentication.stub";

    private static HttpServer server;
    private static Properties users;
    /** Open sessions: TokenKey to {user name, csrf token}. */
    private static final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    private ODataAuthenticationServer() {
    }

    /**
     * Starts the stand-in on the port and path of the client's URL setting; a running stand-in is
     * left as it is.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI url = URI.create(SettingsLoader.load(CLIENT_PID).getProperty(URL_KEY).trim());
        users = SettingsLoader.load(USERS_PID);
        String path = url.getPath().endsWith("/") ? url.getPath() : url.getPath() + "/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(path + "OBOSecureUsers", ODataAuthenticationServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            sessions.clear();
        }
    }

    public static boolean isSignedIn(String tokenKey) {
        return tokenKey != null && sessions.containsKey(tokenKey);
    }

    public static int sessionCount() {
        return sessions.size();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String action = queryParameter(exchange.getRequestURI().getRawQuery(), "action");
            if (!"POST".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "Only POST is supported");
                return;
            }
            JSONObject body = (JSONObject) new JSONParser().parse(readBody(exchange));
            if ("OBOLogin".equals(action)) {
                oboLogin(exchange, body);
            } else if ("login".equals(action)) {
                login(exchange, body);
            } else if ("logout".equals(action)) {
                logout(exchange, body);
            } else {
                error(exchange, 400, "Unknown action " + action);
            }
        } catch (Exception e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private static void oboLogin(HttpExchange exchange, JSONObject body) throws IOException {
        String agent = text(body.get("UserName"));
        String password = text(body.get("Password"));
        if (agent.isEmpty() || !password.equals(setting(agent, "password", null))
                || !Boolean.parseBoolean(setting(agent, "agent", "false"))) {
            error(exchange, 401, "Invalid user name or password");
            return;
        }
        String userName = text(body.get("OboUserName"));
        if (userName.isEmpty()) {
            error(exchange, 400, "OboUserName is required");
            return;
        }
        if (setting(userName, "profileId", null) == null) {
            error(exchange, 404, "User " + userName + " not found");
            return;
        }
        signIn(exchange, userName, body, agent);
    }

    private static void login(HttpExchange exchange, JSONObject body) throws IOException {
        String userName = text(body.get("UserName"));
        if (userName.isEmpty() || !text(body.get("Password")).equals(setting(userName, "password", null))) {
            error(exchange, 401, "Invalid user name or password");
            return;
        }
        signIn(exchange, userName, body, null);
    }

    /** Opens a session of the user (for the agent, if one is given) and answers with the user. */
    private static void signIn(HttpExchange exchange, String userName, JSONObject body, String agent)
            throws IOException {
        String tokenKey = UUID.randomUUID().toString();
        String csrfToken = UUID.randomUUID().toString();
        String[] locale = setting(userName, "locale", "en,US").split(",");

        JSONObject userLocale = new JSONObject();
        userLocale.put("Locale", setting(userName, "locale", "en,US"));
        userLocale.put("Language", locale[0]);
        userLocale.put("Country", locale.length > 1 ? locale[1] : "");
        JSONObject user = new JSONObject();
        user.put("Id", UUID.randomUUID().toString());
        user.put("UserName", userName);
        user.put("UserProfileID", Long.valueOf(setting(userName, "profileId", "0")));
        user.put("UserType", Long.valueOf(setting(userName, "userType", "1")));
        user.put("AppType", text(body.get("AppType")));
        user.put("ChannelType", text(body.get("ChannelType")));
        user.put("BankID", setting(userName, "bankId", ""));
        user.put("AffiliateID", setting(userName, "affiliateId", ""));
        user.put("BusinessID", Long.valueOf(setting(userName, "businessId", "0")));
        user.put("UserLocale", userLocale);
        user.put("AgentUserName", agent);
        if (body.get("AgentProfileId") != null) {
            user.put("AgentProfileId", text(body.get("AgentProfileId")));
        }
        JSONObject answer = new JSONObject();
        answer.put("d", user);

        sessions.put(tokenKey, new String[] {userName, csrfToken});
        // The client matches these two names with their case; Headers.putAll keeps the case as
        // given, where add and put would change it to "Tokenkey" and "X-csrf-token".
        Map<String, List<String>> tokens = new HashMap<>();
        tokens.put("TokenKey", Collections.singletonList(tokenKey));
        tokens.put("x-csrf-token", Collections.singletonList(csrfToken));
        exchange.getResponseHeaders().putAll(tokens);
        send(exchange, 200, answer);
    }

    private static void logout(HttpExchange exchange, JSONObject body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String tokenKey = headers.getFirst("TokenKey");
        String[] session = tokenKey == null ? null : sessions.get(tokenKey);
        if (session == null || !session[0].equals(text(body.get("UserName")))
                || !session[1].equals(headers.getFirst("x-csrf-token"))) {
            error(exchange, 401, "No such session");
            return;
        }
        sessions.remove(tokenKey);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static String setting(String user, String name, String defaultValue) {
        return users.getProperty("user." + user + "." + name, defaultValue);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    private static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject text = new JSONObject();
        text.put("lang", "en");
        text.put("value", message);
        JSONObject error = new JSONObject();
        error.put("code", String.valueOf(status));
        error.put("message", text);
        JSONObject answer = new JSONObject();
        answer.put("error", error);
        send(exchange, status, answer);
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("OData authentication stand-in listening at "
                + SettingsLoader.load(CLIENT_PID).getProperty(URL_KEY));
    }
}
