/*
 * Tracks, for one peer uid, the block id and height our chain shares with that peer, how many
 * times in a row the same pair was reported, and how far our height is past it.
 * updateCommonBlockIdAndHeight and setChainBlockError ignore calls for any other uid. A recorded
 * error is cleared once a later common height passes it, and while it stands
 * getNonErrorChainCommonBlockGreaterThanHeight returns null.
 */
package anne.peer;

public class CommonBlockIdAndPeer {
  
  /**
   * After the call common_block_id always equals cb_id, whether it was zero, different or the
   * same. Height and hits are left as they were.
   */
  public void updateIfNew(long cb_id) {
    if (common_block_id == 0) {
      common_block_id = cb_id;
    }else {
      if(common_block_id != cb_id) {
        this.common_block_id = cb_id;
       }
      }
  }
  
  private int common_height = 0;
  private long common_block_id = 0;
  private int peer_uid = 0;
  private int last_known_height = 0;
  private int hits = 0;  //repeat count of the same common block and height
  /**
   * Our chain height minus the common height: 1000 and 990 give 10. It is negative when the common
   * height is ahead of ours.
   */
  private int net_delta_common_height = 0;
  private Integer error_at_height = null;
  private Long fork_block_of_error_line_id = null;
 private Long error_block_id = null;
/**
 * Set only by the constructor, from the peer passed in.
 */
private Boolean bISBOOTSTRAP = false;
  
  public int getLastKnownHeight() {
    return last_known_height;
  }
  public void setLastKnownHeight( int h) {
    last_known_height = h;
  }
  public int getCommonHeight() {
    return common_height;
  }
  public long getCommonBlockID() {
    return common_block_id;
  }
  public int getPeerUID() {
    return peer_uid;
  }
  public Integer getErrorHeight() {
    return error_at_height;
  }
  public int getHits() {
    return hits;
  }
  public int getNetCommonDelta() {
    return net_delta_common_height;
  }
  public Long getErrorBlockID() {
    return error_block_id;
  }
  public Long getForkBlock() {
    return fork_block_of_error_line_id;
  }
 
  public Boolean isBootstrap() {
    return bISBOOTSTRAP;
  }
    
  public CommonBlockIdAndPeer(int common_height, long common_block_id, int peer_uid, int our_chain_height_now, Peer peer  ) {
    this.common_height = common_height;
    this.common_block_id = common_block_id;
    this.peer_uid = peer_uid;
    net_delta_common_height = our_chain_height_now - common_height;
    // Construction counts as the first report, so hits starts at 1.
    hits = 1;
    if (peer.isBootstrap()) {
      bISBOOTSTRAP = true;
    }
  }
  
  public void updateCommonBlockIdAndHeight(int peer_uid, long commonBlockId, int common_height, int our_chain_height_now){
    if (this.peer_uid != peer_uid)  return;
  
    // The same height and id as last time increments hits, so three equal reports give 3. Any
    // change stores the new pair and resets hits to 1.
    if ( this.common_height == common_height && common_block_id == commonBlockId) {
      hits++;
    }else {
      hits = 1;
      this.common_height = common_height;
      common_block_id = commonBlockId;
    }
    net_delta_common_height = our_chain_height_now - common_height;
    
    if (error_at_height != null) {  //clear the error once the common height is past it
      // The error clears only when the common height is strictly past it: an error at 500 stays at
      // common height 500 and clears at 501. error_block_id is kept.
      if (this.common_height> error_at_height) {
        error_at_height = null;
        fork_block_of_error_line_id = null;
      }
    }

  }
  
  public void setChainBlockError(int peer_uid, Integer error_at_height, Long error_block_id) {
    if (this.peer_uid != peer_uid)  return;
    this.error_at_height = error_at_height;
    this.error_block_id = error_block_id;
  }
  
  public void setForkBlockOfErrorLine(long fork_block_of_error_line_id) {
    this.fork_block_of_error_line_id = fork_block_of_error_line_id;
  }
  
  /**
   * Returns the id only with no error recorded and a common height strictly above h: 120 against
   * 100 gives the id, 100 against 100 gives null.
   */
  public Long getNonErrorChainCommonBlockGreaterThanHeight( int h) {
    if (error_at_height != null) {
      return null;  //cannot return even if greater since the chain has an error
    }
    if (this.common_height > h) {
      return common_block_id;
    }
    return null;
  }
  

}
