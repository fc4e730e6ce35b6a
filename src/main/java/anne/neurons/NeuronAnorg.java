/*
 * Registers an anorg neuron as an instance of NID_ANORG. The keyless record is made first, and
 * only on NEW_OK are the instance relon and the name relon written in one database context. The
 * name goes in directly when ANNE pays the fees and as an ANNE-hosted collaboration otherwise,
 * with its id seeded from the txid. validateAnorgName is the naming rule that the API checks
 * before an anorg is offered.
 */
package anne.neurons;

import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;

import brs.LegacyException;
import brs.db.sql.Db;

import java.util.regex.Pattern;

import org.jooq.DSLContext;

public class NeuronAnorg extends Neuron {

	/**
	 * Letters and digits in words joined by single spaces, with no leading or trailing space.
	 */
	private static final Pattern ANORG_NAME = Pattern.compile("^[A-Za-z0-9]+( [A-Za-z0-9]+)*$");

	/**
	 * The sender is kept as sponsor; both validate methods make ANNE the owner.
	 */
	public NeuronAnorg(String my_name, Long my_sponsor, String eval_callback, Byte my_type, Long initiating_txid) {
		super(my_name, Consts.NID_ANNE, Consts.NID_ANORG, my_sponsor, eval_callback, my_type, initiating_txid);
	}

	public static Boolean validateAnorgName(String name) {
		if (name == null) {
			return false;
		}
		return ANORG_NAME.matcher(name).matches();
	}

	@Override
	public NEWNEURONSTATUS validateTxStage(Long this_txid, Long fees_from_nid) throws LegacyException.NotValidException {

		Long nid_emulated = this.getNidEmulated();

		this.setOwnedBy(Consts.NID_ANNE);
		this.setSponsoredBy(fees_from_nid);

		NEWNEURONSTATUS nns = null;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid_emulated, this.getName(), Consts.NID_ANORG,
					this.getOwnedBy(), this.getSponsoredBy(), (byte) 6, (byte) 1,
					this_txid, (byte) 0);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("anorg nid " + nid_emulated + " is taken: " + e.getMessage());
		}

		if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
			return nns;
		}

		Db.useDSLContext(ctx -> {
			writeRelons(ctx, this_txid, nid_emulated, fees_from_nid);
		});

		if (bDOINGCHASE) {
			genOuts(nid_emulated);
		}

		return nns;
	}

	/**
	 * Replays the record through the fixer with fcr; the relons are written only when
	 * fcr.bREDONEURON is set. The sponsor is the one given at construction.
	 */
	public NEWNEURONSTATUS validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr, Long this_txid) throws LegacyException.NotValidException {

		Long nid_emulated = this.getNidEmulated();
		Long sponsor = this.getSponsoredBy();

		this.setOwnedBy(Consts.NID_ANNE);

		NEWNEURONSTATUS nns = null;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_fixer(this_txid, fcr, nid_emulated, this.getName(), Consts.NID_ANORG,
					this.getOwnedBy(), sponsor, (byte) 6, (byte) 1);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("anorg nid " + nid_emulated + " is taken: " + e.getMessage());
		}

		if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
			return nns;
		}

		if (fcr.bREDONEURON) {
			Db.useDSLContext(ctx -> {
				writeRelons(ctx, this_txid, nid_emulated, sponsor);
			});
		}

		return nns;
	}

	private void writeRelons(DSLContext ctx, Long this_txid, Long nid_emulated, Long fees_from_nid) {

		Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
		setTxidEmulated(txid_emulated);

		DBHelperInternal.insertNodeRelon(ctx, this_txid,
				txid_emulated, nid_emulated, (byte) 1,
				Consts.NID_INST, (byte) 1, Consts.NID_ANORG,
				null, "neuronAnorg");

		Long this_relon_txid = Conversions.getSeededLongFromString(this_txid + "anorg");

		if (Consts.isANNE(fees_from_nid)) {
			DBHelperInternal.insertNodeRelon(ctx, this_txid,
					this_relon_txid, nid_emulated, (byte) 1,
					Consts.NID_NAME, (byte) 7,
					null, getName(), "neuronAnorg");
		} else {
			Collab3Helper.insertNewCollab3(ctx, this_relon_txid, nid_emulated, (byte) 1, Consts.NID_NAME, (byte) 7, null, getName(),
					fees_from_nid, Consts.NID_ANNE, Consts.NID_ANORG, "p",
					(byte) 5, null);
		}
	}

}
