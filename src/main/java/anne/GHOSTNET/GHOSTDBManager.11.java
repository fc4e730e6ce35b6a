/*
 * Keeps GHOSTNET square-up records and fast-offer rows for the node. autoSquareUp reads a
 * square-up response JSON. If this node holds the requesting nid's seed, it builds, signs and
 * broadcasts a child relon transaction. If not, it passes the same response to
 * normie_user_addAUTHSIG_toGhostLedger, which stores the auth signature as a pending ghost
 * transaction. Both paths report back by adding keys to that response object, not through the
 * return value. insertFastOffer and syncFastOffer write adffastoffer rows with INSERT IGNORE and
 * call insertSyncRecord only for rows actually inserted; the first lets the database assign fo_id,
 * the second copies it from a received row.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.AnneWallet.ANNODE_TRANSACTIONS;
import anne.AnneWallet.WalletAcct;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.CDEBUG;
import anne.utils.Conversions;
import brs.props.PropertyService;
import brs.util.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Random;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries no per-instance state beyond the static logger and chain constants, so calls share
 * nothing; every database method opens its own connection in try-with-resources and closes it
 * before returning or throwing.
 */
public class GHOSTDBManager {
    private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);




    /* ____ CHAIN REFS ___ */
    public final static  Long NID_SQUARE_UP_GHOST = Conversions.getSignedLong("7777777777000000184");
    /**
     * NID_SQUARE_UP_GHOST goes into the broadcast transaction on the signing path, while
     * NID_SQUARE_UP_GHOST_REQUEST is stored with the ghost-ledger entry on the non-signing path,
     * so the two paths can be told apart by which constant a record carries.
     */
    public final static Long NID_SQUARE_UP_GHOST_REQUEST = Conversions.getSignedLong("7777777777000000190");
    /* ___ (end) CHAIN REFS ___ */



    // Nodes without the requester's seed can't sign the TX; they record the auth sig in the ghost ledger instead.
    // Always returns false.
    public  boolean autoSquareUp(JsonObject response) throws SQLException {
        // The same parameters singleton answers both questions this method needs: whether a seed
        // is held for the requester, and, if so, the seed itself.
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();


        // requesting_nid is checked before anything else because it alone picks the path; without
        // it neither the ledger write nor the transaction happens.
        if (response.get("requesting_nid") == null) {
            logger.warn("(autoSquareUp) missing requesting_nid");
            return false;
        }
        String requesting_nidlongstr = response.get("requesting_nid").getAsString();
        // The seed check takes the nid as the raw string from the response, while getSeed below
        // takes the parsed Long of the same value.
        Boolean we_can_sign = npab.annodeHasSeed(requesting_nidlongstr);
        if (!we_can_sign) {
            logger.info("(autoSquareUp) we can't build TX (no seed) add to ghost ledger for normie mode");
            // The ledger helper may return without writing if a field is missing; either way the
            // caller gets false, so it must look for pending_ghost_txid on the response to learn
            // whether an entry was stored.
            normie_user_addAUTHSIG_toGhostLedger(response);
            return false;
        }


        // Give them $Annies , broadcast the tx.


        if (response.get("GHOST_PAYMENT_AUTH_SIG") == null) {
            logger.warn("(autoSquareUp) missing GHOST_PAYMENT_AUTH_SIG");
            return false;
        }
        // These three fields are validated only on the signing path; the ledger path repeats its
        // own checks, so a response can pass one path and fail the other.
        String AUTH_SIG = response.get("GHOST_PAYMENT_AUTH_SIG").getAsString();

        if (response.get("account_nid") == null) {
            logger.warn("(autoSquareUp) missing account_nid");
            return false;
        }
        String account_nid_longstr = response.get("account_nid").getAsString();
        // The credited account is parsed to a signed Long because the transaction builder takes
        // nids as Long.
        Long account_nid = Conversions.getSignedLong(account_nid_longstr);

        if (response.get("annies_requested") == null) {
            logger.warn("(autoSquareUp) missing annies_requested");
            return false;
        }
        // getAsLong throws on a non-numeric value rather than returning false, so a malformed
        // amount escapes as an exception instead of a warning.
        Long annies_requested = response.get("annies_requested").getAsLong();

        // The message field joins the amount and signature with "::", so 500 annies and signature
        // "ab12" travel as "500::ab12" in the relon.
        ANNODE_TRANSACTIONS at = new ANNODE_TRANSACTIONS();
        // The sender is the requester itself, so the requester's own wallet funds the payment and
        // its seed signs it.
        Long sending_nid = Conversions.getSignedLong(requesting_nidlongstr);
        WalletAcct activeWa = new WalletAcct(sending_nid);



        // Runs without user interaction, so it uses the fixed square-up fee.
         JsonObject result = at.buildSignAndSendStandardChildRelon(
                npab.getSeed(sending_nid),
                activeWa,
                account_nid,
                Byte.valueOf((byte) 7),
                NID_SQUARE_UP_GHOST,
                Byte.valueOf((byte) 8),
                annies_requested+"::"+AUTH_SIG,
                null,
                GhostTab.SQUARE_UP_CHAIN_TX_FEE
        );



        // Success is judged only by the absence of an "error" key. The whole result is then
        // attached under "transaction", which is how the caller sees the broadcast despite the
        // false return.
        if (result.get("error") == null) {
            logger.info("(autoSquareUp) transaction broadcast!");
            System.out.println(result);
            response.add("transaction",result);

        } else {
            // A failed build is logged and printed but not thrown, and no "transaction" key is
            // added, so the response looks the same as when nothing was attempted.
            String error = JSON.getAsString(result.get("error"));
            logger.info("(autoSquareUp) problem with TX {}" , error);
            CDEBUG.printf2(CDEBUG.RED, "problem with TX." , CDEBUG.CYAN, error);
        }



         return false;


    }


    /**
     * Records a square-up that this node cannot sign. It needs six fields: GHOST_PAYMENT_AUTH_SIG,
     * account_nid, annies_requested, signing_nid, requesting_nid and ghost_txid. If any is absent
     * it returns silently, and only the signature case logs a warning. The absence of
     * pending_ghost_txid afterward is then the caller's only sign that nothing was stored.
     */
    private void normie_user_addAUTHSIG_toGhostLedger(JsonObject response) throws SQLException {


        if (response.get("GHOST_PAYMENT_AUTH_SIG") == null) {
            logger.warn("(normie_user_addAUTHSIG_toGhostLedger) GHOST_PAYMENT_AUTH_SIG missing!");
            return;
        }
        // The signature arrives as a hex string and is kept as text until the byte conversion just
        // before the insert.
        String AUTH_SIG = response.get("GHOST_PAYMENT_AUTH_SIG").getAsString();

        if (response.get("account_nid") == null) {
            return;
        }
        String account_nid_longstr = response.get("account_nid").getAsString();
        Long account_nid = Conversions.getSignedLong(account_nid_longstr);

        if (response.get("annies_requested") == null) {
            return;
        }
        Long annies_requested = response.get("annies_requested").getAsLong();


        if (response.get("signing_nid") == null) {
            return;
        }
        String signing_nid_longstr = response.get("signing_nid").getAsString();
        // signing_nid is read separately from requesting_nid, so the stored entry can name a
        // signer other than the requester.
        Long signing_nid = Conversions.getSignedLong(signing_nid_longstr);


        if (response.get("requesting_nid") == null) {
            return;
        }
        String requesting_nid_longstr = response.get("requesting_nid").getAsString();

        // All nids are parsed with getSignedLong so they fit the Long parameters of the ghost
        // insert.
        Long requesting_nid = Conversions.getSignedLong(requesting_nid_longstr);

        if (response.get("ghost_txid") == null) {
            return;
        }
        String ghost_txid_longstr = response.get("ghost_txid").getAsString();
        // The ghost txid is taken from the response, not drawn here, so the entry is stored under
        // whatever id the response carries.
        Long ghost_txid = Conversions.getSignedLong(ghost_txid_longstr);

        // Hex is decoded to raw bytes so the signature is stored in binary form rather than as
        // text.
        byte[] sigBytes = Conversions.hexToBytes(AUTH_SIG);

      // The height stored is this node's height when the entry is recorded, not any height from
      // the request. An SQLException from the insert propagates and skips the step below.
      __insertGhostTx___(
              ghost_txid,
              account_nid,
              signing_nid,
              NID_SQUARE_UP_GHOST_REQUEST,
              requesting_nid,
              annies_requested,
              ANNE.getHeight(),
              sigBytes,
              null,
              null,
              true);

        // The original string form is echoed back rather than the parsed Long, so the caller
        // matches on the same text it sent.
        response.addProperty("pending_ghost_txid",ghost_txid_longstr);


    }




    /*
    Ghost nid for a pair of users: "99999" followed by up to the first 13 digits
    of their emulated nid.
     */

    public static Long __get_emulated_ghost_nid(Long user_nid1,Long user_nid2) {
        // The pair's base nid comes from GhostTab, and this method only reshapes it into the ghost
        // form.
        Long baseNid = GhostTab.__get_emulated_nid(user_nid1, user_nid2);
        // Rendering unsigned keeps the digit prefix the same for base values that are negative as
        // signed longs.
        String baseStr = Conversions.getUnsignedString(baseNid);
        // At most 5 + 13 = 18 digits, always below the 19-digit Long limit, so parseLong cannot
        // overflow. For example, base "12345678901234567890" becomes "999991234567890123", and a
        // short base "42" is kept whole as 9999942.
        String resultStr = "99999" + baseStr.substring(0, Math.min(baseStr.length(), 13));
        return Long.parseLong(resultStr);
    }



    public static Long ____GEN_RANDOM_GHOST_TXID____(){
        // A new SecureRandom on each call draws ids from a strong source instead of a shared
        // seeded generator.
        Random random = new SecureRandom();
        return Math.abs(random.nextLong());
    }

    /**
     * Rebuilt from the property service on every call, so property changes show up in the next
     * response. The declared type is JsonElement, but the value is always this JsonObject.
     */
    public static JsonElement getGHOSTNET_config_JO (){

        PropertyService ps = ANNE.getPropertyService();
        JsonObject ghostnetProps = new JsonObject();
        ghostnetProps.addProperty("discovery_home_fee_annies", ps.getInt(Props.DISCOVERY_HOME_FEE_ANNIES));
        ghostnetProps.addProperty("annies_negative_allowable", ps.getInt(Props.ANNIES_NEGATIVE_ALLOWABLE));
        ghostnetProps.addProperty("ledger_sync_acct_outbound_ok", ps.getBoolean(Props.GHOSTNET_LEDGER_SYNC_ACCT_OUTBOUND_OK));
        ghostnetProps.addProperty("homeuser_uploads_ok", ps.getBoolean(Props.HOMEUSER_GHOST_UPLOADS_OK));
        ghostnetProps.addProperty("upload_public_booty_ok", ps.getBoolean(Props.GHOSTNET_BOOTY_UPLOAD_PUBLIC));
        ghostnetProps.addProperty("force_self_cache", ps.getBoolean(Props.GHOSTNET_BOOTY_FORCE_SELF_CACHE));
        ghostnetProps.addProperty("ant_force_thresh", ps.getInt(Props.GHOSTNET_ANT_FORCE_THRESH));

        // The three tool flags are probed at call time through EmbedYtDlp, not read from
        // properties.
        ghostnetProps.addProperty("canRip", EmbedYtDlp.canRip());
        ghostnetProps.addProperty("HAS_FFMPEG", EmbedYtDlp.hasFFMPEG());
        ghostnetProps.addProperty("HAS_YTDLP", EmbedYtDlp.hasYTDLP());

        return ghostnetProps;



    }

    // ================================================================
    // FAST OFFER OPERATIONS
    // ================================================================

    public int insertFastOffer(JsonObject offer) throws SQLException {
        // INSERT IGNORE: if a duplicate exists, this silently ignores the insert
        String sql = "INSERT IGNORE INTO adffastoffer " +
                "(fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, " +
                "fo_annode_nid_to_com_with, fo_pubkey, fo_requested_at_height, " +
                "fo_height_last_status, fo_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // RETURN_GENERATED_KEYS is requested because the database, not the caller, chooses fo_id
        // here, and the new id must be read back for the sync log.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {

            // idx is the 1-based JDBC placeholder position, so each set call must follow the
            // column order of the SQL exactly; sixteen placeholders are filled below.
            int idx = 1;
            Object[] values = new Object[16];
            int valuesIdx = 0;

            System.out.println("=== INSERT DEBUG ===");
            System.out.println("Full JSON being inserted: " + offer.toString());
            System.out.println("SQL Query: " + sql);

            StringBuilder paramLog = new StringBuilder("Parameters:\n");

            // Required fields are read with offer.get, so a missing key yields null and a
            // NullPointerException before executeUpdate runs, and no row is written.
            pstmt.setString(idx++, offer.get("fo_adid").getAsString());
            values[valuesIdx++] = offer.get("fo_adid").getAsString();
            paramLog.append("  fo_adid: ").append(offer.get("fo_adid").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_ticker").getAsString());
            values[valuesIdx++] = offer.get("fo_ticker").getAsString();
            paramLog.append("  fo_ticker: ").append(offer.get("fo_ticker").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_altaddr").getAsString());
            values[valuesIdx++] = offer.get("fo_altaddr").getAsString();
            paramLog.append("  fo_altaddr: ").append(offer.get("fo_altaddr").getAsString()).append("\n");

            // Quote and amount fields are bound as BigDecimal, so decimal values reach the
            // database without passing through a floating-point type.
            pstmt.setBigDecimal(idx++, offer.get("fo_altquote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altquote").getAsBigDecimal();
            paramLog.append("  fo_altquote: ").append(offer.get("fo_altquote").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_altamount").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altamount").getAsBigDecimal();
            paramLog.append("  fo_altamount: ").append(offer.get("fo_altamount").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_annequote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_annequote").getAsBigDecimal();
            paramLog.append("  fo_annequote: ").append(offer.get("fo_annequote").getAsBigDecimal()).append("\n");

            pstmt.setLong(idx++, offer.get("fo_anniesamount").getAsLong());
            values[valuesIdx++] = offer.get("fo_anniesamount").getAsLong();
            paramLog.append("  fo_anniesamount: ").append(offer.get("fo_anniesamount").getAsLong()).append("\n");

            pstmt.setString(idx++, offer.get("fo_take_nid_to_credit").getAsString());
            values[valuesIdx++] = offer.get("fo_take_nid_to_credit").getAsString();
            paramLog.append("  fo_take_nid_to_credit: ").append(offer.get("fo_take_nid_to_credit").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_annode_nid_to_com_with").getAsString());
            values[valuesIdx++] = offer.get("fo_annode_nid_to_com_with").getAsString();
            paramLog.append("  fo_annode_nid_to_com_with: ").append(offer.get("fo_annode_nid_to_com_with").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_pubkey").getAsString());
            values[valuesIdx++] = offer.get("fo_pubkey").getAsString();
            paramLog.append("  fo_pubkey: ").append(offer.get("fo_pubkey").getAsString()).append("\n");

            // Heights are bound as int, unlike the annies amount above, which is bound as long.
            pstmt.setInt(idx++, offer.get("fo_requested_at_height").getAsInt());
            values[valuesIdx++] = offer.get("fo_requested_at_height").getAsInt();
            paramLog.append("  fo_requested_at_height: ").append(offer.get("fo_requested_at_height").getAsInt()).append("\n");

            pstmt.setInt(idx++, offer.get("fo_height_last_status").getAsInt());
            values[valuesIdx++] = offer.get("fo_height_last_status").getAsInt();
            paramLog.append("  fo_height_last_status: ").append(offer.get("fo_height_last_status").getAsInt()).append("\n");

            pstmt.setString(idx++, offer.get("fo_status").getAsString());
            values[valuesIdx++] = offer.get("fo_status").getAsString();
            paramLog.append("  fo_status: ").append(offer.get("fo_status").getAsString()).append("\n");

            // An absent key and an explicit JSON null both become SQL NULL for this optional nid.
            if (offer.has("fo_midmanne_nid") && !offer.get("fo_midmanne_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_midmanne_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_midmanne_nid").getAsString();
                paramLog.append("  fo_midmanne_nid: ").append(offer.get("fo_midmanne_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_midmanne_nid: NULL\n");
            }

            // A missing commission defaults to 0 basis points. This check tests only presence, so
            // an explicit JSON null reaches getAsInt instead of the default.
            int mmCommish = offer.has("fo_mm_commish_rate_bps") ? offer.get("fo_mm_commish_rate_bps").getAsInt() : 0;
            pstmt.setInt(idx++, mmCommish);
            values[valuesIdx++] = mmCommish;
            paramLog.append("  fo_mm_commish_rate_bps: ").append(mmCommish).append("\n");

            // fo_for_project_nid - optional
            if (offer.has("fo_for_project_nid") && !offer.get("fo_for_project_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_for_project_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_for_project_nid").getAsString();
                paramLog.append("  fo_for_project_nid: ").append(offer.get("fo_for_project_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_for_project_nid: NULL\n");
            }

            // The whole parameter list is printed before executing, so a failed insert still
            // leaves the bound values in the output.
            System.out.println(paramLog.toString());

            // Execute insert (will be ignored if duplicate exists due to IGNORE)
            int rowsAffected = pstmt.executeUpdate();

            System.out.println("Rows affected: " + rowsAffected);

            if (rowsAffected > 0) {
                ResultSet rs = pstmt.getGeneratedKeys();
                // Generated keys are read only when a row was really inserted; an ignored
                // duplicate has no key to return.
                if (rs.next()) {
                    int fo_id = rs.getInt(1);
                    System.out.println("Generated ID: " + fo_id);

                    // Record the insert in the sync log
                    long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                    // The sync record uses the table name, the new fo_id and a millisecond
                    // timestamp, and is written only for real inserts, so a duplicate leaves no
                    // sync entry.
                    insertSyncRecord("adffastoffer", fo_id, 1, now);

                    return fo_id;
                } else {
                    System.out.println("No generated keys returned - table may not have auto-increment");
                }
            } else {
                System.out.println("INSERT IGNORE - No rows inserted (likely duplicate key)");
            }

            // -1 covers both an ignored duplicate and an insert with no returned key, so callers
            // cannot tell the two apart from the result.
            return -1;
        }
    }

    /**
     * Sync version of insertFastOffer: inserts with the explicit fo_id from the
     * serialized row, using INSERT IGNORE so duplicates are skipped.
     */
    public int syncFastOffer(JsonObject offer) throws SQLException {
        // INSERT IGNORE with explicit fo_id from the serialized row
        String sql = "INSERT IGNORE INTO adffastoffer " +
                "(fo_id, fo_adid, fo_ticker, fo_altaddr, fo_altquote, fo_altamount, " +
                "fo_annequote, fo_anniesamount, fo_take_nid_to_credit, " +
                "fo_annode_nid_to_com_with, fo_pubkey, fo_requested_at_height, " +
                "fo_height_last_status, fo_status, fo_midmanne_nid, fo_mm_commish_rate_bps, fo_for_project_nid) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // No generated keys are requested because fo_id is supplied by the caller.
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Seventeen placeholders: fo_id first, then the same sixteen columns in the same order
            // as insertFastOffer.
            int idx = 1;
            Object[] values = new Object[17];
            int valuesIdx = 0;

            System.out.println("=== SYNC INSERT DEBUG ===");
            System.out.println("Full JSON being inserted: " + offer.toString());
            System.out.println("SQL Query: " + sql);

            StringBuilder paramLog = new StringBuilder("Parameters:\n");

            // fo_id - taken explicitly from the serialized row
            int fo_id = offer.get("fo_id").getAsInt();
            // Reusing the sender's id means a later sync of the same row hits the duplicate key
            // and is skipped rather than stored twice.
            pstmt.setInt(idx++, fo_id);
            values[valuesIdx++] = fo_id;
            paramLog.append("  fo_id: ").append(fo_id).append("\n");

            // As in insertFastOffer, a missing required key throws before the insert, so a partial
            // row is never written.
            pstmt.setString(idx++, offer.get("fo_adid").getAsString());
            values[valuesIdx++] = offer.get("fo_adid").getAsString();
            paramLog.append("  fo_adid: ").append(offer.get("fo_adid").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_ticker").getAsString());
            values[valuesIdx++] = offer.get("fo_ticker").getAsString();
            paramLog.append("  fo_ticker: ").append(offer.get("fo_ticker").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_altaddr").getAsString());
            values[valuesIdx++] = offer.get("fo_altaddr").getAsString();
            paramLog.append("  fo_altaddr: ").append(offer.get("fo_altaddr").getAsString()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_altquote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altquote").getAsBigDecimal();
            paramLog.append("  fo_altquote: ").append(offer.get("fo_altquote").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_altamount").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_altamount").getAsBigDecimal();
            paramLog.append("  fo_altamount: ").append(offer.get("fo_altamount").getAsBigDecimal()).append("\n");

            pstmt.setBigDecimal(idx++, offer.get("fo_annequote").getAsBigDecimal());
            values[valuesIdx++] = offer.get("fo_annequote").getAsBigDecimal();
            paramLog.append("  fo_annequote: ").append(offer.get("fo_annequote").getAsBigDecimal()).append("\n");

            pstmt.setLong(idx++, offer.get("fo_anniesamount").getAsLong());
            values[valuesIdx++] = offer.get("fo_anniesamount").getAsLong();
            paramLog.append("  fo_anniesamount: ").append(offer.get("fo_anniesamount").getAsLong()).append("\n");

            pstmt.setString(idx++, offer.get("fo_take_nid_to_credit").getAsString());
            values[valuesIdx++] = offer.get("fo_take_nid_to_credit").getAsString();
            paramLog.append("  fo_take_nid_to_credit: ").append(offer.get("fo_take_nid_to_credit").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_annode_nid_to_com_with").getAsString());
            values[valuesIdx++] = offer.get("fo_annode_nid_to_com_with").getAsString();
            paramLog.append("  fo_annode_nid_to_com_with: ").append(offer.get("fo_annode_nid_to_com_with").getAsString()).append("\n");

            pstmt.setString(idx++, offer.get("fo_pubkey").getAsString());
            values[valuesIdx++] = offer.get("fo_pubkey").getAsString();
            paramLog.append("  fo_pubkey: ").append(offer.get("fo_pubkey").getAsString()).append("\n");

            pstmt.setInt(idx++, offer.get("fo_requested_at_height").getAsInt());
            values[valuesIdx++] = offer.get("fo_requested_at_height").getAsInt();
            paramLog.append("  fo_requested_at_height: ").append(offer.get("fo_requested_at_height").getAsInt()).append("\n");

            pstmt.setInt(idx++, offer.get("fo_height_last_status").getAsInt());
            values[valuesIdx++] = offer.get("fo_height_last_status").getAsInt();
            paramLog.append("  fo_height_last_status: ").append(offer.get("fo_height_last_status").getAsInt()).append("\n");

            pstmt.setString(idx++, offer.get("fo_status").getAsString());
            values[valuesIdx++] = offer.get("fo_status").getAsString();
            paramLog.append("  fo_status: ").append(offer.get("fo_status").getAsString()).append("\n");

            // Optional nids follow the same rule as insertFastOffer: absent or JSON null is bound
            // as SQL NULL.
            if (offer.has("fo_midmanne_nid") && !offer.get("fo_midmanne_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_midmanne_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_midmanne_nid").getAsString();
                paramLog.append("  fo_midmanne_nid: ").append(offer.get("fo_midmanne_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_midmanne_nid: NULL\n");
            }

            // Same default as insertFastOffer: a missing key gives 0, while an explicit JSON null
            // reaches getAsInt.
            int mmCommish = offer.has("fo_mm_commish_rate_bps") ? offer.get("fo_mm_commish_rate_bps").getAsInt() : 0;
            pstmt.setInt(idx++, mmCommish);
            values[valuesIdx++] = mmCommish;
            paramLog.append("  fo_mm_commish_rate_bps: ").append(mmCommish).append("\n");

            // fo_for_project_nid - optional
            if (offer.has("fo_for_project_nid") && !offer.get("fo_for_project_nid").isJsonNull()) {
                pstmt.setString(idx++, offer.get("fo_for_project_nid").getAsString());
                values[valuesIdx++] = offer.get("fo_for_project_nid").getAsString();
                paramLog.append("  fo_for_project_nid: ").append(offer.get("fo_for_project_nid").getAsString()).append("\n");
            } else {
                pstmt.setNull(idx++, java.sql.Types.VARCHAR);
                values[valuesIdx++] = null;
                paramLog.append("  fo_for_project_nid: NULL\n");
            }

            System.out.println(paramLog.toString());

            // Execute insert (will be ignored if duplicate fo_id or fo_adid exists)
            int rowsAffected = pstmt.executeUpdate();

            System.out.println("Rows affected: " + rowsAffected);

            // A row received by sync is also entered in this node's own sync log, under the same
            // fo_id it arrived with.
            if (rowsAffected > 0) {
                System.out.println("Sync inserted with ID: " + fo_id);

                // Record the insert in the sync log
                long now = Peers.timeService.getMillisElaspsedSinceEpoch();
                insertSyncRecord("adffastoffer", fo_id, 1, now);

                return fo_id;
            } else {
                System.out.println("INSERT IGNORE - No rows inserted (likely duplicate key on fo_id or fo_adid)");
                // Unlike insertFastOffer, -1 here can only mean the insert was ignored, since the
                // id never depends on generated keys.
                return -1;
            }
        }
    }

}
