/*
 * Fetches a wiki page's RDF export through the node's external connection helper, converts the XML
 * to JSON and returns it under "blah" with status "good", so a browser client can read it without
 * making a cross-origin request itself. The page title comes from the required formatted_name
 * parameter and is appended unchanged to the fixed export URL.
 */
package anne.http.net;

import anne.ANNE;
import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public final class AvoidCorsWIKISPOOKS extends APIServlet.JsonRequestHandler {
    private static final String FORMATTED_NAME_PARAM = "formatted_name";

    public AvoidCorsWIKISPOOKS() {
        super(new APITag[] { APITag.A2A }, FORMATTED_NAME_PARAM);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        try {
            String name = ParameterParser.getString(req, FORMATTED_NAME_PARAM, true);

            String uri = "https://wikispooks.com/w/index.php?title=Special:ExportRDF/" + name;
            System.out.println("avoid cors: " + uri);

            BufferedReader reader = null;
            HttpURLConnection httpsURLConnection = ANNE.torSafeExternal(uri);
            // The whole body is read line by line and joined with no separators; the reader is
            // closed in finally even if reading fails partway.
            reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
            StringBuilder jsonString = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    jsonString.append(line);
            } finally {
                reader.close();
            }

            String str = jsonString.toString();
            try {
                // org.json converts the XML, and the result is re-parsed into a Gson tree. A
                // conversion error returns only status "bad", while an I/O failure above gives the
                // helper's fail response instead.
                JSONObject json = XML.toJSONObject(str);
                JsonObject jObj = new JsonObject();
                jObj.add("blah", JsonParser.parseString(json.toString()));
                jObj.add("status", new JsonPrimitive("good"));
                return jObj;

            } catch (JSONException e) {
                JsonObject jObj = new JsonObject();
                jObj.add("status", new JsonPrimitive("bad"));
                return jObj;
            }

        } catch (IOException e1) {
            return JsonHelper.makeFailResponse("failed to fetch from wikispooks");
        }
    }
}
