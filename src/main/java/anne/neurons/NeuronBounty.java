/*
 * Registers a bounty neuron as an instance of the bounty class given at construction
 * (Consts.NID_BOUNTY from the global maker). Bounties have no duplicate lookup: two bounties of the
 * same name are two neurons. ANNE owns the record and the sender sponsors it; on NEW_OK the
 * instance relon and the name relon are written in one database context. The funds and the
 * claims are handled by the relons sent to the bounty afterwards.
 */
package anne.neurons;

import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;

import brs.LegacyException;
import brs.db.sql.Db;

import org.jooq.DSLContext;

public class NeuronBounty extends Neuron {

	public NeuronBounty(String my_name, Long my_sponsor, Long bounty_class_nid, Byte my_type, Long initiating_txid) {
		super(my_name, Consts.NID_ANNE, bounty_class_nid, my_sponsor, null, my_type, initiating_txid);
	}

	@Override
	public NEWNEURONSTATUS validateTxStage(Long this_txid, Long fees_from_nid) throws LegacyException.NotValidException {

		Long nid_emulated = this.getNidEmulated();

		this.setOwnedBy(Consts.NID_ANNE);
		this.setSponsoredBy(fees_from_nid);

		NEWNEURONSTATUS nns = null;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid_emulated, this.getName(), this.getParent(),
					this.getOwnedBy(), this.getSponsoredBy(), (byte) 6, (byte) 1,
					this_txid, (byte) 0);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("bounty nid " + nid_emulated + " is taken: " + e.getMessage());
		}

		if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
			return nns;
		}

		Db.useDSLContext(ctx -> {
			writeRelons(ctx, this_txid, nid_emulated);
		});

		if (bDOINGCHASE) {
			genOuts(nid_emulated);
		}

		return nns;
	}

	/**
	 * Replays the record through the fixer with fcr, keeping the sponsor given at construction;
	 * the relons are written only when fcr.bREDONEURON is set.
	 */
	public NEWNEURONSTATUS validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr, Long this_txid) throws LegacyException.NotValidException {

		Long nid_emulated = this.getNidEmulated();

		this.setOwnedBy(Consts.NID_ANNE);

		NEWNEURONSTATUS nns = null;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_fixer(this_txid, fcr, nid_emulated, this.getName(), this.getParent(),
					this.getOwnedBy(), this.getSponsoredBy(), (byte) 6, (byte) 1);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("bounty nid " + nid_emulated + " is taken: " + e.getMessage());
		}

		if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
			return nns;
		}

		if (fcr.bREDONEURON) {
			Db.useDSLContext(ctx -> {
				writeRelons(ctx, this_txid, nid_emulated);
			});
		}

		return nns;
	}

	private void writeRelons(DSLContext ctx, Long this_txid, Long nid_emulated) {

		Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
		setTxidEmulated(txid_emulated);

		DBHelperInternal.insertNodeRelon(ctx, this_txid,
				txid_emulated, nid_emulated, (byte) 1,
				Consts.NID_INST, (byte) 1, getParent(),
				null, "neuronBounty");

		Long name_txid = Conversions.getSeededLongFromString(this_txid + "bounty");
		DBHelperInternal.insertNodeRelon(ctx, this_txid,
				name_txid, nid_emulated, (byte) 1,
				Consts.NID_NAME, (byte) 7,
				null, getName(), "neuronBounty");
	}

}
