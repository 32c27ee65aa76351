/*
 * Stand-in for the IPTV panel server the app logs in to (player_api.php), with its data in panel.json
 * beside this file. It also answers TMDB's /3/trending/all/week and /t/p/<size>/<file> from that data,
 * and serves a small generated PNG for every image URL, which all point back at this server ("{base}").
 * Tests start it in-process on a free loopback port; main() starts it by hand (port as argument).
 */
package panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PanelServer implements HttpHandler {

    /**
     * TMDB returns up to 20 trending results per page; this stub returns 2.
     */
    private static final int PAGE_SIZE = 2;

    private final JsonObject data;
    private final HttpServer http;

    public PanelServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/panel/panel.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        PanelServer server = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Panel stub at " + server.url() + " (user " + server.data.get("username").getAsString() + ")");
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "application/json";
        // Any /img/ or /t/p/ path, known or not, gets a generated PNG here, where TMDB's image
        // host answers 404 for an unknown file.
        if (path.startsWith("/img/") || path.startsWith("/t/p/")) {
            body = image(path.hashCode());
            type = "image/png";
        } else if (path.equals("/player_api.php")) {
            body = json(api(query));
        } else if (path.equals("/3/trending/all/week")) {
            // No api_key is checked, unlike TMDB, which answers 401 without a valid key.
            body = json(trending(Integer.parseInt(query.getOrDefault("page", "1"))));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement api(Map<String, String> query) {
        JsonObject user = new JsonObject();
        boolean auth = data.get("username").getAsString().equals(query.get("username"))
                && data.get("password").getAsString().equals(query.get("password"));
        user.addProperty("auth", auth ? 1 : 0);
        String action = query.get("action");
        if (!auth || action == null) {
            if (auth) user.addProperty("username", query.get("username"));
            JsonObject answer = new JsonObject();
            answer.add("user_info", user);
            return answer;
        }
        if (action.equals("get_series_info")) {
            JsonElement info = data.getAsJsonObject("series_info").get(query.get("series_id"));
            return info != null ? info : new JsonObject();
        }
        if (action.equals("get_short_epg")) {
            JsonArray all = data.getAsJsonObject("epg").getAsJsonArray(query.get("stream_id"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "4"));
            JsonArray listings = new JsonArray();
            for (int i = 0; all != null && i < all.size() && i < limit; i++) listings.add(all.get(i));
            JsonObject answer = new JsonObject();
            answer.add("epg_listings", listings);
            return answer;
        }
        // get_live_categories -> live_categories, get_vod_streams -> vod_streams, get_series -> series, ...
        JsonArray list = data.getAsJsonArray(action.substring("get_".length()));
        return list != null ? list : new JsonArray();
    }

    private JsonElement trending(int page) {
        JsonArray all = data.getAsJsonArray("trending");
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < all.size() && i < page * PAGE_SIZE; i++) results.add(all.get(i));
        JsonObject answer = new JsonObject();
        answer.addProperty("page", page);
        // TMDB also sends total_pages and total_results, which this stub leaves out.
        answer.add("results", results);
        return answer;
    }

    private byte[] json(JsonElement element) {
        return element.toString().replace("{base}", url()).getBytes(StandardCharsets.UTF_8);
    }

    /** A small solid PNG whose colour follows the path */
    private static byte[] image(int seed) throws IOException {
        BufferedImage image = new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 6; y++) image.setRGB(x, y, seed & 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
