package anne.http.net;

import anne.ANNE;
import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public final class AvoidTheDamnCors extends APIServlet.JsonRequestHandler {

    // request parameters
    private static final String URL_PARAMETER = "url";

    public AvoidTheDamnCors() {
        super(new APITag[] { APITag.A2A }, URL_PARAMETER);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        String url = ParameterParser.getString(req, URL_PARAMETER, true);
        try {
            HttpURLConnection connection = ANNE.torSafeExternal(url);
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            (responseCode >= 200 && responseCode < 300) ? connection.getInputStream()
                                    : connection.getErrorStream(),
                            StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                reader.close();
                connection.disconnect();
            }

            // a JSON answer is handed on as it is; anything else goes back as text
            try {
                JsonElement je = JsonParser.parseString(response.toString());
                if (je.isJsonObject() || je.isJsonArray()) {
                    return je;
                }
            } catch (RuntimeException e) {
                // not JSON
            }
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("status", responseCode >= 200 && responseCode < 300 ? "good" : "bad");
            jsonObject.addProperty("response_code", responseCode);
            jsonObject.addProperty("text", response.toString());
            return jsonObject;
        } catch (Exception e) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("status", "bad");
            jsonObject.addProperty("error", e.getMessage());
            return jsonObject;
        }
    }
}
