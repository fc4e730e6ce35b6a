/*
 * The base of every neuron that a transaction makes. A neuron is built from the transaction that
 * asks for it: its emulated nid is seeded from the initiating txid, so the same transaction always
 * yields the same nid, at validation and again at mining. validateTxStage puts the neuron record
 * and its be relon into the tables while the transaction is validated; applyTxStage, at mining,
 * gives the new nid its account. The subclasses write their own relons and call genOuts when a
 * chase asks for the outs of the new neuron.
 */
package anne.neurons;

import anne.db.tables.records.NarrRecord;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.HelperFuncts;

import brs.Account;
import brs.LegacyException;
import brs.db.sql.Db;

import java.util.ArrayList;
import java.util.Collection;

public class Neuron {

	/**
	 * Outcome of writing a new neuron record. NEW_OK means the record was made and the relons may
	 * follow; EXISTING_THROW means the nid is already taken and nothing more is written.
	 */
	public enum NEWNEURONSTATUS {
		NEW_OK,
		EXISTING_THROW
	}

	private String name;
	private Long owned_by;
	private Long parent;
	private Long sponsored_by;
	private String eval;
	private Byte value_type;
	private Long initiating_txid;

	/**
	 * 0 for a class, 1 for an instance. A neuron made under Consts.NID_CLASS starts as a class,
	 * any other as an instance; setNType changes it.
	 */
	private Byte ntype;

	private Long nid_emulated = null;
	private Long txid_emulated = null;

	/**
	 * The eval text, and its value as a number when the text is one (null otherwise).
	 */
	public String eval_string = null;
	public Long eval_long = null;

	/**
	 * When set, the record is made at this height instead of the current one.
	 */
	public Integer force_height = null;

	/**
	 * Set by a chase: the subclasses then load the outs of the new neuron into passthruOuts.
	 */
	public Boolean bDOINGCHASE = false;
	public Collection<NarrRecord> passthruOuts = null;

	public Neuron(String my_name, Long my_owner, Long my_parent, Long my_sponsor, String my_eval, Byte my_type, Long initiating_txid) {
		this.name = my_name;
		this.owned_by = my_owner;
		this.parent = my_parent;
		this.sponsored_by = my_sponsor;
		this.value_type = my_type;
		this.initiating_txid = initiating_txid;
		this.eval = my_eval;
		this.eval_string = my_eval;
		if (my_eval != null) {
			try {
				this.eval_long = Long.parseLong(my_eval.trim());
			} catch (NumberFormatException e) {
				this.eval_long = null;
			}
		}
		if (Consts.NID_CLASS.equals(my_parent)) {
			this.ntype = (byte) 0;
		} else {
			this.ntype = (byte) 1;
		}
		autogenNid();
	}

	/**
	 * Seeds the emulated nid from the initiating txid (an anndle's from the txid and "anndle", the
	 * nid MakeGlobalTx makes it under at mining); without a txid the nid stays unset.
	 */
	public void autogenNid() {
		if (initiating_txid == null) {
			return;
		}
		nid_emulated = this instanceof NeuronAnndle ? Conversions.getSeededLongFromString(initiating_txid + "anndle")
				: Conversions.getSeededLongFromAnotherLong(initiating_txid);
	}

	public Long getNidEmulated() {
		return nid_emulated;
	}

	/**
	 * Takes the given nid as the emulated one, as the collision retries do, and returns it.
	 */
	public Long setNewEmulated(long nid) {
		nid_emulated = nid;
		return nid_emulated;
	}

	/**
	 * Takes a nid chosen by the caller instead of the seeded one.
	 */
	public Long setNewEmulatedManual(Long manual_nid) {
		nid_emulated = manual_nid;
		return nid_emulated;
	}

	public void setTxidEmulated(Long txid) {
		this.txid_emulated = txid;
	}

	public String getName() {
		return name;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public Long getOwnedBy() {
		return owned_by;
	}

	public void setOwnedBy(Long owner) {
		this.owned_by = owner;
	}

	public Long getSponsoredBy() {
		return sponsored_by;
	}

	public void setSponsoredBy(Long sponsor) {
		this.sponsored_by = sponsor;
	}

	public Byte getNType() {
		return ntype;
	}

	public void setNType(Byte ntype) {
		this.ntype = ntype;
	}

	public void setForceHeight(Integer h) {
		this.force_height = h;
	}

	public void setDoingChase(Boolean bDOINGCHASE) {
		this.bDOINGCHASE = (bDOINGCHASE != null && bDOINGCHASE);
	}

	/**
	 * Loads every out of the new nid, so a chase sees the relons just written.
	 */
	public void genOuts(Long nid) {
		Collection<NarrRecord> outs = DBHelper.getAllOuts(nid);
		if (passthruOuts == null) {
			passthruOuts = new ArrayList<NarrRecord>();
		}
		if (outs != null) {
			passthruOuts.addAll(outs);
		}
	}

	public Collection<NarrRecord> getOuts() {
		return passthruOuts;
	}

	/**
	 * The default stage for a keyless neuron under its parent: the record is made with ANNE as
	 * owner unless one is set, and on NEW_OK the be relon (class or instance of the parent)
	 * follows. A taken nid returns EXISTING_THROW and writes nothing.
	 */
	public NEWNEURONSTATUS validateTxStage(Long this_txid, Long sponsor_nid) throws LegacyException {
		Long nid = getNidEmulated();
		if (nid == null) {
			throw new LegacyException.NotValidException("neuron has no emulated nid");
		}
		if (sponsor_nid != null) {
			setSponsoredBy(sponsor_nid);
		}
		if (getOwnedBy() == null) {
			setOwnedBy(Consts.NID_ANNE);
		}

		NEWNEURONSTATUS nns;
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid, getName(), getParent(),
					getOwnedBy(), getSponsoredBy(), (byte) 6, getNType(), this_txid, (byte) 0);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("nid " + nid + " is taken: " + e.getMessage());
		}
		if (!NEWNEURONSTATUS.NEW_OK.equals(nns)) {
			return nns;
		}

		final Long reln = (getNType() != null && getNType().byteValue() == 0) ? Consts.NID_CLASS : Consts.NID_INST;
		final Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid);
		setTxidEmulated(txid_emulated);

		Db.useDSLContext(ctx -> {
			DBHelperInternal.insertNodeRelon(ctx, this_txid, txid_emulated, nid, (byte) 1,
					reln, (byte) 1, getParent(), null, "neuron");
		});

		if (bDOINGCHASE) {
			genOuts(nid);
		}
		return nns;
	}

	/**
	 * Mining stage: the new nid gets its account, keyless, with an empty public key.
	 */
	public void applyTxStage() throws LegacyException.NotValidException {
		Long nid = getNidEmulated();
		if (nid == null) {
			throw new LegacyException.NotValidException("neuron has no emulated nid to apply");
		}
		Account account = Account.getOrAddAccount(nid);
		account.apply(new byte[32], 0);
	}

}
