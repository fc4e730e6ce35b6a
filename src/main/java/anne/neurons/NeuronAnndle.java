/*
 * Creates anndle neurons arranged in levels: a top-level anndle sits under NID_ANNDLE at level 0,
 * and makeSubAnndle builds a child one level below an existing anndle by reading that parent's
 * stored level. On NEW_OK, validateTxStage writes the instance relon and a level relon holding the
 * level as text. For sub anndles it also writes a pair of relons that link parent and child both
 * ways. The level text written here is what makeSubAnndle later parses, so both must use
 * NID_ANNDLE_LVL and a plain integer string.
 */
package anne.neurons;

import anne.db.tables.records.NarrRecord;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.HelperFuncts;

import brs.LegacyException;
import brs.db.sql.Db;

public class NeuronAnndle extends Neuron {
	
	/**
	 * These are fixed node ids built from signed-decimal strings; NID_ANNDLE_LVL, NID_SUBANNDLE
	 * and NID_SUBANNDLE_OF serve below as relon types and as the sub-anndle class.
	 */
	public static Long NID_RESOLVES_TO_ANNEID = Conversions.getSignedLong("7770557671924077616");
	
	public static Long NID_RESOLVES_TO_URI = Conversions.getSignedLong("7778625875487717827");

	public static Long NID_RESOLVES_TO_IPV4 = Conversions.getSignedLong("7770701407567396183");

	public static Long NID_RESOLVES_TO_IPV6 = Conversions.getSignedLong("7772083318109703659");

	
	public static Long NID_CMD_MAKE_SUBANNDLE = Conversions.getSignedLong("7777257285707664978");
	
	public static Long NID_SUBANNDLE_OF = Conversions.getSignedLong("7775674902351449345");
	
	public static Long NID_SUBANNDLE = Conversions.getSignedLong("7775386871234172677");
	
	public static Long  NID_ANNDLE_LVL  = Conversions.getSignedLong("7775100368007980447");
	
	private void setLvl(int v) {
		this.anndle_lvl = v;
	}
	
	private void setParentAnndle(Long n) {
		this.parent_anndle_nid = n;	
	}

	
	/**
	 * Level 0 with no parent marks a top-level anndle; among the shown code, only makeSubAnndle
	 * changes either field.
	 */
	private int anndle_lvl=0;   //if lvl0 parent is first level aka Consts.NID_ANNDLE
	private Long parent_anndle_nid=null;

	public NeuronAnndle(String my_name, Long my_sponsor,  String eval_callback,  Byte my_type   , Long initiating_txid)  {
	
	    super(my_name,  Consts.NID_ANNE , Consts.NID_ANNDLE , my_sponsor  , eval_callback, my_type, initiating_txid);
	  
	}
	
	
	//makes a sub anndle one level below the given parent anndle; null if the parent has no level
	public static NeuronAnndle makeSubAnndle( Long parent_anndle_nid, String name,   Long sponsor_nid, Long initiating_txid) {
		
		// A null record means the parent has no level relon, so no sub anndle is made.
		NarrRecord r = DBHelper.getBe( parent_anndle_nid,  NeuronAnndle.NID_ANNDLE_LVL );
		
		if (r == null) {
	return null;		} else {
			
			// Integer.parseInt throws NumberFormatException if the stored value is not an integer;
			// for example, a parent stored as "2" yields a child at level 3.
			int lvl = Integer.parseInt(r.getToS());

			// The name is passed both as the neuron name and as the eval callback.
			NeuronAnndle na = new NeuronAnndle(name,   sponsor_nid, name   ,  (byte) 7,  initiating_txid);
			na.setLvl(lvl+1);
			na.setParentAnndle(parent_anndle_nid);
			
			return na;
		}
		
	}
	

	@Override
	public NEWNEURONSTATUS validateTxStage(Long this_txid, Long sponsor_nid)  throws LegacyException.NotValidException {
		  //in this stage we just put the neuron into records w its new nid
	 
	 NEWNEURONSTATUS nns = null;
	 
	 Long actual_parent_class_nid = null;
	 
	// If either field marks a sub anndle, it goes under NID_SUBANNDLE, as every anndle from
	// makeSubAnndle does, with level at least 1 and a parent set.
	if (  (anndle_lvl == 0) && ( parent_anndle_nid == null )   ) {

			actual_parent_class_nid = Consts.NID_ANNDLE;
	 
	 } else {
	//level greater than zero or has a parent
		 actual_parent_class_nid = NeuronAnndle.NID_SUBANNDLE;
		 
	 }
		 
		 Long nid_emulated = this.getNidEmulated();
	 
	 try {
		// The owner is NID_ANNE here without any setOwnedBy call, and the sponsor is whatever
		// getSponsoredBy holds.
		nns= HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE( nid_emulated,  this.getName(), actual_parent_class_nid, 
				 Consts.NID_ANNE,  this.getSponsoredBy(),  (byte) 6, (byte) 0 ,
				 this_txid,     (byte) 0  );
	} catch (LegacyException.NotCurrentlyValidException e) {
		throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
	}  //inserts into validate tables
	 
	 if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
		 return nns;  //NOT OK
	 }
	 
	 
	 // A separate copy is needed because the lambda can capture only effectively final locals, and
	 // actual_parent_class_nid is assigned in two branches.
	 long actual_parent_class_nid2 = actual_parent_class_nid;
	 
 Db.useDSLContext(ctx -> {
	
 Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
 setTxidEmulated(txid_emulated);
 
 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
		  txid_emulated,  nid_emulated,  (byte) 1 ,
		  Consts.NID_INST,  (byte) 1,  actual_parent_class_nid2,  //node_t2
		  null, "neuronAnndle" );
 
 // Each relon of this neuron gets its own id from nid_emulated plus a distinct suffix: "lvl",
 // "suban" or "ofsuban".
 Long txid_lvl = Conversions.getSeededLongFromString( nid_emulated.toString()+"lvl");
 
 
    DBHelperInternal.insertNodeRelon( ctx, this_txid, 
	  txid_lvl,   nid_emulated,  (byte) 1,
	  NID_ANNDLE_LVL,   (byte) 4,  null,
	  anndle_lvl+"",  //the value
	  "neuronAnndle" );
	 
 
 // The parent gets a NID_SUBANNDLE relon pointing at the child, and the child gets a
 // NID_SUBANNDLE_OF relon back, so the link can be followed from either side.
 if (parent_anndle_nid != null) {	 
    
	 Long txid_emu_subanndle =Conversions.getSeededLongFromString( nid_emulated.toString()+"suban");
	 
	 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
			  txid_emu_subanndle,   parent_anndle_nid,  (byte) 3,
			  NID_SUBANNDLE,   (byte) 1,  nid_emulated,  //node_t2
			  null,
			  "neuronAnndle" );
			 
	 // reverse link from the sub anndle to its parent
	Long txid_emu_subanndle_of = Conversions.getSeededLongFromString( nid_emulated.toString()+"ofsuban");
	 
	 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
			  txid_emu_subanndle_of,   nid_emulated,  (byte) 1,
			  NID_SUBANNDLE_OF,   (byte) 1,  parent_anndle_nid,  //node_t2
			  null,  "neuronAnndle" );
	 
}

 // genOuts runs inside the database context, after the instance, level and parent relons.
 if (bDOINGCHASE) {
	 genOuts(nid_emulated);
	 
 } 
 
 });

 
return nns;
	
	}

}
