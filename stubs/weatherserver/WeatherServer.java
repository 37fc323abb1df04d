package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather server, which cannot be reached here. It answers the app's three calls
 * in the real service's JSON shape: /data/2.5/weather and /data/2.5/forecast (by q=name, case
 * ignored, or by the place nearest to lat and lon; an unknown name gets "city not found", 404)
 * and /img/w/{icon}.png, a plain solid disc coloured by the condition's family. Temperatures are
 * in Kelvin, times in Unix seconds. The API key is not checked.
 * Start: java stubs/weatherserver/WeatherServer.java PORT
 */
public class WeatherServer {
    /** name, country, lat, lon, temp, temp_min, temp_max, pressure, humidity, wind speed, wind deg, id, description, icon */
    private static final String[] PLACES = {
            "London,GB,51.51,-0.13,285.15,283.15,287.15,1012,81,4.6,240,500,light rain,10d",
            "Paris,FR,48.85,2.35,289.15,287.15,291.15,1016,62,3.1,200,803,broken clouds,04d",
            "Madrid,ES,40.42,-3.70,297.15,293.15,300.15,1019,35,2.1,90,800,clear sky,01d",
            "Oslo,NO,59.91,10.75,271.15,269.15,273.15,1005,88,5.7,10,600,snow,13d",
            "Cairo,EG,30.04,31.24,303.15,300.15,306.15,1010,28,0,0,800,clear sky,01d",
            "Tokyo,JP,35.69,139.69,293.15,291.15,295.15,1008,73,6.2,135,211,thunderstorm,11d",
            "Reykjavik,IS,64.15,-21.94,276.15,274.15,278.15,998,90,9.8,315,701,mist,50d",
    };

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Weather stand-in listening on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/img/w/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", icon(path.substring(7, path.length() - 4)));
            return;
        }
        // A q such as London,GB matches nothing here and gets the 404, because byName compares the
        // whole value, whereas the real service accepts a country code after the name. A request
        // with neither q nor lat throws in parseDouble before any response is sent.
        String[] place = query.containsKey("q") ? byName(query.get("q"))
                : nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        if (place == null) {
            send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        // Any path other than the forecast, even an unknown one, gets the current weather; the
        // real service answers unknown paths with an error.
        String body = path.equals("/data/2.5/forecast") ? forecast(place, now) : current(place, now);
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String current(String[] p, long now) {
        long midnight = now - now % 86400;
        // Sunrise at 06:00 and sunset at 18:00 local solar time.
        long sunrise = midnight + (long) ((6 - Double.parseDouble(p[3]) / 15) * 3600);
        return String.format(Locale.ROOT, "{\"coord\":{\"lon\":%s,\"lat\":%s},%s,\"wind\":{\"speed\":%s,\"deg\":%s},"
                        + "\"dt\":%d,\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"name\":\"%s\",\"cod\":200}",
                p[3], p[2], step(p, 0), p[9], p[10], now, p[1], sunrise, sunrise + 12 * 3600, p[0]);
    }

    /** 40 steps 3 hours apart from the next whole 3 hours, warmer by day and cooler by night. */
    private static String forecast(String[] p, long now) {
        StringBuilder list = new StringBuilder();
        long first = now - now % 10800 + 10800;
        for (int i = 0; i < 40; i++) {
            long dt = first + i * 10800L;
            double hour = (dt % 86400) / 3600.0 + Double.parseDouble(p[3]) / 15;
            double swing = -3 * Math.cos(2 * Math.PI * (hour - 3) / 24);
            list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "{\"dt\":%d,%s}", dt, step(p, swing)));
        }
        return String.format(Locale.ROOT, "{\"cod\":\"200\",\"cnt\":40,\"list\":[%s],\"city\":{\"name\":\"%s\",\"country\":\"%s\"}}",
                list, p[0], p[1]);
    }

    private static String step(String[] p, double swing) {
        // Units and lang parameters are ignored, so temperatures stay in Kelvin and descriptions
        // in English, whereas the real service converts for units=metric and translates for lang.
        return String.format(Locale.ROOT, "\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%s,\"humidity\":%s},"
                        + "\"weather\":[{\"id\":%s,\"description\":\"%s\",\"icon\":\"%s\"}]",
                Double.parseDouble(p[4]) + swing, Double.parseDouble(p[5]) + swing, Double.parseDouble(p[6]) + swing,
                p[7], p[8], p[11], p[12], p[13]);
    }

    private static String[] byName(String name) {
        for (String row : PLACES) {
            String[] place = row.split(",");
            if (place[0].equalsIgnoreCase(name.trim())) {
                return place;
            }
        }
        return null;
    }

    /**
     * Coordinates snap to the nearest of the seven listed places, unlike the real service, which
     * reports the location at those coordinates.
     */
    private static String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String row : PLACES) {
            String[] place = row.split(",");
            double dLat = Double.parseDouble(place[2]) - lat;
            double dLon = (Double.parseDouble(place[3]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = place;
            }
        }
        return best;
    }

    /** One solid disc, coloured by the icon's family: 01 clear, 02-04 clouds, 09-10 rain, 11 storm, 13 snow, 50 mist. */
    private static byte[] icon(String name) throws IOException {
        Map<String, Color> colours = new HashMap<>();
        colours.put("01", new Color(0xFFB300));
        colours.put("02", new Color(0x90A4AE));
        colours.put("03", new Color(0x78909C));
        colours.put("04", new Color(0x546E7A));
        colours.put("09", new Color(0x1E88E5));
        colours.put("10", new Color(0x1565C0));
        colours.put("11", new Color(0x6A1B9A));
        colours.put("13", new Color(0xB3E5FC));
        colours.put("50", new Color(0xBDBDBD));
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colours.getOrDefault(name.substring(0, 2), Color.RED));
        graphics.fillOval(5, 5, 40, 40);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
