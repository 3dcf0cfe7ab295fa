/*
 * Stand-in for the invoicing API, an outside server that can't be had here (JDK classes only). It
 * listens on the port of api.url in src/main/resources/config.properties and serves, from a JSON
 * file that it reads again on each request,
 *   GET /api/v1/KIND?updated_at=UNIX  {"data": [...]}: the records of KIND whose updated_at is at or
 *                                     after UNIX (all of them without updated_at)
 *   GET /api/v1/KIND/ID               {"data": {...}}: the record whose id is ID, or 404
 * The file holds one array per KIND: {"clients": [...], "invoices": [...], "products": [...],
 * "credits": [...], "countries": [...]}; records are served as they are written there.
 * Run from the project's root: java stubs/InvoicingApi.java [file, default stubs/data.json]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InvoicingApi {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/data.json");
        Properties settings = new Properties();
        settings.load(new FileInputStream("src/main/resources/config.properties"));
        int port = URI.create(settings.getProperty("api.url")).getPort();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String query = exchange.getRequestURI().getQuery();
            long since = query != null && query.startsWith("updated_at=") ? Long.parseLong(query.substring(11)) : Long.MIN_VALUE;
            String body = null;
            try {
                String data = Files.exists(file) ? Files.readString(file) : "{}";
                List<String> records = members(fields(data).getOrDefault(path[3], "[]"));
                if (path.length > 4) {
                    for (String record : records) {
                        if (path[4].equals(fields(record).get("id"))) {
                            body = "{\"data\": " + record + "}";
                        }
                    }
                } else {
                    records.removeIf(record -> Long.parseLong(fields(record).getOrDefault("updated_at", "0")) < since);
                    body = "{\"data\": [" + String.join(", ", records) + "]}";
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            byte[] bytes = (body == null ? "{\"message\": \"Not found\"}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Invoicing API stand-in on port " + port + ", serving " + file);
    }

    /** The members of a JSON object as key to raw value text. */
    static Map<String, String> fields(String object) {
        List<String> members = members(object);
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i + 1 < members.size(); i += 2) {
            String key = members.get(i);
            fields.put(key.substring(1, key.length() - 1), members.get(i + 1));
        }
        return fields;
    }

    /** The raw texts of an array's elements, or of an object's keys and values in turn. */
    static List<String> members(String container) {
        String text = container.trim();
        List<String> members = new ArrayList<>();
        for (int i = 1; i < text.length() - 1; ) {
            int end = end(text, i);
            String member = text.substring(i, end).trim();
            if (!member.isEmpty()) {
                members.add(member);
            }
            i = end + 1;
        }
        return members;
    }

    /** Where the member starting at i ends: the next ',' or ':' outside strings and brackets. */
    static int end(String text, int i) {
        for (int depth = 0; ; i++) {
            char c = text.charAt(i);
            if (c == '"') {
                while (text.charAt(++i) != '"') {
                    if (text.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth-- == 0) {
                    return i;
                }
            } else if (depth == 0 && (c == ',' || c == ':')) {
                return i;
            }
        }
    }
}
