/*
 * Provides per-category loggers that each write to their own file through java.util.logging, while
 * offering SLF4J-style calls. getLogger upper-cases the category name and caches one
 * CategoryLogger per name in a concurrent map. Because of that cache, the file handler and the
 * header line are set up only the first time a category is requested. Each CategoryLogger can be
 * switched off at runtime. Its info, warning and error methods fill {} placeholders and pass the
 * resulting text to log(Level, String).
 */
package anne.net;

import anne.utils.CustomLogFormatter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryLoggerManager {
    private static final Logger slf4jLogger = LoggerFactory.getLogger(CategoryLoggerManager.class);
    /**
     * The map is keyed by the upper-cased category name, so "net" and "NET" share one logger and
     * one file.
     */
    private static final ConcurrentHashMap<String, CategoryLogger> loggers = new ConcurrentHashMap<>();
    
    public static CategoryLogger getLogger(String categoryName) {
        // A null categoryName throws NullPointerException from toUpperCase.
        return loggers.computeIfAbsent(categoryName.toUpperCase(), CategoryLogger::new);
    }
    
    public static class CategoryLogger {
        private final String categoryName;
        private final java.util.logging.Logger javaLogger;
        /**
         * Every logging method checks this flag, and it starts as true.
         */
        private boolean enabled;
        
        private CategoryLogger(String categoryName) {
            this.categoryName = categoryName;
            this.enabled = true;
            this.javaLogger = initJavaLogger(categoryName);
        }
        
        /**
         * Creates a file named after the lower-cased category; for example, category NET writes to
         * net.log in the working directory. The file is opened in append mode with a 200000-byte
         * limit and a single file. On any exception the error goes to SLF4J and the method returns
         * the JUL logger named dummy, which has no file handler.
         */
        private java.util.logging.Logger initJavaLogger(String categoryName) {
            try {
                String loggerName = "anne.custom." + categoryName;
                String filename = categoryName.toLowerCase() + ".log";
                
                // Configura FileHandler
                FileHandler fileHandler = new FileHandler(filename, 200000, 1, true);
                fileHandler.setFormatter(new CustomLogFormatter());
                
                // Cria o logger Java
                java.util.logging.Logger javaLogger = java.util.logging.Logger.getLogger(loggerName);
                
                // Remove handlers existentes
                for (Handler handler : javaLogger.getHandlers()) {
                    // Existing handlers are removed first because JUL returns the same named
                    // logger on every getLogger call, and any leftover handler would write each
                    // record twice.
                    javaLogger.removeHandler(handler);
                }
                
                javaLogger.addHandler(fileHandler);
                // Turning off parent handlers keeps these records out of the root logger's output.
                javaLogger.setUseParentHandlers(false);
                
                // Adiciona cabeçalho
                javaLogger.log(Level.INFO, "******** " + categoryName + " ********");
                
                return javaLogger;
            } catch (Exception e) {
                slf4jLogger.error("Failed to initialize logger for " + categoryName, e);
                return java.util.logging.Logger.getLogger("dummy");
            }
        }
        
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        
        public boolean isEnabled() {
            return enabled;
        }
        
        // Métodos compatíveis com Java Logger
        public void log(String msg) {
            if (enabled && javaLogger != null) {
                javaLogger.log(Level.INFO, msg);
            } else if (enabled && javaLogger == null) {
                // Fallback para SLF4J se Java Logger não funcionou
                slf4jLogger.info("[{}] {}", categoryName, msg);
            }
        }
        
        /**
         * The message goes straight to the JUL logger at the given level. The SLF4J branch
         * prefixes the category name and maps WARNING to warn, SEVERE to error and any other level
         * to info.
         */
        public void log(Level level, String msg) {
            if (enabled && javaLogger != null) {
                javaLogger.log(level, msg);
            } else if (enabled && javaLogger == null) {
                // Fallback para SLF4J
                if (level == Level.WARNING) {
                    slf4jLogger.warn("[{}] {}", categoryName, msg);
                } else if (level == Level.SEVERE) {
                    slf4jLogger.error("[{}] {}", categoryName, msg);
                } else {
                    slf4jLogger.info("[{}] {}", categoryName, msg);
                }
            }
        }
        
        // Métodos no estilo SLF4J
        public void info(String format, Object... args) {
            // Returning before formatMessage means no string is built while the category is
            // switched off.
            if (!enabled) return;
            
            // Formata a mensagem
            String formattedMsg = formatMessage(format, args);
            log(Level.INFO, formattedMsg);
        }
        
        public void warning(String format, Object... args) {
            if (!enabled) return;
            
            String formattedMsg = formatMessage(format, args);
            log(Level.WARNING, formattedMsg);
        }
        
        public void warn(String format, Object... args) {
            // warn and severe are plain aliases that delegate to warning and error.
            warning(format, args);
        }
        
        public void error(String format, Object... args) {
            if (!enabled) return;
            
            String formattedMsg = formatMessage(format, args);
            log(Level.SEVERE, formattedMsg);
        }
        
        public void severe(String format, Object... args) {
            error(format, args);
        }
        
        // Método auxiliar para formatar mensagem (como SLF4J faz)
        private String formatMessage(String format, Object... args) {
            // With no arguments the format is returned untouched, so any literal {} stays in the
            // output.
            if (args == null || args.length == 0) {
                return format;
            }
            
            // Implementação simples de formatação {} -> args
            StringBuilder result = new StringBuilder();
            int argIndex = 0;
            int prevEnd = 0;
            
            int placeholderStart;
            // Each {} consumes one argument in order, and once the arguments run out the remaining
            // placeholders are copied as text. For example, "a {} b {}" with args (1) gives "a 1 b
            // {}".
            while ((placeholderStart = format.indexOf("{}", prevEnd)) != -1 && argIndex < args.length) {
                // Adiciona parte antes do {}
                result.append(format, prevEnd, placeholderStart);
                
                // Adiciona o argumento
                Object arg = args[argIndex++];
                result.append(arg != null ? arg.toString() : "null");
                
                prevEnd = placeholderStart + 2; // Pula "{}"
            }
            
            // Adiciona o resto da string
            if (prevEnd < format.length()) {
                result.append(format.substring(prevEnd));
            }
            
            // Adiciona argumentos que não foram usados no template (se houver)
            while (argIndex < args.length) {
                // Any surplus arguments are appended after a space each, so "x {}" with args (1,
                // 2) yields "x 1 2".
                result.append(" ").append(args[argIndex++]);
            }
            
            return result.toString();
        }
    }
}
