/*
 * Stand-in for the push-notification servers that PushNotificationAdapterImpl and
 * PushNotificationPluginAdapterImpl post to (not part of the program): a JDK HTTPS server on
 * 127.0.0.1 with a self-signed key made at start by the running JDK's keytool. Its port, paths and
 * credentials are the adapters' settings (config/commonAdapterConfigProp.cfg; a system property of
 * the same name wins):
 * - push.notification.url: a POST to <url>/<recipient> with HTTP Basic push.notification.authorization.user
 *   and .password is recorded for the recipient and answered 201 Created with the message ID as JSON.
 * - push.notification.plugin.url: a POST of {"to": token or "/topics/name", "notification": ..., "data": ...}
 *   with the header Authorization equal to push.plugin.console.server.key is recorded for "to" and
 *   answered 200 with {"success":1,"failure":0,"results":[{"message_id":...}]}; without "to" it
 *   answers success 0 and the error MissingRegistration.
 * Wrong credentials get 401. refuseNext(n) makes it answer the next n posts 503 without recording them.
 * The client trusts the key through the JDK's trust store settings: useAsTrustStore() sets them in
 * this JVM; for another JVM, main prints the -Djavax.net.ssl.trustStore... options to pass.
 */
package push;

import com.sap.banking.initializers.SettingsLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class PushNotificationServer {

    /** Settings PID of the adapters' settings. */
    public static final String PID = "commonAdapterConfigProp";

    private static final String STORE_PASSWORD = "push-stub";
    private static final String ALIAS = "push-stub";

    private static PushNotificationServer running;

    private final Properties settings;
    private final Path trustStore;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final Map<String, List<String>> messages = new LinkedHashMap<>();
    private final AtomicInteger attempts = new AtomicInteger();
    private final AtomicInteger refusals = new AtomicInteger();
    private final AtomicInteger messageIds = new AtomicInteger();

    private PushNotificationServer(Properties settings, Path trustStore) {
        this.settings = settings;
        this.trustStore = trustStore;
    }

    public static void main(String[] args) throws Exception {
        PushNotificationServer server = start(args.length > 0 ? Paths.get(args[0]) : null);
        System.out.println("Push-notification stand-in listening on https://127.0.0.1:"
                + server.settings.getProperty("push.notification.port") + "; start the server with "
                + "-Djavax.net.ssl.trustStore=" + server.trustStore.toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /**
     * Starts the stand-in with a new key, its certificate written to a trust store in a temporary
     * folder; a running stand-in is returned as it is.
     */
    public static synchronized PushNotificationServer start() throws Exception {
        return start(null);
    }

    /**
     * Starts the stand-in with a new key, its certificate written to the given trust store file
     * (null: one in a temporary folder); a running stand-in is returned as it is.
     */
    public static synchronized PushNotificationServer start(Path trustStoreFile) throws Exception {
        if (running != null) {
            return running;
        }
        Path dir = Files.createTempDirectory("push-stub");
        Path keyStore = dir.resolve("key.p12");
        Path trustStore = trustStoreFile != null ? trustStoreFile : dir.resolve("trust.p12");
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
        if (trustStore.getParent() != null) {
            Files.createDirectories(trustStore.getParent());
        }
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trusted.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        PushNotificationServer server = new PushNotificationServer(SettingsLoader.load(PID), trustStore);
        List<Integer> ports = new ArrayList<>();
        ports.add(Integer.parseInt(server.settings.getProperty("push.notification.port").trim()));
        int pluginPort = Integer.parseInt(server.settings.getProperty("push.notification.plugin.port").trim());
        if (!ports.contains(pluginPort)) {
            ports.add(pluginPort);
        }
        for (int port : ports) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext(server.settings.getProperty("push.notification.url"), server::handlePush);
            https.createContext(server.settings.getProperty("push.notification.plugin.url"), server::handlePlugin);
            https.start();
            server.servers.add(https);
        }
        running = server;
        return server;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /**
     * Points this JVM's default trust store (javax.net.ssl.trustStore, its password and type) at
     * the stand-in's certificate.
     */
    public void useAsTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public Path getTrustStore() {
        return trustStore;
    }

    /** The posts answered 503 from now on: the next count. */
    public void refuseNext(int count) {
        refusals.set(count);
    }

    /** The posts received so far, refused ones included. */
    public int attempts() {
        return attempts.get();
    }

    /** The message bodies (JSON text) recorded for the recipient, oldest first. */
    public synchronized List<String> messagesFor(String recipient) {
        return new ArrayList<>(messages.getOrDefault(recipient, Collections.emptyList()));
    }

    /** Forgets the recorded messages, the attempts and any refusals to come. */
    public synchronized void reset() {
        messages.clear();
        attempts.set(0);
        refusals.set(0);
    }

    public static synchronized void stop() {
        if (running != null) {
            for (HttpsServer https : running.servers) {
                https.stop(0);
            }
            running = null;
        }
    }

    private void handlePush(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        if (refused(exchange)) {
            return;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("push.notification.authorization.user")
                + ":" + settings.getProperty("push.notification.authorization.password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, error("Unauthorized"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String context = exchange.getHttpContext().getPath();
        String recipient = path.length() > context.length() + 1
                ? URLDecoder.decode(path.substring(context.length() + 1), StandardCharsets.UTF_8) : "";
        if (recipient.isEmpty() || parse(body) == null) {
            reply(exchange, 400, error("A recipient and a JSON message are needed"));
            return;
        }
        String id = record(recipient, body);
        JSONObject answer = new JSONObject();
        answer.put("id", id);
        answer.put("to", recipient);
        reply(exchange, 201, answer);
    }

    private void handlePlugin(HttpExchange exchange) throws IOException {
        String body = read(exchange);
        if (refused(exchange)) {
            return;
        }
        if (!String.valueOf(settings.getProperty("push.plugin.console.server.key"))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, error("Unauthorized"));
            return;
        }
        JSONObject message = parse(body);
        if (message == null) {
            reply(exchange, 400, error("A JSON message is needed"));
            return;
        }
        Object to = message.get("to");
        JSONObject result = new JSONObject();
        JSONObject answer = new JSONObject();
        if (to == null || to.toString().trim().isEmpty()) {
            result.put("error", "MissingRegistration");
            answer.put("success", 0);
            answer.put("failure", 1);
        } else {
            result.put("message_id", record(to.toString(), body));
            answer.put("success", 1);
            answer.put("failure", 0);
        }
        JSONArray results = new JSONArray();
        results.add(result);
        answer.put("results", results);
        reply(exchange, 200, answer);
    }

    private boolean refused(HttpExchange exchange) throws IOException {
        attempts.incrementAndGet();
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error("Only POST"));
            return true;
        }
        if (refusals.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            reply(exchange, 503, error("Refused"));
            return true;
        }
        return false;
    }

    private synchronized String record(String recipient, String body) {
        messages.computeIfAbsent(recipient, r -> new ArrayList<>()).add(body);
        return String.valueOf(messageIds.incrementAndGet());
    }

    private static JSONObject parse(String body) {
        try {
            Object parsed = new JSONParser().parse(body);
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject error(String text) {
        JSONObject json = new JSONObject();
        json.put("error", text);
        return json;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
