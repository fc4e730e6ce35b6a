/*
 * Serves mining work to a miner: the next height, a generation signature derived from the last
 * block, a fixed base target, the last block reward, the wait time before mining, and the node's
 * mode and amp. If the tip arrived less than a second ago, the previous block is used instead so
 * the miner is not held up while the new block processes. On every seventh request the handler
 * also counts non-null peers and those whose getGG is true, and reports low-peer or low-agreement
 * alerts. Multiplier and juicer values from TheMother close the response.
 */
package anne.http.queries;

import anne.ANNE;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.GeneratorImpl;
import anne.http.APITag;
import anne.peer.Peer;
import anne.peer.Peers;
import anne.utils.TheMother;

import brs.Blockchain;
import brs.Generator;
import brs.http.APIServlet;
import brs.services.BlockService;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public final class GetMiningInfoNew extends APIServlet.JsonRequestHandler {

    private final Blockchain blockchain;
    private final BlockService blockService;
    private final Generator generator;
    /**
     * Age threshold, in seconds, below which the tip is treated as still processing.
     */
    private final int LET_MINER_REST_WHILE_BLOCK_PROCESSES = 1;//in secs
    /**
     * Static, so the count is shared by every instance of this handler and drives the
     * once-in-seven peer tally.
     */
    private static Long ticks = 0L;

    public GetMiningInfoNew(Blockchain blockchain, BlockService blockService, Generator generator) {
        super(new APITag[]{APITag.MINING, APITag.INFO, APITag.UTILS, APITag.MINERV3} );
        this.blockchain = blockchain;
        this.blockService = blockService;
        this.generator = generator;
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {
        ticks++;
        JsonObject response = new JsonObject();
        Block lastBlock = blockchain.getLastBlock();
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();


        Boolean servingPreviousBlock = false;
        // Example: block 500 arrived 0 s ago. The handler switches to block 499, reports height
        // 500, and sets tminus to 0.
        int secsSinceLastBlock = BPI.secsSinceLastBlock(lastBlock);
        if (secsSinceLastBlock < LET_MINER_REST_WHILE_BLOCK_PROCESSES ) {
            //store last of height-1 so that the request
            //can proceed while the new block is processing
            //the miner wont be held up waiting on the lastyblock
            lastBlock = blockchain.getBlockAtHeight(lastBlock.getHeight()-1);
            servingPreviousBlock = true;
        }

        response.addProperty("height", Long.toString(lastBlock.getHeight() + 1));
        byte[] newGenSig = generator.calculateGenerationSignature(lastBlock.getGenerationSignature(), lastBlock.getGeneratorId());
        response.addProperty("generationSignature", Convert.toHexString(newGenSig));
        // Base target is a constant and not read from any block.
        response.addProperty("baseTarget", Long.toString(GeneratorImpl.BASE_TARGET));
        // The reward is sent twice: divided by 100 here, and undivided as the NQT figure below.
        response.addProperty("lastBlockReward",
            Long.toString((blockService.getBlockReward(lastBlock)) / 100));
        response.addProperty("lastBlockRewardNQT",Long.toString((blockService.getBlockReward(lastBlock))));
        response.addProperty("timestamp", Long.toString(lastBlock.getTimestamp()));
        response.addProperty("annode_mode",BPI.getANNODEMODEName());
        response.addProperty("amp",BPI.getAMPName());
        response.addProperty("share_mining_ok",true);
        response.addProperty("status","good");
        int tminus = BPI.getLBC().lowest_generator_delta;
        //let the miner start at once while the new block processes
        if ( servingPreviousBlock ) {
            response.addProperty("tminus",0);
        } else {
            response.addProperty("tminus",tminus);
        }

        //tally peer agreement only every seventh request
        if (ticks % 7L == 0) {
            Iterable<Peer> peerlist = Peers.getAllPeers();

            int agreement = 0;
            int peers = 0;
            Iterator<Peer> iterator = peerlist.iterator();
            while (iterator.hasNext()) {
                Peer peer = iterator.next();
                if (peer == null) {
                    continue;
                }

                peers++;
                if (peer.getGG()) {
                    agreement++;
                }
            }

            // With fewer than 5 peers and a block under 150 s old, amp is overwritten to
            // PAUSE_MINING_LACKING_PEERS, and the alert text set here is the one sent to the miner.
            if (peers < 5 && BPI.secsSinceLastBlock() < 150 ) {
                response.addProperty("alerts", "get more gg peers to mine!  < 160 secs since last block and you have (" + peers + ") less than 5 peers!");
                response.addProperty("debug", "");
                response.addProperty("amp", "PAUSE_MINING_LACKING_PEERS");

            // Testing zero peers first keeps the ratio below from dividing by zero.
            } else if (peers == 0) {
                response.addProperty("alerts", "you have no peers");
            } else if ( (agreement * 10) / peers < 5) {
                response.addProperty("alerts", "peer agreement at a low " + agreement + "/" + peers);
                response.addProperty("debug", "");
            } else {
                response.addProperty("alerts", "");
                response.addProperty("debug", "peer agreement ok at " + agreement+"/"+peers );
            }

        } else {
            response.addProperty("alerts", "");
            response.addProperty("debug","");
        }


        response.addProperty("mining_multiplier",TheMother.getInstance().getMultiplier());
        response.addProperty("anne_juicer",TheMother.getInstance().getAnneJuicer());


        return response;
    }

}
