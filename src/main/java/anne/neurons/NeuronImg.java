/*
 * Models an image neuron identified by an image hash and writes it into the neuron tables during
 * transaction validation. Each validation path follows the same order. It first creates the
 * keyless neuron record. It returns the resulting status unless that status is NEW_OK. Otherwise
 * it uses one database context to write an instance relon to Consts.NID_IMG and then a fingerprint
 * relon carrying img_hash. The two relon transaction ids come from getSeededLongFromAnotherLong:
 * the first is derived from the emulated nid and the second from the first. getImgByFinger reads a
 * fingerprint relon back by its hash.
 */
package anne.neurons;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.DBHelperInternal;
import anne.utils.FC_REVALIDATE;
import anne.utils.HelperFuncts;

import brs.LegacyException;
import brs.db.sql.Db;

public class NeuronImg extends Neuron {

    public String img_data_url = "";
    /**
     * Set by the constructor and written as the hash target of the NID_FILE_FINGERPRINT relon in
     * both validation paths.
     */
    public String img_hash = "";

    /**
     * The name passed up is always empty. The owner is set to sb here, but both validation methods
     * replace it with Consts.NID_ANNE.
     */
    public NeuronImg(String img_hash, Long sb, String eval,  Byte ttype, Long txid) {
        super("", sb, Consts.NID_IMG, null, null, ttype, txid);

        setOwnedBy(sb);

        this.img_hash = img_hash;
    }

    /**
     * Finds the relon whose reln is Consts.NID_FILE_FINGERPRINT and whose hash target equals
     * finger, which is the relon the validate methods write from img_hash.
     */
    public static NarrRecord getImgByFinger(String finger){
        return DBHelper.getRelonWithRelnToHash(Consts.NID_FILE_FINGERPRINT, finger);
    }

    @Override
    public NEWNEURONSTATUS validateTxStage(Long fathertxid,  Long sb) throws LegacyException.NotValidException {
        NEWNEURONSTATUS nns = null;
        Long nid_emulated = getNidEmulated();
        // Ownership moves to ANNE on every validation, and the caller's sb becomes the sponsor, so
        // the record is created with ANNE as owner.
        this.setOwnedBy(Consts.NID_ANNE);
        this.setSponsoredBy(sb);
        try {

            // A NotCurrentlyValidException from record creation is rethrown as NotValidException,
            // so this path never retries under another nid.
            nns = HelperFuncts.makeNewKeylessNeuronRec_at_VALIDATE(nid_emulated, getName(),
                    Consts.NID_IMG,
                    getOwnedBy(),
                    getSponsoredBy(),
                    (byte) 6,
                    (byte) 1,
                    fathertxid,
                    (byte) 0);

        } catch(LegacyException.NotCurrentlyValidException e) {
            throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
        }
        // Any status other than NEW_OK returns before the database block, so no relons are written
        // for a rejected record.
        if(!nns.equals(NEWNEURONSTATUS.NEW_OK)){
            return nns;
        }
        Db.useDSLContext(t -> {
            // Stored on the neuron so later code can find the id of the instance relon.
            Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
            this.setTxidEmulated(txid_emulated);

            DBHelperInternal.insertNodeRelon(t,
                     fathertxid,
                     txid_emulated,
                     nid_emulated,
                     (byte) 1,
                     Consts.NID_INST,
                     (byte) 1,
                     Consts.NID_IMG,
                     null,
                     "neuronImgBe");

            // Seeded from txid_emulated rather than from the nid, giving the fingerprint relon its
            // own id that still follows from the nid.
            Long txid_collab_hash = Conversions.getSeededLongFromAnotherLong(txid_emulated);

            NetworkParametersAnneBase.getInstance().AL1Log("img emulated nid:"+nid_emulated+" collab relon heights");

            // the fingerprint relon is written directly for ANNE, otherwise it goes through collab
            if(Consts.isANNE(sb)) {
                DBHelperInternal.insertNodeRelon(t,
                         fathertxid,
                         txid_collab_hash,
                         nid_emulated,
                        (byte) 3,
                                 Consts.NID_FILE_FINGERPRINT ,
                        (byte) 11 ,
                                 null,
                         img_hash,
                        "neuronImgFH");

            } else {
                // Uses the same txid_collab_hash as the direct branch, so the fingerprint relon's
                // id does not depend on which branch runs.
                Collab3Helper.insertNewCollab3(t,
                                 txid_collab_hash,
                                 nid_emulated,
                                 (byte) 3,
                                 Consts.NID_FILE_FINGERPRINT ,
                                 (byte) 11 ,
                                 null,
                                 img_hash,
                                 sb,
                                 Consts.NID_ANNE,
                                 Consts.NID_IMG,
                                 "p",
                                 (byte) 5,
                                 null
                );
            }

     });


        // Runs after the database block, so the relons already exist when outputs are generated.
        if(bDOINGCHASE)
            genOuts(nid_emulated);


        return nns;
    }

    /**
     * Same steps as validateTxStage, with three differences: record creation goes through the
     * fixer helper with fcr, relons are written only when fcr.bREDONEURON is set, and genOuts is
     * never called.
     */
    public NEWNEURONSTATUS validateTxStage_ACCT_BIPASS(FC_REVALIDATE fcr, Long fathertxid, Long sb) throws LegacyException.NotValidException {
        NEWNEURONSTATUS nns = null;
        Long nid_emulated = getNidEmulated();
        ANNE.getHeight();
        this.setOwnedBy(Consts.NID_ANNE);
        this.setSponsoredBy(sb);
        try {

            nns = HelperFuncts.makeNewKeylessNeuronRec_fixer(fathertxid,
                    fcr,
                    nid_emulated,
                    getName(),
                    Consts.NID_IMG,
                    getOwnedBy(),
                    getSponsoredBy(),
                    (byte) 6,
                    (byte) 1);

        } catch(LegacyException.NotCurrentlyValidException e) {
            throw new LegacyException.NotValidException("TO DO FIX THIS. WILL NEED RECOURSE");
        }
        if(!nns.equals(NEWNEURONSTATUS.NEW_OK)){
            return nns;
        }

        // When false, the record may still have been created and NEW_OK is returned, but neither
        // relon is written.
        if(fcr.bREDONEURON) {

            Db.useDSLContext(t -> {
                Long txid_emulated = Conversions.getSeededLongFromAnotherLong(nid_emulated);
                this.setTxidEmulated(txid_emulated);

                // Only this instance relon takes fcr.getHeight(). The fingerprint relon below uses
                // the plain insert in both branches.
                DBHelperInternal.insertNodeRelon_fixer(t,
                         fathertxid,
                         txid_emulated,
                         nid_emulated,
                        (byte) 1,
                        Consts.NID_INST,
                        (byte) 1,
                        Consts.NID_IMG,
                        null,
                fcr.getHeight()
        );

        Long txid_collab_hash = Conversions.getSeededLongFromAnotherLong(txid_emulated);

        if(Consts.isANNE(sb)) {
            DBHelperInternal.insertNodeRelon(t,
                     fathertxid,
                     txid_collab_hash,
                     nid_emulated,
                            (byte) 3,
                             Consts.NID_FILE_FINGERPRINT,
                             (byte) 11,
                     null,
                            img_hash,
                    "neuronImgFH");

        } else {
                Collab3Helper.insertNewCollab3(t,
                         txid_collab_hash,
                         nid_emulated,
                         (byte) 3,
                         Consts.NID_FILE_FINGERPRINT,
                         (byte) 11,

                         null,
                         img_hash,
                         sb,
                         Consts.NID_ANNE,
                         Consts.NID_IMG,
                         "p",
                         (byte) 5,
                         null
                );


        }

            });
        }


        return nns;
    }

}
