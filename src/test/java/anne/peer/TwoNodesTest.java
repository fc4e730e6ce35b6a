package anne.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import anne.ANNE;
import anne.crypto.Crypto;
import anne.crypto.ctest;
import anne.http.TestNode;
import anne.tor.TorHelper;

import brs.Account;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import normelia.crypto.AnneCrypto;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two nodes on this machine, each a process with its own database, P2P and API ports, reaching each
 * other by onion name through the SOCKS stand-in stubs/OnionSocks5.java on node.TOR_SOCKS_PORT.
 * Both accounts carry their public key and a balance in both databases, so each node can work out
 * the other's onion and B's transactions are funded. Node A forges with the mock generator; node B
 * only listens. Each database holds one relon, so both boot as nodes that hold the network's
 * hypergraph.
 */
class TwoNodesTest {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String GHOST_DB = "GHOST_testnet_db";
    /** Long enough for a block on the real clock: the mock miner takes 110 to 170 seconds a block. */
    private static final long WAIT_MS = 240_000;

    private static final HttpClient http = HttpClient.newHttpClient();
    private static final List<Process> processes = new ArrayList<>();
    private static boolean ghostDbWasThere;
    private static Node a;
    private static Node b;

    /** Starts a node with Tor taken as up: the stand-in holds the SOCKS port, so the node starts no tor. */
    public static final class TorIsUp {
        public static void main(String[] args) {
            ANNE.bTOR_IS_BOOTSTRAPPED = true;
            ANNE.main(args);
        }
    }

    private static final class Node {
        final String name;
        final String secret;
        final byte[] publicKey;
        final String nid;
        final String onion;
        final String db;
        final int p2pPort = freePort();
        final int apiPort = freePort();
        Path dir;

        Node(String name) {
            this.name = name;
            this.secret = "two nodes test node " + name;
            this.publicKey = Crypto.getPublicKey(secret);
            this.nid = Convert.toUnsignedLong(Account.getId(publicKey));
            this.onion = TorHelper.computeOnionFromTorPublicKey(ctest.Curve25519.montgomeryToEdwards_fix(publicKey, nid));
            this.db = "anne_two_nodes_" + name;
        }
    }

    @BeforeAll
    static void startNodes() throws Exception {
        a = new Node("a");
        b = new Node("b");
        int socksPort = freePort();
        try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
            ghostDbWasThere = databaseExists(c, GHOST_DB);
        }
        for (Node n : new Node[] {a, b}) {
            prepareDatabase(n.db);
        }

        processes.add(new ProcessBuilder(javaBin(), "stubs/OnionSocks5.java", String.valueOf(socksPort),
                a.onion + "=" + a.p2pPort, b.onion + "=" + b.p2pPort).inheritIO().start());
        waitFor("the SOCKS stand-in", () -> listening(socksPort));

        // Below the network's start height peers learn no heights from getInfo, so a block reaches B
        // only while B is live on the same top: B goes live on its own, then A connects and forges.
        // B checks A's deadlines with the same mock generator and forges nothing itself.
        start(b, a, socksPort, "node.DEV_SOLO_MODE=true\nnode.DEV_MOCK_MINING=true\n");
        waitFor("B to go live", () -> "LIVE".equals(mode(b)));
        start(a, b, socksPort, "node.DEV_MOCK_MINING=true\nnode.SOLO_MINING_PASSPHRASES=" + a.secret + "\n");
    }

    @AfterAll
    static void stopNodes() throws Exception {
        for (Process p : processes) {
            p.destroy();
        }
        for (Process p : processes) {
            p.waitFor();
        }
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            for (Node n : new Node[] {a, b}) {
                if (n != null) {
                    s.execute("DROP DATABASE IF EXISTS " + n.db);
                }
            }
            if (!ghostDbWasThere) {
                s.execute("DROP DATABASE IF EXISTS " + GHOST_DB);
            }
        }
    }

    @Test
    void getInfoIsAnsweredAcross() throws Exception {
        waitFor("A to learn B's version through getInfo", () -> {
            JsonObject info = api(a, "peer_quickInfo");
            if (info == null || !info.has("all_peers")) {
                return false;
            }
            for (JsonElement e : info.getAsJsonArray("all_peers")) {
                JsonObject p = e.getAsJsonObject();
                if (b.nid.equals(p.get("nidlongstr").getAsString())) {
                    return ANNE.VERSION.toString().equals(p.get("versions").getAsString())
                            && "CONNECTED".equals(p.get("inbound_state").getAsString());
                }
            }
            return false;
        });
    }

    @Test
    void aBlockForgedOnATakesItsPlaceOnB() throws Exception {
        waitFor("A to forge a block", () -> blockIdAt(a.db, 1) != 0);
        waitFor("B to take A's block", () -> blockIdAt(b.db, 1) != 0);
        assertEquals(blockIdAt(a.db, 1), blockIdAt(b.db, 1));
    }

    @Test
    void aChaindataSubscriberHearsOfABlockPushed() throws Exception {
        waitFor("A's API", () -> api(a, "annodeDetails") != null);
        CompletableFuture<JsonObject> onblock = new CompletableFuture<>();
        WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + a.apiPort + "/chaindata"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) {
                JsonObject event = JsonParser.parseString(text.toString()).getAsJsonObject();
                if (event.has("data")) {
                    onblock.complete(event);
                }
                socket.request(1);
                return null;
            }
        }).join();
        ws.sendText("{\"subscribe\":\"onblock\"}", true).join();
        JsonObject event = onblock.get(WAIT_MS, TimeUnit.MILLISECONDS);
        ws.abort();
        assertEquals("onblock", event.get("subscription").getAsString());
        assertEquals(a.nid, event.getAsJsonObject("data").get("block_miner_id").getAsString());
    }

    @Test
    void aTransactionBroadcastOnBReachesAsMempool() throws Exception {
        waitFor("B's API", () -> api(b, "annodeDetails") != null);
        JsonObject made = api(b, "sendSelfRelon&publicKey=" + Convert.toHexString(b.publicKey)
                + "&feeANNIES=400&deadline=1440&type=0&reln=2&to_type=8&to=fromB&amountANNIES=400");
        byte[] bytes = Convert.parseHexString(made.get("unsignedTransactionBytes").getAsString());
        System.arraycopy(AnneCrypto.getInstance().sign(bytes.clone(), b.secret), 0, bytes, 97, 64); // the signature's place
        HttpResponse<String> sent = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + b.apiPort + "/api?requestType=broadcastTransaction"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("transactionBytes=" + Convert.toHexString(bytes))).build(),
                HttpResponse.BodyHandlers.ofString());
        String txid = JsonParser.parseString(sent.body()).getAsJsonObject().get("transaction").getAsString();
        waitFor("A to take B's transaction into its mempool", () -> {
            JsonObject seen = api(a, "debug_checkTXID&txid=" + txid);
            return seen != null && seen.get("in_mempool").getAsBoolean();
        });
    }

    private static void start(Node node, Node other, int socksPort, String extra) throws IOException {
        node.dir = Files.createTempDirectory("anne-node-" + node.name);
        Path conf = Files.createDirectories(node.dir.resolve("conf"));
        Files.copy(Paths.get("conf", ANNE.DEFAULT_PROPERTIES_NAME), conf.resolve(ANNE.DEFAULT_PROPERTIES_NAME));
        String props = "node.networkName=ANNE-TESTNET\n"
                + "anne.nodeSecret=" + node.secret + "\n"
                + "anne.nodeAccountId=" + node.nid + "\n"
                + "DB.Url=" + SERVER + node.db + "\n"
                + "DB.Username=root\nDB.Password=\n"
                + "P2P.Port=" + node.p2pPort + "\n"
                + "API.Port=" + node.apiPort + "\n"
                + "node.TOR_SOCKS_PORT=" + socksPort + "\n"
                + "node.TOR_CONTROL_PORT=" + freePort() + "\n"
                + "P2P.BootstrapNidPeers=" + other.nid + "\n"
                + extra;
        Files.writeString(conf.resolve(ANNE.PROPERTIES_NAME), props);
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File log = node.dir.resolve("node.log").toFile();
        processes.add(new ProcessBuilder(javaBin(), "-cp", cp, TorIsUp.class.getName(), "--headless", "--config", conf.toString())
                .directory(node.dir.toFile()).redirectErrorStream(true).redirectOutput(log).start());
        System.out.println("node " + node.name + " (" + node.nid + ") logs to " + log);
    }

    /** The schema the node itself runs, plus both test accounts with their public keys. */
    private static void prepareDatabase(String db) throws Exception {
        TestNode.createDatabase(db);
        try (Connection c = DriverManager.getConnection(SERVER + db, "root", ""); Statement s = c.createStatement()) {
            try (PreparedStatement p = c.prepareStatement("INSERT INTO account (id, height, latest, creation_height, public_key, key_height, balance, unconfirmed_balance) VALUES (?, 0, TRUE, 0, ?, 0, 10000000000, 10000000000)")) {
                for (Node n : new Node[] {a, b}) {
                    p.setLong(1, Convert.parseUnsignedLong(n.nid));
                    p.setBytes(2, n.publicKey);
                    p.executeUpdate();
                }
            }
            // with a relon in its database a node boots as one that holds the network's hypergraph
            // (an empty one stays corrupt and forges nothing)
            s.execute("INSERT INTO relons (transaction_id, from_nid, type, reln, to_type, to_s, height) VALUES (9000001, 1, 0, 2, 8, '8', 0)");
        }
    }

    private static boolean databaseExists(Connection c, String db) throws SQLException {
        try (ResultSet rs = c.getMetaData().getCatalogs()) {
            while (rs.next()) {
                if (db.equalsIgnoreCase(rs.getString(1))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long blockIdAt(String db, int height) {
        return queryLong(db, "SELECT id FROM block WHERE height = ?", height);
    }

    private static long queryLong(String db, String sql, Integer param) {
        try (Connection c = DriverManager.getConnection(SERVER + db, "root", ""); PreparedStatement p = c.prepareStatement(sql)) {
            if (param != null) {
                p.setInt(1, param);
            }
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject api(Node node, String requestType) {
        try {
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + node.apiPort + "/api?requestType=" + requestType)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return JsonParser.parseString(r.body()).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static String mode(Node node) {
        JsonObject metrics = api(node, "showcaseMetrics");
        return metrics == null || !metrics.has("result") ? null : metrics.getAsJsonObject("result").get("annode_mode").getAsString();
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

    private static boolean listening(int port) {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String javaBin() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }
}
