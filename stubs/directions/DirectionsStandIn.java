// Stand-in for the Google Directions web service (out of reach here): a local HTTP server that
// computes its answer from the request, a straight route between origin and destination.
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DirectionsStandIn {
    static final String PATH = "/maps/api/directions/json";
    static final double EARTH_RADIUS = 6371008.8; // m, mean radius
    static final double CITY_SPEED = 30 / 3.6; // m/s, 30 km/h

    private final HttpServer server;

    private DirectionsStandIn(HttpServer server) {
        this.server = server;
    }

    public static DirectionsStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, DirectionsStandIn::handle);
        server.start();
        return new DirectionsStandIn(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            // The key and parameters such as mode are never read, whereas the real service refuses
            // a request without a valid key.
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            // Only "lat,lng" is read; a place name fails to parse and gives INVALID_REQUEST, where
            // the real service geocodes it.
            double[] from = point(query.get("origin")), to = point(query.get("destination"));
            long metres = Math.round(distance(from, to));
            StringBuilder line = new StringBuilder();
            encode(line, from[0], 0);
            encode(line, from[1], 0);
            encode(line, to[0], from[0]);
            encode(line, to[1], from[1]);
            // Only the value fields are sent; the real service also gives text, addresses, steps
            // and bounds for each route.
            body = String.format(Locale.ROOT, "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"value\":%d},"
                            + "\"duration\":{\"value\":%d}}],\"overview_polyline\":{\"points\":\"%s\"}}]}",
                    metres, Math.round(metres / CITY_SPEED), line.toString().replace("\\", "\\\\"));
        } catch (RuntimeException | IOException e) {
            body = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // "lat,lng"
    private static double[] point(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    // Haversine great-circle distance in metres.
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    // One coordinate of Google's encoded polyline: the delta in 1e-5 degrees, zigzag, 5 bits a char.
    private static void encode(StringBuilder out, double value, double previous) {
        int v = (int) (Math.round(value * 1e5) - Math.round(previous * 1e5));
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
