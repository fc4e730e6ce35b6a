/*
 * Servlet filter that rejects requests from client addresses held in a shared, expiring block
 * list. Static blockIP stores an expiry time per address in a ConcurrentHashMap. doFilter checks
 * each request's remote address and answers 403 with a JSON body while the entry is live, and
 * isIPBlocked drops entries lazily once expired. Duration and on/off settings are static, so init
 * on any instance changes them for all, and destroy empties the map.
 */
package anne.http;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * IP blocking filter.
 * Rejects requests from IPs that were blocked via blockIP until the block expires.
 */
public class IPBlockFilter implements Filter {

    // In-memory storage for blocked IPs with expiry times
    private static final Map<String, Long> blockedIPs = new ConcurrentHashMap<>();

    // Configuration
    private static int blockDurationMinutes = 60; // Default 1 hour
    private static boolean enabled = true; // Overridable via the "enabled" init parameter


    /**
     * parseInt throws NumberFormatException on non-numeric text, which fails init. parseBoolean
     * yields false for anything but true in any case, so a misspelled value turns blocking off.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {


        String blockDurationParam = filterConfig.getInitParameter("blockDurationMinutes");
        if (blockDurationParam != null) {
            blockDurationMinutes = Integer.parseInt(blockDurationParam);
        }

        String enabledParam = filterConfig.getInitParameter("enabled");
        if (enabledParam != null) {
            enabled = Boolean.parseBoolean(enabledParam);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // When disabled, every request passes, yet blockIP still records entries, which take
        // effect if a later init sets enabled back to true.
        if (!enabled) {
            chain.doFilter(request, response);
            return;
        }

        // The cast assumes an HTTP container; any other response type throws ClassCastException
        // here.
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String clientIP = request.getRemoteAddr();

        // Check if IP is blocked
        if (isIPBlocked(clientIP)) {
            // The body is {"network_error":"yes","status":"bad"}. Returning without chain.doFilter
            // keeps the request from reaching any later filter or servlet.
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            httpResponse.setContentType("application/json");
            JsonObject jo = new JsonObject();
            jo.addProperty("network_error", "yes");
            jo.addProperty(APIRFS.STATUS_RESPONSE, "bad");
            response.getWriter().write(jo.toString());
            return;
        }

        // Request is not blocked, continue processing
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        // Clear all entries on shutdown
        blockedIPs.clear();
    }

    /**
     * Check if IP is currently blocked
     */
    private boolean isIPBlocked(String ip) {
        // The comparison is strict: an entry expiring at time T still blocks a request at exactly
        // T and is cleared at T+1.
        Long expiryTime = blockedIPs.get(ip);
        if (expiryTime == null) {
            return false;
        }

        // Check if block has expired
        if (System.currentTimeMillis() > expiryTime) {
            // Block expired, remove from map
            blockedIPs.remove(ip, expiryTime);
            return false;
        }

        return true;
    }

    /**
     * Block an IP for the configured duration
     */
    public static void blockIP(String ip) {
        // With the default 60 minutes, the expiry is now + 3,600,000 ms. The 60L makes the product
        // long, so large durations cannot overflow int. Blocking an address again replaces its old
        // expiry.
        long expiryTime = System.currentTimeMillis() + (blockDurationMinutes * 60L * 1000);
        blockedIPs.put(ip, expiryTime);

        // Log the blocking for monitoring
        System.out.println("IP blocked: " + ip + " for " + blockDurationMinutes + " minutes");
    }

    /**
     * Block an IP for a custom duration
     */
    public static void blockIP(String ip, int durationMinutes) {
        // A duration of zero or less sets an expiry at or before now, so the entry is cleared by
        // the first check after that millisecond.
        long expiryTime = System.currentTimeMillis() + (durationMinutes * 60L * 1000);
        blockedIPs.put(ip, expiryTime);

        System.out.println("IP blocked: " + ip + " for " + durationMinutes + " minutes");
    }

    /**
     * Manually unblock an IP
     */
    public static void unblockIP(String ip) {
        // Removing an address that was never blocked changes nothing, but the message still
        // prints.
        blockedIPs.remove(ip);
        System.out.println("IP unblocked: " + ip);
    }

    /**
     * Check if an IP has a block entry
     */
    public static boolean isIPBlockedStatic(String ip) {
        // Does not check expiry
        return blockedIPs.containsKey(ip);
    }

}
