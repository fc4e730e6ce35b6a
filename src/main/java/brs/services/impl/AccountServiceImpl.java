/*
 * Accounts through the account store. A balance change is made on the account object and saved
 * at once, so the store holds it at the current height and a pop-off can roll it back.
 */
package brs.services.impl;

import brs.Account;
import brs.db.store.AccountStore;
import brs.services.AccountService;
import brs.util.Convert;

public class AccountServiceImpl implements AccountService {

  private final AccountStore accountStore;

  public AccountServiceImpl(AccountStore accountStore) {
    this.accountStore = accountStore;
  }

  @Override
  public Account getAccount(long id) {
    return id == 0 ? null : accountStore.getAccount(id);
  }

  @Override
  public Account getAccount(Long id) {
    return id == null ? null : getAccount(id.longValue());
  }

  @Override
  public Account getOrAddAccount(long id) {
    Account account = accountStore.getAccount(id);
    if (account == null) {
      account = accountStore.newAccount(id);
      accountStore.save(account);
    }
    return account;
  }

  @Override
  public Account getOrAddAccount(Long id) {
    return id == null ? null : getOrAddAccount(id.longValue());
  }

  @Override
  public void saveAccount(Account account) {
    accountStore.save(account);
  }

  @Override
  public void addToBalanceANNIES(Account account, long amountANNIES) {
    if (amountANNIES == 0) {
      return;
    }
    account.setBalanceANNIES(Convert.safeAdd(account.getBalanceANNIES(), amountANNIES));
    accountStore.save(account);
  }

  @Override
  public void addToUnconfirmedBalanceANNIES(Account account, long amountANNIES) {
    if (amountANNIES == 0) {
      return;
    }
    account.setUnconfirmedBalanceANNIES(Convert.safeAdd(account.getUnconfirmedBalanceANNIES(), amountANNIES));
    accountStore.save(account);
  }

  @Override
  public void addToBalanceAndUnconfirmedBalanceANNIES(Account account, long amountANNIES) {
    if (amountANNIES == 0) {
      return;
    }
    account.setBalanceANNIES(Convert.safeAdd(account.getBalanceANNIES(), amountANNIES));
    account.setUnconfirmedBalanceANNIES(Convert.safeAdd(account.getUnconfirmedBalanceANNIES(), amountANNIES));
    accountStore.save(account);
  }

  @Override
  public void addToForgedBalanceANNIES(Account account, long amountANNIES) {
    if (amountANNIES == 0) {
      return;
    }
    account.setForgedBalanceANNIES(Convert.safeAdd(account.getForgedBalanceANNIES(), amountANNIES));
    accountStore.save(account);
  }

  @Override
  public long getAllAccountsBalance() {
    return accountStore.getAllAccountsBalance();
  }

  @Override
  public void flushAccountTable() {
    accountStore.flush();
  }
}
