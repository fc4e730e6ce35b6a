/*
 * The request parameters many API handlers share. The sender is named by secretPhrase or, for an
 * unsigned request, publicKey (hex); an encrypt-to-self message comes as the hex pair
 * encryptToSelfMessageData / encryptToSelfMessageNonce; a transaction as transactionBytes (hex) or
 * transactionJSON.
 */
package brs.services.impl;

import anne.crypto.Crypto;
import anne.crypto.EncryptedData;

import brs.Account;
import brs.BlockchainImpl;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionProcessorImpl;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.services.AccountService;
import brs.services.ParameterService;
import brs.util.Convert;
import brs.util.JSON;

import javax.servlet.http.HttpServletRequest;

public class ParameterServiceImpl implements ParameterService {

  private final AccountService accountService;

  public ParameterServiceImpl(AccountService accountService, BlockchainImpl blockchain, TransactionProcessorImpl transactionProcessor) {
    this.accountService = accountService;
  }

  @Override
  public Account getSenderAccount(HttpServletRequest req) throws ParameterException {
    String secretPhrase = Convert.emptyToNull(req.getParameter("secretPhrase"));
    String publicKeyString = Convert.emptyToNull(req.getParameter("publicKey"));
    byte[] publicKey;
    if (secretPhrase != null) {
      publicKey = Crypto.getPublicKey(secretPhrase);
    } else if (publicKeyString != null) {
      try {
        publicKey = Convert.parseHexString(publicKeyString);
      } catch (RuntimeException e) {
        throw new ParameterException(JSONResponses.incorrect("publicKey"));
      }
    } else {
      throw new ParameterException(JSONResponses.missing("secretPhrase", "publicKey"));
    }
    if (publicKey == null || publicKey.length != 32) {
      throw new ParameterException(JSONResponses.incorrect("publicKey"));
    }
    Account account = accountService.getAccount(Account.getId(publicKey));
    if (account == null) {
      throw new ParameterException(JSONResponses.INCORRECT_ACCOUNT);
    }
    return account;
  }

  @Override
  public EncryptedData getEncryptToSelfMessage(HttpServletRequest req) throws ParameterException {
    String data = Convert.emptyToNull(req.getParameter("encryptToSelfMessageData"));
    String nonce = Convert.emptyToNull(req.getParameter("encryptToSelfMessageNonce"));
    if (data == null && nonce == null) {
      return null;
    }
    if (data == null || nonce == null) {
      throw new ParameterException(JSONResponses.missing("encryptToSelfMessageData", "encryptToSelfMessageNonce"));
    }
    try {
      return new EncryptedData(Convert.parseHexString(data), Convert.parseHexString(nonce));
    } catch (RuntimeException e) {
      throw new ParameterException(JSONResponses.incorrect("encryptToSelfMessageData"));
    }
  }

  @Override
  public Transaction parseTransaction(String transactionBytes, String transactionJSON) throws ParameterException {
    if (transactionBytes == null && transactionJSON == null) {
      throw new ParameterException(JSONResponses.missing("transactionBytes", "transactionJSON"));
    }
    if (transactionBytes != null) {
      try {
        return Transaction.parseTransaction(Convert.parseHexString(transactionBytes));
      } catch (LegacyException.ValidationException | RuntimeException e) {
        throw new ParameterException(JSONResponses.incorrect("transactionBytes", e.getMessage()));
      }
    }
    try {
      return Transaction.parseTransaction(JSON.getAsJsonObject(JSON.parse(transactionJSON)));
    } catch (LegacyException.ValidationException | RuntimeException e) {
      throw new ParameterException(JSONResponses.incorrect("transactionJSON", e.getMessage()));
    }
  }
}
