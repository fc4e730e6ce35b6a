/*
 * One neuron as the data views hold it: its nid, names, be and the relons gathered about it, in
 * the space it lives in (ANNE's worldview, this annode only, or memory). chase loads its relons
 * once from the store of its space; relons from it are its outs, relons pointing at it its ins, and
 * relons that use it as their reln its relns. Type 1 relons give it its be (class or instance of)
 * and its names. Local neurons, which live only on this annode, take nids whose decimal form
 * starts with 99999.
 */
package anne.AnnePeerStream;

import static anne.db.tables.Narr.NARR;

import anne.ALEXANNDRIA.MEMHANDLER;
import anne.AnneWallet.RelonsSuper;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.gui.RelonDataEntry;
import anne.gui.RelonDataEntry.DATA_SPACE;
import anne.neurons.BEMCHASE;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LOCALRELONHELPER;

import brs.db.sql.Db;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

public class NeuronDataEntry {

	private static final String LOCAL_PREFIX = "99999";
	private static final SecureRandom RANDOM = new SecureRandom();

	public Long nid = null;
	public String name = null;
	public String abbreviation = null;
	public DATA_SPACE space = DATA_SPACE.ANNE;

	public Long be_nid = null;
	public NeuronDataEntry parentNDE = null;
	/** 0 for a class, 1 for an instance, null while no be relon has been seen. */
	public Byte ntype = null;

	public Boolean isEmpty = true;
	public Boolean bCHASED = false;

	public ArrayList<RelonsSuper> super_relons = new ArrayList<RelonsSuper>();
	public ArrayList<RelonsSuper> super_relons_IN = new ArrayList<RelonsSuper>();
	public ArrayList<RelonsSuper> super_relons_RELNS = new ArrayList<RelonsSuper>();

	private ArrayList<String> akas = new ArrayList<String>();

	public Boolean bLOADED_PARAM_DEFINITION = false;
	private ArrayList<RelonDataEntry> params = new ArrayList<RelonDataEntry>();

	public NeuronDataEntry(Long nid) {
		this.nid = nid;
		if (nid != null && isLocal9s(nid)) {
			this.space = DATA_SPACE.LOCAL_ONLY;
		}
	}

	public NeuronDataEntry(Long nid, DATA_SPACE space) {
		this.nid = nid;
		this.space = space;
	}

	public NeuronDataEntry(Long nid, String name, DATA_SPACE space) {
		this.nid = nid;
		this.name = name;
		this.space = space;
	}

	// ---------------------------------------------------------------- local nids

	/**
	 * True for the nids of local neurons: their decimal form starts with 99999.
	 */
	public static boolean isLocal9s(long nid) {
		return Conversions.getUnsignedString(nid).startsWith(LOCAL_PREFIX);
	}

	/**
	 * A fresh random local nid: 99999 followed by thirteen random digits.
	 */
	public static long GEN_RANDOM_LOCAL_NID() {
		StringBuilder sb = new StringBuilder(LOCAL_PREFIX);
		for (int i = 0; i < 13; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return Long.parseLong(sb.toString());
	}

	// ---------------------------------------------------------------- names

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addAKA(String aka) {
		if (aka == null || aka.equals(name) || akas.contains(aka)) {
			return;
		}
		akas.add(aka);
	}

	public String getNidLongstr() {
		return nid == null ? null : Conversions.getUnsignedString(nid);
	}

	/**
	 * The name, else the first aka, else the nid written out.
	 */
	public String getBestName() {
		if (name != null && name.length() > 0) {
			return name;
		}
		if (!akas.isEmpty()) {
			return akas.get(0);
		}
		return getNidLongstr();
	}

	/**
	 * The shortest of the name and the akas, or null when there is none.
	 */
	public String getShortestName() {
		String shortest = (name != null && name.length() > 0) ? name : null;
		for (String aka : akas) {
			if (shortest == null || aka.length() < shortest.length()) {
				shortest = aka;
			}
		}
		return shortest;
	}

	public String getNtypeText() {
		if (ntype == null) {
			return "not set";
		}
		return ntype.byteValue() == 0 ? "class" : "inst";
	}

	public String getSpaceText() {
		return space == null ? "" : space.name();
	}

	public Long getBeNid() {
		return be_nid;
	}

	// ---------------------------------------------------------------- space

	public Boolean isLocal() {
		return space != DATA_SPACE.ANNE;
	}

	/**
	 * True for a neuron of ANNE's worldview, one that is neither local nor only in memory.
	 */
	public Boolean isReal() {
		return space == DATA_SPACE.ANNE && (nid == null || !isLocal9s(nid));
	}

	public void updateSpace(DATA_SPACE space) {
		this.space = space;
	}

	public void setChased(boolean bCHASED) {
		this.bCHASED = bCHASED;
	}

	/**
	 * The neuron takes a new nid; its relons follow it, and the txids of those it made are added
	 * to delete_txids, as they are to be replaced under the new nid.
	 */
	public void updateNEWNID(ArrayList<Long> delete_txids, Long old_nid, Long new_nid) {
		this.nid = new_nid;
		ArrayList<RelonsSuper> all = new ArrayList<RelonsSuper>(super_relons);
		all.addAll(super_relons_IN);
		all.addAll(super_relons_RELNS);
		for (RelonsSuper r : all) {
			if (old_nid.equals(r.getFromNid())) {
				r.setFromNid(new_nid);
				if (r.getTXID() != null && delete_txids != null && !delete_txids.contains(r.getTXID())) {
					delete_txids.add(r.getTXID());
				}
			}
			if (Consts.isToA__Type(r.getToType()) && old_nid.equals(r.getToA())) {
				r.setToA(new_nid);
			}
		}
	}

	// ---------------------------------------------------------------- relons

	public ArrayList<RelonsSuper> getRelonsSuper() {
		return super_relons;
	}

	public int getSuperRelonCnt() {
		return super_relons.size();
	}

	public int getSuperRelonINCnt() {
		return super_relons_IN.size();
	}

	public int getSuperRelonRELNSCnt() {
		return super_relons_RELNS.size();
	}

	private static boolean holds(ArrayList<RelonsSuper> list, RelonsSuper r) {
		if (r.getTXID() == null) {
			return false;
		}
		for (RelonsSuper x : list) {
			if (r.getTXID().equals(x.getTXID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Files the relon as an out, an in or a reln use of this neuron; one that is none of them is
	 * filed with the outs. A txid already filed is not filed again.
	 */
	private void file(RelonsSuper r) {
		ArrayList<RelonsSuper> list = super_relons;
		if (nid != null && !nid.equals(r.getFromNid())) {
			if (Consts.isToA__Type(r.getToType()) && nid.equals(r.getToA())) {
				list = super_relons_IN;
			} else if (nid.equals(r.getReln())) {
				list = super_relons_RELNS;
			}
		}
		if (!holds(list, r)) {
			list.add(r);
		}
		isEmpty = false;
	}

	/**
	 * What a type 1 out of this neuron says about it: its be, or a name.
	 */
	private void takeProperty(RelonsSuper r) {
		if (nid == null || !nid.equals(r.getFromNid()) || r.getType() == null || r.getType().byteValue() != 1) {
			return;
		}
		if (r.getToType() != null && r.getToType().byteValue() == 1) {
			addAnyBe(r.getToA(), r.getReln());
		} else if (r.getToType() != null && r.getToType().byteValue() == 7) {
			addBeText(r.getToS(), r.getReln());
		}
	}

	public void addSuperRelon(RelonsSuper r) {
		if (r == null) {
			return;
		}
		file(r);
		takeProperty(r);
	}

	public void addNarrRel(NarrRecord r) {
		if (r == null) {
			return;
		}
		RelonsSuper rs = new RelonsSuper(r);
		file(rs);
		takeProperty(rs);
	}

	public void addLocalRel(RelonsThisAnnodeOnlyRecord r) {
		if (r == null) {
			return;
		}
		RelonsSuper rs = new RelonsSuper(r);
		file(rs);
		takeProperty(rs);
	}

	public void addNarrRels(Collection<NarrRecord> rels) {
		for (NarrRecord r : rels) {
			addNarrRel(r);
		}
	}

	public void addLocalRels(Collection<RelonsThisAnnodeOnlyRecord> rels) {
		for (RelonsThisAnnodeOnlyRecord r : rels) {
			addLocalRel(r);
		}
	}

	/**
	 * A class or inst relon makes to_a this neuron's be.
	 */
	public void addAnyBe(Long to_a, Long reln) {
		if (to_a == null || reln == null) {
			return;
		}
		if (reln.equals(Consts.NID_CLASS)) {
			ntype = 0;
		} else if (reln.equals(Consts.NID_INST)) {
			ntype = 1;
		} else {
			return;
		}
		be_nid = to_a;
		parentNDE = MEMHANDLER.getNDEStatic(to_a);
	}

	/**
	 * A name relon names the neuron when it has no name yet and is an aka of it otherwise; an aka
	 * relon is an aka.
	 */
	public void addBeText(String text, Long reln) {
		if (text == null || reln == null) {
			return;
		}
		if (reln.equals(Consts.NID_NAME)) {
			if (name == null) {
				name = text;
			} else {
				addAKA(text);
			}
		} else if (reln.equals(Consts.NID_AKA)) {
			addAKA(text);
		}
	}

	/**
	 * Loads the relons once, from the store of the neuron's space; a neuron only in memory has
	 * none to load.
	 */
	public void chase() {
		if (bCHASED) {
			return;
		}
		if (space == DATA_SPACE.LOCAL_ONLY) {
			chaseAllLocal();
		} else if (space == DATA_SPACE.ANNE) {
			chaseAllReal();
		}
	}

	/**
	 * Loads the outs and the ins of ANNE's worldview; false when there is no nid or nothing was
	 * found.
	 */
	public Boolean chaseAllReal() {
		if (nid == null) {
			return false;
		}
		if (bCHASED) {
			return true;
		}
		Collection<NarrRecord> rels = new ArrayList<NarrRecord>();
		Collection<NarrRecord> outs = DBHelper.getAllOuts(nid);
		if (outs != null) {
			rels.addAll(outs);
		}
		rels.addAll(Db.useDSLContext(ctx -> {
			return ctx.selectFrom(NARR).where(NARR.TO_A.eq(nid)).and(NARR.TO_TYPE.eq((byte) 1))
					.orderBy(NARR.HEIGHT.asc()).fetch();
		}));
		if (rels.isEmpty()) {
			return false;
		}
		addNarrRels(rels);
		setChased(true);
		return true;
	}

	/**
	 * Loads the relons kept on this annode; false when there is no nid or nothing was found.
	 */
	public Boolean chaseAllLocal() {
		if (nid == null) {
			return false;
		}
		if (bCHASED) {
			return true;
		}
		Collection<RelonsThisAnnodeOnlyRecord> rels = LOCALRELONHELPER.getAllFrom(nid);
		if (rels == null || rels.isEmpty()) {
			return false;
		}
		addLocalRels(rels);
		setChased(true);
		return true;
	}

	// ---------------------------------------------------------------- views

	public JsonArray getRelonsReturnerJO() {
		JsonArray ja = new JsonArray();
		for (RelonsSuper r : super_relons) {
			ja.add(r.getJOForAPIPrint());
		}
		return ja;
	}

	public JsonObject getJO() {
		JsonObject jo = new JsonObject();
		jo.addProperty("name", getBestName());
		jo.addProperty("nid", getNidLongstr());
		jo.addProperty("nid_signed", nid + "");
		jo.addProperty("space", getSpaceText());
		jo.addProperty("ntype", getNtypeText());
		if (parentNDE != null) {
			jo.addProperty("be", parentNDE.getBestName());
		} else if (be_nid != null) {
			jo.addProperty("be", Conversions.getUnsignedString(be_nid));
		} else {
			jo.addProperty("be", "not set");
		}
		jo.addProperty("outs_cnt", getSuperRelonCnt());
		jo.add("outs", getRelonsReturnerJO());
		return jo;
	}

	// ---------------------------------------------------------------- parameter definitions

	/**
	 * The data type this neuron's values take: the target of its data_type relon, else the one its
	 * be line gives. Null when none is stated.
	 */
	public NeuronDataEntry getToTypeEnder() {
		chase();
		for (RelonsSuper r : super_relons) {
			if (MEMHANDLER.data_type.equals(r.getReln()) && r.getToA() != null) {
				return MEMHANDLER.getNDEStatic(r.getToA());
			}
		}
		for (Long be : BEMCHASE.getOrMakeBEM_SOLO(nid, true)) {
			NeuronDataEntry up = MEMHANDLER.getNDEStatic(be);
			if (up == null) {
				break;
			}
			up.chase();
			for (RelonsSuper r : up.super_relons) {
				if (MEMHANDLER.data_type.equals(r.getReln()) && r.getToA() != null) {
					return MEMHANDLER.getNDEStatic(r.getToA());
				}
			}
		}
		return null;
	}

	public ArrayList<RelonDataEntry> getAllParamsList() {
		return params;
	}

	/**
	 * Loads the parameters this class defines for its members, and those of the classes on its be
	 * line: each BE_CHILDREN_RELN relon names one.
	 */
	public ArrayList<RelonDataEntry> loadAllParams(MEMHANDLER mh) {
		params = new ArrayList<RelonDataEntry>();
		ArrayList<Long> classes = new ArrayList<Long>();
		classes.add(nid);
		classes.addAll(BEMCHASE.getOrMakeBEM_SOLO(nid, true));
		for (Long class_nid : classes) {
			NeuronDataEntry cls = class_nid.equals(nid) ? this : mh.getOrMakeNeuron(class_nid, DATA_SPACE.ANNE);
			cls.chase();
			for (RelonsSuper r : cls.super_relons) {
				if (!MEMHANDLER.BE_CHILDREN_RELN.equals(r.getReln()) || r.getToA() == null) {
					continue;
				}
				boolean known = false;
				for (RelonDataEntry p : params) {
					if (p.param_reln.equals(r.getToA())) {
						known = true;
					}
				}
				if (!known) {
					params.add(new RelonDataEntry(class_nid, r.getToA(), mh.getText(r.getToA()), cls.space));
				}
			}
		}
		bLOADED_PARAM_DEFINITION = true;
		return params;
	}

	/**
	 * True when this neuron carries a relon with the parameter's reln.
	 */
	public Boolean hasMetDef(RelonDataEntry paramRelon) {
		if (paramRelon == null || paramRelon.param_reln == null) {
			return false;
		}
		chase();
		for (RelonsSuper r : super_relons) {
			if (paramRelon.param_reln.equals(r.getReln())) {
				return true;
			}
		}
		return false;
	}

}
