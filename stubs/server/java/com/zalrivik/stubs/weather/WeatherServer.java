// Replaces the outside weather API for tests and the start: a small HTTP server on 127.0.0.1
// answering GET /v1/forecast (current values or daily series) from the place nearest the request
// in weather-places.json.
package com.zalrivik.stubs.weather;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers come from fixed per-place values in weather-places.json, and only the daily dates are
 * computed from the clock, so unlike a live forecast service the figures never change between
 * calls or days, and each request is served from the nearest listed place rather than the exact
 * point asked for.
 */
public class WeatherServer {

    private static final int DAYS = 7;

    private final HttpServer server;
    private final JsonArray places;
    private final Gson gson = new Gson();

    private WeatherServer(HttpServer server, JsonArray places) {
        this.server = server;
        this.places = places;
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static WeatherServer start(int port) throws IOException {
        JsonArray places;
        try (InputStream in = WeatherServer.class.getResourceAsStream("/weather-places.json")) {
            if (in == null) throw new IOException("weather-places.json is not on the class path");
            places = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    JsonObject.class).getAsJsonArray("places");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        WeatherServer ws = new WeatherServer(http, places);
        http.createContext("/v1/forecast", ws::handle);
        http.start();
        return ws;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, error("Method not allowed"));
                return;
            }
            if (!"/v1/forecast".equals(ex.getRequestURI().getPath())) {
                send(ex, 404, error("Not found"));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(q.get("latitude"));
                lng = Double.parseDouble(q.get("longitude"));
            } catch (NullPointerException | NumberFormatException e) {
                send(ex, 400, error("latitude and longitude must be numbers"));
                return;
            }
            JsonObject place = nearest(lat, lng);

            // Open-Meteo style: "auto" is the place's zone, no timezone is GMT.
            String tz = q.get("timezone");
            ZoneId zone;
            try {
                zone = tz == null || tz.isEmpty() ? ZoneId.of("GMT")
                        : "auto".equals(tz) ? ZoneId.of(place.get("timezone").getAsString())
                        : ZoneId.of(tz);
            } catch (DateTimeException e) {
                send(ex, 400, error("Invalid timezone: " + tz));
                return;
            }

            JsonObject out = new JsonObject();
            out.addProperty("latitude", place.get("latitude").getAsDouble());
            out.addProperty("longitude", place.get("longitude").getAsDouble());
            out.addProperty("timezone", zone.getId());

            // In Open-Meteo the current block also carries time and interval entries; here it
            // holds only the requested variables.
            if (q.containsKey("current")) {
                JsonObject current = pick(place.getAsJsonObject("current"), q.get("current"));
                if (current == null) {
                    send(ex, 400, error("Unknown current variable in: " + q.get("current")));
                    return;
                }
                out.add("current", current);
            }
            if (q.containsKey("daily")) {
                JsonObject daily = pick(place.getAsJsonObject("daily"), q.get("daily"));
                if (daily == null) {
                    send(ex, 400, error("Unknown daily variable in: " + q.get("daily")));
                    return;
                }
                // The days start today in the answer's time zone.
                JsonArray time = new JsonArray();
                LocalDate today = LocalDate.now(zone);
                // The series is always seven days long because any forecast_days parameter, which
                // Open-Meteo accepts to change the length, is ignored here.
                for (int i = 0; i < DAYS; i++) time.add(today.plusDays(i).toString());
                JsonObject withTime = new JsonObject();
                withTime.add("time", time);
                for (Map.Entry<String, JsonElement> e : daily.entrySet()) {
                    withTime.add(e.getKey(), e.getValue());
                }
                out.add("daily", withTime);
            }
            send(ex, 200, out);
        } finally {
            ex.close();
        }
    }

    // The requested comma-separated variables of a section, or null if one is unknown.
    private static JsonObject pick(JsonObject section, String names) {
        JsonObject picked = new JsonObject();
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            if (!section.has(name)) return null;
            picked.add(name, section.get(name));
        }
        return picked;
    }

    private JsonObject nearest(double lat, double lng) {
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement e : places) {
            JsonObject p = e.getAsJsonObject();
            double km = haversineKm(lat, lng,
                    p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JsonObject error(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("reason", reason);
        return o;
    }

    private void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Standalone: port from the first argument, else system property weather.port, else 8081. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("weather.port", 8081);
        WeatherServer ws = start(port);
        System.out.println("Weather server at " + ws.baseUrl());
    }
}
