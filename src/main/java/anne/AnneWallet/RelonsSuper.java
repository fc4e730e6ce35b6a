/*
 * One relon as the data views hold it, whichever store it came from: a narr row of ANNE's
 * worldview, a relon kept only on this annode, or one built in memory (TEMP). It keeps where it
 * lives (space) and moves when it is saved elsewhere: updateSpace records the new space and, when
 * it was broadcast, the transaction that now carries it.
 */
package anne.AnneWallet;

import anne.ALEXANNDRIA.MEMHANDLER;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.gui.RelonDataEntry.DATA_SPACE;
import anne.utils.Consts;
import anne.utils.Conversions;

import com.google.gson.JsonObject;

public class RelonsSuper {

	private Long txid;
	private Long from_nid;
	private Byte type;
	private Long reln;
	private Byte to_type;
	private Long to_a;
	private String to_s;
	private Integer height;

	public DATA_SPACE space;

	public RelonsSuper(Long txid, Long from_nid, Byte type, Long reln, Byte to_type, Long to_a, String to_s, Integer height,
			DATA_SPACE space) {
		this.txid = txid;
		this.from_nid = from_nid;
		this.type = type;
		this.reln = reln;
		this.to_type = to_type;
		this.to_a = to_a;
		this.to_s = to_s;
		this.height = height;
		this.space = space;
	}

	public RelonsSuper(NarrRecord r) {
		this(r.getTransactionId(), r.getFromNid(), r.getType(), r.getReln(), r.getToType(), r.getToA(), r.getToS(),
				r.getHeight(), DATA_SPACE.ANNE);
	}

	public RelonsSuper(RelonsThisAnnodeOnlyRecord r) {
		this(r.getTransactionId(), r.getFromNid(), r.getType(), r.getReln(), r.getToType(), r.getToA(), r.getToS(),
				r.getHeight(), DATA_SPACE.LOCAL_ONLY);
	}

	public Long getTXID() {
		return txid;
	}

	public Long getFromNid() {
		return from_nid;
	}

	public void setFromNid(Long from_nid) {
		this.from_nid = from_nid;
	}

	public String getFromNidLongstr() {
		return from_nid == null ? "" : Conversions.getUnsignedString(from_nid);
	}

	public Byte getType() {
		return type;
	}

	public Long getReln() {
		return reln;
	}

	public String getRelnLongstr() {
		return reln == null ? "" : Conversions.getUnsignedString(reln);
	}

	/**
	 * The entry of the reln neuron, from the process-wide MEMHANDLER; null before there is one.
	 */
	public NeuronDataEntry getRelnNDE() {
		if (reln == null) {
			return null;
		}
		return MEMHANDLER.getNDEStatic(reln);
	}

	public Byte getToType() {
		return to_type;
	}

	public Long getToA() {
		return to_a;
	}

	public void setToA(Long to_a) {
		this.to_a = to_a;
	}

	public String getToS() {
		return to_s;
	}

	/**
	 * True for the relon that makes its neuron a class or an instance of another (type 1, reln
	 * class or inst).
	 */
	public Boolean isBEMaker() {
		if (type == null || reln == null || type.byteValue() != 1) {
			return false;
		}
		return reln.equals(Consts.NID_CLASS) || reln.equals(Consts.NID_INST);
	}

	public void updateSpace(DATA_SPACE space) {
		this.space = space;
	}

	public void updateSpace(DATA_SPACE space, Long new_txid) {
		this.space = space;
		this.txid = new_txid;
	}

	public JsonObject getJOForAPIPrint() {
		JsonObject jo = new JsonObject();
		jo.addProperty("txid", txid == null ? "" : Conversions.getUnsignedString(txid));
		jo.addProperty("from", getFromNidLongstr());
		jo.addProperty("type", type);
		jo.addProperty("reln", getRelnLongstr());
		NeuronDataEntry relnNDE = getRelnNDE();
		if (relnNDE != null && relnNDE.getName() != null) {
			jo.addProperty("reln_name", relnNDE.getName());
		}
		jo.addProperty("to_type", to_type);
		if (Consts.isToA__Type(to_type)) {
			jo.addProperty("to", to_a == null ? "" : Conversions.getUnsignedString(to_a));
		} else {
			jo.addProperty("to", to_s);
		}
		jo.addProperty("height", height);
		jo.addProperty("space", space == null ? "" : space.name());
		return jo;
	}

	public String getStringForLog() {
		String to = Consts.isToA__Type(to_type) ? (to_a == null ? "" : Conversions.getUnsignedString(to_a)) : to_s;
		return "relon " + (txid == null ? "" : Conversions.getUnsignedString(txid)) + " [" + space + "] "
				+ getFromNidLongstr() + " -" + type + ":" + getRelnLongstr() + "-> " + to_type + ":" + to;
	}

}
