/*
 * Builds a public profile for a registered identity nid. The nid must be nonzero, belong to an
 * existing account and be an ANNE identity. If a connected peer is known for the nid, onion base,
 * nickname and annode nid come from that peer. Otherwise the GHOST user record is used, or a stub
 * marked with home_node_set false. The identity name, anndles, basic-type narrs, user basics and
 * public key are then merged into the same JSON object. Any exception along the way becomes a
 * generic bad reply.
 */
package anne.http.queries;

import anne.ANNE;
import anne.GHOSTNET.GHOSTDBManager;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.JsonHelper;

import brs.Account;
import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;

/**
 * request format
 *
 * ?nid=<nid>
 *
 * responses
 *
 * GOOD
 * contents
 *    base_onion           the main chainonion address where they can be reached
 *    nickname=f           a private nickname
 *    name=f               a private or public text name
 *    nid=<nid>            the chain nid of the user
 *    anndles = [ ]        array of all anndles registered to the nid
 *    narrs                some basic field data of the nid
 *
 *
 * BAD
 *  illegal nid
 *  nid not a registered identity
 *
 */
public final class GetNakedPeer extends APIServlet.JsonRequestHandler {

    /**
     * The single parameter name, used both in the constructor and when reading the request.
     */
    static String NID = "nid";


    public GetNakedPeer() {
        super(new APITag[] {APITag.HYPERGRAPH},NID );
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req)
    {

        String nidlongstr = req.getParameter(NID);
        if (nidlongstr == null) {
            return JSON.bad("must provid nid");
        }

        try {

            Long nid = Conversions.getSignedLong(nidlongstr);
            // A null from parsing, or a zero nid, is refused before any account lookup.
            if (nid == null || nid == 0 ) {
                return JSON.bad("must provid a valid nid");
            }
            Account acct = Account.getAccount(nid);
            if ( acct == null ) {
                return JSON.bad("nid must be a valid account");
            }
            // Having an account is not enough; the nid must also be a registered identity.
            if (!DBHelper.isAnneIdentity(nid)) {
                return JSON.bad("nid must be a valid registered identity");
            }

            JsonObject userRecord = null;

            //check to see if we have basic info about their home peer
            PeerImpl peer = (PeerImpl) Peers.getPeerByNid(nid);
            if (peer != null) {
                userRecord = new JsonObject();
                userRecord.addProperty("base_onion", peer.getPeerOnionBase());
                if (peer.getNick() != null && peer.getNick().length() > 0) {
                    userRecord.addProperty("nickname", peer.getNick());
                } else {
                    userRecord.addProperty("nickname", "");
                }

                String text = DBHelper.getTextFromNid(nid);
                if (text != null) {
                    userRecord.addProperty("name", text);
                } else {
                    userRecord.addProperty("name", "");
                }

                userRecord.addProperty("nid", peer.getAnnodeNidString());
                userRecord.addProperty("annode_nid", peer.getAnnodeNidString());
                userRecord.addProperty("home_node_set",true);
            } else {
                //check their published chain info
                GHOSTDBManager cm = ANNE.getGhostM();
                // The GHOST lookup is keyed by the nid as the original request string.
                userRecord = cm.getUserRecord(nidlongstr);
                if (userRecord == null) {
                    // When no record is published, a minimal stub still carries the nid so that
                    // the later fields have an object to attach to.
                    userRecord = new JsonObject();
                    userRecord.addProperty("home_node_set",false);
                    userRecord.addProperty("nid",nidlongstr);
                } else {
                    userRecord.addProperty("home_node_set",true);
                }

                //identity display name
                String text = DBHelper.getTextFromNid(nid);
                if (text != null) {
                    userRecord.addProperty("name", text);
                } else {
                    userRecord.addProperty("name", "");
                }
            }

            //get all their anndles
            JsonObject anndlesJO = (JsonObject) Anndles.getAnndlesForNid(nid);
            userRecord.add("anndles",anndlesJO);

            //get their basic narrs

            Collection<NarrRecord> narrRecords = Db.useDSLContext(ctx -> {
                SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
                    .where(Narr.NARR.FROM_NID.eq(nid)).and(Narr.NARR.TYPE.in(Consts.type_basics));
                return request.fetch();
            });
            // The "narrs" key is added only when at least one matching narr exists.
            if (narrRecords.size() > 0) {
                userRecord.add("narrs", JsonHelper.processRelons(narrRecords));
            }

            //basics for the nid
            DBHelper.getUserBasics( nid, userRecord );

            userRecord.addProperty("status", "good");
            // The account's public key is added as hex, and it is the last field added before the
            // reply.
            userRecord.addProperty("pubkey", Convert.toHexString(acct.getPublicKey()));
            return userRecord;
        } catch (Exception e) {
            return JSON.bad("must provid a valid nid");
        }


    }
}
