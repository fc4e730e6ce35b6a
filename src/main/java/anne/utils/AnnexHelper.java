/*
 * Decides whether a neuron may be annexed, prices it for API responses, and writes debug traces of
 * each step. enforceAnnexability looks the neuron up by nid and runs the full rule set, including
 * a check against the stored previous annex hash. AnnexHelperQuick runs a similar set on a record
 * the caller already holds. Both return null when annexation is allowed and a reason string
 * otherwise. calculatePriceNaked fills a caller-supplied JSON response from annexobj at the
 * current chain height. Rejections and boostie changes are logged through printAnnexDebug, tagged
 * with an ANNEXCHG phase.
 */
package anne.utils;

import anne.ANNE;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.BEMCHASE;
import anne.neurons.NeuronAnndle;
import anne.neurons.PDN;

import brs.db.sql.Db;
import brs.util.Convert;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;

import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;

public class AnnexHelper  {
	
	public static int RELON_SPONSOR_FIRE = 300;
	public static int RELON_VALUE = 2000;
	
	/**
	 * Tags the step that produced a debug trace; printAnnexDebug prints its name, and only
	 * ANNEX_MINING adds the extra lines for the price level after commit.
	 */
	public enum ANNEXCHG {
		ANNEX_API,
		BOOSTIES_API,
		ANNEX_VALIDATE,
		ANNEX_VIA_MERGE_API,
		BOOSTIES_VALIDATE,
		ANNEX_VIA_MERGE_VALIDATE,
		ANNEX_MINING,
		ANNEX_VIA_MERGE_MINING,
		BOOSTIES_MINING,
		ANNEX_GRACE,
		ANNEX_VIA_MERGE_GRACE
	}
	

	/**
	 * Always logs under BOOSTIES_MINING whatever step the caller is in; the neuron is read again
	 * after the increment for the trace.
	 */
	public static void bumpBoosties(DSLContext ctx,Long nid, long boosties) {
		NeuronHelper.incrimentBoosties(ctx, nid, boosties);
		NeuronsRecord nr = DBHelper.getNeuron(nid);
		printAnnexDebug(ANNEXCHG.BOOSTIES_MINING, null, nr, "bumpBoosties "+boosties, null);
	}
	
	/**
	 * Writes its answer into resp rather than returning it. Every rejection sets price_in_annies
	 * to 0, a reason and status bad, and an unknown nid is rejected first. Success sets status
	 * good and a result object whose annex_price carries the price, with no price_in_annies
	 * property.
	 */
	public static void calculatePriceNaked(JsonObject resp, Long nid) {
		NeuronsRecord nr = DBHelper.getNeuron(nid);
		if (nr == null) {
			resp.addProperty("price_in_annies", 0);
			resp.addProperty("reason",
					"This neuron doesn't exist.");
			resp.add("status", new JsonPrimitive("bad"));
			return;
		}
		Long owned_by = nr.getOwnedBy();

		// A null owner is handled the same as ownership by ANNE; any other owner ends in the final
		// else branch.
		if (owned_by == null || owned_by.longValue() == Consts.NID_ANNE.longValue()) {
			
			// The sys-class branch check applies only to neurons whose ntype is not 1.
			if (nr.getNtype().byteValue() != 1) {
				if (BEMCHASE.isChildOfClass(nid, Consts.NID_ANNE_SYS_CLASS)) {
					resp.addProperty("price_in_annies", 0);
					resp.addProperty("reason",
							"Non-inst neurons in the ANNE SYS CLASS be-tree branch are not annexable");
					resp.add("status", new JsonPrimitive("bad"));
					return;
				}
			}
			
			// Unlike AnnexHelperQuick and enforceAnnexability, this pricing path does not reject
			// sellables, streampays, numes or numestones.
			if (nr.getBe().longValue() == Consts.NID_ANNDLE.longValue()
					|| nr.getBe().longValue() == NeuronAnndle.NID_SUBANNDLE.longValue()) {
				resp.addProperty("price_in_annies", 0);
				resp.addProperty("reason",
						"YOU CANNOT ANNEX AN ANNDLE or SUBANNDLE.");
				resp.add("status", new JsonPrimitive("bad"));
				return;
			}
			
			if (nr.getBe().longValue() == Consts2.NID_GHOST_TAB.longValue()) {
				resp.addProperty("price_in_annies", 0);
				resp.addProperty("reason",
						"YOU CANNOT ANNEX A GHOST TAB!");
				resp.add("status", new JsonPrimitive("bad"));
				return;
			}
			
			if (nr.getBe().longValue() == Consts.NID_BOUNTY.longValue()) {
				resp.addProperty("price_in_annies", 0);
				resp.addProperty("reason",
						"YOU CANNOT ANNEX A BOUNTY.");
				resp.add("status", new JsonPrimitive("bad"));
				return;
			}
			
			if (nr.getBe().longValue() == Consts.NID_ASDF.longValue()) {
				resp.addProperty("price_in_annies", 0);
				resp.addProperty("reason",
						"YOU CANNOT ANNEX AN ASDF.");
				resp.add("status", new JsonPrimitive("bad"));
				return;
			}
			
			if (PDN.IsPDN_class(nr.getBe())) {
				resp.addProperty("price_in_annies", 0);
				resp.addProperty("reason",
						"YOU CANNOT ANNEX A PDN.");
				resp.add("status", new JsonPrimitive("bad"));
				return;
			}
			JsonObject rez = new JsonObject();
			
			resp.add("status", new JsonPrimitive("good"));
			int h = anne.ANNE.getBlockchain().getHeight();
			// Prices at the current chain height under the ANNEX_API phase, and every field of the
			// resulting annexobj is copied into the result object below.
			annexobj AO = annexobj.calculatePriceWithHeight(nr, ANNEXCHG.ANNEX_API, h,null);
			
			rez.addProperty("nid", Convert.toUnsignedLong(AO.nid));
			rez.addProperty("boosties", AO.boosties);
			rez.addProperty("sponsored_relons", AO.sponsored_relons);
			rez.addProperty("non_awareness_relons", AO.non_awareness_relons);
			rez.addProperty("price_lvl", AO.price_lvl);
			rez.addProperty("fibo_factor", AO.fibo_factor);
			rez.addProperty("rel_sponsor_val", AO.rel_sponsor_val);
			rez.addProperty("non_a_val", AO.non_a_val);
			rez.addProperty("factor_total", AO.factor_total);
			rez.addProperty("annex_price",AO.annex_price);
			
			resp.add("result", rez);
		} else {
			resp.addProperty("price_in_annies", 0);
			resp.addProperty("reason",
					"Must be owned by ANNE");
			resp.add("status", new JsonPrimitive("bad"));
		}
	}
	
	/**
	 * Writes a multi-line trace through AL1Log. A null neuron prints one marker line and returns,
	 * so A0 and newSponsor are ignored in that case. A0 may be null to skip its fields.
	 */
	public static void printAnnexDebug(ANNEXCHG phase,annexobj A0,NeuronsRecord neuron,String msg,Long newSponsor) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		
		if (neuron == null) {
			npab.AL1Log("************ ANNEX DEBUG *** NULL NEURON PTR *************");
			return;
		}
		
		// Resolves the neuron's display text before printing, so each trace costs one extra
		// lookup.
		String name = DBHelper.getTextFromNid(neuron.getNid());
		
		npab.AL1Log("************ ANNEX DEBUG *** phase "+ phase.toString() +"** h="+anne.ANNE.getHeight()+" *************");
		
		if(msg != null)
			npab.AL1Log("msg: "+msg);
		
		// The nid is printed both as a signed long and in unsigned form, so a negative stored id
		// can be matched to its unsigned text.
		npab.AL1Log("name:"+name + " nid:"+neuron.getNid()+ " ("+Conversions.getUnsignedString(neuron.getNid())+")");
		
		if (newSponsor != null) {
			npab.AL1Log("new sponsor:"+newSponsor+ " ("+Conversions.getUnsignedString(newSponsor)+")");
		}
		
		npab.AL1Log("price lvl (from neuron):"+neuron.getPriceLvl());
		// For ANNEX_MINING the level one above the stored one is also printed; for example, a
		// stored level of 4 prints 5 as the level after commit.
		if (phase.equals(ANNEXCHG.ANNEX_MINING))
			npab.AL1Log("price lvl after commit:"+(neuron.getPriceLvl()+1));
		
		if (neuron.getPrevAnnexPrice() != null) {
			npab.AL1Log("last annies:"+neuron.getPrevAnnexPrice());
		} else {
			npab.AL1Log("last annies: none");
		}
		
		if (A0 != null) {
			npab.AL1Log("A0_annex_price:"+A0.annex_price);
			npab.AL1Log("A0_price_lvl:"+A0.price_lvl);
			if (phase.equals(ANNEXCHG.ANNEX_MINING))
				npab.AL1Log("A0 price lvl after commit:"+(A0.price_lvl+1));
			npab.AL1Log("A0 boosties:"+A0.boosties);
			npab.AL1Log("A0_factor_total:"+A0.factor_total);
			npab.AL1Log("A0_fibo_factor:"+A0.fibo_factor);
			npab.AL1Log("A0_non_a_val:"+A0.non_a_val);
			npab.AL1Log("A0_non_awareness_relons:"+A0.non_awareness_relons);
			npab.AL1Log("A0_sponsored_relons:"+A0.sponsored_relons);
			npab.AL1Log("A0_rel_sponsor_val:"+A0.rel_sponsor_val);
		}
		
		
		
		npab.AL1Log("______________________________________________");
	}
	
	
	//will return an error string
	//is a a fast method
	public static String AnnexHelperQuick(NeuronsRecord nr, Long newSponsor,ANNEXCHG phase) {
		if (Consts.isKeylessSellable(nr.getOrigin())) {
			printAnnexDebug(phase,null,nr,"You cannot annex a sellable",newSponsor);
			return "You cannot annex a sellable";
		}
		// Ownership is compared by long value, so two distinct Long objects holding ANNE's nid
		// still match.
		if (nr.getOwnedBy() != null && nr.getOwnedBy().longValue() != Consts.NID_ANNE.longValue()) {
			printAnnexDebug(phase,null,nr,"ANNEX be owned by ANNE",newSponsor);
			return "Must be owned by ANNE";
		}
		
		// Rejects only when the current sponsor equals newSponsor; an unsponsored neuron, or one
		// with a different sponsor, passes.
		if (nr.getSponsoredBy() != null) {
			if (nr.getSponsoredBy().equals(newSponsor)) {
				printAnnexDebug(phase,null,nr,"ANNEX be owned by ANNE",newSponsor);
				return "Cannot annex a neuron you already sponsor.";
			}
		}
	
		
		
		if (nr.getBe().longValue() == Consts.NID_ANNDLE.longValue()
				|| nr.getBe().longValue() == NeuronAnndle.NID_SUBANNDLE.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX AN ANNDLE or SUBANNDLE.",newSponsor);
			return "YOU CANNOT ANNEX AN ANNDLE or SUBANNDLE.";
		}
		
		if (nr.getBe().longValue() == Consts2.NID_GHOST_TAB.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A GHOST TAB.",newSponsor);
			return "YOU CANNOT ANNEX A GHOST TAB.";
		}
		
		if (nr.getBe().longValue() == Consts.NID_BOUNTY.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A BOUNTY.",newSponsor);
			return "YOU CANNOT ANNEX A BOUNTY.";
		}
		
		if (nr.getBe().longValue() == Consts.NID_ASDF.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX AN ASDF.",newSponsor);
			return "YOU CANNOT ANNEX AN ASDF.";
		}
		
		if (nr.getBe().longValue() == Consts.NID_STREAMPAY.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A STREAMPAY.",newSponsor);
			return "YOU CANNOT ANNEX A STREAMPAY.";
		}
		
		if (nr.getBe().longValue() == Consts2.NID_NUME.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A NUME.",newSponsor);
			return "YOU CANNOT ANNEX A NUME.";
		}
		
		if (nr.getBe().longValue() == Consts2.NID_NUMESTONE.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A NUMESTONE.",newSponsor);
			return "YOU CANNOT ANNEX A NUMESTONE.";
		}
		
		if (PDN.IsPDN_class(nr.getBe())) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A PDN.",newSponsor);
			return "YOU CANNOT ANNEX A PDN.";
		}
		
		
		
		
		// Neurons whose be is the Gregorian date class skip the sys-class branch check, so they
		// stay annexable even inside that branch.
		if (nr.getBe().longValue() != Consts.NID_DATE_GREGORIAN.longValue()) {
			if (BEMCHASE.isChildOfClass(nr.getNid(), Consts.NID_ANNE_SYS_CLASS)) {
				printAnnexDebug(phase,null,nr,"Neurons in the ANNE SYS CLASS be-tree branch are not annexable",newSponsor);
				return "Neurons in the ANNE SYS CLASS be-tree branch are not annexable";
			}
		}
		
		return null;
	}
	
	//will return an error string
	public static String enforceAnnexability(Long nid,String ref_hash, String thisFullHash, Long newSponsor, ANNEXCHG phase) {
		NeuronsRecord nr = DBHelper.getNeuron(nid);
		// An unknown nid returns its message without a debug trace, because printAnnexDebug needs
		// the record.
		if (nr == null) return "this nid "+nid+" does not exist in your annode.";
		
		
		if (Consts.isKeylessSellable(nr.getOrigin())) {
			printAnnexDebug(phase,null,nr,"You cannot annex a sellable",newSponsor);
			return "You cannot annex a sellable";
		}
		
		if (nr.getOwnedBy() != null && nr.getOwnedBy().longValue() != Consts.NID_ANNE.longValue()) {
			printAnnexDebug(phase,null,nr,"ANNEX must be owned by ANNE",newSponsor);
			return "Must be owned by ANNE";
		}
		
		// Only instances (ntype 1) of an identity class are rejected; a non-instance neuron of
		// that class goes on to the later checks.
		if (Consts.IsIdentity_class(nr.getBe()) && nr.getNtype().byteValue() == 1) {
			printAnnexDebug(phase,null,nr,"Can't annex an instance of the identity class",newSponsor);
			return "Cannot annex an instance of the identity class.";
		}
	
		
		if (nr.getSponsoredBy() != null) {
			if (nr.getSponsoredBy().equals(newSponsor)) {
				printAnnexDebug(phase,null,nr,"ANNEX be owned by ANNE",newSponsor);
				return "Cannot annex a neuron you already sponsor.";
			}
		}
	
		
		
		if (nr.getBe().longValue() == Consts.NID_ANNDLE.longValue()
				|| nr.getBe().longValue() == NeuronAnndle.NID_SUBANNDLE.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX AN ANNDLE or SUBANNDLE.",newSponsor);
			return "YOU CANNOT ANNEX AN ANNDLE or SUBANNDLE.";
		}
		
		if (nr.getBe().longValue() == Consts2.NID_GHOST_TAB.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A GHOST TAB.",newSponsor);
			return "YOU CANNOT ANNEX A GHOST TAB.";
		}
		
		if (nr.getBe().longValue() == Consts.NID_BOUNTY.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A BOUNTY.",newSponsor);
			return "YOU CANNOT ANNEX A BOUNTY.";
		}
		
		if (nr.getBe().longValue() == Consts.NID_ASDF.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX AN ASDF.",newSponsor);
			return "YOU CANNOT ANNEX AN ASDF.";
		}
		
		if (nr.getBe().longValue() == Consts.NID_STREAMPAY.longValue()) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A STREAMPAY.",newSponsor);
			return "YOU CANNOT ANNEX A STREAMPAY.";
		}
		
		// These two rejections return without calling printAnnexDebug, so they leave no trace in
		// the AL1 log.
		if (nr.getBe().longValue() == Consts2.NID_NUME.longValue()) {
			return "YOU CANNOT ANNEX A NUME.  NOPE.";
		}
		
		if (nr.getBe().longValue() == Consts2.NID_NUMESTONE.longValue()) {
			return "YOU CANNOT ANNEX A NUMESTONE.";
		}
		
		if (PDN.IsPDN_class(nr.getBe())) {
			printAnnexDebug(phase,null,nr,"YOU CANNOT ANNEX A PDN.",newSponsor);
			return "YOU CANNOT ANNEX A PDN.";
		}
		
		if (nr.getBe().longValue() != Consts.NID_DATE_GREGORIAN.longValue()) {
			if (BEMCHASE.isChildOfClass(nid, Consts.NID_ANNE_SYS_CLASS)) {
				printAnnexDebug(phase,null,nr,"Neurons in the ANNE SYS CLASS be-tree branch are not annexable",newSponsor);
				return "Neurons in the ANNE SYS CLASS be-tree branch are not annexable";
			}
		}
		
		
		
		//the following will check if there is a FULL-REF_HASH, and if so, if its the same as that in the neuron
		byte[] fullHash = nr.getPrevAnnexHash();
		// Runs only when the neuron has a stored previous annex hash and the caller gave a
		// non-empty ref_hash; a null or empty ref_hash skips the check. The comparison is an exact
		// string match against the Convert.toHexString output, so letter case must match too.
		if (fullHash != null && fullHash.length > 0 && ref_hash !=null && ref_hash.length() > 0) {
			String fh = Convert.toHexString(fullHash);
			if (!fh.equals(ref_hash)) {
				printAnnexDebug(phase,null,nr,"must reference the full ref hash of the previous annex",newSponsor);
				return "must reference the full ref hash of the previous annex";
			}
		}
		
		
		
		return null; //its all good
			
	}
	
	/**
	 * Returns the nth Fibonacci number counting from 1. For nth 5, the loop appends 3 and then 5
	 * and returns 5; an nth of 0 or below skips the loop and returns 0.
	 */
	public static int nthFib(int nth) {
		if (nth==1) return 1;
		if (nth==2) return 1;
		if (nth==3) return 2;
		ArrayList<Integer> seq = new ArrayList<Integer>();
		
		seq.add(1);
		seq.add(1);
		seq.add(2);
    	int nextval = 0;
    	// Each pass appends seq[n] = seq[n-1] + seq[n-2], so after the last pass nextval holds
    	// element nth-1, which is the nth number.
    	for(int n = 3; n < nth; n++) {
    		nextval = seq.get(n-1)+seq.get(n-2);
    	    seq.add(nextval);
    	}
		return nextval;
	}
	
	/**
	 * Returns up to limit Narr rows whose reln is NID_ANNEX and whose to_type is 1, newest height
	 * first.
	 */
	public static Collection<NarrRecord> queryForLatestXANNEX(int limit) {
		return Db.useDSLContext(ctx -> {
	            SelectConditionStep<NarrRecord> request =
	                    ctx.selectFrom(Narr.NARR).
	                            where(Narr.NARR.RELN.eq(Consts.NID_ANNEX)).
	                            and(Narr.NARR.TO_TYPE.eq((byte) 1));
	            return request.orderBy(Narr.NARR.HEIGHT.desc()).limit(limit).fetch();
	        });
	}
}
