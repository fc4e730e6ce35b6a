package anne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import anne.crypto.Crypto;
import anne.http.TestNode;
import anne.utils.Consts;

import brs.Account;
import brs.util.Convert;

import normelia.crypto.AnneCrypto;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A node that runs normally and forges on its own (DEV_SOLO_MODE, DEV_MOCK_MINING and its own
 * passphrase), started with --headless in a process of its own on the real clock. Its database
 * holds one relon, so it boots as a node that holds the network's hypergraph, two user accounts
 * with funds that sign the transactions the API builds, and a neuron to annex. The tests run in
 * order on the same chain.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MiningNodeTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DB = "anne_test_mining";
    private static final String GHOST_DB = "GHOST_testnet_db";
    private static final String NODE_SECRET = "mining test node passphrase 0123456789";
    private static final String USER_SECRET = "mining test user passphrase 0123456789";
    private static final long USER = Account.getId(Crypto.getPublicKey(USER_SECRET));
    private static final String SECOND_SECRET = "mining test second user passphrase 0123456789";
    private static final long ANNEXABLE = 9_300_001L;
    /** Where the signature goes in a transaction's bytes (see brs.Transaction). */
    private static final int SIGNATURE_OFFSET = 97;
    private static final long WAIT_MS = 360_000;

    private static final HttpClient http = HttpClient.newHttpClient();
    private static final int apiPort = freePort();
    private static boolean ghostDbWasThere;
    private static Path conf;
    private static Process node;

    @BeforeAll
    static void startNode() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); ResultSet rs = c.getMetaData().getCatalogs()) {
            while (rs.next()) {
                ghostDbWasThere |= GHOST_DB.equalsIgnoreCase(rs.getString(1));
            }
        }
        TestNode.createDatabase(DB);
        try (Connection c = DriverManager.getConnection(SERVER + DB, "root", ""); Statement s = c.createStatement()) {
            try (PreparedStatement p = c.prepareStatement("INSERT INTO account (id, height, latest, creation_height, public_key, key_height, balance, unconfirmed_balance) VALUES (?, 0, TRUE, 0, ?, 0, ?, ?)")) {
                for (String secret : new String[] {USER_SECRET, SECOND_SECRET}) {
                    p.setLong(1, Account.getId(Crypto.getPublicKey(secret)));
                    p.setBytes(2, Crypto.getPublicKey(secret));
                    p.setLong(3, 10_000_000_000L);
                    p.setLong(4, 10_000_000_000L);
                    p.executeUpdate();
                }
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO neurons (nid, height, latest, text, be, owned_by, ntype, confirmed) VALUES (?, 0, TRUE, 'up for grabs', 9300000, ?, 1, 1)")) {
                p.setLong(1, ANNEXABLE);
                p.setLong(2, Consts.NID_ANNE);
                p.executeUpdate();
            }
            s.execute("INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_s, height) VALUES (9000001, 1, 0, 2, 8, '8', 0)");
        }
        Path dir = Files.createTempDirectory("anne-mining");
        conf = Files.createDirectories(dir.resolve("conf"));
        Files.copy(Paths.get("conf", ANNE.DEFAULT_PROPERTIES_NAME), conf.resolve(ANNE.DEFAULT_PROPERTIES_NAME));
        Files.writeString(conf.resolve(ANNE.PROPERTIES_NAME), "node.networkName=ANNE-TESTNET\n"
                + "anne.nodeSecret=" + NODE_SECRET + "\n"
                + "anne.nodeAccountId=" + Long.toUnsignedString(Account.getId(Crypto.getPublicKey(NODE_SECRET))) + "\n"
                + "DB.Url=" + SERVER + DB + "\nDB.Username=root\nDB.Password=\n"
                + "P2P.Port=" + freePort() + "\nAPI.Port=" + apiPort + "\n"
                + "node.TOR_SOCKS_PORT=" + freePort() + "\nnode.TOR_CONTROL_PORT=" + freePort() + "\n"
                + "node.DEV_SOLO_MODE=true\nnode.DEV_MOCK_MINING=true\nnode.SOLO_MINING_PASSPHRASES=" + NODE_SECRET + "\n");
        node = start();
    }

    @AfterAll
    static void stopNode() throws Exception {
        if (node != null) {
            node.destroyForcibly().waitFor();
        }
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            if (!ghostDbWasThere) {
                s.execute("DROP DATABASE IF EXISTS " + GHOST_DB);
            }
        }
    }

    @Test
    @Order(1)
    void aTransactionMadeThroughTheApiIsMinedAndItsRelonTakesTheBlocksHeight() throws Exception {
        waitFor("the node to go live with a first block", () -> isLive() && height() >= 1);
        long relon = send("sendSelfRelon", "type=7&reln=" + Long.toUnsignedString(Consts.NID_DESC) + "&to_type=8&to=hello&amountANNIES=400");
        long anndle = send("makeGlobal", "type=7&reln=" + Long.toUnsignedString(Consts.NID_MAKE_ANNDLE) + "&to_type=8&to=minedanndle&amountANNIES=100000800");

        waitFor("the transactions to be mined", () -> query("SELECT COUNT(*) FROM transaction WHERE id IN (?, ?)", relon, anndle) == 2);
        long height = query("SELECT height FROM transaction WHERE id = ?", relon);
        assertEquals(height, query("SELECT height FROM relons WHERE transaction_id = ?", relon));
        // the anndle made at validation is the one mining keeps, at the block's height
        assertEquals(1, query("SELECT COUNT(*) FROM neurons WHERE text = 'minedanndle'"));
        assertEquals(height, query("SELECT height FROM neurons WHERE text = 'minedanndle'"));
    }

    @Test
    @Order(2)
    void aRestartWithRelonsInTheTopBlockGivesTheDroppedMempoolsReservationsBack() throws Exception {
        int top = height();
        assertTrue(query("SELECT COUNT(*) FROM transaction WHERE height = ? AND type IN (2, 3)", top) > 0);
        send("sendSelfRelon", "type=7&reln=" + Long.toUnsignedString(Consts.NID_DESC) + "&to_type=8&to=pending&amountANNIES=400");
        command(".shutdown");
        assertTrue(node.waitFor(60, TimeUnit.SECONDS), "the node did not stop on .shutdown");
        assertEquals(0, node.exitValue());

        node = start();
        assertEquals(top, height());
        assertEquals(query("SELECT balance FROM account WHERE id = ? AND latest", USER),
                query("SELECT unconfirmed_balance FROM account WHERE id = ? AND latest", USER));
    }

    @Test
    @Order(3)
    void aPopOffOnALiveNodeIsFollowedByANewBlock() throws Exception {
        waitFor("the node to go live", MiningNodeTest::isLive);
        int top = height();
        long popped = query("SELECT id FROM block WHERE height = ?", top);
        command(".popoff 1");
        waitFor("a new block at height " + top, () -> {
            long id = query("SELECT id FROM block WHERE height = ?", top);
            return id != 0 && id != popped;
        });
        assertNotEquals(popped, query("SELECT id FROM block WHERE height = ?", top));
    }

    /** Starts the node and waits until its API answers. */
    private static Process start() throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path log = conf.getParent().resolve("node.log");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
                Annode.class.getName(), "--headless", "--config", conf.toString())
                .directory(conf.getParent().toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
        System.out.println("mining test node logs to " + log);
        waitFor("the node to answer", () -> {
            assertTrue(p.isAlive(), "the node stopped at its start; see " + log);
            return metrics() != null;
        });
        return p;
    }

    @Test
    @Order(4)
    void anAnnexBuiltBeforeAnEarlierOneWasMinedIsNotMinedAfterIt() throws Exception {
        waitFor("the node to go live", MiningNodeTest::isLive);
        String annex = "to=" + Long.toUnsignedString(ANNEXABLE) + "&amountANNIES=500";
        JsonObject first = sendAs(USER_SECRET, "annexNeuron", annex);
        long firstId = Convert.parseUnsignedLong(first.get("transaction").getAsString());
        // built while ANNE holds the neuron, so it pays ANNE; it waits for the annex it references
        JsonObject second = sendAs(SECOND_SECRET, "annexNeuron", annex + "&referencedTransactionFullHash=" + first.get("fullHash").getAsString());

        waitFor("the first annex to be mined", () -> query("SELECT COUNT(*) FROM transaction WHERE id = ?", firstId) == 1);
        long mined = query("SELECT height FROM transaction WHERE id = ?", firstId);
        waitFor("the next block", () -> height() > mined);
        assertEquals(USER, query("SELECT sponsored_by FROM neurons WHERE nid = ? AND latest", ANNEXABLE));
        assertEquals(0, query("SELECT COUNT(*) FROM transaction WHERE id = ?", Convert.parseUnsignedLong(second.get("transaction").getAsString())));
    }

    private static void command(String line) throws IOException {
        node.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        node.getOutputStream().flush();
    }

    /** Builds the transaction through the API for the user, signs it and broadcasts it; its id. */
    private static long send(String requestType, String params) throws Exception {
        return Convert.parseUnsignedLong(sendAs(USER_SECRET, requestType, params).get("transaction").getAsString());
    }

    /** The same for the holder of secret; the node's answer. */
    private static JsonObject sendAs(String secret, String requestType, String params) throws Exception {
        JsonObject made = api("requestType=" + requestType + "&publicKey=" + Convert.toHexString(Crypto.getPublicKey(secret))
                + "&feeANNIES=1000&deadline=1440&" + params);
        byte[] bytes = Convert.parseHexString(made.get("unsignedTransactionBytes").getAsString());
        byte[] signature = AnneCrypto.getInstance().sign(bytes, secret);
        System.arraycopy(signature, 0, bytes, SIGNATURE_OFFSET, signature.length);
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/api?requestType=broadcastTransaction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("transactionBytes=" + Convert.toHexString(bytes))).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonObject answer = JsonParser.parseString(r.body()).getAsJsonObject();
        assertTrue(answer.has("transaction"), r.body());
        return answer;
    }

    private static JsonObject metrics() {
        JsonObject m = api("requestType=showcaseMetrics");
        return m == null || !m.has("result") ? null : m.getAsJsonObject("result");
    }

    private static boolean isLive() {
        JsonObject m = metrics();
        return m != null && "LIVE".equals(m.get("annode_mode").getAsString());
    }

    private static int height() {
        JsonObject m = metrics();
        return m == null ? -1 : m.get("height").getAsInt();
    }

    private static JsonObject api(String query) {
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/api?" + query)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static long query(String sql, Object... params) {
        try (Connection c = DriverManager.getConnection(SERVER + DB, "root", ""); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                p.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
        long until = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < until) {
            if (condition.get()) {
                return;
            }
            Thread.sleep(1000);
        }
        fail("timed out waiting for " + what);
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
