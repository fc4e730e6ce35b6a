/*
 * Runs the node's configured scripts: the boot jobs (BASH_ALT_TABLES), the every-block jobs
 * (EVERY_BLOCK_BASH_JOBS) and the alt data scripts (AD.type.subtype settings), in the node's root
 * folder. A script that names a file there, or an absolute one, runs with bash, or with the
 * configured PHP when it ends in .php; anything else runs as a bash command line. Arguments are
 * passed as separate words, never through the shell's parsing.
 */
package anne.external_data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BashInvoker {

    private static final Logger logger = LoggerFactory.getLogger(BashInvoker.class);

    private static String root = ".";
    private static String phpPath = null;

    public static void setRoot(String rootDir) {
        root = rootDir;
    }

    public static void setPhpPath(String path) {
        phpPath = (path == null || path.trim().isEmpty()) ? null : path.trim();
    }

    /** Runs one boot script and logs what it printed. */
    public static void execBoot(String bashname) {
        logger.info("boot job {} printed: {}", bashname, run(bashname, new String[0]));
    }

    /** Runs one every-block job and logs what it printed. */
    public static void runBashJob(String job) {
        logger.info("every-block job {} printed: {}", job, run(job, new String[0]));
    }

    /** Runs the script with the arguments; its output must be one JSON object, else null. */
    public static JsonObject exec(String script, String[] params) {
        String output = run(script, params);
        if (output == null) {
            return null;
        }
        try {
            JsonElement result = JsonParser.parseString(output);
            if (result.isJsonObject()) {
                return result.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            logger.warn("{} did not print JSON: {}", script, e.getMessage());
        }
        return null;
    }

    /** One key=value argument per member; strings go without their JSON quotes. */
    public static String[] convertJsonObjectToStringArray(JsonObject jo) {
        List<String> args = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
            JsonElement value = entry.getValue();
            String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
            args.add(entry.getKey() + "=" + text);
        }
        return args.toArray(new String[0]);
    }

    private static String run(String script, String[] params) {
        File dir = new File(root);
        File file = new File(script);
        if (!file.isAbsolute()) {
            file = new File(dir, script);
        }
        List<String> command = new ArrayList<>();
        if (file.isFile()) {
            command.add(script.endsWith(".php") && phpPath != null ? phpPath : "bash");
            command.add(file.getAbsolutePath());
        } else {
            command.addAll(Arrays.asList("bash", "-c", script + " \"$@\"", "bash"));
        }
        command.addAll(Arrays.asList(params));
        try {
            Process process = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exit = process.waitFor();
            if (exit != 0) {
                logger.warn("{} exited with {}", script, exit);
            }
            return output;
        } catch (IOException e) {
            logger.error("could not run {}: {}", script, e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
