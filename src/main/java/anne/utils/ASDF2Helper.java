/*
 * The ASDF side of a freeze once it is mined. Freezing an ASDF closes it: no more offers are made
 * or taken on its event. The handler does at mining what FreezeHelper.freeze_validation checked
 * when the freeze came in (an ASDF neuron of keyless origin that is still valid) and then freezes
 * it.
 */
package anne.utils;

import anne.db.tables.records.NeuronsRecord;

import org.jooq.DSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASDF2Helper {

	private static final Logger logger = LoggerFactory.getLogger(ASDF2Helper.class);

	/**
	 * Freezes the ASDF from_nid for the freeze transaction txid. False, with nothing changed, when
	 * neuron is no ASDF, is not keyless or the ASDF is no longer valid.
	 */
	public static Boolean freezeHandler(DSLContext ctx, NeuronsRecord neuron, Long txid, Long from_nid, Long annies) {
		if (!Consts.NID_ASDF.equals(neuron.getBe())) {
			return false;
		}
		if (!Consts.isKeylessOrigin(neuron.getOrigin())) {
			return false;
		}
		ASDF2 asdf = new ASDF2(from_nid);
		asdf.loadASDF2Details(ctx);
		if (!asdf.bVALID) {
			logger.info("ASDF {} not frozen by {}: {}", Conversions.getUnsignedString(from_nid),
					Conversions.getUnsignedString(txid), asdf.invalid_reason);
			return false;
		}
		NeuronHelper.freezeNid(ctx, from_nid, (byte) 1);
		logger.info("ASDF {} frozen by {} ({} annies)", Conversions.getUnsignedString(from_nid),
				Conversions.getUnsignedString(txid), annies);
		return true;
	}
}
