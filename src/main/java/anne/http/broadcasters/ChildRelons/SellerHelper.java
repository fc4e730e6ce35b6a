/*
 * Runs the sale cycle of keyless sellable neurons: it checks price changes, offers and replies to
 * offers, then applies them when blocks are mined. The validate methods return an empty string or
 * null on success and an error message otherwise. The accept, decline and revoke validators also
 * write a pending reply relon at height -1, and getResponseRel(asset) then uses it to block any
 * second reply. The apply methods move funds through the NID_SELLABLE account with AccountService,
 * rewrite the latest NEURONS row (copying it to history first when the rule allows) and refresh
 * NEURONCACHE. Each market event is stored as a relon whose txid is seeded from its inputs and is
 * published through ChaindataWebsocket.
 */
package anne.http.broadcasters.ChildRelons;

import static anne.db.tables.Beline.BELINE;
import static anne.db.tables.Neurons.NEURONS;
import static anne.db.tables.Relons.RELONS;

import anne.ANNE;
import anne.db.tables.records.BelineRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsRecord;
import anne.external_data.ChaindataWebsocket;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LnotHelper;
import anne.utils.NEURONCACHE;
import anne.utils.NeuronHelper;
import anne.utils.NumesHelper;
import anne.utils.Numestone;

import brs.Account;
import brs.db.sql.Db;
import brs.services.AccountService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own and every method is static; all state is in the database, NEURONCACHE
 * and the account balances.
 */
public class SellerHelper {

	private static final Logger logger = LoggerFactory.getLogger(SellerHelper.class);

	/**
	 * Checks in order that the asset exists, is owned by anne, is sponsored by the sender, is a
	 * keyless sellable and is not frozen. The first check that fails returns its message, and an
	 * empty string means the change is allowed. Only the sponsor check logs on success.
	 */
	public static String validateSellableChange(Long asset_nid, Long senderNid) {
		if (asset_nid == null || senderNid == null) {
			return "asset and sender must be non null";
		}

		NeuronsRecord nr = NEURONCACHE.getNeuron(asset_nid);
		if (nr == null) {
			return "nid " + asset_nid + " does not exist";
		}

		if (Consts.isANNE(nr.getOwnedBy()) == false) {
			return "nid " + asset_nid + " is not owned by anne.";
		}

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		if (nr.getSponsoredBy().equals(senderNid)) {
			npab.numinerLog("sender " + senderNid + " is the sponsor of " + asset_nid);
		} else {
			return "nid " + asset_nid + " is NOT sponsored by user " + senderNid + " attempting to set price";
		}

		if (Consts.isKeylessSellable(nr.getOrigin()) == false) {
			return "nid " + asset_nid + " is not a keyless neuron and cannot be sellable.";
		}

		if (nr.getFreeze() == 1) {
			return "nid " + asset_nid + " is froze and no changes are possbile.";
		}

		if (Consts.isKeylessSellable(nr.getOrigin()) == false) {
			return "nid " + asset_nid + " must be a keyless sellable";
		}

		return "";
	}

	/**
	 * Completes a buy-it purchase during mining. It hands sponsorship to the buyer, records a sold
	 * relon carrying the price, refunds and nullifies every offer still open on the asset, then
	 * runs follow-up work chosen by the asset's be. All of it runs inside one Db.useDSLContext
	 * call.
	 */
	public static void moveSponsorshipFromBuyIt_AtMining(Long txidref, Long asset_nid, Long new_sponsor,
			int mining_height, Long annies_paid) {
		Db.useDSLContext((ctx) -> {
			// The asset and its old sponsor are read before sellableIsSold rewrites the sponsor;
			// the ANNDLE branch below needs the old value to drop its identity mapping.
			NeuronsRecord asset = NEURONCACHE.getNeuron(asset_nid);
			Long old_sponsor = asset.getSponsoredBy();
			sellableIsSold(ctx, asset_nid, new_sponsor, mining_height, annies_paid);
			// txidref is a Long joined to a String, so it is concatenated, not added. Example:
			// txidref 7, asset 42, 500 annies paid at height 1000 give "742_s_500h3_1000", so the
			// same sale always yields the same emulated txid.
			Long txid_emulated_sold = Conversions.getSeededLongFromString(
					txidref + asset_nid.toString() + "_s_" + annies_paid + "h3_" + mining_height);
			NumesHelper.insertRelonToS(ctx, mining_height, txid_emulated_sold, asset_nid, (byte) 0, Consts2.NID_SOLD,
					(byte) 4, annies_paid.toString(), txidref);

			NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
			npab.numinerLog("mined sell move sponsorship of asset " + asset_nid + " to new sponsor " + new_sponsor);

			// Offers are cleared after the sold relon is stored. The offer query only picks offers
			// with no SYS_REF_TXID, so offers that already have a reply are not refunded again.
			paybackAndDeleteOffers_atMining(ctx, asset.getBe(), txidref, asset_nid, mining_height);

			if (asset.getBe().equals(Consts2.NID_NUMESTONE)) {
				ChaindataWebsocket.publishNuminerMarketChanges(Consts2.NID_NUMESTONE, mining_height, txid_emulated_sold,
						(byte) 0, asset_nid, Consts2.NID_SOLD, (byte) 4, annies_paid, txidref, null, null);
				Numestone ns = new Numestone(asset_nid);
				ns.loadOuts();
				ns.numestoneSoldTo(ctx, asset_nid, new_sponsor);
			} else if (asset.getBe().equals(Consts2.NID_NUME)) {

				ChaindataWebsocket.publishNuminerMarketChanges(Consts2.NID_NUME, mining_height, txid_emulated_sold,
						(byte) 0, asset_nid, Consts2.NID_SOLD, (byte) 4, annies_paid, txidref, null, null);

			} else if (asset.getBe().equals(Consts.NID_ANNDLE)) {
				String anndle_name = DBHelper.getTextFromAnblId(asset.getAnblId());
				logger.info("finalizing ANNDLE SALE, UPSERTING new INFO and DELETING OLD mapping for {}", anndle_name);

				// The old mapping is deleted before the new one is upserted. Both are keyed by the
				// handle text and by the sponsor nid written in unsigned decimal form.
				String old_sponsor_nidlongstr = Conversions.getUnsignedString(old_sponsor);
				ANNE.getGhostM().deleteIdentityMapping("anne.network", anndle_name, old_sponsor_nidlongstr);

				ANNE.getGhostM().upsertIdentityMapping("anne.network", anndle_name,
						Conversions.getUnsignedString(new_sponsor));
			} else if (asset.getBe().equals(Consts2.NID_MIDMANNZ)) {

			}
		});
	}

	/**
	 * Same flow as moveSponsorshipFromBuyIt_AtMining for an accepted offer: it moves sponsorship
	 * and stores the sold relon, while acceptOfferApply handles the offer payments. The be is
	 * passed in rather than read from the asset, and market changes are published only when it is
	 * NID_NUMESTONE or NID_NUME.
	 */
	public static void moveSponsorshipFromAcceptOffer_AtMining(Long be, Long txidref, Long asset_nid, Long new_sponsor,
			int mining_height, Long annies_paid) {
		Db.useDSLContext((ctx) -> {

			sellableIsSold(ctx, asset_nid, new_sponsor, mining_height, annies_paid);
			Long txid_emulated_sold = Conversions.getSeededLongFromString(
					txidref + asset_nid.toString() + "_s_" + annies_paid + "h3_" + mining_height);
			NumesHelper.insertRelonToS(ctx, mining_height, txid_emulated_sold, asset_nid, (byte) 0, Consts2.NID_SOLD,
					(byte) 4, annies_paid.toString(), txidref);

			NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
			npab.numinerLog("mined sell move sponsorship of asset " + asset_nid + " to new sponsor " + new_sponsor);

			if (be.equals(Consts2.NID_NUMESTONE) || be.equals(Consts2.NID_NUME)) {
				ChaindataWebsocket.publishNuminerMarketChanges(be, mining_height, txid_emulated_sold, (byte) 0,
						asset_nid, Consts2.NID_SOLD, (byte) 4, annies_paid, txidref, null, null);
			}
		});
	}

	/**
	 * Refunds and nullifies every open offer on the asset. Open offers are MAKE_OFFER relons of
	 * type 3 with no SYS_REF_TXID, and each starts as false in the map. Any DECLINE, ACCEPT,
	 * REVOKE or NULLIFIED relon whose SYS_REF_TXID names an offer marks it true. Each offer still
	 * false goes through handleOfferApply_nonrevoke with NID_OFFER_NULLIFIED.
	 */
	public static void paybackAndDeleteOffers_atMining(DSLContext ctx, Long be, Long broadcast_txid, Long asset_nid,
			int height) {

		Collection<RelonsRecord> relons = ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(asset_nid)
				.and(RELONS.RELN.eq(Consts2.NID_MAKE_OFFER).and(RELONS.TYPE.eq((byte) 3)).and(RELONS.SYS_REF_TXID.isNull())))
				.fetch();
		// Returning here also stops the second query from running with an empty IN list.
		if (relons.size() == 0) {
			return;
		}

		ArrayList<Long> rel_txids = new ArrayList<Long>();
		HashMap<Long, Boolean> handled = new HashMap<Long, Boolean>();
		for (RelonsRecord rel : relons) {
			rel_txids.add(rel.getTransactionId());
			handled.put(rel.getTransactionId(), false);
		}

		ArrayList<Long> replyRelns = new ArrayList<Long>();
		replyRelns.add(Consts2.NID_DECLINE_OFFER);
		replyRelns.add(Consts2.NID_ACCEPT_OFFER);
		replyRelns.add(Consts2.NID_REVOKE_OFFER);
		replyRelns.add(Consts2.NID_OFFER_NULLIFIED);

		Collection<RelonsRecord> replies = ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(asset_nid))
				.and(RELONS.RELN.in(replyRelns)).and(RELONS.SYS_REF_TXID.in(rel_txids)).fetch();

		// Both the reply's own txid and the offer it points to are set true, so the reply becomes
		// an extra true key that the loop below passes over. Example: with offers 11 and 12 open
		// and decline 20 pointing at 11, the map is {11:true, 12:false, 20:true} and only offer 12
		// is nullified.
		for (RelonsRecord rel : replies) {
			handled.put(rel.getTransactionId(), true);
			handled.put(rel.getSysRefTxid(), true);
		}
		for (Long key : handled.keySet()) {
			Boolean value = handled.get(key);
			if (value == false) {
				handleOfferApply_nonrevoke(ctx, be, broadcast_txid, key, Consts2.NID_OFFER_NULLIFIED, height);
			}

		}
	}

	/**
	 * Finds the asset's relon whose SYS_REF_TXID is the given offer, meaning a reply already
	 * recorded for it. jOOQ's fetchOne returns null when no row matches and throws when more than
	 * one row does.
	 */
	public static RelonsRecord getResponseRel(Long asset_nid, Long internal_txid_of_offer) {
		return Db
				.useDSLContext((ctx) -> ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(asset_nid))
						.and(RELONS.SYS_REF_TXID.eq(internal_txid_of_offer)).fetchOne());
	}

	/**
	 * Finds any relon of the asset stored at height -1, which is where the validate methods record
	 * a reply before it is mined. A non-null result means another reply is already waiting.
	 */
	public static RelonsRecord getResponseRel(Long asset_nid) {
		return Db.useDSLContext(
				(ctx) -> ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(asset_nid)).and(RELONS.HEIGHT.eq(-1)).fetchOne());
	}

	/**
	 * Same as paybackAndDeleteOffers_atMining, except that offer not_this_txid is left alone.
	 * acceptOfferApply uses this to nullify the competing offers after paying for the accepted
	 * one. There is no early return, so the second query runs even when rel_txids is empty.
	 */
	public static void paybackAndDeleteOffers_atMining_SKIPONE(DSLContext ctx, Long be, Long broadcast_txid,
			Long asset_nid, Long not_this_txid, int height) {

		Collection<RelonsRecord> relons = ctx.selectFrom(RELONS)
				.where(RELONS.FROM_NID.eq(asset_nid)
						.and(RELONS.RELN.eq(Consts2.NID_MAKE_OFFER)).and(RELONS.TYPE.eq((byte) 3))
						.and(RELONS.TRANSACTION_ID.notEqual(not_this_txid)).and(RELONS.SYS_REF_TXID.isNull()))
				.fetch();

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		ArrayList<Long> rel_txids = new ArrayList<Long>();
		HashMap<Long, Boolean> handled = new HashMap<Long, Boolean>();
		for (RelonsRecord rel : relons) {
			if (rel.getTransactionId().longValue() == not_this_txid) {
				continue;
			}
			npab.numinerLog("adding txid as unhandled: " + rel.getTransactionId());
			rel_txids.add(rel.getTransactionId());
			handled.put(rel.getTransactionId(), false);
		}

		ArrayList<Long> replyRelns = new ArrayList<Long>();
		replyRelns.add(Consts2.NID_DECLINE_OFFER);
		replyRelns.add(Consts2.NID_ACCEPT_OFFER);
		replyRelns.add(Consts2.NID_REVOKE_OFFER);
		replyRelns.add(Consts2.NID_OFFER_NULLIFIED);

		Collection<RelonsRecord> replies = ctx.selectFrom(RELONS).where(RELONS.FROM_NID.eq(asset_nid))
				.and(RELONS.RELN.in(replyRelns)).and(RELONS.SYS_REF_TXID.in(rel_txids)).fetch();

		npab.numinerLog("rels found:" + replies.size());
		for (RelonsRecord rel : replies) {
			handled.put(rel.getTransactionId(), true);
			handled.put(rel.getSysRefTxid(), true);
			npab.numinerLog("setting txid as HANDLED: " + rel.getTransactionId());
		}
		for (Long key : handled.keySet()) {
			Boolean value = handled.get(key);
			if (value == false) {
				handleOfferApply_nonrevoke(ctx, be, broadcast_txid, key, Consts2.NID_OFFER_NULLIFIED, height);
			}
		}
	}

	/**
	 * Records the reply relon for an offer with action_nid as its reln, then pays the full offered
	 * amount from the NID_SELLABLE account back to the user who made the offer; no fee is taken on
	 * this path. The status txid is returned even when the refund is skipped.
	 */
	public static Long handleOfferApply_nonrevoke(DSLContext ctx, Long be, Long broadcast_txid,
			Long internal_txid_of_offer, Long action_nid, int height) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.numinerLog("(handleOfferApply_nonrevoke) action:" + action_nid + " offertxid " + internal_txid_of_offer
				+ " at apply in block h " + height);
		RelonsRecord offer_narr = DBHelper.getRelon(internal_txid_of_offer);

		Long annies = offer_narr.getAnnies();
		Long user_who_paid = offer_narr.getRelonSponsor();

		// The status relon is written before the balance check, so it exists even when the refund
		// below does not happen.
		Long status_txid = __addOfferHandled(ctx, be, broadcast_txid, offer_narr.getFromNid(), action_nid,
				internal_txid_of_offer, height);

		npab.numinerLog("status txid:" + status_txid + " with reln " + action_nid);

		AccountService accountService = NetworkParametersAnneBase.getInstance().getAcccountService();

		npab.numinerLog("paying user back offer " + annies + " less cancel fee, 10 coins DUE TO action: " + action_nid);

		Account SellableHolderAcct = accountService.getAccount(Consts2.NID_SELLABLE.longValue());
		// When the account cannot cover the refund, no funds move and only a log line is left.
		if (SellableHolderAcct.getBalanceANNIES() < annies) {
			NetworkParametersAnneBase.getInstance()
					.numinerLog("CATASTROPHIC ERROR.  Sellable acct can't cover the payback???? balace:"
							+ SellableHolderAcct.getBalanceANNIES() + " needed:" + annies);
			return status_txid;
		}
		// The debit comes first and the credit second, each applied to both the balance and the
		// unconfirmed balance, so the total across the two accounts stays the same.
		accountService.addToBalanceAndUnconfirmedBalanceANNIES(SellableHolderAcct, -1L * annies);
		Account UserAcct = accountService.getAccount(user_who_paid.longValue());
		accountService.addToBalanceAndUnconfirmedBalanceANNIES(UserAcct, annies);
		npab.numinerLog("seller acct balance after hanleOfferApply:" + SellableHolderAcct.getBalanceANNIES());

		return status_txid;
	}

	/**
	 * Refunds a revoked offer minus a fixed 1000-annie fee. It writes no relon, because
	 * validateOfferRevocation already recorded the revoke. Example: a 5000-annie offer returns
	 * 4000, and an offer under 1000 annies returns nothing.
	 */
	public static void revokeOfferApply(DSLContext ctx, Long internal_txid_of_offer, int height) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.numinerLog("(revokeOfferApply) offertxid " + internal_txid_of_offer + " at apply in block h " + height);
		RelonsRecord offer_narr = DBHelper.getRelon(internal_txid_of_offer);

		Long annies = offer_narr.getAnnies();
		Long user_who_paid = offer_narr.getRelonSponsor();

		AccountService accountService = npab.getAcccountService();

		Long cancelfee = 1000L;
		Long finalAnnies = annies - cancelfee;

		if (finalAnnies < 0) {
			return;
		}

		npab.numinerLog("paying user " + user_who_paid + " back offer " + annies + " less cancel fee, 10 coins");

		Account SellableHolderAcct = accountService.getAccount(Consts2.NID_SELLABLE.longValue());
		// Only finalAnnies has to be covered, since the fee stays in the account.
		if (SellableHolderAcct.getBalanceANNIES() < finalAnnies) {
			npab.numinerLog("CATASTROPHIC ERROR.  Sellable acct can't cover the payback???? balace:"
					+ SellableHolderAcct.getBalanceANNIES() + " needed:" + annies);
			return;
		}
		accountService.addToBalanceAndUnconfirmedBalanceANNIES(SellableHolderAcct, -1L * finalAnnies);
		Account UserAcct = accountService.getAccount(user_who_paid.longValue());
		accountService.addToBalanceAndUnconfirmedBalanceANNIES(UserAcct, finalAnnies);
		npab.numinerLog("seller acct balance after revokeOfferApply:" + SellableHolderAcct.getBalanceANNIES());

	}

	/**
	 * Moves sponsorship of the asset to new_sponsor at mining_height, sets boosties (the price
	 * holder) to zero and clears the freeze.
	 */
	public static void sellableIsSold(DSLContext ctx, Long asset_nid, Long new_sponsor, int mining_height,
			Long annies_paid) {
		NeuronsRecord currRec = NEURONCACHE.getNeuron(asset_nid, true);
		// && binds tighter than ||, so the current row is copied to history when its height is 0,
		// or when the new height is greater and the row is confirmed. Example: a confirmed row at
		// 100 mined at 105 is copied; the same row mined again at 100 is overwritten in place.
		if (currRec.getHeight().intValue() == 0 || mining_height > currRec.getHeight().intValue()
				&& currRec.getConfirmed().equals((byte) 1)) {
			NeuronHelper.insertHistoricFromExisting(ctx, currRec);
		}
		// Only the row with LATEST true is updated, and returning() hands back its new values for
		// the cache.
		NeuronsRecord nr = ctx.update(NEURONS).set(NEURONS.BOOSTIES, 0L).set(NEURONS.FREEZE, (byte) 0)
				.set(NEURONS.HEIGHT, mining_height).set(NEURONS.SPONSORED_BY, new_sponsor)
				.where(NEURONS.NID.eq(asset_nid).and(NEURONS.LATEST.eq(true))).returning().fetchAny();
		if (nr != null) {
			NEURONCACHE.addToNRS(asset_nid, nr);
		} else {
			// When no row comes back, the cached record is updated in place instead. This path
			// also stores annies_paid as the previous price, which the update above does not
			// write.
			currRec.setSponsoredBy(new_sponsor);
			currRec.setPrevAnnexPrice(annies_paid);
			currRec.setBoosties(0L);
			currRec.setHeight(mining_height);

		}
	}

	/**
	 * Runs the same ownership, keyless-sellable and freeze checks as validateSellableChange,
	 * without the sponsor check. An empty string means the asset can take offers.
	 */
	public static String validateSellable(Long asset_nid) {
		NeuronsRecord nr = NEURONCACHE.getNeuron(asset_nid);
		if (nr == null) {
			return "nid " + asset_nid + " does not exist";
		}

		if (Consts.isANNE(nr.getOwnedBy()) == false) {
			return "nid " + asset_nid + " is not owned by anne can is not a sellable.";
		}

		if (Consts.isKeylessSellable(nr.getOrigin()) == false) {
			return "nid " + asset_nid + " is not a keyless neuron and cannot be sellable.";
		}

		if (nr.getFreeze() == 1) {
			return "nid " + asset_nid + " is froze and no changes are possbile.";
		}

		return "";
	}

	/**
	 * Passes the asset to validateSellable and logs its result, which it returns unchanged.
	 */
	public static String validateMakeOffer(Long offer_user_nid, Long asset_nid) {

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		String rez = SellerHelper.validateSellable(asset_nid);
		npab.numinerLog("(validateMakeOffer)make off from user " + offer_user_nid + " for asset_nid:" + asset_nid
				+ " rez:" + rez);
		return rez;
	}

	/**
	 * Applies a mined offer: it records the offer relon, publishes it and leaves a note for the
	 * asset's current sponsor.
	 */
	public static void makeOfferApply(DSLContext ctx, Long from_user_nid, Long txid_of_offer, Long asset_nid,
			Long anniesOffer, int height) {
		NeuronsRecord nr = DBHelper.getNeuron(asset_nid);
		Long hodler_nid = nr.getSponsoredBy();

		Long emulated_offer_txid = __makeNumeOfferRelon(ctx, nr.getBe(), asset_nid, height, txid_of_offer, anniesOffer,
				from_user_nid);

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.numinerLog("make offer apply, emulated offer txid: " + emulated_offer_txid + " height:" + height);

		// The note shows anniesOffer divided by 100 with integer division, so 12345 annies reads
		// as 123.
		LnotHelper.addNote(ctx, emulated_offer_txid, asset_nid, Consts2.NID_MAKE_OFFER, hodler_nid, from_user_nid,
				"an offer of " + (anniesOffer / 100L) + " has been made for your asset");

	}

	/**
	 * Offer relons are type 3 with reln NID_MAKE_OFFER and store the buyer as relon sponsor along
	 * with the amount. The refund and accept paths read both fields later to know whom to pay and
	 * how much.
	 */
	public static Long __makeNumeOfferRelon(DSLContext ctx, Long be, Long asset_nid, int h, Long offer_txid,
			Long annies, Long buyer_offer_user_nid) {

		// The seed uses only the asset and the height; asset 42 at height 1000 gives
		// "42offer1000".
		Long txid_emulated_offer = Conversions.getSeededLongFromString(asset_nid.toString() + "offer" + h);

		NumesHelper.insertRelonToA_withAnniesAndSponsor(ctx, h, txid_emulated_offer, asset_nid, (byte) 3,
				Consts2.NID_MAKE_OFFER, (byte) 2, offer_txid, annies, buyer_offer_user_nid);

		ChaindataWebsocket.publishNuminerMarketChanges(be, h, txid_emulated_offer, (byte) 3, asset_nid,
				Consts2.NID_MAKE_OFFER, (byte) 2, offer_txid, null, annies, buyer_offer_user_nid);

		// Published changes are flushed at once only when the blockchain processor reports live.
		if (ANNE.getBlockchainProcessor().isLive()) {
			ChaindataWebsocket.flush_NuminerMarketChanges();
		}

		return txid_emulated_offer;

	}

	/**
	 * Records a reply to an offer: a relon with reln_nid pointing at the offer, the offer's
	 * SYS_REF_TXID set to broadcast_txid, and a published market change. Validators pass height
	 * -1, which is the height getResponseRel(asset) looks for.
	 */
	public static Long __addOfferHandled(DSLContext ctx, Long be, Long broadcast_txid, Long nume_nid, Long reln_nid,
			Long offer_txid, int height) {
		// The two txids and the height are added as numbers before the string is built; offer 10,
		// nume 5 and height 3 give "18". The long sum wraps on overflow.
		Long txid_emulated_sold = Conversions
				.getSeededLongFromString(offer_txid.longValue() + nume_nid.longValue() + height + "");

		NumesHelper.insertRelonToA_HG(ctx, height, txid_emulated_sold, nume_nid, (byte) 0, reln_nid, (byte) 2,
				offer_txid, offer_txid, broadcast_txid);

		// Once SYS_REF_TXID is set, the offer no longer matches the open-offer queries in the
		// payback methods.
		DBHelper.updateSysRefTxid(ctx, offer_txid, broadcast_txid);

		ChaindataWebsocket.publishNuminerMarketChanges(be, height, txid_emulated_sold, (byte) 0, nume_nid, reln_nid,
				(byte) 2, offer_txid, offer_txid, null, null);
		if (ANNE.getBlockchainProcessor().isLive()) {
			ChaindataWebsocket.flush_NuminerMarketChanges();
		}

		return txid_emulated_sold;
	}

	/**
	 * Checks that the offer exists and is an offer, that the asset is still sellable, that no
	 * reply exists for this offer or is pending for the asset, and that the accepting user is the
	 * sponsor. On success it records the acceptance at height -1, updates the note and returns
	 * null; each failure returns a message.
	 */
	public static String validateOfferAccept(Long accepting_user_nid, Long internal_txid_of_offer,
			Long broadcast_txid) {

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		RelonsRecord offer_narr = DBHelper.getRelon(internal_txid_of_offer);
		if (offer_narr == null) {
			npab.numinerLog("(validateOfferAccept) Offer txid " + internal_txid_of_offer + " does not exist");
			return "Offer txid " + internal_txid_of_offer + " does not exist";
		}

		if (offer_narr.getReln().equals((Consts2.NID_MAKE_OFFER)) == false) {
			npab.numinerLog("(validateOfferAccept) internal txid of offer was NOT an offer! cannot accept. "
					+ internal_txid_of_offer);
			return "internal txid of offer was NOT an offer! cannot accept. " + internal_txid_of_offer;
		}

		Long asset_nid = offer_narr.getFromNid();
		String rez = SellerHelper.validateSellable(asset_nid);
		if (rez != null && rez.length() > 0) {
			return rez;
		}

		RelonsRecord reponse_rel = getResponseRel(asset_nid, internal_txid_of_offer);
		if (reponse_rel != null) {
			return "(validateOfferAccept) this has already been handled";
		}
		// Blocks a second reply while any relon at height -1 is pending for the asset.
		RelonsRecord reponse_other_rel = getResponseRel(offer_narr.getFromNid());
		if (reponse_other_rel != null) {
			return "(validateOfferAccept) this has already been another action accepted first";
		}

		// The neuron can be used without a null check because validateSellable has already
		// returned an error for a missing one.
		NeuronsRecord nr = NEURONCACHE.getNeuron(asset_nid);
		if (nr.getSponsoredBy().equals(accepting_user_nid) == false) {
			npab.numinerLog("(validateOfferAccept) must be the sponsor to accept offer.  Possible malicious activity attempt");
			return "(validateOfferAccept) must be the sponsor to accept offer.  Possible malicious activity attempt";
		}

		// The acceptance is written during validation so that later replies see it through
		// getResponseRel.
		Db.useDSLContext((ctx) -> {
			Long status_txid = __addOfferHandled(ctx, nr.getBe(), broadcast_txid, asset_nid, Consts2.NID_ACCEPT_OFFER,
					internal_txid_of_offer, -1);

			npab.numinerLog("offer " + internal_txid_of_offer + " accepted, status txid:" + status_txid);
			LnotHelper.updateLnot(ctx, internal_txid_of_offer, "offer accepted");

		});
		return null;
	}

	/**
	 * Runs the same checks as validateOfferAccept, but the reply checks come before
	 * validateSellable. Only the sponsor may decline; on success it records a decline at height
	 * -1, marks the note and returns null.
	 */
	public static String validateOfferDecline(Long broadcast_txid, Long accepting_user_nid,
			Long internal_txid_of_offer) {

		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		RelonsRecord offer_narr = DBHelper.getRelon(internal_txid_of_offer);
		if (offer_narr == null) {
			npab.numinerLog("(validateOfferDecline) Offer txid " + internal_txid_of_offer + " does not exist");
			return "Offer txid " + internal_txid_of_offer + " does not exist";
		}

		if (offer_narr.getReln().equals((Consts2.NID_MAKE_OFFER)) == false) {
			npab.numinerLog("(validateOfferDecline) internal txid of offer was NOT an offer! cannot decline. "
					+ internal_txid_of_offer);
			return "internal txid of offer was NOT an offer! cannot decline. " + internal_txid_of_offer;
		}

		RelonsRecord reponse_rel = getResponseRel(offer_narr.getFromNid(), internal_txid_of_offer);
		if (reponse_rel != null) {
			return "(validateOfferDecline) this has already been handled";
		}
		RelonsRecord reponse_other_rel = getResponseRel(offer_narr.getFromNid());
		if (reponse_other_rel != null) {
			return "(validateOfferDecline) this has already been another action accepted first";
		}

		Long asset_nid = offer_narr.getFromNid();
		String rez = SellerHelper.validateSellable(asset_nid);
		if (rez != null && rez.length() > 0) {
			return rez;
		}

		NeuronsRecord nr = NEURONCACHE.getNeuron(asset_nid);
		if (nr.getSponsoredBy().equals(accepting_user_nid) == false) {
			npab.numinerLog("(validateOfferDecline) must be the sponsor to decline offer.  Possible malicious activity attempt");
			return "(validateOfferDecline) must be the sponsor to decline offer.  Possible malicious activity attempt";
		}

		Db.useDSLContext((ctx) -> {
			__addOfferHandled(ctx, nr.getBe(), broadcast_txid, offer_narr.getFromNid(), Consts2.NID_DECLINE_OFFER,
					internal_txid_of_offer, -1);
			LnotHelper.updateLnot(ctx, internal_txid_of_offer, "offer declined");
		});
		return null;
	}

	/**
	 * Applies a mined acceptance. It marks the offer as referenced, moves sponsorship, pays the
	 * offered amount from the NID_SELLABLE account to the sponsor, then nullifies and refunds
	 * every other open offer.
	 */
	public static void acceptOfferApply(DSLContext ctx, Long sender_nid, Long accepting_txid,
			Long internal_txid_of_offer, int height) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.numinerLog("acceptOfferApply offertxid " + internal_txid_of_offer + " at apply in block h " + height);
		RelonsRecord offer_narr = DBHelper.getRelon(internal_txid_of_offer);

		Long annies = offer_narr.getAnnies();
		Long asset_nid = offer_narr.getFromNid();

		NeuronsRecord asset = DBHelper.getNeuron(asset_nid);
		if (asset == null) {
			npab.numinerLog("MASSIVE PROBLEM, offer acceptance nid doesn't exist! " + offer_narr.getFromNid());
			return;
		}

		DBHelper.updateSysRefTxid(ctx, internal_txid_of_offer, accepting_txid);

		// The sponsor paid below is read from asset, which was fetched before this call.
		SellerHelper.moveSponsorshipFromAcceptOffer_AtMining(asset.getBe(), accepting_txid, asset_nid,
				offer_narr.getRelonSponsor(), height, annies);

		AccountService accountService = NetworkParametersAnneBase.getInstance().getAcccountService();

		NetworkParametersAnneBase.getInstance()
				.numinerLog("paying old sponsor " + asset.getSponsoredBy() + " annies " + annies);

		Account SellableHolderAcct = accountService.getAccount(Consts2.NID_SELLABLE.longValue());
		if (SellableHolderAcct.getBalanceANNIES() < annies) {
			NetworkParametersAnneBase.getInstance()
					.numinerLog("CATASTROPHIC ERROR.  Sellable acct can't cover the payback???? balace:"
							+ SellableHolderAcct.getBalanceANNIES() + " needed:" + annies);
			// When the account cannot cover the payment, the method returns here and the competing
			// offers are not refunded.
			return;
		}
		accountService.addToBalanceAndUnconfirmedBalanceANNIES(SellableHolderAcct, -1L * annies);
		Account UserAcct = accountService.getAccount(asset.getSponsoredBy().longValue());
		accountService.addToBalanceAndUnconfirmedBalanceANNIES(UserAcct, annies);
		npab.numinerLog("seller acct balance after acceptOfferApply:" + SellableHolderAcct.getBalanceANNIES());

		// The accepted offer is skipped by its txid. Its SYS_REF_TXID was already set above, so
		// the open-offer filter would leave it out as well.
		paybackAndDeleteOffers_atMining_SKIPONE(ctx, asset.getBe(), accepting_txid, asset_nid, internal_txid_of_offer,
				height);

	}

	/**
	 * Applies a mined decline: it marks the offer as referenced, then records the decline and
	 * refunds the full offer through handleOfferApply_nonrevoke.
	 */
	public static void declineOfferApply(DSLContext ctx, Long sender_nid, Long declining_txid,
			Long internal_txid_of_offer, int height) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.numinerLog("declineOfferApply offertxid " + internal_txid_of_offer + " at apply in block h " + height);
		RelonsRecord offer_narr = DBHelper.getRelon(internal_txid_of_offer);
		Long asset_nid = offer_narr.getFromNid();

		NeuronsRecord asset = DBHelper.getNeuron(asset_nid);
		if (asset == null) {
			npab.numinerLog("MASSIVE PROBLEM, offer decline nid doesn't exist! " + offer_narr.getFromNid());
			return;
		}

		DBHelper.updateSysRefTxid(ctx, internal_txid_of_offer, declining_txid);

		SellerHelper.handleOfferApply_nonrevoke(ctx, asset.getBe(), declining_txid, internal_txid_of_offer,
				Consts2.NID_DECLINE_OFFER, height);
	}

	/**
	 * Only the user who made the offer may revoke it. On success it removes the offer's note and
	 * records the revoke at height -1; the refund minus its fee comes later in revokeOfferApply.
	 */
	public static String validateOfferRevocation(Long broadcast_txid, Long offer_user_nid,
			Long internal_txid_of_offer) {
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

		RelonsRecord offer_narr = DBHelper.getRelon(internal_txid_of_offer);
		if (offer_narr == null) {
			npab.numinerLog("(validateOfferRevocation) Offer txid " + internal_txid_of_offer + " does not exist");
			return "Offer txid " + internal_txid_of_offer + " does not exist";
		}

		if (offer_narr.getReln().equals((Consts2.NID_MAKE_OFFER)) == false) {
			npab.numinerLog("(validateOfferRevocation) internal txid of offer was NOT an offer! cannot delete. "
					+ internal_txid_of_offer);
			return "internal txid of offer was NOT an offer! cannot delete. " + internal_txid_of_offer;
		}

		RelonsRecord reponse_rel = getResponseRel(offer_narr.getFromNid(), internal_txid_of_offer);
		if (reponse_rel != null) {
			return "(validateOfferRevocation) this has already been handled";
		}
		RelonsRecord reponse_other_rel = getResponseRel(offer_narr.getFromNid());
		if (reponse_other_rel != null) {
			return "(validateOfferRevocation) this has already been another action accepted first";
		}

		if (offer_narr.getRelonSponsor().equals(offer_user_nid) == false) {
			npab.numinerLog(
					"(validateOfferRevocation) must be the offering user to revoke it.  Possible malicious activity attempt");
			return "(validateOfferRevocation) must be the offering user to revoke it.  Possible malicious activity attempt";
		}

		Long asset_nid = offer_narr.getFromNid();
		String rez = SellerHelper.validateSellable(asset_nid);
		if (rez != null && rez.length() > 0) {
			return rez;
		}

		Db.useDSLContext((ctx) -> {
			LnotHelper.removeLnotByTxid(ctx, internal_txid_of_offer);

			NeuronsRecord asset = NEURONCACHE.getNeuron(asset_nid);
			__addOfferHandled(ctx, asset.getBe(), broadcast_txid, offer_narr.getFromNid(),
					Consts2.NID_REVOKE_OFFER, internal_txid_of_offer, -1);
		});
		return null;
	}

	/**
	 * Takes the asset off sale by clearing the price held in boosties and the freeze flag, with
	 * the same history rule as sellableIsSold. The sponsor is not changed.
	 */
	public static void revokeSellableApply(DSLContext ctx, Long txid, Long asset_nid, int mining_height) {
		NetworkParametersAnneBase.getInstance().numinerLog("(revokeSellableApply) asset " + asset_nid + " h=" + mining_height);

		NeuronsRecord currRec = NEURONCACHE.getNeuron(asset_nid, true);
		if (currRec.getHeight().intValue() == 0 || mining_height > currRec.getHeight().intValue()
				&& currRec.getConfirmed().equals((byte) 1)) {
			NeuronHelper.insertHistoricFromExisting(ctx, currRec);
		}
		NeuronsRecord nr = ctx.update(NEURONS).set(NEURONS.BOOSTIES, 0L).set(NEURONS.FREEZE, (byte) 0)
				.set(NEURONS.HEIGHT, mining_height).where(NEURONS.NID.eq(asset_nid).and(NEURONS.LATEST.eq(true)))
				.returning().fetchAny();
		if (nr != null) {
			NEURONCACHE.addToNRS(asset_nid, nr);
		} else {
			// When no latest row is updated, only boosties and height change on the cached record.
			currRec.setBoosties(0L);
			currRec.setHeight(mining_height);
		}
	}

	// stores the sale price in the boosties column of the latest neuron row
	public static void hijackBoostiesAsPriceHolder(DSLContext ctx, Long asset_nid, Long price_as_boosties,
			int mining_height) {
		NetworkParametersAnneBase.getInstance().numinerLog("(hijackBoostiesAsPriceHolder) asset " + asset_nid + " price "
				+ price_as_boosties + " h=" + mining_height);

		NeuronsRecord currRec = NEURONCACHE.getNeuron(asset_nid, true);
		// no row flagged as latest: fall back to the most recent one and flag it
		if (currRec == null) {
			NetworkParametersAnneBase.getInstance()
					.numinerLog(">>>>>>>>>> MAJOR PROBLEM, asset_nid:" + asset_nid + " not in db??????");
			currRec = NEURONCACHE.noLatest(ctx, asset_nid);
			if (currRec != null) {
				NetworkParametersAnneBase.getInstance()
						.numinerLog(">>>>>>>>>>  no latest test:  THERE IS NO LATEST SET IN DB!!!");
				NEURONCACHE.setMostRecentToLatestHACK(ctx, asset_nid);
				currRec.setLatest(true);
			} else {
				NetworkParametersAnneBase.getInstance().numinerLog("NODE IS IN HOSED WITHOUT NEURON " + asset_nid);
			}
		}

		// Uses the same history rule as sellableIsSold, applied to the record found above.
		if (currRec.getHeight().intValue() == 0 || mining_height > currRec.getHeight().intValue()
				&& currRec.getConfirmed().equals((byte) 1)) {
			NeuronHelper.insertHistoricFromExisting(ctx, currRec);
		}
		// Writes the price into BOOSTIES and clears FREEZE on the latest row. A price of 0 leaves
		// the row in the same state revokeSellableApply produces.
		NeuronsRecord nr = ctx.update(NEURONS).set(NEURONS.BOOSTIES, price_as_boosties).set(NEURONS.FREEZE, (byte) 0)
				.set(NEURONS.HEIGHT, mining_height).where(NEURONS.NID.eq(asset_nid).and(NEURONS.LATEST.eq(true)))
				.returning().fetchAny();
		if (nr != null) {
			NEURONCACHE.addToNRS(asset_nid, nr);
		} else {
			currRec.setBoosties(price_as_boosties);
			currRec.setHeight(mining_height);
			currRec.setFreeze((byte) 0);
		}
	}

	/**
	 * Freezes the asset at mining_height and clears its price, with the same history rule as
	 * sellableIsSold. After this, validateSellable rejects the asset.
	 */
	public static void numeLocked_atValidate(DSLContext ctx, Long asset_nid, int mining_height) {
		NetworkParametersAnneBase.getInstance().numinerLog("(numeLocked) asset " + asset_nid + " h=" + mining_height);

		NeuronsRecord currRec = NEURONCACHE.getNeuron(asset_nid, true);
		if (currRec.getHeight().intValue() == 0 || mining_height > currRec.getHeight().intValue()
				&& currRec.getConfirmed().equals((byte) 1)) {
			NeuronHelper.insertHistoricFromExisting(ctx, currRec);
		}
		NeuronsRecord nr = ctx.update(NEURONS).set(NEURONS.BOOSTIES, 0L).set(NEURONS.FREEZE, (byte) 1)
				.set(NEURONS.HEIGHT, mining_height).where(NEURONS.NID.eq(asset_nid).and(NEURONS.LATEST.eq(true)))
				.returning().fetchAny();
		if (nr != null) {
			NEURONCACHE.addToNRS(asset_nid, nr);
		} else {
			// This cached path leaves the freeze flag as it was.
			currRec.setBoosties(0L);
			currRec.setHeight(mining_height);
		}
	}

	/**
	 * Returns BELINE rows owned by any nid in wvs whose be, or any of BEM1 to BEM12, equals be and
	 * whose text contains the search text, ignoring case.
	 */
	public static Collection<BelineRecord> getTextMatch_BEM(String text, final List<Long> wvs, final Long be) {
		return Db.useDSLContext((ctx) -> {
			SelectConditionStep<BelineRecord> request = ctx.selectFrom(BELINE).where(BELINE.OWNED_BY.in(wvs)
					.and(BELINE.BE.eq(be).or(BELINE.BEM1.eq(be)).or(BELINE.BEM2.eq(be)).or(BELINE.BEM3.eq(be))
							.or(BELINE.BEM4.eq(be)).or(BELINE.BEM5.eq(be)).or(BELINE.BEM6.eq(be)).or(BELINE.BEM7.eq(be))
							.or(BELINE.BEM8.eq(be)).or(BELINE.BEM9.eq(be)).or(BELINE.BEM10.eq(be)).or(BELINE.BEM11.eq(be))
							.or(BELINE.BEM12.eq(be)))
					.and(BELINE.TEXT.containsIgnoreCase(text)));
			return request.fetch();
		});
	}
}
