/*
 * Carries out the replace requests that ANNE sends as type 7 child relons from the replace-reln
 * and replace-to markers, whose toA names the txid of the relon to change. The validate methods
 * only check that such a request can be applied; ChildRelonTx makes the change itself when the
 * request's grace period ends.
 */
package anne.tx.tx.childrelons;

import anne.db.tables.records.RelonsRecord;
import anne.neurons.BEMCHASE;
import anne.tx.attachment.ChildRelonAttachment;
import anne.utils.Consts;
import anne.utils.DBHelper;
import anne.utils.NeuronHelper;
import anne.utils.SpecialPropHandler;

public class ReplaceHelper {

    /** The target relon must exist and the new reln must not be a reserved one. */
    public static Boolean validateAndReplaceReln(ChildRelonAttachment childRelon) {
        RelonsRecord target = DBHelper.getRelon(childRelon.getToA());
        if (target == null) {
            return false;
        }
        return !SpecialPropHandler.isReservedReln(childRelon.getReln());
    }

    /** The target relon must exist and point at an id (a to-A type). */
    public static Boolean validateAndReplaceToA(ChildRelonAttachment childRelon) {
        RelonsRecord target = DBHelper.getRelon(childRelon.getToA());
        return target != null && Consts.isToA__Type(target.getToType());
    }

    public static void replaceReln(Long txid, Long newReln) {
        NeuronHelper.changeRELN(txid, newReln);
    }

    public static void replaceToA(Long txid, Long newToA) {
        NeuronHelper.changeTO_A(txid, newToA);
    }

    /**
     * Drops the kept be lines once a class or instance relon of nid is about to point elsewhere;
     * every line through nid may change, so all are dropped.
     */
    public static void nukeBEMS(Long nid) {
        BEMCHASE.clearCache();
    }
}
