// Replacement for the Facebook services that the SDK's Facebook helpers call, which can't be had
// here: the game service's Facebook API (FaceBookUtils, system property mobo.api.url), the
// portal's photo upload (Mobo.postPhoto, mobo.upload.url) and Facebook's profile pictures
// (FaceBookUtils.downloadFacebookAvatar, facebook.graph.url). A small in-memory server for tests
// and local runs. Not app code.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * <ul>
 * <li>GET /?control=push&func=store_fb_access_token: stores fb_access_token for the character
 *     (server_id, character_id); token must be the MD5 hex of mobo_access_token +
 *     game_access_token + character_name + character_id + server_id + fb_access_token;</li>
 * <li>GET /?control=facebook&func=post_to_wall: records a wall post for character_name; token must
 *     be the MD5 hex of character_name;</li>
 * <li>GET /?control=facebook&func=send_request: records the Facebook request (request) and its
 *     recipients to[0], to[1], ... for the character;</li>
 * <li>POST /?control=api&func=upload: stores the body as the character's photo and answers its
 *     "id"; token as for store_fb_access_token, with channel appended;</li>
 * <li>GET /&lt;facebook id&gt;/picture: a square PNG in a colour made from the id.</li>
 * </ul>
 * The API answers JSON objects {"status", "code", "message", ...}: a wrong token gives 403,
 * missing parameters 400, any other path, control or func 404.
 */
public class FacebookServicesServer extends LoopbackServer {

    public static final int PICTURE_SIZE = 100;
    private static final Pattern PICTURE = Pattern.compile("/([^/]+)/picture");

    /** One call for a character: a friends' request (with its recipients) or an uploaded photo. */
    public static final class Entry {
        public final String serverId;
        public final String characterId;
        public final String characterName;
        public final String fbToken;
        public String request;
        public List<String> to = new ArrayList<>();
        public byte[] photo;

        Entry(Map<String, String> q) {
            serverId = q.getOrDefault("server_id", "");
            characterId = q.getOrDefault("character_id", "");
            characterName = q.getOrDefault("character_name", "");
            fbToken = q.getOrDefault("fb_access_token", "");
        }
    }

    private final Map<String, List<String>> tokens = new LinkedHashMap<>();
    private final List<String> wallPosts = new ArrayList<>();
    private final List<Entry> requests = new ArrayList<>();
    private final Map<String, Entry> photos = new LinkedHashMap<>();

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static FacebookServicesServer start(int port) throws IOException {
        FacebookServicesServer s = new FacebookServicesServer();
        s.listen(port);
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        String base = start(port).baseUrl() + "/";
        System.out.println("Facebook services at " + base + "  (-Dmobo.api.url=" + base + " -Dmobo.upload.url=" + base
                + " -Dfacebook.graph.url=" + base + ")");
    }

    /** The Facebook tokens stored for the character, oldest first. */
    public synchronized List<String> fbTokens(String serverId, String characterId) {
        return new ArrayList<>(tokens.getOrDefault(serverId + "/" + characterId, new ArrayList<>()));
    }

    /** The character names posted to the wall, oldest first. */
    public synchronized List<String> wallPosts() {
        return new ArrayList<>(wallPosts);
    }

    public synchronized List<Entry> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Entry photo(String id) {
        return photos.get(id);
    }

    /** The picture /&lt;id&gt;/picture answers: every pixel in the id's colour. */
    private static BufferedImage picture(String facebookId) {
        BufferedImage image = new BufferedImage(PICTURE_SIZE, PICTURE_SIZE, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[PICTURE_SIZE * PICTURE_SIZE];
        Arrays.fill(pixels, Integer.parseInt(WifiShareServer.md5Hex(facebookId).substring(0, 6), 16));
        image.setRGB(0, 0, PICTURE_SIZE, PICTURE_SIZE, pixels, 0, PICTURE_SIZE);
        return image;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher picture = PICTURE.matcher(path);
            if (picture.matches()) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(picture(picture.group(1)), "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
            int[] status = {200};
            Map<String, Object> answer;
            if (!"/".equals(path)) {
                status[0] = 404;
                answer = MoboPortalServer.result(false, 404, "not found");
            } else {
                byte[] body;
                try (InputStream in = ex.getRequestBody()) {
                    body = in.readAllBytes();
                }
                answer = api(WifiShareServer.parseForm(ex.getRequestURI().getRawQuery()), body, status);
            }
            send(ex, status[0], "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    synchronized Map<String, Object> api(Map<String, String> q, byte[] body, int[] status) {
        String call = q.get("control") + "/" + q.get("func");
        String characterToken = q.getOrDefault("mobo_access_token", "") + q.getOrDefault("game_access_token", "")
                + q.getOrDefault("character_name", "") + q.getOrDefault("character_id", "")
                + q.getOrDefault("server_id", "") + q.getOrDefault("fb_access_token", "");
        Entry entry = new Entry(q);
        switch (call) {
            case "push/store_fb_access_token":
                if (!tokenIs(q, characterToken, status)) return MoboPortalServer.result(false, 403, "wrong token");
                if (entry.fbToken.isEmpty()) return missing(status, "fb_access_token");
                tokens.computeIfAbsent(entry.serverId + "/" + entry.characterId, k -> new ArrayList<>())
                        .add(entry.fbToken);
                return MoboPortalServer.result(true, 0, "facebook access token stored");
            case "facebook/post_to_wall":
                if (!tokenIs(q, entry.characterName, status)) return MoboPortalServer.result(false, 403, "wrong token");
                wallPosts.add(entry.characterName);
                return MoboPortalServer.result(true, 0, "posted to wall");
            case "facebook/send_request": {
                entry.request = q.get("request");
                for (int i = 0; q.containsKey("to[" + i + "]"); i++) entry.to.add(q.get("to[" + i + "]"));
                if (entry.request == null || entry.request.isEmpty() || entry.to.isEmpty()) {
                    return missing(status, "request and to[0]");
                }
                requests.add(entry);
                return MoboPortalServer.result(true, 0, "request sent to " + entry.to.size());
            }
            case "api/upload": {
                if (!tokenIs(q, characterToken + q.getOrDefault("channel", ""), status)) {
                    return MoboPortalServer.result(false, 403, "wrong token");
                }
                if (body.length == 0) return missing(status, "the photo");
                entry.photo = body;
                String id = String.valueOf(100000000000001L + photos.size());
                photos.put(id, entry);
                Map<String, Object> r = MoboPortalServer.result(true, 0, "photo uploaded");
                r.put("id", id);
                return r;
            }
            default:
                status[0] = 404;
                return MoboPortalServer.result(false, 404, "unknown control/func " + call);
        }
    }

    private static boolean tokenIs(Map<String, String> q, String signed, int[] status) {
        if (WifiShareServer.md5Hex(signed).equalsIgnoreCase(q.getOrDefault("token", ""))) return true;
        status[0] = 403;
        return false;
    }

    private static Map<String, Object> missing(int[] status, String what) {
        status[0] = 400;
        return MoboPortalServer.result(false, 400, what + " missing");
    }
}
