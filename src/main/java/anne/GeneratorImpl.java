/*
 * Mining. A miner submits a nonce for the block that follows our last block; its solution
 * seconds come from the miner's account, the nonce and the next generation signature (the
 * SHA-256 of the last block's generation signature and its miner id):
 *   hit = the first eight bytes (little endian, unsigned) of SHA-256(generation signature ||
 *         account id || nonce, both big endian)
 *   solution seconds = MIN_SOLUTION_SECONDS + hit / BASE_TARGET
 * Solo miners keep their best nonce per account. Share miners (named in the block, paid a share)
 * keep theirs per height, the best SHARE_MINER_SLOTS of them going into the block. Once a solo
 * miner's block is due GRACE_LEAD seconds before its timestamp (last timestamp plus solution
 * seconds, or GRACE_LEAD seconds after the time it is forged at where that is later), it is
 * forged and offered to the live block candidates. MockGenerator, for development,
 * reads the solution seconds straight off the nonce and mines with the node's own passphrases.
 */
package anne;

import anne.crypto.Crypto;
import anne.peer.Peer;
import anne.props.Props;
import anne.utils.Conversions;

import normelia.crypto.AnneCrypto;

import brs.Account;
import brs.BlockchainImpl;
import brs.Generator;
import brs.props.PropertyService;
import brs.services.AccountService;
import brs.services.TimeService;
import brs.util.Convert;
import brs.util.ThreadPool;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorImpl implements Generator {

  private static final Logger logger = LoggerFactory.getLogger(GeneratorImpl.class);

  /** The least time between two blocks; LiveBlockCandidates drops solutions below it. */
  public static final int MIN_SOLUTION_SECONDS = 110;
  /** The fixed base target that divides a hit into seconds (GetMiningInfoNew reports it). */
  public static final long BASE_TARGET = 2000000000L;
  /** Seconds before its timestamp at which a block is forged, the live grace period. */
  public static final int GRACE_LEAD = 30;
  public static final int SHARE_MINER_SLOTS = 7;

  protected final BlockchainImpl blockchain;
  protected final AccountService accountService;
  protected final TimeService timeService;

  protected volatile BlockchainProcessorImpl blockchainProcessor;
  protected volatile PropertyService propertyService;

  private final Map<Long, GeneratorStateImpl> generators = new ConcurrentHashMap<>();
  private final TreeMap<Integer, List<ShareSubmission>> shareSubmissions = new TreeMap<>();

  public GeneratorImpl(BlockchainImpl blockchain, AccountService accountService, TimeService timeService) {
    this.blockchain = blockchain;
    this.accountService = accountService;
    this.timeService = timeService;
  }

  public void setPtrs(BlockchainProcessorImpl blockchainProcessor, PropertyService propertyService) {
    this.blockchainProcessor = blockchainProcessor;
    this.propertyService = propertyService;
  }

  @Override
  public void generateForBlockchainProcessor(ThreadPool threadPool, BlockchainProcessorImpl blockchainProcessor) {
    this.blockchainProcessor = blockchainProcessor;
    threadPool.scheduleThread("GenerateBlocks", this::forgeDueBlocks, 1, TimeUnit.SECONDS);
  }

  /** Drops every solo miner and share submission, as when the network went away. */
  public void ResetAllGeneraators(String why) {
    generators.clear();
    synchronized (shareSubmissions) {
      shareSubmissions.clear();
    }
    logger.info("all generators reset: {}", why);
  }

  @Override
  public byte[] calculateGenerationSignature(byte[] lastGenerationSignature, long lastGeneratorId) {
    MessageDigest digest = Crypto.sha256();
    digest.update(lastGenerationSignature);
    digest.update(ByteBuffer.allocate(8).putLong(lastGeneratorId).array());
    return digest.digest();
  }

  @Override
  public int calculateSolutionSeconds(long accountId, long nonce, byte[] generationSignature) {
    MessageDigest digest = Crypto.sha256();
    digest.update(generationSignature);
    digest.update(ByteBuffer.allocate(16).putLong(accountId).putLong(nonce).array());
    long hit = ByteBuffer.wrap(digest.digest(), 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    long seconds = Long.divideUnsigned(hit, BASE_TARGET);
    return (int) Math.min(Integer.MAX_VALUE, MIN_SOLUTION_SECONDS + seconds);
  }

  private byte[] nextGenerationSignature(Block lastBlock) {
    return calculateGenerationSignature(lastBlock.getGenerationSignature(), lastBlock.getGeneratorId());
  }

  @Override
  public GeneratorStateWithMsg addNonce(String secretPhrase, Long nonce) {
    if (secretPhrase == null || nonce == null) {
      return new GeneratorStateWithMsg(null, "a secret phrase and a nonce are needed");
    }
    byte[] publicKey = Crypto.getPublicKey(secretPhrase);
    long accountId = Account.getId(publicKey);
    Account account = accountService.getAccount(accountId);
    if (account != null && account.getPublicKey() != null && !account.pubKeysMatch(publicKey)) {
      return new GeneratorStateWithMsg(null, "the account's key is not the key of this passphrase");
    }
    Block lastBlock = blockchain.getLastBlock();
    int height = lastBlock.getHeight() + 1;
    int solutionSeconds = calculateSolutionSeconds(accountId, nonce, nextGenerationSignature(lastBlock));
    GeneratorStateImpl state = new GeneratorStateImpl(secretPhrase, publicKey, accountId, nonce, height, solutionSeconds);
    GeneratorStateImpl kept = generators.merge(accountId, state,
        (old, fresh) -> old.height != fresh.height || fresh.solutionSeconds < old.solutionSeconds ? fresh : old);
    if (kept != state) {
      return new GeneratorStateWithMsg(kept, null);
    }
    logger.info("solo nonce of {} for height {}: {} solution seconds", Convert.toUnsignedLong(accountId), height, solutionSeconds);
    return new GeneratorStateWithMsg(state, null);
  }

  @Override
  public GeneratorStateWithMsg addShareNonce(long nonce, byte[] publicKey, String sigHex, int height) {
    Long annodeNid = ANNE.annode_nid;
    String msg = checkShare(publicKey, sigHex, height);
    if (msg != null) {
      return new GeneratorStateWithMsg(null, msg);
    }
    long accountId = Account.getId(publicKey);
    int solutionSeconds = calculateSolutionSeconds(accountId, nonce, nextGenerationSignature(blockchain.getLastBlock()));
    ShareSubmission submission = new ShareSubmission(accountId, publicKey, nonce, sigHex, height, solutionSeconds, annodeNid, null);
    return new GeneratorStateWithMsg(keepShare(submission), null);
  }

  @Override
  public GeneratorStateWithMsg addShareNonceFromPeer(Peer peer, Long submittingAnnode, long nonce, byte[] publicKey, String sigHex,
                                                     int solutionSeconds, int height, JsonArray smYDNA) {
    String msg = checkShare(publicKey, sigHex, height);
    if (msg != null) {
      logger.debug("share nonce from peer {} refused: {}", peer.getFrenlyOr(), msg);
      return null;
    }
    long accountId = Account.getId(publicKey);
    int verified = calculateSolutionSeconds(accountId, nonce, nextGenerationSignature(blockchain.getLastBlock()));
    if (verified != solutionSeconds) {
      logger.debug("share nonce from peer {} claims {} solution seconds, it has {}", peer.getFrenlyOr(), solutionSeconds, verified);
      return null;
    }
    ShareSubmission submission = new ShareSubmission(accountId, publicKey, nonce, sigHex, height, verified, submittingAnnode, peer.getUID());
    return new GeneratorStateWithMsg(keepShare(submission), null);
  }

  /** True when the account has a solo nonce for that height. */
  protected boolean hasNonceFor(long accountId, int height) {
    GeneratorStateImpl state = generators.get(accountId);
    return state != null && state.height == height;
  }

  /** Null when the share miner's signature over its id and the height holds; else why not. */
  private String checkShare(byte[] publicKey, String sigHex, int height) {
    Block lastBlock = blockchain.getLastBlock();
    if (height != lastBlock.getHeight() + 1) {
      return "share nonce is for height " + height + ", the next block is " + (lastBlock.getHeight() + 1);
    }
    if (publicKey == null || sigHex == null) {
      return "public key and signature are needed";
    }
    long accountId = Account.getId(publicKey);
    byte[] message = Convert.toBytes(accountId + "h:" + height);
    if (!AnneCrypto.getInstance().verify(Convert.parseHexString(sigHex), message, publicKey, true)) {
      return "bad share signature";
    }
    return null;
  }

  private ShareSubmission keepShare(ShareSubmission submission) {
    synchronized (shareSubmissions) {
      List<ShareSubmission> list = shareSubmissions.computeIfAbsent(submission.height, h -> new ArrayList<>());
      for (int i = 0; i < list.size(); i++) {
        ShareSubmission old = list.get(i);
        if (old.accountId == submission.accountId) {
          if (old.solutionSeconds <= submission.solutionSeconds) {
            return old;
          }
          list.remove(i);
          break;
        }
      }
      list.add(submission);
      list.sort(Comparator.comparingInt((ShareSubmission s) -> s.solutionSeconds).thenComparingLong(s -> s.accountId));
      while (shareSubmissions.size() > 2) {
        shareSubmissions.pollFirstEntry();
      }
      return submission;
    }
  }

  /** The share miners for a height, best first, at most SHARE_MINER_SLOTS. */
  public List<ShareSubmission> getShareMiners(int height) {
    synchronized (shareSubmissions) {
      List<ShareSubmission> list = shareSubmissions.get(height);
      if (list == null) {
        return new ArrayList<>();
      }
      return new ArrayList<>(list.subList(0, Math.min(SHARE_MINER_SLOTS, list.size())));
    }
  }

  /**
   * The share submissions for a height as peers exchange them, leaving out those the peer gave
   * us (all when peer is null).
   */
  public JsonArray getShareMinersJson(Peer peer, int height) {
    JsonArray array = new JsonArray();
    for (ShareSubmission submission : getShareMiners(height)) {
      if (peer != null && submission.fromPeerUID != null && submission.fromPeerUID == peer.getUID()) {
        continue;
      }
      array.add(submission.getJsonObject());
    }
    return array;
  }

  /** Seconds of the last share miner on the list for the next block, 0 while it is empty. */
  public int lastSolutionSecondsOnList() {
    List<ShareSubmission> list = getShareMiners(blockchain.getHeight() + 1);
    return list.isEmpty() ? 0 : list.get(list.size() - 1).solutionSeconds;
  }

  public int shareMinerCount() {
    return getShareMiners(blockchain.getHeight() + 1).size();
  }

  /**
   * Runs every second: notes how long until the best solo block is due, and forges each solo
   * block that is due for the next height.
   */
  protected void forgeDueBlocks() {
    BlockchainProcessorImpl processor = blockchainProcessor;
    if (processor == null) {
      return;
    }
    Block lastBlock = blockchain.getLastBlock();
    int height = lastBlock.getHeight() + 1;
    generators.values().removeIf(state -> state.height != height);
    if (!processor.canAcceptSelfMiningNonce()) {
      return;
    }
    int now = timeService.getSecondsElaspsedSinceEpoch();
    int lowestDelta = 9999;
    for (GeneratorStateImpl state : generators.values()) {
      int forgeAt = lastBlock.getTimestamp() + state.solutionSeconds - GRACE_LEAD;
      if (state.forged) {
        continue;
      }
      if (now < forgeAt) {
        lowestDelta = Math.min(lowestDelta, forgeAt - now);
        continue;
      }
      state.forged = true;
      try {
        Block block = processor.generateBlock(state.secretPhrase, state.nonce, Math.max(lastBlock.getTimestamp() + state.solutionSeconds, now + GRACE_LEAD),
            getShareMiners(height));
        block.setSolutionSeconds(state.solutionSeconds);
        processor.getLBC().forged(block, state.solutionSeconds);
      } catch (RuntimeException e) {
        logger.warn("forging the block of {} failed: {}", Convert.toUnsignedLong(state.accountId), e.toString());
      }
    }
    LiveBlockCandidates candidates = processor.getLBC();
    if (candidates != null) {
      candidates.lowest_generator_delta = lowestDelta;
    }
  }

  static final class GeneratorStateImpl implements GeneratorState {

    private final String secretPhrase;
    private final byte[] publicKey;
    private final long accountId;
    private final long nonce;
    private final int height;
    private final int solutionSeconds;
    private volatile boolean forged;

    GeneratorStateImpl(String secretPhrase, byte[] publicKey, long accountId, long nonce, int height, int solutionSeconds) {
      this.secretPhrase = secretPhrase;
      this.publicKey = publicKey;
      this.accountId = accountId;
      this.nonce = nonce;
      this.height = height;
      this.solutionSeconds = solutionSeconds;
    }

    @Override
    public Long getAccountId() {
      return accountId;
    }

    @Override
    public byte[] getPublicKey() {
      return publicKey;
    }

    @Override
    public long getNonce() {
      return nonce;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public int getSolutionSeconds() {
      return solutionSeconds;
    }
  }

  /** A share miner's nonce for one height, with the annode it came through. */
  public static final class ShareSubmission implements GeneratorState {

    final long accountId;
    final byte[] publicKey;
    final long nonce;
    final String sigHex;
    final int height;
    final int solutionSeconds;
    final Long submittingAnnode;
    final Integer fromPeerUID;

    ShareSubmission(long accountId, byte[] publicKey, long nonce, String sigHex, int height, int solutionSeconds,
                    Long submittingAnnode, Integer fromPeerUID) {
      this.accountId = accountId;
      this.publicKey = publicKey;
      this.nonce = nonce;
      this.sigHex = sigHex;
      this.height = height;
      this.solutionSeconds = solutionSeconds;
      this.submittingAnnode = submittingAnnode;
      this.fromPeerUID = fromPeerUID;
    }

    @Override
    public Long getAccountId() {
      return accountId;
    }

    @Override
    public byte[] getPublicKey() {
      return publicKey;
    }

    @Override
    public long getNonce() {
      return nonce;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public int getSolutionSeconds() {
      return solutionSeconds;
    }

    public Long getSubmittingAnnode() {
      return submittingAnnode;
    }

    /** The fields PushShareMinerSubmission reads. */
    JsonObject getJsonObject() {
      JsonObject json = new JsonObject();
      json.addProperty("shared_miner_nid", Convert.toUnsignedLong(accountId));
      json.addProperty("nonce", nonce);
      json.addProperty("solution_seconds", solutionSeconds);
      json.addProperty("public_key", Convert.toHexString(publicKey));
      json.addProperty("sig_hex", sigHex);
      json.addProperty("sm_blockchainHeight", height);
      if (submittingAnnode != null) {
        json.addProperty("submitting_annode", Conversions.getUnsignedString(submittingAnnode));
      }
      return json;
    }
  }

  /**
   * For development (DEV_MOCK_MINING): the solution seconds are MIN_SOLUTION_SECONDS plus the
   * nonce modulo MOCK_SPREAD, and every second the node submits a random nonce for each of its
   * SOLO_MINING_PASSPHRASES that has none for the next block yet.
   */
  public static class MockGenerator extends GeneratorImpl {

    static final int MOCK_SPREAD = 60;

    private final SecureRandom random = new SecureRandom();

    public MockGenerator(PropertyService propertyService, BlockchainImpl blockchain, AccountService accountService, TimeService timeService) {
      super(blockchain, accountService, timeService);
      this.propertyService = propertyService;
    }

    @Override
    public int calculateSolutionSeconds(long accountId, long nonce, byte[] generationSignature) {
      return MIN_SOLUTION_SECONDS + (int) Long.remainderUnsigned(nonce, MOCK_SPREAD);
    }

    @Override
    protected void forgeDueBlocks() {
      BlockchainProcessorImpl processor = blockchainProcessor;
      if (processor != null && processor.canAcceptSelfMiningNonce()) {
        int height = blockchain.getHeight() + 1;
        for (String passphrase : propertyService.getStringList(Props.SOLO_MINING_PASSPHRASES)) {
          if (!hasNonceFor(Account.getId(Crypto.getPublicKey(passphrase)), height)) {
            addNonce(passphrase, random.nextLong());
          }
        }
      }
      super.forgeDueBlocks();
    }
  }
}
