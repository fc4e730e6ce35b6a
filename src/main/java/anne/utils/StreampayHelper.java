/*
 * Runs a streampay through its life: checking it at freeze time, scheduling its first distribution
 * trigger, moving that trigger when the owner sends a sign of life, and carrying out each
 * triggered payout. Each entry point builds a Streampay from a nid, validates it and calculates
 * its payment amounts. It then reads the flags bVALID, bCANCOVERNEXT and bCANCOVERNEXTNEXT to pick
 * the next step. A payout moves annies from the fund or owner account to every benefactor and
 * sends a fee for each benefactor to the annode bucket. It then either posts the next trigger or
 * refunds what is left to the fund's owner.
 */
package anne.utils;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;

import brs.Account;
import brs.db.sql.Db;
import brs.services.AccountService;

import org.jooq.DSLContext;

public class StreampayHelper {
	
	/**
	 * Both limits are fractions: 0.01/100 gives 0.0001 as the smallest percent, and 100/100 gives
	 * 1.0 as the largest.
	 */
	public static float min_percent = 0.01f/100f;
	public static float max_percent = 100f/100f;
	/**
	 * 22,000,000 * 100 = 2,200,000,000, which is computed as a long; elsewhere amounts are logged
	 * as annies/100 annecoin.
	 */
	public static long max_specific = 22000000L * 100; // 22M max
	/**
	 * 24*60*60*120 = 10,368,000, the number of seconds in 120 days.
	 */
	public static int max_frequency = 24*60*60 * 120; // 120 days
	/**
	 * 60*1*7*24 = 10,080 minutes.
	 */
	public static int getMinFrequency() { return 60 * 1 * 7 * 24; } // 1 week in minutes
	/**
	 * 100 * 10000 = 1,000,000.
	 */
	public static int getMinPayment() { return 100 * 10000; } // 1 mcoin by default
	
	
	/**
	 * Fixed node ids built with Conversions.getSignedLong; the source ids below are compared with
	 * equals against sp_src to choose the paying account.
	 */
	public static Long NID_STREAMPAY = Conversions.getSignedLong("7779403914189757295");
	
	public static Long NID_QUANTITY_TYPE = Conversions.getSignedLong("77719030987172936");
	public static Long NID_QUANTITY_VAL = Conversions.getSignedLong("7773018074680059484");
	public static Long NID_CYCLE_FREQUENCY = Conversions.getSignedLong("7772686674875797392");
	public static Long NID_BENEFACTOR = Conversions.getSignedLong("7776415552030872607");
	public static Long NID_QT_PERCENT = Conversions.getSignedLong("7774613566577121605");
	public static Long NID_QT_SPECIFIC = Conversions.getSignedLong("7772653274078556397");
	
	public static Long NID_STREAMPAY_SRC = Conversions.getSignedLong("77738031779292675");
	public static Long NID_STREAMPAY_SRC_THEFUND= Conversions.getSignedLong("7773274639808292524");
	public static Long NID_STREAMPAY_SRC_OWNER= Conversions.getSignedLong("7774646684344886968");
	
	public static Long NID_STREAMPAY_KEEPMIN_BALANCE = Conversions.getSignedLong("777687915780771745");
	public static Long NID_STREAMPAY_MAX_TOTAL_PAYMENTS = Conversions.getSignedLong("7778146027628050531");
	public static Long NID_STREAMPAY_MIN_PAYMENT = Conversions.getSignedLong("7777690415839350242");
	
	public static Long NID_SIGN_OF_LIFE = Conversions.getSignedLong("7774427272008083052");
	public static Long NID_MIN_START_BLOCK = Conversions.getSignedLong("7776489666160494893");
	

	/**
	 * A flat fee charged once per benefactor for each payout; the overload ignores h, so both
	 * versions always return 10000.
	 */
	public static int getPaymentFee() {	return 10000; }
	public static int getPaymentFee(int h) {
		return 10000;
	}
	
	/**
	 * Handles a sign of life from senderNid: it reloads the streampay, requires that the sender is
	 * the recorded owner and that sign of life is enabled, then recomputes the first payment at
	 * this height and moves the existing distribution trigger to it.
	 */
	public static void signOfLifeAtMining(Long streampay_nid, Long senderNid,int height) {
		
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.SPLog("sign of life sent for " + Conversions.getUnsignedString(senderNid));
		
		// PROCESS THE SIGN OF LIFE, PROCESS THE FIRST PAYMENT (IF ANY), SET TRIGGER
		Streampay SP = new Streampay(streampay_nid);
		// A return inside this lambda only ends the lambda, which is the last step of the method,
		// so every rejection below simply stops processing.
		Db.useDSLContext(ctx -> {
		
			SP.loadStreampayDetails(ctx,false);

			if(SP.sp_owner_nid==null) {
				npab.SPLog("<<<< no owner set on SP.  Cannot continue");
				return;
			}
			
			if(!SP.sp_owner_nid.equals(senderNid)) {
				npab.SPLog("<<<< sender " + senderNid + " does not own this sp.  ILLEGAL access attempt.");
				return;
			}
			
			
			// can only do a sign of life if there is one...
			if(!SP.sp_sign_of_life_active) {
				npab.SPLog("<<<< no sign of life in SP creation");
				return;
			}
			
			
			// Zero is passed as the annies argument, where the freeze handlers pass the frozen
			// amount.
			SP.calculateFirstPayment(ctx, height, 0L);
			if(!SP.bVALID) return;

			if(SP.next_payment_annies_SANSFEE<=0 || SP.next_payment_height<=0 || !SP.bCANCOVERNEXT) {
				npab.SPLog("<<<< NO SP PAYMENT SCHEDULED.");
			} else {
				npab.SPLog("<<<< (new) First payment height set to:" + SP.first_height);
				// Updates the trigger already keyed by this streampay nid instead of adding a
				// second one.
				TriggersByHeight.updateStreampayDistroTriggerByNid(ctx, streampay_nid, SP.first_height,height);
			}
			
			npab.SPLog("________________________________________________________________________________");
			
		});

		
		
	}
	
	
	
	// The freeze validation is a simple precheck with early abort.
	// This validates a Streampay before a freeze.  It does NOT make a payment
	// or set a trigger, it is only a validation event
	public static Boolean freezeValidationHandler(DSLContext ctx,NeuronsRecord neuron, Long txid, Long from_nid, Long annies) {

		
		// Only neurons whose be field equals Consts.NID_STREAMPAY are handled; any other neuron
		// gives false.
		if(neuron.getBe().longValue() != Consts.NID_STREAMPAY.longValue()) {
			return false;
		}
		
		int h = ANNE.getHeight();
		
		if(!Consts.isKeylessSelfWorldview(neuron.getOrigin())) {
			return false;
		}
		
		Streampay SP = new Streampay(from_nid);
		SP.validateAndSetDefaultRelons(ctx, txid);
		if(!SP.bVALID) {
			return false;
		}
		
		
		// Do a preliminary first payment check
		SP.calculateFirstPayment(ctx, h, annies);
		// The result is just bCANCOVERNEXT, that is, whether the calculated first payment can be
		// covered given annies.
		if(SP.bCANCOVERNEXT) {
			return true;
		} else {
			return false;
		}
	}
	
	
	
	/**
	 * Does the same checks as freezeValidationHandler at mining time, but it also freezes from_nid
	 * and adds the first distribution trigger when a payment can be scheduled.
	 */
	public static Boolean streampayFreeze_MINING(DSLContext ctx,NeuronsRecord neuron, Long txid, Long from_nid, Long annies) {
		
		if(neuron.getBe().longValue() != Consts.NID_STREAMPAY.longValue()) {
			return false;
		}
		
		int h = ANNE.getHeight();
		
		// note: startup genesis streampays do exist and SOMETIMES get
		// a freezing dummy tx.  These simply are ignored as they are not
		// signable transactions.  This must be checked
		// otherwise they create erronious streampay distribution triggers :/
		if(!Consts.isKeylessSelfWorldview(neuron.getOrigin())) {
			return false;
		}
		
		
		// The freeze comes before validation, so a false return from the validity check below
		// still leaves from_nid frozen.
		NeuronHelper.freezeNid(ctx,from_nid,(byte)1);
		
		
		
		Streampay SP = new Streampay(from_nid);
		SP.validateAndSetDefaultRelons(ctx,txid);
		if(!SP.bVALID) return false;


		
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		npab.SPLog("________________________________________________________________________________");
		npab.SPLog("<<<< freezeHandlerAtMINING h=" + ANNE.getHeight() + ">>>> trigger_txid: " + txid.toString());
		
		
		SP.calculateFirstPayment(ctx,h,annies);

		if(SP.next_payment_annies_SANSFEE<=0 || SP.next_payment_height<=0 || !SP.bCANCOVERNEXT) {
			npab.SPLog("<<<< NO SP PAYMENT SCHEDULED.");
		} else {
			npab.SPLog("<<<< First payment height set to:" + SP.first_height);
			TriggersByHeight.addStreampayDistroTrigger(ctx, txid, from_nid, SP.first_height ,h);
		}
		
		npab.SPLog("________________________________________________________________________________");
		
		// Returns true even when no payment was scheduled; false comes only from the early
		// rejections above.
		return true;
	}
	
	
	
	
	/**
	 * Carries out one triggered payout at height h: it validates, calculates this payment, picks
	 * the paying account and cross-checks the totals, then debits the payer, credits each
	 * benefactor, pays the fees and reschedules or liquidates.
	 */
	public static void executeTheStreampay(DSLContext ctx,Long trigger_txid,Long streampay_nid,int h) {
		
		
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		long sptime1 = System.nanoTime();

		
		npab.SPLog("\n________________________________________________________________________________");
		npab.SPLog("<<<< executeTheStreampay h=" + ANNE.getHeight() + ">>>> trigger_txid: " + trigger_txid.toString());

		
		// sanity check before processing
		// get streampay
		Streampay SP = new Streampay(streampay_nid);
		SP.validateAndSetDefaultRelons(ctx, trigger_txid);
		if(!SP.bVALID) {
			// if is a fund do a refund and garbage collection
			Long acct_that_pays = null;
			// An invalid streampay paid from its own fund has the fund's whole remaining balance
			// sent back to the fund's owner; no new trigger is posted.
			if(SP.sp_src.equals(NID_STREAMPAY_SRC_THEFUND)) {
				acct_that_pays = SP.sp_fund_nid;
				Account fundAcct = Account.getAccount(acct_that_pays);
				long fund_balance = fundAcct.getBalanceANNIES();
				if(fund_balance>0) {
					Long owner_nid =  DBHelper.getOwner(SP.sp_fund_nid);
					Long disambig = Conversions.getSeededLongFromString(owner_nid.toString() + "final");
					npab.SPLog("<<<< do refund of final balance for streampay fund (self) src " + fund_balance);
					InternalPayment.doToSideAndFromSide(h, SP.sp_fund_nid, owner_nid, fund_balance, disambig , trigger_txid, Consts.NID_ANNIES);
				}
			}
			return;
		}
		
		
		// calc the payment amounts
		SP.calculateThisPayment(ctx, h);
		// This is the same refund path as above, for a streampay that turns invalid once the
		// payment for height h is calculated.
		if(!SP.bVALID) {
			// if is a fund do a refund and garbage collection
			Long acct_that_pays = null;
			if(SP.sp_src.equals(NID_STREAMPAY_SRC_THEFUND)) {
				acct_that_pays = SP.sp_fund_nid;
				Account fundAcct = Account.getAccount(acct_that_pays);
				long fund_balance = fundAcct.getBalanceANNIES();
				if(fund_balance>0) {
					Long owner_nid =  DBHelper.getOwner(SP.sp_fund_nid);
					Long disambig = Conversions.getSeededLongFromString(owner_nid.toString() + "final");
					npab.SPLog("<<<< do refund of final balance for streampay fund (self) src " + fund_balance);
					InternalPayment.doToSideAndFromSide(h, SP.sp_fund_nid, owner_nid, fund_balance, disambig , trigger_txid, Consts.NID_ANNIES);
				}
			}
			return;
		}
		
		
		
		// grab balance from correct account
		AccountService ASVC = NetworkParametersAnneBase.getInstance().getAcccountService();

		
		// Only the fund and owner source ids pick a payer; any other sp_src leaves acct_that_pays
		// null.
		Long acct_that_pays = null;
		if(SP.sp_src.equals(NID_STREAMPAY_SRC_THEFUND)) {
			acct_that_pays = SP.sp_fund_nid;
			npab.SPLog("<<<< payment by the fund " + SP.sp_fund_nid.toString() + " (" + Conversions.getUnsignedString(SP.sp_fund_nid) + ")");
		} else if(SP.sp_src.equals(NID_STREAMPAY_SRC_OWNER)) {
			acct_that_pays = SP.sp_owner_nid;
			npab.SPLog("<<<< payment by the OWNER " + SP.sp_owner_nid + "(" +  Conversions.getUnsignedString(SP.sp_owner_nid) + ") of the fund " + SP.sp_fund_nid.toString() + " (" + 
					Conversions.getUnsignedString(SP.sp_fund_nid) + ")");
		}
		
		// With no payer the trigger is removed, so this streampay is not tried again.
		if(acct_that_pays==null) {
			TriggersByHeight.removeTriggerByTXID(ctx, trigger_txid); // ENTIRELY DISABLE
			long sptime2 = System.nanoTime();
			long duration2 = (sptime2 - sptime1) / 1000000;
			npab.SPLog("<<<< ERROR: no acct that pays on record, EXIT processing time: " + duration2 + "ms");
			return;
		}
		
		Account fundAcct = Account.getAccount(acct_that_pays);
		
		
		// verify we can actually pay out in annies (it should have been caught upstream but
		// do a check, just in case we have an address calculation error)
		long annies_required = 0;
		// For example, 3 benefactors with a payment of 1,000,000 and a fee of 10,000 give 3 *
		// 1,010,000 = 3,030,000 required.
		for(int b=0;b<SP.sp_benefactors.size();b++) {
			annies_required = annies_required + SP.next_payment_annies_SANSFEE + getPaymentFee(h);
		}
		
		// On a mismatch the method exits before moving any funds and leaves the trigger in place.
		if(SP.annies_needed_INCLUDINGFEES!=annies_required) {
			long sptime2 = System.nanoTime();
			long duration2 = (sptime2 - sptime1) / 1000000;
			npab.SPLog("(executeTheStreampay) EXIT --> annies_needed:" + SP.annies_needed_INCLUDINGFEES + " !=" + annies_required + " processing time " + duration2 + "ms" ); 
			return;
		}
		
		

		
		// check the fund has enough
		long fund_balance = fundAcct.getBalanceANNIES();
		npab.SPLog("<<<< fund has " + fund_balance + " and needs " +  SP.annies_needed_INCLUDINGFEES );
		
		// Unlike the mismatch exits, a shortfall removes the trigger and so ends the streampay,
		// with no refund made here.
		if(fund_balance<SP.annies_needed_INCLUDINGFEES) {
			long sptime2 = System.nanoTime();
			long duration2 = (sptime2 - sptime1) / 1000000;
			npab.SPLog("<<<< ERROR: catastrophic fail annies needed " +  SP.annies_needed_INCLUDINGFEES  +" not met in acct " + acct_that_pays + ", EXIT processing time " + duration2 + "ms");
			TriggersByHeight.removeTriggerByTXID(ctx, trigger_txid); // ENTIRELY DISABLE
			return;
		}
		
		
		// payment test: fees plus payouts must equal the annies needed
		long feesTest = SP.sp_benefactors.size() * getPaymentFee(h);
		long payoutsTest = SP.sp_benefactors.size() * SP.next_payment_annies_SANSFEE;
		long testTotalPayout = feesTest + payoutsTest;
		// Recomputes the same total by multiplying instead of summing; with the example above,
		// 30,000 + 3,000,000 = 3,030,000.
		if(testTotalPayout!=SP.annies_needed_INCLUDINGFEES) {
			long sptime2 = System.nanoTime();
			long duration2 = (sptime2 - sptime1) / 1000000;
			npab.SPLog("<<<< ERROR: payouts test will total " +  testTotalPayout + " which is NOT equal to annies needed " + SP.annies_needed_INCLUDINGFEES + ", EXIT processing time " + duration2 + "ms");
			return;
		}
		
		
		// Do payment
		
		
		
		// Deduct from source
		ASVC.addToBalanceAndUnconfirmedBalanceANNIES(fundAcct, -SP.annies_needed_INCLUDINGFEES);
		npab.SPLog("<<<< deducted " + SP.annies_needed_INCLUDINGFEES + " annies (" + (SP.annies_needed_INCLUDINGFEES/100) + " annecoin) from acct " + acct_that_pays);
		
		
		

		
		// loop out the payments to neurons
		Long audit = SP.annies_needed_INCLUDINGFEES;
		for(int b=0;b<SP.sp_benefactors.size();b++) {
			
			long benefactor_nid = SP.sp_benefactors.get(b);
			Account acct = Account.getAccount(benefactor_nid);
			ASVC.addToBalanceAndUnconfirmedBalanceANNIES(acct, SP.next_payment_annies_SANSFEE);
			audit = audit - SP.next_payment_annies_SANSFEE;

			// Built from the loop index, trigger txid, height, amount and benefactor, so the
			// payouts in one run get different inputs even if a benefactor is listed twice.
			Long txid_emulated = Conversions.getSeededLongFromString(b + trigger_txid.toString() + h + SP.next_payment_annies_SANSFEE + benefactor_nid);
			
			npab.SPLog("<<<< payout " + SP.next_payment_annies_SANSFEE + " annies (" + (SP.next_payment_annies_SANSFEE/100) + " annecoin) to benfactor: " + benefactor_nid + " (" + Conversions.getUnsignedString(benefactor_nid)   +  ") " + 
					            "txid: " + Conversions.getUnsignedString(txid_emulated));
			
			// original source is either the frozen streampay
			// OR the txid of the trigger that did the payout
			Long txid_ref = SP.freeze_txid;
			if(txid_ref==null) {
				txid_ref = txid_emulated;
			}
			
			
			// note this API is used for both adding and sending nodes
			DBHelperInternal.insertGRACENodeRelon_withSysRef(
						    ctx,//DSLContext ctx, 
						    h, // long blocke, 
						    txid_emulated, //Long relon_nid,
						    acct_that_pays, //Long from_nid,  
						    (byte)17, //byte clusterfuck_src,
						    Consts.NID_ANNIES, //Long quantity_type_nid,
						    (byte)1, //byte quantity_is_equiv,
						    benefactor_nid,//Long to_nid,
						    null,//Long idx,
						    txid_ref,//Long original_source, 
						    SP.next_payment_annies_SANSFEE);
			
		}
		npab.SPLog("<<<< total paid out (BEFORE FEES TO ANNODE BUCKET) " + audit + " annies (" + (audit/100) + " annecoin)");
		

		
		// Pay the fees to the annode bucket
		Account adfAnnodeAcct = Account.getAccount(Consts.NID_ANNODE_BUCKET);
		// Subtracting the fees should bring audit to exactly zero when every payout was credited.
		audit = audit - feesTest;
		npab.SPLog("<<<< payout of " + feesTest + " (" + (feesTest/100) + " annecoin) fees to ADF BUCKET FUND acct");
		npab.SPLog("<<<< audit should be zero: " + audit);
		// Credits the bucket with exactly feesTest, so the benefactor credits plus this one add up
		// to the amount deducted from the payer.
		ASVC.addToBalanceAndUnconfirmedBalanceANNIES(adfAnnodeAcct, feesTest);
		

		// get new amount and post trigger
		if(SP.bCANCOVERNEXTNEXT) {
			// The next trigger reuses trigger_txid, is keyed on sp_fund_nid and fires at
			// next_payment_height.
			TriggersByHeight.addStreampayDistroTrigger(ctx,trigger_txid,SP.sp_fund_nid,SP.next_payment_height, h);
		} else {
			
			// complete the liquidation IF it is from a fund.
			if(SP.new_balance_after_next>0 && SP.sp_src.equals(NID_STREAMPAY_SRC_THEFUND)) {
				Long owner_nid =  DBHelper.getOwner(SP.sp_fund_nid);
				Long disambig = Conversions.getSeededLongFromString(owner_nid.toString() + "final");
				npab.SPLog("<<<< do refund of final balance for streampay fund (self) src " + SP.new_balance_after_next);
				InternalPayment.doToSideAndFromSide(h, SP.sp_fund_nid, owner_nid, SP.new_balance_after_next, disambig , trigger_txid, Consts.NID_ANNIES);
			}
			
		}
		

		long sptime2 = System.nanoTime();
		// Elapsed nanoseconds divided by 1,000,000 give milliseconds.
		long duration2 = (sptime2 - sptime1) / 1000000;
		npab.SPLog("<<<< early commit success processing time " + duration2 + " ms");
		
		
	}
	
}
