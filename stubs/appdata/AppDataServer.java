package appdata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's app-data server, which can't be had here. On loopback it answers
 * application_data.php with the settings object and other_apps.php with the apps array of the two
 * JSON files it is started with (read at each request), and logs each request's form fields.
 */
public class AppDataServer {
    final HttpServer server;
    /**
     * One line a request: the page and its form fields.
     */
    public final List<String> log = new CopyOnWriteArrayList<String>();

    public AppDataServer(final File settings, final File apps) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String page = path.substring(path.lastIndexOf('/') + 1);
                String line = page + " " + fields(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                log.add(line);
                System.out.println("app-data server: " + line);
                File file = page.equals("application_data.php") ? settings
                        : page.equals("other_apps.php") ? apps : null;
                byte[] answer = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(file == null ? 404 : 200, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    static Map<String, String> fields(String form) throws IOException {
        Map<String, String> fields = new TreeMap<String, String>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /**
     * The address of a page of this server, such as application_data.php.
     */
    public String url(String page) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + page;
    }

    public void stop() {
        server.stop(0);
    }
}
