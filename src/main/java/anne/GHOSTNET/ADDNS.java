/*
 * Holds the static routing tables a web front end checks to decide how to serve a request. Folder
 * aliases map the first URI segment to a directory, virtual domains map a host to a path, and DDNS
 * entries map a host name to an onion address. Config aliases come from setFolderAliases and
 * always take precedence over runtime ones added by addRAMAlias; getAlias resolves a URI against
 * both. For onion-mapped hosts, startADDNS_passThru forwards the whole HTTP request over the local
 * Tor SOCKS port and streams the reply back. All state lives in static HashMaps that the setters
 * replace wholesale.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.net.CategoryLoggerManager;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.tor.TorHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ADDNS {
	public static final CategoryLoggerManager.CategoryLogger addnsLogger = NetworkParametersAnneBase.getADDNSLogger();

	/* -----------------------------------------------------------------
	   FOLDER ALIASES MODULE
	   Mappings: URL Prefix ("docs") -> System Path ("C:\My Docs")
	   Supports in-RAM runtime additions
	   ----------------------------------------------------------------- */

	/**
	 * Alias-maps folder aliases
	 * e.g. {"/docs":"C:\\anne\\docs", "/scratch":"/tmp"}
	 */
	private static HashMap<String, String> alias_map = null;
	// in-ram aliases added at runtime
	private static HashMap<String, String> alias_map_dynamic = null;

	/**
	 * Adds an in-RAM alias.
	 * The path must be an existing directory and the alias must not be owned by config aliases.
	 */
	public static Boolean addRAMAlias(String alias, String fpath) {
		// Both maps are created lazily here, so the ownership check and put below work even before
		// setFolderAliases has run; setFolderAliases(null) can later set alias_map back to null.
		if(alias_map == null) {
			alias_map = new HashMap<String, String>();
		}
		if(alias_map_dynamic == null) {
			alias_map_dynamic = new HashMap<String, String>();
		}
		if(alias == null || alias.isEmpty() || fpath == null || fpath.isEmpty()) {
			return false;
		}

		// Keys are stored trimmed and stripped of leading and trailing slashes, so "/docs/" and
		// "docs" are the same alias; an alias made only of slashes normalizes to "" and is
		// refused.
		final String key = normalizeAliasKey(alias);
		if (key == null || key.isEmpty()) {
			return false;
		}

		// A runtime alias cannot shadow a config alias. A later setFolderAliases may still add a
		// key that already exists in the dynamic map, and from then on getAlias returns the config
		// entry.
		if (alias_map.containsKey(key)) {
			addnsLogger.warn("addRAMAlias refused: '{}' is owned by config aliases", key);
			return false;
		}

		// The directory test runs only once, when the alias is added, and the raw fpath is stored
		// as given. Adding the same key again replaces the earlier path.
		File dir = new File(fpath);
		if (!dir.isDirectory()) {
			addnsLogger.warn("addRAMAlias refused: path '{}' is not a directory", fpath);
			return false;
		}

		alias_map_dynamic.put(key, fpath);
		addnsLogger.info("addRAMAlias: '{}' -> '{}'", key, fpath);
		return true;
	}

	/**
	 * Initialize static aliases from configuration
	 */
	public static void setFolderAliases(HashMap<String, String> fa) {
		// null clears only the config aliases; runtime aliases in alias_map_dynamic are kept.
		if(fa == null) {
			alias_map = null;
			return;
		}

		// The config map is rebuilt and swapped in as a whole rather than merged. Unlike
		// addRAMAlias, the values are not checked to be directories.
		HashMap<String, String> normalized = new HashMap<String, String>(fa.size());
		for (Map.Entry<String, String> e : fa.entrySet()) {
			final String key = normalizeAliasKey(e.getKey());
			if (key == null || key.isEmpty()) {
				continue;
			}
			// When two raw keys normalize to the same key, for example "/docs" and "docs/", the
			// one iterated last wins, and HashMap iteration order decides which one that is.
			if (normalized.containsKey(key)) {
				addnsLogger.warn("Duplicate alias key after normalization: {}", key);
			}
			normalized.put(key, e.getValue());
		}
		alias_map = normalized;
	}

	public static Boolean hasAliasMaps() {
		boolean hasStatic = alias_map != null && !alias_map.isEmpty();
		boolean hasDynamic = alias_map_dynamic != null && !alias_map_dynamic.isEmpty();
		return hasStatic || hasDynamic;
	}

	/**
	 * Trims whitespace, then strips slashes from both ends, for example "  /docs/ " becomes
	 * "docs". Inner slashes are kept, so "a/b/" becomes "a/b", while getAlias looks up only a
	 * single segment.
	 */
	private static String normalizeAliasKey(String alias) {
		if (alias == null) {
			return null;
		}
		String k = alias.trim();
		while (k.startsWith("/")) {
			k = k.substring(1);
		}
		while (k.endsWith("/")) {
			k = k.substring(0, k.length() - 1);
		}
		return k;
	}

	/**
	 * Resolve requestURI like "/docs/uploads/file.txt" to an alias entry.
	 */
	public static Map.Entry<String, String> getAlias(String requestURI) {
		// Only one leading slash is removed, and the lookup key is the text before the next slash.
		// For example, "/docs/uploads/file.txt" gives uri "docs/uploads/file.txt", slash 4 and
		// prefix "docs". "//docs" gives an empty prefix and returns null. The rest of the path is
		// left to the caller.
		if (requestURI == null || requestURI.isEmpty()) {
			return null;
		}
		String uri = requestURI.startsWith("/") ? requestURI.substring(1) : requestURI;
		if (uri.isEmpty()) {
			return null;
		}
		int slash = uri.indexOf('/');
		String prefixPath = slash >= 0 ? uri.substring(0, slash) : uri;
		if (prefixPath.isEmpty()) {
			return null;
		}

		// Config aliases are checked first, so they win over a runtime alias with the same key.
		if (alias_map != null) {
			String base = alias_map.get(prefixPath);
			if (base != null) {
				return new java.util.AbstractMap.SimpleEntry<String, String>(prefixPath, base);
			}
		}
		if (alias_map_dynamic != null) {
			String base = alias_map_dynamic.get(prefixPath);
			if (base != null) {
				return new java.util.AbstractMap.SimpleEntry<String, String>(prefixPath, base);
			}
		}
		return null;
	}

	/**
	 * Each entry is tagged "config" or "dynamic" by the map it came from. The "folder_aliases" key
	 * is added only when at least one alias exists.
	 */
	public static void insertAliasMap(JsonObject jObj) {
		JsonArray arr = new JsonArray();
		if (alias_map != null) {
			for (Map.Entry<String, String> e : alias_map.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("alias", e.getKey());
				o.addProperty("path", e.getValue());
				o.addProperty("source", "config");
				arr.add(o);
			}
		}
		if (alias_map_dynamic != null) {
			for (Map.Entry<String, String> e : alias_map_dynamic.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("alias", e.getKey());
				o.addProperty("path", e.getValue());
				o.addProperty("source", "dynamic");
				arr.add(o);
			}
		}
		if (arr.size() > 0) {
			jObj.add("folder_aliases", arr);
		}
	}
	/* ----------------------------------------------------------------- */


	/* -----------------------------------------------------------------
	   DOMAINS MODULE (Vhosts)
	   Mappings: Domain -> System Path
	   ----------------------------------------------------------------- */
	private static HashMap<String, String> domains;

	/**
	 * Returns the live map, so a caller's changes affect getPathForDomain and the other lookups.
	 */
	public static HashMap<String, String> getDOMAINSMAP() {
		return domains;
	}


	/**
	 * Return array of registered virtual domains.
	 */
	public static JsonArray getDomainsJA() {
		// Emits only the domain keys, in HashMap iteration order; the result is empty, not null,
		// when no domains are set.
		JsonArray domainsJA = new JsonArray();
		if (domains != null) {
			for (Map.Entry<String, String> entry : domains.entrySet()) {
				domainsJA.add(entry.getKey());
			}
		}
		return domainsJA;
	}
	/**
	 * Adds the domain -> path entries to jObj under "domains", if any exist.
	 */
	public static void insertDomainsMap(JsonObject jObj) {
		if(domains != null && domains.size() > 0) {
			JsonArray domainsARR = new JsonArray();
			for (Map.Entry<String, String> entry : domains.entrySet()) {
				JsonObject dobj = new JsonObject();
				dobj.addProperty("domain", entry.getKey());
				dobj.addProperty("path", entry.getValue());
				domainsARR.add(dobj);
			}
			jObj.add("domains", domainsARR);
		}
	}

	/**
	 * Exact, case-sensitive lookup on the string given, with no port stripping, so "host:8080" and
	 * "host" are different keys.
	 */
	public static String getPathForDomain(String hostDomain) {
		return domains != null ? domains.get(hostDomain) : null;
	}

	public static void debugDomains() {
		if (domains != null && !domains.isEmpty()) {
			System.out.println("=== DOMAINS MAP (" + domains.size() + " entries) ===");
			for (Map.Entry<String, String> entry : domains.entrySet()) {
				System.out.println("  " + entry.getKey() + " -> " + entry.getValue());
			}
			System.out.println("=== END DOMAINS MAP ===");
		} else {
			System.out.println("=== DOMAINS MAP: empty or null ===");
		}
	}

	public static Boolean hasDomains() {
		return (domains != null && !domains.isEmpty());
	}

	/**
	 * Keeps the caller's map reference; a null argument disables domains, since every reader
	 * checks for null.
	 */
	public static void setDomains(HashMap<String, String> d) {
		domains = d;
	}
	/* ----------------------------------------------------------------- */

	/* -----------------------------------------------------------------
	   DOMAIN NAMES (Tor onions) MODULE

	   Maps requested host names to target onion addresses.
	   Requests for a mapped host are passed through to the onion over Tor.
	   ----------------------------------------------------------------- */

	private static HashMap<String, String> _ddnsmap = null;
	public static HashMap<String, String> getDDNSMAP() {
		return _ddnsmap;
	}
	public static Boolean bUSEHTTPS = false;
	public static void setProtocol(Boolean enableSSL) {bUSEHTTPS = enableSSL;}

	private static HashMap<String, String> _onions = new HashMap<>();

	/**
	 * Both maps are installed together; getDDNS reads addresses from onions, keyed by the
	 * requested alias.
	 */
	public static void setDDNS(HashMap<String, String> ddnsmap, HashMap<String, String> onions) {
		_ddnsmap = ddnsmap;
		_onions = onions;
	}

	/**
	 * True when both maps are non-null, even if they are empty.
	 */
	public static Boolean hasDDNSMAPs() {
		if(_ddnsmap != null) {
			if(_onions == null) { return false; }
			return true;
		}
		return false;
	}

	/**
	 * Returns the onion address stored under the alias in _onions. It returns null when setDDNS
	 * has not supplied a ddnsmap or when the alias has no entry.
	 */
	public static String getDDNS(String alias) {
		if(_ddnsmap == null) { return null; }

		return _onions.get(alias);
	}

	/**
	 * Only the host part of desired_host is kept, for example "site.local:8080" becomes
	 * "site.local". It is echoed in X-Dynamic-Host on both the request and the response.
	 */
	public static void startADDNS_passThru(HttpServletRequest request, HttpServletResponse response, 
			String desired_host, String targetOnion) throws IOException {
		{
			// Cleaning the desired_host (dropping any port)
			desired_host = desired_host != null ? desired_host.split(":")[0] : desired_host;

			// Cleaning the onion address (removing protocol prefixes)
			String cleanOnionWithPort = targetOnion;
			if (cleanOnionWithPort.startsWith("http://")) {
				cleanOnionWithPort = cleanOnionWithPort.substring(7);
			}
			if (cleanOnionWithPort.startsWith("https://")) {
				cleanOnionWithPort = cleanOnionWithPort.substring(8);
			}

			int portSep = cleanOnionWithPort.lastIndexOf(':');
			String onionSolo = portSep >= 0 ? cleanOnionWithPort.substring(0, portSep) : cleanOnionWithPort;

			// Determining port (default ANNE.DEFAULT_WEB_PORT for onion-to-onion)
			int targetPort = portSep >= 0 ? Integer.parseInt(cleanOnionWithPort.substring(portSep + 1)) : ANNE.DEFAULT_WEB_PORT;

			// creating the final path (preserving the query string)
			String path = request.getRequestURI();
			// The query string is appended to the request URI so the target receives the same path
			// and parameters.
			String queryString = request.getQueryString();
			if (queryString != null && !queryString.isEmpty()) {
				path = path + "?" + queryString;
			}

			boolean isOnion = onionSolo.endsWith(".onion");
			addnsLogger.info("Proxying request to: {}:{}{} (onion: {})", onionSolo, targetPort, path, isOnion);

			try {
				// A target that does not end in ".onion" is answered with a 502, and nothing is
				// sent out.
				if (!isOnion) {
					response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "ADDNS requires mapped DDNS variable with target onion.");
					return;
				}

				// Establish SOCKS connection through Tor
				Proxy torProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", TorHelper.TOR_SOCKS_PORT));

				// Always use HTTP for onion targets
				String targetUrl = "http://" + onionSolo + ":" + targetPort + path;
				// The URL always uses http and the mapped port (ANNE.DEFAULT_WEB_PORT if none),
				// whatever scheme or port the client used; the connection goes through the SOCKS proxy.
				URL url = new URL(targetUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection(torProxy);

				// Forward method
				conn.setRequestMethod(request.getMethod());
				// 20-second connect and read limits. A stalled onion then surfaces as an
				// exception, which the catch below turns into an error status.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);

				// Forward headers (except Host, Connection and Content-Length)
				Enumeration<String> headerNames = request.getHeaderNames();
				while (headerNames.hasMoreElements()) {
					String headerName = headerNames.nextElement();
					// Host is dropped because the target URL supplies its own host, and
					// Content-Length because HttpURLConnection sets its own for the streamed body.
					// setRequestProperty replaces any earlier value, and getHeader returns only
					// the first value of a header.
					if (!headerName.equalsIgnoreCase("Host") && 
							!headerName.equalsIgnoreCase("Connection") &&
							!headerName.equalsIgnoreCase("Content-Length")) {
						String headerValue = request.getHeader(headerName);
						conn.setRequestProperty(headerName, headerValue);
					}
				}

				// Custom headers for ANNE/ADDNS
				conn.setRequestProperty("X-FORWARDED-NID", Peers.getMyNidlongstr());
				// Reports whether the client reached this node over TLS, not how the onion hop is
				// made.
				conn.setRequestProperty("X-Forwarded-Proto", request.isSecure() ? "https" : "http");
				conn.setRequestProperty("X-Proxy-Via", "ADDNS");
				conn.setRequestProperty("X-Dynamic-Host", desired_host);

				// Handle body for POST/PUT
				if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())) {
					// Only POST and PUT bodies are copied upstream; bodies on other methods are
					// not read. setDoOutput must be set before getOutputStream.
					conn.setDoOutput(true);
					try (OutputStream os = conn.getOutputStream()) {
						request.getInputStream().transferTo(os);
					}
				}

				// Forward response status
				int statusCode = conn.getResponseCode();
				response.setStatus(statusCode);

				// Forward response headers (handling multiple values)
				conn.getHeaderFields().forEach((key, values) -> {
					// The null key is the HTTP status line, which is skipped. Transfer-Encoding
					// and Connection are also skipped because the servlet container frames its own
					// response.
					if (key != null && !"Transfer-Encoding".equalsIgnoreCase(key) && !"Connection".equalsIgnoreCase(key)) {
						for (String value : values) {
							response.addHeader(key, value);
						}
					}
				});

				// Add final ADDNS branding/CORS headers
				response.setHeader("X-Dynamic-Host", desired_host);
				response.setHeader("X-Proxy-Via", "ADDNS");
				response.setHeader("Access-Control-Expose-Headers", "X-Proxy-Via, X-Dynamic-Host");

				// Stream data back
				InputStream is = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
				if (is != null) {
					try (InputStream in = is; OutputStream os = response.getOutputStream()) {
						// Copies in 64 KiB chunks and flushes each one, so the client gets data as
						// it arrives from the onion.
						byte[] buffer = new byte[65536];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1) {
							os.write(buffer, 0, bytesRead);
							os.flush();
						}
					}
				}
				addnsLogger.info("Successfully proxied to onion: {}", onionSolo);
			} catch (Exception e) {
				addnsLogger.error("Error proxying to {}: {}", onionSolo, e.getMessage());
				// Once headers or body have been sent, sendError can no longer be used, so the
				// failure is only logged. Otherwise, messages containing "host unreachable" or
				// "SOCKS" map to 502 and anything else to 500.
				if (!response.isCommitted()) {
					if (e.getMessage() != null && (e.getMessage().contains("host unreachable") || e.getMessage().contains("SOCKS"))) {
						response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Target onion service unreachable: " + onionSolo);
					} else {
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error contacting target: " + e.getMessage());
					}
				}
			}
		}
	}
}
