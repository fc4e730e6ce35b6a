/*
 * An ASDF: a keyless neuron of class NID_ASDF on whose event risks are offered (make yes/no) and
 * taken (take yes/no). Its trigger is the outcome relon from the ASDF itself, reln NID_TRUE (the
 * event happened) or NID_FALSE; the handlers send such a relon as an ASDF trigger transaction.
 * An ASDF is valid while it exists, is keyless, unfrozen and has no outcome yet.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NeuronsRecord;

import org.jooq.DSLContext;

public class ASDF2 {

	public final Long asdf_nid;
	public Boolean bVALID = false;
	public String invalid_reason = null;
	public Long sponsor_nid = null;

	public ASDF2(Long asdf_nid) {
		this.asdf_nid = asdf_nid;
	}

	public static boolean isTriggerReln(long reln) {
		return reln == Consts.NID_TRUE.longValue() || reln == Consts.NID_FALSE.longValue();
	}

	/** True when the relon reln from from_nid is the trigger of an ASDF. */
	public static Boolean checkForASDFTriggerReroute_SOLO(Long from_nid, Long reln) {
		if (from_nid == null || reln == null || !isTriggerReln(reln)) {
			return false;
		}
		NeuronsRecord nr = NEURONCACHE.getNeuron(from_nid);
		return nr != null && Consts.NID_ASDF.equals(nr.getBe());
	}

	public void loadASDF2Details(DSLContext ctx) {
		bVALID = false;
		NeuronsRecord nr = asdf_nid == null ? null : DBHelper.getNeuron(ctx, asdf_nid);
		if (nr == null) {
			invalid_reason = "no ASDF " + asdf_nid;
			return;
		}
		if (!Consts.NID_ASDF.equals(nr.getBe())) {
			invalid_reason = "neuron " + asdf_nid + " is no ASDF";
			return;
		}
		if (!Consts.isKeylessOrigin(nr.getOrigin())) {
			invalid_reason = "an ASDF is keyless";
			return;
		}
		if (nr.getFreeze() != null && nr.getFreeze().byteValue() != 0) {
			invalid_reason = "the ASDF is frozen";
			return;
		}
		boolean decided = ctx.fetchExists(ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(asdf_nid))
				.and(RELONS.RELN.in(Consts.NID_TRUE, Consts.NID_FALSE)));
		if (decided) {
			invalid_reason = "the ASDF's event is decided";
			return;
		}
		sponsor_nid = nr.getSponsoredBy();
		invalid_reason = null;
		bVALID = true;
	}
}
