/*
 * The chat lines a room's host sends its tier-1 children in one go. The batch carries the
 * interval the host flushes on and the lines in the order they were added; toJson writes it as
 * one JSON object of type "chat_batch", beside the "video_segment" objects the host sends.
 */
package anne.ANNEROOM;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageBatch {
    private static final Gson GSON = new Gson();

    private final String type = "chat_batch";
    private final int batchIntervalMs;
    private final List<ChatMessage> messages = new ArrayList<>();

    public ChatMessageBatch(int batchIntervalMs) {
        this.batchIntervalMs = batchIntervalMs;
    }

    public void addMessage(ChatMessage message) {
        messages.add(message);
    }

    public String toJson() {
        return GSON.toJson(this);
    }
}
