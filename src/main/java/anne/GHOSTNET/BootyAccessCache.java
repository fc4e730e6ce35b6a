/*
 * Keeps a per-user record of access relations read from the ghost_relons table: groups that grant
 * the user access, owners that made the user an admin, and senders the user has blocked from DMs.
 * getUser loads a record from the database on first use and keeps it in a concurrent map until
 * invalidate or invalidateAll removes it. The static checks all read through getUser, so any
 * relation change is only seen after the user's entry is invalidated.
 */
package anne.GHOSTNET;

import anne.ANNE;
import anne.utils.Consts2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BootyAccessCache {

    /**
     * A snapshot of one user's relation sets as they stood at load time. The sets are plain
     * HashSets, filled once during loading and only read afterwards.
     */
    public static class BootyAccess {
        public long user_nid;
        public Set<Long> grant_group_nids = new HashSet<>(); // groups granting booty access to this user
        public Set<Long> admin_owner_nids = new HashSet<>(); // owners where user is a bootyadmin
        /**
         * Wall-clock milliseconds when the record was built by loadFromDB.
         */
        public long loaded_at;
        public Set<Long> blocked_dm_nids = new HashSet<>();  // nids this user has blocked from DMs

        public boolean isBlocked(long sender_nid) {
            return blocked_dm_nids.contains(sender_nid);
        }

        public boolean isBootyAdmin(long owner_nid) {
            return admin_owner_nids.contains(owner_nid);
        }

        public boolean isInGrantGroup(long group_nid) {
            return grant_group_nids.contains(group_nid);
        }


    }

    /**
     * Keyed by user nid. Entries have no expiry and leave only through invalidate or
     * invalidateAll.
     */
    private static final Map<Long, BootyAccess> cache = new ConcurrentHashMap<>();

    public static boolean isBlocked(long user_nid, long sender_nid) {
        BootyAccess ba = getUser(user_nid);
        return ba != null && ba.blocked_dm_nids.contains(sender_nid);
    }

    public static boolean isInGrantGroup(long user_nid, long group_nid) {
        BootyAccess ba = getUser(user_nid);
        return ba != null && ba.grant_group_nids.contains(group_nid);
    }

    public static boolean canAdmin(long user_nid, long owner_nid) {

        // An owner can always administer their own resources, with no cache lookup or database
        // access.
        if (user_nid == owner_nid) {
            return true;
        }

        return isBootyAdmin(user_nid, owner_nid);
    }

    public static boolean isBootyAdmin(long user_nid, long owner_nid) {
        BootyAccess ba = getUser(user_nid);
        return ba != null && ba.admin_owner_nids.contains(owner_nid);
    }

    /**
     * On a cache miss this runs three queries through loadFromDB before storing the result. Later
     * calls return the same object until the entry is invalidated.
     */
    public static BootyAccess getUser(long user_nid) {
        BootyAccess ba = cache.get(user_nid);
        if (ba != null) {
            return ba;
        }

        // not cached yet, load from DB; a null result from a failed load is not stored
        return cache.computeIfAbsent(user_nid, BootyAccessCache::loadFromDB);
    }

    /**
     * Call this after changing any of this user's relation rows so the next lookup reloads them.
     */
    public static void invalidate(long user_nid) {
        cache.remove(user_nid);
    }

    public static void invalidateAll() {
        cache.clear();
    }

    /**
     * Runs all three queries on one connection. Each row set fills one of the record's sets, and
     * duplicate ids collapse within a set.
     */
    private static BootyAccess loadFromDB(long user_nid) {

        BootyAccess ba = new BootyAccess();
        ba.user_nid = user_nid;
        ba.loaded_at = System.currentTimeMillis();

        try (Connection conn = ANNE.getGhostM().getConnection()) {

            // load groups that grant booty access to this user
            String grantSql = "SELECT from_nid FROM ghost_relons WHERE reln = ? AND type = ? AND to_type = ? AND to_a = ?";
            // Selects rows whose target is this user and collects their source nids as the
            // granting groups.
            try (PreparedStatement pstmt = conn.prepareStatement(grantSql)) {
                pstmt.setLong(1, Consts2.NID_BOOTY_GRANT_GROUP);
                pstmt.setByte(2, (byte) 0);
                pstmt.setByte(3, (byte) 1);
                pstmt.setLong(4, user_nid);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        ba.grant_group_nids.add(rs.getLong("from_nid"));
                    }
                }
            }

            // load DM blocks set by this user
            String blockSql = "SELECT to_a FROM ghost_relons WHERE from_nid = ? AND reln = ? AND type = ? AND to_type = ?";
            // Here the user is the source, and the targets are collected as blocked senders.
            try (PreparedStatement pstmt = conn.prepareStatement(blockSql)) {
                pstmt.setLong(1, user_nid);
                pstmt.setLong(2, Consts2.NID_DM_BLOCK);
                pstmt.setByte(3, (byte) 0);
                pstmt.setByte(4, (byte) 1);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        ba.blocked_dm_nids.add(rs.getLong("to_a"));
                    }
                }
            }

            // load admin rights on other owners
            String adminSql = "SELECT from_nid FROM ghost_relons WHERE reln = ? AND type = ? AND to_type = ? AND to_a = ?";
            // Same shape as the grant query with a different relation. The source nids are the
            // owners that made this user an admin.
            try (PreparedStatement pstmt = conn.prepareStatement(adminSql)) {
                pstmt.setLong(1, Consts2.NID_BOOTY_ADMIN);
                pstmt.setByte(2, (byte) 0);
                pstmt.setByte(3, (byte) 1);
                pstmt.setLong(4, user_nid);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        ba.admin_owner_nids.add(rs.getLong("from_nid"));
                    }
                }
            }

        } catch (SQLException e) {
            // On failure, no record is returned, so nothing is cached and the next lookup retries.
            e.printStackTrace();
            return null;
        }

        return ba;
    }

}
