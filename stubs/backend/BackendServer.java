/*
 * Stand-in written for this project: a small replacement for the app's backend server, which is
 * not available. It serves what the app asks for (news, music with lyrics, opaque blobs, the TURN
 * list) and relays the WebSockets (/family/{group}, /ws/{room}), listening on 127.0.0.1 only.
 * Data comes from catalogue.json; images and audio are generated. State lives in memory only.
 */
package com.garriro.alma.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public final class BackendServer implements AutoCloseable {
    /** The mix style: its songs are drawn from every style. */
    public static final String MIX = "sorpresa";

    private final MockWebServer server = new MockWebServer();
    private final JsonObject news;
    private final JsonArray styles;
    private final List<JsonObject> songs = new ArrayList<>();
    private final Set<String> disliked = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> plays = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    /** Open sockets per relay key ("family/{group}" or "ws/{room}"). */
    private final Map<String, Set<WebSocket>> relays = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private BackendServer(JsonObject catalogue) {
        news = catalogue.getAsJsonObject("news");
        JsonObject music = catalogue.getAsJsonObject("music");
        styles = music.getAsJsonArray("styles");
        for (JsonElement e : music.getAsJsonArray("songs")) songs.add(e.getAsJsonObject());
    }

    /** Starts on 127.0.0.1:{port} (0 = a free port) with the catalogue named by -Dalma.catalogue. */
    public static BackendServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path file = Path.of(System.getProperty("alma.catalogue", "stubs/backend/catalogue.json"));
        JsonObject catalogue;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(r).getAsJsonObject();
        }
        BackendServer b = new BackendServer(catalogue);
        b.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    return b.route(request);
                } catch (RuntimeException e) {
                    return b.json(400, error(String.valueOf(e.getMessage())));
                }
            }
        });
        b.server.start(InetAddress.getByName("127.0.0.1"), port);
        return b;
    }

    public String http() { return "http://127.0.0.1:" + server.getPort(); }

    public String ws() { return "ws://127.0.0.1:" + server.getPort(); }

    @Override public void close() {
        for (Set<WebSocket> set : relays.values()) for (WebSocket s : set) s.cancel();
        relays.clear();
        try { server.shutdown(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        BackendServer b = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(b::close));
        System.out.println("backend stand-in listening on " + b.http());
        new CountDownLatch(1).await();
    }

    // ---- routing ----

    private MockResponse route(RecordedRequest req) {
        HttpUrl url = req.getRequestUrl();
        if (url == null) return notFound();
        List<String> p = url.pathSegments();
        String m = req.getMethod();
        boolean get = "GET".equals(m), post = "POST".equals(m);
        String p0 = p.get(0), p1 = p.size() > 1 ? p.get(1) : null, p2 = p.size() > 2 ? p.get(2) : null;
        int n = p.size();

        if (get && n == 1 && p0.equals("news")) return json(200, newsFor(url.queryParameter("lang")));
        if (get && n == 3 && p0.equals("news") && p1.equals("audio")) return wav(p2, 1.5);
        if (get && n == 2 && p0.equals("img") && p1.endsWith(".png")) return png(p1.substring(0, p1.length() - 4));
        if (get && n == 2 && p0.equals("media") && p1.endsWith(".wav")) {
            String id = p1.substring(0, p1.length() - 4);
            return song(id) == null ? notFound() : wav(id, 2.0);
        }
        if (get && n == 1 && p0.equals("turn")) {
            JsonObject ice = new JsonObject();
            JsonArray urls = new JsonArray();
            urls.add("stun:127.0.0.1:" + server.getPort());
            ice.add("urls", urls);
            JsonArray list = new JsonArray();
            list.add(ice);
            JsonObject o = new JsonObject();
            o.add("iceServers", list);
            return json(200, o);
        }
        if (n == 1 && p0.equals("blob") && post) {
            byte[] bytes = req.getBody().readByteArray();
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            String id = ByteString.of(raw).hex();
            blobs.put(id, bytes);
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            return json(200, o);
        }
        if (get && n == 2 && p0.equals("blob")) {
            byte[] bytes = blobs.get(p1);
            if (bytes == null) return notFound();
            return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                    .setBody(new Buffer().write(bytes));
        }
        if (get && n == 2 && (p0.equals("family") || p0.equals("ws")) && !p1.isEmpty()) {
            if (!"websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) return json(400, error("websocket only"));
            return new MockResponse().withWebSocketUpgrade(new Relay(p0 + "/" + p1));
        }
        if (n >= 2 && p0.equals("api") && p1.equals("music")) return music(req, url, p, get, post);
        return notFound();
    }

    private MockResponse music(RecordedRequest req, HttpUrl url, List<String> p, boolean get, boolean post) {
        int n = p.size();
        String p2 = n > 2 ? p.get(2) : null, p3 = n > 3 ? p.get(3) : null;
        if (get && n == 2) {
            String style = url.queryParameter("style");
            JsonArray out = new JsonArray();
            for (JsonObject s : songs) if (inStyle(s, style) && !isDisliked(s)) out.add(card(s));
            return json(200, out);
        }
        if (get && n == 3 && p2.equals("styles")) return json(200, styles);
        if (get && n == 3 && p2.equals("search")) {
            String q = fold(url.queryParameter("q") == null ? "" : url.queryParameter("q")).trim();
            JsonArray out = new JsonArray();
            if (!q.isEmpty()) {
                for (JsonObject s : songs) {
                    if (!isDisliked(s) && fold(s.get("title").getAsString()).contains(q)) out.add(card(s));
                }
            }
            return json(200, out);
        }
        if (post && n == 3 && p2.equals("next")) return json(200, next(req.getBody().readUtf8()));
        if (get && n == 4 && p2.equals("lyrics")) {
            JsonObject s = song(p3);
            return s == null ? notFound() : json(200, s.get("lyrics"));
        }
        if (post && n == 4 && (p2.equals("play") || p2.equals("dislike")) && !p3.isEmpty()) {
            if (p2.equals("play")) plays.computeIfAbsent(p3, k -> new AtomicInteger()).incrementAndGet();
            else disliked.add(p3);
            JsonObject o = new JsonObject();
            o.addProperty("ok", true);
            return json(200, o);
        }
        return notFound();
    }

    /** POST /api/music/next: liked first, then catalogue order; disliked and recent left out. */
    private JsonArray next(String body) {
        JsonObject o = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String style = o.has("style") ? o.get("style").getAsString() : MIX;
        if (style.isBlank()) style = MIX;
        int count = o.has("count") ? o.get("count").getAsInt() : 6;
        Set<String> liked = ids(o, "liked"), skip = ids(o, "disliked");
        skip.addAll(ids(o, "recent"));
        List<JsonObject> first = new ArrayList<>(), rest = new ArrayList<>();
        for (JsonObject s : songs) {
            String id = s.get("id").getAsString();
            if (!inStyle(s, style) || isDisliked(s) || skip.contains(id)) continue;
            (liked.contains(id) ? first : rest).add(s);
        }
        first.addAll(rest);
        JsonArray out = new JsonArray();
        for (int i = 0; i < Math.min(count, first.size()); i++) out.add(card(first.get(i)));
        return out;
    }

    private static Set<String> ids(JsonObject o, String key) {
        Set<String> out = new HashSet<>();
        if (o.has(key) && o.get(key).isJsonArray()) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private JsonArray newsFor(String lang) {
        JsonArray items = news.getAsJsonArray(news.has(lang == null ? "" : lang) ? lang : "es");
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("title", it.get("title").getAsString());
            o.addProperty("body", it.get("body").getAsString());
            o.addProperty("image", it.has("image") ? http() + "/img/" + it.get("image").getAsString() + ".png" : "");
            boolean audio = it.has("audio") && it.get("audio").getAsBoolean();
            o.addProperty("audio", audio ? http() + "/news/audio/" + it.get("id").getAsString() : "");
            out.add(o);
        }
        return out;
    }

    private JsonObject song(String id) {
        for (JsonObject s : songs) if (s.get("id").getAsString().equals(id)) return s;
        return null;
    }

    private static boolean inStyle(JsonObject s, String style) {
        return MIX.equals(style) || s.get("style").getAsString().equals(style);
    }

    private boolean isDisliked(JsonObject s) { return disliked.contains(s.get("id").getAsString()); }

    private static JsonObject card(JsonObject s) {
        JsonObject o = new JsonObject();
        String id = s.get("id").getAsString();
        o.addProperty("id", id);
        o.addProperty("title", s.get("title").getAsString());
        o.addProperty("url", "/media/" + id + ".wav");
        return o;
    }

    /** Lower case without accents, so "cancion" finds "Canción". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ---- responses ----

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private MockResponse notFound() { return json(404, error("not found")); }

    /** A 320x200 PNG: a light background with one filled circle whose colour comes from the name. */
    private static MockResponse png(String name) {
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2EFE8));
        g.fillRect(0, 0, 320, 200);
        g.setColor(Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.85f));
        g.fillOval(90, 30, 140, 140);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
    }

    /** A sine tone as 8 kHz mono 16-bit PCM WAV; the pitch (one of 24 semitones from 220 Hz) comes from the id. */
    private static MockResponse wav(String id, double seconds) {
        int rate = 8000, samples = (int) (rate * seconds), dataLen = samples * 2;
        double freq = 220 * Math.pow(2, Math.floorMod(id.hashCode(), 24) / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        int fade = rate / 50; // 20 ms ramps avoid clicks at both ends
        for (int i = 0; i < samples; i++) {
            double env = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 0.3 * env * Short.MAX_VALUE));
        }
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(b.array()));
    }

    // ---- WebSocket relay ----

    /** One per connection: forwards every frame to the other open sockets under the same key, unread. */
    private final class Relay extends WebSocketListener {
        private final String key;

        Relay(String key) { this.key = key; }

        @Override public void onOpen(WebSocket socket, Response response) {
            relays.compute(key, (k, set) -> {
                Set<WebSocket> s = set == null ? ConcurrentHashMap.newKeySet() : set;
                s.add(socket);
                return s;
            });
        }

        @Override public void onMessage(WebSocket socket, String text) {
            for (WebSocket other : peers()) if (other != socket) other.send(text);
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            for (WebSocket other : peers()) if (other != socket) other.send(bytes);
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            remove(socket);
            socket.close(1000, null);
        }

        @Override public void onClosed(WebSocket socket, int code, String reason) { remove(socket); }

        @Override public void onFailure(WebSocket socket, Throwable t, Response response) { remove(socket); }

        private Set<WebSocket> peers() { return relays.getOrDefault(key, Set.of()); }

        private void remove(WebSocket socket) {
            relays.computeIfPresent(key, (k, set) -> {
                set.remove(socket);
                return set.isEmpty() ? null : set;
            });
        }
    }
}
