/*
 * STAND-IN for the servers the app calls, which can't be had here: one small HTTPS server on
 * 127.0.0.1:443 answering auth-gateway, api, opencase-server, sessions-api, hm-service,
 * heartrate-cloud and reports (all .example; stubs/hosts points them here). Users come from
 * stubs/users.json; tokens, open cases and heart-rate sessions are kept in memory.
 *
 * The score of a session is a plain heart-rate-variability measure: the natural log of the RMSSD
 * (root mean square of successive differences) of the RR intervals in ms, 60000 / heart rate,
 * rounded to two decimals; 0 when fewer than three heart rates were sent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class StubServers {

    private static final String[] CASE_FLAGS = {"Dyslipidemia", "Drug", "BetaBlocker", "Diabetes", "Alcohol",
            "AtrialFibrillationOrFlutter", "IschemicHeartDisease", "AcuteCoronarySyndromer", "CardiacPacemaker",
            "HeartFailurePrelimDiagnosis", "ActiveMyocarditis", "FamilyHeartDiseasesHistory", "RenalFailure",
            "Hypertension", "Smoking"};
    private static final String[][] CASE_TEXTS = {{"PatientId", "patientId"}, {"PatientName", "patientName"},
            {"Gender", "gender"}, {"Weight", "weight"}, {"BirthDate", "birthDate"}, {"LDL", "ldl"}, {"HDL", "hdl"},
            {"TG", "tg"}, {"BetaBlocker", "betaBlocker"}, {"Drugs", "drugs"}, {"Other", "other"}};

    private static HttpsServer server;
    /** A host that answers every request with 503 and no body, as one behind a failed gateway does; null for none. */
    public static volatile String downHost;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** open cases by id; "user", "beltId", "startedOn" and the case keys as OpenCase.fromJson reads them */
    private final Map<String, JSONObject> cases = new LinkedHashMap<>();
    /** heart-rate sessions by id */
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    private static class Session {
        String id;
        JSONObject user;
        JSONObject openCase;
        String collectedOn;
        String calculatedOn;
        double result;
        int bpm;
        final List<Long> times = new ArrayList<>();
        final List<Double> rates = new ArrayList<>();
    }

    /** Starts the servers, with the users of stubs/users.json and nothing else stored. */
    public static synchronized void start() throws Exception {
        stop();
        downHost = null;
        StubServers state = new StubServers();
        JSONArray list = new JSONArray(new String(Files.readAllBytes(new File("stubs/users.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            state.users.put(list.getJSONObject(i).getString("userName"), list.getJSONObject(i));
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", state::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject user = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
        if (host.equals(downHost)) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        try {
            if (host.equals("auth-gateway.example") && path.equals("/api/connect/token") && method.equals("POST")) {
                signIn(exchange, body);
            } else if (host.equals("reports.example") && path.startsWith("/api/image/")) {
                graph(exchange, path);
            } else if (user == null) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if (host.equals("api.example") && path.equals("/api/Testauth/")) {
                send(exchange, 200, profile(user).toString());
            } else if (host.equals("api.example") && path.startsWith("/api/StartSession/") && method.equals("DELETE")) {
                JSONObject removed = cases.remove(path.substring("/api/StartSession/".length()));
                send(exchange, removed == null ? 404 : 200, removed == null ? "{\"error\":\"no such case\"}" : "ok");
            } else if (host.equals("opencase-server.example") && path.equals("/api/StartSession/") && method.equals("POST")) {
                openCase(exchange, user, new JSONObject(body));
            } else if (host.equals("sessions-api.example") && path.startsWith("/api/StartSession/")) {
                String belt = path.substring("/api/StartSession/".length());
                JSONArray open = new JSONArray();
                for (JSONObject c : cases.values()) {
                    if (c.getString("beltId").equals(belt) && c.get("user") == user) {
                        JSONObject listed = new JSONObject(c.toString());
                        listed.remove("user");
                        open.put(listed);
                    }
                }
                send(exchange, 200, new JSONObject().put("result", "ok").put("sessions", open).toString().replace("\n", ""));
            } else if (host.equals("hm-service.example") && path.equals("/api/StartSession/") && method.equals("PUT")) {
                user.put("tokens", user.getInt("tokens") + new JSONObject(body).getInt("addToken"));
                send(exchange, 200, profile(user).toString());
            } else if (host.equals("heartrate-cloud.example") && path.startsWith("/api/heartrates/")) {
                heartRates(exchange, user, method, path.substring("/api/heartrates/".length()), body);
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private void signIn(HttpExchange exchange, String body) throws IOException, JSONException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject user = users.get(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || user == null || !user.getString("password").equals(form.get("password"))) {
            send(exchange, 400, "{\"error\":\"The user name or password is incorrect.\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        send(exchange, 200, token);
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"id", "userName", "email", "tokens", "roleManager", "distributor", "distributorPhone", "distributorEmail"}) {
            profile.put(key, user.get(key));
        }
        return profile;
    }

    /** Stores a case as the app posts it (OpenCase.getJson keys) under the keys fromJson reads. */
    private void openCase(HttpExchange exchange, JSONObject user, JSONObject posted) throws IOException, JSONException {
        JSONObject c = new JSONObject();
        String id = UUID.randomUUID().toString();
        c.put("id", id).put("clinicId", user.getString("id")).put("beltId", posted.optString("BeltId"))
                .put("startedOn", posted.getString("StartedOn")).put("user", user);
        for (String[] text : CASE_TEXTS) {
            c.put(text[1], posted.has(text[0]) ? posted.get(text[0]) : JSONObject.NULL);
        }
        for (String flag : CASE_FLAGS) {
            c.put("is" + flag, posted.optBoolean("Is" + flag));
        }
        cases.put(id, c);
        send(exchange, 200, id);
    }

    private void heartRates(HttpExchange exchange, JSONObject user, String method, String rest, String body) throws IOException, JSONException {
        if (method.equals("POST")) {
            Session s = new Session();
            s.id = UUID.randomUUID().toString();
            s.user = user;
            s.openCase = cases.remove(String.valueOf(exchange.getRequestHeaders().getFirst("Session")));
            s.bpm = Integer.parseInt(String.valueOf(exchange.getRequestHeaders().getFirst("BPM")));
            JSONArray beats = new JSONArray(body);
            SimpleDateFormat zulu = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            for (int i = 0; i < beats.length(); i++) {
                try {
                    s.times.add(zulu.parse(beats.getJSONObject(i).getString("timestamp")).getTime());
                } catch (java.text.ParseException e) {
                    throw new JSONException("bad timestamp " + beats.getJSONObject(i).getString("timestamp"));
                }
                s.rates.add(beats.getJSONObject(i).getDouble("heartRate"));
            }
            s.result = score(s.rates);
            s.collectedOn = utc(s.times.isEmpty() ? System.currentTimeMillis() : s.times.get(s.times.size() - 1));
            s.calculatedOn = utc(System.currentTimeMillis());
            sessions.put(s.id, s);
            send(exchange, 202, new JSONObject().put("sessionId", s.id).toString());
            return;
        }
        String[] range = rest.isEmpty() ? new String[0] : rest.split("/");
        if (range.length == 1) {
            Session s = sessions.get(range[0]);
            if (s == null || s.user != user) {
                send(exchange, 404, "{\"error\":\"no such session\"}");
                return;
            }
            send(exchange, 202, new JSONObject().put("result", String.valueOf(s.result)).put("calculatedOn", s.calculatedOn).toString());
            return;
        }
        JSONArray list = new JSONArray();
        for (Session s : sessions.values()) {
            String day = s.collectedOn.substring(0, 10);
            if (s.user == user && (range.length < 2 || (day.compareTo(range[0]) >= 0 && day.compareTo(range[1]) <= 0))) {
                list.put(sessionJson(s));
            }
        }
        send(exchange, 200, list.toString());
    }

    /** A session under the keys SessionOnlineEntity and OpenCase.fromResultJson read. */
    private static JSONObject sessionJson(Session s) throws JSONException {
        JSONObject json = new JSONObject();
        long first = s.times.isEmpty() ? 0 : s.times.get(0);
        long last = s.times.isEmpty() ? 0 : s.times.get(s.times.size() - 1);
        json.put("id", s.id).put("collectedOn", s.collectedOn).put("calculatedOn", s.calculatedOn)
                .put("duration", (last - first) / 60000).put("result", s.result).put("status", 2)
                .put("createdBY", s.user.getString("userName")).put("bpm", s.bpm);
        JSONObject c = s.openCase;
        json.put("idOpenCase", c == null ? JSONObject.NULL : c.get("id"))
                .put("beltID", c == null ? JSONObject.NULL : c.get("beltId"))
                .put("startOn", c == null ? utc(first) : c.get("startedOn"));
        for (String[] text : CASE_TEXTS) {
            json.put(text[1], c == null ? JSONObject.NULL : c.get(text[1]));
        }
        for (String flag : CASE_FLAGS) {
            json.put("is" + flag, c != null && c.getBoolean("is" + flag));
        }
        return json;
    }

    static double score(List<Double> rates) {
        if (rates.size() < 3) {
            return 0;
        }
        double sum = 0;
        for (int i = 1; i < rates.size(); i++) {
            double difference = 60000 / rates.get(i) - 60000 / rates.get(i - 1);
            sum += difference * difference;
        }
        double rmssd = Math.sqrt(sum / (rates.size() - 1));
        return rmssd == 0 ? 0 : Math.round(Math.log(rmssd) * 100) / 100.0;
    }

    /** graph: the heart rates over time; graphD: their successive differences. */
    private void graph(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        Session s = sessions.get(parts[parts.length - 1]);
        if (s == null || s.rates.size() < 2) {
            send(exchange, 404, "{\"error\":\"no such session\"}");
            return;
        }
        boolean differences = parts[parts.length - 2].equals("graphD");
        List<Double> values = new ArrayList<>();
        for (int i = differences ? 1 : 0; i < s.rates.size(); i++) {
            values.add(differences ? s.rates.get(i) - s.rates.get(i - 1) : s.rates.get(i));
        }
        double min = values.stream().mapToDouble(Double::doubleValue).min().getAsDouble() - 1;
        double max = values.stream().mapToDouble(Double::doubleValue).max().getAsDouble() + 1;
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 200);
        g.setColor(differences ? Color.BLUE : Color.RED);
        for (int i = 1; i < values.size(); i++) {
            g.drawLine((i - 1) * 399 / (values.size() - 1), (int) (199 - (values.get(i - 1) - min) * 199 / (max - min)),
                    i * 399 / (values.size() - 1), (int) (199 - (values.get(i) - min) * 199 / (max - min)));
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
