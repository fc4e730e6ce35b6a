/*
 * The node's stores, made once at start: accounts (a derived table, registered for pop-offs), the
 * chain reads, and the pool of unconfirmed transactions. The transaction calls go to Db, so a
 * thread's work between beginTransaction and endTransaction is committed or rolled back as one.
 */
package brs.db.store;

import anne.net.NetworkParameters;
import brs.db.TransactionDb;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;
import brs.props.PropertyService;
import brs.services.TimeService;
import brs.unconfirmedtransactions.UnconfirmedTransactionStore;
import brs.unconfirmedtransactions.UnconfirmedTransactionStoreImpl;

public class Stores {

  private final AccountStore accountStore;
  private final BlockchainStore blockchainStore;
  private final UnconfirmedTransactionStore unconfirmedTransactionStore;

  public Stores(DerivedTableManager derivedTableManager, DBCacheManagerImpl dbCacheManager, TimeService timeService,
                PropertyService propertyService, TransactionDb transactionDb, NetworkParameters params) {
    this.accountStore = new AccountStore(dbCacheManager);
    derivedTableManager.registerDerivedTable(accountStore);
    this.blockchainStore = new BlockchainStore(Db.getDbsByDatabaseType().getBlockDb(), accountStore);
    this.unconfirmedTransactionStore = new UnconfirmedTransactionStoreImpl(timeService, propertyService, transactionDb);
  }

  public AccountStore getAccountStore() {
    return accountStore;
  }

  public BlockchainStore getBlockchainStore() {
    return blockchainStore;
  }

  public UnconfirmedTransactionStore getUnconfirmedTransactionStore() {
    return unconfirmedTransactionStore;
  }

  public void beginTransaction() {
    Db.beginTransaction();
  }

  public void commitTransaction() {
    Db.commitTransaction();
  }

  public void rollbackTransaction() {
    Db.rollbackTransaction();
  }

  public void endTransaction() {
    Db.endTransaction();
  }

  public boolean isInTransaction() {
    return Db.isInTransaction();
  }
}
