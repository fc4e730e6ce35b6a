/*
 * The rules of a single block. The deadline check recomputes the generation signature from the
 * previous block (in the chain or in the sync cache) and the miner's solution seconds from its
 * account and nonce; the block's timestamp must lie at least that far after the previous one.
 * Applying a block sets the miner's key, applies its transactions in order, then runs the triggers
 * due at its height and pays the rewards the network parameters distribute (from height 1 on).
 */
package brs.services.impl;

import anne.Block;
import anne.net.NetworkParameters;
import anne.peer.Peer;
import anne.utils.TheMother;
import anne.utils.TriggersByHeight;

import brs.Account;
import brs.BlockchainImpl;
import brs.BlockchainProcessor;
import brs.Generator;
import brs.Transaction;
import brs.services.AccountService;
import brs.services.BlockService;
import brs.services.TransactionService;
import brs.util.SyncCacheImpl;

import java.util.Arrays;

public class BlockServiceImpl implements BlockService {

  private final AccountService accountService;
  private final TransactionService transactionService;
  private final BlockchainImpl blockchain;
  private final SyncCacheImpl syncCache;
  private final Generator generator;
  private final NetworkParameters params;

  public BlockServiceImpl(AccountService accountService, TransactionService transactionService, BlockchainImpl blockchain,
                          SyncCacheImpl syncCache, Generator generator, NetworkParameters params) {
    this.accountService = accountService;
    this.transactionService = transactionService;
    this.blockchain = blockchain;
    this.syncCache = syncCache;
    this.generator = generator;
    this.params = params;
  }

  @Override
  public Boolean preVerifyDeadline(Block block, Peer peer) throws BlockchainProcessor.BlockNotAcceptedException {
    Block previousBlock = blockchain.getBlock(block.getPreviousBlockId());
    if (previousBlock == null) {
      previousBlock = syncCache.getBlock(block.getPreviousBlockId());
    }
    if (previousBlock == null) {
      throw new BlockchainProcessor.BlockOutOfOrderException("Previous block " + Long.toUnsignedString(block.getPreviousBlockId()) + " is unknown");
    }
    byte[] generationSignature = generator.calculateGenerationSignature(previousBlock.getGenerationSignature(), previousBlock.getGeneratorId());
    if (!Arrays.equals(generationSignature, block.getGenerationSignature())) {
      throw new BlockchainProcessor.BlockNotAcceptedException("Generation signature of block " + block.getStringId() + " does not follow its previous block");
    }
    int solutionSeconds = generator.calculateSolutionSeconds(block.getGeneratorId(), block.getNonce(), block.getGenerationSignature());
    if (block.getTimestamp() - previousBlock.getTimestamp() < solutionSeconds) {
      return false;
    }
    block.setSolutionSeconds(solutionSeconds);
    return true;
  }

  @Override
  public long getBlockReward(Block block) {
    TheMother mother = TheMother.getInstance();
    if (block.getHeight() == 0 || mother == null || mother.getMultiplier() == null) {
      return 0;
    }
    return (long) mother.getMultiplier() * mother.base_solo_reward_annies;
  }

  @Override
  public void apply(Block block) {
    Account generatorAccount = accountService.getOrAddAccount(block.getGeneratorId());
    generatorAccount.apply(block.getGeneratorPublicKey(), block.getHeight());
    for (Transaction transaction : block.getTransactions()) {
      transactionService.apply(transaction, block.getHeight());
      if (params != null) {
        params.transactionApplied(transaction);
      }
    }
    if (params != null && block.getHeight() > 0) {
      TriggersByHeight.runTriggersAtHeight(block.getHeight());
      params.getBlockRewardDistribution_GHOSTNET(generatorAccount, block.getHeight(), block);
    }
  }
}
