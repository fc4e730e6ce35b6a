/*
 * Decides whether a request came straight from this machine. Either an access-type or an
 * X-Proxy-Base-Path header makes it non-local, even from a loopback address. Otherwise the remote
 * address must be one of the IPv4 or IPv6 loopback literals.
 */
package anne.http.localhost_only;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class LOCALHOSTONLY {

    public static ArrayList<String> nonces_used = new ArrayList<>();

    public static boolean isLocalRequest(HttpServletRequest req) {   
        String remoteAddr = req.getRemoteAddr();
        String accessType = req.getHeader("access-type");
        String proxyBasePath = req.getHeader("X-Proxy-Base-Path");
        if (accessType == null && proxyBasePath == null) {
            return "127.0.0.1".equals(remoteAddr) ||
                "[0:0:0:0:0:0:0:1]".equals(remoteAddr) ||
                "0:0:0:0:0:0:0:1".equals(remoteAddr) ||
                "::1".equals(remoteAddr);
        } else {
            return false;
        }
    }


}
