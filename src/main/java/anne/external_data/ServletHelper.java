/*
 * Shared steps of the servlets that serve the web UI and its PHP pages. The API sets the static
 * settings when it starts: the UI folder (resourcePath), the node's root URI, whether the pages
 * go over https, whether the node runs from its development tree, and the CORS origins.
 * validateRequest tells how a request arrived: the access-type header a proxy or the Tor
 * connector sets, a virtual host mapped by ADDNS to its own folder, or a local or remote caller;
 * a caller whose address TheMother redlists is refused. injectMetaTags hands that context to the
 * page as <meta> tags after <head>.
 */
package anne.external_data;

import anne.ANNE;
import anne.GHOSTNET.ADDNS;
import anne.http.APIRFS;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.net.NetworkParametersAnneBase;

import brs.util.Convert;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletHelper {

    private static final Logger logger = LoggerFactory.getLogger(ServletHelper.class);

    public static String resourcePath = "html/ui";
    public static String root_uri = null;
    public static boolean bUSEHTTPS = false;
    public static boolean bDOINGDEV = false;
    public static List<String> allowedOrigins = Collections.emptyList();

    private static final Pattern HEAD_TAG = Pattern.compile("(?i)<head(\\s[^>]*)?>");

    public static class AccessContext {
        public boolean isValid = false;
        public String denialReason = null;
        public String accessType = null;
        public String resourcePath = null;
        public String aliasBasePath = null;
        public String ruri = null;
        public String requestingNid = null;
        public String content_annode_pubkey = null;
        public String content_annode_nid = null;
    }

    public static AccessContext validateRequest(HttpServletRequest request) {
        AccessContext ctx = new AccessContext();
        String host = request.getHeader("Host");
        String domainPath = host != null && ADDNS.hasDomains() ? ADDNS.getPathForDomain(host) : null;
        if (request.getHeader("access-type") != null) {
            ctx.accessType = request.getHeader("access-type");
        } else if (domainPath != null) {
            ctx.accessType = "virtual-host";
            ctx.resourcePath = domainPath;
        } else {
            ctx.accessType = LOCALHOSTONLY.isLocalRequest(request) ? "local" : "remote";
        }
        ctx.ruri = root_uri != null && !root_uri.isEmpty() ? root_uri : request.getScheme() + "://" + host;
        ctx.requestingNid = ANNE.annode_nidlongstr;
        ctx.content_annode_nid = ANNE.annode_nidlongstr;
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        if (npab != null && npab.pubKeyBytes != null) {
            ctx.content_annode_pubkey = Convert.toHexString(npab.pubKeyBytes);
        }
        if (npab != null && npab.getTheMother() != null && npab.isRedlistedIP(request.getRemoteAddr())) {
            ctx.denialReason = "Requests from " + request.getRemoteAddr() + " are not served.";
            return ctx;
        }
        ctx.isValid = true;
        return ctx;
    }

    public static void sendAccessDenied(HttpServletResponse response, String reason) throws IOException {
        writePage(response, HttpServletResponse.SC_FORBIDDEN, page("403", "Access denied", reason));
    }

    /** Passes the request on over Tor when ADDNS maps its host to an onion; true when it did. */
    public static boolean handleDDNSRedirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String host = request.getHeader("Host");
        if (host == null || !ADDNS.hasDDNSMAPs()) {
            return false;
        }
        String onion = ADDNS.getDDNS(host);
        if (onion == null) {
            return false;
        }
        ADDNS.startADDNS_passThru(request, response, host, onion);
        return true;
    }

    public static void addCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        if (allowedOrigins.contains("*")) {
            response.setHeader("Access-Control-Allow-Origin", "*");
        } else if (origin != null && allowedOrigins.contains(origin)) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Vary", "Origin");
        } else {
            return;
        }
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type");
    }

    public static String buildHttpsUrl(HttpServletRequest request) {
        String query = request.getQueryString();
        return "https://" + request.getServerName() + request.getRequestURI() + (query != null ? "?" + query : "");
    }

    /** Follows relativePath from base, each part matched without regard to case; null if absent. */
    public static File findCaseInsensitiveFile(File base, String relativePath) {
        File current = base;
        for (String part : relativePath.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                return null;
            }
            File exact = new File(current, part);
            if (exact.exists()) {
                current = exact;
                continue;
            }
            File[] children = current.listFiles();
            File match = null;
            for (int i = 0; children != null && i < children.length && match == null; i++) {
                if (children[i].getName().equalsIgnoreCase(part)) {
                    match = children[i];
                }
            }
            if (match == null) {
                return null;
            }
            current = match;
        }
        return current;
    }

    /** The executable of this name on the PATH, or null. */
    public static String findInPath(String executable) {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, executable);
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The file a URI names under the folder of the host's ADDNS domain, else under basePath, else
     * under the UI folder; null when it is absent or lies outside that folder.
     */
    public static File resolveFile(String basePath, String requestURI, String host, boolean caseInsensitive) {
        String domainPath = host != null && ADDNS.hasDomains() ? ADDNS.getPathForDomain(host) : null;
        String base = domainPath != null ? domainPath : basePath != null ? basePath : resourcePath;
        String relative = requestURI.split("\\?")[0].replaceFirst("^/+", "");
        File file = new File(base, relative);
        if (!file.exists() && caseInsensitive) {
            file = findCaseInsensitiveFile(new File(base), relative);
        }
        if (file == null || !file.exists() || !isInside(base, file)) {
            return null;
        }
        return file;
    }

    public static String generateFancy404Page(String message) {
        return page("404", "Not found", message);
    }

    public static void handleFileNotFound(HttpServletRequest request, HttpServletResponse response, String relativePath,
            String requestURI, boolean asJson) throws IOException {
        logger.debug("not found: {} ({})", requestURI, relativePath);
        if (asJson) {
            JsonObject jo = new JsonObject();
            jo.addProperty(APIRFS.STATUS_RESPONSE, "bad");
            jo.addProperty(APIRFS.MESSAGE_RESPONSE, "not found: " + requestURI);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.setContentType("application/json; charset=UTF-8");
            response.getWriter().write(jo.toString());
            return;
        }
        writePage(response, HttpServletResponse.SC_NOT_FOUND, generateFancy404Page("Nothing is served at " + requestURI));
    }

    public static void responseBAD(HttpServletResponse response, String message) throws IOException {
        JsonObject jo = new JsonObject();
        jo.addProperty(APIRFS.STATUS_RESPONSE, "bad");
        jo.addProperty(APIRFS.MESSAGE_RESPONSE, message);
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().write(jo.toString());
    }

    public static String injectMetaTags(String html, AccessContext ctx) {
        if (html == null || ctx == null) {
            return html;
        }
        Matcher head = HEAD_TAG.matcher(html);
        if (!head.find()) {
            return html;
        }
        StringBuilder tags = new StringBuilder("\n");
        meta(tags, "access-type", ctx.accessType);
        meta(tags, "root-uri", ctx.ruri);
        meta(tags, "requesting-nid", ctx.requestingNid);
        meta(tags, "content-annode-nid", ctx.content_annode_nid);
        meta(tags, "content-annode-pubkey", ctx.content_annode_pubkey);
        meta(tags, "alias-base-path", ctx.aliasBasePath);
        return html.substring(0, head.end()) + tags + html.substring(head.end());
    }

    private static void meta(StringBuilder tags, String name, String content) {
        if (content != null) {
            tags.append("<meta name=\"").append(name).append("\" content=\"").append(escape(content)).append("\">\n");
        }
    }

    private static boolean isInside(String base, File file) {
        Path basePath = new File(base).getAbsoluteFile().toPath().normalize();
        return file.getAbsoluteFile().toPath().normalize().startsWith(basePath);
    }

    private static String page(String code, String title, String message) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + code + " " + title + "</title>"
                + "<style>body{background:#111;color:#ddd;font-family:sans-serif;text-align:center;padding-top:10%}"
                + "h1{font-size:5em;margin:0;color:#2ec4b6}</style></head><body><h1>" + code + "</h1><h2>" + title
                + "</h2><p>" + escape(message) + "</p></body></html>";
    }

    private static void writePage(HttpServletResponse response, int status, String html) throws IOException {
        response.setStatus(status);
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(html);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
