/*
 * Answers a peer that pushes a new block, and replies with an "accepted" flag and usually a
 * reason. Before touching the chain it checks that blockId and height are present and that the
 * processor is accepting new blocks. It then compares the offered block with our current top
 * block. A block that equals our top or our top's parent is refused. A block whose previousBlock
 * is our top is passed to the blockchain processor, and any other block is only noted on the peer
 * as a future height and id. A parse or processing failure blacklists the sender.
 */
package anne.peer;

import anne.ANNE;
import anne.Block;
import anne.BlockchainProcessorImpl;

import brs.Blockchain;
import brs.BlockchainProcessor;
import brs.LegacyException;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "is where other annodes send us blocks"
 *
 *
 */
public final class ProcessBlock implements PeerServlet.PeerRequestHandler {

	/**
	 * Injected at construction, used to read our current top block.
	 */
	private final Blockchain blockchain;
	/**
	 * Injected processor that validates and applies a block that extends our top.
	 */
	private final BlockchainProcessor blockchainProcessor;
	private static final Logger logger = LoggerFactory.getLogger(ProcessBlock.class);
	public ProcessBlock(Blockchain blockchain, BlockchainProcessor blockchainProcessor) {
		this.blockchain = blockchain;
		this.blockchainProcessor = blockchainProcessor;
	}
	@Override
	public JsonElement processRequest(JsonObject request, Peer peer)  {
		logger.trace("(ProcessBlock.processRequest) RECEIVING PEER BLOCK FROM peer apa:"+peer.getFrenly());
		// The concrete processor is fetched separately for its mode check and its LBC helper,
		// which the injected interface does not expose.
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		JsonObject response = new JsonObject();
		if (request.get("blockId")==null) {
			response.addProperty("accepted", false);
			response.addProperty("reason", "missing blockId.");
			return response;
		}
		if (request.get("height")==null) {
			response.addProperty("accepted", false);
			response.addProperty("reason", "missing height.");
			return response;
		}
		// Block comparison and processing only happen when the node reports it can take new
		// blocks.
		if(!BPI.canAcceptNewBlocks()) {
			JsonObject response2 = new JsonObject();
			response2.addProperty("accepted", false);
			response2.addProperty("reason", "annode is not in LIVE mode.");
			return response2;
		}
		try {
			Block ourTopBlock = blockchain.getLastBlock();
			String blockid ="";
			blockid = JSON.getAsString(request.get("blockId"));
			// Parsed here, before any comparison, so a malformed id throws and lands in the
			// blacklisting catch.
			Long blockidLong = Convert.parseUnsignedLong(blockid);
			int height = JSON.getAsInt(request.get("height"));
			// IDs are compared as unsigned decimal strings, which is the form getStringId and
			// Convert.toUnsignedLong produce.
			if (blockid.equals(ourTopBlock.getStringId())) {
				response.addProperty("accepted", false);
				response.addProperty("reason", "we already have this top block "+ourTopBlock.getStringId()+" already.");
				return response;					
			}
			// An offer of our top block's parent is refused, since that block is already buried
			// under our top.
			if (blockid.equals(Convert.toUnsignedLong(ourTopBlock.getPreviousBlockId()))) {
				JsonObject response2 = new JsonObject();
				response2.addProperty("accepted", false);
				response2.addProperty("reason", "this is our previous block.  You are too slow joe!");
				return response2;
			}
			String theirPrevBlock = JSON.getAsString(request.get("previousBlock"));
			// Only a block whose previousBlock equals our top's id is processed; for example, if
			// our top is X, a block naming X as parent is applied.
			if (ourTopBlock.getStringId().equals(theirPrevBlock)) {
                Boolean bADDTOSYNCCACHE = false;
                // The false flag tells processPeerBlock not to add this block to the sync cache.
                Boolean accepted = blockchainProcessor.processPeerBlock(request, peer, bADDTOSYNCCACHE);
                response.addProperty("accepted", accepted);
                // If the block matches a future top recorded earlier, the response is returned
                // with futureTopAccepted and the needy-peers flag is cleared, skipping the
                // send-back below.
                if (BPI.getLBC().futureTopMatch(blockidLong)==true) {
                    response.addProperty("futureTopAccepted","1");
                    BPI.getLBC().bFlAGGEDNEEDYPEERS = false;
                    return response;
                }
                // Otherwise our best block is added to the response for the peer under
                // "alt_block".
                BPI.getLBC().sendOurBestBlockBACKToPeer(response, peer, "alt_block");				
			} else {
				((PeerImpl)peer).setFuture(height, blockidLong);
				response.addProperty("accepted", false);
				response.addProperty("reason", "Your prevBlock doesn't match our last block.");				
			}

		} catch (LegacyException | RuntimeException e) {
			// The null check guards the blacklist call, though peer was already dereferenced in
			// the trace log above.
			if (peer != null) {
				logger.warn("(ProcessBlock.processRequest) invalid data!");
				peer.blacklist(e, "received invalid data via requestType=processBlock");
			}
			JsonObject response2 = new JsonObject();
			response2.addProperty("accepted", false);
			response2.addProperty("reason", "invalid data in request.");
			return response2;
		} 
		// Reached after the processing branch or the non-matching-parent branch; early refusals
		// return above.
		return response;

	}

}
