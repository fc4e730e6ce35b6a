/*
 * Pairs a JSON route path with a hit counter that starts at 1 on creation; getDebugJO reports
 * both.
 */
package anne.altdata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class AltDataRoute {
    public int hits = 0;
    private JsonArray route = null;

    public JsonArray getRoute() {
        return route;
    }

    public AltDataRoute(JsonArray route) {
        this.route = route;
        hits = 1;

    }

    public JsonObject getDebugJO() {
        JsonObject jo = new JsonObject();
        jo.addProperty("hits", hits);
        jo.addProperty("path", route.toString());

        return jo;
    }

}
