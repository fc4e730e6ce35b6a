/*
 * An account on the chain: its id (taken from its public key), the key once announced, the height
 * it was created at, the height its key was confirmed at (-1 while only an unconfirmed transaction
 * has shown it), and its balances in annies. Keyless neurons get an account whose key is 32 zero
 * bytes. The static lookups go through the AccountService handed to TransactionType.init, which
 * also stores every change made here.
 */
package brs;

import brs.services.AccountService;
import brs.util.Convert;

import normelia.crypto.AnneCrypto;

import java.util.Arrays;

public class Account {

  public final long id;
  private final int creationHeight;
  private byte[] publicKey;
  private int keyHeight;
  private long balanceANNIES;
  private long unconfirmedBalanceANNIES;
  private long forgedBalanceANNIES;

  /**
   * The balances of one account at one moment, as read by the API before it builds a
   * transaction.
   */
  public static class Balance {

    private final long id;
    private final long balanceANNIES;
    private final long unconfirmedBalanceANNIES;
    private final long forgedBalanceANNIES;

    public Balance(long id, long balanceANNIES, long unconfirmedBalanceANNIES, long forgedBalanceANNIES) {
      this.id = id;
      this.balanceANNIES = balanceANNIES;
      this.unconfirmedBalanceANNIES = unconfirmedBalanceANNIES;
      this.forgedBalanceANNIES = forgedBalanceANNIES;
    }

    public long getId() {
      return id;
    }

    public long getBalanceANNIES() {
      return balanceANNIES;
    }

    public long getUnconfirmedBalanceANNIES() {
      return unconfirmedBalanceANNIES;
    }

    public long getForgedBalanceANNIES() {
      return forgedBalanceANNIES;
    }
  }

  /** A new account with no key and empty balances. */
  public Account(long id, int creationHeight) {
    this(id, creationHeight, null, -1, 0L, 0L, 0L);
  }

  /** An account rebuilt from its stored state. */
  public Account(long id, int creationHeight, byte[] publicKey, int keyHeight,
                 long balanceANNIES, long unconfirmedBalanceANNIES, long forgedBalanceANNIES) {
    this.id = id;
    this.creationHeight = creationHeight;
    this.publicKey = publicKey;
    this.keyHeight = keyHeight;
    this.balanceANNIES = balanceANNIES;
    this.unconfirmedBalanceANNIES = unconfirmedBalanceANNIES;
    this.forgedBalanceANNIES = forgedBalanceANNIES;
  }

  private static AccountService service() {
    return TransactionType.accountService;
  }

  public static Account getAccount(long id) {
    return service().getAccount(id);
  }

  public static Account getOrAddAccount(long id) {
    return service().getOrAddAccount(id);
  }

  /** An id with no account has empty balances. */
  public static Balance getAccountBalance(long id) {
    Account account = getAccount(id);
    if (account == null) {
      return new Balance(id, 0L, 0L, 0L);
    }
    return new Balance(id, account.balanceANNIES, account.unconfirmedBalanceANNIES, account.forgedBalanceANNIES);
  }

  /** The account id a public key belongs to, the same id its address carries. */
  public static long getId(byte[] publicKey) {
    return AnneCrypto.getInstance().getAddressFromPublic(publicKey).getSignedLongId();
  }

  public long getId() {
    return id;
  }

  public int getCreationHeight() {
    return creationHeight;
  }

  public byte[] getPublicKey() {
    return publicKey;
  }

  public int getKeyHeight() {
    return keyHeight;
  }

  public long getBalanceANNIES() {
    return balanceANNIES;
  }

  public long getUnconfirmedBalanceANNIES() {
    return unconfirmedBalanceANNIES;
  }

  public long getForgedBalanceANNIES() {
    return forgedBalanceANNIES;
  }

  public void setBalanceANNIES(long balanceANNIES) {
    this.balanceANNIES = balanceANNIES;
  }

  public void setUnconfirmedBalanceANNIES(long unconfirmedBalanceANNIES) {
    this.unconfirmedBalanceANNIES = unconfirmedBalanceANNIES;
  }

  public void setForgedBalanceANNIES(long forgedBalanceANNIES) {
    this.forgedBalanceANNIES = forgedBalanceANNIES;
  }

  public boolean hasNullPubKey() {
    return publicKey == null;
  }

  /** False for an account with no key and for a keyless one, whose key is all zeros. */
  public boolean hasNonZeroPubKeyBytes() {
    if (publicKey == null) {
      return false;
    }
    for (byte b : publicKey) {
      if (b != 0) {
        return true;
      }
    }
    return false;
  }

  public boolean pubKeysMatch(byte[] key) {
    return publicKey != null && Arrays.equals(publicKey, key);
  }

  public boolean pubKeysMatch(String keyHex) {
    return pubKeysMatch(Convert.parseHexString(keyHex));
  }

  /**
   * An account without a key takes this one, still unconfirmed (key height -1). Otherwise the key
   * must be the one it already has.
   */
  public boolean setOrVerify(byte[] key, int height) {
    if (publicKey == null) {
      publicKey = key;
      keyHeight = -1;
      service().saveAccount(this);
      return true;
    }
    return Arrays.equals(publicKey, key);
  }

  /**
   * Confirms the key at this height. A key other than the account's means the chain state is
   * broken.
   */
  public void apply(byte[] key, int height) {
    if (!setOrVerify(key, creationHeight)) {
      throw new IllegalStateException("Public key mismatch for account " + Convert.toUnsignedLong(id));
    }
    if (keyHeight == -1) {
      keyHeight = height;
      service().saveAccount(this);
    }
  }
}
