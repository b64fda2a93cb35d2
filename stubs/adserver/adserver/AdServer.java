/*
 * Stand-in for the ad server (adserver.example), which cannot be had here. A small local HTTPS
 * server on ports 1337 and 443 of this machine: POST /getAds answers the ads of the data file
 * ads.json, GET .../icon-hq/NAME and .../icon-lq/NAME answer icons/NAME, and POST /impression,
 * /click and /install are recorded. The JVM's hosts file and trust store (set in pom.xml) point
 * adserver.example at it.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

    private static final File HOME = new File("stubs/adserver");

    /** The ads answered to /getAds; a missing file gives a server error. */
    public static File adsFile = new File(HOME, "ads.json");

    /** Each event received: its name under "event", then its form fields. */
    public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());

    private static final List<HttpsServer> servers = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (!servers.isEmpty()) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/tls/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        for (int port : new int[]{1337, 443}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.createContext("/", AdServer::handle);
            server.start();
            servers.add(server);
        }
    }

    public static synchronized void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        try {
            if (path.equals("/getAds")) {
                reply(exchange, 200, Files.readAllBytes(adsFile.toPath()));
            } else if (path.matches("/(impression|click|install)")) {
                form.put("event", name);
                events.add(form);
                reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches(".*/icon-[hl]q/[^/]+") && new File(HOME, "icons/" + name).isFile()) {
                reply(exchange, 200, Files.readAllBytes(new File(HOME, "icons/" + name).toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (IOException e) {
            reply(exchange, 500, new byte[0]);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
