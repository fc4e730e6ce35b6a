/*
 * The JSON API at /api. Every request names its handler in the requestType parameter; the handlers
 * are the routes the network parameters register in adjustAPIs, each asking addRoute first. A
 * route whose name is on the function blacklist (Props.API_FUNCTION_BL) is refused.
 * Requests come only from the hosts or subnets in API.allowed; unless API.AcceptSurplusParams is
 * on, a request may carry only the parameters its handler declares. Errors reach the client as
 * JSONResponses or as the code and message of an AnneException.
 */
package brs.http;

import anne.http.APIRFS;
import anne.http.APITag;
import anne.net.NetworkParameters;
import anne.props.Props;
import anne.utils.exceptions.AnneException;

import brs.Generator;
import brs.LegacyException;
import brs.props.PropertyService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class APIServlet extends HttpServlet {

  private static final Logger logger = LoggerFactory.getLogger(APIServlet.class);

  public abstract static class HttpRequestHandler {

    private final List<String> parameters;
    private final List<APITag> apiTags;

    protected HttpRequestHandler(APITag[] apiTags, String... parameters) {
      this.apiTags = Collections.unmodifiableList(Arrays.asList(apiTags));
      this.parameters = Collections.unmodifiableList(Arrays.asList(parameters));
    }

    public final List<String> getParameters() {
      return parameters;
    }

    public final List<APITag> getAPITags() {
      return apiTags;
    }

    protected abstract void processRequest(HttpServletRequest req, HttpServletResponse resp) throws LegacyException, IOException;

    public boolean requirePost() {
      return false;
    }
  }

  public abstract static class JsonRequestHandler extends HttpRequestHandler {

    protected JsonRequestHandler(APITag[] apiTags, String... parameters) {
      super(apiTags, parameters);
    }

    @Override
    protected final void processRequest(HttpServletRequest req, HttpServletResponse resp) throws LegacyException, IOException {
      long startTime = System.currentTimeMillis();
      JsonElement response = processRequest(req);
      // Error answers may be shared JSONResponses constants, so only fresh answers get the time.
      if (response instanceof JsonObject && !((JsonObject) response).has(APIRFS.ERROR_CODE_RESPONSE)) {
        ((JsonObject) response).addProperty(APIRFS.REQUESTED_PROCESSING_TIME_RESPONSE, System.currentTimeMillis() - startTime);
      }
      writeJsonResponse(resp, response);
    }

    protected abstract JsonElement processRequest(HttpServletRequest req) throws LegacyException;
  }

  private final Map<String, HttpRequestHandler> apiRequestHandlers;
  private final Set<String> functionBlacklist;
  private final List<byte[][]> allowedHosts;
  private final boolean allowAllHosts;
  private final boolean acceptSurplusParams;

  public APIServlet(PropertyService propertyService, NetworkParameters networkParameters, Generator generator) {
    this.functionBlacklist = new HashSet<>(propertyService.getStringList(Props.API_FUNCTION_BL));
    List<String> allowed = propertyService.getStringList(Props.API_ALLOWED);
    this.allowedHosts = parseAllowed(allowed);
    this.allowAllHosts = allowed.contains("*");
    this.acceptSurplusParams = propertyService.getBoolean(Props.API_ACCEPT_SURPLUS_PARAMS);
    Map<String, HttpRequestHandler> map = new HashMap<>();
    if (networkParameters != null) {
      networkParameters.adjustAPIs(map, generator, this);
    }
    this.apiRequestHandlers = Collections.unmodifiableMap(map);
    logger.info("API serves {} request types", apiRequestHandlers.size());
  }

  /** Whether the route of this name should be added: false for a blacklisted function. */
  public boolean addRoute(String requestType) {
    return !functionBlacklist.contains(requestType);
  }

  public Map<String, HttpRequestHandler> getAPIRequestHandlers() {
    return apiRequestHandlers;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    process(req, resp, false);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    process(req, resp, true);
  }

  private void process(HttpServletRequest req, HttpServletResponse resp, boolean isPost) throws IOException {
    resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, private");
    resp.setHeader("Pragma", "no-cache");
    resp.setDateHeader("Expires", 0);

    if (!isAllowed(req.getRemoteAddr())) {
      writeJsonResponse(resp, JSONResponses.ERROR_NOT_ALLOWED);
      return;
    }
    String requestType = req.getParameter("requestType");
    if (requestType == null) {
      writeJsonResponse(resp, JSONResponses.ERROR_MISSING_REQUEST);
      return;
    }
    HttpRequestHandler handler = apiRequestHandlers.get(requestType);
    if (handler == null) {
      writeJsonResponse(resp, JSONResponses.ERROR_INCORRECT_REQUEST);
      return;
    }
    if (handler.requirePost() && !isPost) {
      writeJsonResponse(resp, JSONResponses.POST_REQUIRED);
      return;
    }
    if (!acceptSurplusParams) {
      String surplus = surplusParameter(req, handler);
      if (surplus != null) {
        writeJsonResponse(resp, JSONResponses.incorrect(surplus, "is not a parameter of " + requestType));
        return;
      }
    }
    try {
      handler.processRequest(req, resp);
    } catch (ParameterException e) {
      writeJsonResponse(resp, e.getErrorResponse());
    } catch (AnneException e) {
      JsonObject response = (JsonObject) JSONResponses.error(e.errorCode, e.getMessage());
      response.addProperty(APIRFS.ERROR_RESPONSE, e.getMessage());
      writeJsonResponse(resp, response);
    } catch (LegacyException e) {
      writeJsonResponse(resp, JSONResponses.error(4, e.getMessage()));
    } catch (RuntimeException e) {
      logger.error("Error processing API request " + requestType, e);
      writeJsonResponse(resp, JSONResponses.error(2, e.toString()));
    }
  }

  private static String surplusParameter(HttpServletRequest req, HttpRequestHandler handler) {
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      if (!name.equals("requestType") && !handler.getParameters().contains(name)) {
        return name;
      }
    }
    return null;
  }

  /** API.allowed holds hosts, addresses or subnets (a.b.c.d/n); "*" allows every address. */
  private static List<byte[][]> parseAllowed(List<String> entries) {
    List<byte[][]> allowed = new ArrayList<>();
    for (String entry : entries) {
      try {
        if (entry.equals("*")) {
          continue;
        }
        int slash = entry.indexOf('/');
        String host = strip(slash < 0 ? entry : entry.substring(0, slash));
        for (InetAddress address : InetAddress.getAllByName(host)) {
          byte[] network = address.getAddress();
          int prefix = slash < 0 ? network.length * 8 : Integer.parseInt(entry.substring(slash + 1).trim());
          allowed.add(new byte[][] {network, mask(network.length, prefix)});
        }
      } catch (UnknownHostException | RuntimeException e) {
        logger.warn("Ignoring API.allowed entry '{}'", entry);
      }
    }
    return allowed;
  }

  private static byte[] mask(int length, int prefix) {
    byte[] mask = new byte[length];
    for (int i = 0; i < length; i++) {
      int bits = Math.max(0, Math.min(8, prefix - i * 8));
      mask[i] = (byte) (0xff << (8 - bits));
    }
    return mask;
  }

  private boolean isAllowed(String remoteAddr) {
    if (allowAllHosts) {
      return true;
    }
    byte[] remote;
    try {
      remote = InetAddress.getByName(strip(remoteAddr)).getAddress();
    } catch (UnknownHostException e) {
      return false;
    }
    for (byte[][] entry : allowedHosts) {
      if (entry[0].length == remote.length && matches(remote, entry[0], entry[1])) {
        return true;
      }
    }
    return false;
  }

  private static boolean matches(byte[] address, byte[] network, byte[] mask) {
    for (int i = 0; i < address.length; i++) {
      if ((address[i] & mask[i]) != (network[i] & mask[i])) {
        return false;
      }
    }
    return true;
  }

  private static String strip(String host) {
    String h = host.trim();
    return h.startsWith("[") && h.endsWith("]") ? h.substring(1, h.length() - 1) : h;
  }

  static void writeJsonResponse(HttpServletResponse resp, JsonElement response) throws IOException {
    resp.setContentType("application/json; charset=UTF-8");
    resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
    try (Writer writer = resp.getWriter()) {
      writer.write(response == null ? "null" : response.toString());
    }
  }
}
