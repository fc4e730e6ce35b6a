/*
 * Registers an EC action neuron in two steps: a keyless neuron record is written first, and only
 * when that returns NEW_OK are its relons written inside one database context. The relons tie the
 * new nid to its class, give the action an eval relon pointing at itself, and attach its name. The
 * name goes in directly when ANNE pays the fees and as an ANNE-hosted collaboration otherwise.
 * Both entry points set the owner to NID_ANNE and the sponsor to the fee payer before the record
 * is made, and derive the emulated txid from the emulated nid.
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

/*
 * An EC action neuron: owned by ANNE and sponsored by the sender_nid.
 */
public class NeuronAction extends Neuron{
/**
 * The my_owner set here is replaced by NID_ANNE as soon as either validate method runs.
 */
public NeuronAction(String my_name, Long my_owner, String eval_callback,  Byte my_type , Long initiating_txid)  {
   
    super(my_name, Consts.NID_ANNE , Consts.NID_EC_ACTION, null   , eval_callback, my_type, initiating_txid);
    setOwnedBy(my_owner);
    
}
  


@Override
public NEWNEURONSTATUS validateTxStage(Long this_txid, Long fees_from_nid)  throws LegacyException.NotValidException {
	  //in this stage we just put the neuron into records w its new nid
	 
	 Long nid_emulated = this.getNidEmulated();
	NEWNEURONSTATUS nns = null;
	
	
	// These setters must run before the record call, which takes getOwnedBy and getSponsoredBy as
	// its owner and sponsor arguments.
	this.setOwnedBy(Consts.NID_ANNE);  //the ANNE node owns, the sender sponsors
	this.setSponsoredBy(fees_from_nid);

	 
	 try {
		nns= HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE( nid_emulated,  this.getName(), Consts.NID_EC_ACTION, 
				 this.getOwnedBy(), this.getSponsoredBy(),  (byte) 6, (byte) 0 ,
				 this_txid,    (byte) 0 );
	} catch (LegacyException.NotCurrentlyValidException e) {
		throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
	}  //inserts into validate tables
	 
	 // Any status other than NEW_OK returns before the database block, so a rejected neuron gets
	 // no relons and no emulated txid.
	 if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
		 return nns;  //NOT OK
	 }
	 
 Db.useDSLContext(ctx -> {
	 

 // The class relon's id is derived from nid_emulated, and the same value is kept as this neuron's
 // emulated txid.
 Long txid_emulated_classself = Conversions.getSeededLongFromAnotherLong(nid_emulated);
 
 setTxidEmulated(txid_emulated_classself);
 
 Long reporting_txid = this_txid;
 
 
 DBHelperInternal.insertNodeRelon( ctx, reporting_txid, 
		  txid_emulated_classself,  nid_emulated,  (byte) 1 ,
		  Consts.NID_CLASS,  (byte) 1,  Consts.NID_EC_ACTION,  //node_t2
		  null, "neuronAction" );
 
 // the action's eval relon on itself
 Long txid_emulated_self_from_anne = Conversions.getSeededLongFromAnotherLong(txid_emulated_classself);
 // This id is chained from txid_emulated_classself rather than from nid_emulated, so the self
 // relon takes the next seed in the same chain.
 DBHelperInternal.insertNodeRelon( ctx, reporting_txid, 
		  txid_emulated_self_from_anne,  nid_emulated,  (byte) 9 ,
		  Consts.NID_EC_ACTION,  (byte) 1,  nid_emulated,  //node_t2
		  null, "neuronAction" );


  String mytxt=this_txid+"corp";   //name relon gets its own id seeded from the txid
  Long seeded = Conversions.getSeededLongFromString(mytxt);
  
  // The payer decides the form of the name relon; the same seeded id is used on both branches.
  if (Consts.isANNE(fees_from_nid)) {
 DBHelperInternal.insertNodeRelon( ctx, reporting_txid, 
		  seeded,  nid_emulated,  (byte) 1  ,   //rel to
		  Consts.NID_NAME,    (byte) 7,
		  null, getName(), "neuronAction" );
  } else {
	  // a collaboration hosted by ANNE
	  Long wHOST_NID=Consts.NID_ANNE ;
	  String DEFAULT_EVAL="p";
	 
	  Byte RELON_OPERATION = 5;
	 
      Collab3Helper.insertNewCollab3( ctx, seeded,  nid_emulated, (byte) 1, Consts.NID_NAME, (byte) 7, null,  getName(),
				   fees_from_nid, wHOST_NID,  Consts.NID_EC_ACTION, DEFAULT_EVAL,
				  RELON_OPERATION, null);
	  
  }
 

 if (bDOINGCHASE) {
	  genOuts(nid_emulated);
  }
 
 }
 );
 
 // This line is reached only after the NEW_OK check, so it always returns NEW_OK.
 return nns;
 
}
  
/**
 * Does the same record step through makeNewKeylessNeuronRec_fixer with fcr; the emulated txid and
 * all relons are written only when fcr.bREDONEURON is set, and otherwise only the record call
 * runs.
 */
public NEWNEURONSTATUS  validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr,   Long this_txid, Long fees_from_nid)  throws LegacyException.NotValidException {
    //in this stage we just put the neuron into records w its new nid
 
 Long nid_emulated = this.getNidEmulated();
 
 NEWNEURONSTATUS nns = null;
 
 
this.setOwnedBy(Consts.NID_ANNE);  //the ANNE node owns, the sender sponsors
this.setSponsoredBy(fees_from_nid);
 
 
 try {
	nns= HelperFuncts.makeNewKeylessNeuronRec_fixer(this_txid,  fcr,      nid_emulated,  this.getName(), Consts.NID_EC_ACTION, 
			 this.getOwnedBy(), this.getSponsoredBy(),  (byte) 6, (byte) 0 );
} catch (LegacyException.NotCurrentlyValidException e) {
	throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
}
 
 if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
	 return nns;  //NOT OK
 }
 
 
 if (fcr.bREDONEURON) { Db.useDSLContext(ctx -> {
	 

	 Long txid_emulated_classself = Conversions.getSeededLongFromAnotherLong(nid_emulated);
	 
	 setTxidEmulated(txid_emulated_classself);
	 
	 // The class relon is written with insertNodeRelon_fixer at fcr.getHeight(), while the name
	 // relons below use the plain inserts.
	 DBHelperInternal.insertNodeRelon_fixer( ctx, this_txid, 
			  txid_emulated_classself,  nid_emulated,  (byte) 1 ,
			  Consts.NID_CLASS,  (byte) 1,  Consts.NID_EC_ACTION,  //node_t2
			  null,   fcr.getHeight() );
	 
	 // the action's eval relon on itself
	 Long txid_emulated_self_from_anne = Conversions.getSeededLongFromAnotherLong(txid_emulated_classself);
	 DBHelperInternal.insertNodeRelon_fixer( ctx, this_txid, 
			  txid_emulated_self_from_anne,  nid_emulated,  (byte) 9 ,
			  Consts.NID_EC_ACTION,  (byte) 1,  nid_emulated,  //node_t2
			  null,   fcr.getHeight() );
	 
	  String mytxt=this_txid+"act";
	  Long seeded = Conversions.getSeededLongFromString(mytxt);
	  
	  // a collaboration hosted by ANNE
	  Long wHOST_NID=Consts.NID_ANNE ;
	  String DEFAULT_EVAL="p";
	 
	  Byte RELON_OPERATION = 5;
	 
	  // The name relon's id is chained from seeded; the payer decides its form.
	  Long seeded_name = Conversions.getSeededLongFromAnotherLong(seeded);
	  
	  if (Consts.isANNE(fees_from_nid)) {
		  DBHelperInternal.insertNodeRelon( ctx, this_txid, 
				  seeded_name,  nid_emulated,  (byte) 1  ,   //rel to
				  Consts.NID_NAME,    (byte) 7,
				  null, getName(), "neuronAction" );
	  } else {
		  Collab3Helper.insertNewCollab3( ctx, seeded_name,  nid_emulated, (byte) 1, Consts.NID_NAME, (byte) 7, null,  getName(),
				   fees_from_nid, wHOST_NID,  Consts.NID_EC_ACTION, DEFAULT_EVAL,
				  RELON_OPERATION, null);
	  }
	 
	 if (bDOINGCHASE) {
		 genOuts(nid_emulated);
	 }
	 
 } //DSLContext blk
); } //ctx

  

// Returns NEW_OK whether or not the relons were written.
return nns;
}


}
