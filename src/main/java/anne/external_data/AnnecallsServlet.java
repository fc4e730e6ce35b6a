/*
 * Serves the /join page for a call. It needs meeting_id and host_nid, checks that the host has an
 * account with a public key and is an ANNE identity, and then loads annecalls.html. The page is
 * filled through ServletHelper.injectMetaTags with a PROXY access context for this annode, plus
 * socket-uri and meeting-id meta tags. The first __ROOT marker is then stripped from each href and
 * src value, so src="__ROOT/js/a.js" becomes src="/js/a.js", and the page is sent as UTF-8. A
 * missing parameter gets a 400, an invalid host a generated 404 page and a missing template a 404.
 */
package anne.external_data;

import anne.ANNE;
import anne.net.CategoryLoggerManager;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.Account;
import brs.util.Convert;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/join")
public class AnnecallsServlet extends HttpServlet {
      static CategoryLoggerManager.CategoryLogger acLogger = NetworkParametersAnneBase.getACLogger();
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String meetingId = request.getParameter("meeting_id");
        String hostNidStr = request.getParameter("host_nid");

        if (meetingId == null || hostNidStr == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing meeting_id or host_nid");
            return;
        }
        acLogger.info("host_nid debug {}",hostNidStr);
        // Parse host nid BEFORE initializing AccessContext
        Long host_nid = Conversions.getSignedLong(hostNidStr);

        // Checked before any page work, so a host that fails the check never receives the call
        // page.
        if (!isValidAnnode(host_nid)) {
            String html = ServletHelper.generateFancy404Page("Host annode " + hostNidStr + " is not a valid ANNE identity");
            response.setContentType("text/html; charset=UTF-8");
            response.setStatus(404);
            response.getWriter().write(html);
            response.getWriter().flush();
            return;
        }

        String requestURI = "/annecalls.html";
        File file = ServletHelper.resolveFile(null, requestURI, null, false);

        if (file == null || !file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
            return;
        }

        String htmlContent = Files.readString(file.toPath());

        String protocol = request.isSecure() ? "https" : "http";
        String addnsHost = request.getHeader("Host");
        String addnsRootUri = protocol + "://" + addnsHost;

        ServletHelper.AccessContext ctx = new ServletHelper.AccessContext();
        ctx.isValid = true;
        ctx.accessType = "PROXY";
        ctx.ruri = addnsRootUri;
        ctx.requestingNid = ANNE.annode_nidlongstr;

        String socketUri = (protocol.equals("https") ? "wss://" : "ws://") + addnsHost;


        // When no host account is found, only a warning is logged and the page is still served
        // without the host key fields.
        Account hostAcct = Account.getAccount(host_nid);
        if(hostAcct!=null) {
            ctx.content_annode_pubkey = Convert.toHexString(hostAcct.getPublicKey());
            ctx.content_annode_nid = hostNidStr;
            acLogger.info("(acServlet) we have a hostAcct for nid {}",hostNidStr);
            acLogger.info("(acServlet) pubkey of host {}",ctx.content_annode_pubkey);
            }
        else {
            acLogger.warn("(acServlet) WE DO NOT HAVE A HOST ACCOUNT FOR nid {}",hostNidStr);
            }

        // Inject meta tags
        String modifiedHtml = ServletHelper.injectMetaTags(htmlContent, ctx);

        String proxyMetaTags = "<meta name=\"socket-uri\" content=\"" + escapeHtml(socketUri) + "\">\n" +
                "<meta name=\"meeting-id\" content=\"" + escapeHtml(meetingId) + "\">\n";

        // Insertion needs a literal <head> tag: a head with attributes gets no proxy tags, and
        // every exact "<head>" occurrence receives them.
        if (modifiedHtml.contains("<head>")) {
            modifiedHtml = modifiedHtml.replace("<head>", "<head>" + proxyMetaTags);
        }

        // Fix __ROOT injection in href/src attributes
        modifiedHtml = modifiedHtml.replaceAll(
                "(?i)(href|src)\\s*=\\s*['\"]([^'\"]*?)__ROOT([^'\"]*?)['\"]",
                "$1=\"$2$3\""
        );

        // Use UTF-8 encoding
        byte[] htmlBytes = modifiedHtml.getBytes(StandardCharsets.UTF_8);

        response.setContentType("text/html; charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        // The length is counted in UTF-8 bytes, which matches what the UTF-8 writer produces for
        // modifiedHtml.
        response.setContentLength(htmlBytes.length);
        response.getWriter().write(modifiedHtml);
        response.getWriter().flush();
    }

    // Escape a value placed inside an HTML attribute
    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Valid only when the account exists, has non-zero public key bytes and DBHelper marks it as
     * an ANNE identity; each failing case is logged with the unsigned form of the id.
     */
    private Boolean isValidAnnode(Long hostnid) {

        Account account = Account.getAccount(hostnid);
        if(account != null && account.hasNonZeroPubKeyBytes()) {
            if(DBHelper.isAnneIdentity(hostnid)) {
                //its valid!
                return true;
                }
            else {
                 acLogger.info("(acServlet.isValidAnnode) hostNid {} is a valid host but it is a non-identity neuron!",Conversions.getUnsignedString(hostnid));
                }
            }
        else {  
            acLogger.warn("((acServlet.isValidAnnode) hostNid {} is an invalid host.",Conversions.getUnsignedString(hostnid));
            }
        
        return false;
        }
        
   }
