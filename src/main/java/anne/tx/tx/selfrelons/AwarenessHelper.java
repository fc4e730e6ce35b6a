/*
 * Stores awareness relons: type 4 self relons (votes of true, false or dupe on a collab, among
 * others) that only identities may send. They are stored from the sender like every self relon;
 * their votes are tallied at mining and take effect through the collab's governship when the
 * grace period ends.
 */
package anne.tx.tx.selfrelons;

import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.DBHelper;

import brs.Transaction;
import brs.db.sql.Db;

public class AwarenessHelper {

    public static void insertAwareness_VALIDATE(SelfRelonAttachment selfRelon, Transaction transaction) {
        selfRelon.setFrom(transaction.getSenderId());
        Db.useDSLContext(ctx -> {
            DBHelper.insertRelon_at_VALIDATE(ctx, selfRelon, transaction);
        });
    }
}
