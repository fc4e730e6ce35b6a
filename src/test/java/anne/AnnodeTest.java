package anne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.crypto.Crypto;

import brs.Account;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The start as a user runs it: Annode with --headless, in a process of its own, with the
 * repository's default settings and a database that does not exist yet.
 */
class AnnodeTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DB = "anne_test_start";
    private static final String GHOST_DB = "GHOST_testnet_db";

    @Test
    void startsHeadlessOnAnEmptyDatabaseAnswersAndStopsOnShutdown() throws Exception {
        boolean ghostDbWasThere = false;
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            try (ResultSet rs = c.getMetaData().getCatalogs()) {
                while (rs.next()) {
                    ghostDbWasThere |= GHOST_DB.equalsIgnoreCase(rs.getString(1));
                }
            }
            s.execute("DROP DATABASE IF EXISTS " + DB);
        }
        Path dir = Files.createTempDirectory("anne-start");
        Path conf = Files.createDirectories(dir.resolve("conf"));
        Files.copy(Paths.get("conf", ANNE.DEFAULT_PROPERTIES_NAME), conf.resolve(ANNE.DEFAULT_PROPERTIES_NAME));
        int apiPort = freePort();
        String secret = "start test node passphrase 0123456789";
        Files.writeString(conf.resolve(ANNE.PROPERTIES_NAME), "anne.nodeSecret=" + secret + "\n"
                + "anne.nodeAccountId=" + Long.toUnsignedString(Account.getId(Crypto.getPublicKey(secret))) + "\n"
                + "DB.Url=" + SERVER + DB + "\n"
                + "P2P.Port=" + freePort() + "\nAPI.Port=" + apiPort + "\n"
                + "node.TOR_SOCKS_PORT=" + freePort() + "\nnode.TOR_CONTROL_PORT=" + freePort() + "\n");
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process node = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                Annode.class.getName(), "--headless", "--config", conf.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("node.log").toFile()).start();
        try {
            JsonObject genesis = null;
            long until = System.currentTimeMillis() + 120_000;
            while (genesis == null && node.isAlive() && System.currentTimeMillis() < until) {
                genesis = blockAtHeightZero(apiPort);
                Thread.sleep(500);
            }
            assertTrue(genesis != null, "the node did not answer; see " + dir.resolve("node.log"));
            assertEquals(0, genesis.get("height").getAsInt());
            assertEquals(BlockchainProcessorImpl.makeGenesisBlock().getStringId(), genesis.get("block").getAsString());

            try (OutputStream in = node.getOutputStream()) {
                in.write(".shutdown\n".getBytes(StandardCharsets.UTF_8));
            }
            assertTrue(node.waitFor(60, TimeUnit.SECONDS), "the node did not stop on .shutdown");
            assertEquals(0, node.exitValue());
        } finally {
            node.destroyForcibly().waitFor();
            try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
                s.execute("DROP DATABASE IF EXISTS " + DB);
                if (!ghostDbWasThere) {
                    s.execute("DROP DATABASE IF EXISTS " + GHOST_DB);
                }
            }
        }
    }

    private static JsonObject blockAtHeightZero(int apiPort) {
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + apiPort + "/api?requestType=getBlockByHeightOrID&height=0")).build(),
                    HttpResponse.BodyHandlers.ofString());
            return JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("blocks").get(0).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
