// Replacement for the Mobo portal's HTTP endpoints that the SDK calls outside the web dialog
// (logout, store_device_token, local_push), which can't be had here: a small in-memory server for
// tests and local runs. Not app code.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Mobo portal's GET endpoints at "/?control=...&func=...":
 * <ul>
 * <li>control=user&func=logout: forgets the device's stored session (push token, access token,
 *     info) by device_id;</li>
 * <li>control=notification&func=store_device_token: stores device_token (with access_token,
 *     info, ...) per device_id;</li>
 * <li>control=notification&func=local_push: answers {"data": [...]} with the local notification
 *     schedule, each entry {"id", "content", "start_time" (HH:mm:ss), "start_date" (yyyy/MM/dd),
 *     "step" (minutes)} as strings, times in this JVM's default time zone.</li>
 * </ul>
 * Answers are flat JSON objects with "status" (boolean), "code" (0 = ok) and "message". Missing
 * required parameters give 400; any other path, control or func gives 404.
 *
 * <p>The SDK builds "http://" + Mobo.appDomain + "/?..."; Mobo.appDomain reads the system property
 * {@code mobo.appdomain} (see {@link #appDomain()}).
 */
public class MoboPortalServer extends LoopbackServer {

    /** What the portal knows about one device. */
    public static final class DeviceSession {
        public final String deviceId;
        public String deviceToken;
        public String accessToken;
        public String clientId;
        public String bundleId;
        public String channel;
        public String version;
        public String lang;
        public String info;
        public long updatedOn;

        DeviceSession(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /** One scheduled local notification: fires first at startMillis, then every stepMinutes. */
    public static final class Notice {
        public final int id;
        public final String content;
        public final long startMillis;
        public final int stepMinutes;

        public Notice(int id, String content, long startMillis, int stepMinutes) {
            if (stepMinutes <= 0) throw new IllegalArgumentException("step must be positive");
            this.id = id;
            this.content = content;
            this.startMillis = startMillis;
            this.stepMinutes = stepMinutes;
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private final Map<String, DeviceSession> sessions = new LinkedHashMap<>();
    private List<Notice> schedule = defaultSchedule(System.currentTimeMillis());

    // ---------------------------------------------------------------- lifecycle

    /** Starts a portal on 127.0.0.1:port (0 = any free port). */
    public static MoboPortalServer start(int port) throws IOException {
        MoboPortalServer s = new MoboPortalServer();
        s.listen(port);
        return s;
    }

    /** host:port, the value for the system property mobo.appdomain (Mobo.appDomain). */
    public String appDomain() {
        return "127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        MoboPortalServer s = start(port);
        System.out.println("Mobo portal at " + s.baseUrl() + "/  (-Dmobo.appdomain=" + s.appDomain() + ")");
    }

    // ---------------------------------------------------------------- state

    /** Two notices starting an hour and a day after now: daily and weekly. */
    public static List<Notice> defaultSchedule(long now) {
        long start = now - now % 1000;
        List<Notice> l = new ArrayList<>();
        l.add(new Notice(1, "Share the Wi-Fi you are using so others can get online too.", start + 3600_000L, 24 * 60));
        l.add(new Notice(2, "New Wi-Fi hotspots may have been shared near you. Take a look!", start + 86_400_000L, 7 * 24 * 60));
        return l;
    }

    public synchronized void setSchedule(List<Notice> notices) {
        schedule = new ArrayList<>(notices);
    }

    public synchronized List<Notice> schedule() {
        return new ArrayList<>(schedule);
    }

    /** Snapshot of the known devices by device_id. */
    public synchronized Map<String, DeviceSession> sessions() {
        return new LinkedHashMap<>(sessions);
    }

    public synchronized DeviceSession session(String deviceId) {
        return sessions.get(deviceId);
    }

    /** The local_push entry the SDK's NotificationReceiver.LocalNotification parses. */
    public static Map<String, Object> toJson(Notice n) {
        ZonedDateTime t = Instant.ofEpochMilli(n.startMillis).atZone(ZoneId.systemDefault());
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", Integer.toString(n.id));
        o.put("content", n.content);
        o.put("start_time", TIME.format(t));
        o.put("start_date", DATE.format(t));
        o.put("step", Integer.toString(n.stepMinutes));
        return o;
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int[] status = {200};
            Map<String, Object> answer;
            Map<String, String> q = null;
            try {
                q = parseQuery(ex.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException badEscape) {
                status[0] = 400;
            }
            if (q == null) {
                answer = result(false, 1, "malformed query");
            } else if (!"/".equals(path) && !"".equals(path)) {
                status[0] = 404;
                answer = result(false, 404, "not found");
            } else {
                answer = api(q, status);
            }
            send(ex, status[0], "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    synchronized Map<String, Object> api(Map<String, String> q, int[] status) {
        String call = q.get("control") + "/" + q.get("func");
        String deviceId = q.get("device_id");
        switch (call) {
            case "user/logout": {
                if (deviceId == null) {
                    status[0] = 400;
                    return result(false, 1, "device_id is required");
                }
                DeviceSession gone = sessions.remove(deviceId);
                Map<String, Object> r = result(true, 0, gone != null ? "logged out" : "no session");
                r.put("device_id", deviceId);
                return r;
            }
            case "notification/store_device_token": {
                String token = q.get("device_token");
                if (deviceId == null || token == null) {
                    status[0] = 400;
                    return result(false, 1, "device_id and device_token are required");
                }
                DeviceSession s = sessions.computeIfAbsent(deviceId, DeviceSession::new);
                s.deviceToken = token;
                s.accessToken = q.get("access_token");
                s.clientId = q.get("client_id");
                s.bundleId = q.get("bundle_id");
                s.channel = q.get("channel");
                s.version = q.get("version");
                s.lang = q.get("lang");
                s.info = q.get("info");
                s.updatedOn = System.currentTimeMillis();
                Map<String, Object> r = result(true, 0, "device token stored");
                r.put("device_id", deviceId);
                return r;
            }
            case "notification/local_push": {
                List<Object> data = new ArrayList<>();
                for (Notice n : schedule) data.add(toJson(n));
                Map<String, Object> r = result(true, 0, "ok");
                r.put("data", data);
                return r;
            }
            default:
                status[0] = 404;
                return result(false, 404, "unknown control/func " + call);
        }
    }

    static Map<String, Object> result(boolean ok, int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", ok);
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    /** Decoded query parameters; empty values and the literal "null" (a formatted Java null) are left out. */
    private static Map<String, String> parseQuery(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!v.isEmpty() && !"null".equals(v)) m.put(k, v);
        }
        return m;
    }
}
