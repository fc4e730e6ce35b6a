/*
 * Shows a desktop notification, preferring the OS's native mechanism and falling back to a
 * system-tray notification. The first native attempt decides, for the rest of the process, whether
 * native sending is tried again.
 */
package anne.external_data;

import anne.ANTOR.ANTORUS;
import anne.NotificationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSNotify {
	private static final Logger logger = LoggerFactory.getLogger(OSNotify.class);
	
	/**
	 * Assumed true until the first attempt records the real outcome.
	 */
	private static boolean nativeNotificationsSupported = true;
    private static boolean testedNativeSupport = false;
	
	/*
	 * This will make a OS notification
	 * 
	 * Uses OS native notifications where supported, otherwise the system tray
	 */
	public static void notify(String title, String message) {
        boolean sent = false;
        
        // Test native notifications support on first use
        if (!testedNativeSupport || nativeNotificationsSupported) {
            sent = sendNativeNotification(title, message);
            
            if (!testedNativeSupport) {
                testedNativeSupport = true;
                nativeNotificationsSupported = sent;
            }
        }
        
        // FALLBACK to system tray if native notification failed
        if (!sent) {
            NotificationService.sendSystemTrayNotification(title, message);
        }
    }
	
	private static boolean sendNativeNotification(String title, String message) {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            
            // The OS name is matched in order: mac, then Unix-like names, then Windows. An
            // unrecognised OS returns false and so goes to the tray.
            if (os.contains("mac")) {
                return NotificationService.showMacNotification(title, message);
            } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
                return NotificationService.showLinuxNotification(title, message, "normal");
            } else if (os.contains("win") || ANTORUS.isWindows()) {
                return NotificationService.showWindowsNotification(title, message);
            }
        } catch (Exception e) {
            logger.debug("Failed to send native notification", e);
        }
        
        return false;
    }
	
}
