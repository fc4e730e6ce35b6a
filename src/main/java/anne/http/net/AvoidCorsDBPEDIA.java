package anne.http.net;

import anne.ANNE;
import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public final class AvoidCorsDBPEDIA extends APIServlet.JsonRequestHandler {
    private static final String FORMATTED_NAME_PARAM = "formatted_name";

    public AvoidCorsDBPEDIA() {
        super(new APITag[] { APITag.A2A }, FORMATTED_NAME_PARAM);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        try {
            String name = ParameterParser.getString(req, FORMATTED_NAME_PARAM, true);

            String uri = "https://dbpedia.org/data/" + name + ".json";
            System.out.println("avoid cors: " + uri);

            HttpURLConnection httpsURLConnection = ANNE.torSafeExternal(uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder jsonString = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    jsonString.append(line);
            } finally {
                reader.close();
            }

            try {
                JsonObject jObj = new JsonObject();
                jObj.add("blah", JsonParser.parseString(jsonString.toString()));
                jObj.add("status", new JsonPrimitive("good"));
                return jObj;
            } catch (JsonParseException e) {
                JsonObject jObj = new JsonObject();
                jObj.add("status", new JsonPrimitive("bad"));
                return jObj;
            }

        } catch (IOException e1) {
            return JsonHelper.makeFailResponse("failed to fetch from dbpedia");
        }
    }
}
