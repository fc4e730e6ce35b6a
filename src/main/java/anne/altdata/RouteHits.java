/*
 * Counts how often each route is seen, keyed by a hash the caller supplies, and keeps a pointer to
 * the route with the most hits.
 */
package anne.altdata;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class RouteHits {
    /**
     * The route is stored only on the first sighting of a hash; later calls with the same hash
     * only add to its hit count.
     */
    private HashMap<String,AltDataRoute> adroutes = new HashMap<String,AltDataRoute>();
    /**
     * best is null until the first store. It changes only when a count strictly exceeds the
     * current best, so on a tie the earlier route is kept.
     */
    private AltDataRoute best = null;
    public JsonArray getBestRoute() {
        if (best==null) return null;
        return best.getRoute();
    }
    /**
     * On a repeated hash, best cannot be null, because the first store of any route already set
     * it. The route argument is ignored on repeats.
     */
    public void storeRoute(JsonArray route, String routehash) {
        if (adroutes.containsKey(routehash)) {
            AltDataRoute adr = adroutes.get(routehash);
            adr.hits = adr.hits + 1;
            if (adr.hits > best.hits) best=adr;
        } else {
            AltDataRoute adr = new AltDataRoute(route);
            adroutes.put(routehash,adr);
            if (best == null || adr.hits > best.hits) best = adr;
        }
    }
    /**
     * Returns null when no routes are stored; otherwise returns {routes:[{hash, adr}]} in HashMap
     * iteration order, which is unspecified.
     */
    public JsonObject getDebugJO() {
        JsonObject jo = new JsonObject();
        JsonArray routes = new JsonArray();
        jo.add("routes", routes);
        if (adroutes==null || adroutes.size()==0) {
           return null;
        }
        for(Map.Entry<String,AltDataRoute> entry: adroutes.entrySet()) {
            AltDataRoute adr = entry.getValue();
            String routehash = entry.getKey();
            JsonObject inner = new JsonObject();
            inner.addProperty("hash",routehash);
            inner.add("adr", adr.getDebugJO());
            routes.add(inner);
        }
        return jo;
    }
}
