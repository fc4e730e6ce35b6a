/*
 * Runs an embedded SubEthaSMTP server that accepts mail for the configured domains and hands each
 * message to the ANNE network. The factory hands out a handler only after checking that, in Tor
 * mode, the client is on loopback and that its IP is not under a ban. The handler collects RCPT TO
 * addresses, parses the message in data() and routes it on a background thread, either to local
 * storage or to a remote annode for each recipient. A bad recipient bans the sending IP for an
 * hour, both in the factory's maps and through an iptables rule that is removed when the ban is
 * found expired or is lifted.
 */
package anne.external_data;

import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.Helpers;
import anne.gui.amailHelper;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Conversions;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

public class AnneSmtpServer {
    private static final Logger logger = LoggerFactory.getLogger(AnneSmtpServer.class);
    private SMTPServer smtpServer;
    private int smtpPort;
    /**
     * Lower-cased copies of Props.SMTP_DOMAINS; every domain check lower-cases its input first, so
     * matching ignores case.
     */
    private final List<String> acceptedDomains;


    /**
     * Static check against the server returned by ANNE.getSMTP(); returns false when no server is
     * registered, and domain must be non-null because it is lower-cased before the lookup.
     */
    public static Boolean isAcceptedDomain(String domain) {
        AnneSmtpServer smtp = ANNE.getSMTP();
        
        if (smtp != null && smtp.acceptedDomains.contains(domain.toLowerCase())) {
            logger.info("(isAcceptedDomain) domain: {} TRUE", domain);
            System.out.println("is accepted domain: "+domain + " TRUE");
            return true;
        }
        logger.info("(isAcceptedDomain) domain: {} FALSE", domain);
        System.out.println("is accepted domain: "+domain + " FALSE");
        return false;
    }

    public AnneSmtpServer() {

        // The domain list is read once here and copied, so later property changes are not seen by
        // this object.
        List<String> rawDomains = ANNE.getPropertyService().getStringList(Props.SMTP_DOMAINS);
        acceptedDomains = new ArrayList<>();
        for (String domain : rawDomains) {
            acceptedDomains.add(domain.toLowerCase());
        }
        logger.info("SMTP Server accepting domains: {}", acceptedDomains);
    }


    /**
     * Needs at least one accepted domain, since the first one becomes the server's host name and
     * get(0) throws on an empty list. In Tor mode the loopback binding limits connections to local
     * processes, and create() repeats the check for each client.
     */
    public void start(int port) {
        smtpPort = port;
        MessageHandlerFactory factory = new AnneMessageHandlerFactory();

        smtpServer = new SMTPServer(factory);
        smtpServer.setPort(port);
        smtpServer.setHostName(acceptedDomains.get(0)); // Use first domain as hostname

        // Bind to localhost only when Tor is enabled (secure)
        if (ANNE.getPropertyService().getBoolean(Props.TOR_AMAIL)) {
            smtpServer.setBindAddress(InetAddress.getLoopbackAddress());
            logger.info("\ud83d\udd12 SMTP bound to localhost only (Tor mode)");
        } else {
            logger.info("\u26a0\ufe0f SMTP bound to all interfaces (non-Tor mode)");
        }



        smtpServer.start();

        logger.info("SMTP server started on port {} for domains: {}", port, acceptedDomains);
    }


    /**
     * Does nothing when start() was never called.
     */
    public void stop() {
        if (smtpServer != null) {
            smtpServer.stop();
        }
    }

    /**
     * Shared by all handlers of this server: holds the per-IP attempt history and the ban
     * expiries, and runs iptables to mirror bans at the firewall. Handlers report bad recipients
     * back through recordBadAttempt.
     */
    private class AnneMessageHandlerFactory implements MessageHandlerFactory {

        // Track bad sender attempts per IP: IP -> list of timestamps
        private final Map<String, List<Long>> badSenderAttempts = new HashMap<>();
        // Track banned IPs: IP -> ban expiry timestamp
        private final Map<String, Long> bannedIPs = new HashMap<>();
        /**
         * With a limit of 1, the very first bad attempt inside the window triggers a ban.
         */
        private static final int MAX_BAD_ATTEMPTS = 1;     // Ban after 1 bad attempt
        /**
         * Serves both as the ban length and as the window after which old attempts are forgotten;
         * 3600000 ms is the 60 minutes shown in the ban log.
         */
        private static final int BAN_DURATION_MS = 3600000; // 1-hr


        /**
         * Rejects a client by throwing instead of returning a handler; in Tor mode a non-loopback
         * client is refused before the ban table is consulted.
         */
        @Override
        public MessageHandler create(MessageContext ctx) {

            String remoteIP = getIPFromSocketAddress(ctx.getRemoteAddress());
            //extra check -make sure this is tor -to prevent clearnet spam.
            if (ANNE.getPropertyService().getBoolean(Props.TOR_AMAIL)) {
                // Verify connection is only from localhost
                if (!"127.0.0.1".equals(remoteIP) && !"0:0:0:0:0:0:0:1".equals(remoteIP) && !"::1".equals(remoteIP)) {
                    logger.warn("\ud83d\udeab Rejected SMTP connection from non-Tor IP: {}", remoteIP);
                    throw new RuntimeException("421 4.7.0 Connection rejected - only Tor connections allowed");
                }
                logger.debug("\u2705 Tor mode: Connection accepted from localhost: {}", remoteIP);
            } else {
                logger.debug("Non-Tor mode: Connection from: {}", remoteIP);
            }
            // An expired ban is cleared inside isIPBanned, so this call may also delete a firewall
            // rule.
            if (isIPBanned(remoteIP)) {
                logger.warn("Rejected connection from banned IP: {}", remoteIP);
                throw new RuntimeException("421 4.7.0 Connection rejected - too many invalid attempts");
            }
            return new AnneMessageHandler(acceptedDomains, remoteIP, this);
        }
        /**
         * Returns the literal "unknown" when the address is not an InetSocketAddress or has no
         * InetAddress; recordBadAttempt skips that value, so such clients are never banned.
         */
        private String getIPFromSocketAddress(SocketAddress socketAddress) {
            if (socketAddress instanceof InetSocketAddress) {
                InetSocketAddress inetAddr = (InetSocketAddress) socketAddress;
                InetAddress addr = inetAddr.getAddress();
                if (addr != null) {
                    return addr.getHostAddress();
                }
            }
            return "unknown";
        }

        /**
         * Synchronized because all handlers share the two maps. Example: an old attempt at t=0 and
         * a new one at t=3,700,000 ms; since 3,700,000 − 0 > 3,600,000 the old entry is pruned,
         * the list restarts with the new time, size 1 meets MAX_BAD_ATTEMPTS, and the IP is banned
         * until t=7,300,000.
         */
        public synchronized void recordBadAttempt(String remoteIP) {
            if ("unknown".equals(remoteIP)) return;

            long now = System.currentTimeMillis();

            // Clean up old attempts (older than 1 hour)
            if (badSenderAttempts.containsKey(remoteIP)) {
                List<Long> attempts = badSenderAttempts.get(remoteIP);
                attempts.removeIf(time -> now - time > BAN_DURATION_MS); // Remove after BAN_DURATION_MS

                // Dropping an emptied list lets computeIfAbsent below start a fresh one.
                if (attempts.isEmpty()) {
                    badSenderAttempts.remove(remoteIP);
                }
            }

            // Add new attempt
            List<Long> attempts = badSenderAttempts.computeIfAbsent(remoteIP, k -> new ArrayList<>());
            attempts.add(now);

            // Ban IP if too many bad attempts
            if (attempts.size() >= MAX_BAD_ATTEMPTS) {
                // A repeat attempt from an already banned IP restarts the hour from now.
                Long previousExpiry = bannedIPs.put(remoteIP, now + BAN_DURATION_MS);
                logger.warn("Banned IP {} for {} minutes - {} invalid attempts",
                        remoteIP, (BAN_DURATION_MS / 60000), attempts.size());
                if (previousExpiry == null) {
                    addToFirewall(remoteIP);
                }
            }
        }

        /**
         * Expiry is checked lazily, only when that IP next connects. An expired entry is removed
         * from both maps and its firewall rule deleted before returning false.
         */
        private synchronized boolean isIPBanned(String remoteIP) {
            Long banExpiry = bannedIPs.get(remoteIP);
            if (banExpiry == null) {
                return false;
            }

            if (System.currentTimeMillis() > banExpiry) {
                // Ban expired, remove it
                bannedIPs.remove(remoteIP);
                badSenderAttempts.remove(remoteIP);
                removeFromFirewall(remoteIP);
                return false;
            }

            return true;
        }
        /**
         * Inserts, through sudo, a DROP rule for the server's TCP port from this source at the top of
         * INPUT and waits for iptables to exit; on a non-zero exit only the first stderr line is
         * logged. Exceptions are only logged, so a failed firewall call leaves the in-memory ban
         * in place.
         */
        private void addToFirewall(String remoteIP) {
            try {
                String iptables = "/usr/sbin/iptables";

                Process p = Runtime.getRuntime().exec(new String[]{
                        "sudo", iptables, "-I", "INPUT", "1",
                        "-p", "tcp", "--dport", String.valueOf(smtpPort),
                        "-s", remoteIP, "-j", "DROP"
                });

                int exitCode = p.waitFor();
                if (exitCode == 0) {
                    logger.info("\ud83d\udd25\ud83d\udd28 IP {} has been BANNED at firewall level", remoteIP);
                } else {
                    try (Scanner s = new Scanner(p.getErrorStream())) {
                        String error = s.hasNext() ? s.nextLine() : "unknown";
                        logger.error("iptables failed for {}: {}", remoteIP, error);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to ban IP {}", remoteIP, e);
            }
        }

        /**
         * Returns a copy, so callers cannot change the ban table through it.
         */
        public Map<String, Long> getBannedIPs() {
            return new HashMap<>(bannedIPs);
        }

        /**
         * Clears the ban and the attempt history and deletes the firewall rule whether or not the
         * IP was banned.
         */
        public void unbanIP(String ip) {
            bannedIPs.remove(ip);
            badSenderAttempts.remove(ip);
            removeFromFirewall(ip);
            logger.info("IP {} unbanned and removed from firewall", ip);
        }

        /**
         * Deletes a rule with the same match as addToFirewall; a non-zero exit is logged as no
         * such rule.
         */
        private void removeFromFirewall(String remoteIP) {
            try {
                Process p = Runtime.getRuntime().exec(new String[]{
                        "sudo", "/usr/sbin/iptables", "-D", "INPUT",
                        "-p", "tcp", "--dport", String.valueOf(smtpPort),
                        "-s", remoteIP, "-j", "DROP"
                });

                int exitCode = p.waitFor();
                if (exitCode == 0) {
                    logger.info("Firewall rule removed for IP: {}", remoteIP);
                } else {
                    logger.debug("No firewall rule found for IP: {}", remoteIP);
                }
            } catch (Exception e) {
                logger.error("Failed to remove firewall rule for IP: {}", remoteIP, e);
            }
        }
    }

    /**
     * Holds the envelope state of the transaction it serves: the MAIL FROM address and the RCPT TO
     * addresses that passed the domain check.
     */
    private class AnneMessageHandler implements MessageHandler {
        private final Logger logger = LoggerFactory.getLogger(AnneMessageHandler.class);

        private String fromAddress;
        private final List<String> validRecipients = new ArrayList<>();
        private final List<String> acceptedDomains;
        private final String remoteIP;
        private final AnneMessageHandlerFactory factory;

        public AnneMessageHandler(List<String> acceptedDomains, String remoteIP, AnneMessageHandlerFactory factory) {
            this.acceptedDomains = acceptedDomains;
            this.remoteIP = remoteIP;
            this.factory = factory;
        }

        @Override
        public void from(String from) {
            // Kept as the fallback sender; data() overwrites it with the message's From header
            // when one is present.
            this.fromAddress = from;
            logger.info("From: {}", from);
        }


        @Override
        public void recipient(String recipient) {
            // Validate email format
            String[] parts = recipient.split("@");
            if (parts.length != 2) {
                if (factory != null) {
                    factory.recordBadAttempt(remoteIP);
                }
                throw new RuntimeException("550 5.1.2 Invalid recipient address");
            }

            String domainAddr = parts[1].toLowerCase();

            // Check if we handle this domain
            if (!acceptedDomains.contains(domainAddr)) {
                // Record invalid recipient attempt
                if (factory != null) {
                    factory.recordBadAttempt(remoteIP);
                }
                logger.info("Rejected RCPT TO: {} from {} - domain not handled", recipient, remoteIP);
                throw new RejectException(550, "5.1.2 Recipient domain not handled");
            }

            // Accept anything to ANYTHING@accepted-domain ( functional annedress )
            validRecipients.add(recipient);
            // Any local part is accepted here; routeAmailToNeuron later decides whether it names a
            // neuron or an alias.
            logger.info("Recipient (RCPT TO): {} from {}", recipient, remoteIP);
        }


        @Override
        public void data(InputStream data) {

            // Without any accepted recipient the message body is never read or routed.
            if (validRecipients.isEmpty()) {
                logger.warn("No valid ANNE network recipients found - rejecting email from {}", remoteIP);
                return;
            }


            try {
                if (validRecipients.isEmpty()) {
                    logger.warn("No valid ANNE network recipients found - rejecting email");
                    return;
                }

                // Read entire email into byte array
                byte[] amailData = readAllBytes(data);
                // readAllBytes has buffered the whole message in memory, and the MIME parse below
                // works on that copy.
                System.out.println("SMTP data() - bytes read: "+amailData.length);

                //DEBUG
                if (amailData.length == 0) {
                    System.out.println("ERROR: No data read from SMTP input stream");
                    return;
                }

                System.out.println(amailData.length);

                // DEBUG: Print the amail content
                String emailPreview = new String(amailData, 0, Math.min(100, amailData.length), StandardCharsets.UTF_8);
                System.out.println("amail preview: " + emailPreview);
                // Parse with JavaMail to extract headers
                Properties props = new Properties();
                // Empty properties are enough because the session only parses the buffered bytes
                // and sends nothing.
                Session session = Session.getDefaultInstance(props);
                MimeMessage message = new MimeMessage(session,
                        new ByteArrayInputStream(amailData));

                // Extract sender
                String senderAddress = null;
                // The header From, when present, replaces the envelope sender in fromAddress.
                // senderAddress starts null, so the check below always copies fromAddress into it.
                // Example: MAIL FROM a@x with header From b@y gives sender b@y; without a From
                // header it stays a@x.
                Address[] fromAddresses = message.getFrom();
                if (fromAddresses != null && fromAddresses.length > 0) {
                    fromAddress = fromAddresses[0].toString();
                }

                //assertion check
                if(senderAddress==null||senderAddress.isEmpty()) {
                    senderAddress = fromAddress;
                }

                // Extract subject
                String subject = message.getSubject();
                // A missing Subject becomes empty, so routing never receives null.
                if (subject == null) subject = "";

                // Extract BCC recipients from RCPT TO
                List<String> neuronRecipients = new ArrayList<>();
                String domainAddr = null;

                Map<String, String> neuronRecipientsWithDomain = new HashMap<>();

                // Deduplicates by local part and domain. "bob@d1" and "bob@d2" give two entries,
                // one per domain. The local part keeps its case, so "Bob@d1" and "bob@d1"
                // stay separate.
                for (String recipient : validRecipients) {
                    domainAddr = recipient.split("@")[1].toLowerCase();
                    String neuronId = recipient.split("@")[0];
                    String recipientKey = neuronId + "@" + domainAddr;
                    if (neuronRecipientsWithDomain.containsKey(recipientKey)) {
                        continue;
                    }
                    neuronRecipients.add(neuronId);
                    neuronRecipientsWithDomain.put(recipientKey,domainAddr);
                }



                if (neuronRecipients.isEmpty()) {
                    logger.warn("No ANNE network recipients found");
                    return;
                }

                // Get TO and CC headers
                String toHeader = formatAddresses(message.getRecipients(Message.RecipientType.TO));
                String ccHeader = formatAddresses(message.getRecipients(Message.RecipientType.CC));

                logger.info("Email subject: {}", subject);
                logger.info("TO header: {}", toHeader);
                logger.info("CC header: {}", ccHeader);
                logger.info("BCC recipients (from RCPT): {}", neuronRecipients);

                // Process asynchronously
                String finalSenderFrom = senderAddress;
                // Copied into effectively final locals because the lambda below captures them.
                String finalSubject = subject;
                byte[] finalEmailData = amailData;

                // Routing runs on a new thread per message, so data() returns without waiting for
                // lookups or forwards. Each recipient has its own try block, so one failure does
                // not stop the rest.
                new Thread(() -> {
                    for (Map.Entry<String, String> entry : neuronRecipientsWithDomain.entrySet()) {
                        String recipientNeuronId = entry.getKey().split("@")[0];
                        String domain = entry.getValue();

                        try {
                            routeAmailToNeuron(recipientNeuronId, finalSenderFrom, finalSubject, finalEmailData,domain);
                        } catch (Exception ex) {
                            logger.error("Failed to route amail to neuron: {}", recipientNeuronId, ex);
                        }
                    }
                }).start();

            } catch (Exception e) {
                // Read and parse failures are logged and passed back to the server as an error
                // reply.
                logger.error("Error processing amail", e);
                throw new RejectException(451, "4.3.0 Error processing message");
            }
        }

        /**
         * Read all bytes from InputStream
         */
        private byte[] readAllBytes(InputStream data) throws Exception {
            // Reads in 8192-byte chunks until end of stream, so the returned array holds the
            // entire message.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int bytesRead;

            while ((bytesRead = data.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }

            return buffer.toByteArray();
        }


        /**
         * Joins addresses with ", "; a null or empty array gives an empty string.
         */
        private String formatAddresses(Address[] addresses) {
            if (addresses == null || addresses.length == 0) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < addresses.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(addresses[i].toString());
            }
            return sb.toString();
        }

        /**
         * A local part that is not a valid neuron id is treated as a lower-cased alias and
         * resolved through resolveIdentity for this domain. The resolved annode_nid then decides
         * between the local INBOX under user_nid and a forward to that annode through a temporary
         * peer. A neuron id is stored locally when it equals this annode's id, forwarded directly
         * when Peers knows it, and otherwise looked up in usermap. Recipients that cannot be
         * resolved go to sendBounceNotification, and every exception is caught and logged here.
         */
        private void routeAmailToNeuron(String nidOrAlias, String fromAddress, String subject, byte[] amailData, String domain) {
            try {
                String myAnnodeNid = ANNE.annode_nidlongstr;

                GHOSTDBManager cm = ANNE.getGhostM();

                if(!amailHelper.isValidNeuronId(nidOrAlias)) {
                    String alias = nidOrAlias.toLowerCase();
                    System.out.println("THIS IS AN ALIAS/ANNDLE: "+alias);

                    JsonObject resolution = cm.resolveIdentity(domain,alias);
                    // A resolution without a "resolved" field makes get(...) return null, and the
                    // resulting exception lands in the outer catch.
                    if(resolution != null && resolution.get("resolved").getAsBoolean()) {
                        String userNid = resolution.get("user_nid").getAsString();
                        String their_annodeNid = resolution.get("annode_nid").getAsString();
                        if(their_annodeNid.equals(myAnnodeNid)) {
                            System.out.println("store localy, this is to the annode");
                            amailHelper.storeEmailLocally(userNid, fromAddress, subject, amailData,domain,"INBOX");
                            return;
                            }
                        Long remote_annode_nid = Conversions.getSignedLong(their_annodeNid);
                        PeerImpl pi = Helpers.getOrAddTempPeer(remote_annode_nid);
                        amailHelper.forwardIncomingEmailToRemoteNode(pi, userNid, fromAddress, subject, amailData,domain);
                        return;
                        }
                    logger.warn("alias {} has no mapper for this domain {}",nidOrAlias,domain);
                    sendBounceNotification(fromAddress, nidOrAlias, subject);
                    return;
                    }
                // NID is specified! try direct routing first,
                System.out.println("this is a nid "+nidOrAlias);
                // Check if this NID is handled by our annode
                if(nidOrAlias.equals(myAnnodeNid)) {
                    // Mail addressed to this annode's own id is kept in its local INBOX.
                    System.out.println("store localy, this is to the annode");
                    amailHelper.storeEmailLocally(nidOrAlias, fromAddress, subject, amailData,domain,"INBOX");
                    return;
                    }
                // Check if this is a peer NID
                Long testNid = Conversions.getSignedLong(nidOrAlias);
                // A known peer for this nid gets the message forwarded straight to it, with the
                // same nid as recipient.
                PeerImpl testPeer = (PeerImpl) Peers.getPeerByNid(testNid);
                if (testPeer != null) {
                    amailHelper.forwardIncomingEmailToRemoteNode(testPeer, nidOrAlias, fromAddress, subject, amailData,domain);
                    return;
                    }
                // Last check - look up which ANNode handles this neuron
                String sql = "SELECT annode_nid FROM usermap WHERE user_nid = ?";
                // usermap maps a user_nid to the annode that hosts it; only the first row is used.
                try (Connection conn = cm.getConnection();PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, nidOrAlias);
                    ResultSet rs = stmt.executeQuery();

                    if (!rs.next()) {
                        logger.warn("No ANNode found for neuron: {}", nidOrAlias);
                        sendBounceNotification(fromAddress, nidOrAlias, subject);
                        return;
                        }

                    String handling_annodeNid = rs.getString("annode_nid");
                    PeerImpl pi = null;

                    // A row naming this annode means local storage; any other annode gets the
                    // message forwarded.
                    if (myAnnodeNid.equals(handling_annodeNid)) {
                        amailHelper.storeEmailLocally(nidOrAlias, fromAddress, subject, amailData,domain,"INBOX");
                        } 
                    else {
                      System.out.println("Handling annode: "+handling_annodeNid);
                      Long handling_annode_nid = Conversions.getSignedLong(handling_annodeNid);
                      // Forward to the remote ANNode
                      if(pi==null) {
                          pi = Helpers.getOrAddTempPeer(handling_annode_nid);
                          }
                      amailHelper.forwardIncomingEmailToRemoteNode(pi, nidOrAlias, fromAddress, subject, amailData,domain);
                      }
                    }
            } catch (Exception e) {
                logger.error("Failed to route amail to neuron: {}", nidOrAlias, e);
            }
        }

        /**
         * Only logs the undelivered recipient; nothing is sent back to the sender.
         */
        private void sendBounceNotification(String fromAddress, String recipientNeuronId, String subject) {
            // Could implement bounce notification here
            logger.info("Sending bounce notification to: {} for undeliverable amail to: {}",
                    fromAddress, recipientNeuronId);
        }





        /**
         * Clears the recipient list; fromAddress stays until the next from() call replaces it.
         */
        @Override
        public void done() {
            logger.info("Email processing complete. Total recipients: {}", validRecipients.size());
            validRecipients.clear();
        }
    }
}
