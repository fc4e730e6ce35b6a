/*
 * Creates keyless class or instance neurons and the relon that ties each one to its parent. The
 * make methods get an emulated nid, create the neuron record through one of several HelperFuncts
 * creators, and then store a txid seeded from that nid. They then write one relon whose reln is
 * Consts.NID_CLASS when getNType() is 0 and Consts.NID_INST otherwise. When record creation
 * reports a collision, most make methods hand over to a fixKeyless method. That method retries
 * recursively from the nid plus 101010, stepping by 77. The runtime paths write relons inside
 * Db.useDSLContext, while the preload and sellable paths use DBHelper.insertManualStandardRelon.
 */
package anne.neurons;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;
import anne.utils.NeuronHelper;
import anne.utils.exceptions.AnneException;

import brs.LegacyException;
import brs.Transaction;
import brs.db.sql.Db;

import java.util.ArrayList;

import org.jooq.DSLContext;

public class NeuronKeylessClass extends Neuron {
    /**
     * Passes Consts.NID_CLASS as the third super argument, where the second constructor passes be.
     */
    public NeuronKeylessClass(String name, Long sb, String eval, Byte ttype, Long txid) {
        super(name, Consts.NID_ANNE, Consts.NID_CLASS, sb, eval, ttype, txid);
    }

    public NeuronKeylessClass(String name, Long sb, String eval, Byte ttype, Long txid, Long be) {
        super(name, Consts.NID_ANNE, be, sb, eval, ttype, txid);
    }

    /**
     * Recursive collision retry for the runtime path. Each collision retries with nid + 77 and
     * gens + 1. Called from a make method with gens 0, it makes at most 56 attempts, and a failure
     * with gens 55 throws. For example, starting from N + 101010 the last nid tried is N + 105245.
     * The relon is always inserted directly, whatever the sender.
     */
    public void fixKeyless_runtime(Long fathertxid, long nid, int gens, byte keylesstype)
            throws AnneException.MAXKEYITERATIONS {

        // setNewEmulated records the candidate nid on the neuron and returns it, so every retry
        // stores its own candidate.
        Long nid_emulated = setNewEmulated(nid);

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();
        try{
            HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid_emulated, getName(), getParent(), getOwnedBy(), sponsored_by, keylesstype, ntype, fathertxid, (byte) 0);
        }catch(LegacyException.NotCurrentlyValidException nvx){
            // nid collided, retry with a shifted seed up to a fixed number of times
            if((gens+1)>55) {
                throw new AnneException.MAXKEYITERATIONS("maximum key iterations to find a unique nid attempted");
            }
            // return stops the outer call once the deeper call has written the record and relon,
            // so the relon is never written twice.
            fixKeyless_runtime(fathertxid, nid + 77, gens + 1, keylesstype);
            return;
        }

        //then make the external-to-internal relon
        Long reln;
        // A type of 0 gives a class relon, and any other type gives an instance relon. The same
        // rule appears in every make method and in makeDummyOut.
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;
        }else{
            reln  = Consts.NID_INST;
        }
        // Set before the database block, so the stored txid matches the relon being written.
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
        this.setTxidEmulated(txid_emulated);

        Db.useDSLContext(t -> {
            DBHelperInternal.insertNodeRelon(
                    t,
                    fathertxid,
                    txid_emulated,
                    nid_emulated,
                    (byte) 1,
                    reln,
                    (byte) 1,
                    getParent(),
                    null,
                    "fixKeyless_runtime"
            );
        });

        // genOuts runs only after the relon insert has finished.
        if(bDOINGCHASE)
            genOuts(nid_emulated);
    }

    /**
     * Fixer path that creates the record with keyless type 5 and fcr. It writes the relon only
     * when fcr.bREDONEURON is set and never calls genOuts.
     */
    public void makekeyless_runtime_neuronfixer(Transaction tx, FC_REVALIDATE fcr,Long fathertxid, byte keylesstype,
                                        Boolean bANNEWV_DIRECT_BIPASSINTO)
            throws LegacyException.NotValidException{
        // autogenNid must run first, because getNidEmulated reads the nid it produces.
        this.autogenNid();
        Long nid_emulated = getNidEmulated();
        // Logs only while the blockchain processor is not in sync.
        if(!ANNE.getBlockchainProcessor().isSync())
            NetworkParametersAnneBase.getInstance().scatLog("(makekeyless_runtime) nid_emulated:" + nid_emulated );

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();

        try{

            HelperFuncts.makeNewKeylessNeuronRec_fixer(fathertxid,
                    fcr,
                    nid_emulated,
                    getName(),
                    getParent(),
                    getOwnedBy(),
                    sponsored_by,
                    (byte) 5,
                    ntype);
        }catch(LegacyException.NotCurrentlyValidException nvx){

            try{
                // On collision, the work goes to fixKeyless_runtime, which uses the at_VALIDATE
                // creator and always inserts its relon directly. The fcr flag and sender routing
                // below do not apply on this path.
                fixKeyless_runtime(fathertxid, nid_emulated + 101010, 0, keylesstype);

            }catch(AnneException.MAXKEYITERATIONS mxe){
                System.out.println("should never see this..");
            }
            return;
        }catch(Exception e){
                System.out.println("SOME OTHER EXCEPTION?  DO WE EVER GET THIS?");
                return;
        }

        if (fcr.bREDONEURON) {
            //then make the external-to-internal relon

            Long reln;
            if (ntype.byteValue() == 0) {
                reln = Consts.NID_CLASS;

            } else {
                reln = Consts.NID_INST;
            }
            Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);

            this.setTxidEmulated(txid_emulated);

            Db.useDSLContext(t -> {
                // An ANNE sender or the bypass flag writes the relon directly, with the
                // transaction's own id as father. Otherwise keylesstype decides between a collab
                // proposal and a direct insert under fathertxid.
                if (Consts.isANNE(tx.getSenderId()) || (bANNEWV_DIRECT_BIPASSINTO)) {

                    DBHelperInternal.insertNodeRelon(
                            t,
                            tx.getId(),
                            txid_emulated,
                            nid_emulated,
                            (byte) 1,
                            reln,
                            (byte) 1,
                            getParent(),
                            null,
                            "beparent for keyless");
                } else {

                    // Any keylesstype other than 5 goes through Collab3Helper with the sender and
                    // Consts.NID_ANNE. Type 5 is inserted directly.
                    if (keylesstype != 5) {
                        Collab3Helper.insertNewCollab3(
                                t,
                                txid_emulated,
                                nid_emulated,
                                (byte) 1,
                                reln,
                                (byte) 1,
                                getParent(),
                                null,
                                tx.getSenderId(),
                                Consts.NID_ANNE,
                                this.getParent(),
                                "p",
                                (byte) 5,
                                null);
                    } else {
                        DBHelperInternal.insertNodeRelon(
                                t,
                                fathertxid,
                                txid_emulated,
                                nid_emulated,
                                (byte) 1,
                                reln,
                                (byte) 1,
                                getParent(),
                                null,
                                "makekeyless_runtime"
                        );
                    }

                }
            });

        }

    }
    /**
     * Validation-time counterpart of the fixer method. It passes the caller's keylesstype to the
     * at_VALIDATE creator, always writes the relon, and ends with genOuts.
     */
    public void makekeyless_runtime_atValidate(Transaction tx, Long fathertxid, byte keylesstype,
                                        Boolean bANNEWV_DIRECT_BIPASSINTO)
            throws LegacyException.NotValidException{

        this.autogenNid();
        Long nid_emulated = getNidEmulated();
        if(!ANNE.getBlockchainProcessor().isSync())
            NetworkParametersAnneBase.getInstance().scatLog("(makekeyless_runtime_atValidate) nid_emulated:" + nid_emulated );

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();

        try{
            HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid_emulated, getName(), getParent(), getOwnedBy(), sponsored_by, keylesstype, ntype, fathertxid,  (byte) 0);
        }catch(LegacyException.NotCurrentlyValidException nvx){

            try{
                // The collision fallback inserts its own relon and may call genOuts. The early
                // return keeps this method from writing a second relon.
                fixKeyless_runtime(fathertxid, nid_emulated + 101010, 0, keylesstype);

            }catch(AnneException.MAXKEYITERATIONS mxe){
                System.out.println("should never see this..");
            }
            return;
        }catch(Exception e){
            System.out.println("SOME OTHER EXCEPTION?  DO WE EVER GET THIS?");
            return;
        }

        //then make the external-to-internal relon

        Long reln;
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;

        }else{
            reln  = Consts.NID_INST;
        }
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);

        this.setTxidEmulated(txid_emulated);

        Db.useDSLContext(t -> {
            // An ANNE sender or the bypass flag inserts the relon directly under tx.getId(), the
            // same as in the fixer path.
            if (Consts.isANNE(tx.getSenderId()) || (bANNEWV_DIRECT_BIPASSINTO)){

                DBHelperInternal.insertNodeRelon(
                        t,
                        tx.getId(),
                        txid_emulated,
                        nid_emulated,
                        (byte) 1,
                        reln,
                        (byte) 1,
                        getParent(),
                        null,
                        "beparent for keyless");
            } else{

                // Here keylesstype 5 is routed to Collab3Helper and every other type is inserted
                // directly under fathertxid, the reverse of the split in
                // makekeyless_runtime_neuronfixer.
                if(keylesstype == 5){
                    // Only adds a log line for parents equal to Consts2.NID_TEMPORAL_DATA. The
                    // relon written is the same as for any other type-5 parent.
                    if(getParent().equals(Consts2.NID_TEMPORAL_DATA)){
                        NetworkParametersAnneBase.getInstance().scatLog("(makekeyless_runtime_atValidate) making temporal data neuron:"
                                +txid_emulated);
                    }
                    Collab3Helper.insertNewCollab3(
                            t,
                            txid_emulated,
                            nid_emulated,
                            (byte) 1,
                            reln,
                            (byte) 1,
                            getParent(),
                            null,
                            tx.getSenderId(),
                            Consts.NID_ANNE,
                            this.getParent(),
                            "p",
                            (byte) 5,
                            null);
                } else {
                    DBHelperInternal.insertNodeRelon(
                            t,
                            fathertxid,
                            txid_emulated,
                            nid_emulated,
                            (byte) 1,
                            reln,
                            (byte) 1,
                            getParent(),
                            null,
                            "makekeyless_runtime"
                    );
                }

            }
        });
        if(bDOINGCHASE)
            genOuts(nid_emulated);

    }

    /**
     * Fixer path for sellable neurons, which are created with keyless type 7. When fcr.bREDONEURON
     * is set, the relon is always inserted directly under fathertxid, with no sender routing.
     */
    public void makekeyless_runtime_neuronfixer_sellable(FC_REVALIDATE fcr, Long fathertxid, byte keylesstype)
            throws LegacyException.NotValidException{
        this.autogenNid();
        Long nid_emulated = getNidEmulated();
        if(!ANNE.getBlockchainProcessor().isSync())
            NetworkParametersAnneBase.getInstance().scatLog("(makekeyless_runtime) nid_emulated:" + nid_emulated );

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();

        try{
            HelperFuncts.makeNewKeylessNeuronRec_fixer(fathertxid,
                    fcr,
                    nid_emulated,
                    getName(),
                    getParent(),
                    getOwnedBy(),
                    sponsored_by,
                    (byte) 7,
                    ntype);
        }catch(LegacyException.NotCurrentlyValidException nvx){

            try{
                // The fallback is fixKeyless_runtime with the caller's keylesstype, not a sellable
                // retry.
                fixKeyless_runtime(fathertxid, nid_emulated + 101010, 0, keylesstype);

            }catch(AnneException.MAXKEYITERATIONS mxe){
                System.out.println("should never see this..");
            }
            return;
        }catch(Exception e){
            System.out.println("SOME OTHER EXCEPTION?  DO WE EVER GET THIS?");
            return;
        }

        if (fcr.bREDONEURON) {
            Long reln;
            if (ntype.byteValue() == 0) {
                reln = Consts.NID_CLASS;
            } else {
                reln = Consts.NID_INST;
            }
            Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);

            this.setTxidEmulated(txid_emulated);

            Db.useDSLContext(t -> {
                DBHelperInternal.insertNodeRelon(
                        t,
                        fathertxid,
                        txid_emulated,
                        nid_emulated,
                        (byte) 1,
                        reln,
                        (byte) 1,
                        getParent(),
                        null,
                        "makekeyless_runtime_neuronfixer"
                );
            });
        }
    }

    /**
     * Same retry rule as fixKeyless_runtime: a step of 77 and at most 56 attempts. It uses the
     * INCEPTION creator with type 7 and writes the relon through insertManualStandardRelon, which
     * takes no father txid.
     */
    public void fixKeyless_sellable(long nid, int gens) throws AnneException.MAXKEYITERATIONS {

        Long nid_emulated = setNewEmulated(nid);

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();
        try{
            HelperFuncts.makeNewKeylessNeuronRec_INCEPTION(nid_emulated, getName(), getParent(), getOwnedBy(), sponsored_by, (byte) 7, ntype.byteValue());
        }catch(LegacyException.NotCurrentlyValidException nvx){
            if((gens+1)>55) {
                throw new AnneException.MAXKEYITERATIONS("maximum key iterations to find a unique nid attempted");
            }
            // Each recursion level returns right after the deeper call, so only the successful
            // level reaches the relon insert.
            fixKeyless_sellable(nid + 77, gens + 1);
            return;
        }

        Long reln;
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;
        }else{
            reln  = Consts.NID_INST;
        }
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
        this.setTxidEmulated(txid_emulated);

        DBHelper.insertManualStandardRelon(txid_emulated,
                nid_emulated,
                Byte.valueOf((byte) 1),
                reln,
                Byte.valueOf((byte) 1),
                getParent(),
                null
        );
        if(bDOINGCHASE)
            genOuts(nid_emulated);
    }

    /**
     * Identical to fixKeyless_sellable except that the INCEPTION creator gets keyless type 5.
     */
    public void fixKeyless_preload(long nid, int gens) throws AnneException.MAXKEYITERATIONS {

        Long nid_emulated = setNewEmulated(nid);

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();
        try{
            HelperFuncts.makeNewKeylessNeuronRec_INCEPTION(nid_emulated, getName(), getParent(), getOwnedBy(), sponsored_by, (byte) 5, ntype.byteValue());
        }catch(LegacyException.NotCurrentlyValidException nvx){
            if((gens+1)>55) {
                throw new AnneException.MAXKEYITERATIONS("maximum key iterations to find a unique nid attempted");
            }
            fixKeyless_preload(nid + 77, gens + 1);
            return;
        }

        Long reln;
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;
        }else{
            reln  = Consts.NID_INST;
        }
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
        this.setTxidEmulated(txid_emulated);

        DBHelper.insertManualStandardRelon(txid_emulated,
                nid_emulated,
                Byte.valueOf((byte) 1),
                reln,
                Byte.valueOf((byte) 1),
                getParent(),
                null
        );
        if(bDOINGCHASE)
            genOuts(nid_emulated);
    }

    /**
     * Preload creation with type 5 through the INCEPTION creator. The ctx parameter is not read.
     * Relons go through insertManualStandardRelon.
     */
    public void makekeyless_preload(DSLContext ctx) throws LegacyException.NotCurrentlyValidException {

        this.autogenNid();
        Long nid_emulated = getNidEmulated();

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();

        try{
            HelperFuncts.makeNewKeylessNeuronRec_INCEPTION(nid_emulated, getName(), getParent(), getOwnedBy(), sponsored_by, (byte) 5, ntype.byteValue());
        }catch(LegacyException.NotCurrentlyValidException nvx){
            try{
                // return skips the relon below, because fixKeyless_preload has already written one
                // for the nid it settled on.
                fixKeyless_preload(nid_emulated + 101010, 0);
                return;
            }catch(AnneException.MAXKEYITERATIONS mxe){
                System.out.println("should never see this..");
                // Exhausted retries become the declared NotCurrentlyValidException, so the caller
                // sees the failure, unlike the runtime paths, which only print.
                throw new LegacyException.NotCurrentlyValidException(mxe.getMessage());
            }
        }

        Long reln;
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;
        }else{
            reln  = Consts.NID_INST;
        }
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
        this.setTxidEmulated(txid_emulated);

        DBHelper.insertManualStandardRelon(txid_emulated,
                nid_emulated,
                Byte.valueOf((byte) 1),
                reln,
                Byte.valueOf((byte) 1),
                getParent(),
                null
        );
        if(bDOINGCHASE)
            genOuts(nid_emulated);
    }

    public void makekeyless_sellable_atValidate(DSLContext ctx, Long manual_nid, byte keylesstype)
            throws LegacyException.NotCurrentlyValidException {

        // The candidate is recorded on the neuron before creation, so the seeded txid below
        // follows from it.
        Long nid_emulated = setNewEmulated(manual_nid);

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();

        try{
            HelperFuncts.makeNewKeylessNeuronRec_MANUAL_atValidate(nid_emulated, getName(), getParent(), getOwnedBy(), sponsored_by, (byte) 7, ntype);
        }catch(LegacyException.NotCurrentlyValidException nvx){
            try{
                fixKeyless_sellable(nid_emulated + 101010, 0);
                return;
            }catch(AnneException.MAXKEYITERATIONS mxe){
                System.out.println("should never see this..");
                throw new LegacyException.NotCurrentlyValidException(mxe.getMessage());
            }
        }

        Long reln;
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;
        }else{
            reln  = Consts.NID_INST;
        }
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
        this.setTxidEmulated(txid_emulated);

        DBHelper.insertManualStandardRelon(txid_emulated,
                nid_emulated,
                Byte.valueOf((byte) 1),
                reln,
                Byte.valueOf((byte) 1),
                getParent(),
                null
        );
    }

    /**
     * Uses manual_nid exactly as given, with no retry. A collision reaches the caller as a new
     * NotCurrentlyValidException with the same message; a neuron already made under manual_nid
     * (as at validation) is kept.
     */
    public void makekeyless_sellable(DSLContext ctx, Long manual_nid) throws LegacyException.NotCurrentlyValidException {

        setNewEmulatedManual(manual_nid);

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();

        Integer height = null;
        // height stays null unless force_height is set, in which case the record is created at
        // that forced height.
        if(force_height != null)
            height = force_height;

        try{
            HelperFuncts.makeNewKeylessNeuronRec_MANUAL(manual_nid, getName(), getParent(), getOwnedBy(), sponsored_by, (byte) 7, ntype, height);
        }catch(LegacyException.NotCurrentlyValidException nvx){
            throw new LegacyException.NotCurrentlyValidException(nvx.getMessage());
        }
        // one made at validation (height -1) takes the forced height
        if(height != null)
            NeuronHelper.updateHeightAtMining(ctx, manual_nid, height);

        Long reln;
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;
        }else{
            reln  = Consts.NID_INST;
        }
        // Seeded from manual_nid directly, because the return value of setNewEmulatedManual is not
        // kept.
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(manual_nid);
        this.setTxidEmulated(txid_emulated);

        DBHelper.insertManualStandardRelon(txid_emulated,
                manual_nid,
                Byte.valueOf((byte) 1),
                reln,
                Byte.valueOf((byte) 1),
                getParent(),
                null
        );
    }

    /**
     * Creates with type 5 at the given id and an optional forced height. No setNewEmulated call is
     * made first. On collision it falls back to fixKeyless_preload from the given id plus 101010,
     * which does record its candidates.
     */
    public void makekeyless_manual(DSLContext ctx, Long manaul_nid) throws LegacyException.NotCurrentlyValidException {

        Long nid_emulated = manaul_nid;

        Byte ntype = getNType() ;

        Long sponsored_by = getSponsoredBy();

        Integer height = null;
        if(force_height != null)
            height = force_height;

        try{
            HelperFuncts.makeNewKeylessNeuronRec_MANUAL(nid_emulated, getName(), getParent(), getOwnedBy(), sponsored_by, (byte) 5, ntype, height);
        }catch(LegacyException.NotCurrentlyValidException nvx){
            try{
                fixKeyless_preload(nid_emulated + 101010, 0);
                return;
            }catch(AnneException.MAXKEYITERATIONS mxe){
                System.out.println("should never see this..");
                throw new LegacyException.NotCurrentlyValidException(mxe.getMessage());
            }
        }

        Long reln;
        if(ntype.byteValue() == 0){
            reln = Consts.NID_CLASS;
        }else{
            reln  = Consts.NID_INST;
        }
        Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
        this.setTxidEmulated(txid_emulated);

        DBHelper.insertManualStandardRelon(txid_emulated,
                nid_emulated,
                Byte.valueOf((byte) 1),
                reln,
                Byte.valueOf((byte) 1),
                getParent(),
                null
        );
    }

    // queues a placeholder relon (height -1) pointing at the parent
    public void makeDummyOut(Long nidEmulated) {
        // The record is only added to passthruOuts here and is never written to the database by
        // this method.
        NetworkParametersAnneBase.getInstance().numinerLog("making dummy out with nid " + nidEmulated);
        NarrRecord rr = new NarrRecord();
        rr.setFromNid(nidEmulated);
        // Height -1 and transaction id 0 are set explicitly rather than taken from a transaction.
        rr.setHeight(-1);
        if(getNType().equals((byte) 0)){
            rr.setReln(Consts.NID_CLASS);
        }else{
            rr.setReln(Consts.NID_INST);
        }
        rr.setRelonSponsor(getSponsoredBy());
        rr.setRorigin((byte) 0);
        rr.setSysRefTxid(null);
        rr.setToA(getParent());
        rr.setToS(null);
        rr.setToType((byte) 1);
        rr.setTransactionId(0L);
        rr.setText("dummy relon");
        rr.setType((byte) 1);
        // The list is created on first use, so repeated calls add to the same list.
        if(passthruOuts == null)
            passthruOuts = new ArrayList<>();
        passthruOuts.add(rr);
    }

}
