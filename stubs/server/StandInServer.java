// Stand-in for the app maker's server (content list, module zips, notes commands) and Twitter's and Facebook's APIs.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One HTTP server on 127.0.0.1 for every host the app calls (stubs/hosts points them here). Paths:
 * /api/content, /modules/&lt;list&gt;/&lt;shortName&gt;.zip, /api/cmd, /oauth/*, /1.1/statuses/update.json,
 * /me/feed, /download/vdc_audio/*, and the image folders under /android/.
 */
public class StandInServer {
    /** Keys of the content list, one per content type. */
    static final String[] LISTS = { "biblia", "citire", "comentarii", "dictionare", "meditatii", "schite", "studii" };

    private static final ObjectMapper JSON = new ObjectMapper();

    private static HttpServer http;
    private static int port;

    /* what was received, per kind */
    private static final List<Map<String, String>> facebookPosts = new ArrayList<Map<String, String>>();
    private static final List<String> tweets = new ArrayList<String>();
    private static final Map<String, String> passwords = new HashMap<String, String>();
    // per account, by id; each note has the keys of NoteEntity (id, note, ts, color, ...)
    private static final Map<String, Map<String, Map<String, Object>>> notes =
            new HashMap<String, Map<String, Map<String, Object>>>();
    private static final Map<String, String> sessions = new HashMap<String, String>();
    private static final Map<String, String> requestTokens = new HashMap<String, String>();
    private static long lastTs;
    private static int counter;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Stand-in server on " + http.getAddress());
    }

    public static synchronized void start(int port) throws IOException {
        if (http != null) {
            return; // already running (each test class starts it)
        }
        StandInServer.port = port;
        // standin.host lets several test runs on one machine each take their own loopback address
        http = HttpServer.create(new InetSocketAddress(
                InetAddress.getByName(System.getProperty("standin.host", "127.0.0.1")), port), 0);
        http.createContext("/", StandInServer::handle);
        http.start();
    }

    public static void stop() {
        HttpServer running;
        // stopped outside the lock: HttpServer.stop waits for a handler that may be waiting for the lock
        synchronized (StandInServer.class) {
            running = http;
            http = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /** Facebook feed posts, each with its form parameters. */
    public static synchronized List<Map<String, String>> getFacebookPosts() {
        return new ArrayList<Map<String, String>>(facebookPosts);
    }

    /** Tweeted status texts, in order. */
    public static synchronized List<String> getTweets() {
        return new ArrayList<String>(tweets);
    }

    /** Notes and bookmarks stored for an account, by id (a deleted one has empty text). */
    public static synchronized Map<String, Map<String, Object>> getNotes(String email) {
        Map<String, Map<String, Object>> stored = notes.get(email.toLowerCase(Locale.ROOT));
        return stored == null ? Collections.<String, Map<String, Object>>emptyMap()
                : new LinkedHashMap<String, Map<String, Object>>(stored);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/api/content")) {
                reply(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(contentList()));
            } else if (path.equals("/api/cmd")) {
                if (post) {
                    command(ex, JSON.readValue(body, Map.class));
                } else {
                    text(ex, 200, "OK");
                }
            } else if (path.startsWith("/modules/") && path.endsWith(".zip")) {
                String shortName = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                byte[] zip = Modules.zip(shortName);
                if (zip == null) {
                    text(ex, 404, "No module " + shortName);
                } else {
                    reply(ex, 200, "application/zip", zip);
                }
            } else if (path.startsWith("/oauth/") || path.startsWith("/1.1/")) {
                twitter(ex, path, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/me/feed") && post) {
                Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
                String id;
                synchronized (StandInServer.class) {
                    facebookPosts.add(params);
                    id = String.valueOf(++counter);
                }
                json(ex, 200, Collections.singletonMap("id", id));
            } else if (path.startsWith("/download/vdc_audio/") && path.endsWith(".mp3")) {
                reply(ex, 200, "audio/mpeg", silentMp3());
            } else if (path.startsWith("/android/") && path.endsWith("/")) {
                // the image folders the app probes before pointing pictures at them
                text(ex, 200, "OK");
            } else {
                text(ex, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** All seven lists, each item built from one data file. */
    private static Map<String, List<Map<String, Object>>> contentList() throws IOException {
        Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<String, List<Map<String, Object>>>();
        for (String list : LISTS) {
            lists.put(list, new ArrayList<Map<String, Object>>());
        }
        for (Modules.Module m : Modules.list()) {
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("shortName", m.shortName);
            item.put("name", m.name);
            item.put("url", "http://mirror-a.example" + (port == 80 ? "" : ":" + port) + "/modules/" + m.list + "/"
                    + m.shortName + ".zip");
            item.put("enabled", m.version);
            lists.get(m.list).add(item);
        }
        return lists;
    }

    /** The notes commands: {"cmd":name,"params":[...]}. */
    private static void command(HttpExchange ex, Map<?, ?> cmd) throws IOException {
        List<?> params = (List<?>) cmd.get("params");
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        synchronized (StandInServer.class) {
            if ("RequestAuthorization".equals(cmd.get("cmd"))) {
                // [clientId, email, password, name]: an unknown e-mail registers, a known one logs in
                String email = String.valueOf(params.get(1)).toLowerCase(Locale.ROOT);
                String password = String.valueOf(params.get(2));
                if (!passwords.containsKey(email)) {
                    passwords.put(email, password);
                    notes.put(email, new LinkedHashMap<String, Map<String, Object>>());
                }
                if (passwords.get(email).equals(password)) {
                    String sessionId = UUID.randomUUID().toString();
                    sessions.put(sessionId, email);
                    out.put("sessionId", sessionId);
                    out.put("minInterval", "1");
                    out.put("err", null);
                } else {
                    out.put("err", "Wrong password.");
                }
                out.put("ts", String.valueOf(lastTs));
                json(ex, 200, out);
                return;
            }
            // Read and Store: [email, sessionId, ...]
            String email = String.valueOf(params.get(0)).toLowerCase(Locale.ROOT);
            if (!email.equals(sessions.get(String.valueOf(params.get(1))))) {
                text(ex, 401, "Session expired.");
                return;
            }
            Map<String, Map<String, Object>> stored = notes.get(email);
            if ("Read".equals(cmd.get("cmd"))) {
                // [.., .., since]: everything stored at or after since
                long since = Long.parseLong(String.valueOf(params.get(2)));
                List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> note : stored.values()) {
                    if (Long.parseLong((String) note.get("ts")) >= since) {
                        result.add(note);
                    }
                }
                out.put("result", result);
            } else if ("Store".equals(cmd.get("cmd"))) {
                // [.., .., [notes]]: each kept by id with a new server timestamp; empty text = deleted
                lastTs = Math.max(lastTs + 1, System.currentTimeMillis() / 1000);
                for (Object o : (List<?>) params.get(2)) {
                    Map<String, Object> note = new LinkedHashMap<String, Object>((Map<String, Object>) o);
                    note.put("ts", String.valueOf(lastTs));
                    stored.put(String.valueOf(note.get("id")), note);
                }
                out.put("result", "OK");
            } else {
                text(ex, 400, "Unknown command.");
                return;
            }
            out.put("err", null);
            out.put("ts", String.valueOf(lastTs));
            json(ex, 200, out);
        }
    }

    /** OAuth 1.0a as twitter4j calls it, and statuses/update. Signatures are not checked. */
    private static void twitter(HttpExchange ex, String path, String body) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String part : header.substring(6).split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) {
                    params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
                }
            }
        }
        // the OAuth header, then the body (twitter4j sends oauth_callback, oauth_verifier and status there)
        params.putAll(form(body));
        synchronized (StandInServer.class) {
            if (path.equals("/oauth/request_token")) {
                String token = "request-" + (++counter);
                requestTokens.put(token, params.get("oauth_callback"));
                text(ex, 200, "oauth_token=" + token
                        + "&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
            } else if (path.equals("/oauth/authorize")) {
                String token = form(ex.getRequestURI().getRawQuery()).get("oauth_token");
                // No sign-in step: the page links straight back to the stored callback with a
                // fixed verifier, where Twitter first asks the user to log in.
                reply(ex, 200, "text/html; charset=utf-8", ("<html><body><p>Stand-in Twitter: authorize the app?</p>"
                        + "<a href=\"" + requestTokens.get(token) + "?oauth_token=" + token
                        + "&amp;oauth_verifier=stand-in-verifier\">Authorize app</a></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/oauth/access_token")) {
                // Only the request token is checked, and it is used up; the oauth_verifier that
                // OAuth 1.0a requires at this step is not compared.
                if (requestTokens.remove(params.get("oauth_token")) == null) {
                    json(ex, 401, twitterError(89, "Invalid or expired token."));
                } else {
                    text(ex, 200, "oauth_token=1-access-" + (++counter)
                            + "&oauth_token_secret=access-secret&user_id=1&screen_name=standin");
                }
            } else if (path.equals("/1.1/statuses/update.json") && "POST".equals(ex.getRequestMethod())) {
                String status = params.get("status");
                // Twitter weighs characters, so some count double and links count a fixed length;
                // here each code point counts one, so a status that Twitter would refuse can pass.
                if (status.codePointCount(0, status.length()) > 280) {
                    json(ex, 403, twitterError(186, "Status is over 280 characters."));
                    return;
                }
                if (tweets.contains(status)) {
                    json(ex, 403, twitterError(187, "Status is a duplicate."));
                    return;
                }
                tweets.add(status);
                SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                Map<String, Object> user = new LinkedHashMap<String, Object>();
                user.put("id", 1);
                user.put("id_str", "1");
                user.put("name", "Stand-in");
                user.put("screen_name", "standin");
                user.put("created_at", twitterDate.format(new Date(0)));
                Map<String, Object> out = new LinkedHashMap<String, Object>();
                out.put("created_at", twitterDate.format(new Date()));
                // Ids are the count of accepted tweets so far (1, 2, ...), not Twitter's large
                // ids; a refused status takes no number.
                out.put("id", tweets.size());
                out.put("id_str", String.valueOf(tweets.size()));
                out.put("text", status);
                out.put("user", user);
                json(ex, 200, out);
            } else {
                json(ex, 404, twitterError(34, "Sorry, that page does not exist."));
            }
        }
    }

    private static Map<String, Object> twitterError(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        return Collections.<String, Object>singletonMap("errors", Collections.singletonList(error));
    }

    /** Parameters of a form body or query string. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** One second of silence: MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) with empty audio data. */
    private static byte[] silentMp3() {
        byte[] mp3 = new byte[38 * 417];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0x44;
        }
        return mp3;
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        reply(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Every answer has a body, except to HEAD. */
    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }
}
