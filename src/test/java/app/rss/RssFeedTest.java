package app.rss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** RssFeed on documents this test serves itself on 127.0.0.1. */
class RssFeedTest {

    /**
     * The first item has a title, link and pubDate, and the second has a title and description, so
     * the tests can tell the items apart.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>c</title>"
            + "<item><title>First</title><link>http://127.0.0.1/1</link><pubDate>Mon, 1 Jan 2024</pubDate></item>"
            + "<item><title>Second</title><description>two</description></item></channel></rss>";

    static HttpServer server;
    /**
     * Atomic because handlers run on the server's threads, not the test thread.
     */
    static final AtomicInteger feedHits = new AtomicInteger();

    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/feed", "application/rss+xml", RSS);
        // Only the version attribute differs from /feed, so its refusal comes from the version
        // check alone.
        serve("/old", "application/rss+xml", RSS.replace("version=\"2.0\"", "version=\"0.91\""));
        serve("/page", "text/html", "<html><body><p>no feed</p></body></html>");
        server.start();
    }

    static void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            // Only /feed is counted. The other paths are used only by the refusal test.
            if (path.equals("/feed"))
                feedHits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length is known, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void readsItemsInTurnAndRefetchesAfterTheLast() {
        RssFeed feed = new RssFeed(url("/feed"));
        String first = feed.nextItem().toString();
        assertTrue(first.contains("title=First") && first.contains("link=http://127.0.0.1/1")
                && first.contains("pubDate=Mon, 1 Jan 2024"), first);
        assertTrue(feed.nextItem().toString().contains("description=two"));
        // One fetch served both items, so the first two nextItem calls made only one request.
        assertEquals(1, feedHits.get());
        assertTrue(feed.nextItem().toString().contains("title=First"));
        // Asking past the last item fetches the feed again and starts over at the first item.
        assertEquals(2, feedHits.get());
    }

    @Test
    void refusesWhatIsNotRss20() {
        for (String path : new String[] { "/page", "/old" }) {
            Exception e = assertThrows(Exception.class, () -> new RssFeed(url(path)));
            // The constructor throws for an HTML page and for RSS 0.91 alike, with the same
            // message.
            assertEquals("Invalid RSS feed.", e.getMessage());
        }
    }
}
