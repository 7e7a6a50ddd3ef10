// Stand-in for the YQL web service (query.yahooapis.com), which can't be reached from here: a JDK
// HTTP server on loopback that answers the two queries the app sends to /v1/public/yql, from a
// data file of places (places.csv beside this file):
//   select * from geo.places where text='(LAT,LON)'       -> the nearest place, with its woeid
//                                   (or text=@text with the parameter text=(LAT,LON))
//   select * from weather.forecast where woeid in (WOEID) -> that place's weather, dated now
// An unknown woeid, or a place without weather, gets empty results. An env parameter other than
// the community tables' store://datatables.org/alltableswithkeys is an environment it can't load,
// and gets an error. The app's setting yql.url (a system property) points it here.
package yql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YqlServer {
    private static final Pattern GEO_PLACES = Pattern.compile("from geo\\.places where text='\\(([^,]+),([^)]+)\\)'");
    /**
     * A query that ends in and u='c' still matches here and gets a Fahrenheit reply, where the
     * real service answered in Celsius.
     */
    private static final Pattern WEATHER = Pattern.compile("from weather\\.forecast where woeid in \\((\\w+)\\)");
    private static final Pattern VARIABLE = Pattern.compile("@(\\w+)");
    private static final String ENV = "store://datatables.org/alltableswithkeys";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    private YqlServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/public/yql", this::handle);
        server.start();
    }

    /** Serves the places of the data file on a free loopback port. */
    public static YqlServer start(Path data) throws IOException {
        return new YqlServer(data);
    }

    /** Scheme, host and port, the form the yql.url setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = "";
        String env = ENV;
        Map<String, String> variables = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String param : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = param.split("=", 2);
            String value = URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8");
            if (pair[0].equals("q")) {
                query = value;
            } else if (pair[0].equals("env")) {
                env = value;
            } else {
                variables.put(pair[0], value);
            }
        }
        // Each @name in the query takes the parameter of that name as a quoted string.
        Matcher variable = VARIABLE.matcher(query);
        StringBuffer bound = new StringBuffer();
        while (variable.find()) {
            String value = variables.getOrDefault(variable.group(1), "");
            variable.appendReplacement(bound, Matcher.quoteReplacement("'" + value.replace("'", "\\'") + "'"));
        }
        query = variable.appendTail(bound).toString();
        String body;
        Matcher geo = GEO_PLACES.matcher(query);
        Matcher weather = WEATHER.matcher(query);
        if (!env.equals(ENV)) {
            body = null;
        } else if (geo.find()) {
            body = geoPlaces(Double.parseDouble(geo.group(1).trim()), Double.parseDouble(geo.group(2).trim()));
        } else if (weather.find()) {
            body = weather(weather.group(1));
        } else {
            body = null;
        }
        byte[] bytes = (body == null ? "<error>unsupported query</error>" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String geoPlaces(double lat, double lon) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[3]) - lat;
            double dLon = (Double.parseDouble(place[4]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = place;
            }
        }
        if (nearest == null) {
            return results(0, "");
        }
        return results(1, "<place><woeid>" + nearest[0] + "</woeid><name>" + escape(nearest[1])
                + "</name><country>" + escape(nearest[2]) + "</country></place>");
    }

    private String weather(String woeid) {
        for (String[] p : places) {
            if (p[0].equals(woeid) && p.length > 10) {
                long now = System.currentTimeMillis();
                String date = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a zzz", Locale.US).format(new Date(now));
                // The real channel also carried wind, astronomy and pressure, among other fields;
                // this one holds only what is built here.
                StringBuilder channel = new StringBuilder()
                        .append("<channel><yweather:location city=\"").append(escape(p[1]))
                        .append("\" country=\"").append(escape(p[2])).append("\"/>")
                        .append("<yweather:units temperature=\"F\" distance=\"mi\"/>")
                        .append("<yweather:atmosphere humidity=\"").append(p[8])
                        .append("\" visibility=\"").append(p[9]).append("\"/>")
                        .append("<lastBuildDate>").append(date).append("</lastBuildDate><item>")
                        .append("<yweather:condition code=\"").append(p[5]).append("\" date=\"").append(date)
                        .append("\" temp=\"").append(p[7]).append("\" text=\"").append(escape(p[6])).append("\"/>");
                String[] days = p[10].split(";");
                for (int i = 0; i < days.length; i++) {
                    String[] day = days[i].split(":");
                    Date when = new Date(now + i * DAY_MS);
                    channel.append("<yweather:forecast code=\"").append(day[0])
                            .append("\" date=\"").append(new SimpleDateFormat("dd MMM yyyy", Locale.US).format(when))
                            .append("\" day=\"").append(new SimpleDateFormat("EEE", Locale.US).format(when))
                            .append("\" high=\"").append(day[3]).append("\" low=\"").append(day[2])
                            .append("\" text=\"").append(escape(day[1])).append("\"/>");
                }
                return results(1, channel.append("</item></channel>").toString());
            }
        }
        return results(0, "");
    }

    /**
     * The real query element also carried yahoo:created and yahoo:lang; this one has only
     * yahoo:count.
     */
    private static String results(int count, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\""
                + " xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\" yahoo:count=\"" + count + "\">"
                + "<results>" + content + "</results></query>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
