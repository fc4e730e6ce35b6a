/*
 * Checks and applies single transactions: signature key, fee, attachment rules (plain, or with the
 * Fromception context of a block that makes neurons and uses them), and the balance changes of the
 * mempool and of a block.
 */
package brs.services;

import anne.db.tables.records.NarrRecord;
import anne.peer.Peer;
import anne.utils.Fromception;
import anne.utils.exceptions.AnneException;

import brs.LegacyException;
import brs.Transaction;
import brs.db.store.Stores;

import com.google.gson.JsonObject;

import java.util.Collection;

public interface TransactionService {

  boolean verifyPublicKey(Transaction transaction);

  void validate(Transaction transaction) throws LegacyException.ValidationException;

  Long validateWithFromCeption(Fromception fc, Transaction transaction, int height, String helperMsg, Peer peerWhoGaveUsThis) throws LegacyException.ValidationException, AnneException;

  Long validateWithFromCeptionFORGE(Fromception fc, Transaction transaction, int height, String helperMsg) throws LegacyException.ValidationException, AnneException;

  Boolean validateMakeRelonOnly(Fromception fc, Transaction transaction) throws LegacyException.ValidationException;

  Boolean validateFixMakeNeuronOnly(Fromception fc, Transaction transaction) throws LegacyException.ValidationException;

  Boolean validateNonMaker_atBlockProcessing(Stores stores, Fromception fc, Transaction transaction, Long blockId) throws LegacyException.ValidationException;

  JsonObject ValidateWithExtras(Transaction transaction) throws LegacyException.ValidationException;

  Collection<NarrRecord> validateWithChase(Transaction transaction) throws LegacyException.ValidationException;

  /** Reserves amount and fee on the sender's unconfirmed balance; false when it is short. */
  boolean applyUnconfirmedBalanceChanges(Transaction transaction);

  void apply(Transaction transaction, int height);

  void undoUnconfirmed(Transaction transaction);
}
