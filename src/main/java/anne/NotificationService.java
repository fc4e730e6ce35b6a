/*
 * Shows desktop notifications either by launching platform notifier programs as child processes or
 * through Java's AWT system tray. Each show method tries a chain of mechanisms in order. It
 * returns true at the first one that reports success or merely launches, and false when all fail
 * or any exception is thrown. Text is escaped for the target shell before being spliced into
 * scripts or command strings. The AWT path keeps one tray icon in static fields, created lazily on
 * first use and reused afterwards; picking the platform method is left to callers.
 */
package anne;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-platform notification service.
 * Handles notifications on Linux, Mac OS X, and Windows.
 * 
 * Supports:
 * - Linux: notify-send, zenity, kdialog
 * - Mac OS X: osascript notifications
 * - Windows: Windows Toast notifications, system tray and msg
 * 
 * Falls back to console logging if the system tray notification fails.
 */
public class NotificationService {
    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);
    
    // Cached system tray components
    private static TrayIcon cachedTrayIcon = null;
    /**
     * Held together with cachedTrayIcon, so that initializeSystemTray runs only while no icon
     * exists; both are written only there.
     */
    private static SystemTray tray = null;

    /**
     * Show Linux desktop notification with multiple fallback methods
     */
    public static boolean showLinuxNotification(String title, String message, String urgency) {
        // Any exception from starting or waiting on a process ends the whole chain with false, so
        // later fallbacks are not tried.
        try {
            // Try notify-send first
            if (checkCommand("notify-send")) {
                // Check for a D-Bus session
                String dbusSession = System.getenv("DBUS_SESSION_BUS_ADDRESS");
                // notify-send is used only when a D-Bus session address is set or dbus-launch is
                // found; otherwise control falls to zenity even though notify-send exists.
                if (dbusSession != null || checkCommand("dbus-launch")) {
                    ProcessBuilder pb = new ProcessBuilder(
                        "notify-send", 
                        "-u", urgency,
                        "-t", "10000", // 10 second timeout
                        "--icon=info",
                        title, 
                        message
                    );
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    // The child gets two seconds; a timeout or a nonzero exit falls through to
                    // zenity rather than returning false.
                    boolean finished = process.waitFor(2, TimeUnit.SECONDS);
                    if (finished && process.exitValue() == 0) {
                        logger.info("Linux notification sent via notify-send");
                        return true;
                    }
                }
            }
            
            // Try zenity as fallback
            if (checkCommand("zenity")) {
                ProcessBuilder pb = new ProcessBuilder(
                    "zenity", 
                    "--notification",
                    "--window-icon=info",
                    "--text", title + "\n" + message,
                    "--timeout=10"
                );
                // zenity and kdialog are started without waiting, so true means only that the
                // process launched.
                pb.start();
                logger.info("Linux notification sent via zenity");
                return true;
            }
            
            // Try kdialog as last resort
            if (checkCommand("kdialog")) {
                ProcessBuilder pb = new ProcessBuilder(
                    "kdialog", 
                    "--passivepopup",
                    title + ": " + message,
                    "10", // 10 second timeout
                    "--title", title
                );
                pb.start();
                logger.info("Linux notification sent via kdialog");
                return true;
            }
            
            logger.warn("No notification method available on Linux");
            return false;
            
        } catch (Exception e) {
            logger.debug("Failed to send Linux notification: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Show Mac OS X notification
     */
    public static boolean showMacNotification(String title, String message) {
        try {
            // Escape quotes and backslashes for AppleScript
            String escapedTitle = escapeForAppleScript(title);
            String escapedMessage = escapeForAppleScript(message);
            
            // Try notification center first with sound
            String[] scripts = {
                // Notification center
                String.format(
                    "display notification \"%s\" with title \"%s\" sound name \"default\" subtitle \"%s\"",
                    escapedMessage, escapedTitle, 
                    escapedMessage.length() > 50 ? escapedMessage.substring(0, 47) + "..." : escapedMessage
                ),
                // Fallback to dialog if notification center fails
                String.format(
                    "display dialog \"%s\" with title \"%s\" buttons {\"OK\"} giving up after 10",
                    escapedMessage, escapedTitle
                )
            };
            
            // The notification-center script runs first, and the dialog runs only if the first
            // script times out after three seconds or exits nonzero. The subtitle repeats the
            // escaped message; over 50 characters, it is cut to its first 47 plus "...", 50 in
            // all.
            for (String script : scripts) {
                ProcessBuilder pb = new ProcessBuilder("osascript", "-e", script);
                pb.redirectErrorStream(true);
                Process process = pb.start();
                if (process.waitFor(3, TimeUnit.SECONDS) && process.exitValue() == 0) {
                    logger.info("Mac notification sent");
                    return true;
                }
            }
            
            return false;
            
        } catch (Exception e) {
            logger.debug("Failed to send Mac notification: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Show Windows notification using multiple methods
     */
    public static boolean showWindowsNotification(String title, String message) {
        try {
            // Method 1: Try Windows Toast notification (Windows 10+)
            if (isWindows10OrNewer()) {
                // Title and message go inside single-quoted PowerShell literals, which is why
                // escapeForPowerShell doubles single quotes. The script prints SUCCESS only after
                // Show returns, and errors are set to continue silently.
                String psScript = 
                    "$ErrorActionPreference='SilentlyContinue';" +
                    "[Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] | Out-Null;" +
                    "$template = [Windows.UI.Notifications.ToastNotificationManager]::GetTemplateContent([Windows.UI.Notifications.ToastTemplateType]::ToastText02);" +
                    "$textNodes = $template.GetElementsByTagName('text');" +
                    "$textNodes.Item(0).AppendChild($template.CreateTextNode('" + escapeForPowerShell(title) + "'));" +
                    "$textNodes.Item(1).AppendChild($template.CreateTextNode('" + escapeForPowerShell(message) + "'));" +
                    "$toast = [Windows.UI.Notifications.ToastNotification]::new($template);" +
                    "$notifier = [Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier('ANNode');" +
                    "$notifier.Show($toast);" +
                    "Write-Host 'SUCCESS'";
                
                ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-Command", psScript);
                pb.redirectErrorStream(true);
                Process process = pb.start();
                
                // Read output to check for success
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream())
                );
                // readLine blocks until the first output line or the end of the stream, so the
                // three-second wait starts only afterwards; with stderr merged, any earlier error
                // line makes the output differ from SUCCESS.
                String output = reader.readLine();
                
                if (process.waitFor(3, TimeUnit.SECONDS) && "SUCCESS".equals(output)) {
                    logger.info("Windows Toast notification sent");
                    return true;
                }
            }
            
            // Method 2: Try system tray notification
            if (isSystemTraySupported()) {
                // Create a temporary tray icon for notification
                String psScript = 
                    "$title='" + escapeForPowerShell(title) + "';" +
                    "$message='" + escapeForPowerShell(message) + "';" +
                    "Add-Type -AssemblyName System.Windows.Forms;" +
                    "$icon=[System.Drawing.Icon]::ExtractAssociatedIcon((Get-Command powershell).Path);" +
                    "$notify=new-object System.Windows.Forms.NotifyIcon;" +
                    "$notify.Icon=$icon;" +
                    "$notify.Visible=$true;" +
                    "$notify.ShowBalloonTip(10000,$title,$message,[System.Windows.Forms.ToolTipIcon]::Info);" +
                    "Start-Sleep -Seconds 10;" +
                    "$notify.Dispose()";
                
                // Availability is checked against Java's AWT tray, but the balloon is shown by a
                // PowerShell NotifyIcon that sleeps ten seconds before disposing itself.
                ProcessBuilder pb = new ProcessBuilder(
                    "powershell.exe", 
                    "-WindowStyle", "Hidden",
                    "-Command", psScript
                );
                pb.start(); // Don't wait for balloon tip
                
                logger.info("Windows PowerShell tray notification sent");
                // Because true is returned right after start, the msg fallback is never reached
                // while the AWT tray is available.
                return true;
            }
            
            // Method 3: Fallback to msg command
            String cmd = String.format(
                "msg \"%s\" /TIME:10 \"%s\"", 
                System.getProperty("user.name"),
                escapeForCmd(title + ": " + message)
            );
            
            // The msg line targets the current user.name with a ten-second display and is passed
            // as one string to cmd /c, hence escapeForCmd on the joined text.
            ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", cmd);
            pb.redirectErrorStream(true);
            Process process = pb.start();
            if (process.waitFor(2, TimeUnit.SECONDS) && process.exitValue() == 0) {
                logger.info("Windows msg notification sent");
                return true;
            }
            
            return false;
            
        } catch (Exception e) {
            logger.debug("Failed to send Windows notification: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Send notification using Java's SystemTray API with caching and fallback
     */
    public static void sendSystemTrayNotification(String title, String message) {
        // Unlike the process-based methods, this one returns nothing and reports failure only
        // through logging and the console fallback.
        try {
            // Check if system tray is supported and we have a display
            if (!isSystemTraySupported()) {
                logger.warn("System tray not supported, falling back to console logging");
                logNotification(title, message);
                return;
            }
            
            // Use cached tray icon if available
            if (cachedTrayIcon == null) {
                initializeSystemTray();
            }
            
            // If initialization could not create an icon, nothing is displayed and nothing is
            // logged here.
            if (cachedTrayIcon != null) {
                // Send notification with proper message type
                cachedTrayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
                logger.info("System tray notification sent: {} - {}", title, message);
            }
            
        } catch (Exception e) {
            logger.error("Failed to send system tray notification: {}", e.getMessage());
            // Fallback to console logging
            logNotification(title, message);
        }
    }
    
    /**
     * Initialize system tray for notifications with proper icon
     */
    private static void initializeSystemTray() {
        try {
            // These repeat the headless and support checks of isSystemTraySupported, although the
            // only caller has already passed them.
            if (SystemTray.isSupported() && !GraphicsEnvironment.isHeadless()) {
                tray = SystemTray.getSystemTray();
                
                // Create a tray icon image with "AN"
                BufferedImage image = createTrayIconImage();
                
                cachedTrayIcon = new TrayIcon(image, "ANNode");
                cachedTrayIcon.setImageAutoSize(true);
                
                // Add to system tray with error handling
                try {
                    tray.add(cachedTrayIcon);
                } catch (AWTException e) {
                    // If adding fails, try to remove existing and re-add
                    for (TrayIcon icon : tray.getTrayIcons()) {
                        // Earlier icons are recognized only by the ANNode tooltip set above; a
                        // second add failure reaches the outer catch and is only logged.
                        if ("ANNode".equals(icon.getToolTip())) {
                            tray.remove(icon);
                        }
                    }
                    tray.add(cachedTrayIcon);
                }
            }
        } catch (Exception e) {
            logger.warn("Could not initialize system tray: {}", e.getMessage());
        }
    }
    
    /**
     * Create a proper tray icon image
     */
    private static BufferedImage createTrayIconImage() {
        // Create 32x32 icon
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        // The ARGB type leaves the corners outside the rounded rectangle transparent; dispose
        // releases the graphics context once drawing is done.
        Graphics2D graphics = image.createGraphics();
        
        // Blue rounded background
        graphics.setColor(new Color(0, 120, 215));
        graphics.fillRoundRect(0, 0, 32, 32, 8, 8);
        
        // Add text
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font("Arial", Font.BOLD, 20));
        graphics.drawString("AN", 6, 24);
        
        graphics.dispose();
        return image;
    }
    
    /**
     * Check if system tray is supported on the current platform
     */
    private static boolean isSystemTraySupported() {
        // Skip SystemTray if running headless
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        return SystemTray.isSupported();
    }
    
    /**
     * Check if running on Windows 10 or newer
     */
    private static boolean isWindows10OrNewer() {
        String osVersion = System.getProperty("os.version");
        // Only an exact major.minor form counts: 10.0 gives true, 6.1 gives false, and a
        // three-part string such as 10.0.19041 fails the pattern and gives false.
        if (osVersion != null && osVersion.matches("\\d+\\.\\d+")) {
            try {
                String[] parts = osVersion.split("\\.");
                int major = Integer.parseInt(parts[0]);
                return major >= 10;
            } catch (NumberFormatException e) {
                // Reached only for a digit run too long for an int.
                return false;
            }
        }
        return false;
    }
    
    /**
     * Check if a command exists in the system PATH
     */
    private static boolean checkCommand(String command) {
        try {
            // Relies on the which program; where it is absent, start throws and the command is
            // reported missing. A lookup taking over one second also counts as missing.
            ProcessBuilder pb = new ProcessBuilder("which", command);
            Process process = pb.start();
            boolean finished = process.waitFor(1, TimeUnit.SECONDS);
            if (!finished) {
                return false;
            }
            return process.exitValue() == 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Escape text for AppleScript
     */
    private static String escapeForAppleScript(String text) {
        // Backslashes must be doubled first, or the backslashes added before quotes would be
        // doubled again. Line breaks become spaces because the text sits on one script line.
        return text.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", " ")
                  .replace("\r", " ");
    }
    
    /**
     * Escape text for PowerShell
     */
    private static String escapeForPowerShell(String text) {
        // Single quotes are doubled for the single-quoted literals, and backticks are doubled
        // before quotes get a backtick prefix, so those prefixes are not doubled again.
        return text.replace("'", "''")
                  .replace("`", "``")
                  .replace("\"", "`\"")
                  .replace("\n", " ")
                  .replace("\r", " ");
    }
    
    /**
     * Escape text for Windows CMD
     */
    private static String escapeForCmd(String text) {
        // Caret-escapes the characters cmd treats as operators, so the text cannot split the msg
        // line into further commands; line breaks become spaces.
        return text.replace("&", "^&")
                  .replace("<", "^<")
                  .replace(">", "^>")
                  .replace("|", "^|")
                  .replace("\"", "\\\"")
                  .replace("\n", " ")
                  .replace("\r", " ");
    }
    
    /**
     * Fallback console logging
     */
    private static void logNotification(String title, String message) {
        // Used when the AWT tray is unavailable or throws, so the notification still reaches the
        // log at info level.
        logger.info("NOTIFICATION [{}]: {}", title, message);
    }
}
