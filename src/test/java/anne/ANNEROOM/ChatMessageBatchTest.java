package anne.ANNEROOM;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** The batch a room's host sends its children, written as JSON and read back. */
class ChatMessageBatchTest {

    @Test
    void aBatchWrittenAsJsonReadsBackToTheSameMessagesInOrder() {
        ChatMessage first = new ChatMessage("N1", 1, "hello");
        ChatMessage second = new ChatMessage("N3", 3, "über \"quoted\"\nline");
        second.setHopsToHost(3);
        ChatMessageBatch batch = new ChatMessageBatch(2000);
        batch.addMessage(first);
        batch.addMessage(second);

        JsonObject jo = JsonParser.parseString(batch.toJson()).getAsJsonObject();
        assertEquals("chat_batch", jo.get("type").getAsString());
        assertEquals(2000, jo.get("batchIntervalMs").getAsInt());
        JsonArray messages = jo.getAsJsonArray("messages");
        assertEquals(2, messages.size());

        Gson gson = new Gson();
        ChatMessage[] sent = {first, second};
        for (int i = 0; i < sent.length; i++) {
            ChatMessage back = gson.fromJson(messages.get(i), ChatMessage.class);
            assertEquals(sent[i].getFromNodeId(), back.getFromNodeId());
            assertEquals(sent[i].getFromTier(), back.getFromTier());
            assertEquals(sent[i].getContent(), back.getContent());
        }
        assertEquals(3, messages.get(1).getAsJsonObject().get("hopsToHost").getAsInt());
    }
}
