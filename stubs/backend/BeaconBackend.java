// Stand-in for the beacon-management backend that SBMSManager syncs with: a small working
// replacement, not the real server. It serves the subplaces of a tab-separated data file and
// prints what the SDK sends. Start: java stubs/backend/BeaconBackend.java PORT TOKEN DATAFILE
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconBackend {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], System.out);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + args[0] + "/beacon/api/v1.1/server/");
    }

    public static HttpServer start(int port, String token, String dataFile, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, handle(exchange, token, dataFile, out));
            } catch (Exception e) {
                out.println("error: " + e);
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String handle(HttpExchange exchange, String token, String dataFile, PrintStream out) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        if (!"POST".equals(exchange.getRequestMethod()) || !token.equals(form.get("token"))) {
            return "0";
        }
        switch (endpoint) {
            case "getSubplaces.php":
                return subplacesJson(dataFile, form.getOrDefault("fromTimestamp", ""));
            case "receiveEndUserInfo.php":
            case "receiveEndUserDeviceInfo.php":
            case "receiveEndUserPosition.php":
                form.remove("token");
                out.println(endpoint + " " + form);
                return "1";
            default:
                return "0";
        }
    }

    // Data file: one subplace a line, tab-separated: subplaceId, editedDateAndTime, editedStatus,
    // subplaceType, name, iBeaconUuid, iBeaconMajor, iBeaconMinor, mapId, posXY ("x,y;x,y").
    private static String subplacesJson(String dataFile, String fromTimestamp) throws IOException {
        String[] keys = {"subplaceId", "editedDateAndTime", "editedStatus", "subplaceType", "name", "iBeaconUuid", "iBeaconMajor", "iBeaconMinor", "mapId"};
        StringBuilder json = new StringBuilder("{\"subplaces\":[");
        List<String> lines = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        boolean first = true;
        for (String line : lines) {
            String[] cells = line.split("\t", -1);
            if (line.isBlank() || line.startsWith("#") || cells[1].compareTo(fromTimestamp) <= 0) {
                continue;
            }
            json.append(first ? "{" : ",{");
            first = false;
            for (int i = 0; i < keys.length; i++) {
                json.append(quote(keys[i])).append(':').append(quote(cells[i])).append(',');
            }
            json.append("\"posXY\":[");
            String points = cells.length > 9 ? cells[9].trim() : "";
            boolean firstPoint = true;
            for (String point : points.split(";")) {
                if (point.isEmpty()) {
                    continue;
                }
                String[] xy = point.split(",");
                json.append(firstPoint ? "" : ",").append("{\"x\":").append(quote(xy[0].trim())).append(",\"y\":").append(quote(xy[1].trim())).append('}');
                firstPoint = false;
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
