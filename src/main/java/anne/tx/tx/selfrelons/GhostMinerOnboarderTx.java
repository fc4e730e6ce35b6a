/*
 * Lets a sender that has no account yet onboard by claiming ghost-mined booty, which creates its
 * account. validateAttachment checks dimension, sender, to-type and reln. For a signed new
 * transaction, it audits the sender as the only zero-amount recipient, refuses booty already
 * claimed, validates the mining claim and records it. It then writes the relon row. An already
 * stored transaction is rechecked only when revalidating at forge, where it must fall in the block
 * right after its EC block. applyAttachment creates the account from the announced public key and
 * moves the booty to the sender.
 */
package anne.tx.tx.selfrelons;

import anne.ANNE;
import anne.GHOSTNET.ANNE_GHOST_BOOTY;
import anne.GHOSTNET.GHOSTDBManager;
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

public class GhostMinerOnboarderTx extends SelfRelonTx {

  public static final TransactionType INSTANCE = new GhostMinerOnboarderTx();
  public static final byte GHOST_MINER_ONBOARDER = 15;
  /**
   * Messages from this class are logged under the GHOSTDBManager category.
   */
  private static final Logger logger = LoggerFactory.getLogger(GHOSTDBManager.class);



  @Override
  public byte getSubtype() {
    return GHOST_MINER_ONBOARDER;
  }


  @Override
  public String getDescription() {
    return "onboard via ghost mining";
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
    if (relon.getType() != 7) throw new AnneException.WrongRelonDimension("GhostMinerOnboarderTx must be in the TYPE_SYS_MSG dimension!");

    long senderNid = TheMother.getSender(transaction);
    // The sender id comes from TheMother; a result of 0 is refused as redlisted.
    if (senderNid == 0) throw new AnneException.REDLIST("redisted nid " +Conversions.getUnsignedString(senderNid)+"");

    Account senderAccount = Account.getAccount(senderNid);

    // The sender must not have an account yet, because applyAttachment creates it.
    if (senderAccount!=null) throw new AnneException.UnknownNeuron("sender CANNOT BE A KNOWN neuron!");

    byte to_type = relon.getToType();
    if (to_type != 7) throw new AnneException.MalformedRelon("GhostMinerOnboarderTx must be TO_TYPE_ANNE");

    long reln = relon.getReln();
    if (reln != Consts2.NID_CLAIM_GHOST_MINE_BOOTY) throw new AnneException.RESERVED_RELN("NID_CLAIM_GHOST_MINE_BOOTY must be the reln");

    if (transaction.getSignature() != null) {
      long txid = transaction.getId();

      if (DBHelper.txidExists(txid)) {
        // The inherited fc is null-checked, so this timing rule applies only during forge
        // revalidation. Worked example: at current height 1000, the EC block height must be 999,
        // otherwise the claim is no longer valid.
        if (fc!=null && fc.bREVALIDATE_AT_FORGE) {
          // on revalidation the claim must be forged in the block right after its EC block
          int ec_height = transaction.getECBlockHeight();
          if (ec_height!=ANNE.getHeight()-1) throw new LegacyException.NotCurrentlyValidException("GHOST BOOTY NOW INVALID, didn't get mined!!!");
        }
        // Stored transactions skip the audit, claim checks and insert below, so a claim is
        // recorded only once.
        return;
      }

      Collection<List<Long>> relon_recipients = relon.getRecipients();
      Collection<Map.Entry<String, Long>> recipients_manual_audit = PayDataTools.empty();
      // The only allowed recipient is the sender with amount 0; the booty is paid in
      // applyAttachment.
      PayDataTools.addRecipient(recipients_manual_audit, senderNid, 0l);
      String bad = PayDataTools.auditRecipientsEqual(txid, recipients_manual_audit, relon_recipients);
      if (bad != null) {
        throw new AnneException.WrongNeuronFeeRecipient(bad);
      }


      // The check uses the transaction's own height and the relon's to-string; a claim already
      // recorded there is refused with GoodBut.
      if (ANNE_GHOST_BOOTY.isAlreadyClaimed_ob(transaction.getHeight(), relon.getToS())) {
        logger.warn("txid: {} causing trouble, we already have ghost booty mined on this block", txid);
        throw new AnneException.GoodBut("That Ghost Booty has already been mined");
      }

      String invalid;
      try {
        // Any exception from the claim check is rethrown as ILLEGAL_ATTEMPT carrying its message.
        // A non-null returned string is likewise a rejection reason.
        invalid = ANNE_GHOST_BOOTY.validateBootyMineClaim(senderNid, relon.getToS(), ANNE.getHeight(), 4);
      } catch (Exception e) {
        e.printStackTrace();
        throw new AnneException.ILLEGAL_ATTEMPT("Invaliid GhostMinerOnboard booty mine claim, reason: " +e.getMessage());
      }
      if (invalid!=null) throw new AnneException.ILLEGAL_ATTEMPT("Invaliid GhostMinerOnboard booty mine claim, reason: " +invalid);

      try {
        // The claim is recorded against the current chain height and sender before the relon row
        // is inserted.
        ANNE_GHOST_BOOTY.addClaimedBooty_ob(ANNE.getHeight(), senderNid);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // The relon row is written at validation time, not in applyAttachment.
      Db.useDSLContext(ctx->{
        DBHelper.insertRelon_at_VALIDATE(ctx, relon, transaction);
      });

    } else {
      // Unsigned transactions pass with only the field checks above.
      logger.info("NOT SIGNED YET");
    }
  }

  @Override
  public void parseAppendices(Transaction.Builder builder, int flags, byte version, ByteBuffer buffer) throws LegacyException.ValidationException {
    // only the public key announcement appendix (third flag bit) is parsed
    int position = 1;
    // After two shifts position is 4, so only the third flag bit is tested; no other appendix is
    // read from the buffer.
    position <<= 1;
    position <<= 1;
    if ((flags & position) != 0) {
      // Stored on the builder so applyAttachment can retrieve the key with
      // getPublicKeyAnnouncement.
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
      logger.info("(GhostMinerOnboarderTx)");
    }

    // Any other reln or type leaves state unchanged.
    if (relon.getReln() == Consts2.NID_CLAIM_GHOST_MINE_BOOTY && relon.getType()==7) {

      // The account is created only when the sender has none, and the announced public key is
      // applied to it at this height.
      if (Account.getAccount(transaction.getSenderId()) == null) {
        System.out.println("Create account for new nid.");
        //default rewardee to sender
        Appendix.PublicKeyAnnouncement pka = transaction.getPublicKeyAnnouncement();

        Account rewardee = Account.getOrAddAccount(transaction.getSenderId());
        if (pka != null) {
          pka.apply(transaction, null, rewardee, height);
        }
      }

      // No amount is read here; only the transaction id, sender and height are passed on.
      ANNE_GHOST_BOOTY.moveGhostMineOnboarder_apply(transaction.getId(), transaction.getSenderId(), height);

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
