/*
 * Downloads an image by file name from a public media wiki's file-path endpoint through the node's
 * external connection helper. The bytes are returned Base64-encoded under "base64Image" with
 * status "good", so a browser page gets them without a cross-origin fetch. Any exception,
 * including a bad width or a failed download, yields only status "bad".
 */
package anne.http.net;

import anne.ANNE;
import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public final class AvoidCorsWikimediaImg extends APIServlet.JsonRequestHandler {
    private static final String IMG_URL = "img_name";
    private static final String IMG_WIDTH = "img_width";

    public AvoidCorsWikimediaImg() {
        super(new APITag[] { APITag.A2A }, IMG_URL, IMG_WIDTH);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        try {
            String imgName = ParameterParser.getString(req, IMG_URL, true);
            String width = ParameterParser.getString(req, IMG_WIDTH, false);
            // Width defaults to 200 when img_width is absent. A non-numeric value throws
            // NumberFormatException, which the outer catch turns into status "bad".
            int width_int = 200;
            if (width != null)
                width_int = Integer.parseInt(width);

            String uri = "http://commons.wikimedia.org/wiki/Special:FilePath/" + imgName + "?width=" + width_int;
            HttpURLConnection connection = ANNE.torSafeExternal(uri);
            try {
                int responseCode = connection.getResponseCode();
                System.out.println("Response Code: " + responseCode);

                InputStream inputStream = connection.getInputStream();
                System.out.println("Input Stream: " + inputStream);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                    // The image is copied in 4096-byte chunks into memory and then held again as
                    // Base64 text, about 4/3 the size; 3000 bytes become 4000 characters.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {
                        System.out.println("Bytes Read: " + bytesRead);
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                }
                String base64Image = Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("status", "good");
                jsonObject.addProperty("base64Image", base64Image);
                return jsonObject;
            } finally {
                // Runs on success and on any failure after the connection was created, before the
                // outer catch builds its reply.
                connection.disconnect();
            }
        } catch (Exception e) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("status", "bad");
            return jsonObject;
        }
    }
}
