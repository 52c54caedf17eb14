package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.red5.client.net.rtmp.codec.RTMPClientProtocolDecoder;
import org.red5.client.net.rtmp.codec.RTMPMinaCodecFactory;
import org.red5.io.amf.AMF;
import org.red5.io.object.Deserializer;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMPMinaProtocolDecoder;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.service.PendingCall;

/**
 * Client-side decoder of the server's calls as a Flash client (AMF3) gets them: red5-client 1.2.3
 * cannot read an argument behind the AMF0-to-AMF3 switch marker, which the server writes for
 * every argument of an AMF3 connection.
 */
class Amf3InvokeDecoder extends RTMPClientProtocolDecoder {

    /** Puts this decoder in place of the client's own on a connection that has just opened. */
    static void install(RTMPConnection conn) {
        RTMPMinaCodecFactory factory = new RTMPMinaCodecFactory();
        ((RTMPMinaProtocolDecoder) factory.getDecoder(null)).setDecoder(new Amf3InvokeDecoder());
        ((org.red5.server.net.rtmp.RTMPMinaConnection) conn).getIoSession().getFilterChain().replace("protocolFilter",
                new ProtocolCodecFilter(factory));
    }

    @Override
    public IRTMPEvent decodeMessage(RTMPConnection conn, Header header, IoBuffer in) {
        if (header.getDataType() != TYPE_INVOKE)
            return super.decodeMessage(conn, header, in);
        org.red5.io.amf.Input amf0 = new org.red5.io.amf.Input(in);
        String action = Deserializer.deserialize(amf0, String.class);
        Number transactionId = Deserializer.deserialize(amf0, Number.class);
        List<Object> params = new ArrayList<>();
        boolean first = true;
        while (in.hasRemaining()) {
            Object value;
            if (in.get(in.position()) == AMF.TYPE_AMF3_OBJECT) {
                in.get();
                org.red5.io.amf3.Input amf3 = new org.red5.io.amf3.Input(in);
                amf3.enforceAMF3();
                value = Deserializer.deserialize(amf3, Object.class);
            } else {
                value = Deserializer.deserialize(amf0, Object.class);
            }
            // the command object before the arguments is left out, as the client's decoder does
            if (!(first && (value == null || (value instanceof Map && "_result".equals(action) && in.hasRemaining()))))
                params.add(value);
            first = false;
        }
        Invoke invoke = new Invoke();
        invoke.setHeader(header);
        invoke.setTransactionId(transactionId == null ? 0 : transactionId.intValue());
        invoke.setCall(new PendingCall(null, action, params.toArray()));
        return invoke;
    }
}
