/*
 * Answers a peer that syncs: the blocks that follow the block it names under blockId, lowest first,
 * at most MAX_BLOCKS of them, as the JSON each block gives, under nextBlocks. A peer that asks too
 * often, or too often for the same block, is refused with a soft_error (PeerImpl's InboundAttempts
 * for getNextBlocks decides).
 */
package anne.peer;

import anne.Block;

import brs.BlockchainImpl;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GetNextBlocks implements PeerServlet.PeerRequestHandler {

    static final int MAX_BLOCKS = 100;

    private final BlockchainImpl blockchain;

    GetNextBlocks(BlockchainImpl blockchain) {
        this.blockchain = blockchain;
    }

    @Override
    public JsonElement processRequest(JsonObject request, Peer peer) {
        String blockIdString = JSON.getAsString(request.get("blockId"));
        if (blockIdString == null) {
            return JSON.softErrorJSON("missing blockId");
        }
        long blockId = Convert.parseUnsignedLong(blockIdString);
        if (!peer.inboundReqIsOK("getNextBlocks", blockId)) {
            return JSON.softErrorJSON("too many getNextBlocks requests, slow down");
        }
        JsonArray nextBlocks = new JsonArray();
        for (Block block : blockchain.getBlocksAfter(blockId, MAX_BLOCKS)) {
            nextBlocks.add(block.getJsonObject());
        }
        JsonObject response = new JsonObject();
        response.add("nextBlocks", nextBlocks);
        return response;
    }
}
