/*
 * Who governs the awareness worldview: the answers an anjucator invitation takes, and who may vote
 * on merge requests (ANNE and the justices, identities whose awareness role is "j").
 */
package anne.utils;

import anne.db.tables.records.AnneidRecord;

public class TheGovenor {

	/** The awareness role ANNEIDHelper.makeJustice gives. */
	public static final String ROLE_JUSTICE = "j";

	/** An invitee answers an anjucator invitation by accepting or rejecting its relon. */
	public static boolean validAnjInviteResponseReln(long reln) {
		return reln == Consts.NID_ACCEPT_RELON_ONLY.longValue() || reln == Consts.NID_REJECT_RELON_ONLY.longValue();
	}

	public static boolean isMergerAdminC3(long nid) {
		if (Consts.isANNE(nid)) {
			return true;
		}
		AnneidRecord air = ANNEIDCACHE.getANNEID(nid, true);
		return air != null && ROLE_JUSTICE.equals(air.getAwvRole());
	}
}
