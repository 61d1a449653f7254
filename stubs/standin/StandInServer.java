/*
 * Stand-in for the app's servers, on this machine (plain JDK, no libraries):
 * - the activation service, /scripts/ma-login.php, which always refuses, with the XML answer that
 *   ActivationCallback reads (status not 0, and a message naming the refused user);
 * - the web components, /contact_form and /report_error, whose button opens acute:/actions/dismiss.
 * Start it with: java stubs/standin/StandInServer.java [port]   (the app's settings name 8089)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves three fixed HTTP paths on 127.0.0.1. The login path always answers with XML status 1 and
 * a message naming the user from the query. The two form paths return HTML built by page around
 * escaped query values. query splits the raw query on & and on the first =, and send writes each
 * body as UTF-8 with status 200.
 */
public final class StandInServer {
    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scripts/ma-login.php", exchange -> {
            String user = query(exchange).getOrDefault("user", "");
            send(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status>1</status>"
                    + "<message>Het account " + escape(user) + " kon niet worden geactiveerd.</message></response>\n");
        });
        server.createContext("/contact_form", exchange -> send(exchange, "text/html", page("Contact",
                "<p>Stel je vraag, dan nemen we contact met je op. (Versie: "
                        + escape(query(exchange).getOrDefault("app_version", "")) + ")</p>"
                        + "<textarea rows=\"5\" style=\"width: 100%\"></textarea>")));
        server.createContext("/report_error", exchange -> {
            Map<String, String> query = query(exchange);
            send(exchange, "text/html", page("Meld een fout",
                    "<p>Object: " + escape(query.getOrDefault("objectId", "")) + "</p>"
                            + "<blockquote>" + escape(query.getOrDefault("selectedText", "")) + "</blockquote>"
                            + "<textarea rows=\"5\" style=\"width: 100%\"></textarea>"));
        });
        server.start();
        return server;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body style=\"font-family: sans-serif\"><h2>" + title + "</h2>" + body
                + "<p><a href=\"acute:/actions/dismiss\"><button>Versturen</button></a></p></body></html>\n";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
