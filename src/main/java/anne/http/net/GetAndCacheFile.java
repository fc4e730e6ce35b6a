package anne.http.net;

import anne.gui.a2aFileHelper;
import anne.http.APITag;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetAndCacheFile extends APIServlet.JsonRequestHandler {

    private static final String URL_PARAMETER = "url";
    private static final String EXT_PARAMETER = "ext";

    public GetAndCacheFile() {
        super(new APITag[] { APITag.A2A }, URL_PARAMETER, EXT_PARAMETER);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        String urlStr = ParameterParser.getString(req, URL_PARAMETER, true);
        String ext = ParameterParser.getString(req, EXT_PARAMETER, true);

        urlStr = urlStr.replaceAll(" ", "_");

        JsonObject jo = a2aFileHelper.getFileDataFromURL(urlStr, ext, null, 512);
        if (jo == null) {
            return JsonHelper.makeFailResponse("could not fetch " + urlStr);
        }
        jo.addProperty("actual_src", urlStr);
        return jo;
    }
}
