/*
 * Weighs out a relon transaction's amount at mining. The sender's balance already paid the amount
 * (TransactionType.apply), and the relon's attachment lists who gets what of it: each recipient is
 * credited its share, so the amount lands where validation audited it to go. A listed total above
 * the amount is never paid out; what the list leaves of the amount stays unpaid and is logged.
 */
package anne.utils;

import anne.ANNE;
import anne.net.NetworkParametersAnneBase;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.attachment.SelfRelonAttachment;

import brs.Account;
import brs.services.AccountService;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SteelYard {

	private static final Logger logger = LoggerFactory.getLogger(SteelYard.class);

	public static void moveSelfRelonFunds(SelfRelonAttachment relon, long amountANNIES) {
		moveFunds(relon.getRecipients(), amountANNIES, relon.getFrom());
	}

	public static void moveChildRelonFunds(ChildRelonAttachment relon, long amountANNIES) {
		moveFunds(relon.getRecipients(), amountANNIES, relon.getFrom());
	}

	/** The total the recipients take, or -1 when an entry is malformed or negative or the total overflows. */
	public static long weigh(Collection<List<Long>> recipients) {
		long total = 0;
		if (recipients == null) {
			return 0;
		}
		for (List<Long> r : recipients) {
			if (r == null || r.size() < 2 || r.get(0) == null || r.get(1) == null || r.get(1) < 0 || r.get(1) > Long.MAX_VALUE - total) {
				return -1;
			}
			total += r.get(1);
		}
		return total;
	}

	private static void moveFunds(Collection<List<Long>> recipients, long amountANNIES, long from_nid) {
		long total = weigh(recipients);
		if (total < 0 || total > amountANNIES) {
			logger.warn("(SteelYard) recipients of {} take {} annies out of an amount of {}: nothing moved", from_nid, total, amountANNIES);
			return;
		}
		if (total == 0) {
			return;
		}
		AccountService accountService = NetworkParametersAnneBase.getInstance().getAcccountService();
		for (List<Long> r : recipients) {
			long annies = r.get(1);
			if (annies == 0) {
				continue;
			}
			Account account = accountService.getOrAddAccount(r.get(0));
			accountService.addToBalanceAndUnconfirmedBalanceANNIES(account, annies);
		}
		if (total < amountANNIES && ANNE.getBlockchainProcessor().isLive()) {
			logger.info("(SteelYard) {} of the {} annies from {} go to no recipient", amountANNIES - total, amountANNIES, from_nid);
		}
	}
}
