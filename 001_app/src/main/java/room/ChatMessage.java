package room;

import java.util.HashMap;

/**
 * One public message kept in a room's history: the sender's username and the message map that
 * was broadcast to the room.
 */
public class ChatMessage {
    private String username = "";
    private HashMap data;

    public ChatMessage(String username, HashMap data) {
        this.username = username;
        this.data = data;
    }

    public HashMap getData() {
        return data;
    }
}
