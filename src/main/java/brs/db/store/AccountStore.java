/*
 * Keeps accounts in the table account, one row per account and height: saving an account writes
 * its row at the height of the highest stored block (so a block is saved before it is applied),
 * and the account's older rows stop being the latest. Latest accounts are cached by id. As a
 * derived table it rolls back to a height by dropping the rows above it.
 */
package brs.db.store;

import anne.db.tables.records.AccountRecord;
import brs.Account;
import brs.db.cache.DBCacheManagerImpl;
import brs.db.sql.Db;

import java.math.BigDecimal;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;

import static anne.db.tables.Account.ACCOUNT;
import static anne.db.tables.Block.BLOCK;

public class AccountStore implements DerivedTable {

  private static final String CACHE_NAME = "account";

  private final DBCacheManagerImpl dbCacheManager;

  public AccountStore(DBCacheManagerImpl dbCacheManager) {
    this.dbCacheManager = dbCacheManager;
  }

  /** The latest version of the account, null when there is none. */
  public Account getAccount(long id) {
    Account account = dbCacheManager.get(CACHE_NAME, id, Account.class);
    if (account != null) {
      return account;
    }
    AccountRecord record = Db.useDSLContext(ctx -> ctx.selectFrom(ACCOUNT)
        .where(ACCOUNT.ID.eq(id)).and(ACCOUNT.LATEST.isTrue()).fetchOne());
    if (record == null) {
      return null;
    }
    account = new Account(record.getId(), record.getCreationHeight(), record.getPublicKey(),
        record.getKeyHeight() == null ? -1 : record.getKeyHeight(),
        record.getBalance(), record.getUnconfirmedBalance(), record.getForgedBalance());
    dbCacheManager.put(CACHE_NAME, id, account);
    return account;
  }

  /** A new account with empty balances at the current height; save stores it. */
  public Account newAccount(long id) {
    return new Account(id, currentHeight());
  }

  public void save(Account account) {
    Db.useDSLContext(ctx -> {
      int height = currentHeight(ctx);
      ctx.update(ACCOUNT).set(ACCOUNT.LATEST, false)
          .where(ACCOUNT.ID.eq(account.getId())).and(ACCOUNT.LATEST.isTrue()).and(ACCOUNT.HEIGHT.ne(height))
          .execute();
      Integer keyHeight = account.getPublicKey() == null ? null : account.getKeyHeight();
      ctx.insertInto(ACCOUNT)
          .set(ACCOUNT.ID, account.getId())
          .set(ACCOUNT.HEIGHT, height)
          .set(ACCOUNT.LATEST, true)
          .set(ACCOUNT.CREATION_HEIGHT, account.getCreationHeight())
          .set(ACCOUNT.PUBLIC_KEY, account.getPublicKey())
          .set(ACCOUNT.KEY_HEIGHT, keyHeight)
          .set(ACCOUNT.BALANCE, account.getBalanceANNIES())
          .set(ACCOUNT.UNCONFIRMED_BALANCE, account.getUnconfirmedBalanceANNIES())
          .set(ACCOUNT.FORGED_BALANCE, account.getForgedBalanceANNIES())
          .onDuplicateKeyUpdate()
          .set(ACCOUNT.LATEST, true)
          .set(ACCOUNT.PUBLIC_KEY, account.getPublicKey())
          .set(ACCOUNT.KEY_HEIGHT, keyHeight)
          .set(ACCOUNT.BALANCE, account.getBalanceANNIES())
          .set(ACCOUNT.UNCONFIRMED_BALANCE, account.getUnconfirmedBalanceANNIES())
          .set(ACCOUNT.FORGED_BALANCE, account.getForgedBalanceANNIES())
          .execute();
    });
    dbCacheManager.put(CACHE_NAME, account.getId(), account);
  }

  /** The sum of the latest balances of all accounts. */
  public long getAllAccountsBalance() {
    BigDecimal sum = Db.useDSLContext(ctx -> ctx.select(DSL.sum(ACCOUNT.BALANCE)).from(ACCOUNT)
        .where(ACCOUNT.LATEST.isTrue()).fetchOne(0, BigDecimal.class));
    return sum == null ? 0L : sum.longValue();
  }

  /** The sum of the latest forged balances of all accounts. */
  public long getTotalForgedBalance() {
    BigDecimal sum = Db.useDSLContext(ctx -> ctx.select(DSL.sum(ACCOUNT.FORGED_BALANCE)).from(ACCOUNT)
        .where(ACCOUNT.LATEST.isTrue()).fetchOne(0, BigDecimal.class));
    return sum == null ? 0L : sum.longValue();
  }

  /** Drops the cached accounts, so the next reads come from the table as it stands. */
  public void flush() {
    dbCacheManager.flushCache();
  }

  @Override
  public void rollback(int height) {
    Db.useDSLContext(ctx -> {
      List<Long> ids = ctx.selectDistinct(ACCOUNT.ID).from(ACCOUNT).where(ACCOUNT.HEIGHT.gt(height)).fetch(ACCOUNT.ID);
      ctx.deleteFrom(ACCOUNT).where(ACCOUNT.HEIGHT.gt(height)).execute();
      for (Long id : ids) {
        Integer maxHeight = ctx.select(DSL.max(ACCOUNT.HEIGHT)).from(ACCOUNT).where(ACCOUNT.ID.eq(id)).fetchOne(0, Integer.class);
        if (maxHeight != null) {
          ctx.update(ACCOUNT).set(ACCOUNT.LATEST, true)
              .where(ACCOUNT.ID.eq(id)).and(ACCOUNT.HEIGHT.eq(maxHeight)).execute();
        }
      }
    });
    flush();
  }

  private int currentHeight() {
    return Db.useDSLContext(AccountStore::currentHeight);
  }

  private static int currentHeight(DSLContext ctx) {
    Integer height = ctx.select(DSL.max(BLOCK.HEIGHT)).from(BLOCK).fetchOne(0, Integer.class);
    return height == null ? 0 : height;
  }
}
