/*
 * Answers a peer's request for block ids it can use to find the block our chains share. Three
 * cases are checked in order. If the peer's top block is already on our chain, the reply is just
 * that id. If the peer sends its top id but no earlier milestone, the reply samples our chain
 * backwards from a capped height. Otherwise the reply lists up to ten consecutive ids after the
 * milestone the peer names. Runtime failures become an "error" property instead of propagating.
 */
package anne.peer;

import anne.ANNE;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.utils.CDEBUG;

import brs.Blockchain;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GetMilestoneBlockIds implements PeerServlet.PeerRequestHandler {

	private static final Logger logger = LoggerFactory.getLogger(GetMilestoneBlockIds.class);
    /**
     * Read-only source for every block and height lookup; the handler keeps no other state between
     * requests.
     */
    private final Blockchain blockchain;

    GetMilestoneBlockIds(Blockchain blockchain) {
       
        this.blockchain = blockchain;

    }

	@Override
	public JsonElement processRequest(JsonObject request, Peer peer) {
	    
	    
	    JsonObject response = new JsonObject();
		// Everything up to the catch runs inside it, so a bad id string or a missing block turns
		// into an "error" property on the reply. The two early returns below skip the annode_mode
		// line at the end.
		try {

			// FIRST DO THINGS THAT DONT NEED STRING PARSES WE USE THIS FOR QUICK MATCH!
		    JsonArray milestoneBlockIds = new JsonArray();
		    // Each optional field keeps its default (null, 0, false) when absent. The two ids stay
		    // as strings so a matched id can be echoed back exactly as it was sent.
		    String theirTopBlockIdString = null;
		    if (request.get("topBlockId") != null) {
                theirTopBlockIdString = JSON.getAsString(request.get("topBlockId"));
            }
		    int theirTopHeight = 0;
	         if (request.get("topHeight") != null) {
	                theirTopHeight = JSON.getAsInt(request.get("topHeight"));
	            }
		    Boolean manual = false;
		    if (request.get("manual") != null) {
                manual =   JSON.getAsBoolean(request.get("manual"));
            }
		    String lastMilestoneBlockIdString = null;
		    if (request.get("lastMilestoneBlockId") != null) {
                lastMilestoneBlockIdString = JSON.getAsString(request.get("lastMilestoneBlockId"));
		        if (manual) {
		            if (peer.isConsoleDebug()) {
                         CDEBUG.print2Color(CDEBUG.YELLOW, "[GET MILESTONE]", CDEBUG.GREEN,"last msb passed in to us:" + lastMilestoneBlockIdString);
                    }
                }
               
		    }
		    // Console tracing happens only when the request is marked manual and the peer has
		    // console debugging enabled.
		    if (manual) {
		        if (peer.isConsoleDebug()) {
		            
		            CDEBUG.print3Color(CDEBUG.YELLOW, "[GET MILESTONE]",CDEBUG.BLUE, peer.getFrenlyOr(), CDEBUG.GREEN, "peer attempting to acquire our common block **");
                }
        }

			// Quick match: when the peer's top block is our own last block or anywhere in our
			// chain, that block is already common, so no search is needed and the reply holds only
			// that id.
			if (theirTopBlockIdString != null) {
				long theirTopBlockId = Convert.parseUnsignedLong(theirTopBlockIdString);

				long myLastBlockId = blockchain.getLastBlock().getId();
				if (myLastBlockId == theirTopBlockId || blockchain.hasBlock(theirTopBlockId)) {
					milestoneBlockIds.add(theirTopBlockIdString);
					response.add("milestoneBlockIds", milestoneBlockIds);
					// "last" is set only when the match is our current top; minhinthisset gives
					// the matched block's height either way. For example, their top equal to our
					// top at height 500 gives last=true and minhinthisset=500.
					if (myLastBlockId == theirTopBlockId) {
					    response.addProperty("last", true);
					    response.addProperty("minhinthisset", blockchain.getHeight());
					} else {
					    Block block = blockchain.getBlock(theirTopBlockId);
					    response.addProperty("minhinthisset", block.getHeight());
					}
					response.addProperty("easy_match", theirTopBlockIdString);
					// The ghostnet genesis id still gets the quick reply but is never recorded as
					// the peer's common block.
					if (theirTopBlockId != ANNE.GHOSTNET_GENSIS_BLOCK_ID) {
					    
					    
		                peer.setLastKnownCommonIDandHeight(theirTopBlockId, theirTopHeight, "ascertained from their query",false);
	                }
					if (manual) {
	                    if (peer.isConsoleDebug()) {
	                         CDEBUG.print2Color(CDEBUG.YELLOW, "[GET MILESTONE]", CDEBUG.GREEN,"peer "+peer.getFrenlyOr() +" acquired our common block (easy exit)");
	                    }
	            }
					return response;
				}
			}

			// Backward sampling branch: taken when the peer gave a top id that we lack and no
			// earlier milestone.
			int limit = 10;
			int blockchainHeight = blockchain.getHeight();
			if (lastMilestoneBlockIdString == null && theirTopBlockIdString != null) {

				int their_max = JSON.getAsInt(request.get("max_height"));
				System.out.println("their_max in this set: " + their_max+" versus their chainheight: "+ theirTopHeight);
				if (manual) {
	                if (peer.isConsoleDebug()) {
	                     CDEBUG.print2Color(CDEBUG.YELLOW, "[milestone blocks]", CDEBUG.GREEN,"starting hunt at their_max:" + their_max +" direction back");
	                }
	            }
				// The start height is the lowest of their max_height, our height and, when
				// positive, their reported top height, so sampling never starts above our own
				// chain.
				int height = Math.min(their_max, blockchainHeight);
				if (theirTopHeight > 0) {
				    height = Math.min(theirTopHeight, height);
				}
				int min_height_in_this_set;
				// Steps are 10 while above height 9, then single heights, so the ids go from
				// sparse near the top to exact near genesis. Up to ten ids are sent: the first one
				// here plus at most nine from the loop.
				int jump = 10;
				long blockId = blockchain.getBlockIdAtHeight(height);
				 milestoneBlockIds.add(Convert.toUnsignedLong(blockId));
				 limit = 9;
				 // "last" marks that sampling started at height 9 or lower, so this set reaches
				 // down to height 1 one block at a time.
				 if (height > 9) {
                     height = height-jump;
                 } else {
                     
                     response.addProperty("last", true);
                     height--;
                 }
				 min_height_in_this_set = height;
				// From height 100 the ids are at 100, 90, 80 … 10, ten in total, with
				// minhinthisset 10. From height 5 they are at 5, 4, 3, 2, 1, with minhinthisset 1.
				// The loop never visits height 0.
				while (height > 0 && limit-- > 0) {
				    blockId = blockchain.getBlockIdAtHeight(height);
					if (height < min_height_in_this_set) min_height_in_this_set = height;
						milestoneBlockIds.add(Convert.toUnsignedLong(blockId));
						if (height > 9) {
						    height = height-jump;
		                } else {
		                    
		                    height--;
		                }
				}
			    
			    
				// minhinthisset is the lowest height the loop sampled, or one step below the first
				// id when the loop adds nothing.
				response.addProperty("minhinthisset", min_height_in_this_set);
				response.add("milestoneBlockIds", milestoneBlockIds);
				if (manual) {
	                if (peer.isConsoleDebug()) {
	                     CDEBUG.print2Color(CDEBUG.YELLOW, "[GET COMMON ID]", CDEBUG.GREEN,"minhinthisset:" + height +" direction back");
	                }
	            }
			} else {
				//as long as last milestone id is on the current mainchain which will be true if passed in, then we simply
				// provide the next X number of records.
				if (lastMilestoneBlockIdString == null) {
				    if (manual) {
		                if (peer.isConsoleDebug()) {
		                     CDEBUG.print2Color(CDEBUG.YELLOW, "[GET COMMON ID]", CDEBUG.ORANGE,"we didnt get a lastMilestoneBlockId, nothing can be done.");
		                }
		            }
					// With neither a top id nor a milestone id there is nothing to search from, so
					// the peer is blacklisted and told to send one. This return also skips
					// annode_mode.
					peer.blacklist("GetMilestoneBlockIds --- didnt give us lastMilestoneBlockIdString, theirTopBlockIdString");
					response.addProperty("error", "you must pass your lastBlockId to start the process to ascertain milestone");
					return response;
				} else {

					// Forward walk branch: the named milestone must be in our chain. If it is not,
					// the exception is caught below and reported as an error.
					Block lastMilestoneBlock = blockchain.getBlock(Convert.parseUnsignedLong(lastMilestoneBlockIdString));
					if (lastMilestoneBlock == null) {
						throw new IllegalStateException("Don't have block " + lastMilestoneBlockIdString);
					}
					int height = lastMilestoneBlock.getHeight();
					int their_max = JSON.getAsInt(request.get("max_height"));

					 if (manual) {
	                        if (peer.isConsoleDebug()) {
	                              CDEBUG.print2Color(CDEBUG.YELLOW, "[GET COMMON ID]", CDEBUG.GREEN, "starting walk forward from last milestone " + (height+1) + " vs "+ their_max);
	                        }
	                    }
					int maxh = height;
					int maxhinthisset = height;

					// The walk stops past the node's current height or at the first height whose
					// id is 0, so fewer than ten ids may be sent.
					int OUR_MAX = ANNE.getHeight();
					int b = 1;
					// Sends heights milestone+1 through milestone+10. For example, a milestone at
					// 200 with our height 205 yields ids for 201 to 205 and maxhinthisset 205.
					while (b <= 10) {
						int nextH = height+b;
						if (nextH > OUR_MAX) { break; }
						long blockId = blockchain.getBlockIdAtHeight(nextH);
						if (blockId == 0) break;
						milestoneBlockIds.add(Convert.toUnsignedLong(blockId));
						maxh = nextH;
						b++;
					}
					// maxhinthisset stays at the milestone's own height when nothing follows it.
					// "last" is always set in this branch.
					response.addProperty("maxhinthisset", maxh);
					response.add("milestoneBlockIds", milestoneBlockIds);
					response.addProperty("last", true);
					if (manual) {
		                if (peer.isConsoleDebug()) {
		                     CDEBUG.print2Color(CDEBUG.YELLOW, "[GET COMMON ID]", CDEBUG.GREEN,"maxhinthisset:" + maxhinthisset +" direction fwd");
		                }
		            }
				 // An empty list happens when the milestone is at our top or the next height has
				 // no id. It is only logged; the reply still goes out.
				 if (milestoneBlockIds.size() == 0) {
					 logger.info("we have no more milestone blocks to send them after the last milestone at h {} ",lastMilestoneBlock.getHeight());
				 }
				}
			}

		} catch (RuntimeException e) {
			logger.debug(e.toString());
			response.addProperty("error", e.toString());
		}

		// Every reply that reaches this point, including error replies from the catch, carries the
		// node's annode mode.
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        response.addProperty("annode_mode",BPI.getANNODEMODE());
		
        return response;
    }

}
