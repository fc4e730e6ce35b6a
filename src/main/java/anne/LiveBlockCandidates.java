/*
 * Keeps the pool of candidate blocks for the next chain height while the node is live, and chooses
 * the winner. Local forges enter through forged and peer blocks through addBlockSolution. Both go
 * to __assessNewBlockForBest, which stores each candidate and keeps the one with the fewest
 * solution seconds, with the lower id winning a tie. The first winner also puts the processor into
 * grace mode. A caller polls testForGracePeriodEnd, then calls acceptWinningBlock, which pushes
 * the top into the chain, retries with the next best on rejection and resets state for the next
 * height. The singleton instance, the blocks map, currentBestBlock and the best-seconds sentinel
 * are shared by the JSON, peer-help and GUI helpers.
 */
package anne;

import anne.debug.LD_OBJ;
import anne.debug.LOCKING_DEBUG;
import anne.net.NetworkParametersAnne;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.CDEBUG;
import anne.utils.Consts;
import anne.utils.Conversions;

import brs.BlockchainProcessor;
import brs.services.TimeService;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// this is the multi-tiered cached data set of candidates for live-mode
// * future block candidates
//      this is an accept of and searching through of all of the future-block cadidates
//      This is the toplevel home of this.

public class LiveBlockCandidates {

  private static final Logger logger = LoggerFactory.getLogger(LiveBlockCandidates.class);

  /**
   * Processor whose live, grace and mining-phase flags are read and set here, and which receives
   * the winning block; only the first constructed object receives it.
   */
  private BlockchainProcessorImpl BPI = null;
  /**
   * Clock of epoch seconds used for every grace-period timing calculation.
   */
  private TimeService timeService = null;

  /**
   * Height a candidate must carry to be accepted this round. It is set to h + 1 after a block is
   * accepted and to -1 when live mode is left.
   */
  private int futureBlockHeight = 0;
  /**
   * Candidates of the current round keyed by block id. Resets replace the map with a new one
   * rather than clearing it, so a reference taken earlier keeps the old round's entries.
   */
  private HashMap<Long, Block> blocks = new HashMap<Long, Block>();
  /**
   * Top candidate of the round, or null when none has been accepted yet; nearly every method
   * checks for null first.
   */
  private AtomicReference<Block> currentBestBlock = new  AtomicReference<Block>(null);
  /**
   * Solution seconds of the top candidate, with 9999 meaning no top. Lower is better, so any
   * stored candidate below 9999 replaces the sentinel.
   */
  public int bestSolutionSecsOnThisAnnode = 9999;
  /**
   * Timestamp taken from the top candidate block, or 0 when none. The grace timing formulas count
   * from 30 seconds before this value.
   */
  public int earliest_ts_seen = 0;
  
  /**
   * Local epoch second at which the current top was adopted; testForGracePeriodEnd measures actual
   * grace use from it.
   */
  public volatile int ts_when_we_saw_it = 0;
  /**
   * Height at which ts_when_we_saw_it was recorded; getActualGraceSecsUsed only answers for this
   * height.
   */
  public int h_we_saw = 0;

  public int lowest_generator_delta = 9999;
  /**
   * Set after needy peers have been flagged, so that flagInChallengedNeedyPeers runs at most once
   * per round however often helpOurPeers is called.
   */
  public Boolean bFlAGGEDNEEDYPEERS = false;

  /**
   * Process-wide instance, registered by the first constructor call.
   */
  public static LiveBlockCandidates instance = null;

  /**
   * Only the first construction wires in BPI and timeService and registers itself. A later
   * construction returns early, which leaves that new object's fields null and instance pointing
   * at the first object.
   */
  public LiveBlockCandidates(BlockchainProcessorImpl BPI, TimeService timeService)
  {
    if(instance != null) {
      return;
    }
    this.BPI = BPI;
    this.timeService = timeService;
    instance = this;
  }
  /**
   * Returns null until the constructor has run once.
   */
  public static LiveBlockCandidates getInstance()
  {
    if(instance==null)
      return null;
    return instance;
  }

  /**
   * Unsigned decimal id of the top candidate, or an empty string when there is none.
   */
  public String getTopIdStr()
  {
    if(currentBestBlock.get() == null) {
      return "";
    }
    return Convert.toUnsignedLong(currentBestBlock.get().getId());

  }
  /**
   * True only when a top exists and its id equals future_id, compared as primitive longs.
   */
  public Boolean futureTopMatch(Long future_id)
  {
    if(currentBestBlock.get() == null)
      return false;
    if(currentBestBlock.get().getId() == future_id.longValue())
      return true;
    return false;
  }
  /**
   * Needs a top candidate, but compares future_h with the round height rather than with the top
   * block's own height.
   */
  public Boolean futureHeightMatch(int future_h)
  {
    if(currentBestBlock.get()== null) {
      return false;
    }
    if(futureBlockHeight == future_h) {
      return true;
    }
    return false;
  }

  public Boolean has_a_Candidate()
  {
    if(currentBestBlock.get() != null) {
      return true;
    }
    return false;
  }
  // specific height and goes outside what is currently locked in
  public Boolean validChain(int height, long last_block_id)
  {
    // True when the height is this round's and the given parent id equals the chain's current last
    // block id, meaning the caller builds on our tip.
    if(futureBlockHeight == height && last_block_id == BPI.getLastBlockId().longValue()) {
      return true;
    }
    return false;
  }
  /**
   * Clears the recorded future height and top of every known peer, so the peer views of the
   * previous round are not compared against the new one.
   */
  public void wipePeerFutures()
  {
    final Collection<Peer> peers = Peers.getAllPeers();
    // we only want to list the peers we are connected in with for now...
    // other people will connect in and we can see the future block groups of our peers
    // when we see the lock in, we want its over
    // however when then new lock in group forms, we will be in it
    for (final Peer p : peers) {
      // The cast assumes every peer returned by Peers is a PeerImpl.
      PeerImpl pi = (PeerImpl)p;
      pi.resetFuture();
    }
  }

  // new height
  public void resetForNewActiveHeight(int h)
  {
    // Starts the round for height h. acceptWinningBlock calls this with h + 1 once the block at h
    // is pushed. All candidate and timing state returns to its empty sentinels and the processor
    // returns to the ANNODE_MINING phase.
    futureBlockHeight = h;
    blocks = new HashMap<Long, Block>();
    currentBestBlock.set(null);
    bestSolutionSecsOnThisAnnode = 9999;
    earliest_ts_seen = 0;
    BPI.setAMP(BlockchainProcessorImpl.ANNODE_MINING_PHASE.ANNODE_MINING);
    lowest_generator_delta = 9999;
    wipePeerFutures();
    bFlAGGEDNEEDYPEERS = false;
  }
  /**
   * Popping a block is handled like leaving live mode: the round is discarded and the height
   * becomes -1.
   */
  public void resetForPop()
  {
    nonLiveModeEntered();
  }
  /**
   * Same reset as for a new height, but the height is set to -1 and the sync cache is unlocked
   * instead of the mining phase being set.
   */
  public void nonLiveModeEntered()
  {
    futureBlockHeight = -1;
    blocks = new HashMap<Long, Block>();
    currentBestBlock.set(null);
    bestSolutionSecsOnThisAnnode = 9999;
    earliest_ts_seen = 0;
    BPI.syncCache.unlockCache();
    lowest_generator_delta = 9999;
    wipePeerFutures();
    bFlAGGEDNEEDYPEERS = false;
  }

  /**
   * Seconds of grace left for display, or -1 when there is no top, no grace mode or no best.
   * Example: earliest_ts_seen 1000 and now 990 give elapsed 990 - 970 = 20, so 10 is shown. Any
   * elapsed value of 30 or more shows 0.
   */
  public int secsLeftInGrace_GUI()
  {
    if(currentBestBlock.get() == null)
      return -1;
    if(BPI.isGraceMode() == false)
      return -1;
    if(bestSolutionSecsOnThisAnnode == 9999)
      return -1;

    // first seen
    int secs = getSecondsElapsedSinceFirstSeenNewBlock();
    if(secs > 30) {
      return 0;
    }
    return 30 - secs;


  }
  public Block getOurBestBlock()
  {
    if(currentBestBlock.get() != null) {
      return currentBestBlock.get();
    }
    return null;
  }
  /**
   * Does nothing without a top candidate; otherwise pushes the full top block to this one peer.
   */
  public void sendOurBestBlockToPeer(Peer peer)
  {
    if(currentBestBlock.get() != null) {
      logger.info("send our best block to peer {}", peer.getFrenlyOr());
      if(peer.isConsoleDebug()) {
        peer.printStreamMsg(Peer.streamdir.OUT_RESPONSE_SIGNAL, "processBlock", "PING BACK THIS USER WITH OUR BEST BLOCK", 0);
      }
      Peers.sendBlockToSpecificPeer(currentBestBlock.get(), peer);
    }
  }
  /**
   * Adds the top's unsigned id as blockId and its full JSON under propname to the caller's
   * response. The response is left untouched when there is no top.
   */
  public void sendOurBestBlockBACKToPeer(JsonObject resp, Peer peer, String propname)
  {
    if(currentBestBlock.get() != null) {
      logger.info("send our best block BACK in prop '{}' to peer {}", propname, peer.getFrenlyOr());
      if (peer.isConsoleDebug()) {
        peer.printStreamMsg(Peer.streamdir.OUT_RESPONSE_SIGNAL, "processBlock", "SENDING RETURN BETER BLOCK BACK!", 0);
      }
      resp.addProperty("blockId", Convert.toUnsignedLong(currentBestBlock.get().getId()));
      resp.add(propname, currentBestBlock.get().getJsonObject());
    }
  }
  /**
   * Sends blocks to peers that Peers.getNeedyPeers reports. With no top candidate, it resends the
   * chain's last block to peers needy for that block. With a top, it sends the top to peers needy
   * for this round, or, when none are needy, flags challenged peers once per round.
   */
  public void helpOurPeers()
  {

    if(this == null || currentBestBlock.get() == null) {
      // this logic is for live mode only
      // is the annode is down, then there are other nodes: (any) public nodes running as well
      // the user in example could still be broadcasting his block to public nodes
      // and everyone is still live
      // so now this code picks up the announcement in the public side
      // and sends this block that came in late
      // back to the miners who are still working on the block
      // in live mode.
      if(earliest_ts_seen == 0)
        return;

      // we can not use our formula for live lock in
      Block lastRealBlock = ANNE.getBlockchain().getLastBlock();
      // Only acts when this round sits exactly one above the chain tip and a top timestamp was
      // recorded, so the last block is the one just decided.
      if( (futureBlockHeight - 1) != lastRealBlock.getHeight())
        return;


      // Needy peers are looked up by the tip's height and id here, not by the round's, because
      // there is no top to offer.
      ArrayList<PeerImpl> peers = Peers.getNeedyPeers(lastRealBlock.getHeight(), lastRealBlock.getId());
      logger.info("helpOurPeers, needyPeers: {}", peers.size());
      if(peers.size() > 0) {

        // put these subsolos at the top!!!
        peers.sort((PeerImpl peer1, PeerImpl peer2) -> {

          // Comparator puts sub-solo peers first. ArrayList.sort is stable, so peers of equal
          // sub-solo status keep the order Peers returned.
          if(peer1.getSubSolo() == true && peer2.getSubSolo() == false) {
            // peer1 should go first
            // we want this in decending order
            return -1;
          }
          else if(peer1.getSubSolo() == false && peer2.getSubSolo() == true) {
            // peer2 should go first
            return 1;
          }
          return 0;
        });

        for (PeerImpl pi : peers) {
          if (pi.isConsoleDebug()) {
            pi.printStreamSysMsg(CDEBUG.GREEN, "help peer (LATE)", "we see they need our block", "");
          }
          // The chain's last block is sent rather than a candidate, because this branch runs when
          // the round has no top.
          Peers.sendBlockToSpecificPeer(lastRealBlock, pi);
        }
      }
      else
      {
        logger.info("(helpOurPeers) no peers to help");
      }
      return;
    }
    if(currentBestBlock.get() == null)
      return;


    // we want these in vardiac order
    ArrayList<PeerImpl> peers = Peers.getNeedyPeers(futureBlockHeight, currentBestBlock.get().getId());
    // With no needy peers the else branch flags challenged peers instead of sending anything.
    if(peers.size() > 0) {

      // put these subsolos at the top!!!
      peers.sort((PeerImpl peer1, PeerImpl peer2) -> {

        // Same ordering as the no-top branch: sub-solo peers first, the rest in their original
        // order.
        if(peer1.getSubSolo() == true && peer2.getSubSolo() == false) {
          // peer1 should go first
          // we want this in decending order
          return -1;
        }
        else if(peer1.getSubSolo() == false && peer2.getSubSolo() == true)
        {
          // peer2 should go first
          return 1;
        }
        return 0;
      });


      for(PeerImpl pi : peers) {
        if(pi.isConsoleDebug()) {
          pi.printStreamSysMsg(CDEBUG.GREEN,"help peer", "we see they need our block", "");
        }
        // Each needy peer gets the current top; get() is read per peer, so a top replaced
        // meanwhile is sent to the remaining peers.
        Peers.sendBlockToSpecificPeer(currentBestBlock.get(), pi);
      }
    }
    else {


      // now incriment their "not helped" count
      // only once per height, we will go over this function many times
      if(bFlAGGEDNEEDYPEERS == false) {
        // Marks peers on this height and top as challenged; the flag below stops repeats until the
        // next reset.
        Peers.flagInChallengedNeedyPeers(futureBlockHeight, currentBestBlock.get().getId());
        bFlAGGEDNEEDYPEERS = true;
      }
    }
  }


  /**
   * Seconds between local adoption of the top and the last grace check. It is reset to 0 whenever
   * there is no top, no grace mode or no best.
   */
  private volatile int actual_grace_secs_used = 0;

  /**
   * Returns -1 for any height other than the one at which the top was adopted.
   */
  public int getActualGraceSecsUsed(int h)
  {
    if(h == h_we_saw) {
      return actual_grace_secs_used;
    }
    return -1;
  }
  /**
   * Polled to decide when grace ends. It returns true once the timestamp-based elapsed time
   * exceeds 30 while in grace with a top. On that call it logs the gap between that elapsed time
   * and the locally measured one.
   */
  public Boolean testForGracePeriodEnd()
  {
    // we need a lock for this!!!
    if(currentBestBlock.get() == null) {
      actual_grace_secs_used = 0;
      return false;
    }
    if(BPI.isGraceMode() == false) {
      actual_grace_secs_used = 0;
      return false;
    }

    if(bestSolutionSecsOnThisAnnode == 9999) {
      actual_grace_secs_used = 0;
      return false;
    }

    // first seen
    int secs = getSecondsElapsedSinceFirstSeenNewBlock();
    // Stays at its previous value when no adoption time has been recorded.
    if(ts_when_we_saw_it > 0) {
      actual_grace_secs_used = timeService.getSecondsElaspsedSinceEpoch() - ts_when_we_saw_it;
    }
    // Example: earliest_ts_seen 1000 and now 1001 give secs 1001 - 970 = 31, which is over 30, so
    // grace ends.
    if(secs > 30) {
      CDEBUG.print2Color(CDEBUG.YELLOW, "grace period for " + futureBlockHeight + " is over!", CDEBUG.GREEN, "Choose the winner!");
      NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
      npab.blockLog("end grace period");
      // Since secs is now - earliest_ts_seen + 30 and actual is now - ts_when_we_saw_it, gap
      // equals ts_when_we_saw_it - earliest_ts_seen + 30.
      int gap = secs - actual_grace_secs_used;

      String msg = "secs:" + secs + " since last block ts :: actual grace seconds used:" + actual_grace_secs_used + " time lost:" + gap;
      npab.blockLog(msg);
      System.out.println(msg);

      // A gap above 10 only prints a warning naming the top's generator; the grace end is still
      // reported as true.
      if(gap > 10) {
        System.out.println("!!!! warning, gap " + gap + " :: miner " + currentBestBlock.get().getGeneratorId() + " or self potential timeclock issues");
      }

      return true;
    }
    return false;
  }

  /**
   * Drops a candidate and re-elects the best. A top candidate must exist, because its id is read
   * unconditionally; acceptWinningBlock passes the top itself.
   */
  public synchronized void removeCandidate(Block block)
  {
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
    npab.blockLog("remove candidate bad block id " + block.getId() );
    Boolean bIsTopCandidate = false;
    if(block.getId() == currentBestBlock.get().getId()) {
      bIsTopCandidate = true;
    }

    // Removing the top restores the 9999 sentinel, so the rescan in __setBestSolution may promote
    // any remaining candidate.
    if(bIsTopCandidate == true) {
      currentBestBlock.set(null);
      bestSolutionSecsOnThisAnnode = 9999;
      npab.blockLog("unsetting best");
    }

    // clean out all instances of this future block
    blocks.remove(block.getId());
    npab.blockLog("removing " + block.getId() + " from blocks array");

    // now we need to reseek out the new best (and we can find the same one if its in there somehow)
    __setBestSolution();
  }

  /**
   * Ensures only one acceptWinningBlock runs at a time; compareAndSet grants entry to exactly one
   * caller.
   */
  private final AtomicBoolean isProcessingWinningBlock = new AtomicBoolean(false);
  /**
   * Millisecond time at which the flag was taken, used to detect a holder that never finished; 0
   * when free.
   */
  private volatile long isProcessingWinningBlockSince = 0;

  /**
   * Pushes the round's top into the chain. If the push throws BlockNotAcceptedException, it
   * removes that candidate and tries the next best, for up to 10 attempts. It stops quietly once
   * no candidate remains. Other exceptions propagate, and the finally block still frees the flag.
   */
  public void acceptWinningBlock() {
    final long now = System.currentTimeMillis();
    if (!isProcessingWinningBlock.compareAndSet(false, true)) {
      // Example: a flag taken at 1,000 and checked at 46,000 has been held 45,000 ms, which
      // exceeds 30,000, so it is force-cleared.
      final long held = now - isProcessingWinningBlockSince;
      // A busy flag held 30 seconds or less means another call is in progress, so this call
      // returns without doing anything.
      if (held <= 30_000) {
        return;
      }
      logger.error("acceptWinningBlock: flag held for {}ms \u2014 force-clearing (prior call likely stuck)", held);
      isProcessingWinningBlock.set(false);
      // After the force-clear, another thread may win the flag first, in which case this call
      // yields to it.
      if (!isProcessingWinningBlock.compareAndSet(false, true)) {
        logger.warn("acceptWinningBlock: lost race after force-clear, skipping");
        return;
      }
    }
    isProcessingWinningBlockSince = now;

    int attempts = 0;
    final int MAX_ATTEMPTS = 10;

    try {
      // Post-increment runs 10 iterations and logs attempts 1 through 10.
      while (attempts++ < MAX_ATTEMPTS) {
        // Each attempt rereads the top, because removeCandidate in the previous attempt may have
        // promoted another block or left none.
        if (currentBestBlock == null || currentBestBlock.get() == null) {
          return; // bail quietly if nothing to process
        }

        // Height and id are captured before the push, so the reset below uses this round's height
        // even if shared state changes during the push.
        final int h = futureBlockHeight;
        final long id = currentBestBlock.get().getId();
        final NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
        logger.info("(lbc.acceptWinningBlock) attempt {} h={} id={}", attempts, h, id);

        final long startTime = System.nanoTime();
        npab.blockLog("(end of round) h=" + h + " accept winning block " + id);

        try {
          // Throws BlockNotAcceptedException on rejection, which sends control to the catch that
          // removes this candidate and loops.
          BPI.pushAndProcessBlock(currentBestBlock.get(), "NEW LIVE-MODE TOP BLOCK", true);

          final long duration = (System.nanoTime() - startTime) / 1_000_000; // ms
          npab.blockLog("::audit:: pushAndProcessBlock (total) " + duration + "ms");

          // These bookkeeping steps run only after a successful push.
          BPI.clearSRG();
          BPI.incrimentLikelyLive(3.33, "We just accepted a block");
          BPI.incrimentLikelySync(-3.33, "We just accepted a new block");

          if (ANNEGUI.getInstance() != null) {
            ANNEGUI.getInstance().clearForNewLiveModeBlock(h, id);
          }

          // help our peers on a separate daemon thread
          final NetworkParametersAnneBase npabFinal = npab;
          // Peer help runs on its own daemon thread. The reset on the next lines waits for it, so
          // it still sees this round's top.
          Thread helpThread = new Thread(() -> {
            try {
              long start = System.nanoTime();
              helpOurPeers();
              long dur = (System.nanoTime() - start) / 1_000_000;
              npabFinal.blockLog("::audit::helpOurPeers " + dur + "ms");
            } catch (Exception e) {
              logger.error("Error in helpOurPeers thread", e);
            }
          });
          helpThread.setDaemon(true);
          helpThread.setName("HelpPeers-Thread");
          helpThread.start();
          try {
            helpThread.join();
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
          }

          // The next round expects blocks one above the one just accepted.
          resetForNewActiveHeight(h + 1);
          return; // success → exit
        }
        catch (BlockchainProcessor.BlockNotAcceptedException e) {
          // The rejected top is removed and the loop retries with whatever __setBestSolution
          // elected.
          logger.warn("acceptWinningBlock: block {} rejected, removing candidate and retrying", id);
          removeCandidate(currentBestBlock.get());
        }
      }

      // Reached only when all 10 attempts ended in rejection while a top still existed.
      logger.error("acceptWinningBlock: gave up after {} attempts", MAX_ATTEMPTS);
    }
    finally {
      // guaranteed cleanup no matter what happens
      isProcessingWinningBlock.set(false);
      // Resetting the start time to 0 marks the flag as free for the stuck-holder check.
      isProcessingWinningBlockSince = 0;
    }
  }

  /**
   * Get the number of seconds elapsed since the miner was ready
   * @return  When in Grace: Seconds elapsed since miner solution's timestamp (via miner's clock). If not in grace: -999.
   */
  public int getSecsLeftInGrace()
  {
    // Both -999 cases mean no grace timing is available.
    if(BPI.isGraceMode() == false) {
      return -999;
    }
    if(earliest_ts_seen == 0) {
      return -999;
    }
    int sse = timeService.getSecondsElaspsedSinceEpoch();
    // Example: earliest_ts_seen 1000 and now 995 give 995 - 970 = 25.
    return sse - (earliest_ts_seen - 30);
  }
  /**
   * Seconds since 30 before the top's timestamp, now - (earliest_ts_seen - 30), which callers
   * compare against 30.
   */
  public int getSecondsElapsedSinceFirstSeenNewBlock()
  {

    int sse = timeService.getSecondsElaspsedSinceEpoch();
    // With no recorded timestamp, it seeds earliest_ts_seen from Consts.EPOCH_BEGINNING in seconds
    // and returns the distance from that without the 30 offset. Later calls and helpOurPeers' zero
    // check then see the seeded value.
    if(earliest_ts_seen == 0) {
      earliest_ts_seen = (int) (Consts.EPOCH_BEGINNING / 1000);
      return sse - earliest_ts_seen;
    }

    // Example: earliest_ts_seen 2000 and now 2010 give 2010 - 1970 = 40.
    return sse - (earliest_ts_seen - 30);
  }
  /**
   * Returns 9999 when the round has no top.
   */
  public int getBestSS()
  {
    return bestSolutionSecsOnThisAnnode;
  }

  /**
   * Returns null when the block may enter this round, otherwise a reason string; peer is only used
   * to name the sender.
   */
  public String validPreCheck(Peer peer, Long block_id, Integer block_height)
  {
    // Integer.equals boxes futureBlockHeight, so this is a value comparison of the heights.
    if(block_height.equals(futureBlockHeight) == false) {
      if(peer != null)
        return "Wrong height for this block candidate from " + peer.getFrenly();
      else
        return "Wrong height for this block candidate";
    }

    // A block id already in the round is reported as a duplicate.
    if(blocks.get(block_id) != null) {
      return "We have this block already in this candidate round";
    }
    // Null is the accept signal; callers test for null to proceed.
    return null;
  }


// we need a funnel for local
// this is used when we make one ourselves but we do not like it....

  public synchronized void forged(Block block, int solution_seconds)
  {
    // Entry for blocks forged on this node. A solution strictly worse than the current best is
    // dropped. An equal one still goes through, where the id tie-breaker decides. A winning
    // solution is broadcast to peers.
    CDEBUG.print2Color(CDEBUG.WHITE, "forged future solution ", CDEBUG.BLUE, solution_seconds + "");

    if(bestSolutionSecsOnThisAnnode < solution_seconds) {
      // this means this one is no good.
      NetworkParametersAnneBase.getInstance().blockLog("New forged solution");
      return;
    }
    // Null peer selects the message without a peer name.
    String error = validPreCheck(null, block.getId(), block.getHeight());
    if(error != null) {
      NetworkParametersAnneBase.getInstance().blockLog("BLOCK NOT ACCEPTED :: " + error);
      return;
    }
    NetworkParametersAnneBase.getInstance().nbcLog(block, "adding forged candidate from this annode of ss " + solution_seconds);
    try {
      LD_OBJ LD1 = null;
      // Debug lock tracing brackets the call only when LOCKING_DEBUG is on; LD1 stays null
      // otherwise.
      if(LOCKING_DEBUG.debugOn) {
        LD1 = LOCKING_DEBUG.addSynFunc(Thread.currentThread().getName(), "LBC.forged addBlockSolution wrapper", LOCKING_DEBUG.LD_STATUS.ENTER);
      }
      // Peer is null for a local block, so no false-claim check or peer future is recorded. The
      // lock is reentrant, so calling this synchronized method from forged does not block.
      Boolean best = addBlockSolution(block, solution_seconds, null);
      if(LOCKING_DEBUG.debugOn) {
        LD1.done();
      }
      // Only a block that became the new top is sent to peers and shown in the GUI.
      if(best) {

        // now we want to send this block to our peers
        Peers.sendForgedBlockToSomePeers(block);

        // refresh GUI if open
        if(BPI.ptrToANNEGUI != null) {
          // The GUI refresh is skipped when no GUI is attached.
          BPI.ptrToANNEGUI.refreshForNewTopCandidate();
        }
      }
      else {
        logger.info("DEBUG-> not the best, not sending to peers. (then why did we forge it?");
      }

    } catch (BlockchainProcessor.BlockNotAcceptedException e) {
      // A rejection here is only printed; the block simply does not become a candidate.
      e.printStackTrace();
    }

  }

  public void wipeLocalSolutions()
  {
  }

  /**
   * Add a candidate block to the future pool
   * @param block             The candidate future live block
   * @param peer              null for local forger
   * @return                  True if the new block is the new top, else false
   */
  synchronized Boolean addBlockSolution(final Block block, int claimed_solution_seconds, Peer peer) throws BlockchainProcessor.BlockNotAcceptedException
  {
    // Outside live mode every candidate is ignored.
    if(BPI.isLive() == false) {
      return false;
    }

    // Only blocks for this round's height are considered; with the height at -1 after leaving live
    // mode, heights must match -1.
    if(block.getHeight() != futureBlockHeight) {
      return false;
    }

    // An id already stored is not reassessed, so resending a block cannot change the top.
    if(blocks.get(block.getId()) != null) {
      return false;
    }


    LD_OBJ LD1 = null;
    if(LOCKING_DEBUG.debugOn) {
      LD1 = LOCKING_DEBUG.addSynFunc(Thread.currentThread().getName(), "addBlockSolution", LOCKING_DEBUG.LD_STATUS.ENTER);
    }
    // Returns true only when the block became the new top.
    Boolean best = __assessNewBlockForBest(block, claimed_solution_seconds, peer);
    if(LOCKING_DEBUG.debugOn) {
      LD1.done();
    }

    // The first top candidate of a round switches the processor into grace mode, which starts the
    // countdown that testForGracePeriodEnd watches.
    if(best == true && BPI.isGraceMode() == false) {
      BPI.setToGraceMode();
    }

    return best;
  }



  /**
   * Verifies, stores and ranks one candidate. Fewer solution seconds wins, and on equal seconds
   * the lower signed id wins. A new top resets the grace timestamps and triggers peer help.
   * Returns true only when the block replaced the top.
   */
  private Boolean __assessNewBlockForBest(Block block, int claimed_solution_seconds, Peer peer)
    throws BlockchainProcessor.BlockNotAcceptedException
  {
    // if this is a new block, do a quick verification
    int verified_solution_seconds = 0;

    // Zero solution seconds means the block has not been verified yet; preVerifyDeadline is
    // expected to fill the value in.
    if(block.getSolutionSeconds() == 0) {

      Boolean result = false;
      try {
        // A BlockNotAcceptedException thrown here is printed and treated the same as a false
        // result.
        result = BPI.blockService.preVerifyDeadline(block, peer);
      } catch (BlockchainProcessor.BlockNotAcceptedException e) {
        e.printStackTrace();
      }

      // Unverified blocks are neither stored nor counted towards the peer's future.
      if (result == false) {
        return false;
      }

      // The value is read back from the block after verification rather than trusted from the
      // claim.
      verified_solution_seconds = block.getSolutionSeconds();

      // A claim of 0 or less skips this check; only a positive claim that differs from the
      // verified value is punished.
      if (peer != null && claimed_solution_seconds > 0 && verified_solution_seconds != claimed_solution_seconds) {
        NetworkParametersAnne.getInstance().blockLog(":: peer " + peer.getFrenlyOr() + " submit a false claim h=" + block.getHeight() + " id " + block.getId() + " (" + Conversions.getUnsignedString(block.getId()));
        // The sender is blacklisted and the block is discarded.
        peer.blacklist("provided us a false block solution claim");
        return false;
      }
    }
    else {
      // A block with nonzero seconds is taken as verified; __setBestSolution relies on this when
      // it reassesses stored blocks.
      verified_solution_seconds = block.getSolutionSeconds();
    }

    // The peer's advertised future is recorded before the range check below, so even a rejected
    // low solution updates it.
    if(peer != null) {
      ((PeerImpl)peer).setFuture(block.getHeight(), block.getId());
    }

    // Solutions under 110 are dropped before storage, so they never appear in blocks.
    if (verified_solution_seconds < 110) {
      return false;
    } // this is just spam to get our attention

    // now that we at least have a solution, lets put this in our runnning list
    if(blocks.get(block.getId()) == null) {
      // The block is stored even if it loses the comparison below, so it can be promoted later by
      // __setBestSolution.
      blocks.put(block.getId(), block);
      if(CDEBUG.instance != null && CDEBUG.instance.minerStreamJTP != null) {
        // this is harmless!
        ANNEGUI.getInstance().getPeerConsole().refreshIfOpen();
      }
      NetworkParametersAnne.getInstance().blockLog(":: assessing future block candidate h=" + block.getHeight() + " id " + block.getId() + " (" + Conversions.getUnsignedString(block.getId()));
    }

    // where do we stack up? If we win the tie breaker, switch this out
    // the important thing to note here that if there is a tie breaker involved
    // this candidate will not be sent down the line.
    // This function does not work like that.
    //
    // This candidate will be shown, and locked in as the best candidate
    // and this will be put out to everyone else
    // and they switch over to WE THINK this is the best too...
    // the group think is now on this same "best candidate"
    if(verified_solution_seconds < bestSolutionSecsOnThisAnnode) {
      // Strictly fewer seconds make the block the top; the new best also raises the bar for later
      // candidates.
      bestSolutionSecsOnThisAnnode = verified_solution_seconds;
      currentBestBlock.set(block);
      NetworkParametersAnne.getInstance().blockLog(":: \u2191 this block is our top candidate! verified solution seconds: **" + verified_solution_seconds + "**");
      // The grace clock restarts from the new top's timestamp and from local now.
      earliest_ts_seen = block.getTimestamp();
      ts_when_we_saw_it = timeService.getSecondsElaspsedSinceEpoch();
      h_we_saw = block.getHeight();
      int slig = secsLeftInGrace_GUI();
      NetworkParametersAnne.getInstance().blockLog(":: \u2191 h:" + h_we_saw + " secs left in grace:" + slig + " local ts we first saw it: " + ts_when_we_saw_it);



      int audit_their_last_ss = block.getSolutionSeconds();
      int audit_our_last_ss = currentBestBlock.get().getTimestamp();

      if(audit_their_last_ss >= audit_our_last_ss) {
        // this is a proof of the time bomb
        NetworkParametersAnne.getInstance().blockLog(":: -------------------------------- TELL MRSCATMAN IF YOU SEE THIS --------------------------------");
        NetworkParametersAnne.getInstance().blockLog(":: AUDIT FAIL, fork possible.  TS compare differs from acutal verified solution compare!!!");
        NetworkParametersAnne.getInstance().blockLog(":: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      }

      // Needy peers are told about the new top at once, while the lock is still held.
      helpOurPeers();
      return true;
    }
    else if(block.getSolutionSeconds() == bestSolutionSecsOnThisAnnode) {

      // continue to broadcast the block....
      // we want the people who will accept this candidate to get this candidate!

      // audit
      int audit_their_last_ss = block.getSolutionSeconds();
      // This branch handles a tie on seconds; with a top equal to the best, the two blocks are
      // ranked by id.
      int audit_our_last_ss = currentBestBlock.get().getSolutionSeconds();

      Long ourLastBlockId = currentBestBlock.get().getId();
      Long theirLastKnownBlockId = block.getId();

      // Long.compareTo is signed, so an id with the top bit set is negative and beats any positive
      // id even though its unsigned string is larger. Example: ours 7 and theirs 5 give a positive
      // result, and theirs wins.
      int comparisonResult = ourLastBlockId.compareTo(theirLastKnownBlockId);

      if(audit_their_last_ss != audit_our_last_ss) {
        // this is a proof of the time bomb
        NetworkParametersAnne.getInstance().blockLog(":: -------------------------------- TELL MRSCATMAN IF YOU SEE THIS --------------------------------");
        NetworkParametersAnne.getInstance().blockLog(":: AUDIT FAIL, fork possible.  TS compare differs from acutal verified solution compare!!!");
        NetworkParametersAnne.getInstance().blockLog(":: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      }


      // the lower block id wins in a tie....
      if(comparisonResult > 0) {
        // WINNER
        bestSolutionSecsOnThisAnnode = verified_solution_seconds;
        // The tie winner replaces the top with the same seconds and restarts the grace timestamps,
        // as a strictly better block does.
        currentBestBlock.set(block);

        earliest_ts_seen = block.getTimestamp();
        ts_when_we_saw_it = timeService.getSecondsElaspsedSinceEpoch();
        h_we_saw = block.getHeight();
        NetworkParametersAnne.getInstance().blockLog(":: \u2191 this block " + block.getId() +  " (" + Conversions.getUnsignedString(block.getId())  + ") is now our top candidate! (via BLOCKID TIE-BREAKER)");
        int slig = secsLeftInGrace_GUI();
        NetworkParametersAnne.getInstance().blockLog(":: \u2191 h:" + h_we_saw + " secs left in grace:" + slig + " local ts we first saw it: " + ts_when_we_saw_it);

        // Needy peers receive the tie winner as the new top.
        helpOurPeers();
        return true;
      }
      else {
        // Equal seconds with a higher or equal id leave the top unchanged.
        NetworkParametersAnne.getInstance().blockLog(":: \u2191 TIE-BREAKER-LOSER - this block " + block.getId() + " (" + Conversions.getUnsignedString(block.getId()) + ") loses the TIE-BREAKER");
        return false;
      }
    }

    // More seconds than the current best: the block is stored but not promoted.
    NetworkParametersAnne.getInstance().blockLog(":: \u2191 (NOT A WINNER) this new block " + block.getId() + " is an inferior solution " + block.getSolutionSeconds() + " to what we already have.");
    return false;
  }
  // This is right here where we would like to add a flag wether this guy wanted custom knowledge
  // or we supply the custom knowledge assuming he u has it

  public void getOurPrev(JsonObject response)
  {
    // Describes the chain's last block: its full JSON, its previous block id in unsigned form and
    // its solution seconds.
    Block block = ANNE.getBlockchain().getLastBlock();

    JsonObject json = block.getJsonObject();
    response.add("missed_block", json);
    response.addProperty("prev_block_id", Convert.toUnsignedLong(block.getPreviousBlockId()));
    response.addProperty("claimed_solution_seconds", block.getSolutionSeconds());
  }



  /**
   * Adds at most the top candidate, since ids in the map are unique and every other entry is
   * skipped. It is also skipped when the requester already lists its id. Future fields are added
   * only when the top is above the chain height.
   */
  public void getOurTop(JsonObject response, ArrayList<Long> their_list)
  {
    // Nothing is added while the round has no top.
    if (currentBestBlock == null || currentBestBlock.get() == null) return;

    // only send our top candidate, and only if they do not have it already
    synchronized (this) {
    for (Map.Entry<Long, Block> entry : blocks.entrySet()) {
      Block block = entry.getValue();
      if(block == null)
        continue;
      // A null their_list means the requester has nothing, so the top is always included.
      if( (their_list != null && their_list.contains(block.getId())) || block.getId() != currentBestBlock.get().getId())
      {
          continue;
      }

      JsonObject json = block.getJsonObject();
      response.add("block", json);
      response.addProperty("claimed_solution_seconds", block.getSolutionSeconds());
    }
    }
    if(currentBestBlock.get()!= null)  {  // in case it gets popped out from under us.  Lets not lock?
      // A top at or below the chain height has already been decided, so no future is advertised.
      if (currentBestBlock.get().getHeight() > ANNE.getHeight()) {
        response.addProperty("future_top", Convert.toUnsignedLong(currentBestBlock.get().getId()));
        response.addProperty("future_height", futureBlockHeight);
      }
    }
  }

  /**
   * Adds only the future top id and round height, and only while the top is above the chain
   * height.
   */
  public void addInFuture(JsonObject response)
  {
    if(currentBestBlock == null) {
      return;
    }
    if(currentBestBlock.get() == null) {
      return;
    }
    // Same height test as in getOurTop.
    if(currentBestBlock.get().getHeight() > ANNE.getHeight()) {
      response.addProperty("future_top", Convert.toUnsignedLong(currentBestBlock.get().getId()));
      response.addProperty("future_height", futureBlockHeight);
    }
  }

  /**
   * Lists every candidate id of the round as an unsigned string under candidates. Unlike
   * getOurTop, the future fields are added whenever a top exists, without the height test.
   */
  public void addAllCandidatesJA(JsonObject request)
  {
    JsonArray candidates = new JsonArray();
    for (Map.Entry<Long, Block> entry : blocks.entrySet()) {
      Block block = entry.getValue();
      JsonObject jo = new JsonObject();
      jo.addProperty("blockId", Conversions.getUnsignedString(block.getId()));
      candidates.add(jo);
    }
    request.add("candidates", candidates);
    // The top is read again per property, so a top removed between reads can change the result.
    if(currentBestBlock.get()!= null)  {  // in case it gets popped out from under us.  Lets not lock?
      request.addProperty("future_top", Convert.toUnsignedLong(currentBestBlock.get().getId()));
      request.addProperty("future_height", futureBlockHeight);
    }
  }

  /**
   * Rescans the stored candidates after a removal and reassesses each one with fewer seconds than
   * the current best. Each promotion lowers the bar, so the last promotion is the minimum.
   * Candidates tied with a new best are skipped by the strict comparison, so which of several
   * equal ones becomes top follows the map's iteration order.
   */
  private synchronized void __setBestSolution()
  {
    LD_OBJ LD1 = null;
    if(LOCKING_DEBUG.debugOn) {
      LD1 = LOCKING_DEBUG.addSynFunc(Thread.currentThread().getName(), "__setBestSolution", LOCKING_DEBUG.LD_STATUS.ENTER);
    }
    // we have removed block from our list
    // now lets re_add them all back to see if there is a new best
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

    for (Map.Entry<Long, Block> entry : blocks.entrySet()) {
      Block block = entry.getValue();
      // Blocks in the map already carry verified seconds, so reassessment skips preVerifyDeadline.
      if (block.getSolutionSeconds() < bestSolutionSecsOnThisAnnode) {
        try {
          npab.blockLog("__setBestSolution  - assess " + block.getId());
          // Null peer avoids the false-claim check and peer future updates; the block is already
          // stored, so no map insertion happens during the iteration.
          __assessNewBlockForBest(block, block.getSolutionSeconds(), null);
        } catch (BlockchainProcessor.BlockNotAcceptedException e) {
          e.printStackTrace();
        }
      }
    }
    if(LOCKING_DEBUG.debugOn) {
      LD1.done();
    }
  }


  // called from CDEBUG.print2Color so it does get CPU
  // but if the window is closed then we only had this one tiny hit upon bSetTextClosed instead of thousands
  public void printToJPane(JTextPane pane) {

    CDEBUG.instance.minerStreamJTP.setText("");

    if(CDEBUG.instance == null) { return; }

    // Appends a text view of the round to the pane's document. Candidate ids are shown with the
    // top in green and the others in red. Each peer follows with its future height and top, each
    // in green when it matches our top and red otherwise.
    StyledDocument doc = pane.getStyledDocument();
    if(doc == null) {
      return;
    }
    if(CDEBUG.instance.minerStreamJTP == null) {
      return;
    }

    // Peers are read before printing, so peers joining during the print are not listed.
    final Collection<Peer> peers = Peers.getAllPeers();
    Boolean bHAVE = false;
    // The top is snapshotted once to decide whether the comparison colours apply.
    Block currentBest = currentBestBlock.get();
    if(currentBest != null) {
      bHAVE = true;
    }

    try {

      // Every insert goes at doc.getLength(), so the text is appended in order.
      doc.insertString(doc.getLength(), "\n ---------- future candidates --------", CDEBUG.instance.yellowStyle);

      // Candidates print with their height and unsigned id.
      for (Map.Entry<Long, Block> entry : blocks.entrySet()) {


        Block block = entry.getValue();
        if(block == null)
          continue;
        doc.insertString(doc.getLength(), "\nh="+block.getHeight() + " ", CDEBUG.instance.yellowStyle);

        // Only the top candidate gets the green style.
        if(currentBestBlock.get() != null && block.getId() == currentBestBlock.get().getId()) {
          doc.insertString(doc.getLength(), Convert.toUnsignedLong(block.getId()), CDEBUG.instance.greenStyle);
        } else {
          doc.insertString(doc.getLength(), Convert.toUnsignedLong(block.getId()), CDEBUG.instance.redStyle);
        }

      }
      doc.insertString(doc.getLength(), "\n ---------- future block --------", CDEBUG.instance.greenStyle);

      // One line per known peer shows what it last advertised as its future.
      for (Peer p : peers) {
        PeerImpl pi = (PeerImpl)p;
        if(pi == null)
          continue;

        doc.insertString(doc.getLength(), "\n" +pi.getFrenly() , CDEBUG.instance.blueStyle);

        // Peers that advertised no future top show (none).
        if(pi.getFutureTop() == null) {
          // and what about the case that their future height matches but our top block id does not lineup???

          doc.insertString(doc.getLength(), " (none)", CDEBUG.instance.redStyle);
        }
        else {

          // Peers are compared with our top only when a top exists; otherwise the else branch
          // prints them in red.
          if(bHAVE == true && currentBest != null) {

            // The peer's future height is green when it equals our top's height.
            if(pi.getFutureHeight() == currentBest.getHeight()) {
              doc.insertString(doc.getLength(), " future h = " + pi.getFutureHeight(), CDEBUG.instance.greenStyle);
            }
            else {
              doc.insertString(doc.getLength(), " future h = " + pi.getFutureHeight(), CDEBUG.instance.redStyle);
            }

            // The peer's future top id is green when it equals our top's id.
            if(pi.futureTopMatch(currentBest.getId())) {
              doc.insertString(doc.getLength(), " " + Convert.toUnsignedLong(pi.getFutureTop()), CDEBUG.instance.greenStyle);
            }
            else {
              doc.insertString(doc.getLength(), " " + Convert.toUnsignedLong(pi.getFutureTop()), CDEBUG.instance.redStyle);
            }
            // A claimed solution of 0 is treated as no claim and is not printed.
            int ss = pi.getFutureTopClaimedSS();
            if(ss != 0) {
              doc.insertString(doc.getLength(), " claimed ss: " + ss, CDEBUG.instance.pinkStyle);
            }
          }
          else {
            // With no top of our own, nothing can match, so both values print in red.
            doc.insertString(doc.getLength(), " future h = " + pi.getFutureHeight(), CDEBUG.instance.redStyle);
            doc.insertString(doc.getLength(), " " + Convert.toUnsignedLong(pi.getFutureTop()), CDEBUG.instance.redStyle);
          }
        }
      }
      // Closing separator for the view.
      doc.insertString(doc.getLength(), "\n ---------- ****** ***** --------", CDEBUG.instance.redStyle);

    } catch (BadLocationException e1) {
      // A bad insert position is only printed; the text already appended stays in the pane.
      e1.printStackTrace();
    }


  }




}
