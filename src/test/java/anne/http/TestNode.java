package anne.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import anne.ANNE;
import anne.crypto.Crypto;
import anne.utils.Consts;
import anne.utils.TheMother;

import brs.Account;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * One node of this program for the handler tests: a headless process with Tor taken as up (nothing
 * listens on its SOCKS port, so outside requests fail at once), no peers, a database of its own and
 * its own API port. It starts once for all test classes of a run and stops when the JVM ends. USER
 * is an account with a public key and funds, and ASDFs and PDNs are switched on, before the node
 * starts; the tests add the neurons, relons and notes they need through sql().
 */
public final class TestNode {

    public static final String USER_KEY = Convert.toHexString(Crypto.getPublicKey("handler tests user passphrase 0123456789"));
    public static final long USER = Account.getId(Convert.parseHexString(USER_KEY));
    private static final String NODE_SECRET = "handler tests node passphrase 0123456789";
    public static final long NODE = Account.getId(Crypto.getPublicKey(NODE_SECRET));

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DB = "anne_test_handlers";
    private static final String GHOST_DB = "GHOST_testnet_db";
    private static final long FUNDS = 100_000_000L;
    private static final long WAIT_MS = 120_000;

    private static TestNode instance;

    private final HttpClient http = HttpClient.newHttpClient();
    private final int apiPort = freePort();
    private Process process;
    private boolean ghostDbWasThere;

    /** Starts the node as TwoNodesTest does, with Tor taken as up. */
    public static final class Main {
        public static void main(String[] args) {
            ANNE.bTOR_IS_BOOTSTRAPPED = true;
            ANNE.main(args);
        }
    }

    public static synchronized TestNode get() throws Exception {
        if (instance == null) {
            instance = new TestNode();
            Runtime.getRuntime().addShutdownHook(new Thread(instance::stop));
            instance.start();
        }
        return instance;
    }

    public static String id(long nid) {
        return Long.toUnsignedString(nid);
    }

    private void start() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            try (ResultSet rs = c.getMetaData().getCatalogs()) {
                while (rs.next()) {
                    ghostDbWasThere |= GHOST_DB.equalsIgnoreCase(rs.getString(1));
                }
            }
        }
        createDatabase(DB);
        String account = "INSERT INTO account (id, height, latest, creation_height, public_key, key_height, balance, unconfirmed_balance) VALUES (?, 0, TRUE, 0, ?, 0, ?, ?)";
        sql(account, USER, Convert.parseHexString(USER_KEY), FUNDS, FUNDS);
        sql(account, NODE, Crypto.getPublicKey(NODE_SECRET), 0L, 0L);
        // ANNE's relons that switch ASDFs (subtype 18) and PDNs (subtype 8) on; with relons in the
        // database the node boots as one that already holds its hypergraph
        String activate = "INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_s, height) VALUES (?, ?, 0, ?, 8, ?, 1)";
        sql(activate, 9_000_001L, Consts.NID_ANNE, TheMother.NID_ACTIVATE, "18");
        sql(activate, 9_000_002L, Consts.NID_ANNE, TheMother.NID_ACTIVATE, "8");

        Path dir = Files.createTempDirectory("anne-handlers-node");
        Path conf = Files.createDirectories(dir.resolve("conf"));
        Files.copy(Paths.get("conf", ANNE.DEFAULT_PROPERTIES_NAME), conf.resolve(ANNE.DEFAULT_PROPERTIES_NAME));
        Files.writeString(conf.resolve(ANNE.PROPERTIES_NAME), "node.networkName=ANNE-TESTNET\n"
                + "anne.nodeSecret=" + NODE_SECRET + "\n"
                + "anne.nodeAccountId=" + id(NODE) + "\n"
                + "DB.Url=" + SERVER + DB + "\nDB.Username=root\nDB.Password=\n"
                + "P2P.Port=" + freePort() + "\n"
                + "API.Port=" + apiPort + "\n"
                + "API.corsProxy=true\n"
                + "node.TOR_SOCKS_PORT=" + freePort() + "\n"
                + "node.TOR_CONTROL_PORT=" + freePort() + "\n");
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                Main.class.getName(), "--headless", "--config", conf.toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("node.log").toFile()).start();
        System.out.println("handler tests node logs to " + dir.resolve("node.log"));

        long until = System.currentTimeMillis() + WAIT_MS;
        while (!ready()) {
            if (System.currentTimeMillis() > until || !process.isAlive()) {
                throw new IllegalStateException("the handler tests node did not start; see its node.log");
            }
            Thread.sleep(1000);
        }
    }

    /** Makes the database anew with the schema the node itself runs. */
    public static void createDatabase(String db) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + db);
            s.execute("CREATE DATABASE " + db);
        }
        String schema;
        try (InputStream in = TestNode.class.getResourceAsStream("/db/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection c = DriverManager.getConnection(SERVER + db, "root", ""); Statement s = c.createStatement()) {
            StringBuilder statement = new StringBuilder();
            for (String line : schema.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    s.execute(statement.substring(0, statement.lastIndexOf(";")));
                    statement.setLength(0);
                }
            }
        }
    }

    /** The API answers with the node's state. */
    private boolean ready() {
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + apiPort + "/api?requestType=debug_getRAMvars")).build(),
                    HttpResponse.BodyHandlers.ofString());
            return JsonParser.parseString(r.body()).getAsJsonObject().has("height");
        } catch (Exception e) {
            return false;
        }
    }

    private void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            if (!ghostDbWasThere) {
                s.execute("DROP DATABASE IF EXISTS " + GHOST_DB);
            }
        } catch (Exception e) {
            System.out.println("could not drop the handler tests databases: " + e);
        }
    }

    /** The API's answer to query (the part after /api?). */
    public JsonObject get(String query) throws Exception {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/api?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** The answer to a transaction maker, sent by USER with a mining fee of 1000. */
    public JsonObject tx(String requestType, String params) throws Exception {
        return get("requestType=" + requestType + "&publicKey=" + USER_KEY + "&feeANNIES=1000&deadline=1440&" + params);
    }

    /** The recipients of a transaction maker's answer, each as "nid:annies". */
    public static String recipients(JsonObject answer) {
        StringBuilder sb = new StringBuilder();
        JsonArray recipients = answer.getAsJsonObject("transactionJSON").getAsJsonObject("attachment").getAsJsonArray("recipients");
        for (JsonElement r : recipients) {
            sb.append(sb.length() > 0 ? " " : "").append(r.getAsJsonArray().get(0).getAsString()).append(':')
              .append(r.getAsJsonArray().get(1).getAsString());
        }
        return sb.toString();
    }

    /** Runs a statement on the node's database, with its parameters. */
    public void sql(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER + DB, "root", ""); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                p.setObject(i + 1, params[i]);
            }
            p.execute();
        }
    }

    /** A neuron at height 0, latest and confirmed. */
    public void neuron(long nid, String text, Long be, Long ownedBy, Long sponsoredBy) throws Exception {
        sql("INSERT INTO neurons (nid, height, latest, text, be, owned_by, sponsored_by, ntype, confirmed) VALUES (?, 0, TRUE, ?, ?, ?, ?, 1, 1)",
                nid, text, be, ownedBy, sponsoredBy);
    }

    public long count(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER + DB, "root", ""); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                p.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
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
