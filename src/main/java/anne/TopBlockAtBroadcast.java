/*
 * Remembers the top block of our chain at the moment each mempool transaction reached us. A peer
 * is offered a mempool transaction only once it reports a height at least that high, so that it
 * holds the blocks the transaction was made against; a peer whose height is not known is offered it.
 */
package anne;

import anne.peer.Peer;

import brs.BlockchainImpl;
import brs.Transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TopBlockAtBroadcast {

  private final BlockchainImpl blockchain;

  private final Map<Long, Integer> heightAtBroadcast = new ConcurrentHashMap<>();

  public TopBlockAtBroadcast(BlockchainImpl blockchain) {
    this.blockchain = blockchain;
  }

  public void recordBroadcast(Transaction transaction) {
    heightAtBroadcast.put(transaction.getId(), blockchain.getHeight());
  }

  public void forget(Transaction transaction) {
    heightAtBroadcast.remove(transaction.getId());
  }

  public boolean verifyTXMEMPOOLViaTBAP_fromUsToThem(Peer peer, Transaction transaction) {
    if (Boolean.TRUE.equals(peer.isSleeping())) {
      return false;
    }
    Integer height = heightAtBroadcast.get(transaction.getId());
    return height == null || peer.getLastKnownHeight() == 0 || peer.getLastKnownHeight() >= height;
  }
}
