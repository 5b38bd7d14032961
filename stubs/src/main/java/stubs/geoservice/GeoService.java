// Stands in for the outside web services of smpo.common.google.*: address geocoding
// (GET /v1/geocode?q=ADDRESS), reverse geocoding (GET /v1/revgeocode?at=LAT,LNG), time zones
// (GET /maps/api/timezone/json?location=LAT,LNG&timestamp=SECONDS) and road directions
// (GET /maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG). It answers from its own small
// list of cities: an address is found by the city name it contains, a point by the nearest city
// within 300 km; offsets come from the JDK's zone rules, routes from the great-circle distance.
// The server points at it with the setting google.api.url=http://127.0.0.1:PORT.
// Run: java -cp stubs/target/classes stubs.geoservice.GeoService PORT
package stubs.geoservice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeoService implements AutoCloseable {

    /** A city: its name, centre and zone. */
    private static class Place {
        final String name;
        final double lat;
        final double lng;
        final ZoneId zone;

        Place(String name, double lat, double lng, String zone) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.zone = ZoneId.of(zone);
        }
    }

    private static final Place[] PLACES = {
        new Place("Москва", 55.7558, 37.6173, "Europe/Moscow"),
        new Place("Санкт-Петербург", 59.9386, 30.3141, "Europe/Moscow"),
        new Place("Казань", 55.7963, 49.1088, "Europe/Moscow"),
        new Place("Калининград", 54.7104, 20.4522, "Europe/Kaliningrad"),
        new Place("Самара", 53.1959, 50.1002, "Europe/Samara"),
        new Place("Екатеринбург", 56.8389, 60.6057, "Asia/Yekaterinburg"),
        new Place("Омск", 54.9885, 73.3242, "Asia/Omsk"),
        new Place("Новосибирск", 55.0084, 82.9357, "Asia/Novosibirsk"),
        new Place("Красноярск", 56.0153, 92.8932, "Asia/Krasnoyarsk"),
        new Place("Иркутск", 52.2870, 104.3050, "Asia/Irkutsk"),
        new Place("Якутск", 62.0355, 129.6755, "Asia/Yakutsk"),
        new Place("Владивосток", 43.1155, 131.8855, "Asia/Vladivostok"),
    };

    private static final double EARTH_RADIUS_M = 6371000;
    private static final double NEAR_M = 300000;
    /** Roads are taken as this much longer than the straight line, driven at 40 km/h. */
    private static final double ROAD_FACTOR = 1.25;
    private static final double SPEED_M_S = 40000.0 / 3600;

    private final HttpServer server;

    public GeoService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/geocode", ex -> answer(ex, geocode(query(ex).get("q"))));
        server.createContext("/v1/revgeocode", ex -> answer(ex, revgeocode(query(ex).get("at"))));
        server.createContext("/maps/api/timezone/json", ex -> {
            Map<String, String> q = query(ex);
            answer(ex, timezone(q.get("location"), q.get("timestamp")));
        });
        server.createContext("/maps/api/directions/json", ex -> {
            Map<String, String> q = query(ex);
            answer(ex, directions(q.get("origin"), q.get("destination")));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Only the parameters each context names are read; anything else is ignored, including the API
     * key that the real map services require, so no key is ever checked here.
     */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** "lat,lng" as two numbers, or null. */
    private static double[] point(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return p.length < 2 ? null : new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Place nearest(double[] at) {
        Place best = null;
        double bestD = NEAR_M;
        for (Place p : PLACES) {
            double d = distance(at[0], at[1], p.lat, p.lng);
            if (d <= bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    private static String item(String title, double lat, double lng, Place p) {
        ZoneOffset off = p.zone.getRules().getOffset(Instant.now());
        String utc = off.getTotalSeconds() == 0 ? "+00:00" : off.getId();
        return String.format(Locale.US,
                "{\"title\":\"%s\",\"address\":{\"label\":\"%s\",\"city\":\"%s\"},\"position\":{\"lat\":%.6f,\"lng\":%.6f},"
                        + "\"timeZone\":{\"name\":\"%s\",\"utcOffset\":\"%s\"}}",
                esc(title), esc(title), esc(p.name), lat, lng, p.zone.getId(), utc);
    }

    static String geocode(String q) {
        if (q != null) {
            String lower = q.toLowerCase(Locale.ROOT);
            for (Place p : PLACES) {
                if (lower.contains(p.name.toLowerCase(Locale.ROOT))) {
                    return "{\"items\":[" + item(q.trim(), p.lat, p.lng, p) + "]}";
                }
            }
        }
        return "{\"items\":[]}";
    }

    static String revgeocode(String at) {
        double[] pt = point(at);
        Place p = pt == null ? null : nearest(pt);
        if (p == null) return "{\"items\":[]}";
        return "{\"items\":[" + item(p.name, pt[0], pt[1], p) + "]}";
    }

    static String timezone(String location, String timestamp) {
        double[] pt = point(location);
        if (pt == null || timestamp == null || !timestamp.matches("\\d+")) return "{\"status\":\"INVALID_REQUEST\"}";
        Place p = nearest(pt);
        if (p == null) return "{\"status\":\"ZERO_RESULTS\"}";
        Instant when = Instant.ofEpochSecond(Long.parseLong(timestamp));
        long total = p.zone.getRules().getOffset(when).getTotalSeconds();
        long dst = p.zone.getRules().getDaylightSavings(when).getSeconds();
        boolean summer = p.zone.getRules().isDaylightSavings(when);
        // The zone name is always given in Russian, whereas the real time zone service chooses the
        // language from its language parameter, which this stub ignores.
        String name = java.util.TimeZone.getTimeZone(p.zone).getDisplayName(summer, java.util.TimeZone.LONG, Locale.forLanguageTag("ru"));
        return String.format(Locale.US,
                "{\"status\":\"OK\",\"timeZoneId\":\"%s\",\"timeZoneName\":\"%s\",\"rawOffset\":%d,\"dstOffset\":%d}",
                p.zone.getId(), esc(name), total - dst, dst);
    }

    static String directions(String origin, String destination) {
        double[] a = point(origin);
        double[] b = point(destination);
        if (a == null || b == null) return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        long metres = Math.round(distance(a[0], a[1], b[0], b[1]) * ROAD_FACTOR);
        long seconds = Math.round(metres / SPEED_M_S);
        // The route has one leg with only distance and duration. The real directions answer also
        // carries steps, addresses and polylines, and it can answer NOT_FOUND or ZERO_RESULTS,
        // which this stub never gives for a well-formed pair of points.
        return String.format(Locale.US,
                "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"value\":%d,\"text\":\"%.1f км\"},"
                        + "\"duration\":{\"value\":%d,\"text\":\"%d мин\"}}]}]}",
                metres, metres / 1000.0, seconds, seconds / 60);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        GeoService s = new GeoService(port);
        System.out.println("Geo web services stand-in listening on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
