/*
 * Stand-in for the current-weather web service that WeatherFetcher asks (no package serves it):
 * a plain HTTP server on loopback answering GET ...?lat=..&lon=.. with current-weather JSON in the
 * service's shape, its values worked out from the coordinates asked for. It does no forecasting.
 *
 * Start: java stubs/weather/WeatherServer.java 8089   (port 0 picks a free one)
 * It prints "listening on http://127.0.0.1:PORT/" once ready; point the app's "weather_url"
 * setting at http://127.0.0.1:PORT/weather?lat=%1$s&lon=%2$s
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    private static final int[] CONDITIONS = {800, 801, 500, 600, 741, 211, 300};
    private static final String[] DESCRIPTIONS = {"clear sky", "few clouds", "light rain", "light snow", "fog",
            "thunderstorm", "light intensity drizzle"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WeatherServer::answer);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        int status = 200;
        String body;
        try {
            body = weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Colder towards the poles, condition and wind from the coordinates, sun times from the longitude. */
    static String weather(double lat, double lon) {
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            throw new IllegalArgumentException();
        }
        int kind = (int) (Math.abs(lat) + Math.abs(lon)) % CONDITIONS.length;
        double temp = 30 - 0.6 * Math.abs(lat);
        long now = System.currentTimeMillis() / 1000;
        long solarNoon = now - now % 86400 + 43200 - Math.round(lon * 240);
        return String.format(Locale.US, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
                        + "\"weather\":[{\"id\":%d,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%d,\"humidity\":%d},"
                        + "\"wind\":{\"speed\":%.1f,\"deg\":%d},\"dt\":%d,"
                        + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},"
                        + "\"name\":\"Place %.2f %.2f\",\"cod\":200}",
                lon, lat, CONDITIONS[kind], DESCRIPTIONS[kind], temp, temp - 3, temp + 3,
                1013 - (int) Math.abs(lat) / 10, 40 + (int) Math.abs(lon) % 50,
                2 + Math.abs(lat) % 5, (int) (lon + 180) % 360, now,
                (lat >= 0 ? "N" : "S") + (lon >= 0 ? "E" : "W"), solarNoon - 21600, solarNoon + 21600, lat, lon);
    }
}
