/*
 * The node's web server (Jetty) on API.Listen and API.Port (the network's DEFAULT_WEB_PORT unless
 * set), started when API.Server is on. It serves:
 *   /api               the JSON API (APIServlet, routes from the network parameters' adjustAPIs)
 *   /api-doc           a page listing those routes with their tags and parameters
 *   /                  the welcome page, then the web UI files of API.UI_Dir; *.php through PHP
 *   /files/*           local file access (FileServlet), /ghostfile/* (GhostFileServlet),
 *   /proxyecom/*       (TorProxyEcomServlet), /join (AnnecallsServlet)
 *   /chaindata         chain event websocket, /localhost the local-only websocket, /altdata the
 *                      alt data websocket (when AD_WEBSOCKET is on)
 * IPBlockFilter guards every path; /api answers cross-origin calls from API.AllowedOrigins. The
 * UI settings (folder, root URI, https, CORS origins) go to ServletHelper. With TOR_FOR_API a
 * second connector listens on 127.0.0.1 at the port the Tor hidden service forwards to; its
 * requests carry access-type "tor", so they never count as local. The API also runs the SMTP
 * server when SMTP domains are set, and the STUN/TURN server when STUN_SERVLET is on.
 */
package brs.http;

import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.BlockchainProcessorImpl;
import anne.GHOSTNET.GhostFileServlet;
import anne.GHOSTNET.TorProxyEcomServlet;
import anne.TopBlockAtBroadcast;
import anne.altdata.AltdataWebsocket;
import anne.external_data.AnneSmtpServer;
import anne.external_data.AnnecallsServlet;
import anne.external_data.ChaindataWebsocket;
import anne.external_data.FileServlet;
import anne.external_data.LocalhostOnlyWebsocket;
import anne.external_data.PhpServlet;
import anne.external_data.ServletHelper;
import anne.external_data.StunTurnServer;
import anne.external_data.WelcomeServlet;
import anne.http.IPBlockFilter;
import anne.http.localhost_only.LOCALHOSTONLY;
import anne.net.NetworkParameters;
import anne.props.Props;

import brs.Blockchain;
import brs.BlockchainProcessor;
import brs.Generator;
import brs.TransactionProcessor;
import brs.deeplink.DeeplinkQRCodeGenerator;
import brs.props.PropertyService;
import brs.services.AccountService;
import brs.services.BlockService;
import brs.services.ParameterService;
import brs.services.TimeService;
import brs.services.TransactionService;
import brs.util.ThreadPool;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class API {

  private static final Logger logger = LoggerFactory.getLogger(API.class);

  private final Server apiServer;
  private final AnneSmtpServer smtp;
  private final StunTurnServer stun;

  public API(TransactionProcessor transactionProcessor, Blockchain blockchain, BlockchainProcessor blockchainProcessor,
      ParameterService parameterService, AccountService accountService, TimeService timeService,
      TopBlockAtBroadcast tbab, PropertyService propertyService, ThreadPool threadPool,
      TransactionService transactionService, BlockService blockService, Generator generator,
      APITransactionManager apiTransactionManager, DeeplinkQRCodeGenerator deeplinkQRCodeGenerator,
      NetworkParameters networkParameters) {
    this.smtp = startSmtp(propertyService);
    this.stun = startStun(propertyService);

    if (!propertyService.getBoolean(Props.API_SERVER)) {
      logger.info("API server not enabled");
      this.apiServer = null;
      return;
    }
    String host = propertyService.getString(Props.API_LISTEN);
    int port = propertyService.getInt(Props.API_PORT);
    if (port < 0) {
      port = ANNE.DEFAULT_WEB_PORT;
    }
    apiServer = new Server();
    ServerConnector connector = new ServerConnector(apiServer);
    connector.setHost(host);
    connector.setPort(port);
    apiServer.addConnector(connector);

    if (propertyService.getBoolean(Props.TOR_FOR_API)) {
      // The hidden service forwards to this port (ANNE.startTor maps it the same way).
      int torHttpPort = propertyService.getInt(Props.TOR_HTTP_PORT);
      if (!ANNE.isTestnet() && torHttpPort == 9119) {
        torHttpPort = 12129;
      }
      HttpConfiguration torConfig = new HttpConfiguration();
      torConfig.addCustomizer((con, config, request) -> request.getHttpFields().put("access-type", "tor"));
      ServerConnector torConnector = new ServerConnector(apiServer, new HttpConnectionFactory(torConfig));
      torConnector.setHost("127.0.0.1");
      torConnector.setPort(torHttpPort);
      apiServer.addConnector(torConnector);
    }

    ServletHelper.resourcePath = propertyService.getString(Props.API_UI_DIR);
    ServletHelper.root_uri = propertyService.getString(Props.NODE_URI);
    ServletHelper.bUSEHTTPS = propertyService.getBoolean(Props.API_SSL);
    ServletHelper.bDOINGDEV = !ANTORUS.isJar();
    ServletHelper.allowedOrigins = propertyService.getStringList(Props.API_ALLOWED_ORIGINS);

    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
    context.setContextPath("/");
    context.setResourceBase(ServletHelper.resourcePath);
    context.addFilter(IPBlockFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

    APIServlet apiServlet = new APIServlet(propertyService, networkParameters, generator);
    context.addServlet(new ServletHolder(apiServlet), "/api");
    FilterHolder cors = context.addFilter(CrossOriginFilter.class, "/api", EnumSet.of(DispatcherType.REQUEST));
    cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, String.join(",", ServletHelper.allowedOrigins));
    cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "GET,POST,OPTIONS");
    cors.setInitParameter(CrossOriginFilter.CHAIN_PREFLIGHT_PARAM, "false");
    context.addServlet(new ServletHolder(new APIDocServlet(apiServlet)), "/api-doc");

    context.addServlet(new ServletHolder(new WelcomeServlet(ServletHelper.resourcePath,
        propertyService.getString(Props.ANNODE_START_PAGE), propertyService.getBoolean(Props.ACTIVATE_PHP))), "");
    context.addServlet(PhpServlet.class, "*.php");
    context.addServlet(FileServlet.class, "/files/*");
    // the reencode route reads its upload through getParts, which needs a multipart config
    context.addServlet(GhostFileServlet.class, "/ghostfile/*").getRegistration()
        .setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
    context.addServlet(TorProxyEcomServlet.class, "/proxyecom/*");
    context.addServlet(AnnecallsServlet.class, "/join");

    context.addServlet(ChaindataWebsocket.ChainDataWebsocketService.class, "/chaindata");
    context.addServlet(LocalOnlyWebsocketService.class, "/localhost");
    if (propertyService.getBoolean(Props.AD_WEBSOCKET)) {
      context.addServlet(AltdataWebsocket.AltDataWebsocketService.class, "/altdata");
    }

    ServletHolder files = new ServletHolder("default", DefaultServlet.class);
    files.setInitParameter("dirAllowed", "false");
    context.addServlet(files, "/");

    apiServer.setHandler(context);
    apiServer.setStopAtShutdown(true);
    try {
      apiServer.start();
    } catch (Exception e) {
      throw new IllegalStateException("Failed to start the API server on " + host + ":" + port, e);
    }
    logger.info("API server started on {}:{}", host, port);
    if (blockchainProcessor instanceof BlockchainProcessorImpl) {
      ((BlockchainProcessorImpl) blockchainProcessor).bWEBSOCKETS_ON = true;
    }
  }

  private static AnneSmtpServer startSmtp(PropertyService propertyService) {
    if (propertyService.getStringList(Props.SMTP_DOMAINS).isEmpty()) {
      return null;
    }
    AnneSmtpServer server = new AnneSmtpServer();
    server.start(propertyService.getInt(Props.SMTP_PORT));
    return server;
  }

  private static StunTurnServer startStun(PropertyService propertyService) {
    if (!propertyService.getBoolean(Props.STUN_SERVLET)) {
      return null;
    }
    try {
      StunTurnServer server = new StunTurnServer(propertyService.getInt(Props.STUN_PORT),
          propertyService.getBoolean(Props.STUN_LOCAL_ONLY));
      server.start();
      return server;
    } catch (IOException e) {
      logger.error("Could not start the STUN/TURN server", e);
      return null;
    }
  }

  public AnneSmtpServer getSMTP() {
    return smtp;
  }

  public void shutdown() {
    if (apiServer != null) {
      try {
        apiServer.stop();
      } catch (Exception e) {
        logger.info("Failed to stop the API server", e);
      }
    }
    if (smtp != null) {
      smtp.stop();
    }
    if (stun != null) {
      stun.stop();
    }
  }

  /** The local-only websocket, refused to any caller LOCALHOSTONLY does not count as local. */
  public static class LocalOnlyWebsocketService extends LocalhostOnlyWebsocket.LocalhostOnlyWebsocketService {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      if (!LOCALHOSTONLY.isLocalRequest(req)) {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN, "local access only");
        return;
      }
      super.service(req, resp);
    }
  }

  /** Lists the API's routes: name, tags, parameters, and whether they need POST. */
  private static final class APIDocServlet extends HttpServlet {
    private final transient APIServlet apiServlet;

    APIDocServlet(APIServlet apiServlet) {
      this.apiServlet = apiServlet;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>ANNE API</title>"
          + "</head><body><h1>ANNE API</h1><p>GET or POST /api?requestType=NAME&amp;parameters</p>"
          + "<table border=\"1\" cellpadding=\"4\"><tr><th>requestType</th><th>tags</th><th>parameters</th><th>POST only</th></tr>");
      for (Map.Entry<String, APIServlet.HttpRequestHandler> route : new TreeMap<>(apiServlet.getAPIRequestHandlers()).entrySet()) {
        APIServlet.HttpRequestHandler handler = route.getValue();
        html.append("<tr><td>").append(route.getKey()).append("</td><td>")
            .append(handler.getAPITags().stream().map(t -> "<span title=\"" + t.getDescription() + "\">"
                + t.getDisplayName() + "</span>").collect(Collectors.joining(", ")))
            .append("</td><td>").append(String.join(", ", handler.getParameters()))
            .append("</td><td>").append(handler.requirePost() ? "yes" : "").append("</td></tr>");
      }
      html.append("</table></body></html>");
      resp.setContentType("text/html; charset=UTF-8");
      resp.getWriter().write(html.toString());
    }
  }
}
