/*
 * Mining: the nonces miners submit for the next block, solo or as share miners, each turned into
 * a deadline in seconds. When a solo deadline comes due the block processor forges the block.
 */
package brs;

import anne.BlockchainProcessorImpl;
import anne.GeneratorStateWithMsg;
import anne.peer.Peer;

import brs.util.ThreadPool;

import com.google.gson.JsonArray;

public interface Generator {

  /** Registers the forging job with the thread pool. */
  void generateForBlockchainProcessor(ThreadPool threadPool, BlockchainProcessorImpl blockchainProcessor);

  /** A solo miner's nonce for the next block; the state, or a message saying why not. */
  GeneratorStateWithMsg addNonce(String secretPhrase, Long nonce);

  /**
   * A share miner's nonce for the next block, signed over "accountId" + "h:" + height by the
   * miner's key (sigHex), submitted through this annode.
   */
  GeneratorStateWithMsg addShareNonce(long nonce, byte[] publicKey, String sigHex, int height);

  /** A share miner's nonce forwarded by another annode; null when it is refused. */
  GeneratorStateWithMsg addShareNonceFromPeer(Peer peer, Long submittingAnnode, long nonce, byte[] publicKey, String sigHex, int solutionSeconds, int height, JsonArray smYDNA);

  /** The generation signature of the block that follows a block with these values. */
  byte[] calculateGenerationSignature(byte[] lastGenerationSignature, long lastGeneratorId);

  /** Seconds a miner of this account and nonce needs after the block with this signature. */
  int calculateSolutionSeconds(long accountId, long nonce, byte[] generationSignature);

  interface GeneratorState {

    Long getAccountId();

    byte[] getPublicKey();

    long getNonce();

    /** The height of the block this state mines for. */
    int getHeight();

    int getSolutionSeconds();
  }
}
