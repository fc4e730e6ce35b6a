/*
 * Accounts and their balances. Every change is saved at the current height, so that a pop-off
 * rolls it back.
 */
package brs.services;

import brs.Account;

public interface AccountService {

  Account getAccount(long id);

  /** Null for a null or zero id. */
  Account getAccount(Long id);

  Account getOrAddAccount(long id);

  Account getOrAddAccount(Long id);

  void saveAccount(Account account);

  void addToBalanceANNIES(Account account, long amountANNIES);

  void addToUnconfirmedBalanceANNIES(Account account, long amountANNIES);

  void addToBalanceAndUnconfirmedBalanceANNIES(Account account, long amountANNIES);

  void addToForgedBalanceANNIES(Account account, long amountANNIES);

  /** The sum of every account's balance. */
  long getAllAccountsBalance();

  /** Writes the cached account rows to the database. */
  void flushAccountTable();
}
