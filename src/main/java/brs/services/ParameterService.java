/*
 * Reads the parameters that many API requests share: the sender account, an encrypt-to-self
 * message and a transaction given as bytes or JSON.
 */
package brs.services;

import anne.crypto.EncryptedData;

import brs.Account;
import brs.Transaction;
import brs.http.ParameterException;

import javax.servlet.http.HttpServletRequest;

public interface ParameterService {

  /** The account of the secretPhrase or publicKey parameter. */
  Account getSenderAccount(HttpServletRequest req) throws ParameterException;

  /** The encryptToSelfMessageData/Nonce pair, or null when absent. */
  EncryptedData getEncryptToSelfMessage(HttpServletRequest req) throws ParameterException;

  Transaction parseTransaction(String transactionBytes, String transactionJSON) throws ParameterException;
}
