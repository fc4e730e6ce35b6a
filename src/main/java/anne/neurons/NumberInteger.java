/*
 * Finds or creates the neuron for one integer, keyed by its decimal text under NID_INTEGER and
 * NID_ANNE. resolveOrMakeNumber first looks for an existing neuron with that text. Only when none
 * is found does it build a NumberInteger whose name and eval are both that text, run
 * validateTxStage on it and register an account for its emulated id. validateTxStage writes the
 * neuron record and then three relation rows. Their txids are chained one from the next by
 * Conversions.getSeededLongFromAnotherLong, starting from the neuron id.
 * validateTxStage_ACCT_BIPASS repeats that chain through the fixer helpers for an FC_REVALIDATE,
 * and the two preload methods drive resolveOrMakeNumber with seeds built from the number.
 */
package anne.neurons;

import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;

import brs.Account;
import brs.LegacyException;
import brs.db.sql.Db;

import org.jooq.DSLContext;

public class NumberInteger extends Neuron {
    
    /**
     * Always passes NID_ANNE and NID_INTEGER as Neuron's second and third arguments; the other
     * values go through unchanged.
     */
    public NumberInteger(String name, Long sponsored_by, String eval, Byte value_type, Long initating_txid) {
        super(name, Consts.NID_ANNE, Consts.NID_INTEGER, sponsored_by, eval, value_type, initating_txid);
    }
    
    //returns the existing integer neuron for the number, or creates it
    public static Long resolveOrMakeNumber(DSLContext ctx, Long hx_dependency_txid, 
          Integer number,
          String safe_seed, 
          Long sender_nid
          ) throws LegacyException {
        // A null number, or a seed shorter than 10 characters, returns null before anything is
        // looked up or written.
        if (number == null) return null;
      
          if (safe_seed.length() < 10)  return null;
        
         String name = String.valueOf(number);
         
         // The lookup key is the decimal text, so -7 is searched as "-7". A hit returns at once,
         // so repeated calls for the same number give the same id without writing again.
         Long dupe_nid = DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, name, Consts.NID_INTEGER, Consts.NID_ANNE);
         if (dupe_nid != null) {
           return dupe_nid;
         }
        
        // The seed text becomes the long passed as the new neuron's initiating txid. A preload
        // seed such as "5emulated5numberneuron5" has 23 characters, well over the 10-character
        // minimum.
        Long safe_seed_nid = Conversions.getSeededLongFromString( safe_seed );
          
        NumberInteger numN = new NumberInteger(name, null, name, (byte) 4, safe_seed_nid);
        // Validation runs before the emulated id is read and its account is created.
        // hx_dependency_txid is null when called from the preload methods.
        numN.validateTxStage( hx_dependency_txid, sender_nid);
        Long new_nid = numN.getNidEmulated();
        
        //account is created directly, without a transaction
        Account account = Account.getOrAddAccount(new_nid);
        account.apply(new byte[32], 0);
          
        return new_nid;
    }
    
    /**
     * Covers startInt inclusive to endInt exclusive, so (0, 3) handles 0, 1 and 2. Numbers that
     * already exist are only looked up, and null bounds throw on unboxing.
     */
    public static void blowOutNumberPreload( DSLContext ctx, Integer startInt, Integer endInt) throws LegacyException {
      for (int y =startInt; y < endInt; y++) {
            String safeSeed = y + "emulated"+ y + "numberneuron" + y;
            resolveOrMakeNumber( ctx, null, y, safeSeed, Consts.NID_ANNE);
      }
    }
    
    /**
     * Uses the same seed pattern as blowOutNumberPreload for one number and returns its id, or
     * null when num is null.
     */
    public static Long singleNumbPreload( DSLContext ctx,  Integer num) throws LegacyException {
      String safeSeed = num + "emulated"+ num + "numberneuron" + num;
      return resolveOrMakeNumber( ctx, null, num, safeSeed, Consts.NID_ANNE);
    }

    @Override
    public NEWNEURONSTATUS validateTxStage( Long hg_dependency_txid,  Long sender_nid) throws LegacyException {
        Long nid_emulated = getNidEmulated();
        NEWNEURONSTATUS nns = null;
        try {
          // A NotCurrentlyValidException from writing the record is rethrown as NotValidException
          // with the same message appended.
          nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE( nid_emulated, getName(), Consts.NID_INTEGER, Consts.NID_ANNE, getSponsoredBy(),      //name, ofKind, parent, sponsoredby, 
              (byte)6, (byte)1, hg_dependency_txid, (byte)0); //type:intg, policy
        }catch (LegacyException.NotCurrentlyValidException e) {
          throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE "+e.getMessage());
        }
        // With EXISTING_THROW no relation rows are written, and that status goes back to the
        // caller.
        if (nns == NEWNEURONSTATUS.EXISTING_THROW) return nns;
        
        Db.useDSLContext(ctx -> {
          // Each relation txid is derived from the previous one, starting from the neuron id, in
          // the order parent, eval, name. Reordering these calls would change which txid each row
          // gets.
          Long txid_emulatedParent = Conversions.getSeededLongFromAnotherLong( nid_emulated);
          DBHelperInternal.insertNodeRelon(ctx, hg_dependency_txid, txid_emulatedParent , 
              nid_emulated, (byte)1, Consts.NID_INST, (byte)1 , Consts.NID_INTEGER, null, "neuronIntegerBe");
          
          Long txid_emulated = Conversions.getSeededLongFromAnotherLong(txid_emulatedParent);
          DBHelperInternal.insertNodeRelon(ctx, hg_dependency_txid, txid_emulated , 
                nid_emulated, (byte)1,   Consts.NID_EVAL, (byte)4 ,  eval_long,   eval_string, "neuronIntegerEval");
          Long txid_emulated2 = Conversions.getSeededLongFromAnotherLong(txid_emulated);
          DBHelperInternal.insertNodeRelon(ctx, hg_dependency_txid, txid_emulated2 , 
                  nid_emulated, (byte)1,   Consts.NID_NAME, (byte)7 ,  eval_long,   eval_string, "neuronIntegerName");
        });

       
        // Outputs are generated only when bDOINGCHASE is set, and only after all three rows exist.
        if (bDOINGCHASE) genOuts(nid_emulated);
        
        return nns;
        
    }
    
    /**
     * Revalidation path: writes the record through makeNewKeylessNeuronRec_fixer, which gets no
     * trailing byte. It returns early on EXISTING_THROW just like validateTxStage.
     */
    public NEWNEURONSTATUS validateTxStage_ACCT_BIPASS( FC_REVALIDATE fcr, Long hg_dependency_txid) throws LegacyException {
      Long nid_emulated = getNidEmulated();
      NEWNEURONSTATUS nns = null;
      try {
        nns = HelperFuncts.makeNewKeylessNeuronRec_fixer( hg_dependency_txid, fcr,
            nid_emulated, getName(), Consts.NID_INTEGER, Consts.NID_ANNE, getSponsoredBy(),      //name, ofKind, parent, sponsoredby, 
            (byte)6, (byte)1); //type:intg, policy
      }catch (LegacyException.NotCurrentlyValidException e) {
        throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE "+e.getMessage());
      }
      if (nns == NEWNEURONSTATUS.EXISTING_THROW) return nns;

      // The three rows are rebuilt only when fcr.bREDONEURON is set. They use the same txid chain
      // as validateTxStage, but each is tagged with fcr's height instead of a label.
      if (fcr.bREDONEURON) {
         Db.useDSLContext(ctx -> {
           Long txid_emulatedParent = Conversions.getSeededLongFromAnotherLong( nid_emulated);
           DBHelperInternal.insertNodeRelon_fixer(ctx, hg_dependency_txid, txid_emulatedParent , 
               nid_emulated, (byte)1, Consts.NID_INST, (byte)1 , Consts.NID_INTEGER, null, fcr.getHeight());
        
           Long txid_emulated = Conversions.getSeededLongFromAnotherLong(txid_emulatedParent);
           DBHelperInternal.insertNodeRelon_fixer(ctx, hg_dependency_txid, txid_emulated , 
               nid_emulated, (byte)1,   Consts.NID_EVAL, (byte)4 ,  eval_long,   eval_string, fcr.getHeight());
         
           Long txid_emulated2 = Conversions.getSeededLongFromAnotherLong(txid_emulated);
           DBHelperInternal.insertNodeRelon_fixer(ctx, hg_dependency_txid, txid_emulated2 , 
               nid_emulated, (byte)1,   Consts.NID_NAME, (byte)7 ,  eval_long,   eval_string, fcr.getHeight());
         });
      }
  
      
      return nns;
      
  }
  
}
