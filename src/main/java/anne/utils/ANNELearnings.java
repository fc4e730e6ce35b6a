/*
 * What ANNE learns when one of its own make transactions becomes final: the new neuron joins the
 * neuron cache and its be relon (class of its parent for ntype 0, instance otherwise) counts in
 * APLEX like any other final relon.
 */
package anne.utils;

import anne.db.tables.records.NeuronsRecord;

import org.jooq.DSLContext;

public class ANNELearnings {

	public static void learnFromNewANNENeuron(DSLContext ctx, long txid, Long asset_nid, Byte ntype) {
		NeuronsRecord nr = DBHelper.getNeuron(ctx, asset_nid);
		if (nr == null) {
			return;
		}
		NEURONCACHE.addToNRS(asset_nid, nr);
		Long reln = ntype != null && ntype.byteValue() == 0 ? Consts.NID_CLASS : Consts.NID_INST;
		APLEXHelper.incrimentAPLEX(ctx, (byte) 1, reln, nr.getBe(), (byte) 1);
	}
}
