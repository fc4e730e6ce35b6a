/*
 * Relays a request to an exchange REST API at a fixed host, so a browser client can reach it
 * through this node. The querystring parameter carries path and query. The query is decoded into a
 * map only for checks: a signature must be present, a timestamp must be fresh, and the path must
 * start with "/". The original, still-encoded query text is what gets forwarded, and only the
 * API-key header is copied from the incoming request. The upstream body is parsed as JSON and
 * returned unchanged; any exception becomes status "bad" with the exception's message.
 */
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class AvoidTheDamnCorsMexc extends APIServlet.JsonRequestHandler {

    // request parameters
    private static final String QUERYSTRING = "querystring";
    private static final String INNERMETHOD = "innermethod";

    public AvoidTheDamnCorsMexc() {
        super(new APITag[] { APITag.A2A }, QUERYSTRING, INNERMETHOD);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        try {
            String qstring = ParameterParser.getString(req, QUERYSTRING, true);
            if (qstring == null || qstring.isEmpty()) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("status", "bad");
                jsonObject.addProperty("error", "query string is required");
                return jsonObject;
            }

            // innermethod is handed straight to setRequestMethod, so an unsupported method name
            // throws and ends up as the "bad" reply carrying that message.
            String method = ParameterParser.getString(req, INNERMETHOD, true);
            Map<String, String> queryParams = new LinkedHashMap<>();
            String endpoint;
            String params;
            if (qstring.contains("?")) {
                // Splits at the first "?" only: "/a/b?x=1&signature=s" gives endpoint "/a/b" and
                // params "x=1&signature=s", and a later "?" stays inside params.
                String[] parts = qstring.split("\\?", 2);
                endpoint = parts[0];
                params = parts.length > 1 ? parts[1] : "";
            } else {
                endpoint = qstring;
                params = "";
            }
            if (!params.isEmpty()) {
                String[] paramPairs = params.split("&");
                for (String pair : paramPairs) {
                    // Pairs without "=" are skipped, and a repeated key keeps its last value.
                    // These decoded values serve only the checks below.
                    String[] keyValue = pair.split("=", 2);

                    if (keyValue.length == 2) {
                        String key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8.name());
                        String value = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8.name());
                        queryParams.put(key, value);
                    }
                }
            }

            if (!queryParams.containsKey("signature")) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("status", "bad");
                jsonObject.addProperty("error", "signature parameter is missing");
                return jsonObject;
            }

            // The timestamp is optional. When present it must be in milliseconds and no more than
            // 40000 ms older than the local clock: a local time of 1000050000 against 1000000000
            // gives an age of 50000 and is rejected. A future timestamp gives a negative age and
            // passes.
            if (queryParams.containsKey("timestamp")) {
                try {
                    long timestamp = Long.parseLong(queryParams.get("timestamp"));
                    long currentTime = System.currentTimeMillis();
                    long age = currentTime - timestamp;
                    System.out.println("Timestamp Age (ms): " + age);
                    if (age > 40000) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("status", "bad");
                        jsonObject.addProperty("error", "timestamp is too old (age: " + age + "ms)");
                        return jsonObject;
                    }
                } catch (NumberFormatException e) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("status", "bad");
                    jsonObject.addProperty("error", "invalid timestamp format");
                    return jsonObject;
                }
            }

            if (!endpoint.startsWith("/")) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("status", "bad");
                jsonObject.addProperty("error", "endpoint must begin with /");
                return jsonObject;
            }

            // params is the raw text from the caller, so the upstream sees the query exactly as
            // the client encoded it, not the decoded map.
            String fullUrl = "https://api.mexc.com" + endpoint + (params.isEmpty() ? "" : "?" + params);
            System.out.println("Full URL: " + fullUrl);
            HttpURLConnection connection = ANNE.torSafeExternal(fullUrl);

            connection.setRequestMethod(method);
            connection.setDoOutput(false);
            Enumeration<String> headerNames = req.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                // The header name is matched case-insensitively and re-sent under the fixed
                // spelling; no other incoming header is passed on.
                if ("X-MEXC-APIKEY".equalsIgnoreCase(headerName)) {
                    String headerValue = req.getHeader(headerName);
                    connection.setRequestProperty(("X-MEXC-APIKEY"), headerValue);
                }
            }
            int responseCode = connection.getResponseCode();

            // Non-2xx replies are read from the error stream so the upstream error body reaches
            // the caller. If that body is not JSON, parseString throws and the caller gets "bad"
            // with the parse message.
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
            return JsonParser.parseString(response.toString());
        } catch (Exception e) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("status", "bad");
            jsonObject.addProperty("error", e.getMessage());
            return jsonObject;
        }
    }
}
