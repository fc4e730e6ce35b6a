/*
 * One streampay, read from the relons of its keyless neuron (be NID_STREAMPAY): whom it pays
 * (NID_BENEFACTOR relons), how much (NID_QUANTITY_TYPE percent or specific, NID_QUANTITY_VAL),
 * how often (NID_CYCLE_FREQUENCY, in minutes, taken as blocks at about a block a minute), from
 * where (NID_STREAMPAY_SRC: the fund, i.e. the neuron's own account, or the owner) and its limits
 * (keep-min balance, max total payments, min payment, sign of life, min start block). Each cycle
 * pays every benefactor the same payment plus StreampayHelper's fee per benefactor; a percent is
 * of the payer's balance, split among the benefactors.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;

import brs.Account;

import java.util.ArrayList;
import java.util.List;

import org.jooq.DSLContext;

public class Streampay {

	public Long sp_fund_nid;
	public Long sp_owner_nid = null;
	public Long sp_src = StreampayHelper.NID_STREAMPAY_SRC_THEFUND;
	public List<Long> sp_benefactors = new ArrayList<Long>();
	public Long sp_quantity_type = null;
	public String sp_quantity_val = null;
	public int sp_frequency_minutes = 0;
	public long sp_keepmin_balance = 0L;
	public int sp_max_total_payments = 0;
	public long sp_min_payment = StreampayHelper.getMinPayment();
	public int sp_min_start_block = 0;
	public Boolean sp_sign_of_life_active = false;
	public int payments_made = 0;

	public Boolean bVALID = false;
	public Long freeze_txid = null;
	public int first_height = 0;
	public int next_payment_height = 0;
	public long next_payment_annies_SANSFEE = 0L;
	public long annies_needed_INCLUDINGFEES = 0L;
	public long new_balance_after_next = 0L;
	public Boolean bCANCOVERNEXT = false;
	public Boolean bCANCOVERNEXTNEXT = false;

	public Streampay(Long sp_nid) {
		this.sp_fund_nid = sp_nid;
	}

	private static long num(String s) {
		try {
			return s == null ? 0L : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** Reads the streampay's relons; bMINED_ONLY leaves out relons not mined yet. */
	public void loadStreampayDetails(DSLContext ctx, boolean bMINED_ONLY) {
		NeuronsRecord nr = DBHelper.getNeuron(ctx, sp_fund_nid);
		sp_benefactors.clear();
		if (nr == null) {
			return;
		}
		sp_owner_nid = nr.getOwnedBy();
		List<RelonsRecord> rows = ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(sp_fund_nid)).orderBy(RELONS.HEIGHT.asc()).fetch();
		for (RelonsRecord r : rows) {
			if (bMINED_ONLY && (r.getHeight() == null || r.getHeight() < 0)) {
				continue;
			}
			Long reln = r.getReln();
			if (StreampayHelper.NID_BENEFACTOR.equals(reln) && r.getToA() != null && !sp_benefactors.contains(r.getToA())) {
				sp_benefactors.add(r.getToA());
			} else if (StreampayHelper.NID_QUANTITY_TYPE.equals(reln)) {
				sp_quantity_type = r.getToA();
			} else if (StreampayHelper.NID_QUANTITY_VAL.equals(reln)) {
				sp_quantity_val = r.getToS();
			} else if (StreampayHelper.NID_CYCLE_FREQUENCY.equals(reln)) {
				sp_frequency_minutes = (int) num(r.getToS());
			} else if (StreampayHelper.NID_STREAMPAY_SRC.equals(reln) && r.getToA() != null) {
				sp_src = r.getToA();
			} else if (StreampayHelper.NID_STREAMPAY_KEEPMIN_BALANCE.equals(reln)) {
				sp_keepmin_balance = num(r.getToS());
			} else if (StreampayHelper.NID_STREAMPAY_MAX_TOTAL_PAYMENTS.equals(reln)) {
				sp_max_total_payments = (int) num(r.getToS());
			} else if (StreampayHelper.NID_STREAMPAY_MIN_PAYMENT.equals(reln)) {
				sp_min_payment = Math.max(num(r.getToS()), StreampayHelper.getMinPayment());
			} else if (StreampayHelper.NID_SIGN_OF_LIFE.equals(reln)) {
				sp_sign_of_life_active = Consts.NID_TRUE.equals(r.getToA()) || "true".equalsIgnoreCase(r.getToS());
			} else if (StreampayHelper.NID_MIN_START_BLOCK.equals(reln)) {
				sp_min_start_block = (int) num(r.getToS());
			}
		}
		payments_made = ctx.fetchCount(ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(payerNid()))
				.and(RELONS.TYPE.eq((byte) 17)).and(RELONS.TO_A.in(sp_benefactors.isEmpty() ? List.of(0L) : sp_benefactors)));
		if (!sp_benefactors.isEmpty()) {
			payments_made = payments_made / sp_benefactors.size();
		}
	}

	/** Loads the streampay, checks it and takes txid as the freeze it started from. */
	public void validateAndSetDefaultRelons(DSLContext ctx, Long txid) {
		freeze_txid = txid;
		loadStreampayDetails(ctx, false);
		bVALID = false;
		if (sp_owner_nid == null || sp_benefactors.isEmpty()) {
			return;
		}
		if (sp_quantity_type == null) {
			sp_quantity_type = StreampayHelper.NID_QT_SPECIFIC;
		}
		if (StreampayHelper.NID_QT_PERCENT.equals(sp_quantity_type)) {
			float pct = percent();
			if (pct < StreampayHelper.min_percent || pct > StreampayHelper.max_percent) {
				return;
			}
		} else if (StreampayHelper.NID_QT_SPECIFIC.equals(sp_quantity_type)) {
			long specific = num(sp_quantity_val);
			if (specific < sp_min_payment || specific > StreampayHelper.max_specific) {
				return;
			}
		} else {
			return;
		}
		if (sp_frequency_minutes < StreampayHelper.getMinFrequency() || sp_frequency_minutes * 60L > StreampayHelper.max_frequency) {
			return;
		}
		if (!StreampayHelper.NID_STREAMPAY_SRC_THEFUND.equals(sp_src) && !StreampayHelper.NID_STREAMPAY_SRC_OWNER.equals(sp_src)) {
			return;
		}
		bVALID = true;
	}

	/** The value relon as a fraction: "5" is 5%, i.e. 0.05. */
	private float percent() {
		try {
			return Float.parseFloat(sp_quantity_val.trim()) / 100f;
		} catch (RuntimeException e) {
			return -1f;
		}
	}

	private Long payerNid() {
		return StreampayHelper.NID_STREAMPAY_SRC_OWNER.equals(sp_src) && sp_owner_nid != null ? sp_owner_nid : sp_fund_nid;
	}

	private long payerBalance() {
		Account a = Account.getAccount(payerNid());
		return a == null ? 0L : a.getBalanceANNIES();
	}

	/** One benefactor's payment out of a balance; 0 when it falls below the min payment. */
	private long paymentFrom(long balance) {
		long pay;
		if (StreampayHelper.NID_QT_PERCENT.equals(sp_quantity_type)) {
			pay = (long) ((balance - sp_keepmin_balance) * (double) percent()) / sp_benefactors.size();
		} else {
			pay = num(sp_quantity_val);
		}
		return pay < sp_min_payment ? 0L : pay;
	}

	private long needed(long payment) {
		return sp_benefactors.size() * (payment + StreampayHelper.getPaymentFee());
	}

	/**
	 * The first payment, from the payer's balance plus the annies being frozen into the fund: it
	 * falls one cycle after h, not before the min start block.
	 */
	public void calculateFirstPayment(DSLContext ctx, int h, Long annies) {
		if (!bVALID) {
			validateAndSetDefaultRelons(ctx, freeze_txid);
			if (!bVALID) {
				return;
			}
		}
		long balance = payerBalance();
		if (StreampayHelper.NID_STREAMPAY_SRC_THEFUND.equals(sp_src) && annies != null) {
			balance += annies;
		}
		first_height = Math.max(h + sp_frequency_minutes, sp_min_start_block);
		next_payment_height = first_height;
		next_payment_annies_SANSFEE = paymentFrom(balance);
		annies_needed_INCLUDINGFEES = needed(next_payment_annies_SANSFEE);
		bCANCOVERNEXT = next_payment_annies_SANSFEE > 0 && balance - annies_needed_INCLUDINGFEES >= sp_keepmin_balance;
	}

	/**
	 * The payment due at h and whether the one after it can follow: the next falls one cycle
	 * later, while the balance left covers it and the max total payments is not reached.
	 */
	public void calculateThisPayment(DSLContext ctx, int h) {
		long balance = payerBalance();
		next_payment_annies_SANSFEE = paymentFrom(balance);
		annies_needed_INCLUDINGFEES = needed(next_payment_annies_SANSFEE);
		bCANCOVERNEXT = next_payment_annies_SANSFEE > 0 && balance - annies_needed_INCLUDINGFEES >= sp_keepmin_balance;
		if (!bCANCOVERNEXT) {
			bVALID = false;
			return;
		}
		new_balance_after_next = balance - annies_needed_INCLUDINGFEES;
		next_payment_height = h + sp_frequency_minutes;
		long next = paymentFrom(new_balance_after_next);
		boolean underMax = sp_max_total_payments <= 0 || payments_made + 1 < sp_max_total_payments;
		bCANCOVERNEXTNEXT = underMax && next > 0 && new_balance_after_next - needed(next) >= sp_keepmin_balance;
	}

	public void calculateFirstPayment(DSLContext ctx, int h, long annies) {
		calculateFirstPayment(ctx, h, Long.valueOf(annies));
	}
}
