/*
 * Creates and looks up location neurons: nodes whose be is NID_LOCATION and that must hang under a
 * parent through a constituent-of link. The static lookups query the NARR table by
 * case-insensitive text, owner and parent. getLocationByNameAndConstituent chooses between the
 * single-parent query and the alternate-be query, then pairs the rows that come back. Both
 * validate methods need setConstituentOfNID called first; they write the neuron record and, on
 * NEW_OK, the be link, the child-to-parent link and the parent-to-child backlink inside one
 * Db.useDSLContext call. parseLocationString splits free text into pieces for parse.
 */
package anne.neurons;

import static anne.db.tables.Narr.NARR;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;

import brs.LegacyException;
import brs.db.sql.Db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jooq.SelectConditionStep;

public class NeuronLocation extends Neuron{
	
	/**
	 * Relation used on the backlink written from the parent (constituent_of_nid) to the new
	 * location; setBacklinkReln replaces it before validation.
	 */
	public Long constituent_backlink_reln = Consts.NID_CONSTITUENT;

	/**
	 * Parent that the location is a constituent of; both validate methods throw NotValidException
	 * while it is null.
	 */
	public Long constituent_of_nid;
	/**
	 * Relation used on the link from the new location to its parent; setOfReln replaces it.
	 */
	public Long constituent_of_reln = Consts.NID_CONSTITUENT_OF;
	public ArrayList<Long> constituent_lineage;
			
	/**
	 * The be is fixed to NID_LOCATION and the parent argument passed up is always null.
	 */
	public NeuronLocation(String name, Long owned_by, String eval, Byte value_type, Long initating_txid) {
		super(name, owned_by, Consts.NID_LOCATION, null, eval, value_type, initating_txid);
	}

	public void setConstituentOfNID(Long constituent_of_nid) { this.constituent_of_nid = constituent_of_nid;}
	public void setBacklinkReln(Long backlink) {this.constituent_backlink_reln = backlink;}
	public void setOfReln(Long of_reln) {this.constituent_of_reln= of_reln;}

	/**
	 * Returns one row naming a location under parent cof, reached through one of of_reln_nids,
	 * owned by one of owned_by_nids, with text equal to text ignoring case; fetchAny gives an
	 * arbitrary row when several match and null when none do.
	 */
	public static NarrRecord getLocation(String text,
			Long cof, ArrayList<Long> owned_by_nids, ArrayList<Long> of_reln_nids) {
		

		NarrRecord dbRecord;
		dbRecord = Db.useDSLContext(ctx -> {
			SelectConditionStep<NarrRecord> request = ctx
					.selectFrom(NARR)
						.where(NARR.TO_A.eq(cof))
						.and(NARR.RELN.in(of_reln_nids))						
						.and(NARR.TYPE.eq((byte)1))
						.and(NARR.BE.eq(Consts.NID_LOCATION))
						.and(NARR.TEXT.equalIgnoreCase(text))
						.and(NARR.OWNED_BY.in(owned_by_nids));
			return request.fetchAny();
				});				
		return dbRecord;
	}


	/**
	 * Finds every ANNE-owned location row with this text, ignoring case and parent, so the same
	 * name under different parents yields several rows; an empty collection means none.
	 */
	public static Collection<NarrRecord> getNamedLocation(String text) {

		Collection<NarrRecord> dbRecords;
		dbRecords = Db.useDSLContext(ctx -> {
			SelectConditionStep<NarrRecord> request = ctx
					.selectFrom(NARR)
					.where(NARR.TYPE.eq((byte)1))
					.and(NARR.BE.eq(Consts.NID_LOCATION))
					.and(NARR.TEXT.equalIgnoreCase(text))	
					.and(NARR.OWNED_BY.eq(Consts.NID_ANNE));
			return request.fetch();
		});				
		return dbRecords;		
	}




	/**
	 * Returns two kinds of row in one query so the caller can pair them by FROM_NID: rows tying a
	 * matching location to parent cof and rows tying one to alt_be_nid.
	 */
	public static Collection<NarrRecord> getLocationViaConstituentAltBe(String text, 
			Long cof, Long alt_be_nid, ArrayList<Long> owned_by_nids, ArrayList<Long> of_reln_nids) {
		

		Collection<NarrRecord> dbRecords;
		dbRecords = Db.useDSLContext(ctx -> {
			// In jOOQ each and/or wraps everything built so far, so this reads ((parent cof
			// through a listed relation, with the filters) OR TO_A = alt_be_nid) AND type 1,
			// location be, a listed owner and matching text.
			SelectConditionStep<NarrRecord> request = ctx
					.selectFrom(NARR)
			.where(
					NARR.TO_A.eq(cof)
					.and(NARR.RELN.in(of_reln_nids))						

					.and(NARR.TYPE.eq((byte)1))
					.and(NARR.BE.eq(Consts.NID_LOCATION))
					.and(NARR.OWNED_BY.in(owned_by_nids))
					.and(NARR.TEXT.equalIgnoreCase(text))					
					.or
					(NARR.TO_A.eq(alt_be_nid))
					.and(NARR.TYPE.eq((byte)1))
					.and(NARR.BE.eq(Consts.NID_LOCATION))
					
					.and(NARR.OWNED_BY.in(owned_by_nids))

					
					.and(NARR.TEXT.equalIgnoreCase(text))
					
					)
					;
			return request.fetch();
		});				
		return dbRecords;
	}
	
	
	/**
	 * Owners are always ANNE plus the sender. Without alt_be_nid the result is the getLocation
	 * match; with it, a row is returned only for a node that has both a parent link and an alt-be
	 * link.
	 */
	public static NarrRecord getLocationByNameAndConstituent(String name, 
			Long parent_location, 
			Long alt_be_nid,
			Long sender_nid, 
			ArrayList<Long> of_reln_nids) {
		
		
		ArrayList<Long> owned_by_nids = new ArrayList<Long>();
		owned_by_nids.add(Consts.NID_ANNE);
		owned_by_nids.add(sender_nid);
		
		
		if (alt_be_nid == null) {
			return getLocation(name, parent_location, owned_by_nids, of_reln_nids);
		} else {
			Collection<NarrRecord> dbRecords = getLocationViaConstituentAltBe(name, parent_location, alt_be_nid, 
					owned_by_nids, of_reln_nids);
			ArrayList<Long> cof = new ArrayList<Long>();
			ArrayList<Long> altb = new ArrayList<Long>();			
			// A row whose relation is in of_reln_nids records its FROM_NID in cof, and a row
			// pointing at alt_be_nid records it in altb. The first row whose FROM_NID is already
			// in the other list is returned. Example: row (from 5, listed reln) puts 5 in cof; a
			// later row (from 5, TO_A alt_be_nid) finds 5 there and is returned. The relation test
			// runs first, so a row matching both goes to cof.
			for (NarrRecord r: dbRecords) {
				long reln = r.getReln();
				long to_a = r.getToA();
				long from_nid = r.getFromNid();
				if (of_reln_nids.indexOf(reln) != -1) {
					if (cof.indexOf(from_nid) == -1) {							
								if (altb.indexOf(from_nid) != -1) {
									//we have it
									return r;
								} else {
									//fyi we need to maintain the from nid of response
									cof.add(from_nid);
								}
							} //if (cof.indexOf(from_nid) == -1) {
					} else if (to_a == alt_be_nid) {
						if (altb.indexOf(from_nid) == -1) {
							if (cof.indexOf(from_nid) != -1) {
								return r;																				
							} else {
								altb.add(from_nid);
							}
						}
					}												
				}
	
			// No FROM_NID showed up in both lists, so no location meets both the parent and the
			// alternate be.
			return null;
		}
	}

	
	

	
	
	
	/**
	 * Replay variant driven by fcr. It writes the record through the fixer helper and writes links
	 * only when fcr.bREDONEURON is set. It also writes the name through Collab3Helper, and it
	 * never calls genOuts.
	 */
	public NEWNEURONSTATUS validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr, Long txid, 
			Long sender_nid) throws LegacyException.NotValidException {
		NEWNEURONSTATUS nns = null;
		
		Long nid_emulated = this.getNidEmulated();
		ANNE.getHeight();

		// Location neurons are always owned by ANNE; the sender is recorded only as sponsor.
		this.setOwnedBy(Consts.NID_ANNE);
		this.setSponsoredBy(sender_nid);
		
		if (constituent_of_nid == null) {
			throw new LegacyException.NotValidException("We MUST have a constituent of to make a location.");			
		}
				


		
		try {
			nns = HelperFuncts.makeNewKeylessNeuronRec_fixer(
					txid,
					fcr,
					nid_emulated, 
					this.getName(), 
					Consts.NID_LOCATION, 
					this.getOwnedBy(),  
					null, 
					(byte) 6, (byte) 1);
		} catch (LegacyException.NotCurrentlyValidException e) {
			// A not-currently-valid result from the helper is turned into a hard
			// NotValidException.
			throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");			
		}
		// Any status other than NEW_OK returns here before any link is written.
		if (!nns.equals(NEWNEURONSTATUS.NEW_OK)) {			
			return nns;
		}

		if (fcr.bREDONEURON) {
		Db.useDSLContext(ctx -> {
			//be node
			Long txid_emulated_parent = Conversions.getSeededLongFromString(nid_emulated.toString() + "beparent");
			// Be link: the new node is an instance of NID_LOCATION, with a txid seeded from
			// nid_emulated plus "beparent".
			DBHelperInternal.insertNodeRelon_fixer(ctx,
					txid,  
					txid_emulated_parent, 
					nid_emulated, (byte) 1,
					Consts.NID_INST, (byte) 1, 
					Consts.NID_LOCATION, 
					null,
					fcr.getHeight()); 		
			

			


			Long txid_emulated_bename = Conversions.getSeededLongFromString(nid_emulated.toString() + "bename");
			System.out.println("location txid_emulated_bename:" + txid_emulated_bename);
						
			// The name is stored as a collab3 entry whose txid is seeded from nid_emulated plus
			// "bename", a different seed from the be link's.
			Collab3Helper.insertNewCollab3(ctx, 
					txid_emulated_bename, 
					nid_emulated, (byte) 1, 	
					Consts.NID_NAME, (byte) 1,  
					null, 
					this.getName(),
					sender_nid, /* should be ANNE? or the sending neuron? */
					Consts.NID_ANNE, 
					Consts.NID_IMG, 
					"p", 
					(byte) 5, null);



			// This txid is kept on the neuron and also seeds the backlink below, so it must be
			// computed first.
			Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
			this.setTxidEmulated(txid_emulated);

			DBHelperInternal.insertNodeRelon_fixer(ctx, 
					txid,  
					txid_emulated , 
					nid_emulated, (byte) 1,
					this.constituent_of_reln, (byte) 1,
					constituent_of_nid,
					null,
					fcr.getHeight()); 

			String safeSeed = txid_emulated.toString() + this.getName() +"eval";
			long txid_emulated2 = Conversions.getSeededLongFromString(safeSeed);
			// Backlink from parent to child; its txid is seeded from txid_emulated, the name and
			// "eval".
			DBHelperInternal.insertNodeRelon(ctx,
					txid,
					txid_emulated2,
					constituent_of_nid, (byte) 3,
					this.constituent_backlink_reln, (byte) 1,
					nid_emulated,
					null,
					"neuronLocation const");	
			
			
		});
		}
		
		
		return nns;
	}

	
	
	/**
	 * Normal path, with the same owner rule and constituent requirement. It writes the record
	 * through the VALIDATE helper with the sponsor left null, then the be, child-to-parent and
	 * parent-to-child links, with no separate name entry.
	 */
	@Override
	public NEWNEURONSTATUS validateTxStage(Long txid, Long sender_nid) throws LegacyException.NotValidException {
		NEWNEURONSTATUS nns = null;
		
		Long nid_emulated = this.getNidEmulated();
		

		// Checked before any write, so a missing parent leaves nothing behind.
		if (constituent_of_nid == null) {
			throw new LegacyException.NotValidException("We MUST have a constituent of to make a location.");			
		}
				

		
		try {
			ANNE.getHeight();

			this.setOwnedBy(Consts.NID_ANNE);
			this.setSponsoredBy(sender_nid);
			
			nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(
					nid_emulated, 
					this.getName(), 
					Consts.NID_LOCATION, 
					this.getOwnedBy(),  
					null, 
					(byte) 6, (byte) 1,
					txid,
					(byte) 0);
		} catch (LegacyException.NotCurrentlyValidException e) {
			throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");			
		}
		if (!nns.equals(NEWNEURONSTATUS.NEW_OK)) {			
			return nns;
		}

		Db.useDSLContext(ctx -> {
			//be node
			Long txid_emulated_parent = Conversions.getSeededLongFromString(nid_emulated.toString() + "beparent");
			DBHelperInternal.insertNodeRelon(ctx,
					txid,  
					txid_emulated_parent, 
					nid_emulated, (byte) 1,
					Consts.NID_INST, (byte) 1, 
					Consts.NID_LOCATION, 
					null,
					"neuronLocationBe"); 		

			Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
			this.setTxidEmulated(txid_emulated);

			DBHelperInternal.insertNodeRelon(ctx, 
					txid,  
					txid_emulated , 
					nid_emulated, (byte) 1,
					this.constituent_of_reln, (byte) 1,
					constituent_of_nid,
					null,
					"neuronLocationBE_CO"); 

			String safeSeed = txid_emulated.toString() + this.getName() +"eval";
			long txid_emulated2 = Conversions.getSeededLongFromString(safeSeed);
			DBHelperInternal.insertNodeRelon(ctx,
					txid,
					txid_emulated2,
					constituent_of_nid, (byte) 3,
					this.constituent_backlink_reln, (byte) 1,
					nid_emulated,
					null,
					"neuronLocationHAS_CO");	
			
			
		});

		// When chasing, genOuts runs on the emulated nid only after all three links exist.
		if (bDOINGCHASE) {
			genOuts(nid_emulated); //move emulated id to regular id
		}
		
		return nns;
	}	
	
	
	
	/**
	 * True when getAnneNeuronWithBe finds a neuron with this id whose be is NID_LOCATION.
	 */
	public static Boolean locationExists(Long location_nid) {
		NeuronsRecord NREC = DBHelper.getAnneNeuronWithBe(location_nid, Consts.NID_LOCATION);
		if (NREC != null) {
			return true;
		}		
		return false;		
	}

	
	/**
	 * Same test, but a neuron owned by either the user or ANNE counts.
	 */
	public static Boolean locationExistsAnneOrUser(Long location_nid, Long user_nid) {
		List<Long> owned_by = new ArrayList<Long>();
		owned_by.add(user_nid);
		owned_by.add(Consts.NID_ANNE);
		NeuronsRecord NREC = DBHelper.getNeuronWithBe(location_nid, Consts.NID_LOCATION, owned_by);
		if (NREC != null) {
			return true;
		}		
		return false;		
	}

	/**
	 * Chooses the separator that yields more pieces; ties, including text with neither separator,
	 * go to the dash split. "Paris, France" gives 2 comma pieces against 1 dash piece, so commas
	 * win. The limit of 6 leaves any further separators inside the sixth piece.
	 */
	public static NeuronLocation parseLocationString(String location) {
		String[] commaParts = location.split(",",6); //max 6 pieces
		String[] dashParts = location.split("-",6); //max 6 pieces
		
		
		if (commaParts.length  > dashParts.length) {
			return parse(commaParts,location);
		}else {
			return parse(dashParts,location);
		}
	}

	/**
	 * Reverses the pieces so the last one comes first: parts ["Paris", " France"] give reversed ["
	 * France", "Paris"], since i = 1 lands at index 2 - 2 = 0.
	 */
	public static NeuronLocation parse(String[] parts,String location) {
		String[] reversed = new String[parts.length];
		//reverse array for processing
		for (int i = parts.length - 1; i>=0; i--) {
			reversed[parts.length - (i+1)] = parts[i];
		}
		System.out.println(reversed);
		for (String part: reversed) {
			part = part.trim();
			//remove invalid characters
			part = part.replaceAll("\\[|\\]|\\(|\\)+", "");
			System.out.println(part);
		}
		
		return null;
		
	}
	
}
