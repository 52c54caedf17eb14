package license;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not the real licence server: the licence server that
 * com.norvodex.videochat.ChatSettings.checkLicense() posts to cannot be had here. This one always
 * refuses: every request gets HTTP 403 and no answer, so no token verifier is ever compiled and
 * every login of the object-model chat is refused. server.Launcher starts it on 127.0.0.1 on a free
 * port and points the setting license.url at it.
 */
public class LicenseServer {

    /** Requests received so far. */
    public static final AtomicInteger requests = new AtomicInteger();

    /** Starts the stand-in and returns the licence URL it answers on. */
    public static String start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                exchange.getRequestBody().readAllBytes();
                requests.incrementAndGet();
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
            });
            server.start();
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/free.php";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
