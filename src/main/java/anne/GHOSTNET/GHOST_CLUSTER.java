/*
 * Keeps this node's list of cluster peers and moves table rows and ghost ledger records between
 * them through ecoms. The preload methods read properties into the shared static maps: clusters,
 * clusters_by_adtype, tables_by_adtype, adtype_by_table and accessible_ghost_ledgers.
 * ONE_TIME_INIT then waits and starts a background bootup sync, which pulls ledger records and
 * table changes from each eligible peer and applies them locally. While the node runs,
 * sendClusterSyncAsync pushes live commands to peers on a worker pool, and a scheduled task
 * resends the ones that threw. The inbound handlers answer peers' requests from local sync
 * records, and progress is shown in the SyncStatusWidget and the public bootup status fields.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.ANNEGUI;
import anne.Helpers;
import anne.peer.Ecoms;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.Conversions;

import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members and two nested helper classes, so every map, counter and status field
 * here is shared by the bootup thread, the cluster executor, the retry scheduler and whichever
 * threads call the inbound handlers.
 */
public class GHOST_CLUSTER {
	private static final Logger logger = LoggerFactory.getLogger(GHOST_CLUSTER.class);
    
	// Bootup sync status tracking
	public static final int BOOTUP_SYNC_UNKNOWN = 0;
	public static final int BOOTUP_SYNC_IN_PROGRESS = 1;
	public static final int BOOTUP_SYNC_COMPLETE = 2;
	public static final int BOOTUP_SYNC_FAILED = 3;
	/**
	 * These codes are stored in bootupSyncStatus and passed to the widget. PARTIAL means at least
	 * one counted sync succeeded but fewer than totalSyncsAttempted did.
	 */
	public static final int BOOTUP_SYNC_PARTIAL = 4;
	
	/**
	 * This name is the sync-state key for ledger timestamps. It is also the "table" value that
	 * sends a command through the ledger access checks instead of the adtype checks.
	 */
	public static final String GHOST_LEDGER_TBL = "ghost_ledger";
	/**
	 * Adtype key that isSwapProvider looks up in clusters_by_adtype; addClusterNP sets
	 * bDOING_SWAP_CLUSTERS when a node is added under it.
	 */
	public static final String ADF_SWAPS = "ADF_SWAPS";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. The inbound handlers subtract it from the requester's
	 * last sync timestamp, so the previous day of changes is sent again and overlap is preferred
	 * to gaps.
	 */
	private static final long buffer_ms = 24 * 60 * 60 * 1000;							// 24 hours
	
	/**
	 * Written only by the bootup thread and read through the is* helpers and getSyncStatusMessage;
	 * these hold counts of per-node sync jobs, not of nodes.
	 */
	public static int bootupSyncStatus = BOOTUP_SYNC_UNKNOWN;
	public static long bootupSyncStartTime = 0L;
	public static long bootupSyncEndTime = 0L;
	/**
	 * A node can add up to two jobs to totalSyncsAttempted: one when it has ledger sync access and
	 * one when its adtypes map to at least one table.
	 */
	public static int successfulSyncs = 0;
	public static int totalSyncsAttempted = 0;
	
	/**
	 * Check if bootup sync is complete
	 */
	public static boolean isSyncComplete() {
	    return bootupSyncStatus == BOOTUP_SYNC_COMPLETE;
	}
	
	/**
	 * Check if bootup sync is in progress
	 */
	public static boolean isSyncInProgress() {
	    return bootupSyncStatus == BOOTUP_SYNC_IN_PROGRESS;
	}
	
	/**
	 * Check if bootup sync failed
	 */
	public static boolean isSyncFailed() {
	    return bootupSyncStatus == BOOTUP_SYNC_FAILED;
	}
	
	/**
	 * Get sync status description
	 */
	public static String getSyncStatusMessage() {
	    // The numbers come from the job counters. With 3 of 5 jobs succeeding the result is
	    // "Partial (3/5 nodes)", even though one node may account for two of those jobs.
	    switch (bootupSyncStatus) {
	        case BOOTUP_SYNC_UNKNOWN:
	            return "Unknown - bootup not started";
	        case BOOTUP_SYNC_IN_PROGRESS:
	            return "In progress...";
	        case BOOTUP_SYNC_COMPLETE:
	            return "Complete (" + successfulSyncs + "/" + totalSyncsAttempted + " nodes)";
	        case BOOTUP_SYNC_FAILED:
	            return "Failed (" + successfulSyncs + "/" + totalSyncsAttempted + " nodes)";
	        case BOOTUP_SYNC_PARTIAL:
	            return "Partial (" + successfulSyncs + "/" + totalSyncsAttempted + " nodes)";
	        default:
	            return "Unknown state";
	    }
	}

	/**
	 * Operation codes carried in the "operation" field of every change and command; the table
	 * handlers below give SQL_IMPORT different treatment, and some accept it without changing
	 * anything.
	 */
	public static class SyncOps {
        public static final int INSERT = 1;
        public static final int UPDATE = 2;
        public static final int DELETE = 3;
        public static final int SQL_IMPORT = 4;
    }

    // ============= MIRROR SCOPES =============

    /**
     * Preload this node's outbound + inbound mirror targets from the properties.
     * <p>
     * GHOSTNET.mirrors_out: entries separated by ';', each "peer_nid:account::account".
     *   Each account is added to the peer's GNODE as a mirror push target.
     *
     * GHOSTNET.mirrors_in (same format):
     *   Each account is added to the peer's GNODE as a mirror pull source.
     *
     * A GNODE is created for any peer not yet known. The two halves are independent.
     */
    public static void preloadMirrorScopes() {
        // --- outbound: mirror pushes this node owns out to a peer ---
        List<String> outEntries = ANNE.getPropertyService().getStringList(Props.GN_MIRRORS_OUT);
        // When the outbound property is null or empty only this half is skipped; the inbound half
        // still runs and setHasMirrorScopes is still called at the end.
        if (outEntries != null && !outEntries.isEmpty()) {
            // split multi-entry values on ';'
            ArrayList<String> flatEntries = new ArrayList<>();
            // One property value may hold several entries separated by ';', so the values are
            // flattened first and blank pieces are dropped, e.g. "11:A;22:B::C" becomes "11:A" and
            // "22:B::C".
            for (String raw : outEntries) {
                String[] pieces = raw.split(";");
                for (String p : pieces) {
                    p = p.trim();
                    if (!p.isEmpty()) flatEntries.add(p);
                }
            }

            for (String entry : flatEntries) {
                // The limit of 2 means only the first colon separates peer from accounts, so
                // "22:B::C" gives "22" and "B::C"; an entry with no colon at all is logged and
                // skipped.
                String[] parts = entry.split(":", 2);
                if (parts.length != 2) {
                    logger.warn("malformed GHOSTNET.mirrors_out entry: {}", entry);
                    continue;
                }
                String peerNidStr = parts[0].trim();
                String accountsStr = parts[1].trim();
                if (peerNidStr.isEmpty() || accountsStr.isEmpty()) {
                    logger.warn("empty peer or accounts in mirrors_out entry: {}", entry);
                    continue;
                }

                // An existing GNODE under the same id text is reused, so mirror targets join any
                // ledger access or adtypes already on that node; a new node is keyed by the text
                // and built from its signed long value.
                GNODE gnode = clusters.get(peerNidStr);
                if (gnode == null) {
                    Long peerNid = anne.utils.Conversions.getSignedLong(peerNidStr);
                    gnode = new GNODE(peerNid);
                    clusters.put(peerNidStr, gnode);
                    logger.info("mirror_out: created new GNODE for peer {}", peerNidStr);
                }

                // "B::C" yields B and C; a doubled separator such as "B::::C" yields an empty
                // middle piece, which the trim-and-skip below drops.
                String[] accounts = accountsStr.split("::");
                for (String acct : accounts) {
                    acct = acct.trim();
                    if (acct.isEmpty()) continue;
                    gnode.addMirrorPushTarget(acct);
                    logger.info("mirror_out: {} will push account {} to peer {}",
                            ANNE.annode_nidlongstr, acct, peerNidStr);
                }
            }
        }

        // --- inbound: mirror pulls this node receives from a peer ---
        List<String> inEntries = ANNE.getPropertyService().getStringList(Props.GN_MIRRORS_IN);
        // Parsed exactly like the outbound half, but each account is registered as a pull source
        // on the peer's GNODE instead of a push target.
        if (inEntries != null && !inEntries.isEmpty()) {
            ArrayList<String> flatEntries = new ArrayList<>();
            for (String raw : inEntries) {
                String[] pieces = raw.split(";");
                for (String p : pieces) {
                    p = p.trim();
                    if (!p.isEmpty()) flatEntries.add(p);
                }
            }

            for (String entry : flatEntries) {
                String[] parts = entry.split(":", 2);
                if (parts.length != 2) {
                    logger.warn("malformed GHOSTNET.mirrors_in entry: {}", entry);
                    continue;
                }
                String peerNidStr = parts[0].trim();
                String accountsStr = parts[1].trim();
                if (peerNidStr.isEmpty() || accountsStr.isEmpty()) {
                    logger.warn("empty peer or accounts in mirrors_in entry: {}", entry);
                    continue;
                }

                GNODE gnode = clusters.get(peerNidStr);
                if (gnode == null) {
                    Long peerNid = anne.utils.Conversions.getSignedLong(peerNidStr);
                    gnode = new GNODE(peerNid);
                    clusters.put(peerNidStr, gnode);
                    logger.info("mirror_in: created new GNODE for peer {}", peerNidStr);
                }

                String[] accounts = accountsStr.split("::");
                for (String acct : accounts) {
                    acct = acct.trim();
                    if (acct.isEmpty()) continue;
                    gnode.addMirrorPullSource(acct);
                    logger.info("mirror_in: {} will receive account {} from peer {}",
                            ANNE.annode_nidlongstr, acct, peerNidStr);
                }
            }
        }

        // Reached whether or not either property produced any entries.
        GHOST_MIRROR.setHasMirrorScopes();
    }
    
    
    /**
     * Bootup sync: sync ghost ledgers and regular tables with all cluster nodes
     */
    public static void bootupSyncGHOSTNET() {
        // If we don't have clusters, no sync needed
        if (!GHOST_CLUSTER.hasGhostClusters()) {
            return;
        }
        // In dev solo mode the method returns before the worker thread is created, so
        // bootupSyncStatus stays at its current value.
        if(ANNE.getPropertyService().getBoolean(Props.DEV_SOLO_MODE)) {
        	logger.info("IN DEV SOLO MODE, NO BOOTUPSYNCGHOSTNET available.");
        	return;
        }
        // Run in separate thread
        new Thread(() -> {
            try {
                // The property is in seconds and is scaled with a long multiplier, so a value of
                // 30 gives a 30,000 ms sleep without int overflow for large settings.
                long ghostnet_cluster_sync_boot_delay = ANNE.getPropertyService().getInt(Props.GHOSTNET_CLUSTER_SYNC_BOOT_DELAY) * 1000L;
                logger.info("sleep thread {} before ghost cluster syncs",ghostnet_cluster_sync_boot_delay);
                Thread.sleep(ghostnet_cluster_sync_boot_delay);
                
                logger.info("Starting GHOSTNET sync (TOR should be ready)...");
                
                // The widget is touched only when a GUI instance exists, and every widget update
                // from this worker thread is posted with invokeLater so Swing runs it on the event
                // dispatch thread.
                if(ANNEGUI.getInstance() != null) {
	                try {
	                    EventQueue.invokeLater(new Runnable() {
	                        @Override
	                        public void run() {
	                            SyncStatusWidget widget = SyncStatusWidget.getInstance();
	                            if(widget == null) return;
	                            widget.showWidget();
	                            widget.startBootSyncAnimation();
	                            widget.updateSyncStatus(BOOTUP_SYNC_IN_PROGRESS, clusters.size(), 0, 0, 0);
	                            widget.addLogEntry("\ud83d\ude80 Bootup sync STARTING...");
	                        }
	                    });
	                } catch(Exception e) {
	                    logger.warn("Failed to show sync widget: {}", e.getMessage(), e);
	                }
                }
                
                // Status becomes IN_PROGRESS only after the delay, so while the thread sleeps
                // isSyncInProgress is false and the status keeps its previous value.
                bootupSyncStatus = BOOTUP_SYNC_IN_PROGRESS;
                bootupSyncStartTime = Peers.timeService.getMillisElaspsedSinceEpoch();
                successfulSyncs = 0;
                totalSyncsAttempted = 0; // ledgers + tables per eligible node
                // Example: two nodes with ledger access, of which one also has tables, plus one
                // node with only tables, give totalSyncsAttempted = 2 + 2 = 4; nodes without an id
                // string add nothing.
                for (GNODE g : clusters.values()) {
                    if (g == null || g.nidlongstr == null) continue;
                    if (g.ghost_ledger_sync_access_for != null && !g.ghost_ledger_sync_access_for.isEmpty()) totalSyncsAttempted++;
                    if (_getTablesByTypes(g.adtypes).length > 0) totalSyncsAttempted++;
                }
                
                try {
                    // Step 1: Ghost Ledger Sync
                    if(ANNEGUI.getInstance() != null) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                SyncStatusWidget widget = SyncStatusWidget.getInstance();
                                if(widget != null) {
                                    widget.addLogEntry("\ud83d\udcd2 Syncing ghost ledgers with " + clusters.size() + " nodes...");
                                  }
                            }
                        });
                       }
                    
                    // Ledger sync runs to completion on this thread before table sync starts; each
                    // step returns the number of nodes that answered with status "success".
                    final int ledgerSuccess = GHOST_CLUSTER.syncGhostLedgersForAllNodesAndReturnCount_outbound();
                   
                    if(ANNEGUI.getInstance() != null) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                SyncStatusWidget widget = SyncStatusWidget.getInstance();
                                if(widget != null) {
                                    widget.addLogEntry("\ud83d\udcd2 Ledger sync complete: " + ledgerSuccess + "/" + clusters.size() + " nodes");
                                }
                            }
                        });
                    }
                    
                    // Step 2: Regular Tables Sync
                
                    if(ANNEGUI.getInstance() != null) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            SyncStatusWidget widget = SyncStatusWidget.getInstance();
                            if(widget == null) return;
                            widget.addLogEntry("\ud83d\udcca Syncing regular tables with " + clusters.size() + " nodes...");
                            }
                        });
                    }
                    
                    final int tableSuccess = GHOST_CLUSTER.syncRegularTablesForAllNodesAndReturnCount_outbound();
                    
                    if(ANNEGUI.getInstance() != null) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            SyncStatusWidget widget = SyncStatusWidget.getInstance();
                            if(widget == null) return;
                            widget.addLogEntry("\ud83d\udcca Table sync complete: " + tableSuccess + "/" + clusters.size() + " nodes");
                        }
                    });
                    }
                    
                    // Determine overall sync status
                    successfulSyncs = ledgerSuccess + tableSuccess;
                    bootupSyncEndTime = Peers.timeService.getMillisElaspsedSinceEpoch();
                    long duration = bootupSyncEndTime - bootupSyncStartTime;
                    
                    // Example: 4 attempted and 4 succeeded gives COMPLETE, 1 succeeded gives
                    // PARTIAL, 0 gives FAILED. When no node was eligible the check is 0 >= 0, so
                    // the result is COMPLETE.
                    if (successfulSyncs >= totalSyncsAttempted) {
                        bootupSyncStatus = BOOTUP_SYNC_COMPLETE;
                        logger.info("\u2713 Bootup sync COMPLETE. All {} nodes synced. Duration: {}ms", 
                            clusters.size(), duration);
                    } else if (successfulSyncs > 0) {
                        bootupSyncStatus = BOOTUP_SYNC_PARTIAL;
                        logger.warn("\u26a0 Bootup sync PARTIAL. {}/{} syncs succeeded. Duration: {}ms", 
                            successfulSyncs, totalSyncsAttempted, duration);
                    } else {
                        bootupSyncStatus = BOOTUP_SYNC_FAILED;
                        logger.error("\u2717 Bootup sync FAILED. 0/{} syncs succeeded. Duration: {}ms", 
                            totalSyncsAttempted, duration);
                    }
                    if(ANNEGUI.getInstance() != null) {
                    // The anonymous Runnable can only capture effectively final locals, and
                    // copying the values now fixes what the widget shows even if the static fields
                    // change before the event thread runs.
                    final int finalStatus = bootupSyncStatus;
                    final int finalSuccess = successfulSyncs;
                    final int finalNodes = clusters.size();
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            SyncStatusWidget widget = SyncStatusWidget.getInstance();
                            if(widget == null) return;
                            widget.updateSyncStatus(finalStatus, finalNodes, finalSuccess, 0, 0);
                            
                            if(finalStatus == BOOTUP_SYNC_COMPLETE) {
                                widget.addLogEntry("\u2705 Bootup sync COMPLETE! All nodes synced.");
                            } else if(finalStatus == BOOTUP_SYNC_FAILED) {
                                widget.addLogEntry("\u274c Bootup sync FAILED. Check logs.");
                            } else if(finalStatus == BOOTUP_SYNC_PARTIAL) {
                                widget.addLogEntry("\u26a0\ufe0f Bootup sync PARTIAL. Some nodes failed.");
                            }
                        }
                    });
                     }
                    
                } catch(Exception e) {
                    // Any exception from either step lands here and sets FAILED; successfulSyncs
                    // and the end time keep whatever values they had when the exception was
                    // thrown.
                    bootupSyncStatus = BOOTUP_SYNC_FAILED;
                    logger.error("Bootup sync failed: " + e.getMessage(), e);
                    if(ANNEGUI.getInstance() != null) {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            SyncStatusWidget widget = SyncStatusWidget.getInstance();
                            widget.updateSyncStatus(BOOTUP_SYNC_FAILED, clusters.size(), 0, 0, 0);
                            widget.addLogEntry("\u274c Bootup sync failed: " + e.getMessage());
                        }
                    });
                     }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread then ends without touching
                // bootupSyncStatus.
                Thread.currentThread().interrupt();
            }
        }).start();
    }
    
    /**
     * Pulls ghost ledger records from every node that has ledger sync access and applies them
     * through __processBootupLedgerSync_response. Each node is asked in turn on the calling
     * thread, and the method returns the number of nodes whose response had status "success". The
     * widget is used without a null check here.
     */
    public static int syncGhostLedgersForAllNodesAndReturnCount_outbound() {
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
        widget.addLogEntry("\ud83d\udcd2 syncGhostLedgersForAllNodesAndReturnCount_outbound() CALLED");
     
        // successCount counts nodes, ledgerRecords counts changes across all nodes, and both feed
        // the widget after each node.
        int successCount = 0;
        int totalNodes = 0;
        int ledgerRecords = 0;
        
        // Count nodes that have ledger sync access
        for (HashMap.Entry<String, GNODE> entry : clusters.entrySet()) {
            GNODE gnode = entry.getValue();
            if (gnode.ghost_ledger_sync_access_for != null && !gnode.ghost_ledger_sync_access_for.isEmpty()) {
                totalNodes++;
            }
        }
        
        widget.updateLedgerSyncStatus(bootupSyncStatus, totalNodes, successCount, 0);
        
        // Try to sync with each node that has ledger sync access
        widget.addLogEntry("\ud83d\udcd2 Starting ledger sync for " + totalNodes + " nodes");
        int processedNodes = 0;
        
        for (HashMap.Entry<String, GNODE> entry : clusters.entrySet()) {
            GNODE gnode = entry.getValue();
            String nodeNid = gnode.nidlongstr;
            
            if(nodeNid == null) {
            	logger.warn("(syncGhostLedgersForAllNodesAndReturnCount_outbound) !!!skipping, nodeNid not set!!");
            	continue;
            }
            
            // Skip if we don't have ledger sync access to this node's ledger
            if (gnode.ghost_ledger_sync_access_for == null || gnode.ghost_ledger_sync_access_for.isEmpty()) {
                logger.info("skipping gnode {} has no ledger sync access for any ledgers ",nodeNid);
                continue;
            }
            
            processedNodes++;
            // Without a node name the first 12 characters of the id are shown, e.g.
            // "12345678901234567" shows as "123456789012".
            String nodeName = gnode.getNodeName() != null ? gnode.getNodeName() : nodeNid.substring(0, Math.min(12, nodeNid.length()));
            widget.addLogEntry("\ud83d\udcd2 Attempting ledger sync with " + nodeName + " (" + processedNodes + "/" + totalNodes + ")...");
            widget.updateLedgerSyncStatus(bootupSyncStatus, totalNodes, successCount, ledgerRecords);
            
            try {
                // Build sync request for ghost_ledger table
                JsonObject ledgerRequest = GHOST_CLUSTER.__buildBootupLedgerSyncRequest_outbound(gnode.ghost_ledger_sync_access_for);
               
                // If no peer can be obtained the node is skipped silently and is counted neither
                // as a success nor as a failure.
                PeerImpl pi = Helpers.getOrCreateTempPeer(gnode.nidlongstr);
                if(pi==null) continue;
                
                // Send sync request to node
                JsonObject ledgerResponse = Ecoms.proxyNewEcom(pi, "CLUSTER_SYNC_BOOTUP_LEDGER", ledgerRequest);
                
                if(ledgerResponse != null) {
                	System.out.println("received response to our ledger sync request");
                }
                
                // Only a response whose "status" is exactly "success" is applied; a null response
                // or any other status takes the failure branch below.
                if (ledgerResponse != null && ledgerResponse.has("status") && 
                    ledgerResponse.get("status").getAsString().equals("success")) {
                	
                    // Process the sync response
                    GHOST_CLUSTER.__processBootupLedgerSync_response(gnode, ledgerResponse);
                    successCount++;
                    logger.info("\u2713 Ledger sync successful with node: {}", nodeNid);
                    widget.addLogEntry("\u2705 Ledger sync SUCCESS with " + nodeName + " (" + processedNodes + "/" + totalNodes + ")");
               
                    // Count changes for widget display
                    if (ledgerResponse.has("changes")) {
                        // The changes are counted here only for the widget; applying them already
                        // happened in __processBootupLedgerSync_response, which walks the same
                        // array.
                        JsonArray changes = ledgerResponse.get("changes").getAsJsonArray();
                        int changeCount = changes.size();
                        ledgerRecords += changeCount;
                        
                        // Count by operation type
                        int inserts = 0, updates = 0, deletes = 0;
                        for( JsonElement element : changes ) {
                            JsonObject change = element.getAsJsonObject();
                            // Codes other than INSERT, UPDATE and DELETE, such as SQL_IMPORT, fall
                            // through the switch and show up in none of the three counts.
                            int operation = change.get("operation").getAsInt();
                            switch(operation) {
                                case SyncOps.INSERT: inserts++; break;
                                case SyncOps.UPDATE: updates++; break;
                                case SyncOps.DELETE: deletes++; break;
                            }
                        }
                        
                        // Log the operations for this node
                        if( inserts > 0 ) widget.logLedgerSync("INSERT", inserts);
                        if( updates > 0 ) widget.logLedgerSync("UPDATE", updates);
                        if( deletes > 0 ) widget.logLedgerSync("DELETE", deletes);
                        widget.addLedgerRecords(changeCount);
                        widget.addLogEntry("\ud83d\udcd2 Node " + nodeName + " ledger changes: " + changeCount);
                    } else {
                    	// A success response without a "changes" array still counts toward
                    	// successCount and bumps the widget's ledger counter once.
                    	widget.incrementLedgerSync();
                    	widget.addLogEntry("\ud83d\udcd2 Node " + nodeName + " ledger sync: 0 changes");
                    	logger.warn("Node " + nodeNid + " ledger sync: 0 changes");
                    }
                } else {
                    // The failing status text becomes the error shown; with no response the text
                    // is "No response".
                    String error = (ledgerResponse != null)?ledgerResponse.get("status").getAsString():"No response";
                    logger.warn("\u2717 Ledger sync failed for node: {}", nodeNid);
                    widget.addLogEntry("\u274c Ledger sync FAILED with " + nodeName + ": " + error);
                    // Gson serialises a null response as "null", so the log entry is written in
                    // both failure cases.
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    String prettyJson = gson.toJson(ledgerResponse);
                    logger.info("Full ledgerResponse:\n{}", prettyJson);
                }
                
                // Update widget after each node
                widget.updateLedgerSyncStatus(bootupSyncStatus, totalNodes, successCount, ledgerRecords);
                
            } catch (Exception e) {
                // An exception for one node is logged and the loop moves on; that node adds
                // nothing to successCount.
                logger.error("\u2717 Ledger sync exception for node {}: {}", nodeNid, e.getMessage());
                widget.addLogEntry("\u274c Ledger sync EXCEPTION with " + nodeName + ": " + e.getMessage());
            }
        }
        
        // Update widget one final time
        widget.addLogEntry("\u2705 Ledger sync complete: " + successCount + "/" + totalNodes + " nodes synced, " + ledgerRecords + " records");
        return successCount;
    }

    /**
     * Build sync request for ghost_ledger table
     * Gets last sync state and builds request payload
     */
    private static JsonObject __buildBootupLedgerSyncRequest_outbound(ArrayList<String> ghost_ledger_sync_access_for_nids) {
        // The ecomtype in the body matches the ecom name passed to proxyNewEcom by the caller.
        JsonObject syncRequest = new JsonObject();
        syncRequest.addProperty("ecomtype", "CLUSTER_SYNC_BOOTUP_LEDGER");
        syncRequest.addProperty("node_nid", ANNE.annode_nidlongstr);
        syncRequest.addProperty("sync_timestamp", Peers.timeService.getMillisElaspsedSinceEpoch());
        
        // Tell the remote node which NIDs we need ledger info for
        JsonArray nidsArray = new JsonArray();
        // The GNODE's ledger access list is sent as "nids_we_need"; the responder returns only
        // records whose from or to nid appears in it.
        for (String nid : ghost_ledger_sync_access_for_nids) {
            nidsArray.add(nid);
        }
        syncRequest.add("nids_we_need", nidsArray);
        
        // Also tell them our last sync timestamp for ghost_ledger
        try {
            // The timestamp is looked up by table name only. If the lookup throws, 0 is sent, and
            // the responder's buffer subtraction then clamps to 0 and sends every matching record
            // it has.
            long lastSyncTimestamp = ANNE.getGhostM().getLastSyncTimestampForTable(GHOST_LEDGER_TBL);
            SyncStatusWidget widget = SyncStatusWidget.getInstance();
            widget.setOurLastTableSyncTS(GHOST_LEDGER_TBL,lastSyncTimestamp);//let widget display this local info
            syncRequest.addProperty("last_sync_timestamp", lastSyncTimestamp);
        } catch (SQLException e) {
            logger.error("Failed to get sync state for ghost_ledger", e);
            syncRequest.addProperty("last_sync_timestamp", 0);
        }
        
        return syncRequest;
    }
    
    /**
     * Process the ledger sync response and apply changes to local ghost_ledger table
     * @param gnode 
     */
    private static void __processBootupLedgerSync_response(GNODE gnode, JsonObject response) {
    	SyncStatusWidget widget = SyncStatusWidget.getInstance();
        if (response.get("status") != null && 
            response.get("status").getAsString().equals("success")) {
            
            try {
                // A missing "changes" array throws here and is caught below, before any sync stats
                // are recorded.
                JsonArray changes = response.get("changes").getAsJsonArray();
                long newSyncTimestamp = 0;
                
                gnode.recordTableSync(true, changes.size(), null);
                // Changes are applied in array order. The highest sync_timestamp seen is kept,
                // e.g. 500, 900, 700 leave newSyncTimestamp at 900.
                for (int i = 0; i < changes.size(); i++) {
                    JsonObject change = changes.get(i).getAsJsonObject();
                    int operation = change.get("operation").getAsInt();
                    JsonObject payload = change.get("payload").getAsJsonObject();
                    
                    switch (operation) {
                        case SyncOps.INSERT:
                        	ANNE.getGhostM().insertGhostTx_byJO_cluster_sync(payload);
                            break;
                        case SyncOps.UPDATE:
                        	ANNE.getGhostM().updateGhostTx_byJO_cluster_sync(payload);
                        	break;
                        case SyncOps.DELETE:
                        	ANNE.getGhostM().deleteGhostTx_byJO(payload);
                        	break;
                        case SyncOps.SQL_IMPORT:
                            logger.info("SQL_IMPORT for ghost_ledger not implemented yet");
                            break;
                        default:
                            logger.warn("Unknown operation for ghost_ledger sync: " + operation);
                    }
                    
                    // Track highest sync timestamp
                    long syncTimestamp = change.get("sync_timestamp").getAsLong();
                    if (syncTimestamp > newSyncTimestamp) {
                        newSyncTimestamp = syncTimestamp;
                    }
                }
                gnode.recordLedgerSync(true, changes.size(), null);
                widget.addLogEntry("\u2705 response " + changes.size() + " ledger records received from " + gnode.getNodeName());
                // Update our sync state for ghost_ledger
                if (newSyncTimestamp > 0) {
                    // Skipped when no change carried a positive timestamp, so an empty response
                    // leaves the stored sync state where it was.
                    ANNE.getGhostM().updateSyncState(gnode.nidlongstr, GHOST_LEDGER_TBL, newSyncTimestamp);
                }
                
                logger.info("Ledger cluster sync complete. Applied " + changes.size() + " ghost ledger records.");
                
            } catch (Exception e) {
                // An exception partway through leaves the earlier changes applied but does not
                // advance the stored timestamp, so the next request asks for them again.
                logger.error("Failed to process ledger sync response: " + e.getMessage());
            }
            
        } else {
        	String emsg = null;
        	if(response.get("message") != null) { 
        	 emsg = response.get("message").getAsString();
        	}else{
        	 emsg = "(unknown) sync error";
        	}
            logger.warn("Ledger sync response error: " + 
                (response.has("message") ? response.get("message").getAsString() : "unknown"));
            
            gnode.recordLedgerSync(false, 0, emsg);
            widget.addLogEntry("sync error with " + gnode.getNodeName());
        }
    }

    /**
     * Sync regular cluster tables with every node that has tables for its adtypes
     */
    public static int syncRegularTablesForAllNodesAndReturnCount_outbound() {
    	SyncStatusWidget widget = SyncStatusWidget.getInstance();
        int successCount = 0;
        int totalNodes = 0;
        int tableRecords = 0;
        
        // Count nodes we might sync with (simplified count)
        for (HashMap.Entry<String, GNODE> entry : clusters.entrySet()) {
            GNODE gnode = entry.getValue();
            // Count nodes that have any tables for their adtypes
            String[] tables = _getTablesByTypes(gnode.adtypes);
            if(tables.length > 0) {totalNodes++;}
        }
        
        widget.updateTableSyncStatus(bootupSyncStatus, totalNodes, successCount, tableRecords);
        
        // Try to sync with each node
        int processedNodes = 0;
        for (HashMap.Entry<String, GNODE> entry : clusters.entrySet()) {
            GNODE gnode = entry.getValue();
            if(gnode==null) {
            	logger.warn("how is this even possible?");
            	continue;
            }
            
            String nodeNid = gnode.nidlongstr;
            if(nodeNid == null) {
            	logger.warn("no nodeNid to sync with in gnode ");
            	continue;
            }
            
            if(gnode.adtypes != null) {
             System.out.println(gnode.adtypes.toString());
            }else{
            	System.out.println("no adtypes for gnode " + gnode.getNodeName());
            }
            
            
            // The table list depends on preLoadADTableMaps having filled tables_by_adtype; before
            // that every node reports no tables and is skipped.
            String[] tableList = GHOST_CLUSTER._getTablesByTypes(gnode.adtypes);
            if(tableList.length == 0) {
            	logger.info("no tables list to sync for with node " + nodeNid);
            	continue;
            }
            
            processedNodes++;
            try {          
                // Build sync request
                JsonObject tableRequest = GHOST_CLUSTER.__buildBootupSyncRegularTablesRequest_outbound(tableList);
                // As in the ledger pass, a node without an obtainable peer is skipped and counted
                // neither way.
                PeerImpl pi = Helpers.getOrCreateTempPeer(gnode.nid);
                if(pi==null) continue;
                // Send sync request
                JsonObject tableResponse = Ecoms.proxyNewEcom(pi, "CLUSTER_SYNC_BOOTUP", tableRequest);
                
                // Success requires the literal status "success"; anything else, including a null
                // response, is logged in full below.
                if (tableResponse != null && tableResponse.has("status") && 
                    tableResponse.get("status").getAsString().equals("success")) {
	                   
                    // Process the table sync response
                    GHOST_CLUSTER.__processBootupSync_response(gnode,tableResponse);
                    successCount++;
                    logger.info("\u2713 regular Table sync successful with node: {} processed nodes {}", nodeNid, processedNodes);
                    
                    // Count changes
                    if (tableResponse.has("changes")) {
                        JsonArray changes = tableResponse.get("changes").getAsJsonArray();
                        tableRecords += changes.size();
                        gnode.recordTableSync(true, changes.size(), null);
                    }
                } else {
                	 // The same pretty-printed dump is produced as in the ledger path, including
                	 // "null" when nothing came back.
                	 logger.warn("\u2717 (no response back) regular Table sync failed for node: {}", nodeNid);
                     Gson gson = new GsonBuilder().setPrettyPrinting().create();
                     String prettyJson = gson.toJson(tableResponse);
                     logger.info("Full ledgerResponse:\n{}", prettyJson);
                }
                
                widget.updateTableSyncStatus(bootupSyncStatus, totalNodes, successCount, tableRecords);
                
            } catch (Exception e) {
            	logger.error("\u2717 (error) regular Table sync exception for node {}: {}", nodeNid, e.getMessage());
            }
        }
        
        return successCount;
    }
    
    private static JsonObject __buildBootupSyncRegularTablesRequest_outbound(String[] tableList) {
        // Each table in the request carries this node's last sync timestamp, so the responder can
        // send only what changed since then.
        JsonObject syncRequest = new JsonObject();
        syncRequest.addProperty("ecomtype", "CLUSTER_SYNC_BOOTUP");
        syncRequest.addProperty("node_nid", ANNE.annode_nidlongstr);
        syncRequest.addProperty("sync_timestamp", Peers.timeService.getMillisElaspsedSinceEpoch());
        
        // For each table, get last sync timestamp
        JsonArray tables = new JsonArray();
        // A table whose timestamp lookup throws is left out of "tables", so the responder sends
        // nothing for it in this round.
        for (String table : tableList) {
            try {
                long lastSyncTimestamp = ANNE.getGhostM().getLastSyncTimestampForTable(table);
                JsonObject tableState = new JsonObject();
                SyncStatusWidget widget = SyncStatusWidget.getInstance();
                widget.setOurLastTableSyncTS(table,lastSyncTimestamp); // let widget display our version of info
                tableState.addProperty("table_name", table);
                tableState.addProperty("last_sync_timestamp", lastSyncTimestamp);
                tables.add(tableState);
            } catch (SQLException e) {
                logger.error("Failed to get sync state for table: " + table, e);
            }
        }
        
        syncRequest.add("tables", tables);
        return syncRequest;
    }
    
    /**
     * Process the table sync response and apply changes to the local tables
     */
    private static void __processBootupSync_response(GNODE gnode, JsonObject response) {
    	SyncStatusWidget widget = SyncStatusWidget.getInstance();
        if (response.get("status") != null && 
            response.get("status").getAsString().equals("success")) {
            
            try {
                // A missing "changes" array throws and is caught below, leaving sync state
                // untouched.
                JsonArray changes = response.get("changes").getAsJsonArray();
                Map<String, Long> newSyncTimestamps = new HashMap<>();
                
                // Every change is dispatched by table through __processClusterCommand, and its
                // boolean result is not checked here, so a change that failed to apply still
                // advances that table's timestamp.
                for (int i = 0; i < changes.size(); i++) {
                    JsonObject change = changes.get(i).getAsJsonObject();
                    String table = change.get("table_name").getAsString();
                    
                    if(table.equals("adfswapmidmanne")) {
                    	logger.info("windows should be processing adfswapmidmanne");
                    }
                	
                    int operation = change.get("operation").getAsInt();
                    JsonObject payload = change.get("payload").getAsJsonObject();
                    
                    __processClusterCommand(table, operation, payload);
                    
                    // Track highest sync timestamp per table
                    long syncTimestamp = change.get("sync_timestamp").getAsLong();
                    // The highest timestamp is tracked per table; adffastoffer at 300 and 500 plus
                    // adfswapmidmanne at 400 gives {adffastoffer=500, adfswapmidmanne=400}.
                    if (!newSyncTimestamps.containsKey(table) || 
                            syncTimestamp > newSyncTimestamps.get(table)) {
                            newSyncTimestamps.put(table, syncTimestamp);
                    }
                }
                
                gnode.recordTableSync(true, changes.size(), null);
                widget.addLogEntry("\u2705 response " + changes.size() + " table records received from " + gnode.getNodeName());
                
                // Update sync state for each table
                for (HashMap.Entry<String, Long> entry : newSyncTimestamps.entrySet()) {
                    // State is stored per sending node and per table, so one peer's progress does
                    // not move another's.
                    ANNE.getGhostM().updateSyncState(gnode.nidlongstr, entry.getKey(), entry.getValue());
                }
                
                logger.info("Cluster sync complete. Applied " + changes.size() + " changes.");
                
            } catch (Exception e) {
                logger.error("Failed to process sync response: " + e.getMessage());
            }
            
        } else {
        	String emsg = null;
        	if(response.get("message") != null) { 
        	 emsg = response.get("message").getAsString();
        	}else{
        	 emsg = "(unknown) sync error";
        	}
            logger.warn("table sync response error: " + 
                (response.has("message") ? response.get("message").getAsString() : "unknown"));
            
            gnode.recordTableSync(false, 0, emsg);
            widget.addLogEntry("table sync error with " + gnode.getNodeName());
        }
    }

    // ============= INBOUND SYNC HANDLERS =============
    
    /**
     * Handle inbound sync request from another node
     */
    public static JsonObject handleBootupSyncRequest_inbound(GNODE requestingGnode, JsonObject request) {
        // Answers a CLUSTER_SYNC_BOOTUP request. For each requested table it reads local sync
        // records since the buffered timestamp, keeps the latest operation per record id, attaches
        // the current row, and returns these as "changes". Any exception turns the whole reply
        // into status "error" with the exception message.
        JsonObject response = new JsonObject();
        JsonArray changes = new JsonArray();
        
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
        try {
            String nodeName = requestingGnode.nidlongstr;
            widget.addLogEntry("\ud83d\udce5 Inbound sync request from: " + nodeName);
           
            // RESET received counter for fresh stats
            requestingGnode.resetTableSync();
            
            // A request without "tables" throws here and is answered with status "error".
            JsonArray tables = request.get("tables").getAsJsonArray();
            int totalRecords = 0;
            int actualRecordsSent = 0;
          
            for (int i = 0; i < tables.size(); i++) {
                JsonObject tableState = tables.get(i).getAsJsonObject();
                String tableName = tableState.get("table_name").getAsString();
                // Example: a requester timestamp of 1,000,000,000,000 becomes 999,913,600,000
                // after the 24-hour buffer. The query then starts 10,000 ms earlier still, at
                // 999,913,590,000; a value that would drop below zero is clamped to 0 before that
                // further subtraction.
                long lastSyncTimestamp = tableState.get("last_sync_timestamp").getAsLong()-GHOST_CLUSTER.buffer_ms;
                if(lastSyncTimestamp < 0) {lastSyncTimestamp =0;}
                
                requestingGnode.setTheirLastTableSyncTimestamp(tableName, lastSyncTimestamp);
                widget.addLogEntry("\ud83d\udcca Table " + tableName + " last sync TS: " + lastSyncTimestamp);
                
                // Get records from ghost_sync table since last sync
                JsonArray records = ANNE.getGhostM().getSyncRecordsSinceTimestamp(tableName, lastSyncTimestamp-10000L);
                // totalRecords counts raw sync records found, before de-duplication, and is
                // reported back as total_records_found.
                totalRecords += records.size();
                
                // Group by record_id and take only the latest operation for each
                Map<Long, JsonObject> latestOps = new HashMap<>();
                // Only the newest operation per record id survives, e.g. record 7 with INSERT at
                // 100 and UPDATE at 200 yields one UPDATE at 200; records with equal timestamps
                // keep whichever came first.
                for (int j = 0; j < records.size(); j++) {
                    JsonObject record = records.get(j).getAsJsonObject();
                    long recordId = record.get("record_id").getAsLong();
                    long syncTimestamp = record.get("sync_timestamp").getAsLong();
                    int operation = record.get("operation").getAsInt();
                    
                    JsonObject existing = latestOps.get(recordId);
                    if (existing == null || syncTimestamp > existing.get("sync_timestamp").getAsLong()) {
                        JsonObject latest = new JsonObject();
                        latest.addProperty("record_id", recordId);
                        latest.addProperty("sync_timestamp", syncTimestamp);
                        latest.addProperty("operation", operation);
                        latestOps.put(recordId, latest);
                    }
                }
                
                // Get actual data for each latest operation
                for (HashMap.Entry<Long, JsonObject> entry : latestOps.entrySet()) {
                    long recordId = entry.getKey();
                    JsonObject latestOp = entry.getValue();
                    int operation = latestOp.get("operation").getAsInt();
                    long syncTimestamp = latestOp.get("sync_timestamp").getAsLong();
                    
                    // Retrieve actual data from respective table
                    JsonObject payload = getRecordData(tableName, recordId);
                    // Only adffastoffer and adfswapmidmanne rows can be fetched by getRecordData;
                    // other tables, and rows that no longer exist, give null and are skipped, so
                    // records_sent can be below total_records_found.
                    if (payload != null) {
                        JsonObject change = new JsonObject();
                        change.addProperty("table_name", tableName);
                        change.addProperty("sync_timestamp", syncTimestamp);
                        change.addProperty("operation", operation);
                        change.add("payload", payload);
                        changes.add(change);
                        actualRecordsSent++;
                    } else {
                        // Record might have been deleted or not exist
                        logger.warn("Could not get record data for table: {}, recordId: {}", tableName, recordId);
                    }
                }
            }
            
            // Update stats with what we actually sent
            requestingGnode.recordTableSync(true, actualRecordsSent, null);
            // The log entry compares rows actually sent with raw sync records found, e.g. "3 of 5"
            // when two ids were duplicates or could not be read.
            widget.addLogEntry("\u2705 Responded to " + nodeName + " with " + actualRecordsSent + " of " + totalRecords + " records");
            widget.refreshNodeList(); // Update UI
            
            // records_sent and total_records_found go back to the requester; the bootup caller
            // reads only status and changes.
            response.addProperty("status", "success");
            response.add("changes", changes);
            response.addProperty("responded_at", Peers.timeService.getMillisElaspsedSinceEpoch());
            response.addProperty("records_sent", actualRecordsSent);
            response.addProperty("total_records_found", totalRecords);
            
        } catch (Exception e) {
            // Record failed table sync
            requestingGnode.recordTableSync(false, 0, e.getMessage());
            widget.addLogEntry("\u274c Error responding to sync request: " + e.getMessage());
            widget.refreshNodeList();
            
            // The caller treats any status other than "success" as a failed node.
            response.addProperty("status", "error");
            response.addProperty("message", e.getMessage());
            logger.error("Error handling sync request: " + e.getMessage());
        }
        
        return response;
    }

    /**
     * Handle inbound ledger sync request from another node
     */
    public static JsonObject handleBootupLedgerSyncRequest_inbound(GNODE requestingGnode, JsonObject request) {
        // Answers a CLUSTER_SYNC_BOOTUP_LEDGER request. It reads ghost_ledger sync records since
        // the buffered timestamp and loads each transaction. It returns only the transactions
        // whose from or to nid is one the requester listed in "nids_we_need".
        JsonObject response = new JsonObject();
        JsonArray changes = new JsonArray();
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
       
        String nodeName = requestingGnode.getNodeName();
        widget.addLogEntry("\ud83d\udce5 Inbound ledger sync request from: " + nodeName);
        
        // RESET received counter for fresh stats
        requestingGnode.resetLedgerSync();
        
        int totalRecordsSent = 0;
        
        try {
            // Ledger NIDs the requesting node asks for
            JsonArray nidsArray = request.get("nids_we_need").getAsJsonArray();
            // Missing "nids_we_need" or "last_sync_timestamp" makes the get calls throw, which is
            // caught below and answered with status "error".
            ArrayList<String> nidsTHEY_NEED = new ArrayList<>();
            for (int i = 0; i < nidsArray.size(); i++) {
                nidsTHEY_NEED.add(nidsArray.get(i).getAsString());
            }
            // Same 24-hour buffer as the table handler, e.g. 1,000,000,000,000 becomes
            // 999,913,600,000; unlike the table handler no extra 10 seconds are subtracted.
            long lastSyncTimestamp = request.get("last_sync_timestamp").getAsLong()-GHOST_CLUSTER.buffer_ms;
            
            requestingGnode.setTheirLastTableSyncTimestamp(GHOST_LEDGER_TBL, lastSyncTimestamp);
            widget.addLogEntry("\ud83d\udcd2 " + nodeName + " last sync TS: " + lastSyncTimestamp);
            
            if(lastSyncTimestamp < 0) {lastSyncTimestamp =0;}
            // If records were null, size() would throw in the loop below and the reply would
            // become an error; the null check only guards the count used for logging.
            JsonArray records = ANNE.getGhostM().getSyncRecordsSinceTimestamp(GHOST_LEDGER_TBL, lastSyncTimestamp);
            int record_cnt = 0;
            if (records != null) {
            	record_cnt = records.size();
            }
            logger.info("handleBootupLedgerSyncRequest last sync ts {}, records from this node to send back {}",lastSyncTimestamp,record_cnt);	
            widget.addLogEntry("\ud83d\udcd2 Found " + record_cnt + " records for " + nidsTHEY_NEED.size() + " NIDs");
            
            // Send each record (record_id is the ghost_txid) that involves a NID they need
            for (int j = 0; j < records.size(); j++) {
                // There is no de-duplication by record id here, so several sync records for one
                // ghost_txid each produce a change that carries the same current payload.
                JsonObject record = records.get(j).getAsJsonObject();
                long sync_timestamp = record.get("sync_timestamp").getAsLong();
                int operation = record.get("operation").getAsInt();
                long recordId_which_is_ghostxid = record.get("record_id").getAsLong();
                // Get full ghost tx record
                JsonObject payload = ANNE.getGhostM().getGhostTxAsJson(recordId_which_is_ghostxid);
                // A transaction that can no longer be loaded is skipped without a log entry.
                if (payload != null) {
                    // Check if this transaction involves any of the NIDs they need
                    String fromNid = payload.get("from_anne_nid").getAsString();
                    String toNid = payload.get("to_anne_nid").getAsString();
                    
                    boolean involvesNid = false;
                    // Example: with nids_we_need = [A], a transaction from B to A matches on toNid
                    // and is sent, while one from B to C is not.
                    for (String nid : nidsTHEY_NEED) {
                        if (fromNid.equals(nid) || toNid.equals(nid)) {
                            involvesNid = true;
                            break;
                        }
                    }
                    
                    if (involvesNid) {
                        JsonObject change = new JsonObject();
                        change.addProperty("table_name", GHOST_LEDGER_TBL);
                        change.addProperty("sync_timestamp", sync_timestamp);
                        change.addProperty("operation", operation);
                        change.add("payload", payload);
                        changes.add(change);
                        totalRecordsSent++;
                    }
                }
            }
            
            // Record stats - count what we actually sent
            requestingGnode.recordLedgerSync(true, totalRecordsSent, null);
            // totalRecordsSent counts only matched transactions, not all records read.
            widget.addLogEntry("\u2705 inbound " + totalRecordsSent + " ledger records received from " + nodeName);
            
            // The reply carries only status, changes and responded_at; the requester applies the
            // changes and moves its ledger timestamp to the highest one received.
            response.addProperty("status", "success");
            response.add("changes", changes);
            response.addProperty("responded_at", Peers.timeService.getMillisElaspsedSinceEpoch());
            
        } catch (Exception e) {
            // Record failed ledger sync
            requestingGnode.recordLedgerSync(false, 0, e.getMessage());
            widget.addLogEntry("\u274c Error responding to ledger sync request from " + nodeName + ": " + e.getMessage());
            logger.error("Error handling ledger sync request: " + e.getMessage());
            response.addProperty("status", "error");
            response.addProperty("message", e.getMessage());
        }
        widget.refreshNodeList();
        return response;
    }
    
    // Thread pool for async cluster sync
    private static final ExecutorService clusterExecutor = 
        Executors.newFixedThreadPool(5);

    /**
     * Send ghost sync commands to the cluster nodes of an adtype ASYNC (non-blocking)
     */
    public static void sendClusterSyncAsync(String ADTYPE, JsonArray cmds, String skip_this_node_nidlongstr) {
    	// Returns at once after queueing. Up to five sends run in parallel on the fixed pool, and
    	// an exception thrown inside sendClusterSync is logged here, not passed to the caller.
    	logger.info("sending {} ghost sync cmd(s) for ADTYPE {}",cmds.size(),ADTYPE);
    	
    	SyncStatusWidget widget = SyncStatusWidget.getInstance();
        widget.logSync("sending sync to cluster (" + cmds.size() + " commands)");
        
        // The cmds array is shared with the caller, not copied, and is read later on a pool
        // thread.
        clusterExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    sendClusterSync(ADTYPE, cmds, skip_this_node_nidlongstr);
                } catch (Exception e) {
                    logger.error("Failed to send cluster sync: " + e.getMessage());
                    widget.logSync("Failed to send cluster sync: " + e.getMessage());
                }
            }
        });
    }

	/**
	 * Sends live commands to each node in the adtype's cluster except the skipped one. Each node
	 * receives only the commands it passes the ledger access or adtype checks for. A send that
	 * throws is queued for retry with exactly that filtered set.
	 */
	private static void sendClusterSync(String AD_TYPE, JsonArray cmds, String skip_node_longstr) {
		SyncStatusWidget widget = SyncStatusWidget.getInstance();
		if(cmds==null) {
		  widget.addLogEntry("AD_TYPE " + AD_TYPE + " sync cmds was null");
		  return;
		}
		
		// Null when no cluster was configured for this adtype, in which case nothing is sent.
		ArrayList<GNODE> clusterNodes = GHOST_CLUSTER.getClusterNodes(AD_TYPE); 
		if(clusterNodes == null){
		 widget.addLogEntry("clusterNodes is null");
		 return;
	    }
		int nodesAttempted = 0;
        int nodesSucceeded = 0;
		
		for(GNODE gnode : clusterNodes) {
			// Lets the caller leave out one node by its nid string; the comparison is exact string
			// equality against nidlongstr.
			if(skip_node_longstr != null) {
				if(gnode.nidlongstr.equals(skip_node_longstr)) {
					continue;
				}
			}
			
			String nodeName = gnode.getNodeName();
		
			// Declared outside the try so the catch block can queue the same filtered commands for
			// retry.
			JsonArray cmds_filtered = new JsonArray();
			try {
					 JsonObject payload = new JsonObject();
					 
					 // Commands are filtered per node. Ledger commands pass the access check
					 // below, and all other commands need the node to list AD_TYPE among its
					 // adtypes.
					 for(int c=0;c<cmds.size();c++) {
				    	JsonObject cmd = cmds.get(c).getAsJsonObject();
				    	String table = cmd.get("table").getAsString();
				    	
				    	if(table==null) {
				    		widget.addLogEntry("table is null in the cluster cmd, invalid");
				    		continue;
				    	}
				    	
						if(table.equals(GHOST_LEDGER_TBL)) {
							JsonObject cmd_payload = cmd.get("payload").getAsJsonObject();
							String from_anne_nid = cmd_payload.get("from_anne_nid").getAsString();
							String to_anne_nid = cmd_payload.get("to_anne_nid").getAsString();
							
							// Example: a transfer from A to B reaches a node only if that node has
							// ledger access for A or for B; otherwise this command is dropped for
							// that node.
							if(!GHOST_CLUSTER.isValidOutboundLedger(gnode,from_anne_nid, to_anne_nid)) {
							    widget.addLogEntry("\u26d4 Skipping " + nodeName + " - not authorized for ledger sync");
								continue;
							}
	
						}else {
							// A node with null adtypes receives no table commands at all.
							if( gnode.adtypes != null ) {
								// only send if the node serves this adtype
								if( gnode.adtypes.contains(AD_TYPE)) {
								}else{
									continue;
								}
							}else {
								//no adtypes in gnode, invalid
								continue;
							}
						}
						cmds_filtered.add(cmd);
						
				    } //for cmds 
				    
				  // A node left with nothing to send gets no ecom and does not count toward
				  // nodesAttempted.
				  if(cmds_filtered.size() == 0) {
					widget.addLogEntry("\u26d4 No valid commands for " + nodeName);
					  continue;
				  }
					 
				 payload.add("ghost_cmds", cmds_filtered);
				
				 // RECORD: Track attempt
                 nodesAttempted++;
                 
                 logger.info("sending GHOST_CLUSTER_SYNC ecom to: " + gnode.nidlongstr);
                 // A missing peer is counted as attempted but is neither sent nor queued for
                 // retry.
                 PeerImpl pi = Helpers.getOrCreateTempPeer(gnode.nid);
                 if(pi==null) continue;
				
                 widget.addLogEntry("\ud83d\udce4 Sent " + cmds_filtered.size() + " live commands to " + nodeName );
                 // The node's handleClusterSync replies with status, success_count and fail_count,
                 // which are read below.
                 JsonObject joret = Ecoms.proxyNewEcom(pi, "GHOST_CLUSTER_SYNC", payload);
                 // A null reply is logged but not queued; only exceptions put commands on the
                 // retry queue.
                 if(joret == null) {
                   logger.warn("nothing came back from proxyNewEcom");
                   widget.addLogEntry("NOTHING came back");
                   continue;
                 }else{
                     if ( joret.get("status") != null ) {
                         String status = joret.get("status").getAsString();
                         // "partial" counts as a node success just like "success", and
                         // success_count is added to the node's table stats and the widget totals.
                         if (status.equals("success") || status.equals("partial")) {
                             int success_count = joret.get("success_count").getAsInt();
                             widget.addLogEntry("success with " + success_count + " operation(s)");
                             int fail_count    = joret.get("fail_count").getAsInt();
                             if ( fail_count > 0 ) { widget.addLogEntry("fail with " + fail_count + " operation(s)"); }
                             gnode.recordTableSync(true,success_count,null);
                             widget.addTableRecords(success_count);
                             nodesSucceeded++;
                         }
                     }
                 }
                	
			}catch (Exception e) {
			   logger.error("Failed to sync with node: " + gnode.nidlongstr + " - " + e.getMessage());
			   widget.addLogEntry("\u274c Failed to send live commands to " + nodeName + ": " + e.getMessage());
			   // The retry pass resends the same array under this node every 30 seconds, up to
			   // five attempts.
			   GHOST_CLUSTER.queueFailedSyncForNode(gnode, cmds_filtered);
			   gnode.recordTableSync(false, 0, e.getMessage());
			 }
		
			} //for clusterNodes
		
		// The summary is written only when at least one node passed filtering.
		if ( nodesAttempted > 0 ) {
		    widget.addLogEntry("\ud83d\udce4 Live sync sent to " + nodesSucceeded + "/" + nodesAttempted + " nodes");
		    widget.refreshNodeList();
		}
	}
    
    /**
     * Receive ghost sync from a cluster node
     * This is called when another node syncs TO us
     */
    public static JsonElement handleClusterSync(GNODE sendingGnode,JsonObject decrypted) {
        // Extract ghost commands from the request payload
        if (decrypted.get("ghost_cmds") == null) {
            // Answers with an error object before any counters or stats change.
            return JSON.bad("ghost_cmds array required");
        }
        
        JsonArray cmds = decrypted.get("ghost_cmds").getAsJsonArray();
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
        String clusterName = sendingGnode.getNodeName();
        widget.addLogEntry("\ud83d\udce5 Received live sync from " + clusterName + " (" + cmds.size() + " commands)");
        
        // Track what types of operations we're processing
        int inserts = 0, updates = 0, deletes = 0;
        int ledgerCmds = 0, tableCmds = 0;
        
        // This first pass only counts commands by table kind and operation for the widget; nothing
        // is applied yet.
        for( int i = 0; i < cmds.size(); i++ ) {
            JsonObject cmd = cmds.get(i).getAsJsonObject();
            int op = cmd.get("operation").getAsInt();
            String  table = cmd.get("table").getAsString();
            // Track by operation type
            if(table.equals(GHOST_LEDGER_TBL) ){
            	ledgerCmds++;
            }else{
            	tableCmds++;
            }
            
            if ( op == SyncOps.INSERT ) { inserts++; }
            else if ( op == SyncOps.UPDATE ) { updates++; }
            else if ( op == SyncOps.DELETE ) { deletes++; }
        }
        
        // Show summary in sync widget
        if ( ledgerCmds > 0 ) {
            widget.addLogEntry("\ud83d\udcd2 Ledger commands: " + ledgerCmds);
        }
        if ( tableCmds > 0 ) {
            widget.addLogEntry("\ud83d\udcca Table commands: " + tableCmds);
        }
        if ( inserts > 0 ) { widget.logTableSync("INSERT", inserts); }
        if ( updates > 0 ) { widget.logTableSync("UPDATE", updates); }
        if ( deletes > 0 ) { widget.logTableSync("DELETE", deletes); }
        
        JsonArray results = new JsonArray();
        int successCount = 0;
        int failCount = 0;
        
        // Mark node as online when it sends us something
        if ( sendingGnode != null ) {
            // Any delivery from the node marks it online and restarts its received-table counter
            // before the commands are applied.
            sendingGnode.markNodeOnline();
            
            //restart the received counter for the incoming table sync commands
            sendingGnode.resetTableSync();
        }
        
        // Process each ghost command
        for (int i = 0; i < cmds.size(); i++) {
            JsonObject cmd = cmds.get(i).getAsJsonObject();
            JsonObject result = new JsonObject();
            String table = cmd.get("table").getAsString();
            JsonObject payload = cmd.get("payload").getAsJsonObject(); // cmd payload the actual data
            
            // A command that fails its authorization check is skipped with no result entry and is
            // counted neither as success nor as failure.
            if(!table.equals(GHOST_LEDGER_TBL) ) {
            	// Non-ledger tables are accepted only when the sender belongs to a cluster for
            	// some adtype that lists this table in adtype_by_table.
            	Boolean bVALID_REQ = isValidInboundCluster(sendingGnode,table);
                if(!bVALID_REQ) {
                	logger.warn("invalid cluster SYNC attempt");
                	continue; //to the next one after this one not allowed
                }
            }else{
              // Ledger commands are accepted only when the sender has ledger access for the from
              // or the to nid of the transaction.
              String from_anne_nid = payload.get("from_anne_nid").getAsString();
              String to_anne_nid = payload.get("to_anne_nid").getAsString();
              Boolean bVALID_LEDGER_REQ = isValidInboundLedgerCluster(sendingGnode,from_anne_nid, to_anne_nid);
              if(!bVALID_LEDGER_REQ) {
              	logger.warn("invalid ledger cluster SYNC attempt");
              	continue; //to the next one after this one not allowed
              }
            }
            
            int operation = cmd.get("operation").getAsInt(); // INSERT, UPDATE, DELETE, SQL_IMPORT
            
            // index is the command's position in the incoming array, so skipped commands leave
            // gaps in the sequence.
            result.addProperty("index", i);
            result.addProperty("table", table);
            result.addProperty("operation", operation);
            
            try {
                // Process the command based on table and operation
                boolean success = GHOST_CLUSTER.__processClusterCommand(table, operation, payload);
                
                if (success) {
                    result.addProperty("status", "success");
                    successCount++;
                } else {
                    result.addProperty("status", "failed");
                    result.addProperty("error", "Command failed");
                    failCount++;
                }
                
            } catch (Exception e) {
                result.addProperty("status", "failed");
                result.addProperty("error", e.getMessage());
                failCount++;
            }
            
            results.add(result);
        }
        
        // Record table sync stats (if gnode is not null) with what we actually processed
        if ( sendingGnode != null ) {
            // Example: 3 successes and 1 failure are recorded as a successful sync with the note
            // "Partial: 1 failures", while 0 successes and 2 failures are recorded as a failed
            // sync.
            if ( failCount == 0 ) {
                sendingGnode.recordTableSync(true, successCount, null);
                widget.addLogEntry("\u2705 Successfully processed all " + successCount + " live commands from " + clusterName);
            } else if ( successCount > 0 && failCount > 0 ) {
                sendingGnode.recordTableSync(true, successCount, "Partial: " + failCount + " failures");
                widget.addLogEntry("\u26a0\ufe0f Processed " + successCount + "/" + (successCount + failCount) + " live commands from " + clusterName);
            } else {
                sendingGnode.recordTableSync(false, 0, "All " + failCount + " commands failed");
                widget.addLogEntry("\u274c Failed to process live commands from " + clusterName);
            }
            widget.refreshNodeList();
        }
        
        JsonObject response = new JsonObject();
        // The reply is "success" only when nothing failed and "partial" otherwise, including when
        // every applied command failed; sendClusterSync treats both values as a node success.
        response.addProperty("status", failCount == 0 ? "success" : "partial");
        response.addProperty("success_count", successCount);
        response.addProperty("fail_count", failCount);
        
        return response;
    }

    /**
     * Process a single ghost command based on table and operation
     */
    private static boolean __processClusterCommand(String table, int operation, JsonObject payload) {
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
        String opName = (operation == 1) ? "INSERT" : (operation == 2) ? "UPDATE" : "DELETE";
        
        if(table.equals("adfswapmidmanne")) {
        	logger.info("windows should be processing adfswapmidmanne");
        }
        
        boolean success = false;
        try {		
		   // Only three table names have their own handlers. Every other name goes to the script
		   // lookup, and because getBashScriptForTable returns null for every table, those
		   // commands end as an unknown table and return false.
		   switch (table) {
		     case "adffastoffer":
		    	 success = __processADF_CMD(operation,payload);
		         break;
		         
		     case "adfswapmidmanne":
		    	 success = __processMidmanne_CMD(operation,payload);
		         break;
		         
		     case GHOST_LEDGER_TBL:
		    	 success = __processGhostLedger_CMD(operation,payload);
		         break;
		         
		     default:
		         // Bash script lookup for other tables
		         String bashScript = GHOST_CLUSTER.getBashScriptForTable(table);
		         if (bashScript != null) {
		             success = GHOST_CLUSTER.executeBashSync(bashScript, operation, payload);
		         } else {
		             logger.warn("Unknown table in cluster update: " + table);
		           success = false;
		         }
	    	}
	    } catch (Exception e) {
	       // Exceptions from a handler are logged and turned into false, so one bad command does
	       // not stop the caller's loop.
	       logger.error("Error processing command for table {}: emsg:", table, e.getMessage());
	       logger.error(e.toString());
	       success = false;
	    }
        
        // Log to widget
        if ( success ) {
        	widget.logSync("\u2705 Applied " + opName + " on " + table);
        } else {
            widget.addLogEntry("\u274c Failed to apply " + opName + " on " + table);
        }
        
        return success;
    }
    
    /**
     * Applies one adffastoffer command. INSERT succeeds when syncFastOffer returns an id other
     * than -1, UPDATE inserts the row when it is missing locally, and DELETE and SQL_IMPORT return
     * true without changing anything.
     */
    private static boolean __processADF_CMD(int operation, JsonObject payload) {
    	try {
            switch (operation) {
                case SyncOps.INSERT:                   
                    // INSERT uses syncFastOffer
                	logger.info("__processADF_CMD operation INSERT");
                	int fo_id = ANNE.getGhostM().syncFastOffer(payload);
                	return (fo_id != -1);
                    
                case SyncOps.UPDATE:
                	logger.info("__processADF_CMD operation UPDATE");
                	// fo_id must be present in the payload; without it get returns null and
                	// getAsInt throws outside the SQLException catch, which
                	// __processClusterCommand then turns into false.
                	int updateFoId = payload.get("fo_id").getAsInt(); 
                	System.out.println("updateFoId:" + updateFoId);
                	JsonObject existing = ANNE.getGhostM().getFastOfferByFoId(updateFoId);
                    if (existing == null) {
                        // We don't have it - convert to INSERT
                        logger.info("Received UPDATE for fo_id {} but we don't have it - converting to INSERT", updateFoId);
                        int newId = ANNE.getGhostM().syncFastOffer(payload);
                        return (newId != -1);
                    }
                    // Update existing record  
                    ANNE.getGhostM().updateFastOfferByJo(payload);
                    return true;
                    
                // Reported as success so senders count it, though no local row is removed.
                case SyncOps.DELETE:
                    return true;
                    
                case SyncOps.SQL_IMPORT:
                	return true;
                    
                default:
                    return false;
            }
        } catch (SQLException e) {
            logger.error("SQL error processing fast offer command: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Applies one adfswapmidmanne command in the same way: INSERT and the UPDATE-as-insert path
     * succeed when insertMidmanne returns an object, and DELETE and SQL_IMPORT return true without
     * changing anything.
     */
    private static boolean __processMidmanne_CMD(int operation, JsonObject payload) {
    	logger.info("windows should be processing adfswapmidmanne operation {}", operation);
    	try {
            switch (operation) {
                case SyncOps.INSERT:
                	logger.info("inserting midmanne with existing payload from sync");
                	JsonObject mmObj = ANNE.getGhostM().insertMidmanne(payload);
                	return (mmObj!=null);
                    
                case SyncOps.UPDATE:
                	// midmanne_id must be in the payload to look up the local row.
                	int midmanneId = payload.get("midmanne_id").getAsInt();
                	JsonObject existing = ANNE.getGhostM().getMidmanneById(midmanneId);
                    if (existing == null) {
                        // We don't have it - convert to INSERT
                        logger.info("Received UPDATE for midmanne_id {} but we don't have it - converting to INSERT", midmanneId);
                        
                        // Make sure we have required fields before inserting
                        if (!payload.has("midmanne_nid") || payload.get("midmanne_nid").isJsonNull()) {
                            logger.error("Cannot convert UPDATE to INSERT - missing midmanne_nid");
                            return false;
                        }
                        
                        // Reached only when midmanne_nid is present and not JSON null; otherwise
                        // the converted insert is refused with false.
                        JsonObject insertResult = ANNE.getGhostM().insertMidmanne(payload);
                        return (insertResult != null);
                    }
                    // Update existing record
                    return ANNE.getGhostM().updateMidmanneByJo(payload);
                    
                case SyncOps.DELETE:
                	return true;
                    
                case SyncOps.SQL_IMPORT:
                	return true;	
                default:
                    return false;
            }
        } catch (SQLException e) {
            logger.error("SQL error processing midmanne command: " + e.getMessage());
            return false;
        }
    }

    /**
     * Applies one ghost ledger command: INSERT always inserts, and UPDATE inserts instead when the
     * transaction is missing locally. DELETE of an unknown transaction still counts as success,
     * while SQL_IMPORT and unknown codes return false.
     */
    private static boolean __processGhostLedger_CMD(int operation, JsonObject payload) {
        try {	
           switch (operation) {
             case SyncOps.INSERT:
                 // INSERT = new ledger record
                 ANNE.getGhostM().insertGhostTx_byJO_cluster_sync(payload);
                 return true;
                 
             case SyncOps.UPDATE:
            	 // ghost_txid arrives as text and is turned into a signed long before the lookup,
            	 // matching how ids are converted elsewhere in this class.
            	 long ghostTxid = anne.utils.Conversions.getSignedLong(payload.get("ghost_txid").getAsString());
            	 GHOSTDBManager.GhostTransaction existing = ANNE.getGhostM().getGhostTx(ghostTxid);
                 if (existing == null) {
                     // We don't have it - convert to INSERT
                     logger.info("Received UPDATE for ghost_txid {} but we don't have it - converting to INSERT", ghostTxid);
                     ANNE.getGhostM().insertGhostTx_byJO_cluster_sync(payload);
                     return true;
                 }
                 // Update existing record
                 ANNE.getGhostM().updateGhostTx_byJO_cluster_sync(payload);
                 return true;
                     
                 // Missing transactions are acknowledged as success so the sender does not queue a
                 // retry for them.
                 case SyncOps.DELETE:
                	 long deleteId = Conversions.getSignedLong(payload.get("ghost_txid").getAsString());
                     GHOSTDBManager.GhostTransaction toDelete = ANNE.getGhostM().getGhostTx(deleteId);
                     if (toDelete != null) {
                         ANNE.getGhostM().deleteGhostTx_byJO(payload);
                         return true;
                     } else {
                         logger.info("Received DELETE for ghost_txid {} but we don't have it - ignoring", deleteId);
                         return true; // Don't fail on missing record
                     }
                     
                 // Unlike the fast offer and midmanne handlers, SQL_IMPORT on the ledger counts as
                 // a failure.
                 case SyncOps.SQL_IMPORT:
                     logger.info("SQL_IMPORT for ghost_ledger not implemented yet");
                     return false;
                     
                 default:
                     logger.warn("Unknown operation for ghost_ledger sync: " + operation);
                     return false;
                }
              } catch (SQLException e) {
                  logger.error("SQL error processing ghost_ledger command: " + e.getMessage());
                  return false;
              }
          }
    
    /**
     * The record id is narrowed to int for both lookups; any other table name returns null, which
     * the inbound handler logs and skips.
     */
    private static JsonObject getRecordData(String tableName, long recordId) throws SQLException {
        switch (tableName) {
            case "adffastoffer":
                return ANNE.getGhostM().getFastOfferByFoId((int) recordId);
            
            case "adfswapmidmanne":
                return ANNE.getGhostM().getMidmanneById((int) recordId);
            default:
                return null;
        }
    }
    
    // ============= ANNE CLUSTER SYNC =====================
    public static Boolean bDOING_SWAP_CLUSTERS = false; // set when ADF_SWAPS clusters are configured
    /**
     * Keyed by the node id text exactly as written in the properties. Ledger access, mirror scopes
     * and adtype membership all attach to the one GNODE stored under that key.
     */
    public static HashMap<String,GNODE> clusters = new HashMap<>();
	/**
	 * True as soon as any node is loaded, including nodes created only by ledger-access or mirror
	 * configuration.
	 */
	public static Boolean hasGhostClusters() {
		if(clusters.size() > 0 ) {
		  return true;
		}
		return false;
	}
	
	/**
	 * Ledger nids named in GHOST_LEDGER_CLUSTER_NIDS. A ledger is added once for each node given
	 * access to it, so the list can hold duplicates; contains checks are not affected.
	 */
	public static ArrayList<String> accessible_ghost_ledgers = new ArrayList<>();
	/**
	 * Each Long is converted with getUnsignedString before the lookup, and a match on either nid
	 * is enough.
	 */
	public static Boolean isSyncableLedger(Long nid1, Long nid2) {
		if(accessible_ghost_ledgers.contains(anne.utils.Conversions.getUnsignedString(nid1))) return true;
		if(accessible_ghost_ledgers.contains(anne.utils.Conversions.getUnsignedString(nid2))) return true;
		return false;
	}
	
	/**
	 * String form of the same either-nid check, with no conversion, so the text must match the
	 * configured text exactly.
	 */
	public static Boolean isSyncableLedger(String nid1, String nid2) {
		if(accessible_ghost_ledgers.contains(nid1)) return true;
		if(accessible_ghost_ledgers.contains(nid2)) return true;
		return false;
	}
	
	public static Boolean isSyncableLedger(String user_nidlongstr) {
		return accessible_ghost_ledgers.contains(user_nidlongstr);
	}
	
	/**
	 * Adtype to member nodes, filled by addClusterNP; the two table maps below are filled by
	 * preLoadADTableMaps and are inverses of each other.
	 */
	public static HashMap<String, ArrayList<GNODE>> clusters_by_adtype = new HashMap<>();
	public static HashMap<String, ArrayList<String>> tables_by_adtype = new HashMap<>();
	public static HashMap<String, ArrayList<String>> adtype_by_table = new HashMap<>();
	
	/**
	 * Inside this method the local list named clusters hides the static map. Nodes are compared
	 * with Long.equals on their nid, and a missing or empty ADF_SWAPS list returns false.
	 */
	public static Boolean isSwapProvider(Long test_nid) {
		ArrayList<GNODE> clusters = clusters_by_adtype.get(ADF_SWAPS);
		if(clusters == null || clusters.size() == 0) {
			return false;
		}
		
		for(int g=0;g<clusters.size();g++) {
			if(clusters.get(g).nid.equals(test_nid) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the adtype has no cluster; sendClusterSync checks for that.
	 */
	private static ArrayList<GNODE> getClusterNodes(String ADTYPE){
		return clusters_by_adtype.get(ADTYPE);
	}
	
	/**
	 * Accepts when the node has access to the from ledger or the to ledger; a null node is
	 * refused.
	 */
	static Boolean isValidInboundLedgerCluster(GNODE test_gnode,String from_anne_nid, String to_anne_nid) {
		if(test_gnode == null) {
			return false;
		}
		
		if(test_gnode.hasAccessToLedger(from_anne_nid)) {
			return true;
		}else if(test_gnode.hasAccessToLedger(to_anne_nid)) {
			return true;
		}

		
		return false;
	}
	
	/**
	 * Same rule as the inbound check, applied before a ledger command is sent to a node.
	 */
	private static Boolean isValidOutboundLedger(GNODE test_gnode, String from_anne_nid, String to_anne_nid) {
		if(test_gnode == null) {
			return false;
		}
		
		if(test_gnode.hasAccessToLedger(from_anne_nid)) {
			return true;
		}else if(test_gnode.hasAccessToLedger(to_anne_nid)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Example: if table T is listed under adtypes X and Y, the sender is approved when its nid
	 * string matches any node in X's or Y's cluster list. A table with no adtype mapping is
	 * rejected outright.
	 */
	private static Boolean isValidInboundCluster(GNODE test_gnode, String table) {
		ArrayList<String> adtypes = adtype_by_table.get(table);
		if(adtypes == null || adtypes.size() == 0) {
			logger.warn("REJECTED CLUSTER cluster nid {} table {}",test_gnode.getNodeName(), table);
			return false;
	    }
		
		for(String adtype : adtypes) {
			ArrayList<GNODE> gnodes = clusters_by_adtype.get(adtype);
			if(gnodes == null ) continue;
			for(GNODE gnode : gnodes) {
			  if(gnode.nidlongstr.equals(test_gnode.nidlongstr)) {
				  logger.info("approved cluster nid {} for adtype {} table {}",test_gnode.nidlongstr,adtype,table);
				  return true;
			  }
			}
		}
		logger.warn("REJECTED cluster nid {} for table {}",test_gnode.nidlongstr,table);
		return false;
	}

	/**
	 * Only the text before the first colon is used as the node key. An existing GNODE is reused,
	 * and the node is appended to the adtype's list without a duplicate check, so listing it twice
	 * adds it twice.
	 */
	private static void addClusterNP(String adtype, String np_str) {
		System.out.println("(addClusterNP adtype: " + adtype + " gnodes so far:" + clusters.size());
		ArrayList<GNODE> gnodes = clusters_by_adtype.get(adtype);
		if(gnodes == null)gnodes = new ArrayList<>();
		
		String[] parts = np_str.split(":");
		String nidlongstr = parts[0].trim();
		GNODE gnode = clusters.get(nidlongstr);
		if(nidlongstr == null) {
			logger.warn("bad nidport str in addClusterNP {}. NOT ADDED!!!",np_str);
			return;
		}
		
		if(gnode == null) {
			Long gnid = Conversions.getSignedLong(nidlongstr);
			gnode = new GNODE(gnid);
			clusters.put(nidlongstr, gnode);
		}
		
		logger.info("good nidport str, adding to cluster adtype {} np_str ",adtype, np_str);
		gnodes.add(gnode);
		clusters_by_adtype.put(adtype, gnodes);
		gnode.addADType(adtype);
		// The flag is raised only for the exact ADF_SWAPS text; other spellings do not set it.
		if(adtype.equals(ADF_SWAPS)) {
			bDOING_SWAP_CLUSTERS = true;
		}
	}

	/**
	 * Reads entries of the form "ADTYPE:::table::table" and fills both directions of the adtype
	 * and table mapping.
	 */
	public static void preLoadADTableMaps() {		
		List<String> tables_by_adtype = ANNE.getPropertyService().getStringList(Props.GN_CLUSTER_TBLS);
		if(tables_by_adtype == null || tables_by_adtype.size() == 0) {
			logger.info("no GN_CLUSTER_TBLS (GHOSTNET.tables_by_adtype) set");
			return;
		}
		
		 for( String adtypetable : tables_by_adtype ) {
			 // Example: "X:::a::b" splits into "X" and "a::b"; an entry with no ":::" or with more
			 // than one is logged and skipped.
			 String[] parts = adtypetable.split(":::");
			 if(parts.length != 2) {
				 logger.warn("in valid GN CLUSTER TBLS entry {}",adtypetable);
				 continue;
			 }
			 String adtype = parts[0];
			 String tables_string = parts[1];
				// for each of those tables 
			    ArrayList<String> tables = GHOST_CLUSTER.tables_by_adtype.get(adtype);
			    if(tables == null ) {
			    	tables = new ArrayList<>();
			    }
			    String[] tableparts = tables_string.split("::");
				  for(String table : tableparts ) {
					   tables.add(table);
					   ArrayList<String> types = adtype_by_table.get(table);
					   if(types == null ) {
						   types = new ArrayList<>();
					   }
					   if(types.indexOf(adtype) == -1) {
						   types.add(adtype);
					   }
					   adtype_by_table.put(table, types);
				   } // for tables in above adtype
				  GHOST_CLUSTER.tables_by_adtype.put(adtype, tables);
		   } // for tables_by_adtypes
	}


	/**
	 * Reads entries of the form "LEDGER:::node::node" and gives each listed node sync access to
	 * that ledger, creating GNODEs as needed.
	 */
	public static void preloadGhostLedgerClusters() {
		List<String> ghost_ledger_cluster_nids = ANNE.getPropertyService().getStringList(Props.GHOST_LEDGER_CLUSTER_NIDS);
		if(ghost_ledger_cluster_nids == null || ghost_ledger_cluster_nids.size() == 0) {
		 logger.info("no ghost_ledger_cluster_nids set");
		 return;
		} 
		
		 for( String ghostledgerset : ghost_ledger_cluster_nids ) {
			 String[] parts = ghostledgerset.split(":::");
			 if(parts.length != 2) {
				 logger.warn("malformed GHOST_LEDGER cluster entry at {}", ghostledgerset);
				 continue;
			 }
			
			 String ledger_nidlongstr = parts[0];
			 String nid_access_str = parts[1];
			 // Example: "L1:::N1::N2" gives N1 and N2 access to L1, and L1 is appended to
			 // accessible_ghost_ledgers once for each of them.
			 String[] nidlongstrs = nid_access_str.split("::");
			 for(String npstr : nidlongstrs) {
				 GNODE gnode = clusters.get(npstr);
				
				 // An existing node gets the ledger added to its access list; a new node is built
				 // with the ledger passed to its constructor. The put is repeated either way and
				 // does not change an existing entry.
				 if(gnode != null) {
					 gnode.addGhostLedgerSyncAccess(ledger_nidlongstr);
				 }else {
					 Long gnid = Conversions.getSignedLong(npstr);
					 gnode = new GNODE(gnid,ledger_nidlongstr);
				 }
				 clusters.put(npstr, gnode);
				 GHOST_CLUSTER.accessible_ghost_ledgers.add(ledger_nidlongstr);
			 }	 
		  }
		
	}
	
	public static void preLoadClusters() {
		
		preloadGhostLedgerClusters();
		
		preloadMirrorScopes();
		
		preloadGhostLedgerClusters();
				
		// Adtype clusters are read last, so addClusterNP reuses any GNODE already created by the
		// ledger or mirror configuration.
		List<String> cluster_types = ANNE.getPropertyService().getStringList(Props.GHOST_CLUSTER_TYPES);
		if(cluster_types == null || cluster_types.size() == 0) {
			logger.info("no GHOST CLUSTER TYPES set");
			return;
		}
		
		  for ( String adtype : cluster_types ) {
			  
			   // The lookup key uses the upper-cased adtype, e.g. "adf_swaps" reads
			   // "ADF_SWAPS.cluster_nids", but the adtype itself is stored in its original case.
			   String key = adtype.toUpperCase() + ".cluster_nids";
			   logger.info("cluster key {[]} is set ", key);
			   
			   String str_list    = ANNE.getPropertyService().getPropertyStringRaw(key);
			   System.out.println(str_list);
			   
			   if (str_list == null ||str_list.isEmpty()) {
			       logger.warn("CONFIG TYPO LIKELY IN GHOST_CLUSTER_TYPES and or corresponding config");
			       continue;
			   }
			   
			   // Each listed entry adds one node under this adtype; added counts entries, not
			   // distinct nodes.
			   List<String> cluster_nids = ANNE.getPropertyService().getManualStringList(str_list);
			   int added = 0;
			   if ( cluster_nids != null && cluster_nids.size() > 0 ) {
				   for ( String cluster_npstr : cluster_nids ) {
					   GHOST_CLUSTER.addClusterNP(adtype,cluster_npstr);
					   added++;
				   }  
			   } 
			   if(added == 0) {logger.warn("NO CLUSTERS ADDED FOR key {}", key);}
		   }
		
	}
	
	/**
	 * Get tables for all adtypes in a single call, eliminating duplicates
	 * @param adtypes ArrayList of adtype strings to look up
	 * @return Array of unique table names from all specified adtypes
	 */
	public static String[] _getTablesByTypes(ArrayList<String> adtypes) {
	    // Example: adtypes [X, Y] with X → [a, b] and Y → [b, c] give [a, b, c]; order follows
	    // first appearance, and adtypes with no tables are ignored.
	    if (adtypes == null || adtypes.isEmpty()) {
	        return new String[0];
	    }
	    
	    ArrayList<String> uniqueTables = new ArrayList<>();
	    
	    for (String adtype : adtypes) {
	        ArrayList<String> tables = tables_by_adtype.get(adtype);
	        if (tables != null && !tables.isEmpty()) {
	            for (String table : tables) {
	                // Add table if it's not already in uniqueTables
	                if (!uniqueTables.contains(table)) {
	                    uniqueTables.add(table);
	                }
	            }
	        }
	    }
	    
	    String[] result = new String[uniqueTables.size()];
	    return uniqueTables.toArray(result);
	}
	
	public static Boolean returnFilteredTables(GNODE gnode,JsonArray tables) {
		return false;
	}
	
	// ============= CLUSTER HEALTH MONITORING =============
    
    // Track failed syncs for retry
    private static class FailedSync {
        /**
         * One retry job: the node, the filtered command array that failed, and a counter that
         * processFailedSyncs compares with 5.
         */
        GNODE gnode;
        JsonArray cmds;
        long timestamp;
        int retryCount;
        
        FailedSync(GNODE node, JsonArray cmds) {
            this.gnode = node;
            this.cmds = cmds;
            this.timestamp = Peers.timeService.getMillisElaspsedSinceEpoch();
            this.retryCount = 0;
        }
    }
    
    /**
     * Every access goes through a synchronized block on this list, in both the queueing and the
     * retry code.
     */
    private static ArrayList<FailedSync> failedSyncQueue = new ArrayList<>();
    /**
     * The static block below schedules the retry pass on this single thread when the class is
     * first loaded, first after 30 seconds and then every 30 seconds.
     */
    private static ScheduledExecutorService retryExecutor = Executors.newSingleThreadScheduledExecutor();

    static {
        // Schedule retry processor
        retryExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                processFailedSyncs();
            }
        }, 30, 30, TimeUnit.SECONDS);
    }
    
    /**
     * Record a failed sync for later retry
     */
    private static void queueFailedSyncForNode(GNODE gnode, JsonArray cmds) {
        // Appends the job, waiting while a retry pass holds the list lock.
        synchronized(failedSyncQueue) {
            failedSyncQueue.add(new FailedSync(gnode, cmds));
            logger.info("Queued failed sync for node: " + gnode.nidlongstr);
        }
    }
    
    /**
     * Process failed syncs with retry logic
     */
    private static void processFailedSyncs() {
        // The whole pass, including the network calls, runs while holding the list lock, so new
        // failures wait until the pass ends.
        synchronized(failedSyncQueue) {
            Iterator<FailedSync> it = failedSyncQueue.iterator();
            while(it.hasNext()) {
                FailedSync fs = it.next();
                
                // A job is dropped on the pass after its fifth failed resend, so each queued job
                // is sent at most five more times.
                if(fs.retryCount >= 5) {
                    logger.error("Max retries exceeded for node: " + fs.gnode.nidlongstr);
                    it.remove();
                    continue;
                }
                
                // Try to sync
                try {                   
                	 
                	 JsonObject payload = new JsonObject();
 					 payload.add("ghost_cmds", fs.cmds);
 				
                	 PeerImpl pi = Helpers.getOrCreateTempPeer(fs.gnode.nidlongstr);
 	                 // A missing peer counts as a failed attempt.
 	                 if(pi==null) { fs.retryCount++; continue; }
                	 JsonObject joret = Ecoms.proxyNewEcom(pi, "GHOST_CLUSTER_SYNC", payload);
                	 // Only a null reply counts as a failure; any non-null reply removes the job,
                	 // and its status is not read.
                	 if(joret == null) {
                	     fs.retryCount++;
                	     logger.warn("Retry " + fs.retryCount + " failed for node: " + fs.gnode.nidlongstr);
                	     continue;
                	 }
                    
                    logger.info("Retry successful for node: " + fs.gnode.nidlongstr);
                    it.remove();
                    
                } catch (Exception e) {
                    fs.retryCount++;
                    logger.warn("Retry " + fs.retryCount + " failed for node: " + fs.gnode.nidlongstr);
                }
            }
        }
    } 
    
    /**
     * Returns null for every table, so no script is ever run from __processClusterCommand.
     */
    private static String getBashScriptForTable(String tableName) {
        // no bash sync scripts are configured
        return null;
    }
    
    /**
     * Execute bash sync script
     */
    private static boolean executeBashSync(String scriptPath, int operation, JsonObject payload) {
        // Runs the script with the operation code and the payload JSON as arguments. It logs
        // standard output line by line, then waits for the process and returns true whatever the
        // exit code; only an exception gives false.
        try {
            // Convert payload to JSON string for script
            String payloadJson = payload.toString();
            
            // Execute script with operation and payload as arguments
            String[] cmd = {"/bin/bash", scriptPath, String.valueOf(operation), payloadJson};
            Process process = Runtime.getRuntime().exec(cmd);
            
            // Log output, then wait for completion
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info("Bash sync output: " + line);
            }
            
            process.waitFor();
            return true;
            
        } catch (Exception e) {
            logger.error("Bash sync failed: " + e.getMessage());
            return false;
        }
    }
   
    /**
     * Notify all cluster nodes that this node is going offline
     * @param nodeNid NID of the node going offline
     * @param reason Reason for going offline
     */
    public static void notifyClusterNodesOffline(String nodeNid, String reason) {
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
        widget.addLogEntry("\ud83d\udca4 Sending offline notification to cluster nodes...");
        
        // The same payload object is sent to every node.
        JsonObject payload = new JsonObject();
        payload.addProperty("node_nid", nodeNid);
        payload.addProperty("reason", reason != null ? reason : "Shutting down");
        payload.addProperty("timestamp", Peers.timeService.getMillisElaspsedSinceEpoch());
        payload.addProperty("action", "go_offline");
        
        int sentCount = 0;
        for (HashMap.Entry<String, GNODE> entry : clusters.entrySet()) {
            GNODE gnode = entry.getValue();
            // Nodes whose nid string equals the one passed in are skipped.
            if (gnode.nidlongstr.equals(nodeNid)) continue; // Skip self
            
            try {
                String nodeName = gnode.getNodeName();
                PeerImpl pi = Helpers.getOrCreateTempPeer(gnode.nidlongstr);
                if(pi==null) continue;
                // The reply is ignored; sentCount counts nodes for which a peer was found and the
                // call did not throw.
                Ecoms.proxyNewEcom(pi, "GHOST_CLUSTER_SLEEP", payload );
                
                sentCount++;
                widget.addLogEntry("\ud83d\udca4 Sent offline notification to " + nodeName);
            } catch (Exception e) {
                logger.warn("Could not send offline notification to node: " + gnode.nidlongstr + " - " + e.getMessage());
            }
        }
        
        widget.addLogEntry("\ud83d\udca4 Offline notification sent to " + sentCount + " nodes");
    }
    
    /**
     * Notify all cluster nodes that this node is back online
     * @param nodeNid NID of the node coming online
     */
    public static void notifyClusterNodesOnline(String nodeNid) {
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
        widget.addLogEntry("\ud83d\udfe2 Sending online notification to cluster nodes...");
        
        JsonObject payload = new JsonObject();
        payload.addProperty("node_nid", nodeNid);
        payload.addProperty("timestamp", Peers.timeService.getMillisElaspsedSinceEpoch());
        payload.addProperty("action", "go_online");
        
        // The map's values are copied into a new list before the loop.
        ArrayList<GNODE> clusterNodes = new ArrayList<>(clusters.values());
        if (clusterNodes == null) clusterNodes = new ArrayList<>();
        
        int sentCount = 0;
        for (GNODE gnode : clusterNodes)  {
            if (gnode.nidlongstr.equals(nodeNid)) continue; // Skip self
            
            try {
                String nodeName = gnode.getNodeName();
                PeerImpl pi = Helpers.getOrCreateTempPeer(gnode.nidlongstr);
                if(pi==null) continue;
                // As with the offline notice, the reply is not read and sentCount counts calls
                // that completed.
                Ecoms.proxyNewEcom(pi, "GHOST_CLUSTER_WAKEUP", payload );
                sentCount++;
                widget.addLogEntry("\ud83d\udfe2 Sent online notification to " + nodeName);
            } catch (Exception e) {
                logger.warn("Could not send online notification to node: " + gnode.nidlongstr + " - " + e.getMessage());
            }
        }
        
        widget.addLogEntry("\ud83d\udfe2 Online notification sent to " + sentCount + " nodes");
    }
    
    /**
     * Handle received offline notification from another node
     */
    public static void handleClusterSleep(String cluster_nidlonstr,JsonObject decrypted) {
        SyncStatusWidget widget = SyncStatusWidget.getInstance();
        // Defaults to "Unknown" when the sender gave no reason.
        String reason = decrypted.has("reason") ? decrypted.get("reason").getAsString() : "Unknown";
        
        widget.addLogEntry("\ud83d\udca4 Node " + cluster_nidlonstr + " went offline: " + reason);
        
        // Looked up by the sender's id string; an unknown sender is only logged.
        GNODE gnode = clusters.get(cluster_nidlonstr);
        if(gnode != null) {
            gnode.markNodeOffline(reason);
            widget.refreshNodeList();
        }else {
        	logger.warn("received wakup cluster com for a cluster we don't have! ",cluster_nidlonstr);
        }
    }
    
    /**
     * Handle received online notification from another node
     */
    public static void handleClusterWakeup(String cluster_nidlonstr) {
        SyncStatusWidget widget = SyncStatusWidget.getInstance();

        widget.addLogEntry("\ud83d\udfe2 Node " + cluster_nidlonstr + " came online");
        
        // Unknown senders are logged and nothing else changes.
        GNODE gnode = clusters.get(cluster_nidlonstr);
        if (gnode != null) {
            gnode.markNodeOnline();
            widget.refreshNodeList();
        }else{
        	logger.warn("received wakeup cluster com for a cluster we don't have! " + cluster_nidlonstr);
        }
    }
    
    public static Boolean one_time_init = false;
	/**
	 * The flag makes later calls return at once, so only the first call starts the delayed bootup
	 * thread.
	 */
	public static void ONE_TIME_INIT() {
		if(one_time_init) return;
		logger.info("init ghost clusters one-time");
		one_time_init = true;
		// This delay is read in milliseconds, unlike the seconds-based cluster sync delay. For
		// example, 20,000 here plus 30 there means about 50 seconds pass before the first sync
		// request.
		int ghost_net_bootup_delay = ANNE.getPropertyService().getInt(Props.GHOSTNET_BOOTUP_DELAY);
		
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	            try {
	                // Wait for the configured bootup delay (milliseconds)
	                logger.info("Waiting " + (ghost_net_bootup_delay/1000) + " seconds for TOR circuits to build...");
	                Thread.sleep(ghost_net_bootup_delay);
	                
	                logger.info("Starting GHOSTNET sync...");
	                // bootupSyncGHOSTNET starts its own thread and returns, so this thread ends
	                // right after the call.
	                bootupSyncGHOSTNET();
	            } catch (InterruptedException e) {
	                Thread.currentThread().interrupt();
	                logger.warn("Sync delay interrupted");
	            }
	        }
		}).start();
	}
}
