/*
 * Relays a JSON ecom request, posted under /proxyecom/ with the target node id in the path, either
 * to that peer through Ecoms.proxyNewEcom or, when the target equals this node's own id, to
 * Ecoms.processSameNodeEcom. Before relaying, MANUAL_SQUARE_UP_REQUEST and IOU_PAYOUT_REQUEST are
 * checked against the local ghost ledger, given a ghost_txid, recorded or matched to an existing
 * duplicate, and may be queued for cluster sync. GHOST_LEDGER_SYNC_ACCT is vetted by account
 * derivation and a sender signature. The reply then drives follow-up work: autoSquareUp, ledger
 * inserts from decrypted sync data, re-encryption for the requester, and an asynchronous
 * user-to-node mapping.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.Helpers;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Ecoms;
import anne.peer.PeerImpl;
import anne.props.Props;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;

import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part of the path after /proxyecom/ carries the target node id, which doPost reads from
 * getPathInfo.
 */
@WebServlet("/proxyecom/*")
public class TorProxyEcomServlet extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger(TorProxyEcomServlet.class);
    // Thread pool shared for async cleanup tasks
    private static final ExecutorService cleanupExecutor = Executors.newCachedThreadPool();

    /**
     * Failures go back as JSON with status 500, except a missing target, which gets a plain 400
     * from sendError. Each early exit returns right after writing, so at most one body is written
     * per request.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        try
        {
            // readLine strips line terminators and the lines are joined with nothing between them.
            // This suits JSON, where line breaks are only whitespace between tokens.
            StringBuilder bodyBuilder = new StringBuilder();
            // Try-with-resources closes the request reader once the whole body has been read.
            try (BufferedReader reader = req.getReader())
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    bodyBuilder.append(line);
                }
            }
            String postBody = bodyBuilder.toString();

            String pathInfo = req.getPathInfo();
            // Path info of null, "" or "/" leaves no id to target. For example, "/12345" passes
            // and yields "12345".
            if (pathInfo == null || pathInfo.length() < 2)
            {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing target NID");
                return;
            }

            String targetAnnode = pathInfo.substring(1);

            // A malformed body makes parseString throw, and a non-object body makes
            // getAsJsonObject throw. Both reach the outer catch and become a 500 carrying the
            // exception message.
            JsonObject requestJson = JsonParser.parseString(postBody).getAsJsonObject();
            if (requestJson.get("ecomtype") == null)
            {
                resp.setContentType("application/json");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().write("{\"error\": \"MUST HAVE ecomtype set in the body!!!\"}");
                System.out.println("MUST HAVE ecomtype set in the body!!!");
                return;
            }

            // Decides the route later on: true sends the payload to processSameNodeEcom instead of
            // a peer.
            Boolean bDOING_SELF_NODE = false;

            // npab is only used to decrypt an encrypted GHOST_LEDGER_SYNC_ACCT reply from the
            // peer.
            NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
            // This is an exact string comparison against this node's own id, so the target must be
            // written in the same form to count as self.
            if (targetAnnode.equals(ANNE.annode_nidlongstr))
                bDOING_SELF_NODE = true; // for any node wether or not it is a GHOSTnode
            String ecomtype = null;
            if (requestJson.get("ecomtype") == null)
            {
                resp.setContentType("application/json");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().write("{\"error\": \"MUST HAVE ecomtype to do a TorProxyEcom!!!\"}");
                System.out.println("MUST HAVE ecomtype to do a TorProxyEcom!!!");
                return;
            }

            // getAsString throws for a non-primitive value, which the outer catch turns into a
            // 500.
            ecomtype = requestJson.get("ecomtype").getAsString();

            if (requestJson.get("payload") == null)
            {
                resp.setContentType("application/json");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getWriter().write("{\"error\": \"MUST HAVE payload set in the body!!!\"}");
                System.out.println("MUST HAVE payload set in the body!!!");
                return;
            }

            // payload must be a JSON object. Its own ecomtype is only used when the top-level
            // ecomtype is an empty string.
            JsonObject payload = requestJson.get("payload").getAsJsonObject();
            if (payload.get("ecomtype") != null)
                if (ecomtype == null || ecomtype.isEmpty())
                    ecomtype = payload.get("ecomtype").getAsString();

            // Optional. When it is absent, the ledger calls receive a null other_user_nid and the
            // asynchronous user mapping after a forward is skipped.
            String other_user_nidlongstr = null;
            if (requestJson.get("other_user_nid") != null)
                other_user_nidlongstr = requestJson.get("other_user_nid").getAsString();

            // This branch reads all of its fields from the top-level request, not from payload.
            // Only the resulting ghost_txid is copied into payload, which is the part forwarded.
            if (
                ecomtype.equals("MANUAL_SQUARE_UP_REQUEST")
            )
            {
                String ghost_txid_longstr = null;
                // A caller-provided ghost_txid is kept, so a resent request keeps its id.
                // Otherwise a random one is generated and added to the top-level request as a
                // number.
                if (requestJson.get("ghost_txid") == null) {
                    Long ghost_txid = GHOSTDBManager.____GEN_RANDOM_GHOST_TXID____();
                    ghost_txid_longstr = Conversions.getUnsignedString(ghost_txid);
                    requestJson.addProperty("ghost_txid",ghost_txid);
                    log.info("MANUAL_SQUARE_UP_REQUEST passed to TorProxyEcom assinging ghost_txid {}", ghost_txid);
                }
                else {
                    ghost_txid_longstr = requestJson.get("ghost_txid").getAsString();
                    log.info("MANUAL_SQUARE_UP_REQUEST passed to TorProxyEcom provided ghost_txid {}", ghost_txid_longstr);
                }

                if (
                        requestJson.get("account_nid") == null
                )
                {
                    // writeBadResp answers with 500 and status "bad". Every required-field check
                    // returns immediately, before any ledger write.
                    writeBadResp(resp,"must have account_nid");
                    return;
                }

                String account_nid_longstr = requestJson.get("account_nid").getAsString();

                if (
                        requestJson.get("annies_requested") == null
                )
                {
                    writeBadResp(resp,"must have annies_requested in MANUAL_SQUARE_UP_REQUEST");
                    return;
                }

                Long annies_requested = requestJson.get("annies_requested").getAsLong();
                // The amount must be at least GhostTab.MIN_SQUARE_UP_ANNIES. A request for exactly
                // the minimum passes; one below it is rejected.
                if (annies_requested < GhostTab.MIN_SQUARE_UP_ANNIES) {
                    writeBadResp(resp,"min annies to square up is " + GhostTab.MIN_SQUARE_UP_ANNIES);
                    return;
                }

                if (
                        requestJson.get("requesting_nid") == null
                )
                {
                    writeBadResp(resp,"must have tab_peer_nid MANUAL_SQUARE_UP_REQUEST");
                    return;
                }
                String requesting_nid_longstr = requestJson.get("requesting_nid").getAsString();



                // Only the presence of requesting_pubkey is checked here; its value is not read in
                // this branch.
                if (
                       requestJson.get("requesting_pubkey") == null
                )
                {
                    writeBadResp(resp,"Must have tab_peer_pubkey in MANUAL_SQUARE_UP_REQUEST");
                    return;
                }

               if ( requestJson.get("ACTION_SIG") == null)
                {
                    writeBadResp(resp,"Must have ACTION_SIG in MANUAL_SQUARE_UP_REQUEST");
                    return;
                }
                String ACTION_SIG = requestJson.get("ACTION_SIG").getAsString();
                // The hex signature and the id strings are converted before the ledger calls,
                // which take bytes and Long ids.
                byte[] sigBytes = Conversions.hexToBytes(ACTION_SIG);
                Long account_tab_nid   = Conversions.getSignedLong(account_nid_longstr);
                Long requesting_peer_nid = Conversions.getSignedLong(requesting_nid_longstr);
                Long ghost_txid   = Conversions.getSignedLong(ghost_txid_longstr);
                Long other_user_nid   = Conversions.getSignedLong(other_user_nidlongstr); 
                // need to check if the account has enough annies.. 
                // if not; bounce bad response..
                if (!ANNE.getGhostM().hasBalance(
                        account_tab_nid,
                        requesting_peer_nid,
                        annies_requested) )
                {
                    writeBadResp(resp,
                        "This account (" + account_tab_nid + ") doesn't exist on this node OR doesn't have " + annies_requested + " annies.");
                    return;
                }

                // A command collector is created only when the requester's or the other user's
                // ledger is syncable. insertGhostSyncableTx can then fill it, and the commands are
                // sent together afterwards. When it stays null, no cluster sync happens.
                PendingGhostCmds PGCs = null;
                if (GHOST_CLUSTER.isSyncableLedger(requesting_nid_longstr))
                    PGCs = new PendingGhostCmds();
                else 
                    if (GHOST_CLUSTER.isSyncableLedger(other_user_nidlongstr))
                        PGCs = new PendingGhostCmds();

                // A duplicate is matched on account, requester, request type, other user and
                // amount. On a match the existing txid is reused and the one chosen above is
                // dropped, so a retried request does not create a second ledger entry.
                Long dupe_ghost_txid = ANNE.getGhostM().isdupeChainInvoker(account_tab_nid,requesting_peer_nid,GHOSTDBManager.NID_SQUARE_UP_GHOST_REQUEST,other_user_nid,annies_requested);
                if (dupe_ghost_txid != null)
                {
                    log.info("we have a dupe, use the same ghost_txid.. do not make new one.");
                    payload.addProperty("ghost_txid",
                        Conversions.getUnsignedString(dupe_ghost_txid.longValue()));

                }
                else {
                    Boolean bADD_TO_PENDING_NORMIE_ACTION = false;
                    // The entry is recorded at the current chain height with the caller's
                    // signature, and bADD_TO_PENDING_NORMIE_ACTION is false.
                    ANNE.getGhostM().insertGhostSyncableTx(ghost_txid,account_tab_nid,requesting_peer_nid,
                    GHOSTDBManager.NID_SQUARE_UP_GHOST_REQUEST,
                    other_user_nid,annies_requested,ANNE.getHeight(),sigBytes,null,null,bADD_TO_PENDING_NORMIE_ACTION, PGCs);

                    // payload gets the ghost_txid as a string, which is the form the peer
                    // receives.
                    payload.addProperty("ghost_txid",
                        Conversions.getUnsignedString(ghost_txid.longValue()));

                }


                // Here the sync check sits after both the duplicate and the insert path, unlike
                // the IOU branch, where it only follows a fresh insert.
                if (PGCs != null && PGCs.hasPendings(null))
                    GHOST_CLUSTER.sendClusterSyncAsync("GHOST_LEDGER",PGCs.pending_ghost_cmds,PGCs.skip_this_node_nidlongstr);


            }
            else if (
                    ecomtype.equals("IOU_PAYOUT_REQUEST")
            ) {
                    // Mirrors the square-up branch, but reads every field from payload and records
                    // NID_ADF_GHOST_IOU_SQUAREUP_REQUEST as the request type.
                    String ghost_txid_longstr = null;
                    log.info("vetting sending side IOU PAYOUT REQUEST and generating ghost txid");
                    if (payload.get("ghost_txid") == null) {
                        Long ghost_txid = GHOSTDBManager.____GEN_RANDOM_GHOST_TXID____();
                        ghost_txid_longstr = Conversions.getUnsignedString(ghost_txid);
                        // The numeric ghost_txid written here is replaced by its string form at
                        // the duplicate or insert step below, because addProperty overwrites an
                        // existing member.
                        payload.addProperty("ghost_txid",ghost_txid);
                        log.info("IOU_PAYOUT_REQUEST passed to TorProxyEcom assigning ghost_txid {}", ghost_txid);
                    }
                    else {
                        ghost_txid_longstr = payload.get("ghost_txid").getAsString();
                        log.info("IOU_PAYOUT_REQUEST passed to TorProxyEcom provided ghost_txid {}", ghost_txid_longstr);
                    }

                    if (
                            payload.get("account_nid") == null
                    )
                    {
                        writeBadResp(resp,"(tpecom) must have account_nid");
                        return;
                    }

                    String account_nid_longstr = payload.get("account_nid").getAsString();

                    if (
                            payload.get("annies_requested") == null
                    )
                    {
                        writeBadResp(resp,"must have annies_requested in IOU_PAYOUT_REQUEST");
                        return;
                    }

                    Long annies_requested = payload.get("annies_requested").getAsLong();
                    // Uses the same minimum as a manual square-up.
                    if (annies_requested < GhostTab.MIN_SQUARE_UP_ANNIES) {
                        writeBadResp(resp,"min annies to square up is " + GhostTab.MIN_SQUARE_UP_ANNIES);
                        return;
                    }

                    if (
                            payload.get("requesting_nid") == null
                    )
                    {
                        writeBadResp(resp,"must have tab_peer_nid IOU_PAYOUT_REQUEST");
                        return;
                    }
                    String requesting_nid_longstr = payload.get("requesting_nid").getAsString();

                    if (
                           payload.get("requesting_pubkey") == null
                    )
                    {
                        // As in the square-up branch, requesting_pubkey must be present but is not
                        // read.
                        writeBadResp(resp,"Must have tab_peer_pubkey in IOU_PAYOUT_REQUEST");
                        return;
                    }


                   if ( payload.get("ACTION_SIG") == null)
                    {
                        writeBadResp(resp,"Must have ACTION_SIG in IOU_PAYOUT_REQUEST");
                        return;
                    }
                    
                    String ACTION_SIG = payload.get("ACTION_SIG").getAsString();
                    byte[] sigBytes = Conversions.hexToBytes(ACTION_SIG);
                    Long account_tab_nid   = Conversions.getSignedLong(account_nid_longstr);
                    Long requesting_peer_nid = Conversions.getSignedLong(requesting_nid_longstr);
                    Long ghost_txid   = Conversions.getSignedLong(ghost_txid_longstr);
                    Long other_user_nid   = Conversions.getSignedLong(other_user_nidlongstr); 
                    // need to check if the account has enough annies.. 
                    // if not; bounce bad response..
                    log.info("{} is requesting annies {} from account {}", requesting_peer_nid, annies_requested, account_tab_nid);
                    // The balance gate runs before the duplicate check, so even a resend is
                    // rejected if the balance has since dropped.
                    if (!ANNE.getGhostM().hasBalance(
                            account_tab_nid,
                            requesting_peer_nid,
                            annies_requested) )
                    {
                        writeBadResp(resp,
                            "This account (" + account_tab_nid + ") doesn't exist on this node OR doesn't have " + annies_requested + " annies.");
                        return;
                    }



                    PendingGhostCmds PGCs = null;
                    if (GHOST_CLUSTER.isSyncableLedger(requesting_nid_longstr))
                        PGCs = new PendingGhostCmds();
                    else 
                        if (GHOST_CLUSTER.isSyncableLedger(other_user_nidlongstr))
                            PGCs = new PendingGhostCmds();

                    // A duplicate means this pending request is already on the ledger. Its txid is
                    // handed back in payload so the peer sees the same id as before.
                    Long dupe_ghost_txid = ANNE.getGhostM().isdupeChainInvoker(account_tab_nid,requesting_peer_nid,GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP_REQUEST, other_user_nid,annies_requested);
                    if (dupe_ghost_txid !=  null)
                    {
                        payload.addProperty("ghost_txid",
                            Conversions.getUnsignedString(dupe_ghost_txid.longValue()));
                            log.info("resend from error?  We have this pending request on our ledger, with no ref txid.");
                    }
                    else  {
                        Boolean bADD_TO_PENDING_NORMIE_ACTION = false;
                        ANNE.getGhostM().insertGhostSyncableTx(ghost_txid,account_tab_nid,requesting_peer_nid,
                        GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP_REQUEST,other_user_nid,annies_requested,
                        ANNE.getHeight(),sigBytes,null,null,bADD_TO_PENDING_NORMIE_ACTION, PGCs);
                        log.info("inserted ghost_txid into sender side ledger {}", ghost_txid);
                        payload.addProperty("ghost_txid",
                        Conversions.getUnsignedString(ghost_txid.longValue()));

                        // Cluster sync only follows a fresh insert; a duplicate sends nothing.
                        if (PGCs != null && PGCs.hasPendings(null))
                            GHOST_CLUSTER.sendClusterSyncAsync("GHOST_LEDGER",PGCs.pending_ghost_cmds,PGCs.skip_this_node_nidlongstr);

                    }



                }


            JsonObject response = null;

            // Set only in the GHOST_LEDGER_SYNC_ACCT branch, and used to re-encrypt the peer's
            // decrypted reply for the requester.
            String re_encrypt_back_for_nid = null;
            byte[] re_encrypt_back_for_pubkey = null;

            if (!bDOING_SELF_NODE)
            {

                // The peer for the target id is looked up or created. Without one there is nothing
                // to forward to, so the request fails with 500.
                PeerImpl peer = Helpers.getOrCreateTempPeer(targetAnnode);
                if (peer == null)
                {
                    resp.setContentType("application/json");
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    resp.getWriter().write("{\"error\": \"MUST HAVE peer, annode couldn't make one!!!\"}");
                    System.out.println("MUST HAVE peer, annode couldn't make one!!!!");
                    return;
                }
                if (ecomtype.equals("GHOST_LEDGER_SYNC_ACCT"))
                {
                    log.info("attempting a GHOST_LEDGER_SYNC_ACCT outbound request via TorProxyEcomServlet" );

                    // Outbound account syncs are gated by a node property; when it is false the
                    // request is refused before any vetting.
                    Boolean ledger_syncs_outbound_ok = ANNE.getPropertyService().getBoolean(Props.GHOSTNET_LEDGER_SYNC_ACCT_OUTBOUND_OK);

                    if (ledger_syncs_outbound_ok == false)
                    {
                        resp.setContentType("application/json");
                        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        resp.getWriter().write("{\"error\": \"This node does not allow GHOST_LEDGER_SYNC_ACCT outbound\"}");
                        System.out.println("This node does not allow GHOST_LEDGER_SYNC_ACCT outbound!!!!");
                        log.warn("This node does not allow GHOST_LEDGER_SYNC_ACCT outbound!!!!");
                        return;
                    }
                    

                    // okay this is the sending side vetting the data that we will soon be sending over
                    // if not;die
                    if (payload.get("account_nid") == null
                        || payload.get("nid_us") == null
                        || payload.get("nid_other") == null
                        || payload.get("from_pubkey") == null
                        || payload.get("X_SENDER_VET") == null
                        || payload.get("faux_acct") == null
                    )
                    {
                    writeBadResp(resp,"GHOST_LEDGER_SYNC_ACCT bad request, missing required data in GHOST_LEDGER_SYNC_ACCT before sending to peer annode");
                    return;
                    }

                    String acct_nid_longstr = payload.get("account_nid").getAsString(); 
                    String nid_us_longstr = payload.get("nid_us").getAsString();
                    String nid_other_longstr = payload.get("nid_other").getAsString();
                    String pubkeyhex = payload.get("from_pubkey").getAsString();
                    String X_SENDER_VET = payload.get("X_SENDER_VET").getAsString();
                    Boolean faux_acct = payload.get("faux_acct").getAsBoolean();

                    Long desired_acct_nid = Conversions.getSignedLong(acct_nid_longstr);
                    Long nid_us = Conversions.getSignedLong(nid_us_longstr);
                    Long nid_other = Conversions.getSignedLong(nid_other_longstr);


                    // The decrypted reply is later re-encrypted for nid_other.
                    re_encrypt_back_for_nid = nid_other_longstr;
                    // For a faux account, the id derived from (nid_us, nid_other) is compared as a
                    // string with the given account_nid. Otherwise the real derivation is compared
                    // as a Long. Either way, an account_nid not produced by this pair is refused.
                    if (faux_acct)
                    {
                        Long faux_acct_nid = GHOSTDBManager.__get_emulated_ghost_nid(nid_us,nid_other);
                        String facct_nid_longstr = Conversions.getUnsignedString(faux_acct_nid);
                        if (!facct_nid_longstr.equals(acct_nid_longstr))
                        {
                            writeBadResp(resp,"GHOST_LEDGER_SYNC_ACCT wrong faux acct.  " + acct_nid_longstr + " is not produced by " + nid_us + " and " + nid_other);
                            return;
                        }
                    }
                    else 
                    {
                        Long real_acct_nid = GhostTab.__get_emulated_nid(nid_us,nid_other);
                        if (!real_acct_nid.equals(desired_acct_nid))
                        {
                            writeBadResp(resp,"GHOST_LEDGER_SYNC_ACCT wrong acct.  " + desired_acct_nid + " is not produced by " + nid_us + " and " + nid_other);
                            return;
                        }
                    }
                    

                    // the sender signs account_nid::nid_us::nid_other
                    String verifyMsg = acct_nid_longstr + "::" + nid_us_longstr + "::" + nid_other_longstr;

                    try {
                        // The public key is stored before verification so the later re-encryption
                        // uses the same key that signed the request.
                        byte[] sigBytes = Conversions.hexToBytes(X_SENDER_VET);
                        byte[] msgBytes = Convert.toBytes(verifyMsg);

                        AnneCrypto ac = AnneCrypto.getInstance();
                        byte[] pubkey = Conversions.hexToBytes(pubkeyhex);
                        re_encrypt_back_for_pubkey = pubkey;
                        Boolean good = ac.verify(sigBytes,msgBytes,pubkey,true);

                        if (good == false)
                        {
                            writeBadResp(resp,"GHOST_LEDGER_SYNC_ACCT bad requesting signature.  Did not pass");
                            log.warn("GHOST_LEDGER_SYNC_ACCT bad requesting signature.  Did not pass.");
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        log.warn("GHOST_LEDGER_SYNC_ACCT bad requesting signature.  Tested threw an error.");
                        writeBadResp(resp,"GHOST_LEDGER_SYNC_ACCT bad requesting signature.  Tested threw an error.");
                        return;
                    }
                    log.info("GHOST_LEDGER_SYNC_ACCT successfully veted sending side GHOST_LEDGER_SYNC_ACCT");
                    
                }

                // Only payload goes to the peer, so top-level fields of the request stay on this
                // node. A null reply means forwarding failed.
                response = Ecoms.proxyNewEcom(peer, ecomtype, payload);

                if (response != null)
                {
                    if (ecomtype.equals("MANUAL_SQUARE_UP_REQUEST")  )
                    {
                        // The peer's reply is passed to autoSquareUp. Its result does not change
                        // what is sent back to the caller.
                        Boolean didIt = ANNE.getGhostM().autoSquareUp(response);
                        if (didIt)
                        {

                        }
                    }
                    else if (ecomtype.equals("IOU_PAYOUT_REQUEST"))
                    {
                        log.info("IOU_PAYOUT_REQUEST came back.  Send back to APP.");
                        // The flag tells the caller the relayed reply is plain JSON.
                        response.addProperty("encrypted",false);
                    }
                    else if (ecomtype.equals("GHOST_LEDGER_SYNC_ACCT"))
                    {
                        // An encrypted reply is decrypted with this node's network parameters, and
                        // each element of its data array is inserted into the local ghost ledger.
                        // The whole decrypted object is then re-encrypted for the requester's id
                        // and key. An unencrypted reply passes through unchanged.
                        if (response.get("encrypted") != null && response.get("encrypted").getAsBoolean() )
                        {
                            JsonObject decrypted = npab.decryptJSONObj(response);

                            JsonArray data = decrypted.get("data").getAsJsonArray();
                            for (int d = 0; d < data.size(); d++)
                            {
                                JsonObject jo = data.get(d).getAsJsonObject();

                                ANNE.getGhostM().insertGhostTx_byJO_cluster_sync(jo);
                            }
                            response = (JsonObject) Ecoms.encryptStandardBack(decrypted,re_encrypt_back_for_nid,re_encrypt_back_for_pubkey);
                        }
                    }

                    // The reply is returned with 200 whatever its own status field says.
                    resp.setContentType("application/json");
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.getWriter().write(response.toString());
                }
                else
                {
                    resp.setContentType("application/json");
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    resp.getWriter().write("{\"error\": \"Failed to forward ECOM\"}");
                }

                // Without another user there is nothing to map, so the request ends here.
                if (other_user_nidlongstr == null)
                    return;

                // The lambda needs effectively final copies. copy may be null when forwarding
                // failed, which the check inside handles.
                final String aun = other_user_nidlongstr;
                final JsonObject copy = response;
                cleanupExecutor.execute(
                    () ->
                    {
                        // Runs after the reply has been written. A reply with status "good"
                        // records which node reached this user, so later traffic can find the way
                        // back.
                        if (copy != null && copy.get("status") != null && copy.get("status").getAsString().equals("good"))
                            ANNE.getGhostM().addUserMap(aun, peer.getAnnodeNid());
                        // this is for anything that wants to know how to get back to the user.
                    }
                );
            }
            else  {
                // The self path skips peer lookup, GHOST_LEDGER_SYNC_ACCT vetting and the user
                // mapping, and processes the payload on this node directly.
                log.info("(TorProxyEcomServlet) self ecom pattern detected for ecomtype {}", ecomtype);
                response = (JsonObject) Ecoms.processSameNodeEcom(ecomtype,payload);
                if (response != null)
                {
                    if (ecomtype.equals("MANUAL_SQUARE_UP_REQUEST") )
                    {
                        // As on the forward path, autoSquareUp runs on the reply, and its result
                        // only affects console output.
                        Boolean didIt = ANNE.getGhostM().autoSquareUp(response);
                        if (didIt)
                        {
                            System.out.println("We did the MANUAL_SQUARE_UP_REQUEST");
                        }
                    }
                    else if (ecomtype.equals("IOU_PAYOUT_REQUEST"))
                    {
                        log.info("IOU_PAYOUT_REQUEST came back.  Send back to APP.");
                        response.addProperty("encrypted",false);
                    }
                    else if (ecomtype.equals("BASED_TYPING_SIGNAL"))
                    {
                    }

                    resp.setContentType("application/json");
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.getWriter().write(response.toString());
                }
                else
                {
                    // A null result from same-node processing gets the same error body as a failed
                    // forward.
                    resp.setContentType("application/json");
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    resp.getWriter().write("{\"error\": \"Failed to forward ECOM\"}");
                }
            }
        }
        catch (Exception e)
        {
            // Catches anything thrown above, including JSON type errors and ledger failures.
            // String.valueOf turns a null message into the text "null" rather than failing.
            log.error("ProxyEcomServlet error: {}", e.getMessage());
            System.out.println(e.getMessage());
            resp.setContentType("application/json");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            JsonObject joError = new JsonObject();
            joError.addProperty("error", String.valueOf(e.getMessage()));
            resp.getWriter().write(joError.toString());
        }
    }

    /**
     * Adds status "bad" next to the error text. Unlike the inline error bodies in doPost, this
     * lets callers test status the same way they test a good reply. The status code is always 500.
     */
    private void writeBadResp(HttpServletResponse resp, String errorMsg) throws IOException
    {
        JsonObject joError = new JsonObject();
        joError.addProperty("error", errorMsg);
        joError.addProperty("status", "bad");
        resp.setContentType("application/json");
        log.info("(TorProxyEcomServlet) writeBadResp: {}", errorMsg);
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.getWriter().write(joError.toString());
    }
}
