/*
 * The recipient lists that relon transactions carry: who is paid what out of the transaction's
 * amount. A list holds (nid as decimal text, annies) entries, the form the attachments take; a nid
 * is listed once, a second payment to it adds to the first. The API builds a list and audits the
 * amount against it; validation rebuilds the list from the relon's own fields and audits the
 * attachment's recipients against it, so both sides must build it the same way. A relon's fire fee
 * goes to the NuMiner fund unless its reln pays none.
 */
package anne.utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayDataTools {

	public static Collection<Map.Entry<String, Long>> empty() {
		return new ArrayList<Map.Entry<String, Long>>();
	}

	/**
	 * Adds annies for nid to the list, or to nid's entry when it is already listed.
	 */
	public static void addRecipient(Collection<Map.Entry<String, Long>> recipients, Long nid, long annies) {
		String key = Conversions.getUnsignedString(nid);
		for (Map.Entry<String, Long> e : recipients) {
			if (e.getKey().equals(key)) {
				e.setValue(e.getValue() + annies);
				return;
			}
		}
		recipients.add(new AbstractMap.SimpleEntry<String, Long>(key, annies));
	}

	public static Collection<Map.Entry<String, Long>> payAcct(Long nid, long annies) {
		Collection<Map.Entry<String, Long>> recipients = empty();
		addRecipient(recipients, nid, annies);
		return recipients;
	}

	/**
	 * The node's share first and the parent class's share second; one entry when they are the
	 * same nid.
	 */
	public static Collection<Map.Entry<String, Long>> addManualPairChase2nd(Long first_nid, long first_annies,
			Long second_nid, long second_annies) {
		Collection<Map.Entry<String, Long>> recipients = payAcct(first_nid, first_annies);
		addRecipient(recipients, second_nid, second_annies);
		return recipients;
	}

	/**
	 * The recipients of a self relon: its fire fee, unless the reln pays none.
	 */
	public static Collection<Map.Entry<String, Long>> buildSelfRelonRecipients(long from_nid, byte type, Long reln,
			byte to_type, String to, Long annies) {
		Collection<Map.Entry<String, Long>> recipients = empty();
		if (reln == null || !Consts2.isNofireFee(reln)) {
			addRecipient(recipients, Consts.NID_NUMBER_MINING_FUND, Consts.ANNIES_SELF_RELON.longValue());
		}
		return recipients;
	}

	/**
	 * The recipients of a child relon: its fire fee, unless the reln pays none.
	 */
	public static Collection<Map.Entry<String, Long>> buildChildRelonRecipients(long sender_nid, long from_nid, byte type,
			Long reln, byte to_type, String to, long annies) {
		Collection<Map.Entry<String, Long>> recipients = empty();
		if (reln == null || !Consts2.isNofireFee(reln)) {
			addRecipient(recipients, Consts.NID_NUMBER_MINING_FUND, Consts.ANNIES_CHILD_RELON.longValue());
		}
		return recipients;
	}

	private static long total(Collection<Map.Entry<String, Long>> recipients) {
		long sum = 0;
		if (recipients == null) {
			return 0;
		}
		for (Map.Entry<String, Long> e : recipients) {
			sum += e.getValue();
		}
		return sum;
	}

	/**
	 * Compares the amount with what the recipients take: 0 when they match (or nothing is
	 * listed), the recipients' total when the amount is larger (the amount to send instead), and
	 * the shortfall as a negative number when the amount is smaller.
	 */
	public static Long auditBalanceEqualTEST(long amount, Collection<Map.Entry<String, Long>> recipients) {
		long sum = total(recipients);
		if (amount == sum) {
			return 0L;
		}
		if (amount > sum) {
			return sum;
		}
		return amount - sum;
	}

	/**
	 * Null when the attachment's recipients are exactly the expected ones (each nid with the same
	 * annies, in any order), otherwise what differs.
	 */
	public static String auditRecipientsEqual(long txid, Collection<Map.Entry<String, Long>> expected,
			Collection<List<Long>> actual) {
		HashMap<Long, Long> want = new HashMap<Long, Long>();
		if (expected != null) {
			for (Map.Entry<String, Long> e : expected) {
				Long nid = Conversions.getSignedLong(e.getKey());
				want.merge(nid, e.getValue(), Long::sum);
			}
		}
		HashMap<Long, Long> got = new HashMap<Long, Long>();
		if (actual != null) {
			for (List<Long> r : actual) {
				if (r == null || r.size() < 2) {
					return "txid " + txid + ": malformed recipient " + r;
				}
				got.merge(r.get(0), r.get(1), Long::sum);
			}
		}
		for (Map.Entry<Long, Long> w : want.entrySet()) {
			Long g = got.get(w.getKey());
			if (g == null) {
				return "txid " + txid + ": recipient " + Conversions.getUnsignedString(w.getKey()) + " of " + w.getValue()
						+ " annies is missing";
			}
			if (!g.equals(w.getValue())) {
				return "txid " + txid + ": recipient " + Conversions.getUnsignedString(w.getKey()) + " gets " + g
						+ " annies instead of " + w.getValue();
			}
		}
		for (Map.Entry<Long, Long> g : got.entrySet()) {
			if (!want.containsKey(g.getKey())) {
				return "txid " + txid + ": recipient " + Conversions.getUnsignedString(g.getKey()) + " of " + g.getValue()
						+ " annies is not expected";
			}
		}
		return null;
	}

}
