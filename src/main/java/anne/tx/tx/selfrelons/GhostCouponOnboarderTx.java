/*
 * Lets a sender that has no account yet claim an existing ghost coupon by its hash, which creates
 * the account and credits it. validateAttachment rejects known senders and wrong fields. For a
 * signed, not yet stored transaction, it requires the sender as the only recipient with amount 0
 * and requires a coupon for the hash. It then writes the relon row during validation.
 * parseAppendices reads only the public key announcement, which applyAttachment uses to create the
 * new account before the coupon value is moved to it.
 */
package anne.tx.tx.selfrelons;

import anne.ANNE;
import anne.GHOSTNET.GHOST_COUPONS;
import anne.db.tables.records.NarrRecord;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.PayDataTools;
import anne.utils.TheMother;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Appendix;
import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;
import brs.db.sql.Db;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GhostCouponOnboarderTx extends SelfRelonTx {

  public static final TransactionType INSTANCE = new GhostCouponOnboarderTx();
  public static final byte GHOST_COUPON_ONBOARDER = 16;


  @Override
  public byte getSubtype() {
    return GHOST_COUPON_ONBOARDER;
  }


  @Override
  public String getDescription() {
    return "onboard view ghost coupon";
  }

  @Override
  public Collection<NarrRecord> validateAttachmentChase(Transaction transaction) throws LegacyException.ValidationException {
    passthruOuts = null;
    bDOINGCHASE = true;
    try {
      validateAttachment(transaction);
    } finally {
      bDOINGCHASE = false;
    }
    return passthruOuts;
  }

  @Override
  public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException {

    SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();

    // Each check throws at once, so the first failing rule decides which exception the caller
    // sees.
    if (relon.getType() != 7) throw new AnneException.WrongRelonDimension("GhostCouponOnboarderTx must be in the TYPE_SYS_MSG dimension!");

    // The sender id comes from TheMother instead of transaction.getSenderId; a result of 0 is
    // refused as redlisted.
    long senderNid = TheMother.getSender(transaction);
    if (senderNid == 0) throw new AnneException.REDLIST("redisted nid " +Conversions.getUnsignedString(senderNid)+"");

    Account senderAccount = Account.getAccount(senderNid);

    // Inverted from the coupon maker: the sender must not have an account yet, because
    // applyAttachment creates it.
    if (senderAccount!=null) throw new AnneException.UnknownNeuron("sender CANNOT BE A KNOWN neuron!");

    byte to_type = relon.getToType();
    if (to_type != 7) throw new AnneException.MalformedRelon("To type of GhostCouponOnboarderTx must be TO_TYPE_ANNE");

    long reln = relon.getReln();
    if (reln != Consts2.NID_CLAIM_GHOST_COUPON) throw new AnneException.RESERVED_RELN("NID_CLAIM_GHOST_COUPON must be the reln");

    if (transaction.getSignature() != null) {
      long txid = transaction.getId();
      // An already stored transaction id returns here, before the relon insert below, so
      // revalidation never inserts a second row.
      if (DBHelper.txidExists(txid)) return;

      Collection<List<Long>> relon_recipients = relon.getRecipients();
      Collection<Map.Entry<String, Long>> recipients_manual_audit = PayDataTools.empty();
      // The only allowed recipient is the sender with amount 0; the coupon value is paid in
      // applyAttachment, not through the recipient list.
      PayDataTools.addRecipient(recipients_manual_audit, senderNid, 0l);
      String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon_recipients);
      if (bad != null) {
        throw new AnneException.WrongNeuronFeeRecipient(bad);
      }

      // A null result means no coupon exists for this hash, and the claim is refused.
      NarrRecord narr =  GHOST_COUPONS.claimCoupon_validate(relon.getTo(), transaction.getId());
      if (narr==null) throw new AnneException.ILLEGAL_ATTEMPT("no GHOST COUPON exists wiht that hash.");

      //need to insert relon, to be complete
      System.out.println("GHOST COUPON HASH CLAIM INVOKED FROM validate for code "+ relon.getTo());
      // The relon row is written at validation time inside a DSL context, not in applyAttachment.
      Db.useDSLContext(ctx->{
        DBHelper.insertRelon_at_VALIDATE(ctx, relon, transaction);
      });

    }
  }

  @Override
  public void parseAppendices(Transaction.Builder builder, int flags, byte version, ByteBuffer buffer) throws LegacyException.ValidationException {
    // only the public key announcement appendix (third flag bit) is parsed
    int position = 1;
    // After two shifts position is 4, so only the third flag bit is tested; bytes for any other
    // flagged appendix are not read from the buffer.
    position <<= 1;
    position <<= 1;
    if ((flags & position) != 0) {
      // The announcement is read from the buffer's current position and stored on the builder, so
      // applyAttachment can retrieve it with getPublicKeyAnnouncement.
      Appendix.PublicKeyAnnouncement pka = new Appendix.PublicKeyAnnouncement(buffer, version);
      System.out.println("PublicKeyAnnouncement parsed: "+(pka!=null));
      System.out.println("PublicKey: "+Convert.toHexString(pka.getPublicKey()));
      builder.publicKeyAnnouncement(pka);
    }
    position <<= 1;

  }

  @Override
  protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {

    Logger logger = LoggerFactory.getLogger(anne.net.NetworkParametersAnneBase.class);

    SelfRelonAttachment relon = (SelfRelonAttachment) transaction.getAttachment();

    if (ANNE.getBlockchainProcessor().isLive()) {
      logger.info("(GhostCouponOnboarderTx)");
    }

    // Any other reln or type leaves state unchanged and falls through to the return.
    if (relon.getReln() == Consts2.NID_CLAIM_GHOST_COUPON && relon.getType()==7) {

      //PULL OUR ANNIES!

      String hash = relon.getToS();

      // Without a hash there is no coupon to look up, so nothing is applied.
      if (hash == null) {
        System.out.println("how tho?");
        return;
      }

      // The account is created only when the sender has none. The announced public key is then
      // applied to the new account at this height.
      if (Account.getAccount(transaction.getSenderId()) == null) {
        System.out.println("Create account for new nid.");
        //default rewardee to sender
        Appendix.PublicKeyAnnouncement pka = transaction.getPublicKeyAnnouncement();

        Account rewardee = Account.getOrAddAccount(transaction.getSenderId());
        if (pka != null) {
          pka.apply(transaction, null, rewardee, height);
        }
      }


      // look up the coupon's value
      Long coupon_annies = GHOST_COUPONS.getCouponAnnies(hash);

      if (coupon_annies==null || coupon_annies==0) {
        System.out.println("we can't do anything with this!  It is 0 annies!");
        return;
      }

      // move the coupon's funds to the sender
      GHOST_COUPONS.moveCouponFunds_apply(transaction.getId(), transaction.getSenderId(), coupon_annies, height);

    }
    return;

  }

  @Override
  public Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
    return new SelfRelonAttachment(buffer, transactionVersion, INSTANCE);
  }

  @Override
  protected Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException {
    return new SelfRelonAttachment(attachmentData, INSTANCE);
  }

}
