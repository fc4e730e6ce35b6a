/*
 * Registrations go into a process-wide ConcurrentHashMap and are mirrored to the database together
 * with the current chain height. Reads consult only the in-memory map, so a user stored in the
 * database is reported here only after register has run in this process.
 */
package anne.http.localhost_only;

import anne.ANNE;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RemoteUserRegistry — maps remote users to the annode they were seen on,
 * kept in memory and saved to the database on registration.
 */
public class RemoteUserRegistry {

    /**
     * userNid → the annode nid the user was registered on.
     */
    private static final Map<String, String> remoteUserToNid = new ConcurrentHashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(ANNE.class);


    // ── Write ─────────────────────────────────────────────────────────────────

    /** Records the user's annode in memory and in the database. */
    public static void register(String userNidlongstr, String theirAnnodeNid) {
        // The map is updated before the database write, so a failed save still leaves the user
        // registered in memory. A repeat call overwrites the earlier annode, and a null argument
        // makes ConcurrentHashMap throw.
        remoteUserToNid.put(userNidlongstr, theirAnnodeNid);
        logger.info("Registered remote user {} on node {}", userNidlongstr, theirAnnodeNid);

        //now lets save to the database.
        try {
            // An SQLException is logged and its stack trace printed, but it is not rethrown, so
            // callers are never told the save failed.
            ANNE.getGhostM().upsertUsermap(userNidlongstr, theirAnnodeNid, ANNE.getHeight());
        } catch (SQLException e) {
            logger.warn("problem with register upsertUsermap for userNid {} and annode {}", userNidlongstr, theirAnnodeNid);
            e.printStackTrace();
        }

    }

    // ── Read ──────────────────────────────────────────────────────────────────

    /**
     * Returns the annode nid registered for userNid, or null if the user
     * has not been registered.
     */
    public static String  getAnnodeNidForUser(String userNid) {
        // Checked first because ConcurrentHashMap.get throws on a null key.
        if (userNid == null) {
            logger.info("something passed a NULL userNid to (RemoteUserRegistery) getAnnodeNidForUser");
            return null;
        }

        if (remoteUserToNid == null) { return null; }

        return remoteUserToNid.get(userNid);
    }

    /**
     * True if userNid has been registered.
     */
    public static boolean isRemoteUser(String userNid) {
        // Guards containsKey, which throws on a null key in a ConcurrentHashMap.
        if (userNid == null) {
            logger.info("something passed a NULL userNid to (RemoteUserRegistery) isRemoteUser");
            return false;
        }

        if (remoteUserToNid == null) { return false; }

        return remoteUserToNid.containsKey(userNid);
    }
}
