package anne.external_data;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple servlet that forwards root path requests to the configured welcome file.
 * Falls back to index.php (when PHP is possible), index.html or index.htm if no
 * usable welcome file is configured.
 * 
 * Supports: .html, .htm, .php files
 * 
 * Path: "/" → forwards to welcome file
 * Path: anything else → 404
 */
public class WelcomeServlet extends HttpServlet {
    
    private static final Logger logger = LoggerFactory.getLogger(WelcomeServlet.class);
    
    private final String resourceBase;
    private final String configuredStartPage;
    private String resolvedWelcomeFile = null;
    private boolean isPhp = false;
    private boolean phpIsPossible = false;
    
    /**
     * Create servlet with configured start page path.
     * 
     * @param resourceBase The web application resource base path
     * @param configuredStartPage The configured start page (e.g., "index.html", "index.php", or null for default)
     * @param phpPsbl Whether index.php may be used as a fallback
     */
    public WelcomeServlet(String resourceBase, String configuredStartPage, Boolean phpPsbl) {
        this.resourceBase = resourceBase;
        this.configuredStartPage = configuredStartPage;
        this.phpIsPossible = phpPsbl;
        resolveWelcomeFile();
    }
    
    /**
     * Resolve the welcome file to use.
     * Priority: configured start page > index.php (if PHP is possible) > index.html > index.htm
     */
    private void resolveWelcomeFile() {
        // First, check if a specific page is configured
        if (configuredStartPage != null && !configuredStartPage.isEmpty()) {
            File startPageFile = new File(resourceBase, configuredStartPage);
            if (startPageFile.exists() && startPageFile.isFile()) {
                resolvedWelcomeFile = configuredStartPage;
                isPhp = configuredStartPage.endsWith(".php");
                logger.info("Welcome servlet using configured start page: {} (PHP: {})", resolvedWelcomeFile, isPhp);
                return;
            } else {
                logger.warn("Configured start page '{}' not found in {}", configuredStartPage, resourceBase);
            }
        }
        
        // Check for index.php
        if(this.phpIsPossible) {
            File indexPhp = new File(resourceBase, "index.php");
            if (indexPhp.exists() && indexPhp.isFile()) {
                resolvedWelcomeFile = "index.php";
                isPhp = true;
                logger.info("Welcome servlet using index.php");
                return;
            }
        }
        
        // Check for index.html
        File indexHtml = new File(resourceBase, "index.html");
        if (indexHtml.exists() && indexHtml.isFile()) {
            resolvedWelcomeFile = "index.html";
            isPhp = false;
            logger.info("Welcome servlet using index.html");
            return;
        }
        
        // Check for index.htm
        File indexHtm = new File(resourceBase, "index.htm");
        if (indexHtm.exists() && indexHtm.isFile()) {
            resolvedWelcomeFile = "index.htm";
            isPhp = false;
            logger.info("Welcome servlet using index.htm");
            return;
        }
        
        // No welcome file found
        resolvedWelcomeFile = null;
        logger.warn("No welcome file found in {}", resourceBase);
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
        String uri = request.getRequestURI();
        
        // Only respond to root path
        if (!uri.equals("/") && !uri.isEmpty()) {
            // This servlet only handles root path
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Welcome servlet only handles root path");
            return;
        }
        
        if (resolvedWelcomeFile == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, 
                "No welcome page found. Please create index.html, index.php, or configure node.welcome_page");
            return;
        }
        
        String forwardPath = "/" + resolvedWelcomeFile;
        logger.debug("Welcome servlet forwarding root request to: {}", forwardPath);
        
        // Both PHP and static files are forwarded to the welcome file path
        if (isPhp) {
            request.getRequestDispatcher(forwardPath).forward(request, response);
        } else {
            request.getRequestDispatcher(forwardPath).forward(request, response);
        }
    }
}
