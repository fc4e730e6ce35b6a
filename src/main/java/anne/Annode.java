/*
 * Starts the node either with a Swing GUI or headless, and can relaunch itself. main parses the
 * command-line options, decides whether a GUI can run, and then hands control to ANNEGUI or to
 * ANNE.main, keeping the raw arguments in saved_args. master_reboot shuts the node down on its own
 * thread, starts a new JVM running the same code with the original arguments, and then exits the
 * current process. The static fields are set when the class is initialised, so ANNE's version and
 * blockchain processor are fetched before the first line of main runs.
 */
package anne;

import anne.ANTOR.ANTORUS;
import anne.gui.ANNETheme;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.io.File;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Annode {

    public static final String VERSION = ANNE.VERSION.toString();
    public static final BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();

    /**
     * Raw command-line arguments kept so master_reboot can pass them to the relaunched process
     * when no ANNEGUI instance exists to supply them.
     */
    public static String[] saved_args;
    
    public static void main(String[] args) {
        System.out.println("Annode main.");
        saved_args = args;
        // The look and feel is installed before any Swing component is created, so the theme and
        // GUI built later pick it up.
        FlatLightLaf.setup();

        Logger logger = LoggerFactory.getLogger(Annode.class);

        boolean canRunGui = true;
        System.setProperty("sun.java.command", "ANNODE");

        try {
            CommandLineParser parser = new DefaultParser();

            // Both the help check and the headless checks below read this parsed result, so an
            // unparsable command line skips all of them.
            CommandLine cmd = parser.parse(ANNE.CLI_OPTIONS, args);

            if (cmd.hasOption("h")) {
                HelpFormatter formatter = new HelpFormatter();
                // Printing help ends main here, so neither the GUI nor the headless node is
                // started.
                formatter.printHelp("java -jar anne-node.jar", "Anne Node version " + VERSION, ANNE.CLI_OPTIONS, "Check for updates with devs or updates.example/files (no github for ANNE, sorry)", true);
                return;
            }

            // Either the "l" option or the "headless" option disables the GUI; "l" is checked
            // first and is the only one that logs through the logger.
            if (cmd.hasOption("l")) {
                logger.info("Running in headless mode as specified by argument");
                canRunGui = false;
            } else if(cmd.hasOption("headless")) {
                canRunGui = false;
                System.out.println("headless present");
            }
        } catch (ParseException e) {
            // A parse error is only logged and startup goes on, so canRunGui stays true and the
            // GUI is attempted with the unparsed args.
            logger.error("Error parsing arguments", e);
        }

        // Even when the GUI was not disabled by an option, a display-less JVM forces the headless
        // path instead of failing inside Swing.
        if (canRunGui && GraphicsEnvironment.isHeadless()) {
            logger.error("Cannot start GUI as running in headless environment");
            canRunGui = false;
        }

        if (canRunGui) {
    
            // The theme setup result is only printed; the GUI is built whether or not it
            // succeeded.
            Boolean bANNETHEMESETUP = ANNETheme.setup();
            System.out.println("ANNE THEME INIT "+bANNETHEMESETUP);
                    
            // The same args array is handed to the GUI, which is where getProgramArguments later
            // reads them back from.
            new ANNEGUI("Annode", "/images/anne_logo.png", VERSION, args);
        } else {
            System.out.println("ANNE THEME INIT FALSE");
            System.out.println("RUNNING WITH NO GUI");
            // Headless path: ANNE.main receives the unchanged arguments and runs the node without
            // any Swing code.
            ANNE.main(args);
        }
    }

    public static void master_reboot() {

        // The work runs on a new thread so the caller, which may be the Swing event thread,
        // returns immediately while shutdown and relaunch happen in the background.
        new Thread(() -> {
            try {
                // shutdown of annode and db etc
                ANNE.shutdown(false);

                // Close swing stuff
                if (ANNEGUI.getInstance() != null && 
                    ANNEGUI.getInstance().getTrayIcon() != null && 
                    SystemTray.isSupported()
                ) {
                    // The tray icon is removed explicitly before System.exit, because the desktop
                    // tray does not belong to the JVM's windows; this is only done when a GUI
                    // instance, an icon and tray support all exist.
                    SystemTray.getSystemTray().remove(ANNEGUI.getInstance().getTrayIcon());
                }

                // Build the command to restart the application
                String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                // The code source is either the jar the class was loaded from or a class
                // directory; its file name decides below how the new process is launched.
                URI codeSource = Annode.class.getProtectionDomain().getCodeSource().getLocation().toURI();
                File codeSourceFile = new File(codeSource);
                
                ProcessBuilder builder;
                
                // Check if running from a JAR or IDE
                boolean isJar = codeSourceFile.getName().endsWith(".jar");
                
                // A name ending in ".jar" relaunches with the current JVM's java binary and
                // "-jar"; anything else uses the same java binary with the current class path,
                // run from ANTORUS.getRootWorkingDir().
                if (isJar) {
                    // Running from JAR file
                    String jarPath = codeSourceFile.getPath();
                    builder = new ProcessBuilder(javaBin, "-jar", jarPath);
                } else {
                    // Running from IDE
                    builder = new ProcessBuilder(javaBin,
                        "-cp",
                        System.getProperty("java.class.path"),
                        "anne.ANNEGUI"
                    );
                    
                    // Set working directory
                    builder.directory(new File(ANTORUS.getRootWorkingDir()));
                }               
                // Get and pass along the original program arguments
                String[] args = getProgramArguments();
                // Original arguments are appended after the launch command, so flags such as
                // headless mode survive the restart.
                if (args != null && args.length > 0) {
                    builder.command().addAll(Arrays.asList(args));
                }
                // With inheritIO the child writes to the same console as this process; start is
                // called before exit so the new instance already exists when this one ends.
                builder.inheritIO(); // This ensures output goes to console
                builder.start();
                // Exit the current instance
                System.exit(0);
            } catch (Exception e) {
                // Any failure while shutting down or launching ends the process with status 1
                // instead of leaving a half-stopped node running.
                e.printStackTrace();
                System.exit(1);
            }
        }).start(); 
    }
    
    // Helper method to get program arguments
    private static String[] getProgramArguments() {
        // While a GUI exists its stored args are used; otherwise the arguments captured in main
        // are returned, which may be null if main never ran.
        if(ANNEGUI.getInstance() != null) {
            return ANNEGUI.args;
        }
        return saved_args;
    }
}
