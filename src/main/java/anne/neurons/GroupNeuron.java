/*
 * Extends DataNeuron with group membership and chat statistics. loadOuts_custom must run before
 * getCreator or getDefaultParticpants. It fills the owner and sponsor fields through loadOuts and
 * collects super-admin and admin ids from both on-chain and node-local relations. loadExtras
 * separately reads message, reaction and participant data through ANNE.getGhostM(), and
 * getMaxParticipants trims that participant list. isAdminOnChain is a static check that uses only
 * on-chain relations.
 */
package anne.neurons;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GroupNeuron extends DataNeuron {

	/**
	 * Both lists stay null when no matching relation exists, and they never hold duplicates.
	 */
	public ArrayList<Long> super_admin_nids = null;
	public ArrayList<Long> admin_nids = null;

	public GroupNeuron(String group_nid) {
		super(group_nid);
	}
	
	/**
	 * Picks the first match in this order: an owner other than NID_ANNE, a sponsor other than
	 * NID_ANNE, the first super admin, and finally the owner even when it is NID_ANNE. For
	 * example, owner NID_ANNE, a null sponsor and super admins [5, 9] give 5.
	 */
	public Long getCreator() {
		
	    if (this.owned_by_nid != null &&
	            !this.owned_by_nid.equals(Consts.NID_ANNE)) {
	        return this.owned_by_nid;
	    }

	    if (this.sponsored_by_nid != null &&
	            !this.sponsored_by_nid.equals(Consts.NID_ANNE)) {
	        return this.sponsored_by_nid;
	    }

	    if (this.super_admin_nids != null && this.super_admin_nids.size() > 0) {
	        return this.super_admin_nids.get(0);
	    }

	    if (this.owned_by_nid != null) {
	        return this.owned_by_nid;
	    }

	    return null;
	}
	
	/**
	 * Builds a list of unsigned decimal id strings. It starts with the owner, or with the sponsor
	 * only when the owner is absent or NID_ANNE, then adds super admins and then admins. Any id
	 * already listed is skipped, so each id keeps its first position.
	 */
	public ArrayList<String> getDefaultParticpants() {
	    ArrayList<String> participants = new ArrayList<String>();

	    if (this.owned_by_nid != null &&
	            !this.owned_by_nid.equals(Consts.NID_ANNE)) {
	        participants.add(Conversions.getUnsignedString(this.owned_by_nid.longValue()));
	    } else if (this.sponsored_by_nid != null &&
	            !this.sponsored_by_nid.equals(Consts.NID_ANNE)) {
	        String sp = Conversions.getUnsignedString(this.sponsored_by_nid);
	        if (participants.indexOf(sp) == -1) {
	        	participants.add(sp);
	        }
	    }

	    if (this.super_admin_nids != null && this.super_admin_nids.size() > 0) {
	    	for (Long sa : this.super_admin_nids) {
	            String salongstr = Conversions.getUnsignedString(sa);
	            if (participants.indexOf(salongstr) == -1) {
	            	participants.add(salongstr);
	            }
	        }
	    }

	    if (this.admin_nids != null && this.admin_nids.size() > 0) {
	    	for (Long a : this.admin_nids) {
	            String alongstr = Conversions.getUnsignedString(a);
	            if (participants.indexOf(alongstr) == -1) {
	            	participants.add(alongstr);
	            }
	        }
	    }
	    
	    return participants;
	}

	/**
	 * The cursor fields hold the largest created_at found, or 0 when there are no rows. All of
	 * these counters are filled by loadExtras.
	 */
	public long latestMsgCursor = 0;
	public long totalMessages = 0;
	
	public long latestReactionCursor = 0;
	public long totalReactions = 0;
	
	/**
	 * This stays null until loadExtras runs, and while it is null getMaxParticipants returns an
	 * empty array.
	 */
	public JsonArray full_participants = null;
	
	public long userMessageCount = 0;
	
	public void loadOuts_custom() {
		super.loadOuts();
		
		if (this.out_relons != null) {
			for (NarrRecord narr : this.out_relons) {

				// Only type-0 relations can name admins, so type 1 and every other type are
				// skipped.
				if (narr.getType().byteValue() == 1) 				continue;
				if (narr.getType().byteValue() != 0) continue;
				
				if (narr.getReln().equals(Consts2.NID_SUPER_ADMIN)) {
					if (super_admin_nids == null) super_admin_nids = new ArrayList<Long>();
					Long toA = narr.getToA();
					// Relations without a target id are ignored, and the contains check keeps each
					// id once, even across repeated calls.
					if (toA != null && super_admin_nids.contains(toA) == false) {
						super_admin_nids.add(toA);
					}
				} else if (narr.getReln().equals(Consts2.NID_ADMIN)) {
					if (admin_nids == null) admin_nids = new ArrayList<Long>();
					Long toA = narr.getToA();
					if (toA != null && admin_nids.contains(toA) == false) {
						admin_nids.add(toA);
					}
				}
			}
		}
		
		// Node-local relations are merged after the on-chain ones. As a result, on-chain admins
		// come first in each list and ghost entries only add ids that are not already present.
		super.loadGhostOuts();
		if (ghost_out_relons != null) {
			for (RelonsThisAnnodeOnlyRecord r : ghost_out_relons) {
				
				Long toNid = r.getToA();
				Long relnType = r.getReln();
				
				if (toNid == null || relnType == null) continue;

				if (relnType.equals(Consts2.NID_SUPER_ADMIN)) {
					if (super_admin_nids == null) super_admin_nids = new ArrayList<Long>();
					if (super_admin_nids.contains(toNid) == false) {
						super_admin_nids.add(toNid);
					}
				} else if (relnType.equals(Consts2.NID_ADMIN)) {
					if (admin_nids == null) admin_nids = new ArrayList<Long>();
					if (admin_nids.contains(toNid) == false) {
						admin_nids.add(toNid);
					}
				}
			}
		}
	}
	
	public void loadExtras() {
		// Rows in these tables are keyed by the unsigned decimal string, not the signed nid.
		String cableId = this.nidlongstr;

        // max(created_at) pode ser NULL quando não há mensagens; COALESCE retorna 0
        this.latestMsgCursor = 0;
        // The counters are reset before the queries, so a failed query leaves 0 instead of an
        // earlier value. Each query opens its own connection, and a SQLException is only printed.
        this.totalMessages = 0;
        this.userMessageCount = 0;

        try (Connection conn = ANNE.getGhostM().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT COALESCE(MAX(created_at),0) FROM public_group_msg WHERE cable_id = ?"
             )) {

            ps.setString(1, cableId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) this.latestMsgCursor = rs.getLong(1);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // total de mensagens
        try (Connection conn = ANNE.getGhostM().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT COUNT(*) FROM public_group_msg WHERE cable_id = ?"
             )) {

            ps.setString(1, cableId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) this.totalMessages = rs.getLong(1);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // count “mensagens de humanos” (cable_msg_type)
        try (Connection conn = ANNE.getGhostM().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT COUNT(*) FROM public_group_msg WHERE cable_id = ? AND cable_msg_type = 'group_msg'"
             )) {

            ps.setString(1, cableId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) this.userMessageCount = rs.getLong(1);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // último cursor e total de reações (0 se vazio)
        this.latestReactionCursor = 0;
        this.totalReactions = 0;

        try (Connection conn = ANNE.getGhostM().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT COALESCE(MAX(created_at),0), COUNT(*) FROM group_reaction_individual2 WHERE group_cable_id = ?"
             )) {

            // A single query returns both the newest reaction time and the reaction count.
            ps.setString(1, cableId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    this.latestReactionCursor = rs.getLong(1);
                    this.totalReactions = rs.getLong(2);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        
        // Carrega lista completa de participantes (sem limitador)
        this.full_participants = new JsonArray();

        try (Connection conn = ANNE.getGhostM().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT participant_nid, status, joined_at, left_at, penalty_expires_at " +
                 "FROM cable_participants WHERE cable_id = ? " +
                 "ORDER BY joined_at ASC, participant_nid ASC"
             )) {

            ps.setString(1, cableId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonObject p = new JsonObject();
                    p.addProperty("participant_nid", rs.getString("participant_nid"));
                    p.addProperty("status", rs.getString("status"));

                    long joined = rs.getLong("joined_at");
                    // A timestamp is added only when it is not NULL and is positive, so a
                    // participant with left_at 0 gets no left_at key at all.
                    if (!rs.wasNull() && joined > 0) p.addProperty("joined_at", joined);

                    long left = rs.getLong("left_at");
                    if (!rs.wasNull() && left > 0) p.addProperty("left_at", left);

                    long pen = rs.getLong("penalty_expires_at");
                    if (!rs.wasNull() && pen > 0) p.addProperty("penalty_expires_at", pen);

                    this.full_participants.add(p);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public JsonArray getMaxParticipants(int max) {
        if (this.full_participants == null) return new JsonArray();

        int n = this.full_participants.size();
        // When the list fits, the method returns this object's own JsonArray rather than a copy,
        // so any changes the caller makes also show up here.
        if (n <= max) return this.full_participants;

        JsonArray capped = new JsonArray();
        // Otherwise the first max entries are copied; given the query order, these are the
        // earliest joiners.
        for (int i = 0; i < max; i++) {
            capped.add(this.full_participants.get(i));
        }
        return capped;
    }
    
    /**
     * Returns "super" for a super-admin relation, otherwise "admin" for an admin relation,
     * otherwise null. Super is checked first, so an id that holds both gets "super". Node-local
     * ghost relations are never consulted.
     */
    public static String isAdminOnChain(Long group_nid, Long admin_nid) {
    	NarrRecord narr = DBHelper.getRelonFromWithTo(group_nid, Consts2.NID_SUPER_ADMIN, admin_nid);
    	if (narr != null) return "super";
    	
    	NarrRecord narr2 = DBHelper.getRelonFromWithTo(group_nid, Consts2.NID_ADMIN, admin_nid);
    	if (narr2 != null) return "admin";
    	
    	return null;
    }
}
