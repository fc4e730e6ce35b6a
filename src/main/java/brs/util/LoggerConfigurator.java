/*
 * Sets up java.util.logging, which the per-category log files and some libraries use (the node's
 * own slf4j output goes through slf4j-simple). conf/logging.properties is used when present;
 * otherwise records of INFO and above go to the console in CustomLogFormatter's form.
 */
package brs.util;

import anne.utils.CustomLogFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class LoggerConfigurator {

  private static final String CONFIG_FILE = "conf/logging.properties";

  private LoggerConfigurator() {}

  public static void init() {
    File config = new File(CONFIG_FILE);
    if (config.isFile()) {
      try (InputStream in = new FileInputStream(config)) {
        LogManager.getLogManager().readConfiguration(in);
        return;
      } catch (IOException e) {
        System.err.println("cannot read " + CONFIG_FILE + ": " + e.getMessage());
      }
    }
    Logger root = Logger.getLogger("");
    for (Handler handler : root.getHandlers()) {
      root.removeHandler(handler);
    }
    ConsoleHandler console = new ConsoleHandler();
    console.setFormatter(new CustomLogFormatter());
    console.setLevel(Level.INFO);
    root.addHandler(console);
    root.setLevel(Level.INFO);
  }

  /** Flushes and closes every handler. */
  public static void shutdown() {
    LogManager.getLogManager().reset();
  }
}
