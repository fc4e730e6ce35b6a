/*
 * Stores, lists, forwards and sends amail messages for neurons on this node. It joins a JavaMail
 * MIME layer, encrypted JSON files on disk, rows in the external_amails and amail_recipients
 * tables, and encrypted ecomms to other nodes. Inbound mail reaches storeEmailLocally either
 * directly or through handleAMAIL_FWD. There, parts with file names go to local-only storage, the
 * rest is encrypted by saveEmailToDisk for the recipient's public key, a row is inserted, and an
 * encrypted new-amail-inbound signal is pushed to the recipient. Outbound mail from sendAmail goes
 * through the local SMTP service when the sender's domain is accepted here, or otherwise to the
 * first MX node that answers status good, after which a copy is filed under SENT; a static map
 * caching MX node lists per lowercased domain is the only shared state.
 */
package anne.gui;

import anne.ANNE;
import anne.ANTOR.ANTORUS;
import anne.GHOSTNET.GHOSTDBManager;
import anne.Helpers;
import anne.external_data.AnneSmtpServer;
import anne.external_data.EncryptedSockets;
import anne.external_data.MXNodeDiscovery;
import anne.net.NetworkParametersAnneBase;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Conversions;

import normelia.entity.EncryptedMessage;

import brs.Account;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class amailHelper {

    private static final Logger logger = LoggerFactory.getLogger(amailHelper.class);

    /**
     * Cache of discovered MX node lists keyed by lowercased domain. It is private and only
     * getOrMakeMxForDomain adds to it, and nothing in this class removes entries, so a domain's
     * list, once stored, is reused for the rest of the process.
     */
    private static HashMap<String, MxNodes> initMxMap = new HashMap<>();

    
    
    /**
     * Returns the cached MX list for a domain, discovering and caching it on the first request.
     * Both the lookup and the store lowercase the key, so a first call with Example.ORG and a
     * later one with example.org share one entry, while the log lines show the domain as given.
     */
    public static MxNodes getOrMakeMxForDomain(String domain) {
        if (initMxMap.containsKey(domain.toLowerCase())) {
            return initMxMap.get(domain.toLowerCase());
        }
        logger.info("(getOrMakeMxForDomain) create for domain {}", domain);
        System.out.println("(getOrMakeMxForDomain) create for domain " + domain);
        // Discovery runs only on a cache miss, and whatever it returns is stored and served to
        // later callers without being refreshed.
        MxNodes mxNodeForDomain = MXNodeDiscovery.discoverMXNodes(domain);
        initMxMap.put(domain.toLowerCase(), mxNodeForDomain);
        return mxNodeForDomain;
    }
    
    /**
     * Get all email content for a specific email
     *
     * @param emailId the internal database ID of the email
     * @return JsonObject with email content including attachments
     */
    public static JsonObject getAmailContent(String toNidLongstr, long emailId) {
        // Builds a reply that the caller must decrypt: this method never decrypts, it copies the
        // hex ciphertext and nonce from the file written by saveEmailToDisk. The SQL requires both
        // the row id and to_nid to match, so another neuron's id yields Email not found. Any
        // failure, such as a missing key in the file or malformed attachment JSON, lands in the
        // catch and comes back as success false with the exception message.
        JsonObject result = new JsonObject();

        try {
            GHOSTDBManager cm = ANNE.getGhostM();

            try (Connection conn = cm.getConnection()) {
                // Get email metadata and attachment list
                String sql = "SELECT content_file_path, attachment_list, subject, from_address, received_at " +
                        "FROM external_amails " +
                        "WHERE id = ? AND to_nid = ?";

                PreparedStatement stmt = conn.prepareStatement(sql);
                stmt.setLong(1, emailId);
                stmt.setString(2, toNidLongstr); // Only allow owner to access their emails

                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    String filePath = rs.getString("content_file_path");
                    String attachmentList = rs.getString("attachment_list");
                    String subject = rs.getString("subject");
                    String fromAddress = rs.getString("from_address");
                    long receivedAt = rs.getLong("received_at");

                    // Read encrypted data from disk
                    if (filePath != null) {
                        // If the path is null or the file is gone, the encrypted fields are simply
                        // absent and the reply still carries metadata with success true, so
                        // callers must check for data_string themselves.
                        Path path = Paths.get(filePath);
                        if (Files.exists(path)) {
                            System.out.println("file path exists:" + filePath);
                            String jsonContent = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                            JsonObject encryptedEmail = JsonParser.parseString(jsonContent).getAsJsonObject();
                            // These key names must match the ones saveEmailToDisk writes;
                            // for_pubkey is stored there but not read back here.
                            String dataHex = encryptedEmail.get("data_string").getAsString();
                            String nonceHex = encryptedEmail.get("nonce_string").getAsString();
                            String encryptedByNid = encryptedEmail.get("encrypted_by_nid").getAsString();
                            String forNid = encryptedEmail.get("for_nid").getAsString();
                            // Second ownership check, against the nid recorded inside the
                            // encrypted file rather than the database row; a mismatch returns at
                            // once without any metadata.
                            if (!toNidLongstr.equals(forNid)) {
                                result.addProperty("error", "this amail was encrypted for someone else");
                                result.addProperty("success", false);
                                return result;
                            }
                            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

                            result.addProperty("data_string", dataHex);
                            result.addProperty("nonce_string", nonceHex);
                            result.addProperty("encrypted_by_nid", encryptedByNid);
                            // Supplied with encrypted_by_nid so the reader has the key of the side
                            // that did the encrypting, which in saveEmailToDisk is this node.
                            result.addProperty("from_pubkey", npab.getNodePubKey());
                            result.addProperty("for_nid", toNidLongstr);

                        }
                    }

                    // Add metadata
                    result.addProperty("subject", subject != null ? subject : "");
                    result.addProperty("from_address", fromAddress != null ? fromAddress : "");
                    result.addProperty("received_at", receivedAt);

                    // Parse attachments info if available
                    if (attachmentList != null && !attachmentList.isEmpty()) {
                        JsonArray attachments = JsonParser.parseString(attachmentList).getAsJsonArray();
                        result.add("attachments", attachments);
                    } else {
                        result.add("attachments", new JsonArray());
                    }

                    result.addProperty("success", true);
                } else {
                    result.addProperty("error", "Email not found");
                    result.addProperty("success", false);
                }
            }
        } catch (Exception e) {
            NetworkParametersAnneBase.getInstance().scatLog("Failed to get email content: " + e.getMessage());
            result.addProperty("error", e.getMessage());
            result.addProperty("success", false);
        }

        return result;
    }

    /**
     * Mark email as read
     *
     * @param emailId the internal database ID
     * @return JsonObject with success status
     */
    public static JsonObject markAmailRead(String userNidLongstr, long emailId) {
        // Sets is_read only on a row matching both id and owner. Success is true when the update
        // reports at least one row; a wrong id or owner gives success false with no error text,
        // unlike handleMoveAmail, which adds one.
        JsonObject result = new JsonObject();

        try {
            GHOSTDBManager cm = ANNE.getGhostM();

            try (Connection conn = cm.getConnection()) {
                String sql = "UPDATE external_amails SET is_read = true WHERE id = ? AND to_nid = ?";

                PreparedStatement stmt = conn.prepareStatement(sql);
                stmt.setLong(1, emailId);
                stmt.setString(2, userNidLongstr); // Only allow owner to mark their emails

                int updated = stmt.executeUpdate();
                result.addProperty("success", updated > 0);
            }
        } catch (Exception e) {
            NetworkParametersAnneBase.getInstance().scatLog("Failed to mark email read: " + e.getMessage());
            result.addProperty("error", e.getMessage());
            result.addProperty("success", false);
        }

        return result;
    }

    public static boolean isValidNeuronId(String alias) {
        if (alias == null)
            return false;
        int len = alias.length();
        // Accepts only all-digit strings of 10 to 22 characters: 12345678901 passes with 11
        // digits, 123 is too short, 12345a7890 fails the digit pattern despite its length of 10,
        // and a leading minus sign is never accepted.
        return len >= 10 && len <= 22 && alias.matches("\\d+");
    }

    /**
     * Moves a message by rewriting its folder column, scoped to the owner like the other updates.
     * The folder string is stored as given and getAmailsForUser selects with folder = ?, so
     * listings see exactly the value written here.
     */
    public static JsonElement handleMoveAmail(String user_nid, Long amail_id, String new_folder) {
        JsonObject result = new JsonObject();
        try {
            anne.GHOSTNET.GHOSTDBManager cm = anne.ANNE.getGhostM();
            try (java.sql.Connection conn = cm.getConnection()) {
                String sql = "UPDATE external_amails SET folder = ? WHERE id = ? AND to_nid = ?";
                java.sql.PreparedStatement stmt = conn.prepareStatement(sql);
                stmt.setString(1, new_folder);
                stmt.setLong(2, amail_id);
                stmt.setString(3, user_nid);
                int updated = stmt.executeUpdate();
                result.addProperty("success", updated > 0);
                if (updated == 0) {
                    result.addProperty("error", "Email not found or not owned");
                }
            }
        } catch (Exception e) {
            result.addProperty("success", false);
            result.addProperty("error", e.getMessage());
        }
        return result;
    }

    /**
     * Parses raw message bytes and returns readable text. It tries structured extraction first,
     * then a String body from getContent, then the fixed text No readable content. Parse errors
     * return an Error extracting content string instead of throwing, so callers such as
     * extractPreview always get a non-null string.
     */
    public static String extractPlainTextFromEmail(byte[] emailData) {
        try {
            javax.mail.Session session = javax.mail.Session.getDefaultInstance(new java.util.Properties());
            javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session,
                    new java.io.ByteArrayInputStream(emailData));

            // Get the message content
            String result = extractPlainTextFromPart(message);
            System.out.println("extractPlainTextFromEmail result length: " + (result != null ? result.length() : 0));

            if (result != null && !result.isEmpty()) {
                return result;
            }

            // Fallback to raw content if structured extraction fails
            Object content = message.getContent();
            if (content instanceof String) {
                return (String) content;
            }

            return "No readable content";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error extracting content: " + e.getMessage();
        }
    }

    /**
     * Depth-first search returning the first non-empty text in part order: text/plain as is, a
     * multipart child by child, text/html with tags stripped. Child order decides, so in a
     * multipart/alternative whose HTML child comes before its plain child, the stripped HTML wins.
     * Returns null when nothing matches, for example an image part.
     */
    private static String extractPlainTextFromPart(javax.mail.Part part) throws Exception {
        System.out.println("extractPlainTextFromPart - contentType: " + part.getContentType());

        // If this is a text/plain part, return it
        if (part.isMimeType("text/plain")) {
            Object content = part.getContent();
            if (content instanceof String) {
                String text = (String) content;
                System.out.println("Found text/plain, length: " + text.length());
                return text;
            }
        }

        // If this is a multipart, recursively search
        if (part.isMimeType("multipart/*")) {
            javax.mail.Multipart multipart = (javax.mail.Multipart) part.getContent();
            System.out.println("Multipart count: " + multipart.getCount());
            for (int i = 0; i < multipart.getCount(); i++) {
                javax.mail.BodyPart bodyPart = multipart.getBodyPart(i);
                String text = extractPlainTextFromPart(bodyPart);
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        }

        // If this is text/html, return it without HTML tags
        if (part.isMimeType("text/html")) {
            Object content = part.getContent();
            if (content instanceof String) {
                String html = (String) content;
                System.out.println("Found text/html, length: " + html.length());
                // Strip HTML tags for plain text
                return html.replaceAll("\\<.*?\\>", "");
            }
        }

        return null;
    }

    private static File downloadFromGhostNeuron(Long fileNid) {
        return null;
    }

    public static String saveEmailToDisk(String recipientNidLongstr, String messageId, byte[] emailData)
            throws IOException {
        // Creates neurons/<nid> with its new, cur, tmp and attachments folders; the id check
        // inside throws IllegalArgumentException for an id such as ../x before any folder is made,
        // and that exception is not wrapped here.
        ensureAmailDirectoryStructure(recipientNidLongstr);

        // getAmailBasePath repeats the id check, makes sure new, cur and tmp exist, and returns
        // the neuron folder that the file name is appended to.
        String basePath = getAmailBasePath(recipientNidLongstr);
        String fileName = System.currentTimeMillis() + "_" + messageId.replaceAll("[^a-zA-Z0-9.-]", "_") + ".enc";
        String filePath = basePath + "/new/" + fileName;
        java.nio.file.Path path = Paths.get(filePath);

        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        try {
            String from_nidlongstr = ANNE.annode_nidlongstr;

            // The recipient's key decides who can open the file; getAmailContent later refuses
            // callers whose nid differs from the for_nid written below.
            byte[] targetPublicKey = Helpers.getNeuronPublicKey(recipientNidLongstr);
            EncryptedMessage em = npab.encryptBytesForNid(from_nidlongstr, emailData, targetPublicKey);

            if (em == null) {
                throw new IOException("Encryption failed for neuron: " + recipientNidLongstr);
            }

            // Create JSON object with encrypted data
            JsonObject encryptedEmail = new JsonObject();
            encryptedEmail.addProperty("data_string", Convert.toHexString(em.getData()));
            encryptedEmail.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
            encryptedEmail.addProperty("for_pubkey", Convert.toHexString(targetPublicKey));
            encryptedEmail.addProperty("for_nid", recipientNidLongstr);
            encryptedEmail.addProperty("encrypted_by_nid", from_nidlongstr);

            // Only hex of the ciphertext and nonce plus the key and nid fields reach the disk; the
            // plaintext bytes are not written by this method. Any failure in the try, including
            // the null-encryption IOException above, is rethrown as Failed to encrypt email with
            // the cause attached.
            Files.write(path, encryptedEmail.toString().getBytes(StandardCharsets.UTF_8));

            logger.debug("Saved encrypted email to disk: {}", filePath);
            return filePath;

        } catch (Exception e) {
            logger.error("Failed to encrypt and save email: {}", e.getMessage());
            throw new IOException("Failed to encrypt email", e);
        }
    }

    /**
     * Get the base Amail directory for a specific neuron
     */
    public static String getAmailBasePath(String neuronId) {
        // Get root from the amail working directory
        String basePath = getAmailFolder().toString(); // Use this as base

        // If that's empty, fall back to the root working dir
        if (basePath == null || basePath.isEmpty()) {
            // Falls back to the root working directory only when the amail directory string is
            // empty, then appends neurons/<nid>. An IOException while creating folders is only
            // logged, so the path is returned even if it does not exist, and a later write to it
            // is what fails.
            basePath = ANTORUS.getRootWorkingDir();
        }

        // Create neuron-specific directory
        checkNeuronDir(Paths.get(basePath, "neurons"), neuronId);
        Path amailPath = Paths.get(basePath, "neurons", neuronId);

        // Create directories if they don't exist
        try {
            if (!Files.exists(amailPath)) {
                Files.createDirectories(amailPath);
            }
            // Create standard Maildir subdirectories
            Path newDir = amailPath.resolve("new");
            Path curDir = amailPath.resolve("cur");
            Path tmpDir = amailPath.resolve("tmp");

            if (!Files.exists(newDir)) {
                Files.createDirectories(newDir);
            }
            if (!Files.exists(curDir)) {
                Files.createDirectories(curDir);
            }
            if (!Files.exists(tmpDir)) {
                Files.createDirectories(tmpDir);
            }
        } catch (IOException e) {
            // Log error but don't fail - we can still return the path
            logger.warn("Failed to create email directories for neuron: " + neuronId);
            e.printStackTrace();
        }

        return amailPath.toString();
    }

    public static Path getAmailFolder() {
        return Path.of(ANTORUS.getAmailWorkingDir());
    }

    /**
     * Rejects any id that does not resolve to a direct child of the neurons root. With root
     * /w/neurons, 123 gives /w/neurons/123, whose parent is the root, and passes. ../x normalizes
     * to /w/x and a/b to /w/neurons/a/b, and both throw. An empty id or . resolves to the root
     * itself, whose parent is /w, so it is rejected too.
     */
    private static void checkNeuronDir(Path neuronsRoot, String neuronId) {
        Path root = neuronsRoot.toAbsolutePath().normalize();
        Path dir = root.resolve(neuronId).normalize();
        if (!root.equals(dir.getParent())) {
            throw new IllegalArgumentException("Invalid neuron id: " + neuronId);
        }
    }

    /**
     * Ensure the email directory structure exists for a neuron
     * 
     * @param neuronId the neuron ID
     */
    public static void ensureAmailDirectoryStructure(String neuronId) {
        // Creates neurons/<nid> under the amail folder through a2aFileHelper, then new, cur, tmp
        // and attachments beneath it; each list copies the base segments and adds one name. The id
        // is checked before anything is created. If the base folder cannot be made, the method
        // logs and returns quietly, so callers such as saveEmailToDisk carry on and their own
        // write reports the problem.
        Path baseFolder = getAmailFolder();
        checkNeuronDir(baseFolder.resolve("neurons"), neuronId);
        logger.info("ensureDemailDirectoryStructure baseFolder:" + baseFolder + " nid:" + neuronId);
        ArrayList<String> amailPath = new ArrayList<>();
        amailPath.add("neurons");
        amailPath.add(neuronId);
        Path emailBase = a2aFileHelper.createFolderIfNew(baseFolder, amailPath) ;
        if (emailBase == null) {
            logger.error("Failed to create email base directory for neuron: {}", neuronId);
            return;
        }
            
        // Create standard Maildir structure
        // For INBOX we use 'new' for unread messages and 'cur' for read messages

        ArrayList<String> newPath = new ArrayList<>(amailPath);
        newPath.add("new");
        a2aFileHelper.createFolderIfNew(baseFolder, newPath) ;

        ArrayList<String> curPath = new ArrayList<>(amailPath);
        curPath.add("cur");
        a2aFileHelper.createFolderIfNew(baseFolder, curPath) ;

        ArrayList<String> tmpPath = new ArrayList<>(amailPath);
        tmpPath.add("tmp");
        a2aFileHelper.createFolderIfNew(baseFolder, tmpPath) ;
        
        // Also create attachments directory
        ArrayList<String> attachmentsPath = new ArrayList<>(amailPath);
        attachmentsPath.add("attachments");
        a2aFileHelper.createFolderIfNew(baseFolder, attachmentsPath) ;
        

        logger.info("Email directory structure created for neuron: {} at {}", neuronId, emailBase);
    }

    /**
     * Metadata for one attachment moved into local-only storage. storeEmailLocally writes each
     * field under the same name into the attachment_list JSON, and size is the decoded byte count
     * read from the part's input stream, not its encoded size in the message.
     */
    private static class AttachmentInfo {
        String name;
        int size;
        String contentType;
        Long nid;
        String space;
        String ext;
        String finger;
    }

    /**
     * Files one message for one neuron and returns true on success, or when the same message_id is
     * already stored for that neuron. In order, it parses the MIME bytes, moves parts with file
     * names into local-only storage, rebuilds the message without them, encrypts and writes the
     * rest, inserts an external_amails row plus a TO row in amail_recipients, and pushes a
     * notification. Any exception, including a parse error, yields false.
     */
    public static Boolean storeEmailLocally(String recipientNeuronId, String fromAddress,
            String subject, byte[] amailData, String domain, String folder) {

        try {
            GHOSTDBManager cm = ANNE.getGhostM();
            // Parse the email message to check for attachments
            javax.mail.Session session = javax.mail.Session.getDefaultInstance(new java.util.Properties());
            javax.mail.internet.MimeMessage message = new javax.mail.internet.MimeMessage(session,
                    new java.io.ByteArrayInputStream(amailData));
           
            List<AttachmentInfo> attachments = new ArrayList<>();
            boolean hasAttachments = false;

            // Check if message has attachments
            Object content = message.getContent();

            // We'll create a clean version without attachments
            javax.mail.internet.MimeMessage cleanMessage = null;

            // Only a top-level multipart is split. A single-part message is kept whole and reports
            // no attachments, and parts inside a nested multipart are copied along with it without
            // being checked for file names.
            if (content instanceof javax.mail.Multipart) {
                javax.mail.Multipart originalMultipart = (javax.mail.Multipart) content;
                javax.mail.internet.MimeMultipart cleanMultipart = new javax.mail.internet.MimeMultipart();

                for (int i = 0; i < originalMultipart.getCount(); i++) {
                    javax.mail.BodyPart part = originalMultipart.getBodyPart(i);
                    String fileName = part.getFileName();

                    // A part counts as an attachment when it has a non-blank file name, whatever
                    // its disposition; such parts never enter cleanMultipart.
                    if (fileName != null && !fileName.trim().isEmpty()) {
                        hasAttachments = true;

                        // Extract attachment bytes
                        byte[] attachmentBytes;
                        try (java.io.InputStream is = part.getInputStream();
                                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream()) {

                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                baos.write(buffer, 0, len);
                            }
                            attachmentBytes = baos.toByteArray();
                        }
                        // The extension is the lowercased text after the last dot, taken only when
                        // that dot is not the first character. report.PDF gives pdf and a.tar.gz
                        // gives gz. .profile and README give an empty extension, so the temp file
                        // then ends in a bare dot.
                        String extension = "";
                        int lastDot = fileName.lastIndexOf('.');
                        if (lastDot > 0) {
                            extension = fileName.substring(lastDot + 1).toLowerCase();
                        }
                        // The recipient neuron is both the owner and the approved nid for the
                        // uploaded copy.
                        Long ghostOwner = Conversions.getSignedLong(recipientNeuronId);
                        Long approvedForNid = ghostOwner;
                        // Upload to local-only storage
                        File tempFile = File.createTempFile("amail_attachment_", "." + extension);
                        longbool lb;
                        try {
                            java.nio.file.Files.write(tempFile.toPath(), attachmentBytes);
                            lb = a2aFileChooser.uploadFileToLocalOnly(tempFile, fileName, ghostOwner, approvedForNid);
                        } finally {
                            tempFile.delete(); // Clean up temp file
                        }
                        // Metadata is kept only when the upload reports success or an existing
                        // copy. Otherwise the part is still left out of the stored message and has
                        // no attachment_list entry, while hasAttachments stays true.
                        if (lb != null && (lb.bool || lb.existing)) {
                            AttachmentInfo att = new AttachmentInfo();
                            att.name = fileName;
                            att.ext = extension;
                            att.size = attachmentBytes.length;
                            att.contentType = part.getContentType();
                            att.nid = lb.nid;
                            att.space = "LOCAL_ONLY";
                            att.finger = lb.finger;
                            attachments.add(att);
                        }
                        // Don't add attachment parts to the clean message

                    } else {
                        // Non-attachment part, keep it in clean message
                        // But we need to create a new MimeBodyPart from the original
                        javax.mail.internet.MimeBodyPart cleanPart = new javax.mail.internet.MimeBodyPart();
                        // Copying only content and content type into a fresh MimeBodyPart keeps
                        // the body but not the original part's other headers.
                        cleanPart.setContent(part.getContent(), part.getContentType());
                        cleanMultipart.addBodyPart(cleanPart);
                    }
                }

                // Create clean message without attachments
                cleanMessage = new javax.mail.internet.MimeMessage(session);
                // The rebuilt message carries only the first From address, the To list, subject
                // and sent date. Cc, Reply-To and the original Message-ID are not copied to it.
                cleanMessage.setFrom(message.getFrom()[0]);
                cleanMessage.setRecipients(javax.mail.Message.RecipientType.TO,
                        message.getRecipients(javax.mail.Message.RecipientType.TO));
                cleanMessage.setSubject(message.getSubject());
                cleanMessage.setSentDate(message.getSentDate());
                cleanMessage.setContent(cleanMultipart);
                cleanMessage.saveChanges();

            } else {
                // Not multipart, use as-is
                cleanMessage = message;
            }

            // Get clean message bytes
            java.io.ByteArrayOutputStream cleanBaos = new java.io.ByteArrayOutputStream();
            cleanMessage.writeTo(cleanBaos);
            byte[] cleanEmailData = cleanBaos.toByteArray();

            // Build attachment list JSON
            String attachmentListJson = null;
            // attachment_list stays SQL NULL when no attachment was kept, which getAmailContent
            // turns into an empty array.
            if (!attachments.isEmpty()) {
                org.json.JSONArray arr = new org.json.JSONArray();
                for (AttachmentInfo att : attachments) {
                    org.json.JSONObject obj = new org.json.JSONObject();
                    obj.put("name", att.name);
                    obj.put("ext", att.ext);
                    obj.put("size", att.size);
                    obj.put("contentType", att.contentType);
                    obj.put("nid", att.nid);
                    obj.put("space", att.space);
                    obj.put("finger", att.finger);
                    arr.put(obj);
                }
                attachmentListJson = arr.toString();
            }

            // The duplicate check and the saved file name use the original message's Message-ID,
            // not the rebuilt copy's. When it is missing, a random UUID at the given domain is
            // used, so such messages never match an earlier copy.
            String messageId = message.getMessageID();
            if (messageId == null || messageId.isEmpty()) {
                messageId = UUID.randomUUID().toString() + "@" + domain;
            }

            // Save clean version to disk
            String filePath = saveEmailToDisk(recipientNeuronId, messageId, cleanEmailData);
            // The file is encrypted and written before any database work, so its path is ready for
            // content_file_path. delivery_status is fixed to delivered, and received_at is this
            // node's current time in milliseconds, not the message's sent date.
            String insertEmailSql = "INSERT INTO external_amails " +
                    "(message_id, to_nid, from_address, subject, received_at, " +
                    "content_file_path, content_size, has_attachments, " +
                    "attachment_list, delivery_status, folder) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'delivered', ?)";

            long amailId = 0;
            try (Connection conn = cm.getConnection()) {
                // First check if email already exists
                String checkSql = "SELECT id FROM external_amails WHERE message_id = ? AND to_nid = ?";
                // One row per message_id and to_nid pair: a repeat returns true before inserting
                // or notifying, so it adds no row and sends no signal.
                try (PreparedStatement checkStmt = conn.prepareStatement(checkSql)) {
                    checkStmt.setString(1, messageId);
                    checkStmt.setString(2, recipientNeuronId);
                    ResultSet rs = checkStmt.executeQuery();
                    if (rs.next()) {
                        // Email already exists, skip insertion
                        logger.info("Email with message_id {} already exists for neuron {}, skipping duplicate",
                                messageId, recipientNeuronId);
                        return true; // Still return success
                    }
                }

                // Now insert one record
                try (PreparedStatement stmt = conn.prepareStatement(insertEmailSql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setString(1, messageId);
                    stmt.setString(2, recipientNeuronId);
                    stmt.setString(3, fromAddress);
                    stmt.setString(4, subject != null ? subject : "");
                    stmt.setLong(5, System.currentTimeMillis());
                    stmt.setString(6, filePath);
                    stmt.setLong(7, cleanEmailData.length);
                    stmt.setBoolean(8, hasAttachments);
                    stmt.setString(9, attachmentListJson); // JSON array of attachment metadata
                    stmt.setString(10, folder); // folder, e.g. 'INBOX', 'SENT'
                    stmt.executeUpdate();

                    // Get the inserted ID
                    java.sql.ResultSet generatedKeys = stmt.getGeneratedKeys();
                    // The amail_recipients row is added only when the driver returns a generated
                    // key; otherwise amailId stays 0 and the notification below carries 0. The
                    // recipient address is built as nid@domain from the arguments, not taken from
                    // the message headers.
                    if (generatedKeys.next()) {
                        amailId = generatedKeys.getLong(1);
                        System.out.println("insert in amail_recipients");
                        // Also insert recipient record
                        String insertRecipientSql = "INSERT INTO amail_recipients " +
                                "(amail_id, recipient_type, address, neuron_nid, delivery_status) " +
                                "VALUES (?, 'TO', ?, ?, 'delivered')";

                        try (PreparedStatement recipStmt = conn.prepareStatement(insertRecipientSql)) {
                            recipStmt.setLong(1, amailId);
                            recipStmt.setString(2, recipientNeuronId + "@" + domain);
                            recipStmt.setString(3, recipientNeuronId);
                            recipStmt.executeUpdate();
                        }
                    }
                }
            } catch (SQLException e) {
                logger.error("Database error while storing email: {}", e.getMessage());
                return false;
            }

            // Send notification with amailId
            String preview = extractPreview(amailData);
            // The preview is taken from the original bytes, attachments included, while the stored
            // copy is the cleaned one; the signal goes out only after the row has been written.
            sendNewAmailNotification(amailId, recipientNeuronId, fromAddress,
                    subject, hasAttachments, preview);

            logger.info("Stored amail locally for neuron: {} from: {} subject: {} attachments: {}",
                    recipientNeuronId, fromAddress, subject, attachments.size());
            return true;

        } catch (Exception e) {
            logger.error("Failed to store amail locally for neuron: {}",
                    recipientNeuronId, e);
            return false;
        }
    }

    /**
     * Builds a new-amail-inbound signal with the row id, sender, subject, attachment flag and
     * optional preview. It encrypts the signal for the recipient neuron's public key with this
     * node's nid as sender and hands the hex envelope to EncryptedSockets, addressed by the
     * recipient's nid. When encryption returns null, the signal is dropped after a console line,
     * with no retry and nothing reported to the caller.
     */
    private static void sendNewAmailNotification(Long amailId, String recipientNeuronId,
            String fromAddress, String subject, Boolean hasAttachments, String preview) {
        logger.info("send new amail notification msg id: {}, subject {}", amailId, subject);
        JsonObject signal = new JsonObject();
        signal.addProperty("type", "new-amail-inbound");
        signal.addProperty("amailId", amailId);
        signal.addProperty("recipientNeuronId", recipientNeuronId);
        signal.addProperty("fromAddress", fromAddress);
        signal.addProperty("subject", subject);
        signal.addProperty("hasAttachments", hasAttachments);

        if (preview != null) {
            signal.addProperty("preview", preview);
        }

        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        Long targetNid = Conversions.getSignedLong(recipientNeuronId);
        byte[] targetPublicKey = Helpers.getNeuronPublicKey(recipientNeuronId);
        EncryptedMessage em = npab.encryptJSONObjForNid(ANNE.annode_nidlongstr, signal, targetPublicKey);

        if (em != null) {
            // Build the encrypted envelope
            JsonObject esocketjo = new JsonObject();
            esocketjo.addProperty("encrypted", true);
            esocketjo.addProperty("data_string", Conversions.bytesToHex(em.getData()));
            esocketjo.addProperty("nonce_string", Conversions.bytesToHex(em.getNonce()));
            esocketjo.addProperty("from_pubkey", npab.getNodePubKey());

            // Send to the encrypted socket service
            EncryptedSockets.sendAmailSignal(esocketjo, targetNid);
        }else{
            System.out.println("(sendNewAmailNotification) !!!!!!!!! oop, em was null !!");
        }
    }

    /**
     * Returns at most 120 characters of body text, with every whitespace run collapsed to one
     * space; a 200-character body gives its first 120 characters plus ..., 123 in all. Because
     * extractPlainTextFromEmail reports failures as text, the preview may read No readable content
     * or begin with Error extracting content.
     */
    private static String extractPreview(byte[] amailData) {
        try {
            // First extract plain text (handles multipart)
            String plainText = extractPlainTextFromEmail(amailData);

            if (plainText == null || plainText.isEmpty()) {
                return "";
            }

            // Clean up the text
            plainText = plainText.replaceAll("\\s+", " ").trim();

            // Get first 120 characters
            if (plainText.length() <= 120) {
                return plainText;
            } else {
                return plainText.substring(0, 120) + "...";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Receiving end of forwardIncomingEmailToRemoteNode. It reads the same keys from the already
     * decrypted payload, base64-decodes amail_data back to the raw message, and files it in INBOX
     * only when this node hosts the recipient. Missing required keys or bad base64 end in the
     * catch and a JSON.bad reply, while a storage failure returns a normal object with status
     * failed.
     */
    public static JsonElement handleAMAIL_FWD(JsonObject request, JsonObject decrypted, Long encryptedByNid) {
        try {
            String recipient_user_nid = decrypted.get("recipient_user_nid").getAsString();

            // Get the email data from the encrypted payload
            String fromAddress = decrypted.get("from_address").getAsString();
            String subject = decrypted.has("subject") ? decrypted.get("subject").getAsString() : "";
            String amailBase64 = decrypted.get("amail_data").getAsString(); // Original plain data, base64 encoded
            String domain = decrypted.get("domain").getAsString();

            // Decode base64 to get the ORIGINAL plain byte data
            byte[] amailData = java.util.Base64.getDecoder().decode(amailBase64);

            // Check if we have this neuron locally
            GHOSTDBManager cm = ANNE.getGhostM();
            // Hosting is checked before the message is parsed, so mail for a neuron hosted
            // elsewhere is refused without touching disk or database.
            if (cm == null || !cm.isLocalNeuron(recipient_user_nid)) {
                if (cm == null) {
                    logger.warn("bigly prob, cm==null?");
                }
                logger.info("This node does not host neuron: {}", recipient_user_nid);
                return JSON.bad("This node does not host neuron: " + recipient_user_nid);
            }

            // Store the amail locally
            JsonObject result = new JsonObject();
            Boolean success = storeEmailLocally(recipient_user_nid, fromAddress, subject, amailData, domain, "INBOX");

            if (success) {
                result.addProperty("status", "delivered");
                result.addProperty("neuron_id", recipient_user_nid);
            } else {
                result.addProperty("status", "failed");
                result.addProperty("neuron_id", recipient_user_nid);
            }

            // Return as an ecomm response
            return result;

        } catch (Exception e) {
            logger.error("Failed to handle EMAIL_FWD", e);
            return JSON.bad("Failed to deliver amail: " + e.getMessage());
        }
    }

    /**
     * Sends a received message to the node hosting the recipient as an AMAIL_FWD ecomm. The raw
     * bytes travel base64 inside a JSON payload encrypted for the peer node's public key, and the
     * envelope names both nids and both public keys. It returns the peer's reply, or null when the
     * key is unknown, encryption fails or anything throws, so null covers every local failure.
     */
    public static JsonObject forwardIncomingEmailToRemoteNode(PeerImpl peer, String recipient_user_nid,
            String fromAddress, String subject, byte[] amailData, String domain) {
        logger.info("forwardIncomingEmailToRemoteNode nid {}", peer.getFrenlyOr());
        try {

            // Convert byte array to base64 for transmission in JSON
            String amailBase64 = java.util.Base64.getEncoder().encodeToString(amailData);

            JsonObject payload = new JsonObject();
            payload.addProperty("ecomtype", "AMAIL_FWD");
            payload.addProperty("recipient_user_nid", recipient_user_nid);
            payload.addProperty("from_address", fromAddress);
            payload.addProperty("subject", subject);
            payload.addProperty("amail_data", amailBase64); // Base64 encoded original data
            payload.addProperty("domain", domain);

            // Encryption targets the peer node's key, not the recipient neuron's; the recipient
            // nid travels inside the encrypted payload.
            byte[] targetPublicKey = Helpers.getNeuronPublicKey(peer.getAnnodeNidString());
            if (targetPublicKey == null) {
                logger.error("No public key found for neuron: {}", peer.getAnnodeNidString());
                return null;
            }

            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            String annode_nid_longstr = ANNE.annode_nidlongstr;

            EncryptedMessage em = npab.encryptJSONObjForNid(annode_nid_longstr, payload, targetPublicKey);

            if (em == null) {
                return null;
            }

            JsonObject eJO = new JsonObject();
            eJO.addProperty("data_string", Convert.toHexString(em.getData()));
            eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
            eJO.addProperty("for_pubkey", Convert.toHexString(targetPublicKey));
            eJO.addProperty("from_pubkey", npab.getNodePubKey());
            eJO.addProperty("encrypted_by_nid", annode_nid_longstr);
            eJO.addProperty("encrypted_for_nid", peer.getAnnodeNidString());

            // Send via ecomms
            return peer.sendEcoms(eJO);

        } catch (Exception e) {
            System.out.println("Failed to forward amail to remote node");
            logger.error("Failed to forward amail to remote node", e);
            return null;
        }
    }

    /**
     * Builds the outgoing MIME message; the to string may hold several comma-separated addresses,
     * and the Message-ID is <millis@domain>, where domain is everything after the first @ in
     * fromAddress. A non-empty attachments array makes the body a multipart, text first, then one
     * part per entry, each needing name and base64 data. An empty or absent array gives a plain
     * text body.
     */
    private static MimeMessage createMimeMessage(String fromAddress, String fromNid,
            String to, String subject, String body, JsonObject json) throws Exception {

        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props);
        MimeMessage message = new MimeMessage(session);
        String domain = fromAddress.substring(fromAddress.indexOf("@") + 1);
        message.setFrom(new InternetAddress(fromAddress));
        message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);
        message.setSentDate(new java.util.Date());
        message.setHeader("Message-ID", String.format("<%d@%s>",
                System.currentTimeMillis(), domain));
        // Handle attachments if present
        if (json.has("attachments") && json.get("attachments").isJsonArray()) {

            JsonArray attachments = json.get("attachments").getAsJsonArray();
            if (attachments.size() > 0) {
                javax.mail.internet.MimeMultipart multipart = new javax.mail.internet.MimeMultipart();

                // Main body
                javax.mail.internet.MimeBodyPart bodyPart = new javax.mail.internet.MimeBodyPart();
                bodyPart.setText(body);
                multipart.addBodyPart(bodyPart);

                // Add attachments
                for (JsonElement attElem : attachments) {
                    JsonObject att = attElem.getAsJsonObject();
                    String filename = att.get("name").getAsString();
                    String base64Data = att.get("data").getAsString();
                    // The decoded bytes are set directly, with a type chosen from the file name by
                    // getContentType, so an unlisted extension is sent as
                    // application/octet-stream.
                    byte[] fileBytes = java.util.Base64.getDecoder().decode(base64Data);

                    javax.mail.internet.MimeBodyPart attachmentPart = new javax.mail.internet.MimeBodyPart();
                    attachmentPart.setFileName(filename);
                    attachmentPart.setContent(fileBytes, getContentType(filename));
                    attachmentPart.setDisposition(javax.mail.Part.ATTACHMENT);
                    multipart.addBodyPart(attachmentPart);
                }

                message.setContent(multipart);
            } else {
                message.setText(body);
            }
        } else {
            message.setText(body);
        }
        return message;

    }

    /**
     * json returned here is passed back to the ui listener func sendAmail, so must
     * be done with json back there
     * 
     * @param json
     * @return
     */
    public static JsonElement sendAmail(JsonObject json) {
        // Composes a message from the UI request and sends it one of two ways, depending on
        // whether this node accepts the sender's domain. Either it goes directly through the local
        // SMTP service, or as an encrypted AMAIL_SEND_TO_MX ecomm to the domain's MX nodes in turn
        // until one replies status good. user_nid, fromAddress and to are required, and subject
        // and body default to empty. Every outcome is success plus an optional error, and
        // exceptions do not escape.
        JsonObject result = new JsonObject();
        try {
            String user_nid = json.get("user_nid").getAsString();
            String fromAddress = json.get("fromAddress").getAsString();
            String to = json.get("to").getAsString();
            String subject = json.has("subject") ? json.get("subject").getAsString() : "";
            String body = json.has("body") ? json.get("body").getAsString() : "";

            // Create proper MIME message
            MimeMessage message = createMimeMessage(fromAddress, user_nid,
                    to, subject, body, json);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            message.writeTo(baos);
            // emailData is serialized here, before the direct branch replaces the Message-ID, and
            // it is this form that is forwarded to MX nodes and stored under SENT.
            byte[] emailData = baos.toByteArray();

            // Check if we can send directly from this node
            System.out.println("sendAmail from " + fromAddress);
            String domain = fromAddress.substring(fromAddress.indexOf("@") + 1);
            System.out.println("sendAmail for domain " + domain);
            Boolean canSendDirectly = AnneSmtpServer.isAcceptedDomain(domain);
            System.out.println("sendAmail can send directly " + canSendDirectly.toString());
            if (canSendDirectly) {
                // ============= USE THE SERVICE'S PORT =============
                // Get the outbound port from properties

                int outboundPort = ANNE.getPropertyService().getInt(Props.SMTP_OUTBOUND_PORT);
                System.out.println("(can send from this node directly) Using SMTP outbound port: " + outboundPort);

                // ============= SOLVE MESSAGE-ID DOMAIN PROBLEM =============
                // Set Message-ID with the domain of the from address BEFORE sending
                String customMessageId = "<" + System.currentTimeMillis() + "." +
                                UUID.randomUUID().toString() + "@" + domain + ">";
                message.setHeader("Message-ID", customMessageId);

                // ============= BUILD THE SMTP SESSION =============
                Properties props = new Properties();

                // Point to the SMTP service on localhost with the outbound port
                props.put("mail.smtp.host", "localhost");
                // The message goes to the SMTP service on this host at the configured outbound
                // port; mail.smtp.localhost sets the host name JavaMail announces when it greets
                // the server.
                props.put("mail.smtp.port", outboundPort);

                // Get local hostname from Props

                String localhostname = ANNE.getPropertyService().getString(Props.SMTP_MAIL_LOCALHOST);
                props.put("mail.smtp.localhost", localhostname);

                // Create a session
                Session session = Session.getInstance(props);

                // ============= SEND THE EMAIL =============
                // Ensure message is saved with its new headers
                message.saveChanges();
                // saveChanges assigns a new Message-ID, so restore the domain-based one
                message.setHeader("Message-ID", customMessageId);

                // Use JavaMail's Transport to send
                Transport transport = session.getTransport("smtp");
                try {
                    // The finally closes the transport even when sending throws, and the exception
                    // then reaches the outer catch. This branch returns without storing a SENT
                    // copy, unlike the MX branch.
                    transport.connect();
                    transport.sendMessage(message, message.getAllRecipients());
                } finally {
                    transport.close();
                }

                result.addProperty("success", true);
                return result;
            } else {

                logger.info("sending ecom to mx NODE to send out this email!");
                System.out.println("sending ecom to mx NODE to send out this email!");

                // Get MX records for the domain

                MxNodes mxNodes = getOrMakeMxForDomain(domain);

                // Try each MX node until one succeeds

                boolean sent = false;
                // Each MX entry must supply nid, ip and port, though only the nid is used after
                // the check. Entries are tried in list order, and the loop stops at the first
                // accepted send.
                for (Map<String, String> mx : mxNodes.mxs) {
                    try {
                        String mxNidStr = mx.get("nid");
                        String mxIp = mx.get("ip");
                        String mxPortStr = mx.get("port");

                        if (mxNidStr == null || mxIp == null || mxPortStr == null) {
                            logger.warn("Invalid MX record, missing fields, trying next...");
                            System.out.println("Invalid MX record, missing fields, trying next...");
                            continue;
                        }

                        Long mxNid = Conversions.getSignedLong(mxNidStr);
                        // A known peer is reused and its key comes from the account lookup below,
                        // because pubkey is filled only for a freshly built temporary peer.
                        PeerImpl peer = (PeerImpl) Peers.getPeerByNid(mxNid);
                        byte[] pubkey = null;

                        if (peer == null) {
                            // Create temp peer connection
                            logger.info("not a known peer, let's make a temp peer for mx peer.");
                            System.out.println("not a known peer, let's make a temp peer for mx peer.");
                            // The temporary peer gets only the nid, the network name and
                            // annode_nid; the ip and port from the MX entry are not applied to it.
                            peer = new PeerImpl(mxNid, false);
                            String network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
                            peer.setNetwork(network);
                            peer.annode_nid = mxNid;
                            pubkey = peer.getPubKeyBytes();
                        }

                        // Get public key
                        if (pubkey == null || pubkey.length == 0) {
                            Account mxAccount = Account.getAccount(mxNid);
                            if (mxAccount == null || mxAccount.getPublicKey() == null) {
                                logger.warn("Cannot find public key for MX node nid: {}, trying next...", mxNidStr);
                                System.out.println("Cannot find public key for MX node nid: " + mxNidStr
                                        + ", trying next...");
                                continue;
                            }
                            pubkey = mxAccount.getPublicKey();
                        }

                        // Forward the email to this MX node
                        JsonObject forwardPayload = new JsonObject();
                        forwardPayload.addProperty("ecomtype", "AMAIL_SEND_TO_MX");
                        // The payload holds only the type and the whole serialized message in
                        // base64; there is no separate recipient list, so the MX node gets the
                        // recipients only from the message headers.
                        forwardPayload.addProperty("email_data", Base64.getEncoder().encodeToString(emailData));

                        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
                        EncryptedMessage em = npab.encryptJSONObjForNid(ANNE.annode_nidlongstr,
                                forwardPayload, pubkey);

                        if (em == null) {
                            logger.warn("Failed to encrypt for MX node: {}, trying next...", mxNidStr);
                            System.out.println("Failed to encrypt for MX node: " + mxNidStr + ", trying next...");
                            continue;
                        }

                        JsonObject eJO = new JsonObject();
                        eJO.addProperty("data_string", Convert.toHexString(em.getData()));
                        eJO.addProperty("nonce_string", Convert.toHexString(em.getNonce()));
                        eJO.addProperty("for_pubkey", Convert.toHexString(pubkey));
                        eJO.addProperty("from_pubkey", npab.getNodePubKey());
                        eJO.addProperty("encrypted_by_nid", ANNE.annode_nidlongstr);
                        eJO.addProperty("encrypted_for_nid", mxNidStr);

                        JsonObject resultOfSend = peer.sendEcoms(eJO);
                        // Only a reply whose status is exactly good counts; a null reply, any
                        // other status or an exception moves on to the next MX node.
                        if (resultOfSend != null && resultOfSend.has("status") &&
                                resultOfSend.get("status").getAsString().equals("good")) {
                            logger.info("Successfully sent email via MX node: {}", mxNidStr);
                            sent = true;
                            break; // Success! Exit the loop
                        }
                        logger.warn("Failed to send via MX node: {}, trying next...", mxNidStr);

                    } catch (Exception e) {
                        logger.warn("Exception with MX node: {}, trying next...", e.getMessage());
                        continue;
                    }
                }

                if (sent) {
                    result.addProperty("success", true);
                    // The sender's copy is filed under SENT only after an accepted send; the
                    // storage result is only logged, and success stays true even if storing fails.
                    Boolean bSTORED = storeSentEmail(fromAddress, user_nid, to, subject, emailData);
                    logger.info("sendAmail (return from storeSentEmail) status: {}", bSTORED);
                    result.addProperty("success", true);
                    return result;
                } else {
                    // Reached when the list is empty or every entry was skipped or refused.
                    result.addProperty("success", false);
                    result.addProperty("error", "Failed to send via all MX nodes");
                    return result;
                }
            }
        } catch (Exception e) {
            result.addProperty("success", false);
            result.addProperty("error", e.getMessage());
            return result;
        }
    }

    /**
     * Returns one page of a neuron's messages in one folder, newest received first. The total
     * applies the same since and afterId filters but ignores paging. Pages start at 1, so page 3
     * with limit 20 skips 40 rows. since is an exclusive lower bound on received_at and afterId
     * one on id, and each is ignored when zero or negative. Only list fields and the file path are
     * returned, not content.
     */
    public static JsonObject getAmailsForUser(String userNid, String folder, int page, int limit, long since,
            long afterId) {
        JsonObject response = new JsonObject();
        List<JsonObject> amails = new ArrayList<>();

        try {
            GHOSTDBManager cm = ANNE.getGhostM();
            int offset = (page - 1) * limit;

            // Build the SQL query with optional since and afterId parameters
            StringBuilder sql = new StringBuilder("SELECT * FROM external_amails WHERE to_nid = ? AND folder = ? ");

            // Add filter for since timestamp
            if (since > 0) {
                sql.append("AND received_at > ? ");
            }

            // Add filter for afterId (for efficient polling)
            if (afterId > 0) {
                sql.append("AND id > ? ");
            }

            // Placeholders are filled in the order their clauses were appended, with limit and
            // offset last; a new filter needs its setter at the matching place in both this query
            // and the count query.
            sql.append("ORDER BY received_at DESC LIMIT ? OFFSET ?");

            try (Connection conn = cm.getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

                int paramIndex = 1;
                pstmt.setString(paramIndex++, userNid);
                pstmt.setString(paramIndex++, folder);

                // Set the since parameter if provided
                if (since > 0) {
                    pstmt.setLong(paramIndex++, since);
                }

                // Set the afterId parameter if provided
                if (afterId > 0) {
                    pstmt.setLong(paramIndex++, afterId);
                }

                pstmt.setInt(paramIndex++, limit);
                pstmt.setInt(paramIndex++, offset);

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        JsonObject amail = new JsonObject();
                        amail.addProperty("id", rs.getLong("id"));
                        amail.addProperty("message_id", rs.getString("message_id"));
                        amail.addProperty("subject",
                                rs.getString("subject") != null ? rs.getString("subject") : "(No subject)");
                        amail.addProperty("from_address", rs.getString("from_address"));
                        amail.addProperty("received_at", rs.getLong("received_at"));
                        amail.addProperty("is_read", rs.getBoolean("is_read"));
                        amail.addProperty("has_attachments", rs.getBoolean("has_attachments"));
                        amail.addProperty("content_file_path", rs.getString("content_file_path"));

                        // Keep raw timestamp for client-side processing
                        amails.add(amail);
                    }
                }
            }

            // Get total count - also needs to respect the since and afterId filters
            StringBuilder countSql = new StringBuilder("SELECT COUNT(*) FROM external_amails WHERE to_nid = ? AND folder = ? ");

            if (since > 0) {
                countSql.append("AND received_at > ? ");
            }

            if (afterId > 0) {
                countSql.append("AND id > ? ");
            }

            // The count runs on a second connection after the page query, so a row written between
            // the two can make total differ from what the page reflects.
            int total = 0;
            try (Connection conn = cm.getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(countSql.toString())) {

                int paramIndex = 1;
                pstmt.setString(paramIndex++, userNid);
                pstmt.setString(paramIndex++, folder);

                if (since > 0) {
                    pstmt.setLong(paramIndex++, since);
                }

                if (afterId > 0) {
                    pstmt.setLong(paramIndex++, afterId);
                }

                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        total = rs.getInt(1);
                    }
                }
            }

            // Build response with raw JSON array
            JsonArray amailsArray = new JsonArray();
            for (JsonObject amail : amails) {
                amailsArray.add(amail);
            }

            response.addProperty("success", true);
            response.add("amails", amailsArray);
            response.addProperty("total", total);
            response.addProperty("page", page);
            response.addProperty("limit", limit);
            // total_pages rounds up: 45 rows at limit 20 gives 3. With limit 0 the double division
            // gives NaN for 0 rows, cast to 0, and Infinity for any rows, cast to
            // Integer.MAX_VALUE.
            response.addProperty("total_pages", (int) Math.ceil((double) total / limit));

        } catch (SQLException e) {
            e.printStackTrace();
            response.addProperty("success", false);
            response.addProperty("error", "Database error: " + e.getMessage());
        }

        return response;
    }

    /**
     * Maps the lowercased text after the last dot to a MIME type, so report.PDF gives
     * application/pdf. A name with no dot is taken whole: README becomes readme and falls to
     * application/octet-stream, as does any unlisted extension.
     */
    private static String getContentType(String filename) {
        String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "pdf" -> "application/pdf";
            case "txt" -> "text/plain";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default -> "application/octet-stream";
        };
    }

    /**
     * Files the sender's copy through storeEmailLocally with the sender's nid in the recipient
     * position. The row's to_nid, the disk folder and the encryption key are therefore the
     * sender's, the amail_recipients address becomes sender-nid@domain, and a new-amail-inbound
     * signal is pushed to the sender as well.
     */
    private static boolean storeSentEmail(String fromAddress, String fromNid, String to,
            String subject, byte[] emailData) {
        try {
            // Store in the SENT folder
            String domain = fromAddress.substring(fromAddress.indexOf("@") + 1);
            return storeEmailLocally(fromNid, fromAddress, subject, emailData, domain, "SENT");
        } catch (Exception e) {
            logger.error("Failed to store sent email", e);
            return false;
        }
    }
}
