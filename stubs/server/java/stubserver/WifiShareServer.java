// Replacement for the WifiShare server (Protocol.SERVER_URL), which can't be had here: a small
// in-memory server speaking the app's protocol, for tests and local runs. Not app code.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The WifiShare server. One endpoint, {@link #PATH}, takes form-urlencoded POSTs with the fields
 * {@code data} (the Message JSON {"command": ..., "data": {...}}), {@code token}
 * (MD5 hex of data + the device's secret key) and {@code device} (the device id). Commands:
 * CLIENT_INFO, WIFI_ADD, WIFI_LIST, WIFI_ACTIVITI, WIFI_SCORE, WIFI_RESOURCE. Everything is kept
 * in memory. GET /share is a small share page and /share/image.png its image.
 *
 * <p>The app reads its address from the system property {@code wifishare.server.url}
 * (see {@link #url()}).
 */
public class WifiShareServer extends LoopbackServer {
    public static final String PATH = "/Wifi-Web/api/wifi";
    public static final int PAGE_SIZE = 20;
    /** Radius (km) used when a WIFI_LIST names none. */
    public static final double DEFAULT_RADIUS_KM = 5.0;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A registered device: its id, its keys and the last client info it sent. */
    public static final class Device {
        public final String id;
        public final String secretKey;
        public final String key;
        public Map<String, Object> info = new LinkedHashMap<>();
        public final Set<String> sharedWifiIds = new LinkedHashSet<>();
        public int activations;

        Device(String id, String secretKey, String key) {
            this.id = id;
            this.secretKey = secretKey;
            this.key = key;
        }

        /** The score WIFI_SCORE answers: 1 per distinct wifi shared plus 1 per activation. */
        public long score() {
            return sharedWifiIds.size() + activations;
        }
    }

    /** A stored wifi (plain text; encrypted only on the way out). */
    public static final class Wifi {
        public String wifiId;
        public String name = "";
        public String password = "";
        /** A different password reported for a shared wifi, not yet confirmed by a second report. */
        public String unCheckPassword = "";
        public String userId = "";
        public double latitude;
        public double longitude;
        public String address = "";
        public String country = "";
        public int securityMode;
        public boolean shared;
        public String addedBy;
        public long totalActive;
        public long latestActive;
        public long updatedOn;
        public final List<String> reports = new ArrayList<>();
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Wifi> wifis = new LinkedHashMap<>();
    private final String linkShareFacebook = System.getProperty("wifishare.share.link");
    private final String nameShareFacebook = System.getProperty("wifishare.share.name", "WifiShare");
    private final String imageShareFacebook = System.getProperty("wifishare.share.image");


    // ---------------------------------------------------------------- lifecycle

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static WifiShareServer start(int port) throws IOException {
        WifiShareServer s = new WifiShareServer();
        s.listen(port);
        return s;
    }

    /** The API address: the value for the system property wifishare.server.url. */
    public String url() {
        return baseUrl() + PATH;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WifiShareServer s = start(port);
        System.out.println("WifiShare server at " + s.url() + "  (-Dwifishare.server.url=" + s.url() + ")");
    }

    // ---------------------------------------------------------------- settings and state

    public synchronized String linkShareFacebook() {
        return linkShareFacebook != null ? linkShareFacebook : baseUrl() + "/share";
    }

    public synchronized String nameShareFacebook() {
        return nameShareFacebook;
    }

    public synchronized String imageShareFacebook() {
        return imageShareFacebook != null ? imageShareFacebook : baseUrl() + "/share/image.png";
    }

    /** Registers a device (as CLIENT_INFO does) and returns it; a known device keeps its keys. */
    public synchronized Device registerDevice(String deviceId) {
        return devices.computeIfAbsent(deviceId, id -> new Device(id, randomHex(16), randomHex(16)));
    }

    /** Seeds a shared wifi (as if shared by no device). Returns the stored record. */
    public synchronized Wifi addWifi(String wifiId, String name, String password,
                                     double latitude, double longitude, String address) {
        Wifi w = new Wifi();
        w.wifiId = (wifiId == null || wifiId.isEmpty() ? newWifiId() : wifiId).toUpperCase();
        w.name = nz(name);
        w.password = nz(password);
        w.latitude = latitude;
        w.longitude = longitude;
        w.address = nz(address);
        w.shared = true;
        w.updatedOn = System.currentTimeMillis();
        wifis.put(w.wifiId, w);
        return w;
    }

    /** Snapshot of the stored wifis (the records themselves, in insertion order). */
    public synchronized List<Wifi> wifis() {
        return new ArrayList<>(wifis.values());
    }

    public synchronized Wifi wifi(String wifiId) {
        return wifiId == null ? null : wifis.get(wifiId.toUpperCase());
    }

    /** Snapshot of the registered devices by id. */
    public synchronized Map<String, Device> devices() {
        return new LinkedHashMap<>(devices);
    }

    // ---------------------------------------------------------------- crypto helpers

    /** Lower-case, zero-padded MD5 hex of the UTF-8 bytes of s. */
    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token a client must send: MD5 hex of data + secretKey. */
    public static String token(String data, String secretKey) {
        return md5Hex(data + secretKey);
    }

    /** DESede key as the app's CipherUtil derives it: first 24 digits of the MD5 as BigInteger hex. */
    private static SecretKeySpec keySpec(String key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(key.getBytes(StandardCharsets.UTF_8));
        String keyMD5 = new BigInteger(1, digest.digest()).toString(16).substring(0, 24);
        return new SecretKeySpec(keyMD5.getBytes(StandardCharsets.US_ASCII), "DESede");
    }

    /** Encrypts as the app's CipherUtil decrypts: DESede/ECB/PKCS5Padding, Base64; "" stays "". */
    public static String encrypt(String key, String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, keySpec(key));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The inverse of {@link #encrypt}. */
    public static String decrypt(String key, String base64) {
        if (base64 == null || base64.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, keySpec(key));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in km. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (PATH.equals(path)) {
                if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    send(ex, 405, "application/json", bytes(Json.write(error("use POST"))));
                    return;
                }
                int[] status = {200};
                Object answer;
                try {
                    Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String q = ex.getRequestURI().getRawQuery();
                    if (q != null) parseForm(q).forEach(form::putIfAbsent);
                    answer = api(form, status);
                } catch (IllegalArgumentException malformed) {
                    status[0] = 400;
                    answer = error("malformed form");
                }
                send(ex, status[0], "application/json; charset=utf-8", bytes(Json.write(answer)));
            } else if ("/share".equals(path)) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta property=\"og:title\" content=\"" + esc(nameShareFacebook()) + "\">"
                        + "<meta property=\"og:image\" content=\"" + esc(imageShareFacebook()) + "\">"
                        + "<title>" + esc(nameShareFacebook()) + "</title></head><body><h1>"
                        + esc(nameShareFacebook()) + "</h1><p>" + sharedCount() + " shared Wi-Fi hotspots.</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", bytes(html));
            } else if ("/share/image.png".equals(path)) {
                send(ex, 200, "image/png", shareImage());
            } else {
                send(ex, 404, "text/plain", bytes("not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized int sharedCount() {
        int n = 0;
        for (Wifi w : wifis.values()) if (w.shared) n++;
        return n;
    }

    /** Handles one API call; status[0] gets the HTTP status. */
    synchronized Object api(Map<String, String> form, int[] status) {
        String data = form.get("data");
        Map<String, Object> message;
        try {
            message = Json.obj(Json.parse(data));
        } catch (IllegalArgumentException e) {
            status[0] = 400;
            return error("data is not a JSON message");
        }
        String command = Json.str(message, "command", "");
        Map<String, Object> body = Json.obj(message.get("data"));

        if ("CLIENT_INFO".equals(command)) {
            String deviceId = Json.str(body, "device", form.get("device"));
            if (deviceId == null || deviceId.isEmpty()) {
                status[0] = 400;
                return error("no device id");
            }
            Device d = registerDevice(deviceId);
            d.info = body;
            return answer("secretKey", d.secretKey, "key", d.key);
        }

        Device device = devices.get(nz(form.get("device")));
        if (device == null || !tokenMatches(form.get("token"), data, device.secretKey)) {
            // 200 with no expected fields: the app takes its "fail token" path.
            return error("invalid token");
        }
        switch (command) {
            case "WIFI_ADD": return wifiAdd(device, body);
            case "WIFI_LIST": return wifiList(device, body);
            case "WIFI_ACTIVITI": return wifiActivity(device, body);
            case "WIFI_SCORE": return answer("score", device.score());
            case "WIFI_RESOURCE":
                return answer("linkShareFacebook", linkShareFacebook(),
                        "nameShareFacebook", nameShareFacebook(),
                        "imageShareFacebook", imageShareFacebook());
            default:
                return error("unknown command " + command);
        }
    }

    private static boolean tokenMatches(String token, String data, String secretKey) {
        if (token == null) return false;
        String expected = token(data, secretKey);
        return token.trim().equalsIgnoreCase(expected);
    }

    private Object wifiAdd(Device device, Map<String, Object> body) {
        String name = Json.str(body, "wifiName", "");
        if (name.isEmpty()) return answer("status", false, "msg", "wifiName is missing");
        String id = Json.str(body, "wifiId", "");
        id = (id.isEmpty() ? newWifiId() : id).toUpperCase();
        String password = Json.str(body, "wifiPassword", "");
        boolean share = Json.bool(body, "share", false);

        Wifi w = wifis.get(id);
        boolean isNew = w == null;
        if (isNew) {
            w = new Wifi();
            w.wifiId = id;
            w.addedBy = device.id;
            wifis.put(id, w);
        }
        w.name = name;
        w.latitude = Json.num(body, "latitude", w.latitude);
        w.longitude = Json.num(body, "longitude", w.longitude);
        w.address = Json.str(body, "address", w.address);
        w.country = Json.str(body, "country", w.country);
        w.userId = Json.str(body, "userId", w.userId);
        w.securityMode = (int) Json.num(body, "securityMode", w.securityMode);
        w.updatedOn = System.currentTimeMillis();

        String msg;
        if (!w.shared) {
            // Not public yet: the latest password is kept; sharing makes it public.
            w.password = password;
            if (share) {
                w.shared = true;
                device.sharedWifiIds.add(id);
                msg = "Wifi shared";
            } else {
                msg = "Wifi saved";
            }
        } else if (!share) {
            msg = "Wifi saved";
        } else {
            device.sharedWifiIds.add(id);
            if (password.equals(w.password)) {
                if (password.equals(w.unCheckPassword)) w.unCheckPassword = "";
                msg = "Wifi shared";
            } else if (!password.isEmpty() && password.equals(w.unCheckPassword)) {
                // A second report of the same new password confirms it.
                w.password = password;
                w.unCheckPassword = "";
                msg = "Wifi password updated";
            } else {
                w.unCheckPassword = password;
                msg = "Wifi password noted, waiting for confirmation";
            }
        }
        return answer("status", true, "msg", msg, "wifiId", id);
    }

    private Object wifiList(Device device, Map<String, Object> body) {
        double lat = Json.num(body, "latitude", Double.NaN);
        double lon = Json.num(body, "longitude", Double.NaN);
        // No usable position: nothing is near it. (An answer without "wifis" would send the app
        // down its fail-token path, re-registering and asking again.)
        if (Double.isNaN(lat) || Double.isNaN(lon)) return answer("wifis", new ArrayList<>());
        double radius = Json.num(body, "radius", DEFAULT_RADIUS_KM);
        int page = Math.max(0, (int) Json.num(body, "page", 0));

        List<Wifi> near = new ArrayList<>();
        Map<Wifi, Double> dist = new HashMap<>();
        for (Wifi w : wifis.values()) {
            if (!w.shared) continue;
            double d = distanceKm(lat, lon, w.latitude, w.longitude);
            if (d <= radius) {
                near.add(w);
                dist.put(w, d);
            }
        }
        near.sort(Comparator.comparingDouble((Wifi w) -> dist.get(w)).thenComparing(w -> w.wifiId));

        List<Object> out = new ArrayList<>();
        int from = page * PAGE_SIZE;
        for (int k = from; k < Math.min(near.size(), from + PAGE_SIZE); k++) {
            Wifi w = near.get(k);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("wifiId", w.wifiId);
            o.put("wifiName", encrypt(device.key, w.name));
            o.put("wifiPassword", encrypt(device.key, w.password));
            o.put("unCheckWifiPassword", encrypt(device.key, w.unCheckPassword));
            o.put("latitude", w.latitude);
            o.put("longitude", w.longitude);
            o.put("address", w.address);
            o.put("totalActive", w.totalActive);
            o.put("latestActive", w.latestActive);
            o.put("updatedOn", w.updatedOn);
            out.add(o);
        }
        return answer("wifis", out);
    }

    private Object wifiActivity(Device device, Map<String, Object> body) {
        Wifi w = wifi(Json.str(body, "wifiId", ""));
        if (w == null) return answer("status", false, "msg", "Unknown wifi");
        if (Json.bool(body, "connectState", false)) {
            w.totalActive++;
            w.latestActive = System.currentTimeMillis();
            device.activations++;
            return answer("status", true, "msg", "Wifi activated");
        }
        String msg = Json.str(body, "msg", "");
        w.reports.add(device.id + ": " + (msg.isEmpty() ? "connection failed" : msg));
        return answer("status", true, "msg", "Report received");
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> answer(Object... kv) {
        Map<String, Object> d = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) d.put((String) kv[k], kv[k + 1]);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", d);
        return m;
    }

    private static Map<String, Object> error(String msg) {
        return answer("status", false, "msg", msg);
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A small PNG (a blue square with a white Wi-Fi-like fan), written by hand. */
    private static byte[] shareImage() throws IOException {
        int n = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < n; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < n; x++) {
                double r = Math.hypot(x - 32, y - 48);
                boolean white = y < 48 && Math.abs(x - 32) < (48 - y) && (r < 4 || (int) r % 12 < 3);
                raw.write(white ? 255 : 0x1e);
                raw.write(white ? 255 : 0x88);
                raw.write(white ? 255 : 0xe5);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            raw.writeTo(d);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        pngChunk(png, "IDAT", z.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String newWifiId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
