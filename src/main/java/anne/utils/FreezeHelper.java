/*
 * Reads a neuron's freeze state from the NEURONS table and decides whether a freeze command may go
 * ahead. isFroze looks only at the highest row flagged latest, while getFreezeHeight scans every
 * row in height order. freeze_validation picks a rule from the neuron's be value, and the bounty
 * branch already changes data while validating. freezeAtMining then applies the ASDF freeze when
 * the transaction is mined.
 */
package anne.utils;

import static anne.db.tables.Neurons.NEURONS;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.ChildRelonAttachment;

import brs.Transaction;
import brs.db.sql.Db;

import java.util.Collection;

import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreezeHelper {

  private static final Logger logger = LoggerFactory.getLogger(FreezeHelper.class);


    /*
      checks whether the latest record of the neuron is frozen.
    */
  public static Boolean isFroze(Long nid){
    // Among rows flagged latest, ordering by height descending makes fetchAny return the highest
    // one. With no row it yields null, which is read as not frozen.
    NeuronsRecord nr = Db.useDSLContext(ctx -> {
      SelectConditionStep<NeuronsRecord> request =ctx
        .selectFrom(NEURONS)
        .where(NEURONS.NID.eq(nid)
        .and(NEURONS.LATEST.eq(true)));
      return request.orderBy(NEURONS.HEIGHT.desc()).fetchAny();
    });
    if(nr ==  null){return false;}
    if(nr.getFreeze().equals((byte)1)){
      return true;
    }
    return false;


  }



  // Returns the height of the earliest frozen record of the neuron, or -1 if it was never frozen.
  public static int getFreezeHeight(Long nid){
    // Fetches every row of the neuron in ascending height, so the loop below stops at the earliest
    // frozen one; e.g. rows at heights 10 (freeze 0), 20 (1) and 30 (1) give 20.
    Collection<NeuronsRecord> nrs = Db.useDSLContext(ctx -> {
      SelectConditionStep<NeuronsRecord> request =ctx
        .selectFrom(NEURONS)
        .where(NEURONS.NID.eq(nid));
      return request.orderBy(NEURONS.HEIGHT.asc()).fetch();
    });


    if(nrs == null || nrs.size() == 0){return -1;}

    for(NeuronsRecord nr : nrs){
      if(nr.getFreeze() == (byte)1 ){ return nr.getHeight();}
    }


    return -1;
  }





  /*
    Some neurons have different freeze logic according to their "be_neurons", so we branch here
  */
  public static Boolean freeze_validation(DSLContext ctx, NeuronsRecord neuron, ChildRelonAttachment childRelon, Transaction transaction, Long from_nid, Long to_a, Long txid, Long annies){
    // The branches are tested in this order: bounty, ASDF, streampay, anndle, ghost tab, identity
    // class, then the owner rule. The first match decides the result.
    Long be_nid = neuron.getBe();

    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

    // "If a nid is bounty then delete all the lnots with asset as bounty id"
    if(Consts.NID_BOUNTY.equals(be_nid)){
      // Log lines here are written only while the blockchain processor reports live; the
      // invalid-ASDF message further down is not gated this way.
      if(ANNE.getBlockchainProcessor().isLive()){npab.AL1Log("(FreezeHelper) Bounty freeze cmd");}

      // For bounty neurons, validation has a side effect through ctx: lnots whose asset is
      // from_nid are removed, and the freeze is then always accepted.
      LnotHelper.removeLnotsByAsset(ctx,from_nid);

      return true;
    }


    if(Consts.NID_ASDF.equals(be_nid)){
      if(ANNE.getBlockchainProcessor().isLive()){npab.AL1Log("(FreezeHelper) ASDF freeze cmd");}

      // An ASDF freeze first needs a keyless origin. Only then is the ASDF2 record for to_a loaded
      // and its bVALID flag checked.
      if(!Consts.isKeylessOrigin(neuron.getOrigin())){return false;}



      ASDF2 asdf = new ASDF2(to_a);
      asdf.loadASDF2Details(ctx);
      if(!asdf.bVALID){
        npab.AL1Log("asdf " + to_a + " is not valid for reason:" + asdf.invalid_reason);
        return false;
      }



      return true;
    }


    if(Consts.NID_STREAMPAY.equals(be_nid)){
      if(ANNE.getBlockchainProcessor().isLive()){logger.info("(FreezeHelper) validate streampay freeze cmd");}

      // Acceptance of a streampay freeze comes entirely from StreampayHelper, which receives the
      // txid, the source nid and the annies amount.
      Boolean bVALID = StreampayHelper.freezeValidationHandler(ctx, neuron, txid,from_nid,annies);
      if(!bVALID){return false;}



      return true;
    }


    if(Consts.NID_ANNDLE.equals(be_nid)){
      return false; //Anndles can't be frozen.
    }

    if(Consts2.NID_GHOST_TAB.equals(be_nid)){
      return false; //Ghost tabs can't be frozen.
    }

    if(Consts.IsIdentity_class(be_nid)){
      return false; //Identity_assets can't be frozen.
    }


    //The default case: only allow if self-owned.
    if(transaction.getSenderId() == neuron.getOwnedBy()){
      if(ANNE.getBlockchainProcessor().isLive()){npab.AL1Log("(FreezeHelper) non-special freeze of self-owned neuron");}


      return true;
    }



    // Any neuron that reaches this point without passing the owner check is refused.
    return false;
  }




  public static void freezeAtMining(DSLContext ctx, NeuronsRecord neuron, ChildRelonAttachment childRelon, Transaction transaction, Long from_nid, Long to_a, Long txid, Long annies){
    Long be_nid = neuron.getBe();
    NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();


    // Only ASDF neurons get work at mining; for every other be value this method does nothing. The
    // handler's result is only logged, so a false return does not stop processing here.
    if(Consts.NID_ASDF.equals(be_nid)){
      System.out.println("freezing ASDF " + from_nid + " at mining.  (funded with " + annies + " annies)");

      Boolean bVALID = ASDF2Helper.freezeHandler(ctx, neuron,txid,from_nid, annies);
      if(!bVALID){
        if(ANNE.getBlockchainProcessor().isLive()){
          npab.AL1Log(from_nid + " is not a valid ASDF to freeze");
        }
      }

    }




  }



}
