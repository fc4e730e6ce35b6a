/*
 * Serves one JSON API endpoint. It reads a request object from a JSON POST body or from the
 * wild_json parameter, then dispatches on its action field. The handlers cover password and
 * signature logins, user, app and action administration, and mailbox (amail) operations. Both
 * login paths put a Session under a random UUID token in the shared static sessions map, and the
 * administration handlers look that token up through validateSessionToken and require isAdmin.
 * Mailbox actions instead pass handleAuth's counter-and-signature check on every request. Errors
 * are reported as an object with success false and an error message.
 */
package anne.http;

import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.Helpers;
import anne.db.WildManager;
import anne.gui.amailHelper;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.http.APIServlet;
import anne.http.APITag;
import brs.http.JSONResponses;
import brs.util.Convert;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the EXPERIMENTAL tag with wild_json as its accepted parameter name.
 */
public final class WILDHandlers extends APIServlet.JsonRequestHandler{

	/**
	 * Turns the plain Java maps and collections built below (user rows, registered apps, app
	 * actions) into JSON trees.
	 */
	private static final Gson gson = new Gson();
	private static final String WILD_JSON_PARAMETER = "wild_json";

	private static final Logger logger = LoggerFactory.getLogger(WILDHandlers.class);

	/**
	 * Token-to-session map shared by every request thread, hence the concurrent map. The two login
	 * handlers add entries; logout and validateSessionToken remove them.
	 */
	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, compared against a session's age in isValid.
	 */
	private static final long SESSION_TIMEOUT = 86400000; // 24 hours
	
	/**
	 * Set by the constructor, so getInstance returns null until one handler has been constructed
	 * and the latest one after that.
	 */
	private static WILDHandlers instance = null;

	public static WILDHandlers getInstance(){
		return instance;
	}
	
	public WILDHandlers() {
		super(new APITag[] { APITag.EXPERIMENTAL }, WILD_JSON_PARAMETER);
		instance = this;
	}


	/**
	 * One logged-in identity. Password logins fill username and copy is_admin from the database.
	 * Signature logins fill nid and are always admin, so nid is null on password-based sessions.
	 */
	public static class Session {
		public String token;
		public String username;
		public String nid;
		public boolean isAdmin;
		public long createdAt;

		public Session(String token, String username, boolean isAdmin) {
			this.token = token;
			this.username = username;
			this.isAdmin = isAdmin;
			// Age is measured from construction, so a session lasts 24 hours from login no matter
			// how often it is used.
			this.createdAt = System.currentTimeMillis();
		}

		public Session(String token, String nid) {
			this.token = token;
			this.nid = nid;
			this.isAdmin = true;
			this.createdAt = System.currentTimeMillis();
		}

		public boolean isValid() {
			// Strict less-than: a session created at 1,000 ms is valid while now is below
			// 86,401,000 and invalid from that instant on.
			return (System.currentTimeMillis() - createdAt) < SESSION_TIMEOUT;
		}
	}

	// Handles WILD actions sent as a JSON POST body or in the wild_json parameter
	@Override
	protected JsonElement processRequest(HttpServletRequest req) {
		// Any exception in parsing or in the switch, such as malformed JSON or a missing required
		// field read with getAsString, is turned into a success false response by the outer catch.
		try {
		String jsonParam = null;
		JsonObject json = null;
		String method = req.getMethod();
		String contentType = req.getContentType();

		// The body is read only for a POST whose content type contains application/json, which
		// also matches values carrying a charset suffix. Every other request, including form POSTs
		// and GETs, uses the wild_json parameter.
		if ("POST".equalsIgnoreCase(method) && contentType != null && contentType.contains("application/json")) {
				try (BufferedReader reader = req.getReader()) {
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = reader.readLine()) != null) {
								sb.append(line);
						}
						jsonParam = sb.toString();
						if (jsonParam != null && !jsonParam.isEmpty()) {
								// getAsJsonObject throws if the top-level JSON value is not an
								// object, for example an array, and that ends in the outer catch.
								json = JsonParser.parseString(jsonParam).getAsJsonObject();
						}
				}
		} else {
				jsonParam = req.getParameter(WILD_JSON_PARAMETER);
				if (jsonParam != null && !jsonParam.isEmpty()) {
						json = JsonParser.parseString(jsonParam).getAsJsonObject();
				}
		}
		// Reached when the body or parameter was empty or absent, so nothing was parsed.
		if (json == null) {
				return JSONResponses.incorrect(WILD_JSON_PARAMETER, "this requires wild_json or JSON POST body");
		}

		if (!json.has("action")) {
				return createErrorResponse("Missing action parameter");
		}
		String action = json.get("action").getAsString();

		// Account and administration actions go straight to handlers that check their own session
		// token. Amail actions below first pass through handleAuth.
		switch (action) {
				case "login":
					return handleLogin(json);
				case "adminLogin":
					return handleAdminLogin(json);
				case "logout":
					return handleLogout(json);
				case "createUser":
					return handleCreateUser(json);
				case "listUsers":
					return handleListUsers(json);
				case "deleteUser":
					return handleDeleteUser(json);
				case "registerApp":
					return handleRegisterApp(json);
				case "listApps":
					return handleListApps(json);
				case "listActions":
					return handleListActions(json);
				case "addAction":
					return handleAddAction(json);
				case "getCounter":
					return handleGetCounter(json);
				case "amailAuth": 
					return handleAuth(json);
				case "deleteAmail":
					// Each amail case returns handleAuth's failure response unchanged. Code after
					// this point runs only when the counter and signature were accepted.
					JsonElement authResponse = handleAuth(json);
					if (!authResponse.getAsJsonObject().get("success").getAsBoolean()) {
							return authResponse;
					} else {
						// Gson's get returns null for an absent key, so this yields a named error
						// instead of a NullPointerException from getAsLong.
						if(json.get("amail_id") == null){
							return createErrorResponse("Missing amail_id parameter");
						}

						return handleDeleteAmail(json);
				}
				case "getAmails":
					authResponse = handleAuth(json);
					if (!authResponse.getAsJsonObject().get("success").getAsBoolean()) {
							return authResponse;
					} else {
							return handleGetAmails(json);
					}
				case "getAmailContent":{
					authResponse = handleAuth(json);
					if (!authResponse.getAsJsonObject().get("success").getAsBoolean()) {
							return authResponse;
					} else {
							// The mailbox owner is whatever user_nid the request carries; it is
							// passed to every amailHelper call in this case.
							String userNid = json.get("user_nid").getAsString();
							if(json.get("amail_id") == null){
									return createErrorResponse("Missing amail_id parameter");
							}
							long amailId = json.get("amail_id").getAsLong();
							// mark_is_read is optional and defaults to false. When true, the
							// message is marked before its content is fetched, and the mark call's
							// own result is discarded.
							if(json.has("mark_is_read") && json.get("mark_is_read").getAsBoolean()){
								amailHelper.markAmailRead(userNid, amailId);
							}
							return amailHelper.getAmailContent(userNid, amailId);
					}
				}
				case "moveAmail":{
					authResponse = handleAuth(json);
					if (!authResponse.getAsJsonObject().get("success").getAsBoolean()) {
							return authResponse;
					} else {
						String userNid = json.get("user_nid").getAsString();
						if(json.get("amail_id") == null){
								return createErrorResponse("Missing amail_id parameter");
						}
						long amailId = json.get("amail_id").getAsLong();
						if(json.get("new_folder") == null){
							return createErrorResponse("Missing new_folder parameter");
						}
						// The target folder is passed on exactly as given.
						String new_folder = json.get("new_folder").getAsString();
						
						return amailHelper.handleMoveAmail(userNid, amailId, new_folder); 
					}
				}
				case "getFromAddresses":
					authResponse = handleAuth(json);
					if (!authResponse.getAsJsonObject().get("success").getAsBoolean()) {
							return authResponse;
					} else {
						return handleGetUserEmailAddresses(json);
					}
				case "markAmailRead":
					authResponse = handleAuth(json);
					if (!authResponse.getAsJsonObject().get("success").getAsBoolean()) {
							return authResponse;
					} else {
							String userNid = json.get("user_nid").getAsString();
							if(json.get("amail_id") == null){
									return createErrorResponse("Missing amail_id parameter");
							}
							long amailId = json.get("amail_id").getAsLong();
							return amailHelper.markAmailRead(userNid, amailId);
					}
				case "sendAmail":
					authResponse = handleAuth(json);
					if (!authResponse.getAsJsonObject().get("success").getAsBoolean()) {
							return authResponse;
					} else {

					// Each required field is only checked for presence; sendAmail receives the
					// whole request object and reads the values itself.
					if(json.get("fromAddress") == null){
						return createErrorResponse("Missing fromAddress parameter");
					}
					if(json.get("to") == null){
						return createErrorResponse("Missing to parameter");
					}
					if(json.get("subject") == null){
						return createErrorResponse("Missing subject parameter");
					}
					if(json.get("body") == null){
						return createErrorResponse("Missing body parameter");
					}

					// Send failures are logged with their message, but the caller only sees the
					// fixed text amail send error.
					try{
						return amailHelper.sendAmail(json);
					}catch(Exception e){
						logger.warn(e.getMessage());
						return createErrorResponse("amail send error");
					}
					}
				default:
						return createErrorResponse("Unknown action: " + action);
		}

} catch (Exception e) {
		e.printStackTrace();
		// The exception message is appended directly after wild exception with no separator.
		return createErrorResponse("wild exception"+ e.getMessage());
}
	}
	private JsonElement handleGetUserEmailAddresses(JsonObject json){
		JsonObject result = new JsonObject();
		try {
				// The user's addresses come from the ghost database manager. Any failure,
				// including a missing user_nid, becomes success false with the exception message.
				String userNid = json.get("user_nid").getAsString();
				
				GHOSTDBManager cm = ANNE.getGhostM();
				JsonArray addresses = cm.getUserEmailAddresses(userNid);
		
				result.addProperty("success", true);
				result.add("addresses", addresses);
		
		} catch (Exception e) {
				result.addProperty("success", false);
				result.addProperty("error", e.getMessage());
		}
		return result;
}

	private JsonElement handleGetCounter(JsonObject json) {
      // Unlike the other handlers, this returns null rather than an error object for bad input,
      // and it runs without any session or signature check.
      if (json == null) {
				logger.info("(handleGetCounter) bad counter json");
          return null;
      }

      if (json.get("user_nid") == null) {
				logger.info("(handleGetCounter) user_nid must be provided in json");
          return null;
      }

      String userNid = json.get("user_nid").getAsString();
      String annode_nidlongstr = ANNE.annode_nidlongstr;
      // The counter is looked up for the pair of this user and the nid this annode runs as.
      return ANNE.getGhostM().getCurrentCounter(userNid, annode_nidlongstr);
  }

	public JsonElement handleAuth(JsonObject json) {
		try {
				// Either user_nid or sender_nid identifies the user; the value found is what gets
				// authenticated and echoed back.
				String userNidLongStr = Helpers.getCamelAlt(json, "user_nid", "sender_nid");
				if (userNidLongStr == null) {
						return createErrorResponse("Missing user_nid/sender_nid");
				}
				if (!json.has("counter")) {
						return createErrorResponse("Missing counter");
				}
				if (!json.has("signature")) {
						return createErrorResponse("Missing signature");
				}

				String annodeNidLongStr = ANNE.annode_nidlongstr;

				// The counter is read as an int, so a value too large for an int or a non-numeric
				// value throws and lands in the catch below.
				int providedCounter = json.get("counter").getAsInt();
				String signature = json.get("signature").getAsString();

				GHOSTDBManager cm = ANNE.getGhostM();
				// Verification is delegated entirely to the ghost manager with the user nid, this
				// annode's nid, counter and signature. A failure result goes back unchanged, so
				// its error fields reach the client.
				JsonObject authResult = cm.authenticateWithCounter(userNidLongStr,annodeNidLongStr,providedCounter,signature);

				if (!authResult.get("success").getAsBoolean()) {
						return authResult;
				}
				

				// The success response carries the authenticated user nid and this annode's nid
				// for the caller.
				JsonObject response = new JsonObject();
				response.addProperty("success", true);
				response.addProperty("user_nid", userNidLongStr);
				response.addProperty("annode_nid", annodeNidLongStr);
				return response;

		} catch (Exception e) {
				e.printStackTrace();
				return createErrorResponse("Email auth failed: " + e.getMessage());
		}
	}
	private JsonElement handleDeleteAmail(JsonObject json) {
			JsonObject result = new JsonObject();
			try {
					// The select below requires both the amail id and to_nid to match, so only a
					// row owned by this user can be deleted.
					String neuronId = json.get("user_nid").getAsString();
					long emailId = json.get("amail_id").getAsLong();
					GHOSTDBManager cm = ANNE.getGhostM();

					try (Connection conn = cm.getConnection()) {
							String selectSql = "SELECT content_file_path FROM external_amails WHERE id = ? AND to_nid = ?";
							PreparedStatement selectStmt = conn.prepareStatement(selectSql);
							selectStmt.setLong(1, emailId);
							selectStmt.setString(2, neuronId);
							ResultSet rs = selectStmt.executeQuery();
							
							if (rs.next()) {
									String filePath = rs.getString("content_file_path");
									
									// Counts every row with this id across all recipients,
									// regardless of owner. Example: if three users each hold a row
									// with id 42, the count is 3, so the file is kept and only
									// this user's row goes.
									String countSql = "SELECT COUNT(*) FROM external_amails WHERE id = ?";
									PreparedStatement countStmt = conn.prepareStatement(countSql);
									countStmt.setLong(1, emailId);
									ResultSet countRs = countStmt.executeQuery();
									countRs.next();
									int recipientCount = countRs.getInt(1);

									// The content file is removed only when this is the last row
									// referring to it.
									if(recipientCount == 1) {
											if (filePath != null) {
													java.nio.file.Path path = java.nio.file.Paths.get(filePath);
													try {
															java.nio.file.Files.deleteIfExists(path);
															System.out.println("Deleted email file: " + filePath);
															
															// Try to delete the parent directory if it's empty
															java.nio.file.Path parentDir = path.getParent();
															// deleteIfExists on a directory that still holds
															// files throws DirectoryNotEmptyException, an
															// IOException, which is swallowed. So the folder
															// goes only when this file was its last entry.
															if (parentDir != null && java.nio.file.Files.isDirectory(parentDir)) {
																	try {
																			java.nio.file.Files.deleteIfExists(parentDir);
																	} catch (IOException e) {
																			// Directory not empty or other error, ignore
																	}
															}
													} catch (IOException e) {
															System.err.println("Failed to delete email file: " + e.getMessage());
													}
											}
									} else {
											System.out.println("Keeping email file - " + recipientCount + " recipients remain");
									}

									// This removes every amail_recipients row for this amail id,
									// not just this user's. It runs before the owned
									// external_amails row is deleted.
									String deleteRecipientsSql = "DELETE FROM amail_recipients WHERE amail_id = ?";
									PreparedStatement deleteRecipientsStmt = conn.prepareStatement(deleteRecipientsSql);
									deleteRecipientsStmt.setLong(1, emailId);
									deleteRecipientsStmt.executeUpdate();

									String deleteSql = "DELETE FROM external_amails WHERE id = ? AND to_nid = ?";
									PreparedStatement deleteStmt = conn.prepareStatement(deleteSql);
									deleteStmt.setLong(1, emailId);
									deleteStmt.setString(2, neuronId);
									
									int deleted = deleteStmt.executeUpdate();
									// Success depends only on whether the owned row was removed,
									// not on what happened to the file.
									result.addProperty("success", deleted > 0);
									if (deleted == 0) {
											result.addProperty("error", "Email not found or not owned");
									}
							} else {
									result.addProperty("success", false);
									result.addProperty("error", "Email not found");
							}
					}
			} catch (Exception e) {
					e.printStackTrace();
					result.addProperty("success", false);
					result.addProperty("error", e.getMessage());
			}
			return result;
	}
	
	
	private JsonElement handleGetAmails(JsonObject json) {
			//session already authed in processRequest
			if(json == null){
				// Authentication has already passed in processRequest; this only validates the
				// request shape.
				return createErrorResponse("Failed to get emails: json is null!");
			}

			try {
					if (!json.has("user_nid")) {
							return createErrorResponse("Missing user_nid");
					}
	
					String userNid = json.get("user_nid").getAsString();
					// Defaults are page 1, limit 20, folder INBOX, and 0 for since and after_id
					// when those keys are absent.
					int page = json.has("page") ? json.get("page").getAsInt() : 1;
					int limit = json.has("limit") ? json.get("limit").getAsInt() : 20;
					String folder = json.has("folder") ? json.get("folder").getAsString() : "INBOX";
					long since = json.has("since") ? json.get("since").getAsLong() : 0L;
					long afterId = json.has("after_id") ? json.get("after_id").getAsLong() : 0L;
					
					// Values are clamped rather than rejected. For example, page -3 becomes 1,
					// limit 0 becomes 20, and limit 500 becomes 100.
					if (page < 1) page = 1;
					if (limit < 1) limit = 20;
					if (limit > 100) limit = 100;
				
					return amailHelper.getAmailsForUser(userNid, folder, page, limit, since, afterId);
			} catch (Exception e) {
					e.printStackTrace();
					return createErrorResponse("Failed to get emails: " + e.getMessage());
			}
	}
	

	// Password hashing utilities
	private String sha256(String input) {
		// Returns the SHA-256 digest of the UTF-8 bytes as lowercase hex, always 64 characters for
		// 32 bytes.
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder hexString = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff keeps a negative byte from sign-extending: -1 gives ff instead
				// of ffffffff. A single-digit result such as a is padded to 0a on the next line.
				String hex = Integer.toHexString(0xff & b);
				if (hex.length() == 1) hexString.append('0');
				hexString.append(hex);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA-256 not available", e);
		}
	}

	private String hashForStorage(String clientPasswordHash) {
		// The client sends an already hashed password, and the server hashes it once more. Login
		// and createUser both use this function, so stored and compared values match.
		return sha256(clientPasswordHash);
	}

	// Username/Password Login
	private JsonElement handleLogin(JsonObject json) throws Exception {
		// network defaults to mainnet and is only echoed back in the success response.
		if (!json.has("username") || !json.has("password_hash")) {
			return createErrorResponse("Missing username or password_hash");
		}

		String username = json.get("username").getAsString();
		String clientPasswordHash = json.get("password_hash").getAsString();
		String network = json.has("network") ? json.get("network").getAsString() : "mainnet";

		try (Connection conn = getDBConnection()) {
			PreparedStatement stmt = conn.prepareStatement(
				"SELECT id, username, password_hash, is_admin FROM wild_users WHERE username = ?"
			);
			stmt.setString(1, username);
			ResultSet rs = stmt.executeQuery();

			// An unknown username and a wrong hash both fall through to the same Invalid
			// credentials error.
			if (rs.next()) {
				String storedHash = rs.getString("password_hash");
				
				// Hash client's hash again before comparing with the stored one
				String serverHash = hashForStorage(clientPasswordHash);
				
				if (serverHash.equals(storedHash)) {
					String token = UUID.randomUUID().toString();
					// The session copies the stored admin flag, so a password user is admin only
					// if its database row says so.
					Session session = new Session(token, rs.getString("username"), rs.getBoolean("is_admin"));
					sessions.put(token, session);

					JsonObject response = new JsonObject();
					response.addProperty("success", true);
					response.addProperty("token", token);
					response.addProperty("username", rs.getString("username"));
					response.addProperty("is_admin", rs.getBoolean("is_admin"));
					response.addProperty("network", network);
					return response;
				}
			}
		}

		return createErrorResponse("Invalid credentials");
	}

	// Admin Login via Blockchain Signature
	private JsonElement handleAdminLogin(JsonObject json) throws Exception {
		// The nid is given as a string and later converted to a signed long for the account
		// lookup.
		if (!json.has("nid") || !json.has("signature") || !json.has("timestamp")) {
			return createErrorResponse("Missing nid, signature, or timestamp");
		}
		
		String nidlongstr = json.get("nid").getAsString();
		String signature = json.get("signature").getAsString();
		String timestamp = json.get("timestamp").getAsString();
		
		// Check timestamp (valid for 5 minutes)
		long ts;
		try {
			ts = Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			return createErrorResponse("Invalid timestamp");
		}
		long now = System.currentTimeMillis();
		// The timestamp is in milliseconds and only its age is checked. For example, now 1,000,000
		// with ts 600,000 gives 400,000, which exceeds 300,000, so the login is expired.
		if (now - ts > 300000) { // 5 minutes
			return createErrorResponse("Login expired");
		}
		
		// Verify signature using blockchain public key
		// Expected message format: "WILD_ADMIN:" + timestamp
		String message = "WILD_ADMIN:" + timestamp;
		// The signed text uses the timestamp string exactly as sent, so the client must sign the
		// same digits it submits.
		boolean valid = verifyBlockchainSignature(nidlongstr, message, signature);

		if (valid) {
			// Only the owner of this annode is logged in as admin
			if(isAnnodeOwner(nidlongstr) == true){
				String token = UUID.randomUUID().toString();
				Session session = new Session(token, nidlongstr);
				sessions.put(token, session);

				JsonObject response = new JsonObject();
				response.addProperty("success", true);
				response.addProperty("token", token);
				response.addProperty("nid", nidlongstr);
				response.addProperty("isAdmin",  true);
				return response;
			}
			
			return createErrorResponse("Not authorized as admin");
		}

	return createErrorResponse("Invalid signature");
	}

	// Logout
	private JsonElement handleLogout(JsonObject json) {
		// Logout always reports success, even when the token is absent or unknown.
		if (json.has("token")) {
			String token = json.get("token").getAsString();
			sessions.remove(token);
		}
		JsonObject response = new JsonObject();
		response.addProperty("success", true);
		return response;
	}

	private Session validateSessionToken(String token) {
		// A missing or expired session is removed and null is returned, so callers treat both as
		// Unauthorized. Expired sessions leave the map only when presented here or on logout.
		Session session = sessions.get(token);
		if (session != null && session.isValid()) {
			return session;
		}
		sessions.remove(token);
		return null;
	}

	// Blockchain signature verification using Anne crypto
	private boolean verifyBlockchainSignature(String nidlongstr, String message, String signature) {
		try {
			// Any exception, for example from hex that cannot be decoded, is caught below and
			// returns false, so the caller answers Invalid signature.
			AnneCrypto ac = AnneCrypto.getInstance();
			
			// Parse signature from hex string to bytes
			byte[] sigBytes = Conversions.hexToBytes(signature);
			byte[] msgBytes = Convert.toBytes(message);	
			
			Long nid = Conversions.getSignedLong(nidlongstr);
			// The public key comes from the account with this id; an unknown account fails
			// verification without attempting it.
			Account signerAccount = Account.getAccount(nid); 
			if(signerAccount == null){
				return false;
			}
			byte[] publicKey = signerAccount.getPublicKey();
			
			return ac.verify(sigBytes, msgBytes, publicKey, true);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// The owner is the nid this annode runs as
	private boolean isAnnodeOwner(String nidlongstr) {
		// Plain string equality, so the same number written in another format does not match.
		if(ANNE.annode_nidlongstr.equals(nidlongstr)){
			return true;
		}
		return false;
	}

	// Create User
	private JsonElement handleCreateUser(JsonObject json) throws Exception {
		if (!json.has("token") || !json.has("username") || !json.has("password_hash")) {
			return createErrorResponse("Missing required fields");
		}

		String token = json.get("token").getAsString();
		// Only a live admin session may create users; a missing, expired or non-admin token all
		// give Unauthorized.
		Session session = validateSessionToken(token);
		if (session == null || !session.isAdmin) {
			return createErrorResponse("Unauthorized");
		}

		String username = json.get("username").getAsString();
		String clientPasswordHash = json.get("password_hash").getAsString();
		boolean isAdmin = json.has("is_admin") && json.get("is_admin").getAsBoolean();
		String ghost_nid = json.has("ghost_nid") ? json.get("ghost_nid").getAsString() : null;
		// ghost_nid is required and must be at least 10 characters; otherwise the request is
		// refused with Unauthorized.
		if(ghost_nid == null || ghost_nid.length() < 10){
			return createErrorResponse("Unauthorized");
		}

		// Hash client's hash again before storing
		String storedHash = hashForStorage(clientPasswordHash);

		try (Connection conn = getDBConnection()) {
			PreparedStatement stmt = conn.prepareStatement(
				"INSERT INTO wild_users (username, password_hash, is_admin, ghost_nid) VALUES (?, ?, ?, ?)"
			);
			stmt.setString(1, username);
			stmt.setString(2, storedHash);
			stmt.setBoolean(3, isAdmin);
			stmt.setString(4, ghost_nid);
			stmt.executeUpdate();

			JsonObject response = new JsonObject();
			response.addProperty("success", true);
			return response;
		} catch (SQLException e) {
			// A duplicate username is recognised only by the driver's message containing
			// Duplicate. Any other SQL error is rethrown to processRequest's catch.
			if (e.getMessage().contains("Duplicate")) {
				return createErrorResponse("Username already exists");
			}
			throw e;
		}
	}

	// List Users
	private JsonElement handleListUsers(JsonObject json) throws Exception {
		if (!json.has("token")){
				return createErrorResponse("Missing token");
		}

		String token = json.get("token").getAsString();
		Session session = validateSessionToken(token);
		if (session == null || !session.isAdmin) {
				return createErrorResponse("Unauthorized");
		}

		try (Connection conn = getDBConnection()) {
				Statement stmt = conn.createStatement();
				// Lists every row in wild_users with no paging and never exposes password hashes.
				ResultSet rs = stmt.executeQuery("SELECT id, username, is_admin, created_at, ghost_nid, real_nid FROM wild_users");

				List<Map<String, Object>> users = new ArrayList<>();
				while (rs.next()) {
						Map<String, Object> user = new HashMap<>();
						user.put("id", rs.getLong("id"));
						user.put("username", rs.getString("username"));
						user.put("is_admin", rs.getBoolean("is_admin"));
						// created_at is converted with Timestamp.toString, or left null when
						// absent. Gson's default serialization omits null-valued map entries.
						user.put("created_at", rs.getTimestamp("created_at") != null ? rs.getTimestamp("created_at").toString() : null);
						user.put("ghost_nid", rs.getString("ghost_nid")); //ghost nid is the connected wallet nid
						user.put("real_nid", rs.getString("real_nid")); //nid is the main neuron
						users.add(user);
				}

				JsonObject response = new JsonObject();
				response.addProperty("success", true);
				response.add("users", gson.toJsonTree(users));
				return response;
		}
}

	// Delete User
	private JsonElement handleDeleteUser(JsonObject json) throws Exception {
		if (!json.has("token") || !json.has("user_id")) {
			return createErrorResponse("Missing token or user_id");
		}

		String token = json.get("token").getAsString();
		Session session = validateSessionToken(token);
		if (session == null || !session.isAdmin) {
			return createErrorResponse("Unauthorized");
		}

		// A missing or unreadable user_id yields null here and a second, lowercase error message.
		Long userId = Helpers.getWildJsonLong(json, "user_id", null);
		if(userId == null){
			return createErrorResponse("missing user_id");
		}

		try (Connection conn = getDBConnection()) {
			PreparedStatement stmt = conn.prepareStatement("DELETE FROM wild_users WHERE id = ?");
			stmt.setLong(1, userId);
			// The number of deleted rows is ignored, so an id that matches no user still reports
			// success.
			stmt.executeUpdate();

			JsonObject response = new JsonObject();
			response.addProperty("success", true);
			return response;
		}
	}

	// Register Application
	private JsonElement handleRegisterApp(JsonObject json) throws Exception {
		if (!json.has("token") || !json.has("appName")) {
			return createErrorResponse("Missing token or appName");
		}

		String token = Helpers.getWildJsonString(json, "token");
		Session session = validateSessionToken(token);
		if (session == null || !session.isAdmin) {
				return createErrorResponse("Unauthorized");
		}

		String appName = Helpers.getWildJsonString(json, "appName");
		String appId = UUID.randomUUID().toString();

		// The app is recorded under session.nid, which only signature-based admin sessions set.
		// For a password-login admin the owner passed is null.
		ANNE.getWildM().addAppRegistration(appId, session.nid, appName);

		JsonObject response = new JsonObject();
		response.addProperty("success", true);
		response.addProperty("appId", appId);
		return response;
	}

	// List Applications
	private JsonElement handleListApps(JsonObject json) {
		if (!json.has("token")) {
			return createErrorResponse("Missing token");
		}

		String token = Helpers.getWildJsonString(json, "token");
		Session session = validateSessionToken(token);
		if (session == null || !session.isAdmin) {
			return createErrorResponse("Unauthorized");
		}

		JsonObject response = new JsonObject();
		response.addProperty("success", true);
		// Returns every registered app held by the wild manager, with no filter by owner.
		response.add("apps", gson.toJsonTree(ANNE.getWildM().getRegisteredApps().values()));
		return response;
	}

	// List App Actions
	private JsonElement handleListActions(JsonObject json) {
		if (!json.has("token") || !json.has("appId")) {
			return createErrorResponse("Missing token or appId");
		}

		String token = Helpers.getWildJsonString(json, "token");
		Session session = validateSessionToken(token);
		if (session == null || !session.isAdmin) {
			return createErrorResponse("Unauthorized");
		}

		String appId = Helpers.getWildJsonString(json, "appId");
		// Actions are grouped per app id. An unknown app id yields null, which is sent back as an
		// empty list rather than an error.
		Map<String, WildManager.AppAction> actions = ANNE.getWildM().getAppActions().get(appId);

		JsonObject response = new JsonObject();
		response.addProperty("success", true);
		response.add("actions", gson.toJsonTree(actions != null ? actions.values() : Collections.emptyList()));
		return response;
	}

	// Add Application Action
	private JsonElement handleAddAction(JsonObject json) throws Exception {
		if (!json.has("token") || !json.has("appId") || !json.has("actionName") ||
			!json.has("scriptPath") || !json.has("scriptType")) {
			return createErrorResponse("Missing required fields");
		}

		String token = json.get("token").getAsString();
		Session session = validateSessionToken(token);
		if (session == null || !session.isAdmin) {
				return createErrorResponse("Unauthorized");
		}

		String appId = Helpers.getWildJsonString(json, "appId");
		String actionName = Helpers.getWildJsonString(json, "actionName");
		String scriptPath = Helpers.getWildJsonString(json, "scriptPath");
		String scriptType = Helpers.getWildJsonString(json, "scriptType");
		// timeoutSeconds defaults to 30 when the request does not provide it.
		int timeoutSeconds = Helpers.getWildJsonInt(json, "timeoutSeconds", 30);

		// The app id is passed without checking that the app was registered.
		ANNE.getWildM().addAppAction(appId, actionName, scriptPath, scriptType, timeoutSeconds);

		JsonObject response = new JsonObject();
		response.addProperty("success", true);
		return response;
	}

	// Utility Methods

private Connection getDBConnection() throws SQLException {
	// Connections come from the wild manager, and every caller in this class closes them with
	// try-with-resources.
	return ANNE.getWildM().getDBConnection();
}

private JsonElement createErrorResponse(String message) {
	// Shared error shape: success false plus a human-readable error string, matching the success
	// flag every other response sets.
	JsonObject error = new JsonObject();
	error.addProperty("success", false);
	error.addProperty("error", message);
	return error;
}
}
