/*
 * Builds, validates, signs and broadcasts transactions through the node's
 * TransactionProcessorImpl. CUSTODIALTXSEND spends from an account and key supplied by the caller.
 * ANNODETXSEND always spends from the node's own account, using the node secret from
 * NetworkParametersAnneBase. Both follow the same path. They reject the call when there is neither
 * a secret phrase nor a hex public key, check amount plus fee against the unconfirmed balance,
 * build and validate the transaction, and then sign, validate again and broadcast only when a
 * secret is present. Validation failures are logged and returned as null instead of being thrown.
 */
package anne.net;

import anne.ANNE;
import anne.crypto.Crypto;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionProcessorImpl;
import brs.services.TransactionService;
import brs.util.Convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnodeTXSender {

	public static final Logger logger = LoggerFactory.getLogger(AnnodeTXSender.class);

	/**
	 * The result is returned even when unsigned: with only publicKeyValue, the transaction is
	 * built and validated but never signed or broadcast, so that is left to the caller. Unlike
	 * ANNODETXSEND, this method sets the recipient unconditionally.
	 */
	public static Transaction CUSTODIALTXSEND(TransactionService transactionService, 
			String secretPhrase, Account account, Long recipientId, long amountANNIES, 
			Attachment attachment, String referencedTransactionFullHash, String publicKeyValue, 
			String recipientPublicKeyValue, long feeANNIES) throws LegacyException {

		if (secretPhrase == null && publicKeyValue == null) { 
			logger.warn("(CUSTODIALTXSEND) no secretPhrase and no publicKeyValue");
			return null;
		}

		short deadline = 1440;

		try {
			// safeAdd throws ArithmeticException on long overflow, and the catch below treats that
			// as too little balance. For example, amount 100 plus fee 10 against an unconfirmed
			// balance of 105 gives 110 > 105, so the method returns null.
			if (Convert.safeAdd(amountANNIES, feeANNIES) > account.getUnconfirmedBalanceANNIES()) {
				logger.warn("(CUSTODIALTXSEND) not engough funds"); return null;
			}
		} catch (ArithmeticException e) {
			logger.warn("(CUSTODIALTXSEND) not engough funds"); return null;
		}
		
		// When both are given the secret phrase wins, and the hex key is parsed only when no
		// secret is present.
		byte[] publicKey = (secretPhrase != null ? Crypto.getPublicKey(secretPhrase) : Convert.parseHexString(publicKeyValue));
		
		TransactionProcessorImpl transactionProcessor = ANNE.getTransactionProcessor();
				
		try {
			Transaction.Builder builder = transactionProcessor.newTransactionBuilder(publicKey,
					amountANNIES, feeANNIES, deadline, attachment);

			if (referencedTransactionFullHash != null) {
				builder.referencedTransactionFullHash(referencedTransactionFullHash);
			}

			builder.recipientId(recipientId);

			Transaction transaction = builder.build();

			transactionService.validate(transaction);

			// Validation runs again after signing because the signature exists only now, and
			// broadcast happens only once that second check passes.
			if (secretPhrase != null) {
				transaction.sign(secretPhrase);
				transactionService.validate(transaction);
				transactionProcessor.broadcast(transaction);
			}

			return transaction;

		} catch (LegacyException.NotYetEnabledException e) { 
			// Any LegacyException other than these two is not caught and propagates to the caller
			// through the throws clause.
			logger.warn("(CUSTODIALTXSEND) exception not handled"); return null;
		} catch (LegacyException.ValidationException e) {
			logger.warn("(CUSTODIALTXSEND) exception "+e.getMessage()); return null;
		}
	}
	
	public static Long ANNODETXSEND(TransactionService transactionService, 
			Long recipientId, long amountANNIES,
			Attachment attachment, 
			String referencedTransactionFullHash,
			String publicKeyValue,
			String recipientPublicKeyValue,
			long feeANNIES) throws LegacyException {
		
		NetworkParametersAnneBase NPAB = NetworkParametersAnneBase.getInstance();
		// Both the balance check and the signing use the node's own account and secret, so the
		// caller cannot choose the sender.
		Account annodeAccount = Account.getAccount(ANNE.annode_nid);
		String secretPhrase = NPAB.getNodeSecret();
		
		if (secretPhrase == null && publicKeyValue == null) {
			logger.warn("(CUSTODIALTXSEND) no secretPhrase and no publicKeyValue"); return null;
		}
		
		short deadline = 1440;
		
		try {
			if (Convert.safeAdd(amountANNIES, feeANNIES) > annodeAccount.getUnconfirmedBalanceANNIES()) {
				logger.warn("(CUSTODIALTXSEND) not engough funds"); return null;
			}
		} catch (ArithmeticException e) {
			logger.warn("(CUSTODIALTXSEND) not engough funds"); return null;
		}
		
		byte[] publicKey = (secretPhrase != null ? Crypto.getPublicKey(secretPhrase) : Convert.parseHexString(publicKeyValue));
		TransactionProcessorImpl transactionProcessor = ANNE.getTransactionProcessor();
				
		try {
			Transaction.Builder builder = transactionProcessor.newTransactionBuilder(publicKey,
					amountANNIES, feeANNIES, deadline, attachment);

			if (referencedTransactionFullHash != null) {
				builder.referencedTransactionFullHash(referencedTransactionFullHash);
			}
			
			// The recipient is set only for transaction types that carry one, so recipientId may
			// be null for the other types.
			if (attachment.getTransactionType().hasRecipient()) {
				builder.recipientId(recipientId);
			}

			Transaction transaction = builder.build();

			transactionService.validate(transaction);

			// Without a node secret, the built and validated transaction is discarded and null is
			// returned, the same result as a failure.
			if (secretPhrase == null) return null;
			
			transaction.sign(secretPhrase);
			transactionService.validate(transaction);
			transactionProcessor.broadcast(transaction);
			return transaction.getId();

		} catch (LegacyException.NotYetEnabledException e) { 
			logger.warn("(CUSTODIALTXSEND) exception not handled"); return null;
		} catch (LegacyException.ValidationException e) {
			logger.warn("(CUSTODIALTXSEND) exception "+e.getMessage()); return null;
		}
	}
}
