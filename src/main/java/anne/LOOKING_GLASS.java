/*
 * Scans forward through blocks held in the blockchain processor's sync cache, starting at a given
 * block, for a transaction whose id, run through Conversions.getSeededLongFromAnotherLong, equals
 * a missing id. Only self-relon transactions of subtype 3 or 1, subtype 0 when Consts2.isRace
 * accepts its reln, and child-relon transactions of subtype 3 are tested. The first match is
 * returned, or null.
 */
package anne;

import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.childrelons.ChildRelonTx;
import anne.tx.tx.selfrelons.SelfRelonTx;
import anne.utils.Consts2;
import anne.utils.Conversions;

import brs.Attachment;
import brs.Transaction;
import brs.TransactionType;
import brs.util.SyncCacheImpl;

import java.util.List;

public class LOOKING_GLASS {

    /**
     * The counter b only bounds the walk: starting from the block with blockId and following
     * getNextBlock, at most max_delta - 1 blocks are read. For height 100 and max_delta 5, b runs
     * 101 to 104, so four blocks are read; a max_delta of 1 or less reads none.
     */
    public static Transaction futureExists(Long missing_nid, int height, int max_delta, Long blockId){
        //are there txs in next height + max_delta, whose txid seeds nid
        BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
        SyncCacheImpl syncCache = bpi.syncCache;
        System.out.println("futureExists check for missing id :" + missing_nid + " at height = "+ height + " future look fwd: "+ max_delta);
        System.out.println("sync cache height:" + bpi.getLastSyncCacheHeight());

        Block thisBlock = syncCache.getBlock(blockId);
        int b = height+1;
        while (b < height+max_delta) {
            // A start block missing from the cache, or the end of the cached chain, stops the
            // search with null.
            if (thisBlock == null) return null;

            List<Transaction> block_txs = thisBlock.getTransactions();
            System.out.println("analyzing block h=" + thisBlock.getHeight() + " txids:"+block_txs.size());
            //inspect txs in next blocks looking for selrel adds or mods or person details/loc up for this nid
            for (Transaction tx : block_txs) {
                TransactionType tt = tx.getType();
                Attachment attachment = tx.getAttachment();
                // The type family is read from the attachment, while subtypes come from the
                // transaction's own type.
                if (attachment.getTransactionType().getType() == SelfRelonTx.ANNE_TYPE.getType()) { //self-relon tx
                    if (tt.getSubtype() == 3) {
                        Long emulated_nid = Conversions.getSeededLongFromAnotherLong(tx.getId());
                        System.out.println("emulated_nid created from txid " + tx.getId() +" :: " + emulated_nid);
                        if (emulated_nid.equals(missing_nid))
                            return tx;
                    }
                    if (tt.getSubtype() == 0) {
                        // The cast assumes a subtype 0 transaction of this type carries a
                        // SelfRelonAttachment.
                        if (Consts2.isRace(((SelfRelonAttachment) tx.getAttachment()).getReln())) {
                            Long emulated_nid = Conversions.getSeededLongFromAnotherLong(tx.getId());
                            System.out.println("emulated_nid created from txid " + tx.getId() +" :: " + emulated_nid);
                            if (emulated_nid.equals(missing_nid))
                                return tx;
                        }
                    }
                    if (tt.getSubtype() == 1) {
                        Long emulated_nid = Conversions.getSeededLongFromAnotherLong(tx.getId());
                        System.out.println("emulated_nid created from txid " + tx.getId() +" :: " + emulated_nid);
                        if (emulated_nid.equals(missing_nid))
                            return tx;
                    }
                    // Skips the child-relon check, since a self-relon type cannot match it.
                    continue;
                }
                if (attachment.getTransactionType().getType() == ChildRelonTx.ANNE_TYPE.getType()) {
                    if (tt.getSubtype() == 3) {
                        Long emulated_nid = Conversions.getSeededLongFromAnotherLong(tx.getId());
                        System.out.println("emulated_nid created from txid " + tx.getId() +" :: " + emulated_nid);
                        if (emulated_nid.equals(missing_nid))
                            return tx;
                    }
                }
            }

            thisBlock = syncCache.getNextBlock(thisBlock.getId());
            b++;
        }
        return null;
    }

}
