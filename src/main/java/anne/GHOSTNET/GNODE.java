/*
 * Holds what is known locally about one remote node, keyed by its nid: a display name, which
 * ledgers and table types it may sync, mirror push and pull links, counters and timestamps for the
 * latest ledger and table sync, per-table timestamps reported by the other side, and online state.
 * Every list and map starts null and is created on first add, so the has and is methods treat null
 * and empty alike. All timestamps come from Peers.timeService, which must be set before a GNODE is
 * built because a field initializer calls it.
 */
package anne.GHOSTNET;

import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.Conversions;

import java.util.ArrayList;
import java.util.HashMap;

public class GNODE {
    
    private String nodeName = null;
    /**
     * nid is the numeric identity; nidlongstr is its string form from
     * Conversions.getUnsignedString, set by both constructors and used as the fallback name.
     */
    public Long nid = null;
    public String nidlongstr = null;
    
    // Persistent connection and sync tracking
    private boolean ledgerSyncSuccess = false;
    /**
     * Attempts and failures only ever grow, while the success flag, record count and error
     * describe only the latest recorded call.
     */
    private boolean tableSyncSuccess = false;
    private int ledgerSyncRecords = 0;
    private int tableSyncRecords = 0;
    private long lastLedgerSyncTime = 0;
    private long lastTableSyncTime = 0;
    private String lastLedgerSyncError = null;
    private String lastTableSyncError = null;
    private int ledgerSyncAttempts = 0;
    private int tableSyncAttempts = 0;
    private int ledgerSyncFailures = 0;
    private int tableSyncFailures = 0;
    
    private final String CASPER="CASPER";
    /**
     * Set only when an access string equals CASPER; it grants the ghost_ledger check in
     * hasAccessToLedger.
     */
    private Boolean bCASPER_ACCESS=false;
    
    public boolean isCASPER() {
        return bCASPER_ACCESS;
    }

    /**
     * Access strings of ledgers this node may sync; hasAccessToLedger searches it, while
     * hasLedgerSyncAccess only tests that it is non-empty.
     */
    public ArrayList <String>ghost_ledger_sync_access_for = null;
    ArrayList<String> adtypes = null;
    // Mirror clone orchestration
    private ArrayList<String> mirror_push_targets = null; // nidlongstr
    private ArrayList<String> mirror_pull_sources = null; // nidlongstr
    
    /**
     * Creates the list on first use and skips duplicates via indexOf, so each nidlongstr appears
     * once; the pull-source methods below follow the same pattern.
     */
    public void addMirrorPushTarget(String account_nidlongstr) {
        if(mirror_push_targets==null)
            mirror_push_targets = new ArrayList<>();
        if(mirror_push_targets.indexOf(account_nidlongstr) != -1)
            return;
        mirror_push_targets.add(account_nidlongstr);
    }
    
    public boolean isMirrorPushTarget(String account_nidlongstr) {
        if(mirror_push_targets==null)
            return false;
        return (mirror_push_targets.indexOf(account_nidlongstr) != -1);
    }
    
    /**
     * Returns the live list, or null if nothing was ever added, so check hasMirrorPushTargets
     * first.
     */
    public ArrayList<String> getMirrorPushTargets() {
        return mirror_push_targets;
    }
    
    public boolean hasMirrorPushTargets() {
        return (mirror_push_targets != null && !mirror_push_targets.isEmpty());
    }
    
    public void addMirrorPullSource(String account_nidlongstr) {
        if(mirror_pull_sources==null)
            mirror_pull_sources = new ArrayList<>();
        if(mirror_pull_sources.indexOf(account_nidlongstr) != -1)
            return;
        mirror_pull_sources.add(account_nidlongstr);
    }
    
    public boolean isMirrorPullSource(String account_nidlongstr) {
        if(mirror_pull_sources==null)
            return false;
        return (mirror_pull_sources.indexOf(account_nidlongstr) != -1);
    }
    
    public ArrayList<String> getMirrorPullSources() {
        return mirror_pull_sources;
    }
    
    public boolean hasMirrorPullSources() {
        return (mirror_pull_sources != null && !mirror_pull_sources.isEmpty());
    }

    /**
     * The name comes from the peer registry when Peers knows the nid, otherwise it is the nid
     * string; no access list is created, so hasLedgerSyncAccess stays false until
     * addGhostLedgerSyncAccess runs.
     */
    public GNODE(Long nid) {
      this.nid = nid;
      nidlongstr = Conversions.getUnsignedString(this.nid);
      PeerImpl pi = (PeerImpl)Peers.getPeerByNid(this.nid);
      if(pi != null)
        nodeName = pi.getFrenlyOr();
      else
        nodeName = Conversions.getUnsignedString(this.nid);
    }    
    /**
     * Unlike addGhostLedgerSyncAccess, this constructor also stores CASPER itself in the list
     * after setting the flag, so such a node reports hasLedgerSyncAccess true. The string must not
     * be null, since equals is called on it.
     */
    public GNODE(Long nid,String ghost_ledger_access_nidlongstr) {
        this.nid=nid;
        nidlongstr = Conversions.getUnsignedString(this.nid);
        PeerImpl pi = (PeerImpl)Peers.getPeerByNid(this.nid);
        if(pi != null)
            nodeName = pi.getFrenlyOr();
        else
            nodeName = nidlongstr;
        ghost_ledger_sync_access_for = new ArrayList<>();
        if(ghost_ledger_access_nidlongstr.equals("CASPER"))
            bCASPER_ACCESS=true;
            
        ghost_ledger_sync_access_for.add(ghost_ledger_access_nidlongstr);  
    }
    
    /**
     * Falls back to nidlongstr when setNodeName was given null.
     */
    public String getNodeName() {
        if(nodeName == null)
            return nidlongstr;
        return nodeName;
    }
    
    public void setNodeName(String name) {
        nodeName = name;
    }
    
    // Methods to track persistent connection and sync status
    public void recordLedgerSync(boolean success, int records, String error) {
        // Example: a failed call followed by a successful one leaves attempts 2, failures 1,
        // success true and error null; a failure message lasts only until the next call.
        ledgerSyncAttempts++;
        ledgerSyncSuccess = success;
        ledgerSyncRecords = records;
        lastLedgerSyncTime = Peers.timeService.getMillisElaspsedSinceEpoch();
        lastLedgerSyncError = success ? null : error;
        if (!success) {
            ledgerSyncFailures++;
        }
    }
    
    /**
     * Clears only the latest-result fields; attempts, failures and the last sync time survive, so
     * once any attempt was made the summary shows failed rather than pending after a reset.
     */
    public void resetLedgerSync() {
        ledgerSyncSuccess = false;
        ledgerSyncRecords = 0;
        lastLedgerSyncError = null;
    }
    
    public void recordTableSync(boolean success, int records, String error) {
        tableSyncAttempts++;
        tableSyncSuccess = success;
        tableSyncRecords = records;
        lastTableSyncTime = Peers.timeService.getMillisElaspsedSinceEpoch();
        lastTableSyncError = success ? null : error;
        if (!success) {
            tableSyncFailures++;
        }
    }
    
    public void resetTableSync() {
        tableSyncSuccess = false;
        tableSyncRecords = 0;
        lastTableSyncError = null;
    }
    
    // Getters for sync status
    public boolean isLedgerSyncSuccess() { return ledgerSyncSuccess; }
    public boolean isTableSyncSuccess() { return tableSyncSuccess; }
    public int getLedgerSyncRecords() { return ledgerSyncRecords; }
    public int getTableSyncRecords() { return tableSyncRecords; }
    public long getLastLedgerSyncTime() { return lastLedgerSyncTime; }
    public long getLastTableSyncTime() { return lastTableSyncTime; }
    public String getLastLedgerSyncError() { return lastLedgerSyncError; }
    public String getLastTableSyncError() { return lastTableSyncError; }
    public int getLedgerSyncAttempts() { return ledgerSyncAttempts; }
    public int getTableSyncAttempts() { return tableSyncAttempts; }
    public int getLedgerSyncFailures() { return ledgerSyncFailures; }
    public int getTableSyncFailures() { return tableSyncFailures; }
    
    // Helper methods to check if node has data to sync
    public boolean hasLedgerSyncAccess() {
        return (ghost_ledger_sync_access_for != null && !ghost_ledger_sync_access_for.isEmpty());
    }
    
    public boolean hasTables() {
        return (adtypes != null && !adtypes.isEmpty());
    }
    
    public String getSyncStatusSummary() {
        // Each half is no-access when the node has no ledger access or no table types, success if
        // the latest sync succeeded, failed if any attempt was made, and pending otherwise; e.g.
        // ledger access with one failed attempt and no tables gives the failed mark, a space, then
        // the no-access mark.
        String ledgerStatus = hasLedgerSyncAccess() ? 
            (ledgerSyncSuccess ? "✅" : (ledgerSyncAttempts > 0 ? "❌" : "⏳")) : "⛔";
        String tableStatus = hasTables() ? 
            (tableSyncSuccess ? "✅" : (tableSyncAttempts > 0 ? "❌" : "⏳")) : "⛔";
        return ledgerStatus + " " + tableStatus;
    }
    public void addGhostLedgerSyncAccess(String ghost_ledger_access_nidlongst) {
        // CASPER only sets the flag and returns without touching the list, so a node given access
        // this way alone still reports hasLedgerSyncAccess false.
        if(ghost_ledger_access_nidlongst.equals("CASPER")) {
            bCASPER_ACCESS = true;
            return;
        }
        
        if(ghost_ledger_sync_access_for==null)
            ghost_ledger_sync_access_for = new ArrayList<String>();
        
        if(ghost_ledger_sync_access_for.indexOf(ghost_ledger_access_nidlongst) != -1)
            return;
        ghost_ledger_sync_access_for.add(ghost_ledger_access_nidlongst);
    }

    public Boolean hasAccessToLedger(String ledger_of_userlongstr) {
        // The ghost_ledger name is granted through the CASPER flag; any other name, or
        // ghost_ledger without the flag, must be present in the access list.
        if(ledger_of_userlongstr.equals("ghost_ledger") && bCASPER_ACCESS)
            return true;
        if(ghost_ledger_sync_access_for == null)
            return false;

        if(ghost_ledger_sync_access_for.indexOf(ledger_of_userlongstr) != -1)
            return true;
        else
            return false;
    }     

    public void addADType(String adtype) {
        System.out.println("add adtype");
        // adtypes is what hasTables checks; a type already present is not added again.
        if(adtypes == null) {
            adtypes = new ArrayList<>();
        }
        if(adtypes.indexOf(adtype)==-1)
            adtypes.add(adtype);
    }

    /**
     * Keyed by table name; storing again for the same table overwrites the previous timestamp.
     */
    public HashMap<String, Long>their_last_table_syncTimestamps = null;
    public void setTheirLastTableSyncTimestamp(String table, Long lastSyncTimestamp) {
        if(their_last_table_syncTimestamps==null)
            their_last_table_syncTimestamps = new HashMap<>();
        their_last_table_syncTimestamps.put(table, lastSyncTimestamp);
    }
    public Long getTheirLastTableSyncTimestamp(String table) {
        // Returns null both when no map exists yet and when this table has no entry, so callers
        // cannot tell the two apart.
        if(their_last_table_syncTimestamps == null)
            return null;
        return their_last_table_syncTimestamps.get(table);
    }

    // Node online/offline status tracking
    private boolean isOnline = true;
    private String offlineReason = null;
    private long offlineTimestamp = 0;
    /**
     * Starts at construction time, so a fresh node counts as online and seen now.
     */
    private long lastSeenTimestamp = Peers.timeService.getMillisElaspsedSinceEpoch();

    // Node status methods
    public boolean isOnline() {
        return isOnline;
    }
    
    /**
     * Flips only the flag; offline reason and timestamp stay as they were, unlike markNodeOnline.
     */
    public void setOnline(boolean online) {
        this.isOnline = online;
    }
    
    public String getOfflineReason() {
        return offlineReason;
    }
    
    public long getOfflineTimestamp() {
        return offlineTimestamp;
    }
    
    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }
    
    public void updateLastSeen() {
        this.lastSeenTimestamp = Peers.timeService.getMillisElaspsedSinceEpoch();
    }
    
    /**
     * Leaves lastSeenTimestamp untouched, so it still holds the last contact before going offline.
     */
    public void markNodeOffline(String reason) {
        this.isOnline = false;
        this.offlineReason = reason;
        this.offlineTimestamp = Peers.timeService.getMillisElaspsedSinceEpoch();
    }
    
    /**
     * Clears the offline record and counts the return as a contact by refreshing
     * lastSeenTimestamp.
     */
    public void markNodeOnline() {
        this.isOnline = true;
        this.offlineReason = null;
        this.offlineTimestamp = 0;
        this.lastSeenTimestamp = Peers.timeService.getMillisElaspsedSinceEpoch();
    }
}
