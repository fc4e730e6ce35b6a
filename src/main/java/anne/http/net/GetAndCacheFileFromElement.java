/*
 * Fetches an HTML page and finds a div whose id or class equals elid. It takes the first link
 * inside that div, resolves it against baseurl and hands it to a2aFileHelper.getFileDataFromURL
 * with the requested extension. The returned object gets "actual_src" set to the resolved link. A
 * connection failure, a page with no matching div, or a matching div with no link all return null
 * instead of a JSON object.
 */
package anne.http.net;

import anne.ANNE;
import anne.gui.a2aFileHelper;
import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class GetAndCacheFileFromElement extends APIServlet.JsonRequestHandler {

    private static final String URL_PARAMETER = "url";
    private static final String EXT_PARAMETER = "ext";
    private static final String BASE_PARAMETER = "baseurl";
    private static final String ELID_PARAMETER = "elid";

    public GetAndCacheFileFromElement() {
        super(new APITag[] { APITag.A2A }, URL_PARAMETER, EXT_PARAMETER, ELID_PARAMETER, BASE_PARAMETER);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        String urlStr = ParameterParser.getString(req, URL_PARAMETER, true);
        String ext = ParameterParser.getString(req, EXT_PARAMETER, true);
        
        String baseurl = ParameterParser.getString(req, BASE_PARAMETER, false);
        // baseurl is used only to resolve relative and protocol-relative links found in the page,
        // not to build the page URL.
        if (baseurl == null || baseurl.isEmpty())
            baseurl = "https://wikispooks.com";

        String elid = ParameterParser.getString(req, ELID_PARAMETER, true);
        if (elid == null || elid.isEmpty())
            elid = "file";

        // Every space in the page URL becomes an underscore before connecting; no other encoding
        // is applied.
        urlStr = urlStr.replaceAll(" ", "_");

        HttpURLConnection connection;
        try {
            connection = ANNE.torSafeExternal(urlStr);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
            connection.setRequestMethod("GET");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder htmlContent = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                htmlContent.append(line);
            }
            reader.close();

            Document doc = Jsoup.parse(htmlContent.toString());
            // The selector matches either an id or a class, so elid "file" gives "div#file,
            // div.file". Matches are visited in document order.
            Elements elements = doc.select("div#" + elid + ", div." + elid);
            // first matching div that contains a link wins
            for (Element element : elements) {
                Element aTag = element.selectFirst("a");
                if (aTag != null) {
                    String href = aTag.attr("href");
                    if (href.startsWith("//"))
                        href = (baseurl.startsWith("http:") ? "http:" : "https:") + href;
                    else if (!href.startsWith("https:") && !href.startsWith("http:"))
                        href = baseurl + href;

                    JsonObject jo = a2aFileHelper.getFileDataFromURL(href, ext, null, 512);
                    // A null result from the helper is returned as is, without actual_src.
                    if (jo != null)
                        jo.addProperty("actual_src", href);
                    return jo;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when the loop returns early, so the stream is closed and the connection
            // dropped on every path after the stream was opened.
            try {
                is.close();
            } catch (IOException ignored) {
            }
            connection.disconnect();
        }
        return null;
    }
}
