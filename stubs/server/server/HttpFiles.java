/*
 * Replacement HTTP server (portal, configuration, pictures and media cannot be had): serves the
 * files of stubs/http on a loopback port with the JDK's own HTTP server. A path names a file;
 * the query string is ignored, except that a page may exist per query as "<path>@<query>"
 * (the query up to the parameters the portal client appends, "&s_ime=..."; characters other
 * than letters, digits, '=', '_' and '-' dropped), which is preferred. In text files "{BASE}"
 * stands for this server's own address (http://127.0.0.1:port). A path ending in "/" names the
 * folder's index.png. Every request's path and query is kept in requests, in order.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class HttpFiles implements HttpHandler {
    final File root;
    final HttpServer server;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public HttpFiles(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.createContext("/conf/", new ConfigPage(this));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        File file = new File(root, path);
        if (query != null) {
            File page = new File(root, path + "@" + query.replaceFirst("&?s_ime=.*", "").replaceAll("[^A-Za-z0-9=_-]", ""));
            if (page.isFile()) {
                file = page;
            }
        }
        if (file.isDirectory()) {
            // a path ending in "/" (the avatar pictures, <show URL><number>/10/00/) names its index.png
            file = new File(file, "index.png");
        }
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (type(file.getName()).startsWith("text/")) {
            body = new String(body, "ISO-8859-1").replace("{BASE}", "http://127.0.0.1:" + port()).getBytes("ISO-8859-1");
        }
        exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String type(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".3gp")) {
            return "video/3gpp";
        } else if (n.endsWith(".wml")) {
            return "text/vnd.wap.wml; charset=utf-8";
        }
        return "text/html; charset=utf-8";
    }
}
