/*
 * Stand-in for the data-analysis job server that DataAnalysisServiceImpl posts its budget
 * forecasting jobs to (not part of the program): a JDK HTTP server on 127.0.0.1 at the port of the
 * URL in the setting data.analysis.job.url (config/com.sap.banking.data.analysis.jobs.cfg; a system
 * property of that name wins). A POST to that URL's path takes the job as JSON (ID, Name, Operation,
 * URL, Days), checks it, records it and answers with its status as JSON: 200 and "ACCEPTED" for a
 * job with an ID, a name, an operation and a positive whole number of days, else 400 and "REJECTED"
 * with the reason ("Reason"). A GET of the path lists the recorded jobs; tests read them through jobs().
 */
package analysis;

import com.sap.banking.initializers.SettingsLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class DataAnalysisJobServer {

    /** Settings PID and key of the job URL. */
    public static final String PID = "com.sap.banking.data.analysis.jobs";
    public static final String URL_KEY = "data.analysis.job.url";

    /** A job as the server received it, with the status it answered and the token header sent. */
    public static final class Job {
        public final String id;
        public final String name;
        public final String operation;
        public final String days;
        public final String token;
        public final String status;
        public final String reason;

        Job(String id, String name, String operation, String days, String token, String reason) {
            this.id = id;
            this.name = name;
            this.operation = operation;
            this.days = days;
            this.token = token;
            this.status = reason == null ? "ACCEPTED" : "REJECTED";
            this.reason = reason;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("ID", id);
            json.put("Name", name);
            json.put("Operation", operation);
            json.put("Days", days);
            json.put("Status", status);
            if (reason != null) {
                json.put("Reason", reason);
            }
            return json;
        }
    }

    private static final List<Job> JOBS = Collections.synchronizedList(new ArrayList<Job>());
    private static HttpServer server;

    private DataAnalysisJobServer() {
    }

    /** The job URL of the settings. */
    public static String jobUrl() {
        return SettingsLoader.load(PID).getProperty(URL_KEY);
    }

    /** Starts the server on the port and path of the job URL of the settings, once. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI uri = URI.create(jobUrl());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext(uri.getPath(), DataAnalysisJobServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The jobs received so far, oldest first. */
    public static List<Job> jobs() {
        synchronized (JOBS) {
            return new ArrayList<Job>(JOBS);
        }
    }

    public static void clear() {
        JOBS.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                JSONArray list = new JSONArray();
                for (Job job : jobs()) {
                    list.add(job.toJson());
                }
                answer(exchange, 200, list.toJSONString());
            } else if ("POST".equals(exchange.getRequestMethod())) {
                answer(exchange, receive(exchange));
            } else {
                answer(exchange, 405, "{}");
            }
        } finally {
            exchange.close();
        }
    }

    private static Job receive(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String token = exchange.getRequestHeaders().getFirst("ns.ws.token");
        JSONObject json;
        try {
            Object parsed = new JSONParser().parse(body);
            json = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (Exception e) {
            json = new JSONObject();
        }
        String id = text(json.get("ID"));
        String name = text(json.get("Name"));
        String operation = text(json.get("Operation"));
        String days = text(json.get("Days"));
        String reason = null;
        if (id == null || name == null || operation == null) {
            reason = "ID, Name and Operation are required";
        } else if (!positive(days)) {
            reason = "Days must be a positive whole number";
        }
        Job job = new Job(id, name, operation, days, token, reason);
        JOBS.add(job);
        return job;
    }

    private static void answer(HttpExchange exchange, Job job) throws IOException {
        JSONObject json = job.toJson();
        answer(exchange, job.reason == null ? 200 : 400, json.toJSONString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(Object value) {
        String text = value == null ? null : String.valueOf(value).trim();
        return text == null || text.isEmpty() ? null : text;
    }

    private static boolean positive(String days) {
        try {
            return days != null && Integer.parseInt(days) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Data-analysis job server stand-in listening at " + jobUrl());
    }
}
