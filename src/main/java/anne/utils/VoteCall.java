/*
 * Anj votes: the anjucators of a neuron (the invitees whose anjucator invitation it sent and who
 * accepted, i.e. the to_a of its type 3 NID_ANJUCATOR relons) vote yea or nay on it with a type 7
 * self relon whose to_a is the neuron. Each anjucator counts once, with its latest vote. An
 * anjucator may instead delegate its vote to a clump neuron (NID_DELEGATE): the vote of the clump's
 * owner then also counts as the delegator's own, unless the delegator voted itself. When the votes
 * are counted at mining and one side holds a majority of all the neuron's anjucators, the result
 * is written as a NID_VOTE_RESULT relon from the neuron to NID_TRUE or NID_FALSE, once.
 * A bounty's owner may also decide its bounty at once (the instant vote): auditInstantVote judges
 * such a keyless pay to a claimant.
 */
package anne.utils;

import static anne.db.tables.Relons.RELONS;

import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.net.NetworkParametersAnneBase;

import brs.Account;
import brs.db.sql.Db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;

public class VoteCall {

	public static final Long NID_VOTE_YEA = Conversions.getSignedLong("7777777777000003001");
	public static final Long NID_VOTE_NAY = Conversions.getSignedLong("7777777777000003002");
	public static final Long NID_DELEGATE = Conversions.getSignedLong("7777777777000003003");
	public static final Long NID_VOTE_RESULT = Conversions.getSignedLong("7777777777000003004");

	public static Boolean isValidAnjVote(Long reln) {
		return reln != null && (reln.longValue() == NID_VOTE_YEA.longValue() || reln.longValue() == NID_VOTE_NAY.longValue());
	}

	/** The anjucators of nid: whom its type 3 anjucator relons name. */
	public static List<Long> getAnjucators(DSLContext ctx, Long nid) {
		return ctx.selectDistinct(RELONS.TO_A).from(RELONS)
				.where(RELONS.FROM_NID.eq(nid)).and(RELONS.TYPE.eq((byte) 3))
				.and(RELONS.RELN.eq(Consts.NID_ANJUCATOR)).and(RELONS.TO_A.isNotNull())
				.fetch(RELONS.TO_A);
	}

	/** The result already written for nid, or null while the vote is open. */
	private static NarrRecord getResult(Long nid) {
		return DBHelper.getRelonFromWith(nid, NID_VOTE_RESULT);
	}

	/**
	 * Null when senderNid may cast this vote on vote_neuron_nid, otherwise why not: the neuron must
	 * exist and still be open, the sender must be one of its anjucators and must not have voted on
	 * it already.
	 */
	public String assessVote(Long vote_neuron_nid, Long reln, long senderNid, Long txid) {
		if (!isValidAnjVote(reln)) {
			return "reln " + reln + " is not an anj vote";
		}
		NeuronsRecord nr = vote_neuron_nid == null ? null : DBHelper.getNeuron(vote_neuron_nid);
		if (nr == null) {
			return "no neuron " + vote_neuron_nid + " to vote on";
		}
		if (getResult(vote_neuron_nid) != null) {
			return "the vote on " + Conversions.getUnsignedString(vote_neuron_nid) + " is decided";
		}
		return Db.useDSLContext(ctx -> {
			if (!getAnjucators(ctx, vote_neuron_nid).contains(senderNid)) {
				return "user " + Conversions.getUnsignedString(senderNid) + " is no anjucator of " + Conversions.getUnsignedString(vote_neuron_nid);
			}
			boolean voted = ctx.fetchExists(ctx.selectFrom(RELONS)
					.where(RELONS.FROM_NID.eq(senderNid)).and(RELONS.TYPE.eq((byte) 7))
					.and(RELONS.RELN.in(NID_VOTE_YEA, NID_VOTE_NAY)).and(RELONS.TO_A.eq(vote_neuron_nid))
					.and(RELONS.TRANSACTION_ID.ne(txid)));
			if (voted) {
				return "user " + Conversions.getUnsignedString(senderNid) + " has already voted on " + Conversions.getUnsignedString(vote_neuron_nid);
			}
			return null;
		});
	}

	/**
	 * Null when senderNid may delegate its vote to delegation_clump_nid: the clump must exist and
	 * be owned by someone else, and the sender must not have delegated already.
	 */
	public String handleDelegation(Long delegation_clump_nid, long senderNid, Long txid) {
		NeuronsRecord clump = delegation_clump_nid == null ? null : DBHelper.getNeuron(delegation_clump_nid);
		if (clump == null) {
			return "no delegation clump " + delegation_clump_nid;
		}
		if (clump.getOwnedBy() == null || clump.getOwnedBy().longValue() == senderNid) {
			return "a vote is delegated to a clump of another user";
		}
		return Db.useDSLContext(ctx -> {
			boolean delegated = ctx.fetchExists(ctx.selectFrom(RELONS)
					.where(RELONS.FROM_NID.eq(senderNid)).and(RELONS.RELN.eq(NID_DELEGATE))
					.and(RELONS.TRANSACTION_ID.ne(txid)));
			return delegated ? "user " + Conversions.getUnsignedString(senderNid) + " has already delegated its vote" : null;
		});
	}

	/**
	 * The count of a vote: voters and their latest vote relns (height -1, not yet mined, last),
	 * each anjucator counted once, with delegations resolved.
	 */
	public static class Tally {
		public int anjucators = 0;
		public int yea = 0;
		public int nay = 0;

		/** TRUE or FALSE once a side holds a majority of all anjucators, null while open. */
		public Boolean decided() {
			if (anjucators == 0) {
				return null;
			}
			if (yea * 2 > anjucators) {
				return true;
			}
			if (nay * 2 > anjucators) {
				return false;
			}
			return null;
		}
	}

	/**
	 * Counts votes: votes maps each voter to its latest vote reln, delegates each delegator to the
	 * owner of its clump. Only anjucators count; a delegator that voted keeps its own vote.
	 */
	public static Tally count(List<Long> anjucators, Map<Long, Long> votes, Map<Long, Long> delegates) {
		Tally t = new Tally();
		t.anjucators = anjucators.size();
		for (Long anj : anjucators) {
			Long vote = votes.get(anj);
			if (vote == null && delegates.containsKey(anj)) {
				vote = votes.get(delegates.get(anj));
			}
			if (vote == null) {
				continue;
			}
			if (vote.longValue() == NID_VOTE_YEA.longValue()) {
				t.yea++;
			} else if (vote.longValue() == NID_VOTE_NAY.longValue()) {
				t.nay++;
			}
		}
		return t;
	}

	public static Tally tally(DSLContext ctx, Long vote_neuron_nid) {
		List<Long> anjucators = getAnjucators(ctx, vote_neuron_nid);
		Map<Long, Long> votes = new HashMap<Long, Long>();
		List<RelonsRecord> rows = ctx.selectFrom(RELONS)
				.where(RELONS.TO_A.eq(vote_neuron_nid)).and(RELONS.TYPE.eq((byte) 7))
				.and(RELONS.RELN.in(NID_VOTE_YEA, NID_VOTE_NAY))
				.fetch();
		rows.sort((a, b) -> Integer.compare(heightOrder(a.getHeight()), heightOrder(b.getHeight())));
		for (RelonsRecord r : rows) {
			votes.put(r.getFromNid(), r.getReln());
		}
		Map<Long, Long> delegates = new HashMap<Long, Long>();
		if (!anjucators.isEmpty()) {
			List<RelonsRecord> dels = ctx.selectFrom(RELONS)
					.where(RELONS.RELN.eq(NID_DELEGATE)).and(RELONS.FROM_NID.in(anjucators))
					.fetch();
			for (RelonsRecord d : dels) {
				NeuronsRecord clump = d.getToA() == null ? null : DBHelper.getNeuron(ctx, d.getToA());
				if (clump != null && clump.getOwnedBy() != null) {
					delegates.put(d.getFromNid(), clump.getOwnedBy());
				}
			}
		}
		return count(anjucators, votes, delegates);
	}

	private static int heightOrder(Integer h) {
		return h == null || h < 0 ? Integer.MAX_VALUE : h;
	}

	/**
	 * At mining of the vote txid: counts the votes on vote_neuron_nid and writes the result once
	 * a side holds a majority of its anjucators.
	 */
	public static void assessVoteAtMining(Long vote_neuron_nid, Long txid) {
		if (vote_neuron_nid == null || getResult(vote_neuron_nid) != null) {
			return;
		}
		Db.useDSLContext(ctx -> {
			Tally t = tally(ctx, vote_neuron_nid);
			Boolean result = t.decided();
			NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
			if (npab != null) {
				npab.AL1Log("anj vote on " + Conversions.getUnsignedString(vote_neuron_nid) + ": yea " + t.yea + " nay " + t.nay
						+ " of " + t.anjucators + (result == null ? " (open)" : " decided " + result));
			}
			if (result == null) {
				return;
			}
			Long result_txid = Conversions.getSeededLongFromString(vote_neuron_nid + "voteresult");
			DBHelperInternal.insertNodeRelon(ctx, txid, result_txid, vote_neuron_nid, (byte) 7, NID_VOTE_RESULT, (byte) 1,
					result ? Consts.NID_TRUE : Consts.NID_FALSE, null, "VoteCall");
		});
	}

	/**
	 * The instant vote of a bounty: its owner or sponsor (senderNid) pays the bounty from_nid out
	 * to claimee_nid. The bounty must be a bounty neuron, the claimee must have claimed it (a
	 * NID_BOUNTY_CLAIM relon to it) and may not be the one paying. The payout is what the bounty's
	 * latest NID_ANNIES relon sets, or else its whole balance; it must be above zero.
	 */
	public static BountyQuickAudit auditInstantVote(long from_nid, long senderNid, Long claimee_nid) {
		NeuronsRecord bounty = DBHelper.getNeuron(from_nid);
		if (bounty == null || !Consts.NID_BOUNTY.equals(bounty.getBe())) {
			return new BountyQuickAudit("nid " + Conversions.getUnsignedString(from_nid) + " is not a bounty", 0L);
		}
		boolean owns = bounty.getOwnedBy() != null && bounty.getOwnedBy().longValue() == senderNid;
		boolean sponsors = bounty.getSponsoredBy() != null && bounty.getSponsoredBy().longValue() == senderNid;
		if (!owns && !sponsors) {
			return new BountyQuickAudit("only the bounty's owner or sponsor decides it", 0L);
		}
		if (claimee_nid == null) {
			return new BountyQuickAudit("the bounty is paid to a claimant", 0L);
		}
		if (claimee_nid.longValue() == senderNid) {
			return new BountyQuickAudit("you cannot award your own bounty to yourself", 0L);
		}
		if (DBHelper.getRelonFromWithTo(claimee_nid, Consts.NID_BOUNTY_CLAIM, from_nid) == null) {
			return new BountyQuickAudit("user " + Conversions.getUnsignedString(claimee_nid) + " has not claimed this bounty", 0L);
		}
		long annies = 0L;
		NarrRecord set = DBHelper.getRelonFromWith(from_nid, Consts.NID_ANNIES);
		if (set != null && set.getToS() != null) {
			try {
				annies = Long.parseLong(set.getToS().trim());
			} catch (NumberFormatException e) {
				annies = 0L;
			}
		} else {
			Account account = Account.getAccount(from_nid);
			annies = account == null ? 0L : account.getBalanceANNIES();
		}
		if (annies <= 0) {
			return new BountyQuickAudit("the bounty holds no annies to pay", 0L);
		}
		return new BountyQuickAudit(null, annies);
	}
}
