/*
 * Request handler that lists configuration properties as JSON, grouped by category. For each
 * category from Props it writes name, desc and a props array of key, description, type and default
 * entries, all under a top-level categories array.
 */
package anne.http;

import anne.props.PropCat;
import anne.props.PropD;
import anne.props.Props;

import brs.http.APIServlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Endpoint to list system properties grouped by category.
 */
public final class PropsDoc extends APIServlet.JsonRequestHandler {

    /**
     * Tagged only EXPERIMENTAL in the API listing.
     */
    public PropsDoc() {
        super(new APITag[] {APITag.EXPERIMENTAL});
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        JsonObject root = new JsonObject();
        JsonArray cats = new JsonArray();
        for (PropCat cat : Props.getAllCategories()) {
            JsonObject c = new JsonObject();
            c.addProperty("name", cat.catname);
            c.addProperty("desc", cat.catdesc);
            JsonArray catProps = new JsonArray();
            for (PropD<?> pd : Props.getPropsByCategory(cat)) {
                JsonObject p = new JsonObject();
                p.addProperty("key", pd.key);
                p.addProperty("description", pd.desc);
                // A null typeClass yields an empty string rather than a JSON null.
                p.addProperty("type", pd.typeClass != null ? pd.typeClass.getSimpleName() : "");
                String defVal = "";
                try {
                    // A missing prop or a null default is written as the text null, while any
                    // exception from getDefaultValue gives an empty string, so the two cases stay
                    // distinct. One failing property does not stop the listing.
                    Object dv = pd.prop != null ? pd.prop.getDefaultValue() : null;
                    defVal = dv == null ? "null" : dv.toString();
                } catch (Exception ex) {
                    defVal = "";
                }
                p.addProperty("default", defVal);
                catProps.add(p);
            }
            c.add("props", catProps);
            cats.add(c);
        }
        root.add("categories", cats);
        return root;
    }
}
