/*
 * Answers STUN Binding and TURN Allocate requests on one UDP socket from a single background
 * thread. start() launches runServer, which receives each datagram into a shared buffer, applies a
 * per-source-IP rate limit and a minimum header length, and then hands the datagram to
 * processPacket. processPacket can drop senders outside local ranges, checks the magic cookie and
 * picks a handler by message type. Each handler builds its reply in a ByteBuffer left positioned
 * after its last attribute, and addFingerprintAndSend then patches the length, appends FINGERPRINT
 * and sends the reply. Rate counts and allocations persist in maps across packets, and stop()
 * clears the running flag and closes the socket to end the loop.
 */
package anne.external_data;

import anne.peer.Peers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StunTurnServer {
    /**
     * Requests must carry this value at bytes 4 to 7, responses write it back, and it doubles as
     * the XOR key for mapped addresses, with its high 16 bits used for ports.
     */
    private static final int MAGIC_COOKIE = 0x2112A442;
    /**
     * Together with the window below, this lets a source IP have 60 packets accepted per window,
     * with the window counted from its first packet.
     */
    private static final int MAX_REQUESTS_PER_MINUTE = 60;
    private static final long RATE_LIMIT_WINDOW_MS = 60000; // 1 minute
    /**
     * Given in seconds: multiplied by 1000 for the allocation's expiry and sent unchanged in the
     * LIFETIME attribute.
     */
    private static final int DEFAULT_ALLOCATION_LIFETIME = 600; // 10 minutes in seconds
    
    private final DatagramSocket socket;
    /**
     * Volatile so that a stop() call from another thread is seen by the receive loop once receive
     * returns.
     */
    private volatile boolean running = false;
    private Thread serverThread;
    /**
     * Guarded by synchronizing on the map itself in checkRateLimit and keyed by source host
     * address; an entry is replaced when its window lapses but is never removed here.
     */
    private final Map<String, RequestCounter> requestCounts = new HashMap<>();
    /**
     * Keyed by "host:port" of the requester, so each source port gets its own allocation.
     */
    private final Map<String, TurnAllocation> turnAllocations = new ConcurrentHashMap<>();
    private final Map<String, String> credentials = new HashMap<>(); // username -> password
    private static final Logger log = LoggerFactory.getLogger(StunTurnServer.class);
    /**
     * When true, processPacket drops datagrams whose source is not loopback, site-local or
     * unique-local IPv6.
     */
    private Boolean bIS_LOCALHOST_ONLY = true;

    public StunTurnServer(int port, Boolean bIS_LOCAL_ONLY) throws SocketException {
        // The bind happens here rather than in start(), so a port that is in use fails at
        // construction.
        this.socket = new DatagramSocket(port);
        bIS_LOCALHOST_ONLY = bIS_LOCAL_ONLY;
        // Add some default credentials
        credentials.put("webrtc", "CHANGE_ME_PASSWORD");
        credentials.put("test", "CHANGE_ME_PASSWORD");
    }

    public void addCredential(String username, String password) {
        credentials.put(username, password);
    }

    public void start() {
        // Only one server thread runs at a time: a second call while running returns without
        // creating another.
        if (running) return;

        running = true;
        serverThread = new Thread(() -> runServer(), "STUN-TURN-Server");
        serverThread.start();

        log.info("STUN/TURN server started on UDP port " + socket.getLocalPort());
        log.info("Available users: " + credentials.keySet());
    }

    private void runServer() {
        // One buffer serves every receive, which works because processPacket finishes, including
        // copying the transaction ID into the reply, before the next receive overwrites it.
        byte[] buffer = new byte[4096];

        while (running) {
            try {
                // A fresh packet per loop restores the full buffer length; a reused packet would
                // keep the shorter length left by the previous receive.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);

                // The rate check runs before the length check, so short or malformed datagrams
                // also use up the sender's allowance.
                if (!checkRateLimit(packet.getAddress().getHostAddress())) {
                    continue; // Rate limited
                }

                // 20 bytes is the STUN header, so the transaction ID bytes 8 to 19 that the
                // handlers copy into replies belong to this datagram.
                if (packet.getLength() < 20) {
                    continue; // Too short to be STUN/TURN
                }

                processPacket(packet);

            } catch (SocketException e) {
                // stop() closes the socket, which makes receive throw; running is already false by
                // then, so that shutdown error is not printed.
                if (running) {
                    System.err.println("Socket error: " + e.getMessage());
                }
            } catch (Exception e) {
                // Any other failure is printed and the loop continues, so one bad datagram does
                // not end the server.
                System.err.println("Processing error: " + e.getMessage());
            }
        }
    }

    private boolean isULA(InetAddress addr) {
        if (addr instanceof Inet6Address) {
            byte[] bytes = addr.getAddress();
            // ULA = fc00::/7 → first byte is 0xFC or 0xFD
            return (bytes[0] & 0xFE) == 0xFC;
        }
        return false;
    }    

    private void processPacket(DatagramPacket packet) throws IOException {

        if (bIS_LOCALHOST_ONLY) {
            // Only respond to STUN/TURN to localhost or private networks
            InetAddress addr = packet.getAddress();
            // isSiteLocalAddress does not cover IPv6 unique-local addresses, so isULA fills that
            // gap.
            if (!packet.getAddress().isLoopbackAddress() && !addr.isSiteLocalAddress() && !isULA(addr)) {
                System.out.println("This is not STUN available to external");
                return; // Ignore packets from public addresses
            }
        }

        // The view is limited to the received length, so leftover bytes from a longer earlier
        // datagram in the shared buffer stay outside it.
        ByteBuffer req = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        req.order(ByteOrder.BIG_ENDIAN);

        // Verify STUN magic cookie
        short msgType = req.getShort();
        // The declared message length is skipped; parseUsername bounds its walk by the datagram's
        // real length instead.
        req.getShort(); // length
        int cookie = req.getInt();
        if (cookie != MAGIC_COOKIE) {
            return; // Not a STUN packet
        }

        // Any other message type gets no reply.
        if (msgType == 0x0001) { // Binding Request (STUN)
            handleStunRequest(packet);
        } else if (msgType == 0x0003) { // Allocate Request (TURN)
            handleTurnRequest(packet, req);
        }
    }

    private void handleStunRequest(DatagramPacket packet) throws IOException {
        // 256 bytes covers the largest reply built here: a 20-byte header, a 24-byte IPv6 address
        // attribute and an 8-byte fingerprint, 52 bytes in all.
        ByteBuffer resp = ByteBuffer.allocate(256);
        resp.order(ByteOrder.BIG_ENDIAN);

        // STUN Binding Response
        resp.putShort((short) 0x0101);
        // Placeholder length, patched in addFingerprintAndSend once all attributes are written.
        resp.putShort((short) 0);
        resp.putInt(MAGIC_COOKIE);
        resp.put(packet.getData(), 8, 12); // Copy Transaction ID

        // XOR-MAPPED-ADDRESS (RFC 5389)
        InetAddress clientAddr = packet.getAddress();
        int clientPort = packet.getPort();

        if (clientAddr instanceof Inet4Address) {
            resp.putShort((short) 0x0020); // XOR-MAPPED-ADDRESS
            resp.putShort((short) 8);      // Length
            resp.put((byte) 0);            // Reserved
            resp.put((byte) 0x01);         // IPv4
            
            // XOR port with magic cookie high 16 bits (0x2112)
            short xorPort = (short) (clientPort ^ (MAGIC_COOKIE >>> 16));
            // Example: client port 54321 is 0xD431, and 0xD431 ^ 0x2112 = 0xF523, so 62755 goes on
            // the wire.
            resp.putShort(xorPort);
            
            // XOR IP with magic cookie
            byte[] ipBytes = clientAddr.getAddress();
            int ipInt = ByteBuffer.wrap(ipBytes).order(ByteOrder.BIG_ENDIAN).getInt();
            int xorIp = ipInt ^ MAGIC_COOKIE;
            resp.putInt(xorIp);
        } else if (clientAddr instanceof Inet6Address) {
            resp.putShort((short) 0x0020); // XOR-MAPPED-ADDRESS
            resp.putShort((short) 20);     // Length
            resp.put((byte) 0);            // Reserved
            resp.put((byte) 0x02);         // IPv6
            resp.putShort((short) (clientPort ^ (MAGIC_COOKIE >>> 16)));
            // XOR IP with magic cookie followed by transaction ID
            byte[] ipBytes = clientAddr.getAddress();
            byte[] data = packet.getData();
            for (int i = 0; i < 16; i++) {
                // For i from 0 to 3, the shifts 24, 16, 8 and 0 give the cookie bytes from most
                // significant to least; for i from 4 to 15, data[4+i] reads request bytes 8 to 19,
                // the transaction ID.
                byte key = i < 4 ? (byte) (MAGIC_COOKIE >>> (24 - 8 * i)) : data[4 + i];
                resp.put((byte) (ipBytes[i] ^ key));
            }
        }

        // Add FINGERPRINT (RFC 5389, optional but recommended)
        addFingerprintAndSend(resp, packet);
    }

    private void handleTurnRequest(DatagramPacket packet, ByteBuffer req) throws IOException {
        // Parse attributes to get username
        String username = parseUsername(req);

        // Allocation requires a USERNAME attribute whose value is a key in credentials; otherwise
        // the requester gets a 401 error response.
        if (username == null || !credentials.containsKey(username)) {
            log.info("❌ TURN auth failed: no username");
            sendErrorResponse(packet, 401, "Unauthorized");
            return;
        }

        // Create or get allocation
        String clientKey = packet.getAddress().getHostAddress() + ":" + packet.getPort();
        TurnAllocation alloc = turnAllocations.get(clientKey);

        // An unexpired allocation is reused unchanged, so repeating Allocate does not push back
        // its expiry; an expired one is replaced with a fresh one.
        if (alloc == null || alloc.isExpired()) {
            alloc = new TurnAllocation(
                packet.getAddress(),
                packet.getPort(),
                System.currentTimeMillis() + DEFAULT_ALLOCATION_LIFETIME * 1000,
                username
            );
            turnAllocations.put(clientKey, alloc);
        }

        // Send allocation response
        sendTurnResponse(packet, alloc);
    }

    private String parseUsername(ByteBuffer req) {
        // Walk the attributes after the 20-byte header looking for USERNAME
        int pos = 20;
        // Reads use absolute offsets, so the buffer position left by processPacket does not
        // matter; the limit is the datagram length.
        while (pos + 4 <= req.limit()) {
            int type = req.getShort(pos) & 0xFFFF;
            int len = req.getShort(pos + 2) & 0xFFFF;
            // A truncated attribute ends the walk, and the method then returns null.
            if (pos + 4 + len > req.limit()) break;
            if (type == 0x0006) {
                byte[] name = new byte[len];
                for (int i = 0; i < len; i++) name[i] = req.get(pos + 4 + i);
                return new String(name, StandardCharsets.UTF_8);
            }
            // Values are padded to 4-byte boundaries: a length of 5 rounds to (5+3)&~3 = 8, so the
            // next attribute starts 12 bytes further on.
            pos += 4 + ((len + 3) & ~3);
        }
        return null;
    }

    private void sendTurnResponse(DatagramPacket packet, TurnAllocation alloc) throws IOException {
        ByteBuffer resp = ByteBuffer.allocate(512);
        resp.order(ByteOrder.BIG_ENDIAN);

        // TURN Allocate Success Response
        resp.putShort((short) 0x0103);
        resp.putShort((short) 0);
        resp.putInt(MAGIC_COOKIE);
        resp.put(packet.getData(), 8, 12); // Copy Transaction ID

        // XOR-RELAYED-ADDRESS
        resp.putShort((short) 0x0016);
        resp.putShort((short) 8);
        resp.put((byte) 0x00); // Reserved
        resp.put((byte) 0x01); // IPv4
        
        // Relayed port (use the server's port for now)
        short xorPort = (short) (socket.getLocalPort() ^ (MAGIC_COOKIE >>> 16));
        resp.putShort(xorPort);
        
        // Server's public IP
        try {
			
			// The public address comes from Peers and is resolved with InetAddress.getByName; only
			// UnknownHostException falls back to the local host address, and other exceptions
			// propagate to runServer.
			String ip = Peers.getMyExternalIP();
			
			InetAddress serverPublicIp = InetAddress.getByName(ip);
			byte[] ipBytes = serverPublicIp.getAddress();
			int ipInt = ByteBuffer.wrap(ipBytes).order(ByteOrder.BIG_ENDIAN).getInt();
			int xorIp = ipInt ^ MAGIC_COOKIE;
			resp.putInt(xorIp);
        }catch (UnknownHostException e) {
			// Fallback - use localhost
            byte[] ipBytes = InetAddress.getLocalHost().getAddress();
            int ipInt = ByteBuffer.wrap(ipBytes).order(ByteOrder.BIG_ENDIAN).getInt();
            int xorIp = ipInt ^ MAGIC_COOKIE;
            resp.putInt(xorIp);
		}
        

        // Lifetime
        resp.putShort((short) 0x000D);
        resp.putShort((short) 4);
        // The full 600 seconds is sent whether the allocation was just created or reused.
        resp.putInt(DEFAULT_ALLOCATION_LIFETIME);

        // Add fingerprint and send
        addFingerprintAndSend(resp, packet);
    }

    private void sendErrorResponse(DatagramPacket packet, int errorCode, String reason) throws IOException {
        ByteBuffer resp = ByteBuffer.allocate(256);
        resp.order(ByteOrder.BIG_ENDIAN);

        // Allocate Error Response type
        short errorType = (short) 0x0113;
        // 0x0113 is the Allocate error-response type, which matches the only caller,
        // handleTurnRequest.
        resp.putShort(errorType);
        resp.putShort((short) 0);
        resp.putInt(MAGIC_COOKIE);
        resp.put(packet.getData(), 8, 12);

        // ERROR-CODE attribute
        resp.putShort((short) 0x0009);
        resp.putShort((short) 4);
        resp.putShort((short) 0); // Reserved
        // Example: 401 gives class 401 / 100 = 4 and number 401 % 100 = 1.
        resp.put((byte) (errorCode / 100)); // Class
        resp.put((byte) (errorCode % 100)); // Number

        addFingerprintAndSend(resp, packet);
    }

    private void addFingerprintAndSend(ByteBuffer resp, DatagramPacket packet) throws IOException {
        // Fix length, the fingerprint's 8 bytes included: the CRC covers the header
        resp.putShort(2, (short) (resp.position() - 20 + 8));

        // Calculate CRC32 fingerprint
        byte[] messageSoFar = new byte[resp.position()];
        // The buffer came from allocate, so its limit is its capacity; rewind moves the position
        // to 0 so the get copies from the header onward.
        resp.rewind();
        resp.get(messageSoFar);

        CRC32 crc32 = new CRC32();
        crc32.update(messageSoFar);
        int fingerprint = (int)crc32.getValue() ^ 0x5354554e; // XOR with "STUN"

        // The position is moved back to the end of the copied bytes so that FINGERPRINT is
        // appended after them.
        resp.position(messageSoFar.length);
        resp.putShort((short) 0x8028); // FINGERPRINT
        resp.putShort((short) 4);
        resp.putInt(fingerprint);

        // Send
        byte[] responseData = new byte[resp.position()];
        resp.rewind();
        resp.get(responseData);
        socket.send(new DatagramPacket(responseData, responseData.length, packet.getAddress(), packet.getPort()));
    }

    private boolean checkRateLimit(String clientIP) {
        synchronized (requestCounts) {
            long currentTime = System.currentTimeMillis();
            
            RequestCounter counter = requestCounts.get(clientIP);

            // The window lapses only after strictly more than 60000 ms, so a packet at exactly
            // 60000 ms still counts in the old window.
            if (counter == null || currentTime - counter.startTime > RATE_LIMIT_WINDOW_MS) {
                // Reset counter for new window
                requestCounts.put(clientIP, new RequestCounter(currentTime, 1));
                return true;
            }

            // Trace: the first packet stores count 1, and the next 59 raise it to 60, so 60
            // packets pass; the 61st fails this test until the window lapses.
            if (counter.count < MAX_REQUESTS_PER_MINUTE) {
                counter.count++;
                return true;
            }

            return false; // Rate limit exceeded
        }
    }

    private static class TurnAllocation {
        InetAddress clientAddress;
        int clientPort;
        /**
         * Absolute expiry in epoch milliseconds, compared against the current time by isExpired.
         */
        long expiryTime;
        String username;

        TurnAllocation(InetAddress clientAddress, int clientPort, long expiryTime, String username) {
            this.clientAddress = clientAddress;
            this.clientPort = clientPort;
            this.expiryTime = expiryTime;
            this.username = username;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expiryTime;
        }
    }

    private static class RequestCounter {
        long startTime;
        /**
         * Changed only while holding the requestCounts lock in checkRateLimit.
         */
        int count;

        RequestCounter(long startTime, int count) {
            this.startTime = startTime;
            this.count = count;
        }
    }

    public void stop() {
        // running is cleared before the socket is closed so that runServer exits quietly instead
        // of printing the SocketException that the close causes.
        running = false;
        if (serverThread != null) {
            serverThread.interrupt();
        }
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        System.out.println("STUN/TURN server stopped");
    }

}
