/*
 * Answers a miner's poll with the chain tip and the node's current mining phase. It reads the last
 * block and the blockchain processor once, then reports height, block id, node mode and amp name.
 * During the grace period it adds the seconds left in it. In LIVE mode outside grace it adds an
 * estimate of when the next grace starts.
 */
package anne.http.queries;

import anne.ANNE;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.http.APITag;

import brs.http.APIServlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public final class GetBootyMinerJourneyInfo extends APIServlet.JsonRequestHandler {
    public GetBootyMinerJourneyInfo() {
        super(new APITag[]{APITag.MINING, APITag.INFO, APITag.UTILS, APITag.MINERV3});
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        JsonObject response = new JsonObject();


        Block lastBlock = ANNE.getBlockchain().getLastBlock();
        BlockchainProcessorImpl BPI =  ANNE.getBlockchainProcessor();

        response.addProperty("height", lastBlock.getHeight());
        response.addProperty("last_blockid", lastBlock.getStringId());
        // Carries the same value as "height".
        response.addProperty("current_height", lastBlock.getHeight() );

        String annodemode = BPI.getANNODEMODEName();
        response.addProperty("annode_mode", annodemode);
        String amp = BPI.getAMPName();
        response.addProperty("amp", BPI.getAMPName());
        // The amp check is made first, so a grace period wins over the node mode. When the amp is
        // not grace and the mode is not LIVE, neither "slig" nor "estimated_next_grace" appears in
        // the response.
        if ( amp.equals("GRACE PERIOD") ) {
            response.addProperty("slig", BPI.getLBC().secsLeftInGrace_GUI());
            response.addProperty("estimated_next_grace", 0);
        } else if ( annodemode.equals("LIVE") ) {
            //not in grace, get an estimate for when grace period will start
            response.addProperty("slig", 0);
            response.addProperty("estimated_next_grace", BPI.estimatedNextGraceStart());
        }

        response.addProperty("status", "good");

        return response;
    }


}
