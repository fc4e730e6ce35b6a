/*
 * Queues table commands as JSON objects with table, operation and payload fields, for later
 * delivery to nodes. hasPendings reports true when the queue is non-empty, except for the node
 * named at construction, which always gets false.
 */
package anne.GHOSTNET;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingGhostCmds {

   public JsonArray pending_ghost_cmds = new JsonArray();
   private static final Logger logger = LoggerFactory.getLogger(PendingGhostCmds.class);
   public String skip_this_node_nidlongstr = null;

    public Boolean hasPendings(String skipthislongstr) {
        // Only checked when a skip node was given; the argument must then be non-null.
        if(skip_this_node_nidlongstr != null) {
            if(skipthislongstr.equals(skip_this_node_nidlongstr))
                return false;
        }

        if(pending_ghost_cmds.size()>0) {
            return true;
        }
        return false;

    }

    public void addPendingGhostCmd(String table, int op_code, JsonObject payload) {
        JsonObject ghost_cmd = new JsonObject();
        ghost_cmd.addProperty("table", table);
        ghost_cmd.addProperty("operation", op_code);
        ghost_cmd.add("payload", payload);
        pending_ghost_cmds.add(ghost_cmd);
        logger.info("added pending ghost cmd for table {} and op_code {}", table, op_code);
    }
    /**
     * Stored as given, without the field layout the other overload builds, and not logged.
     */
    public void addPendingGhostCmd(JsonObject ghostcmd) {
        pending_ghost_cmds.add(ghostcmd);
    }
    public void purgePendingGhostCmds() {
        // Replaces the array rather than clearing it, so a reference taken earlier to
        // pending_ghost_cmds keeps the old commands.
        pending_ghost_cmds = new JsonArray();
    }
    public PendingGhostCmds() {

    }
    public PendingGhostCmds(String skipThisNode) {
        skip_this_node_nidlongstr = skipThisNode;
    }
}
