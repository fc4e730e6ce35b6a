/*
 * The rules of a single block: its miner's deadline, its reward and the changes it makes to the
 * accounts when it is applied.
 */
package brs.services;

import anne.Block;
import anne.peer.Peer;

import brs.BlockchainProcessor;

public interface BlockService {

  /**
   * Works out the block's solution seconds from its miner and nonce and stores them on the
   * block. False when the solution is not reached by the block's timestamp.
   */
  Boolean preVerifyDeadline(Block block, Peer peer) throws BlockchainProcessor.BlockNotAcceptedException;

  /** The annies the block's miner earns for it, fees left out. */
  long getBlockReward(Block block);

  /** Pays the block's rewards and applies its transactions. */
  void apply(Block block);
}
