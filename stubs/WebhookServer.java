// Stand-in for the payment backend that receives the app's webhooks, which can't be had here.
// Run: java stubs/WebhookServer.java PORT SECRET
// Serves POST /api/webhook/shopeepay on 127.0.0.1: checks the X-Shopee-Listener-Key header against
// SECRET (401 when it differs), prints each transaction it gets and answers JSON echoing the amount.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebhookServer {
    public static void main(String[] args) throws IOException {
        String secret = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/webhook/shopeepay", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"error\":\"POST only\"}");
            } else if (!secret.equals(exchange.getRequestHeaders().getFirst("X-Shopee-Listener-Key"))) {
                System.out.println("refused (401): wrong X-Shopee-Listener-Key");
                reply(exchange, 401, "{\"error\":\"invalid key\"}");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String amount = field(body, "amount");
                System.out.println("transaction: package=" + field(body, "package_name") + " amount=" + amount
                        + " test=" + "true".equals(field(body, "is_test")));
                reply(exchange, 200, "{\"status\":\"ok\",\"amount\":" + (amount == null ? 0 : amount) + "}");
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + args[0] + "/api/webhook/shopeepay");
    }

    // The app sends flat JSON: a value is a quoted string or a bare number or boolean.
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
