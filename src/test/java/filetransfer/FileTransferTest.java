/*
 * Tests the file-transfer side with a fake Connection whose session id is "s1", which records each
 * sent message in sent and each listener given to its dispatcher in removed. One test steps
 * ChunkedSendTask through a buffer chunk by chunk. The other checks that FileTransferListener
 * completes only on a reply whose event key and request both match, and that a reply from another
 * thread wakes awaitTransfer.
 */
package filetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import connection.Connection;
import events.Dispatcher;
import events.TransferListener;
import message.Message;
import transfer.FileTransfer;
import transfer.TransferEvent;
import transfer.TransferReply;
import transfer.TransferRequest;

class FileTransferTest {

    final List<Message> sent = new ArrayList<>();
    final List<TransferListener> removed = new ArrayList<>();
    final Connection connection = new Connection() {
        public connection.Session getSession() {
            return () -> "s1";
        }

        public void send(Message message) {
            sent.add(message);
        }

        public Dispatcher getDispatcher() {
            // The dispatcher is built from a method reference, so each listener it is handed is
            // simply appended to removed for the assertions.
            return removed::add;
        }
    };

    @Test
    void chunkedSendSendsTheNextChunkOnEachCall() {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        ChunkedSendTask task = new ChunkedSendTask(new FileTransferManager());
        task.buffer = ByteBuffer.wrap(data);
        // With 1202 bytes counted as sent, 3000 bytes leave chunks 1202..2403 and 2404..2999 (596
        // bytes); four calls yield only two messages, so calls after the buffer is used up send
        // nothing.
        task.setChunkSize(1202); // the first chunk, already sent
        for (int i = 0; i < 4; i++)
            task.transferChunks(connection, null);
        assertEquals(2, sent.size());
        assertArrayEquals(Arrays.copyOfRange(data, 1202, 2404), sent.get(0).getData());
        assertArrayEquals(Arrays.copyOfRange(data, 2404, 3000), sent.get(1).getData());
    }

    @Test
    void aMatchingReplyCreatesTheAwaitedTransfer() throws Exception {
        FileTransferManager manager = new FileTransferManager();
        manager.connection = connection;
        Object key = new Object();
        TransferRequest request = new TransferRequest();
        FileTransferListener listener = new FileTransferListener(manager, key, request, new File("f"));

        TransferEvent other = new TransferEvent();
        other.setKey(new Object());
        // A wrong key with the right request, then the right key with a reply for a new
        // TransferRequest: neither completes, so awaitTransfer(1) returns null after its short
        // wait and no listener is handed on.
        listener.onReplyEvent(other, new TransferReply(request));
        TransferEvent event = new TransferEvent();
        event.setKey(key);
        listener.onReplyEvent(event, new TransferReply(new TransferRequest()));
        assertNull(listener.awaitTransfer(1));
        assertEquals(List.of(), removed);

        // The reply arrives on another thread while the test waits up to 5000 ms; join makes sure
        // that thread is done before checking that the event key was cleared and the listener
        // handed to the dispatcher exactly once.
        Thread reply = new Thread(() -> listener.onReplyEvent(event, new TransferReply(request)));
        reply.start();
        FileTransfer transfer = listener.awaitTransfer(5000);
        reply.join();
        assertNotNull(transfer);
        assertNull(event.getKey());
        assertEquals(List.of(listener), removed);
    }
}
