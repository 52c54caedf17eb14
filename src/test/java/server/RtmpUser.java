package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.status.StatusCodes;

/**
 * An RTMP client as the chat's users run one: connects to an application with connect arguments,
 * calls its public methods, and keeps every call that the server makes on it.
 */
public class RtmpUser extends RTMPClient {

    private final List<Object[]> received = new ArrayList<>();

    /** The last connect result. */
    public Map<String, Object> result;

    /** The connect result: "code" and, when refused, "application" (the reason). */
    public Map<String, Object> connect(String app, Object... args) throws Exception {
        CompletableFuture<Map<String, Object>> result = new CompletableFuture<>();
        Map<String, Object> params = makeDefaultConnectionParams("127.0.0.1", TestServer.port(), app);
        params.put("objectEncoding", 3);
        connect("127.0.0.1", TestServer.port(), params,
                call -> result.complete(call.getResult() instanceof Map ? (Map<String, Object>) call.getResult() : Map.of()), args);
        return this.result = result.get(20, TimeUnit.SECONDS);
    }

    public boolean connected() {
        return StatusCodes.NC_CONNECT_SUCCESS.equals(result.get("code"));
    }

    /** The reason of a refused connect. */
    public Object refused() {
        return result.get("application");
    }

    /** Calls a public method of the application and waits for its answer. */
    public IPendingServiceCall call(String method, Object... args) throws Exception {
        CompletableFuture<IPendingServiceCall> result = new CompletableFuture<>();
        invoke(method, args, result::complete);
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Waits for the server's call of this name and returns its arguments. */
    public Object[] await(String method) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Object[] call : received)
                    if (call[0].equals(method)) {
                        received.remove(call);
                        return (Object[]) call[1];
                    }
                received.wait(100);
            }
        }
        throw new AssertionError("no " + method + " received; got " + names());
    }

    /** Whether a call of this name arrived; the calls before it are answered by then. */
    public boolean got(String method) {
        synchronized (received) {
            return received.stream().anyMatch(c -> c[0].equals(method));
        }
    }

    public List<String> names() {
        synchronized (received) {
            return received.stream().map(c -> (String) c[0]).toList();
        }
    }

    public void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    @Override
    public void connectionOpened(RTMPConnection conn) {
        Amf3InvokeDecoder.install(conn);
        super.connectionOpened(conn);
    }

    @Override
    protected void onCommand(RTMPConnection conn, Channel channel, Header source, ICommand command) {
        String name = command.getCall().getServiceMethodName();
        if ("_result".equals(name) || "_error".equals(name) || "onStatus".equals(name)) {
            // the server talks AMF3 to this client; the client's own calls stay AMF0, which the
            // server reads whole (red5-client's AMF3 calls lose repeated strings on the way)
            getConnectionParams().put("objectEncoding", 0);
            super.onCommand(conn, channel, source, command);
            return;
        }
        // the server's own calls are kept here and not answered, as a Flash client answers none
        synchronized (received) {
            received.add(new Object[] { name, command.getCall().getArguments() });
            received.notifyAll();
        }
    }
}
