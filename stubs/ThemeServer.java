package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

/**
 * Stand-in for the theme server, which can't be had: /themes?app=&page=&count=, /ads?app= and
 * /img/NAME from stubs/themes.txt and stubs/images; else 404. java stubs/ThemeServer.java [port]
 */
public class ThemeServer {

    public static HttpServer start(int port) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs", "themes.txt"));
        String app = "app=" + lines.stream().filter(l -> l.startsWith("app ")).findFirst().get()
                .substring(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            String img = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
            Path image = Path.of("stubs", "images", path.substring(path.lastIndexOf('/') + 1));
            StringJoiner items = new StringJoiner(",", "[", "]");
            if (path.startsWith("/img/") && Files.exists(image)) {
                send(exchange, 200, Files.readAllBytes(image));
            } else if (!query.contains("&" + app + "&")) {
                send(exchange, 404, "not found".getBytes());
            } else if (path.equals("/themes")) {
                int count = Integer.parseInt(param(query, "count"));
                int first = (Integer.parseInt(param(query, "page")) - 1) * count;
                lines.stream().filter(l -> l.startsWith("theme|")).skip(Math.max(first, 0))
                        .limit(first < 0 ? 0 : count).map(l -> l.split("\\|"))
                        .forEach(f -> items.add("{\"pkg\":\"" + f[1] + "\",\"title\":\"" + f[2]
                                + "\",\"preview\":\"" + img + f[3] + "\"}"));
                send(exchange, 200, ("{\"themes\":" + items + "}").getBytes());
            } else if (path.equals("/ads")) {
                lines.stream().filter(l -> l.startsWith("poster|")).map(l -> l.split("\\|"))
                        .forEach(f -> items.add("{\"pkg\":\"" + f[1] + "\",\"poster\":\"" + img
                                + f[2] + "\"}"));
                send(exchange, 200, ("{\"list\":" + items + "}").getBytes());
            } else {
                send(exchange, 404, "not found".getBytes());
            }
        });
        server.start();
        return server;
    }

    private static String param(String query, String name) {
        int start = query.indexOf("&" + name + "=") + name.length() + 2;
        return query.substring(start, query.indexOf('&', start));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }
}
