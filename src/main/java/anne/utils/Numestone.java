/*
 * Tracks the numes locked into one numestone and checks new ones against them. Four tiers (mini,
 * mid, big, full) each hold a nume id and the last 3, 4, 5 or 6 characters of its unsigned string
 * form. loadOuts fills these fields from the numestone's outgoing relations, and the other methods
 * read them, so loadOuts must run first. validateNumeLock accepts a nume only if its tail agrees
 * with the longest tail already locked. When all four tiers are filled, numestoneCompleted_wow
 * pays the sponsor part of the fund, and numestoneSoldTo moves the sponsorship of the locked numes
 * to a buyer.
 */
package anne.utils;

import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;

import brs.Account;
import brs.db.sql.Db;

import java.util.Collection;

import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Numestone {
		
	/**
	 * Id of the numestone whose outgoing relations loadOuts reads; only the constructor sets it.
	 */
	private Long numestone_nid = null;
	/**
	 * Each tier keeps an id, which stays null until a relation of that tier's type is found, and a
	 * tail string, which stays empty until then; loadOuts always sets the two together.
	 */
	private Long nid_nume_mini = null;
	private String nume_mini_3digits = "";
	private Long nid_nume_mid = null;
	private String nume_mid_4digits = "";
	private Long nid_nume_big = null;
	private String nume_big_5digits = "";
	private Long nid_nume_full = null;
	private String nume_full_6digits = "";
	
	/**
	 * Set once loadOuts has run, so later calls reuse the cached tiers and never query again for
	 * this instance.
	 */
	private Boolean bLOADED = false;
	private final Logger logger = LoggerFactory.getLogger(Numestone.class);
	
	public Numestone(Long nid) {
		numestone_nid = nid;
	}
	
	/**
	 * Cuts the last digits characters from the unsigned string form of the id, e.g. "987123456"
	 * with 6 gives "123456"; a string shorter than digits makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getLast(Long nume_nid, int digits) {
		String nidlongstr = Conversions.getUnsignedString(nume_nid);
		return nidlongstr.substring(nidlongstr.length() - digits);
	}
	
	/**
	 * Relation types other than the four tier types are ignored. If several relations share a tier
	 * type, the last one iterated overwrites the earlier ones.
	 */
	public void loadOuts() {
		if (bLOADED) return;
		
		Collection<NarrRecord> rels = DBHelper.getAllOuts(numestone_nid);
		
		for (NarrRecord rel : rels) {
			if (rel.getReln().equals(Consts.NID_NUMINER_FULL_WINNER)) {
				nid_nume_full = rel.getToA();
				nume_full_6digits = getLast(nid_nume_full, 6);
			}
			else if (rel.getReln().equals(Consts.NID_NUMINER_PARTIAL_BIG_SHARE)) {
				nid_nume_big = rel.getToA();
				nume_big_5digits = getLast(nid_nume_big, 5);
			}			
			else if (rel.getReln().equals(Consts.NID_NUMINER_PARTIAL_MID_SHARE)) {
				nid_nume_mid = rel.getToA();
				nume_mid_4digits = getLast(nid_nume_mid, 4);
			}			
			else if (rel.getReln().equals(Consts.NID_NUMINER_PARTIAL_MINI_SHARE)) {
				nid_nume_mini = rel.getToA();
				nume_mini_3digits = getLast(nid_nume_mini, 3);
			}
		}
		bLOADED = true;		
	}
	
	/**
	 * True when the longer tail ends with the shorter one, e.g. "123456" and "3456". Either
	 * argument being null, or bigger being shorter than smaller, gives false.
	 */
	public Boolean validateValidNum(String bigger, String smaller) {
		if (bigger != null && smaller != null) {
			if (bigger.length() >= smaller.length()) {
				return bigger.endsWith(smaller);
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the nume may be locked, otherwise a message that is also written to the
	 * numiner log. The nume's type relation decides which tier it would fill.
	 */
	public String validateNumeLock(Long nume_nid) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		NeuronsRecord nume_to_add = NEURONCACHE.getNeuron(nume_nid);
		if (nume_to_add == null) {
			npab.numinerLog("nume nid " + nume_nid + " doesn't exist.  Cannot validate it. ");
			return "nume nid " + nume_nid + " doesn't exist.  Cannot validate it. ";
		}
		
		// A nume with no type relation cannot be placed in a tier, so it is rejected before any
		// tail is compared.
		NarrRecord numtype = DBHelper.getRelonFromWith(nume_to_add.getNid(), Consts2.NID_NUME_TYPE);
		if (numtype == null) {
			npab.numinerLog("nume nid " + nume_to_add.getNid() + " does not have a nume type.  cannot validate it. ");
			return "nume nid " + nume_to_add.getNid() + " does not have a nume type.  cannot validate it. ";
		}
		
		Long nume_type_nid = numtype.getToA();
		// Each branch first refuses a tier that is already taken. The else-if chain then compares
		// only against the longest locked tail, which is enough while the locked tails agree with
		// one another.
		if (nume_type_nid.equals(Consts.NID_NUMINER_FULL_WINNER)) {
			if (nid_nume_full != null) {
					npab.numinerLog("this numestone already has a full nume locked in");
					return "this numestone already has a full nume locked in";
			}
			
			// For a full nume the new 6-character tail is the longer string, so it must end with
			// the shorter locked tail. Example: full "123456" against big "23456" passes, against
			// big "99999" fails.
			String num6 = getLast(nume_to_add.getNid(), 6);
		
			if (nid_nume_big != null) {
				if (!validateValidNum(num6, nume_big_5digits)) {
					npab.numinerLog("this full nume " + num6 + " is not a matching nume for existing big nume " + nume_big_5digits + " in the numestone");
					return "this full nume " + num6 + " is not a matching nume for existing big nume " + nume_big_5digits + " in the numestone";
				}
			}
			else if (nid_nume_mid != null) {
				if (!validateValidNum(num6, nume_mid_4digits)) {
					npab.numinerLog("this full nume " + num6 + " is not a matching nume for existing mid nume " + nume_mid_4digits + " in the numestone");
					return "this full nume " + num6 + " is not a matching nume for existing mid nume " + nume_mid_4digits  + " in the numestone";
				}				
			}
			else if (nid_nume_mini != null) {
				if (!validateValidNum(num6, nume_mini_3digits)) {
					npab.numinerLog("this full nume " + num6 + "  is not a matching nume for existing mini nume " + nume_mini_3digits  + " in the numestone");
					return "this full nume " + num6 + "  is not a matching nume for existing mini nume " + nume_mini_3digits  + " in the numestone";
				}
			}
		}
		else if (nume_type_nid.equals(Consts.NID_NUMINER_PARTIAL_BIG_SHARE)) {
			if (nid_nume_big != null) {
				npab.numinerLog("this numestone already has a big nume locked in");
				return "this numestone already has a big nume locked in";
			}
			
			// A big tail is compared as the shorter string against a locked full tail, and as the
			// longer string against a locked mid or mini tail.
			String num5 = getLast(nume_to_add.getNid(), 5);
			if (nid_nume_full != null) {
				if (!validateValidNum(nume_full_6digits, num5)) {
					npab.numinerLog("this big nume " + num5 + " is not a matching nume for existing full nume " + nume_full_6digits + " in the numestone");
					return "this big nume " + num5 + " is not a matching nume for existing full nume " + nume_full_6digits + " in the numestone";
				}
			}
			else if (nid_nume_mid != null) {
				if (!validateValidNum(num5, nume_mid_4digits)) {
					npab.numinerLog("this big nume " + num5 + " is not a matching nume for existing mid nume " + nume_mid_4digits + " in the numestone");
					return "this big nume " + num5 + " is not a matching nume for existing mid nume " + nume_mid_4digits + " in the numestone";					
				}				
			}
			else if (nid_nume_mini != null) {
				if (!validateValidNum(num5, nume_mini_3digits)) {
					npab.numinerLog("this big nume " + num5 + "  is not a matching nume for existing mini nume " + nume_mini_3digits + " in the numestone");
					return "this big nume " + num5 + "  is not a matching nume for existing mini nume " + nume_mini_3digits + " in the numestone";
				}
			}		
		}
		else if (nume_type_nid.equals(Consts.NID_NUMINER_PARTIAL_MID_SHARE)) {
			if (nid_nume_mid != null) {
				npab.numinerLog("this numestone already has a mid nume locked in");
				return "this numestone already has a mid nume locked in";
			}
			
			// The argument order flips with tail length: a locked full or big tail must end with
			// num4, and num4 must end with a locked mini tail.
			String num4 = getLast(nume_to_add.getNid(), 4);
			if (nid_nume_full != null) {
				if (!validateValidNum(nume_full_6digits, num4)) {
					npab.numinerLog("this mid nume " + num4 + " is not a matching nume for existing full nume " + nume_full_6digits + " in the numestone");
					return "this mid nume " + num4 + " is not a matching nume for existing full nume " + nume_full_6digits + " in the numestone";
				}
			}
			else if (nid_nume_big != null) {
				if (!validateValidNum(nume_big_5digits, num4)) {
					npab.numinerLog("this mid nume " + num4 + " is not a matching nume for existing big nume " + nume_big_5digits + " in the numestone");
					return "this mid nume " + num4 + " is not a matching nume for existing big nume " + nume_big_5digits + " in the numestone";
				}				
			}
			else if (nid_nume_mini != null) {
				if (!validateValidNum(num4, nume_mini_3digits)) {
					npab.numinerLog("this mid nume " + num4 + "  is not a matching nume for existing mini nume " + nume_mini_3digits + " in the numestone");
					return "this mid nume " + num4 + "  is not a matching nume for existing mini nume " + nume_mini_3digits + " in the numestone";
				}
			}
		}
		else if (nume_type_nid.equals(Consts.NID_NUMINER_PARTIAL_MINI_SHARE)) {
			if (nid_nume_mini != null) {
				npab.numinerLog("this numestone already has a mini nume locked in");
				return "this numestone already has a mini nume locked in";
			}
			
			// A mini tail is the shortest, so it is always the second argument. Example: num3
			// "456" matches locked mid "3456".
			String num3 = getLast(nume_to_add.getNid(), 3);
			if (nid_nume_full != null) {
				if (!validateValidNum(nume_full_6digits, num3)) {
					npab.numinerLog("this mini nume " + num3 + " is not a matching nume for existing full nume " + nume_full_6digits + " in the numestone");
					return "this mini nume " + num3 + " is not a matching nume for existing full nume " + nume_full_6digits + " in the numestone";
				}
			}
			else if (nid_nume_big != null) {
				if (!validateValidNum(nume_big_5digits, num3)) {
					npab.numinerLog("this mini nume " + num3 + " is not a matching nume for existing big nume " + nume_big_5digits + " in the numestone");
					return "this mini nume " + num3 + " is not a matching nume for existing big nume " + nume_big_5digits + " in the numestone";
				}				
			}
			else if (nid_nume_mid != null) {
				if (!validateValidNum(nume_mid_4digits, num3)) {
					npab.numinerLog("this mini nume " + num3 + "  is not a matching nume for existing mid nume " + nume_mid_4digits + " in the numestone");
					return "this mini nume " + num3 + "  is not a matching nume for existing mid nume " + nume_mid_4digits + " in the numestone";
				}
			}
		}
		
		return null;
	}
	
	/**
	 * True only when all four ids are set and all four tails are non-empty. Because loadOuts sets
	 * each pair together, this reflects what loadOuts loaded, not any lock validated since.
	 */
	public boolean validateCompletion()
	{
		if (nid_nume_mini == null)
			return false;
		if (nume_mini_3digits.length() == 0)
			return false;
		if (nid_nume_mid == null)
			return false;
		if (nume_mid_4digits.length() == 0)
			return false;
		if (nid_nume_big == null)
			return false;
		if (nume_big_5digits.length() == 0)
			return false;
		if (nid_nume_full == null)
			return false;
		if (nume_full_6digits.length() == 0)
			return false;

		// we are all set if we didn't bounce out
		return true;
	}
	
	/**
	 * Marks the numestone complete and pays its sponsor, all inside one Db.useDSLContext call. h
	 * and sys_ref_txid go to the completion record, and sys_ref_txid is also passed twice to the
	 * payment.
	 */
	public void numestoneCompleted_wow(int h, Long sys_ref_txid) {
		Db.useDSLContext(ctx -> {
			NumesHelper.__makeNumestoneComplete(ctx, numestone_nid, h, sys_ref_txid);
			
			NeuronsRecord numestoneN = DBHelper.getNeuron(numestone_nid);
			// The payout goes to whoever sponsors the numestone neuron when it completes.
			Long sponsor = numestoneN.getSponsoredBy();
	
			// take the current funds, and pay out 50% of it
			Account numestonefund = NetworkParametersAnneBase.getInstance().getAcccountService().getAccount(Consts2.NID_NUMESTONE_FUND.longValue());
			// Starts at half the fund balance, using integer division, so an odd balance of 1001
			// gives 500.
			Long annies_payout = numestonefund.getBalanceANNIES() / 2;
			logger.info("numestone fund before payout annies:{}", numestonefund.getBalanceANNIES());
			logger.info("numestone payout before adjustments annies:{}", annies_payout);

			// if any nume is share mined, reduce the payout
			
			// full
			Boolean full_is_SM = numeIsShareMined(ctx, nid_nume_full);
			// Each share-mined tier scales the running payout again, truncating each time.
			// Example: 1000 gives 500, full gives 250, big gives 166, mid gives 132 and mini gives
			// 118.
			if (full_is_SM) {
			 	logger.info("numestone payout, decrease by 50%, FULL is SR");
			 	annies_payout = annies_payout / 2;
			}
			
			// big
			Boolean big_is_SM = numeIsShareMined(ctx, nid_nume_big);
			if (big_is_SM) {
			 	logger.info("numestone payout, decrease by 33%, BIG is SR");
				// Multiplying before dividing keeps the truncation to one step: 250 gives 500/3 =
				// 166.
				annies_payout = (2 * annies_payout) / 3;
			}
			
			// mid
			Boolean mid_is_SM = numeIsShareMined(ctx, nid_nume_mid);
			if (mid_is_SM) {
			 	logger.info("numestone payout, decrease by 20%, MID is SR");
				annies_payout = (4 * annies_payout) / 5;
			}
			
			// mini
			Boolean mini_is_SM = numeIsShareMined(ctx, nid_nume_mini);
			if (mini_is_SM) {
			 	logger.info("numestone payout, decrease by 10%, MINI is SR");
				annies_payout = (9 * annies_payout) / 10;
			}

	
			// Moves the reduced amount from the numestone fund account to the sponsor.
			InternalPayment.doToSideAndFromSide(Consts2.NID_NUMESTONE_FUND, sponsor, annies_payout, sys_ref_txid, sys_ref_txid);
		});
	}
	
	/**
	 * A nume counts as share-mined when any narr row has it as NID and the share-mining fund as
	 * RELN; fetchAny returns null when there is no such row.
	 */
	public static Boolean numeIsShareMined(DSLContext ctx, Long nume_nid) {
		
		SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
				.where(Narr.NARR.NID.eq(nume_nid))
				.and(Narr.NARR.RELN.eq(Consts2.NID_SHARE_MINING_FUND));
		NarrRecord nr = request.fetchAny();
		
		if (nr != null) {
			return true;
		}
		return false;
	}

	/**
	 * Each locked tier's nume moves to new_sponsor through NeuronHelper.swapSponsorOnly; tiers
	 * with no id are skipped. The result depends on loadOuts having loaded the tiers beforehand.
	 */
	public void numestoneSoldTo(DSLContext ctx, long nid, long new_sponsor)
	{
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		if (nid_nume_mini != null) {
			npab.numinerLog("mined sell move sponsorship of locked mini " + nid_nume_mini + " to new sponsor " + new_sponsor);
			NeuronHelper.swapSponsorOnly(ctx, nid_nume_mini, new_sponsor);
		}
		
		if (nid_nume_mid != null) {
			npab.numinerLog("mined sell move sponsorship of locked mid " + nid_nume_mid + " to new sponsor " + new_sponsor);
			NeuronHelper.swapSponsorOnly(ctx, nid_nume_mid, new_sponsor);
		}
		if (nid_nume_big != null) {
			npab.numinerLog("mined sell move sponsorship of locked big " + nid_nume_big + " to new sponsor " + new_sponsor);
			NeuronHelper.swapSponsorOnly(ctx, nid_nume_big, new_sponsor);
		}
		if (nid_nume_full != null) {
			npab.numinerLog("mined sell move sponsorship of locked full " + nid_nume_full + " to new sponsor " + new_sponsor);
			NeuronHelper.swapSponsorOnly(ctx, nid_nume_full, new_sponsor);
		}
	}
	
}
