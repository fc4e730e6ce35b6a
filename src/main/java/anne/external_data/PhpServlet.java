/*
 * Serves PHP scripts over HTTP by handing each GET or POST to one of three back ends chosen once
 * at startup: a PHP-FPM server over FastCGI, a php-cgi child process, or a plain php child
 * process. init reads the paths and the FPM host and port from servlet init parameters, falling
 * back to the property service. determineExecutionMode then probes the back ends in a fixed order
 * and stores the winner in executionMode, which every request reads. processRequest checks HTTPS,
 * access, DDNS redirects and CORS, maps the root path to a welcome file, resolves the URI to a
 * file through findScriptFile and dispatches on executionMode, passing the resolved script name
 * along as the request attribute "phpScriptName".
 */
package anne.external_data;

import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.GHOSTNET.ADDNS;
import anne.props.Props;

import brs.props.PropertyService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhpServlet extends HttpServlet {

	/**
	 * Used only by the fallback mode; determineExecutionMode may replace it with a path found on
	 * PATH.
	 */
	private String phpPath;
	/**
	 * Replaced when php-cgi is found on PATH; executeWithPhpCgi may further rewrite a copy of it
	 * into a -cgi name before launching.
	 */
	private String phpCgiPath;
	/**
	 * Host and port are overwritten by every probe in determineExecutionMode, so after init they
	 * hold the last values tried; they are only connected to again when executionMode is PHP_FPM.
	 */
	private String phpFpmHost;
	private int phpFpmPort;
	private PhpExecutionMode executionMode;
	/**
	 * Computed once per instance from the os.name property; it selects .exe names for PATH lookups
	 * and the php.exe to php-cgi.exe rename.
	 */
	private boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");

	/**
	 * Output goes to the logger named after ANNE, not after this servlet.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ANNE.class);



	/**
	 * A null executionMode stands for PHP being disabled or not found; processRequest then answers
	 * 503 for every non-root path.
	 */
	private enum PhpExecutionMode {
		PHP_FPM,       // PHP-FPM via FastCGI (recommended)
		PHP_CGI,       // php-cgi binary
		PHP_FALLBACK   // php binary (limited functionality)
	}
	
	/**
	 * Pairs the file on disk with the SCRIPT_NAME value given to PHP; the two can differ, e.g.
	 * under an alias the name is the URI remainder after the alias prefix.
	 */
	private static class PhpScriptInfo {
		File scriptFile;
		String scriptName;
		
		PhpScriptInfo(File file, String name) {
			this.scriptFile = file;
			this.scriptName = name;
		}
	}
	

	/**
	 * Each setting prefers a non-empty servlet init parameter over the property service value; the
	 * FPM port becomes a string here and is parsed back to an int during probing.
	 */
	@Override
	public void init() throws ServletException {
		PropertyService ps = ANNE.getPropertyService();
		phpPath = getServletConfig().getInitParameter("phpPath");
		if (phpPath == null || phpPath.isEmpty()) {
			phpPath = ps.getString(Props.PATH_TO_PHP);
		}
		
		phpCgiPath = getServletConfig().getInitParameter("phpCgiPath");
		if (phpCgiPath == null || phpCgiPath.isEmpty()) {
			phpCgiPath = ps.getString(Props.PATH_TO_PHP_CGI);
		}
		
		// Get PHP-FPM configuration
		String fpmHost = getServletConfig().getInitParameter("phpFpmHost");
		if (fpmHost == null || fpmHost.isEmpty()) {
			fpmHost = ps.getString(Props.PHP_FPM_HOST);
		}
		
		String fpmPort = getServletConfig().getInitParameter("phpFpmPort");
		if (fpmPort == null || fpmPort.isEmpty()) {
			fpmPort = ps.getInt(Props.PHP_FPM_PORT)+"";
		}
		
		// The activation check comes after reading configuration but before any probe, so with PHP
		// switched off no socket is opened and no PATH is searched.
		Boolean activatePhp = ps.getBoolean(Props.ACTIVATE_PHP);
		if (!activatePhp) {
			executionMode = null;
			return;
		}


		// Sets executionMode and phpFpmHost/phpFpmPort, and may overwrite phpCgiPath or phpPath
		// with values found on PATH.
		determineExecutionMode(fpmHost, fpmPort);
		
		System.out.println("PHP Servlet initialized with mode: " + executionMode);
	}

	/**
	 * Stops at the first back end that works, in this order: configured FPM, FPM on local ports,
	 * configured php-cgi, php-cgi on PATH, configured php, php on PATH. For FPM, success only
	 * means a TCP connection opened within one second.
	 */
	private void determineExecutionMode(String configuredFpmHost, String configuredFpmPort) {
		// 1. Try configured PHP-FPM
		if (configuredFpmHost != null && configuredFpmPort != null) {
			try {
				this.phpFpmHost = configuredFpmHost;
				// A non-numeric port makes parseInt throw NumberFormatException, which the catch
				// below turns into a log line before auto-detection starts.
				this.phpFpmPort = Integer.parseInt(configuredFpmPort);
				
				if (testPhpFpmConnection()) {
					executionMode = PhpExecutionMode.PHP_FPM;
					System.out.println("✓ Using configured PHP-FPM: " + phpFpmHost + ":" + phpFpmPort);
					return;
				}
			} catch (Exception e) {
				System.out.println("✗ Configured PHP-FPM not reachable: " + e.getMessage());
			}
		}
		
		// 2. Auto-detect PHP-FPM on common ports
		int[][] commonConfigs = {
			{9000, 0},   // Default PHP-FPM port
			{9001, 0},   // Alternative
			{9071, 0}    // Alternative
		};
		
		for (int[] config : commonConfigs) {
			try {
				this.phpFpmHost = "127.0.0.1";
				this.phpFpmPort = config[0];
				if (testPhpFpmConnection()) {
					executionMode = PhpExecutionMode.PHP_FPM;
					System.out.println("✓ Auto-detected PHP-FPM on " + phpFpmHost + ":" + phpFpmPort);
				// Suggest the matching config entry
					System.out.println("  Add to anne.config: node.PHP_FPM_PORT=" + phpFpmPort);
					return;
				}
			} catch (Exception e) {
				// Port not available, try next
			}
		}
		
		// 3. Try php-cgi script
		if (phpCgiPath != null && !phpCgiPath.isEmpty()) {
			File cgiFile = new File(phpCgiPath);
			// The configured php-cgi must exist and be executable; otherwise the PATH search below
			// is tried next.
			if (cgiFile.exists() && cgiFile.canExecute()) {
				executionMode = PhpExecutionMode.PHP_CGI;
				System.out.println("✓ Using PHP-CGI: " + phpCgiPath);
				return;
			}
		}
		
		// 4. Try to find php-cgi in PATH
		String phpCgiFromPath = ServletHelper.findInPath(isWindows ? "php-cgi.exe" : "php-cgi");
		// A null result means no php-cgi was found; a hit replaces the configured phpCgiPath.
		if (phpCgiFromPath != null) {
			phpCgiPath = phpCgiFromPath;
			executionMode = PhpExecutionMode.PHP_CGI;
			System.out.println("✓ Found PHP-CGI in PATH: " + phpCgiPath);
			return;
		}
		
		// 5. Fallback to php binary (limited)
		if (phpPath != null && !phpPath.isEmpty()) {
			File phpFile = new File(phpPath);
			if (phpFile.exists() && phpFile.canExecute()) {
				executionMode = PhpExecutionMode.PHP_FALLBACK;
				System.out.println("⚠ Using PHP fallback mode (limited): " + phpPath);
				return;
			}
		}
		
		// 6. Last resort: find php in PATH
		String phpFromPath = ServletHelper.findInPath(isWindows ? "php.exe" : "php");
		if (phpFromPath != null) {
			phpPath = phpFromPath;
			executionMode = PhpExecutionMode.PHP_FALLBACK;
			System.out.println("⚠ Found PHP in PATH (fallback): " + phpPath);
			return;
		}
		
		// 7. No PHP found
		executionMode = null;
		
		String errorMsg = "\n" +
			"╔════════════════════════════════════════════════════════════════╗\n" +
			"║  PHP NOT FOUND!                                                ║\n" +
			"║  To enable PHP support, add ONE of these to anne.config:      ║\n" +
			"║                                                                ║\n" +
			"║  Option 1 (Best - PHP-FPM):                                    ║\n" +
			"║    node.PHP_FPM_HOST=127.0.0.1                                 ║\n" +
			"║    node.PHP_FPM_PORT=9000                                      ║\n" +
			"║    Then start: sudo service php8.2-fpm start                   ║\n" +
			"║                                                                ║\n" +
			"║  Option 2 (CGI):                                               ║\n" +
			"║    node.PATH_TO_PHP_CGI=/usr/bin/php-cgi                       ║\n" +
			"║                                                                ║\n" +
			"║  Option 3 (Direct - limited):                                  ║\n" +
			"║    node.PATH_TO_PHP=/usr/bin/php                               ║\n" +
			"╚════════════════════════════════════════════════════════════════╝\n";

		
		
		
		System.out.println(errorMsg);

	}

	/**
	 * Opens and immediately closes a plain TCP connection with a 1000 ms connect timeout; refusal,
	 * timeout, an unknown host or any other exception all yield false.
	 */
	private boolean testPhpFpmConnection() {
		try {
			// Try to connect to PHP-FPM
			try (Socket testSocket = new Socket()) {
				testSocket.connect(new InetSocketAddress(phpFpmHost, phpFpmPort), 1000); // 1 second timeout
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share processRequest; other HTTP methods keep the HttpServlet defaults.
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * The order matters: the HTTPS redirect and access check run before any file is touched, and
	 * the 503 check for missing PHP comes after root handling, so a root request is still
	 * forwarded when PHP is off.
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		
		// Under bUSEHTTPS a plain-HTTP request only gets a redirect; nothing else is processed.
		if (ServletHelper.bUSEHTTPS && !request.isSecure()) {
			String redirectUrl = ServletHelper.buildHttpsUrl(request);
			
			logger.debug("Redirecting HTTP to HTTPS: {}", redirectUrl);
			
			response.sendRedirect(redirectUrl);
			return;
		}
		// Access is checked before DDNS and CORS, so a denied request gets neither a redirect nor
		// CORS headers.
		ServletHelper.AccessContext ctx = ServletHelper.validateRequest(request);
		if (!ctx.isValid) {
			ServletHelper.sendAccessDenied(response, ctx.denialReason);
			return;
		}
		// 2. Handle DDNS redirects
		if (ServletHelper.handleDDNSRedirect(request, response)) return;
		
		// 3. CORS Handling
		ServletHelper.addCorsHeaders(request, response);
		
		// The servlet API's request URI carries no query string, so the path checks below see only
		// the path.
		String requestURI = request.getRequestURI();
		// Special handling for root path
		if (requestURI.equals("/") || requestURI.isEmpty()) {
			PropertyService ps = ANNE.getPropertyService();
			
			// Get configured welcome file from properties
			String startpage = ps.getString(Props.ANNODE_START_PAGE);
			// Virtual-host access ignores the configured start page and always looks for
			// index.php.
			if (ctx.accessType=="virtual-host") {
				startpage = "index.php";
			}
			
			
			// Use configured welcome file or fall back to index.php
			String welcomeFile = (startpage != null && !startpage.isEmpty())
								 ? startpage
								 : "index.php";
			
			// Check if welcome file exists
			String basePath = (ctx.resourcePath!=null? ctx.resourcePath : ServletHelper.resourcePath);
			
			File welcomePhp = new File(basePath, welcomeFile);
			// A welcome file that exists but does not end in .php falls through to 404; a .php one
			// is forwarded as a new request path, e.g. "/index.php".
			if (welcomePhp.exists() && welcomePhp.isFile() && welcomeFile.endsWith(".php")) {
				logger.debug("Root path detected, forwarding to welcome PHP file: {}", welcomeFile);
				request.getRequestDispatcher("/" + welcomeFile).forward(request, response);
				return;
			}
			logger.debug("No PHP welcome file found at: {}", welcomePhp.getPath());
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No PHP welcome page found");
			
			return;
		}
		
		// Check if PHP is properly configured
		if (executionMode == null) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
							   "PHP is not configured.");
			return;
		}
		
		
		// 5. Get host information
		String host = request.getHeader("Host");
		String dynamicHost = request.getHeader("X-Dynamic-Host");

		// 6. Find the script file
		PhpScriptInfo scriptInfo = findScriptFile(request, response, requestURI, host, dynamicHost, ctx);
		// A null result means findScriptFile has already written the 404 response.
		if (scriptInfo == null) {
			return; // findScriptFile already sent error response
		}
		
		// store the script name for later use
		request.setAttribute("phpScriptName", scriptInfo.scriptName);
		
		// 7. Execute PHP file
		switch (executionMode) {
			case PHP_FPM:
				executeWithPhpFpm(scriptInfo.scriptFile, request, response, ctx);
				break;
			case PHP_CGI:
				executeWithPhpCgi(scriptInfo.scriptFile, request, response, ctx);
				break;
			case PHP_FALLBACK:
				executeWithPhpFallback(scriptInfo.scriptFile, request, response, ctx);
				break;
		}

	}

	

/**
 * Searches up to three roots in order, a DDNS domain directory, an alias directory and the default
 * resourcePath, each first exactly and then case-insensitively, with isInside rejecting any match
 * that resolves outside its root. Returns null after sending the 404 page when nothing matches.
 */
private PhpScriptInfo findScriptFile(HttpServletRequest request, HttpServletResponse response, 
									 String requestURI, String host, String dynamicHost, ServletHelper.AccessContext ctx) {
	System.out.println("findScriptFile called with requestURI: " + requestURI);
	
	// 1. Determine which host to use
	String host_to_use = null;
	// X-Dynamic-Host wins only when present and different from Host; otherwise Host is used, which
	// may itself be null.
	if (dynamicHost != null && !dynamicHost.equals(host)) {
		host_to_use = dynamicHost;
	} else {
		host_to_use = host;
	}
	
	// 2. Extract clean script path (before query string)
	String pathWithoutQuery = requestURI.split("\\?")[0];
	String scriptPath = pathWithoutQuery;
	// Cuts at the first ".php", so "/app/index.php/users/5" gives scriptPath "/app/index.php" and
	// relativePath "app/index.php"; the tail later becomes PATH_INFO.
	int phpPos = scriptPath.indexOf(".php");
	if (phpPos != -1) {
		scriptPath = scriptPath.substring(0, phpPos + 4);
	}
	
	// Remove leading slash for File operations
	String relativePath = scriptPath.replaceFirst("^/", "");


	File scriptFile = null;
	String scriptName=null;

	// 3. Try DDNS mappings first (if enabled)
	if (ADDNS.hasDomains() && host_to_use != null) {
		String basePath = ADDNS.getPathForDomain(host_to_use);

		if (basePath != null) {
			scriptFile = new File(basePath, relativePath);

			// scriptName stays the URI path here, so PHP sees the same SCRIPT_NAME as under the
			// default root.
			if (scriptFile.exists() && scriptFile.isFile() && isInside(basePath, scriptFile)) {
				scriptName = scriptPath;
				return new PhpScriptInfo(scriptFile, scriptName);
			}

			// Try case-insensitive DDNS lookup
			scriptFile = ServletHelper.findCaseInsensitiveFile(new File(basePath), relativePath);
			if (scriptFile != null && scriptFile.isFile() && isInside(basePath, scriptFile)) {
				scriptName = scriptPath;
				return new PhpScriptInfo(scriptFile, scriptName);
			}
		}
	}

	// 4. Try alias resolution (if configured)
	if (ADDNS.hasAliasMaps()) {
		// The alias is looked up with the full request URI, not the trimmed scriptPath.
		Map.Entry<String, String> matchentry = ADDNS.getAlias(requestURI);
		if (matchentry != null) {
			String aliasPrefix = matchentry.getKey();
			String aliasBasePath = matchentry.getValue();
			
			// Check if URI actually starts with the alias
			if (requestURI.startsWith(aliasPrefix)) {
				// SET aliasBasePath in context
				ctx.aliasBasePath = aliasPrefix;
				
				// Script name is everything after the alias prefix
				//  /alias/index.php -> /index.php
				scriptName = requestURI.substring(aliasPrefix.length());
				if (scriptName.isEmpty()) {
					scriptName = "/";
				}
				
				System.out.println("Alias matched: " + aliasPrefix + " -> " + aliasBasePath);
				System.out.println("Script name after alias: " + scriptName);
				
				// File path is relative to the alias target directory
				String aliasRelativePath = requestURI.substring(aliasPrefix.length())
					.replaceFirst("^/", "");
				
				scriptFile = new File(aliasBasePath, aliasRelativePath);
				if (scriptFile.exists() && scriptFile.isFile() && isInside(aliasBasePath, scriptFile)) {
					return new PhpScriptInfo(scriptFile, scriptName);
				}
				
				// Try case-insensitive alias lookup
				scriptFile = ServletHelper.findCaseInsensitiveFile(new File(aliasBasePath), aliasRelativePath);
				if (scriptFile != null && scriptFile.isFile() && isInside(aliasBasePath, scriptFile)) {
					return new PhpScriptInfo(scriptFile, scriptName);
				}
			}
		}
	}

	// 5. Fall back to default resource path
	scriptFile = new File(ServletHelper.resourcePath, relativePath);
	scriptName = scriptPath;  // Normal case: SCRIPT_NAME = request path

	// Check for directory with index.php
	if (scriptFile.isDirectory() && isInside(ServletHelper.resourcePath, scriptFile)) {
		File indexFile = new File(scriptFile, "index.php");
		if (indexFile.exists() && indexFile.isFile()) {
			scriptName = scriptPath + "/index.php";
			return new PhpScriptInfo(indexFile, scriptName);
		}
		
		// Case-insensitive index.php search
		File[] files = scriptFile.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().equalsIgnoreCase("index.php")) {
					scriptName = scriptPath + "/" + f.getName();
					return new PhpScriptInfo(f, scriptName);
				}
			}
		}
	}

	// An exact match inside resourcePath; a name that escapes it through ".." fails isInside and
	// falls through to the case-insensitive search and then 404.
	if (scriptFile.exists() && scriptFile.isFile() && isInside(ServletHelper.resourcePath, scriptFile)) {
		return new PhpScriptInfo(scriptFile, scriptName);
	}

	// 6. Try case-insensitive default path lookup
	scriptFile = ServletHelper.findCaseInsensitiveFile(new File(ServletHelper.resourcePath), relativePath);
	if (scriptFile != null && scriptFile.isFile() && isInside(ServletHelper.resourcePath, scriptFile)) {
		return new PhpScriptInfo(scriptFile, scriptName);
	}

	// File not found - send 404 with custom error page
	try {
		// The not-found helper writes the 404 page; if that write throws, the error is only
		// printed and the caller still sees null and stops.
		ServletHelper.handleFileNotFound(request, response, relativePath, requestURI, false);
	} catch (IOException e) {
		e.printStackTrace();
	}
	return null;
}


	/**
	 * Both paths are made absolute and normalized, collapsing "." and "..", before a whole-element
	 * prefix test. For example base "/srv/www" and file "/srv/www/../etc/x" normalize to
	 * "/srv/www" and "/srv/etc/x", giving false, and "/srv/www2/a" is also outside because
	 * Path.startsWith compares name elements, not characters.
	 */
	private static boolean isInside(String basePath, File file) {
		Path base = new File(basePath, "").getAbsoluteFile().toPath().normalize();
		return file.getAbsoluteFile().toPath().normalize().startsWith(base);
	}


	// ============ PHP-FPM Execution ============
	private void executeWithPhpFpm(File scriptFile, HttpServletRequest request, HttpServletResponse response, ServletHelper.AccessContext ctx) throws IOException {
		System.out.println("PHP-FPM executing: " + scriptFile.getAbsolutePath());

		// Get the script name we determined earlier
		String scriptName = (String) request.getAttribute("phpScriptName");
		if (scriptName == null) {
			scriptName = request.getRequestURI();
		}

		System.out.println("Using SCRIPT_NAME: " + scriptName);

		// Calculate PATH_INFO
		String requestURI = request.getRequestURI();
		String pathInfo = null;

		// With scriptName "/app/index.php" and URI "/app/index.php/users/5", PATH_INFO is
		// "/users/5"; an empty tail or a lone "/" gives null, passed on as an empty string.
		if (requestURI.startsWith(scriptName)) {
			pathInfo = requestURI.substring(scriptName.length());
			if (pathInfo.isEmpty() || pathInfo.equals("/")) {
				pathInfo = null;
			}
		} else {
			// Used when scriptName is not a prefix of the URI, as under an alias:
			// "/wiki/index.php/x" with scriptName "/index.php" is cut at the first ".php", giving
			// "/x".
			int phpPos = requestURI.indexOf(".php");
			if (phpPos != -1) {
				String scriptPath = requestURI.substring(0, phpPos + 4);
				if (requestURI.length() > scriptPath.length()) {
					pathInfo = requestURI.substring(scriptPath.length());
					if (pathInfo.isEmpty() || pathInfo.equals("/")) {
						pathInfo = null;
					}
				}
			}
		}

		Map<String, String> params = new HashMap<>();
		params.put("REQUEST_METHOD", request.getMethod());
		params.put("SCRIPT_FILENAME", scriptFile.getAbsolutePath());
		params.put("SCRIPT_NAME", scriptName);
		params.put("PATH_INFO", pathInfo != null ? pathInfo : "");
		// PATH_TRANSLATED joins the script's directory with PATH_INFO, e.g. "/srv/www/app" +
		// "/users/5".
		params.put("PATH_TRANSLATED", pathInfo != null ? scriptFile.getParentFile().getAbsolutePath() + pathInfo : "");
		params.put("REQUEST_URI", requestURI);
		params.put("QUERY_STRING", request.getQueryString() != null ? request.getQueryString() : "");
		// DOCUMENT_ROOT is the global resourcePath even when the script came from a DDNS or alias
		// root.
		params.put("DOCUMENT_ROOT", ServletHelper.resourcePath);
		params.put("SERVER_SOFTWARE", "Anne/1.0 (PHP-FPM)");
		params.put("SERVER_PROTOCOL", request.getProtocol());
		params.put("GATEWAY_INTERFACE", "CGI/1.1");
		params.put("REMOTE_ADDR", request.getRemoteAddr());
		params.put("REMOTE_PORT", String.valueOf(request.getRemotePort()));
		params.put("SERVER_NAME", request.getServerName());
		params.put("SERVER_PORT", String.valueOf(request.getServerPort()));
		params.put("SERVER_ADDR", request.getLocalAddr());

		// Anne-specific variables
		String anneBasePath = ANTORUS.getAnneNetworkDir(ServletHelper.bDOINGDEV);
		params.put("ANNE_BASE_PATH", anneBasePath);
		params.put("ANNE_ROOT_URI", ServletHelper.root_uri != null ? ServletHelper.root_uri : "");

		// ===== ALIAS-AWARE ADDITION =====
		if (ctx.aliasBasePath != null && !ctx.aliasBasePath.isEmpty()) {
			// Add ALIAS_BASE_PATH parameter
			params.put("ALIAS_BASE_PATH", ctx.aliasBasePath);
			
			// Placed under both names so PHP can read it either as a server variable or like a
			// request header.
			params.put("HTTP_ALIAS_BASE_PATH", ctx.aliasBasePath);
			
			System.out.println("📁 Passing ALIAS_BASE_PATH to PHP-FPM: " + ctx.aliasBasePath);
		}

		// x-Dynamic-Host Header
		String dynamicHost = request.getHeader("X-Dynamic-Host");
		if (dynamicHost != null && !dynamicHost.isEmpty()) {
			params.put("HTTP_X_DYNAMIC_HOST", dynamicHost);
			params.put("HTTP_X_FORWARDED_HOST", dynamicHost);
		}

		// Copy HTTP headers
		Enumeration<String> headerNames = request.getHeaderNames();
		// Copied after the fixed entries, so a header whose HTTP_ name matches an earlier key
		// replaces it; the Proxy header is skipped, so no HTTP_PROXY entry is sent, and only the
		// first value of a repeated header is kept.
		while (headerNames.hasMoreElements()) {
			String header = headerNames.nextElement();
			String value = request.getHeader(header);
			if (header.equalsIgnoreCase("Proxy")) continue;
			// For example "Accept-Language" becomes "HTTP_ACCEPT_LANGUAGE".
			String envName = "HTTP_" + header.toUpperCase().replace("-", "_");
			params.put(envName, value);
		}

		// POST parameters handling
		if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())) {
			String contentType = request.getContentType();
			if (contentType != null) {
				// Extract main content type without boundary
				int semicolon = contentType.indexOf(';');
				if (semicolon > 0) {
					contentType = contentType.substring(0, semicolon);
				}
				params.put("CONTENT_TYPE", contentType);
			}

			// getContentLength returns -1 when the length is unknown, so the raw header is tried
			// before leaving CONTENT_LENGTH unset.
			int contentLength = request.getContentLength();
			if (contentLength > 0) {
				params.put("CONTENT_LENGTH", String.valueOf(contentLength));
			} else {
				// Try to read Content-Length header directly if getContentLength returns -1
				String contentLengthHeader = request.getHeader("Content-Length");
				if (contentLengthHeader != null) {
					params.put("CONTENT_LENGTH", contentLengthHeader);
				}
			}
		}


		System.out.println("FastCGI - SCRIPT_NAME: " + scriptName + ", PATH_INFO: " + (pathInfo != null ? pathInfo : "(null)") + ", SCRIPT_FILENAME: " + scriptFile.getAbsolutePath());

		// The try-with-resources block keeps the FastCGI client open until the reply has been read
		// to EOF.
		try (FCGIClient fcgiclient = new FCGIClient(phpFpmHost, phpFpmPort)) {
			InputStream phpOutput = fcgiclient.request(params, request.getInputStream());

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int bytesRead;
			while ((bytesRead = phpOutput.read(data)) != -1) {
				buffer.write(data, 0, bytesRead);
			}

			// ISO-8859-1 maps every byte to one char and back, so the body bytes survive this
			// string round trip unchanged whatever their real encoding.
			String responseString = buffer.toString(StandardCharsets.ISO_8859_1.name());

			// get the originalHost
			String originalHost = request.getServerName();
			// The client-facing host is X-Dynamic-Host when present, else the server name the
			// request arrived on.
			String xDynamicHost = request.getHeader("X-Dynamic-Host");
			if (xDynamicHost != null && !xDynamicHost.isEmpty()) {
				originalHost = xDynamicHost;
			}

			// make full Url with protocol
			String protocol = request.isSecure() ? "https" : "http";
			String baseUrl = protocol + "://" + originalHost;

			// add port, when its non standard
			int originalPort = request.getServerPort();
			if (originalPort != 80 && originalPort != 443 && (xDynamicHost == null || xDynamicHost.isEmpty())) {
				baseUrl += ":" + originalPort;
			}

			// The header block ends at whichever blank line comes first, CRLF or bare LF; with
			// neither, the whole output is treated as headers.
			int headerEnd = responseString.indexOf("\r\n\r\n");
			int lfEnd = responseString.indexOf("\n\n");
			if (lfEnd >= 0 && (headerEnd < 0 || lfEnd < headerEnd)) {
				headerEnd = lfEnd;
			}
			if (headerEnd < 0) {
				headerEnd = responseString.length();
			}
			String headerPart = responseString.substring(0, headerEnd);
			if (headerPart.contains("Location: http://") || headerPart.contains("Location: https://")) {
				responseString = headerPart.replaceAll("Location: https?://[^/]+", Matcher.quoteReplacement("Location: " + baseUrl)) + responseString.substring(headerEnd);
				logger.debug("Rewrote redirect to: {}", baseUrl);
			}

			PhpResponseParser.parseAndWriteResponse(new ByteArrayInputStream(responseString.getBytes(StandardCharsets.ISO_8859_1)), response, ctx);

		}
	}


	// ============ PHP-CGI Execution ============
	private void executeWithPhpCgi(File scriptFile, HttpServletRequest request, HttpServletResponse response, ServletHelper.AccessContext ctx) throws IOException {
		System.out.println("PHP-CGI executing: " + scriptFile.getAbsolutePath());

		String phpCgiBinary = phpCgiPath;
		// "/usr/bin/php" becomes "/usr/bin/php-cgi"; on Windows only a "php.exe" substring is
		// renamed, so any other name is left unchanged.
		if (!phpCgiBinary.endsWith("-cgi") && !phpCgiBinary.endsWith("-cgi.exe")) {
			if (isWindows) {
				phpCgiBinary = phpCgiBinary.replace("php.exe", "php-cgi.exe");
			} else {
				phpCgiBinary = phpCgiBinary + "-cgi";
			}
		}

		ProcessBuilder processBuilder = new ProcessBuilder(phpCgiBinary);

		// Setup environment
		Map<String, String> env = processBuilder.environment();
		env.put("GATEWAY_INTERFACE", "CGI/1.1");
		env.put("SERVER_PROTOCOL", "HTTP/1.1");
		env.put("REQUEST_METHOD", request.getMethod());
		env.put("REQUEST_URI", request.getRequestURI());
		env.put("SCRIPT_FILENAME", scriptFile.getAbsolutePath());
		env.put("SCRIPT_NAME", request.getAttribute("phpScriptName") != null ? (String) request.getAttribute("phpScriptName") : request.getRequestURI());
		// Unlike the FPM path, DOCUMENT_ROOT here is the script's own directory.
		env.put("DOCUMENT_ROOT", scriptFile.getParentFile().getAbsolutePath());
		env.put("QUERY_STRING", request.getQueryString() != null ? request.getQueryString() : "");
		env.put("REMOTE_ADDR", request.getRemoteAddr());
		env.put("REMOTE_PORT", String.valueOf(request.getRemotePort()));
		env.put("SERVER_NAME", request.getServerName());
		env.put("SERVER_PORT", String.valueOf(request.getServerPort()));
		env.put("SERVER_SOFTWARE", "Anne/1.0 (CGI)");

		// Add x-dynamic-host Header if present
		String dynamicHost = request.getHeader("X-Dynamic-Host");
		if (dynamicHost != null && !dynamicHost.isEmpty()) {
			env.put("HTTP_X_DYNAMIC_HOST", dynamicHost);
			env.put("HTTP_X_FORWARDED_HOST", dynamicHost);
		}

		// Set Anne-specific environment variables
		String anneBasePath = ANTORUS.getAnneNetworkDir(ServletHelper.bDOINGDEV);
		env.put("ANNE_BASE_PATH", anneBasePath);
		env.put("ANNE_ROOT_URI", ServletHelper.root_uri != null ? ServletHelper.root_uri : "");

		// ===== ALIAS-AWARE ADDITION =====
		if (ctx.aliasBasePath != null && !ctx.aliasBasePath.isEmpty()) {
			// Add ALIAS_BASE_PATH parameter
			env.put("ALIAS_BASE_PATH", ctx.aliasBasePath);
			
			env.put("HTTP_ALIAS_BASE_PATH", ctx.aliasBasePath);
			
			System.out.println("Passing ALIAS_BASE_PATH to PHP-CGI: " + ctx.aliasBasePath);
		}

		// Add all HTTP headers
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String header = headerNames.nextElement();
			String value = request.getHeader(header);
			if (header.equalsIgnoreCase("Proxy")) continue;
			String envName = "HTTP_" + header.toUpperCase().replace("-", "_");
			env.put(envName, value);
		}

		// Handle POST data
		byte[] postData = null;
		// Only POST bodies are read, fully into memory before the process starts; CONTENT_LENGTH
		// is the real byte count, and CONTENT_TYPE keeps any boundary parameter.
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			postData = request.getInputStream().readAllBytes();
			env.put("CONTENT_LENGTH", String.valueOf(postData.length));
			String contentType = request.getContentType();
			if (contentType != null) {
				env.put("CONTENT_TYPE", contentType);
			}
		}

		// Start process
		processBuilder.redirectErrorStream(true);

		try {
			Process process = processBuilder.start();

			// Write POST data if present
			if (postData != null && postData.length > 0) {
				// Closing stdin after the write lets php-cgi see end of input for the body.
				try (OutputStream stdin = process.getOutputStream()) {
					stdin.write(postData);
					stdin.flush();
				}
			}

			// Read stdout
			ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
			// stdout is read to EOF before waitFor, so the child cannot block on a full pipe while
			// this thread waits.
			try (InputStream stdout = process.getInputStream()) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = stdout.read(buffer)) != -1) {
					outputBuffer.write(buffer, 0, bytesRead);
				}
			}

			// Wait for process to complete
			int exitCode = process.waitFor();
			// A non-zero exit is only logged; whatever output was produced is still sent.
			if (exitCode != 0) {
				System.out.println("PHP-CGI exited with code: " + exitCode);
			}


			String output = outputBuffer.toString(StandardCharsets.ISO_8859_1.name());
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(output.getBytes(StandardCharsets.ISO_8859_1));
			
			PhpResponseParser.parseAndWriteResponse(inputStream, response, ctx);

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PHP process interrupted");
		}
	}

	// ============ PHP Fallback Execution (php binary) ============
	private void executeWithPhpFallback(File scriptFile, HttpServletRequest request, HttpServletResponse response, ServletHelper.AccessContext ctx) throws IOException {
		System.out.println("PHP Fallback executing: " + scriptFile.getAbsolutePath());

		ProcessBuilder processBuilder = new ProcessBuilder(phpPath, scriptFile.getAbsolutePath());

		// Setup minimal environment
		Map<String, String> env = processBuilder.environment();
		env.put("REQUEST_METHOD", request.getMethod());
		env.put("QUERY_STRING", request.getQueryString() != null ? request.getQueryString() : "");
		env.put("REMOTE_ADDR", request.getRemoteAddr());

		// Add x-dynamic-host Header if present
		String dynamicHost = request.getHeader("X-Dynamic-Host");
		if (dynamicHost != null && !dynamicHost.isEmpty()) {
			env.put("HTTP_X_DYNAMIC_HOST", dynamicHost);
			env.put("HTTP_X_FORWARDED_HOST", dynamicHost);
		}

		String anneBasePath = ANTORUS.getAnneNetworkDir(ServletHelper.bDOINGDEV);
		env.put("ANNE_BASE_PATH", anneBasePath);
		env.put("ANNE_ROOT_URI", ServletHelper.root_uri != null ? ServletHelper.root_uri : "");

		processBuilder.redirectErrorStream(true);

		try {
			Process process = processBuilder.start();

			// Read stdout
			ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
			try (InputStream stdout = process.getInputStream()) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = stdout.read(buffer)) != -1) {
					outputBuffer.write(buffer, 0, bytesRead);
				}
			}

			int exitCode = process.waitFor();


			// Inject meta tags into HTML response
			String output = outputBuffer.toString(StandardCharsets.UTF_8.name());
			String finalOutput = ServletHelper.injectMetaTags(output, ctx);
			
			// Set content type and write response
			response.setContentType("text/html");
			response.getWriter().write(finalOutput);
			response.getWriter().flush();
			
			// The exit code is checked only after the response has been written, so a failing
			// script still sends its output.
			if (exitCode != 0) {
				System.out.println("PHP fallback exited with code: " + exitCode);
			}

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PHP execution interrupted");
		}
	}


}
