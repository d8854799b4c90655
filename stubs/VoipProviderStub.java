/*
 * Stand-in for the VoIP provider's REST API, which can't be reached from here.
 * Run: java stubs/VoipProviderStub.java <port> <data file>
 * It answers the methods that dj.VoipAPIServer calls, one line of JSON each, from the records of
 * the data file; point voipAPI.server.REST_URL at http://127.0.0.1:<port>/rest.php?
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class VoipProviderStub {

    record Record(String method, Map<String, String> fields) {}

    private static final List<Record> records = new ArrayList<>();
    private static final Map<String, String> callbacks = new ConcurrentHashMap<>();
    private static final Map<String, String> lists = Map.of("getCDR", "cdr", "getSubAccounts", "accounts", "getServersInfo", "servers");
    private static int smsCount;

    public static void main(String[] args) throws IOException {
        // A record a line: the method that lists it, then field=value pairs split by |
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] tokens = line.split("\\|");
            Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 1; i < tokens.length; i++) {
                int ix = tokens[i].indexOf('=');
                fields.put(tokens[i].substring(0, ix), tokens[i].substring(ix + 1));
            }
            records.add(new Record(tokens[0], fields));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", VoipProviderStub::handle);
        server.start();
        System.out.println("VoIP provider stand-in on port " + args[0] + " with " + records.size() + " records");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int ix = pair.indexOf('=');
            if (ix > 0) {
                params.put(pair.substring(0, ix), URLDecoder.decode(pair.substring(ix + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = (answer(params) + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static synchronized String answer(Map<String, String> params) {
        if (records.stream().noneMatch(r -> r.method().equals("credentials")
                && r.fields().get("api_username").equals(params.get("api_username"))
                && r.fields().get("api_password").equals(params.get("api_password")))) {
            return status("invalid_credentials");
        }
        String method = params.getOrDefault("method", "");
        if (method.equals("setSMS")) {
            callbacks.put(params.get("did"), params.get("url_callback"));
            return status("success");
        }
        if (method.equals("sendSMS")) {
            // A text to a DID whose callback is set arrives there
            String callback = callbacks.get(params.get("dst"));
            if (callback != null) {
                deliver(callback.replace("{TO}", encode(params.get("dst"))).replace("{FROM}", encode(params.get("did")))
                        .replace("{MESSAGE}", encode(params.get("message"))));
            }
            return "{\"status\":\"success\",\"sms\":" + ++smsCount + "}";
        }
        String listed = method.equals("searchVanity") ? "searchTollFreeUSA" : method;
        if (records.stream().noneMatch(r -> r.method().equals(listed))) {
            return status("invalid_method");
        }
        String found = records.stream().filter(r -> r.method().equals(listed) && selected(r.fields(), params))
                .map(r -> r.fields().entrySet().stream().map(e -> quote(e.getKey()) + ":" + quote(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}")))
                .collect(Collectors.joining(","));
        if (found.isEmpty()) {
            return status("no_records");
        }
        return "{\"status\":\"success\"," + quote(lists.getOrDefault(method, "dids")) + ":[" + found + "]}";
    }

    // A record is selected when each parameter that names one of its fields has its value,
    // its date is in the date range, and a vanity number has the type's prefix and the query's keypad digits
    private static boolean selected(Map<String, String> fields, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (fields.containsKey(param.getKey()) && !fields.get(param.getKey()).equals(param.getValue())) {
                return false;
            }
        }
        if (params.containsKey("date_from")) {
            String day = fields.get("date").substring(0, 10);
            if (day.compareTo(params.get("date_from")) < 0 || day.compareTo(params.get("date_to")) > 0) {
                return false;
            }
        }
        if (params.containsKey("query")) {
            String digits = params.get("query").toUpperCase().chars()
                    .mapToObj(c -> Character.isDigit(c) ? String.valueOf((char) c)
                            : Character.isLetter(c) ? String.valueOf("22233344455566677778889999".charAt(c - 'A')) : "")
                    .collect(Collectors.joining());
            return fields.get("did").matches(params.get("type").replace("*", "\\d") + "\\d*" + digits + "\\d*");
        }
        return true;
    }

    private static void deliver(String url) {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        } catch (IOException e) {
            System.out.println("SMS callback " + url + ": " + e.getMessage());
        }
    }

    private static String status(String status) {
        return "{\"status\":" + quote(status) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
