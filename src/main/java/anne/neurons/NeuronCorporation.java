/*
 * Registers a corporation neuron as an instance of NID_COMPANY: the keyless record is made first,
 * and only on NEW_OK are the instance relon and a name relon written in one database context. The
 * name goes in directly when ANNE pays the fees and as an ANNE-hosted collaboration otherwise,
 * with its id seeded from the txid. validateTxStage_ACCT_BIPASS does the record step with an
 * FC_REVALIDATE and writes the relons only when fcr.bREDONEURON is set, without calling genOuts.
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

public class NeuronCorporation extends Neuron {



public NeuronCorporation(String my_name, Long my_owner,   String eval_callback,  Byte my_type, Long initiating_txid)  {
    // my_owner is passed to the superclass here, but both validate methods replace the owner with
    // NID_ANNE before the record is made.
    super(my_name,  my_owner , Consts.NID_COMPANY , null  , eval_callback, my_type, initiating_txid);
    setOwnedBy(my_owner);
    
}
  


@Override
public NEWNEURONSTATUS validateTxStage(Long this_txid, Long fees_from_nid)  throws LegacyException.NotValidException {
	  //in this stage we just put the neuron into records w its new nid
	 
	
	 NEWNEURONSTATUS nns = null;
	 
	Long nid_emulated = this.getNidEmulated();
	
	ANNE.getHeight();

	 
	//the ANNE node owns, the sender sponsors
	this.setOwnedBy(Consts.NID_ANNE);
	// These setters must run first, because the record call reads getOwnedBy and getSponsoredBy as
	// its owner and sponsor.
	this.setSponsoredBy(fees_from_nid);
	 
	 
	 try {
		nns= HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE( nid_emulated,  this.getName(), Consts.NID_COMPANY, 
				 this.getOwnedBy(), this.getSponsoredBy(),  (byte) 6, (byte) 1 ,
				 this_txid,          (byte) 0 );
	} catch (LegacyException.NotCurrentlyValidException e) {
		throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
	}  //inserts into validate tables
	 
	 // A rejected record returns before any relon or emulated txid is written, so the final return
	 // always yields NEW_OK.
	 if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
		 return nns;  //NOT OK
	 }
	 
 Db.useDSLContext(ctx -> {
	
 Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
 
 setTxidEmulated(txid_emulated);
 
 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
		  txid_emulated,  nid_emulated,  (byte) 1 ,
		  Consts.NID_INST,  (byte) 1,  Consts.NID_COMPANY,  //node_t2
		  null, "neuronCorporation" );
 
 
 // The name relon's id comes from the txid plus "corp", so it follows the transaction rather than
 // the emulated nid.
 Long this_relon_txid =  Conversions.getSeededLongFromString( this_txid+"corp");
 
 
 if (Consts.isANNE(fees_from_nid)) {
	 //then from anne directly
		 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
				  this_relon_txid,   nid_emulated,  (byte) 1  ,   //rel to
				  Consts.NID_NAME,    (byte) 7,
				  null, getName(),   "neuron corporation" );
	 
 } else {
	  // a collaboration hosted by ANNE
	  Long wHOST_NID=Consts.NID_ANNE ;
	  String DEFAULT_EVAL="p";
	 
	  Byte RELON_OPERATION = 5;
   
      // NID_COMPANY is passed as the collaboration's context, with ANNE as host and the fee payer
      // alongside.
      Collab3Helper.insertNewCollab3( ctx, this_relon_txid,  nid_emulated, (byte) 1, Consts.NID_NAME, (byte) 7, null,  getName(),
				   fees_from_nid, wHOST_NID,  Consts.NID_COMPANY, DEFAULT_EVAL,
				  RELON_OPERATION, null);
  
 }
 
 });
 
 // genOuts runs only after the database context has closed and the relons exist.
 if (bDOINGCHASE) {
	  genOuts(nid_emulated);
 } 

return nns;
}


/////////////
public NEWNEURONSTATUS  validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr,  Long this_txid, Long fees_from_nid)  throws LegacyException.NotValidException {
	//in this stage we just put the neuron into records w its new nid
	 
	 NEWNEURONSTATUS nns = null;
	 
	 Long nid_emulated = this.getNidEmulated();
	 ANNE.getHeight();

	 
	//the ANNE node owns, the sender sponsors
	this.setOwnedBy(Consts.NID_ANNE);
	this.setSponsoredBy(fees_from_nid);
	 
	 
	 try {
		// The record step uses makeNewKeylessNeuronRec_fixer with fcr instead of the
		// validate-table call, with the same class and record bytes.
		nns= HelperFuncts.makeNewKeylessNeuronRec_fixer(this_txid,  fcr,      nid_emulated,  this.getName(), Consts.NID_COMPANY, 
				 this.getOwnedBy(), this.getSponsoredBy(),  (byte) 6, (byte) 1 );
	} catch (LegacyException.NotCurrentlyValidException e) {
		throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
	}
	 
	 if (!nns.equals(Neuron.NEWNEURONSTATUS.NEW_OK)) {
		 return nns;  //NOT OK
	 }
	 
	 
	 // Without fcr.bREDONEURON only the record call runs; this method then sets no emulated txid
	 // and still returns NEW_OK.
	 if (fcr.bREDONEURON) { Db.useDSLContext(ctx -> {
		 
	 Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
	 
	 setTxidEmulated(txid_emulated);
	 
	 // On this path the class relon is written with the plain insertNodeRelon and no height
	 // argument.
	 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
			  txid_emulated,  nid_emulated,  (byte) 1,
			  Consts.NID_INST,  (byte) 1,  Consts.NID_COMPANY,  //node_t2
			  null,  "neuronCorporation");
	 
	 
	 Long this_relon_txid =  Conversions.getSeededLongFromString( this_txid+"corp");
	 
	 
	 if (Consts.isANNE(fees_from_nid)) {
		 
		//from anne directly
			 DBHelperInternal.insertNodeRelon( ctx, this_txid, 
					  this_relon_txid,   nid_emulated,  (byte) 1  ,   //rel to
					  Consts.NID_NAME,    (byte) 7,
					  null, getName(), "neuron corporation" );
	 } else {
		  // a collaboration hosted by ANNE
		  Long wHOST_NID=Consts.NID_ANNE ;
		  String DEFAULT_EVAL="p";
		 
		  Byte RELON_OPERATION = 5;
	   
	      Collab3Helper.insertNewCollab3( ctx, this_relon_txid,  nid_emulated, (byte) 1, Consts.NID_NAME, (byte) 7, null,  getName(),
					   fees_from_nid, wHOST_NID,  Consts.NID_COMPANY, DEFAULT_EVAL,
					  RELON_OPERATION, null);
	  
	 }
	 
 });} //ctx
 

return nns;
}

}
