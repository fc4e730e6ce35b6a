package anne.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Rules the jobs rest on: a vote counted, a NuMiner race ranked, a fee judged. */
class RulesTest {

	private static final Long A = 11L, B = 12L, C = 13L, D = 14L, OWNER = 99L;

	@Test
	void voteIsDecidedByAMajorityOfAllAnjucatorsWithDelegations() {
		List<Long> anjucators = Arrays.asList(A, B, C, D);
		Map<Long, Long> votes = new HashMap<>();
		Map<Long, Long> delegates = new HashMap<>();
		votes.put(A, VoteCall.NID_VOTE_YEA);
		votes.put(B, VoteCall.NID_VOTE_YEA);
		votes.put(OWNER, VoteCall.NID_VOTE_YEA);
		// two yeas of four anjucators is no majority; a non-anjucator's vote does not count
		VoteCall.Tally open = VoteCall.count(anjucators, votes, delegates);
		assertEquals(2, open.yea);
		assertNull(open.decided());
		// C delegated to a clump of OWNER: OWNER's yea counts for C
		delegates.put(C, OWNER);
		assertEquals(Boolean.TRUE, VoteCall.count(anjucators, votes, delegates).decided());
		// a delegator that voted keeps its own vote
		votes.put(C, VoteCall.NID_VOTE_NAY);
		votes.put(D, VoteCall.NID_VOTE_NAY);
		VoteCall.Tally tie = VoteCall.count(anjucators, votes, delegates);
		assertEquals(2, tie.nay);
		assertNull(tie.decided());
	}

	@Test
	void raceRanksByLongestNidTailInTheBlockIdThenEntryOrder() {
		Long mini = Conversions.getSignedLong("1000000000000000123");
		Long full = Conversions.getSignedLong("2000000000000456789");
		Long none = Conversions.getSignedLong("3000000000000000000");
		Long mini2 = Conversions.getSignedLong("4000000000000000123");
		String blockid = "9912345678999456789";
		List<NuMinerRace.RaceRank> ranks = NuMinerRace.rank(Arrays.asList(mini, none, full, mini2), blockid);
		assertEquals(full, ranks.get(0).nid);
		assertEquals(6, ranks.get(0).tier);
		assertEquals(mini, ranks.get(1).nid);
		assertEquals(mini2, ranks.get(2).nid);
		assertEquals(none, ranks.get(3).nid);
		assertEquals(0, ranks.get(3).tier);
	}

	@Test
	void feeAndBalanceRefusesShortFeesAndFunds() {
		// to type 1 needs a mining fee of 100; the amount carries the 400 fire fee
		assertNull(ANNEValidation.feeAndBalanceReason(1000, 400, 100, 400, (byte) 1));
		assertNotNull(ANNEValidation.feeAndBalanceReason(1000, 400, 99, 400, (byte) 1));
		assertNotNull(ANNEValidation.feeAndBalanceReason(1000, 399, 100, 400, (byte) 1));
		assertNotNull(ANNEValidation.feeAndBalanceReason(499, 400, 100, 400, (byte) 1));
		// a long text needs 400
		assertNotNull(ANNEValidation.feeAndBalanceReason(10000, 400, 200, 400, (byte) 8));
	}
}
