/*
 * Registers an action-event neuron as an instance of the parent nid given at construction. A
 * keyless record is made with that parent, and only on NEW_OK is an instance relon from the new
 * nid to the parent written. When ANNE pays the fees, the relon is inserted directly with the
 * emulated txid as its id; otherwise it becomes an ANNE-hosted collaboration seeded from the txid.
 * Both validateTxStage and the FC_REVALIDATE-driven validateTxStage_ACCT_BIPASS set the owner to
 * NID_ANNE and the sponsor to the fee payer before the record call.
 */
package anne.neurons;

import anne.ANNE;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;

import brs.LegacyException;
import brs.db.sql.Db;

public class NeuronActionEvent extends Neuron {

	public NeuronActionEvent( String my_name, Long my_owner, Long my_parent,   Byte my_type , Long initiating_txid)  {
		
	    // The parent here is the caller's my_parent, which both validate methods reuse as the
	    // instance target and as the collaboration context.
	    super(my_name,  Consts.NID_ANNE , my_parent, null  , null, my_type, initiating_txid);
	    setOwnedBy(my_owner);
	}
	
	
	@Override
	public NEWNEURONSTATUS validateTxStage(Long this_txid, Long fees_from_nid)  throws LegacyException.NotValidException  {
	    //in this stage we just put the neuron into records w its new nid
	 
 Long nid_emulated = this.getNidEmulated();
 
 NEWNEURONSTATUS nns = null;
 ANNE.getHeight(); 

 
 //the ANNE node owns, the sender sponsors
this.setOwnedBy(Consts.NID_ANNE);
// Both setters must come before the record call, which reads them back as its owner and sponsor.
this.setSponsoredBy(fees_from_nid);
 

 
 try {
	nns= HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE( nid_emulated,  this.getName(), this.getParent(), 
			 this.getOwnedBy(), this.getSponsoredBy(),  (byte) 6, (byte) 1,
			 this_txid,      (byte) 0 );
} catch (LegacyException.NotCurrentlyValidException e) {
	throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
}  //inserts into validate tables
 
 // A non-NEW_OK status returns before the emulated txid is set or any relon is written, so the
 // final return always yields NEW_OK.
 if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
	 
	 return nns;
 }
 

	// This is set outside the database block, so the emulated txid is stored before any relon
	// insert runs.
	Long txid_emulated_classself = Conversions.getSeededLongFromAnotherLong(nid_emulated);        

 
 setTxidEmulated(txid_emulated_classself);
 
 
 Db.useDSLContext(ctx -> {
 
  // Only the collaboration branch uses this seed; the direct branch uses txid_emulated_classself
  // as the relon id.
  String mytxt=this_txid+"aevent";
  Long seeded = Conversions.getSeededLongFromString(mytxt);
  
 
 if (Consts.isANNE(fees_from_nid)) {
	 
	//from anne directly
		 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
				  txid_emulated_classself,  nid_emulated,  (byte) 1  ,   //rel to
				  Consts.NID_INST,    (byte) 1,
				  getParent(),null,  "neuronActionEvent" );
	 
 } else {
	  // a collaboration hosted by ANNE
	  Long wHOST_NID= Consts.NID_ANNE;
	  
	  String DEFAULT_EVAL="p";

	  Byte RELON_OPERATION = 5;

      Collab3Helper.insertNewCollab3( ctx, seeded,  nid_emulated,
    		  (byte) 1,
  		   Consts.NID_INST,    (byte) 1,
			  getParent(), null,
			  fees_from_nid,   wHOST_NID,  getParent(), DEFAULT_EVAL,
			  RELON_OPERATION, null);
  
 }
 
} //ctx

 );

 // genOuts runs after the database context has closed, once the relon inserts have finished.
 if (bDOINGCHASE) {
	 genOuts(nid_emulated);
 } 
 
 return nns;
	
	}
	
	
	////////////////////////validate BIPASS
	public NEWNEURONSTATUS  validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr,  Long this_txid, Long fees_from_nid)  throws LegacyException.NotValidException {
	    //in this stage we just put the neuron into records w its new nid
	
  Long nid_emulated = this.getNidEmulated();
	 
 // The bypass path has no fcr.bREDONEURON check and no genOuts call. It writes an instance relon
 // through insertNodeRelon_fixer at fcr.getHeight() before the payer-dependent relon.
 NEWNEURONSTATUS nns = null;
ANNE.getHeight();

 
//the ANNE node owns, the sender sponsors
this.setOwnedBy(Consts.NID_ANNE);
this.setSponsoredBy(fees_from_nid);
 

 
 try {
	// The record step goes through makeNewKeylessNeuronRec_fixer with fcr instead of the
	// validate-table call, with the same parent and record bytes as validateTxStage.
	nns= HelperFuncts.makeNewKeylessNeuronRec_fixer(this_txid,  fcr,      nid_emulated,  this.getName(), this.getParent(), 
			 this.getOwnedBy(), this.getSponsoredBy(),  (byte) 6, (byte) 1 );
} catch (LegacyException.NotCurrentlyValidException e) {
	throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
}
 
 if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
	 return nns;
 }
 

	 Long txid_emulated_classself = Conversions.getSeededLongFromAnotherLong(nid_emulated);
	 
	 setTxidEmulated(txid_emulated_classself);
	 

	 Db.useDSLContext(ctx -> {
	 DBHelperInternal.insertNodeRelon_fixer( ctx, this_txid, 
			  txid_emulated_classself,  nid_emulated,  (byte) 1 ,
			  Consts.NID_INST,    (byte) 1, 
			  getParent(), null, fcr.getHeight() );

  String mytxt=this_txid+"aevent";
  Long seeded = Conversions.getSeededLongFromString(mytxt);
 
 
 if (Consts.isANNE(fees_from_nid)) {
	 
	//from anne directly
		 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
				  txid_emulated_classself,  nid_emulated,  (byte) 1  ,   //rel to
				  Consts.NID_INST,    (byte) 1,
				  getParent(), null, "neuronActionEvent" );
	 
 } else {
	  // a collaboration hosted by ANNE
	  Long wHOST_NID= Consts.NID_ANNE;
	  
	  String DEFAULT_EVAL="p";

	  Byte RELON_OPERATION = 5;

      Collab3Helper.insertNewCollab3( ctx, seeded,  nid_emulated,
    		  (byte) 1,
  		   Consts.NID_INST,    (byte) 1,
			  getParent(), null,
			  fees_from_nid,   wHOST_NID,  getParent(), DEFAULT_EVAL,
			  RELON_OPERATION, null);
  
 }
 
 });
  

return nns;
}
	
	
}
