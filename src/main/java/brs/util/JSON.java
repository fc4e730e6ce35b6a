/*
 * Small helpers around Gson: null-safe reads of JSON values, the answer objects that handlers
 * and peers send back ({"status":"good"|"bad"|"wrong", "msg":...} and {"soft_error":...}), and
 * compact text for signing and sending.
 */
package brs.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class JSON {

  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

  private JSON() {}

  private static boolean isValue(JsonElement e) {
    return e != null && e.isJsonPrimitive();
  }

  public static String getAsString(JsonElement e) {
    return isValue(e) ? e.getAsString() : null;
  }

  /** 0 when the value is absent or not a number. */
  public static int getAsInt(JsonElement e) {
    try {
      return isValue(e) ? e.getAsInt() : 0;
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  public static long getAsLong(JsonElement e) {
    try {
      return isValue(e) ? e.getAsLong() : 0;
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  public static byte getAsByte(JsonElement e) {
    try {
      return isValue(e) ? e.getAsByte() : 0;
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  /** True only for the JSON value true or the text "true". */
  public static boolean getAsBoolean(JsonElement e) {
    return isValue(e) && e.getAsBoolean();
  }

  public static JsonObject getAsJsonObject(JsonElement e) {
    return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
  }

  public static JsonArray getAsJsonArray(JsonElement e) {
    return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
  }

  public static JsonElement parse(String json) {
    return JsonParser.parseString(json);
  }

  public static String toJsonString(JsonElement e) {
    return GSON.toJson(e);
  }

  public static JsonElement cloneJson(JsonElement e) {
    return e == null ? null : e.deepCopy();
  }

  /** Copies every member of source into target, replacing members of the same name. */
  public static void addAll(JsonObject target, JsonObject source) {
    if (source == null) {
      return;
    }
    for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
      target.add(entry.getKey(), entry.getValue());
    }
  }

  /** Reverses the array in place. */
  public static void reverseJsonArray(JsonArray array) {
    List<JsonElement> items = new ArrayList<>();
    while (array.size() > 0) {
      items.add(array.remove(array.size() - 1));
    }
    for (JsonElement item : items) {
      array.add(item);
    }
  }

  /** Stamps a peer request with this node's mode before it is sent. */
  public static JsonObject prepareRequest(JsonObject request, int annodeMode) {
    request.addProperty("annode_mode", annodeMode);
    return request;
  }

  public static JsonObject good() {
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "good");
    return jo;
  }

  public static JsonObject good(String msg) {
    JsonObject jo = good();
    jo.addProperty("msg", msg);
    return jo;
  }

  public static JsonObject bad(String msg) {
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "bad");
    jo.addProperty("msg", msg);
    return jo;
  }

  /** A missing or malformed input; what names the field or says what is wrong with it. */
  public static JsonObject wrong(String what) {
    JsonObject jo = new JsonObject();
    jo.addProperty("status", "wrong");
    jo.addProperty("msg", "missing or wrong: " + what);
    return jo;
  }

  /** An answer that refuses without counting as a failed call to the peer. */
  public static JsonObject softErrorJSON(String msg) {
    JsonObject jo = new JsonObject();
    jo.addProperty("soft_error", msg);
    return jo;
  }

  public static JsonObject softErrorJSON(String msg, String code) {
    JsonObject jo = softErrorJSON(msg);
    jo.addProperty("soft_error_code", code);
    return jo;
  }
}
