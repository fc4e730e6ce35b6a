/*
 * Pays in-protocol amounts straight into account balances through AccountService, then records
 * each payment as a relon row through DBHelperInternal or PaymentRelonsHelper, tagged with a
 * relation constant for the kind of payment. Block rewards, mining shares, numiner prizes and side
 * transfers all follow the same sequence. Each one resolves the account, adjusts its balance and
 * unconfirmed balance, and logs only while the blockchain processor is live. It then builds an
 * emulated transaction id with Conversions.getSeededLongFromString from a concatenated string and
 * inserts the record. The GHOSTNET variants draw their payouts from fund accounts and skip or zero
 * a payout when the fund cannot cover it. Every method is static except payADF_GHOSTNET, and
 * nothing is shared between calls except the logger.
 */
package anne.utils;

import anne.ANNE;
import anne.db.tables.records.RelonsRecord;
import anne.net.NetworkParametersAnneBase;

import brs.Account;
import brs.services.AccountService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalPayment {

      private static final Logger logger = LoggerFactory.getLogger(InternalPayment.class);

      /**
       * Credits a mining share to shareAccount in both its spendable and forged balances and
       * returns whatever RelonsRecord PaymentRelonsHelper.insertShareMiningRelon2 produces; ba_nid
       * is passed through unchanged.
       */
      public static RelonsRecord doBlockShareReward2(Integer height,
    		                                         int share_int,
    		  										 AccountService accountService,
    		  										 Account shareAccount,
    		  										 Long ba_nid, Long annies) {

		    // Both balance updates run before the relon insert, so if the insert throws, the
		    // account has already been credited.
		    accountService.addToBalanceAndUnconfirmedBalanceANNIES(shareAccount, annies);
		    accountService.addToForgedBalanceANNIES(shareAccount, annies);
		    
		    long receiver_nid = shareAccount.getId();
		    // Output appears only when the processor is live and the network parameters enable
		    // share-mining prints.
		    if(ANNE.getBlockchainProcessor().isLive() && NetworkParametersAnneBase.getInstance().showSMPrints())
		    	logger.info("(miningShare) nid " + String.valueOf(receiver_nid) + " annies " + annies.toString());
		    return(PaymentRelonsHelper.insertShareMiningRelon2(height,
		    												   share_int,
		    	  											   receiver_nid, 
		    	  											   ba_nid, 
		    	  											   annies));

		}


      /**
       * Does the same crediting as doBlockShareReward2 but records through insertShareMiningRelon
       * and returns nothing; submitting_annode takes the place that ba_nid has in the other
       * variant.
       */
      public static void doBlockShareReward(Integer height,
			                                int share_int,
			  								AccountService accountService,
			  								Account shareAccount,
			  								Long submitting_annode, Long annies) {

				accountService.addToBalanceAndUnconfirmedBalanceANNIES(shareAccount, annies);
			    accountService.addToForgedBalanceANNIES(shareAccount, annies);
				long receiver_nid = shareAccount.getId();
				if(ANNE.getBlockchainProcessor().isLive() && NetworkParametersAnneBase.getInstance().showSMPrints())
					logger.info("(miningShare) nid " + String.valueOf(receiver_nid) + " annies " + annies.toString());
				PaymentRelonsHelper.insertShareMiningRelon(height,
                                                           share_int,
				  											receiver_nid, 
				  					                        submitting_annode, 
				  					                        annies);
		}

      
      /**
       * Credits the block reward plus fees to the winner's spendable and forged balances and
       * returns the record from insertMININGNodeRelon_withAnnies2. The fixed arguments are the
       * same as in doBlockRewardAndFees and its GHOSTNET variant, so any change must be made in
       * all three.
       */
      public static RelonsRecord doBlockRewardAndFees2(Integer height, AccountService accountService, Account rewardAccount, Long annies ) {
        accountService.addToBalanceAndUnconfirmedBalanceANNIES(rewardAccount, annies);
	    accountService.addToForgedBalanceANNIES(rewardAccount, annies);
        long receiver_nid = rewardAccount.getId();
        // Integer plus String concatenates, so height 100, annies 500 and receiver 42 give the
        // seed "10050042"; the seed depends only on these three values.
        Long txid_emulated = Conversions.getSeededLongFromString(height + annies.toString() + receiver_nid);
        return (DBHelperInternal.insertMININGNodeRelon_withAnnies2(height,
                                               null,
				                                       txid_emulated,
				                                       7777089034065106708L,
				                                       (byte) 17,
				                                       Consts.NID_BLOCK_WINNER,
				                                       (byte) 1,
				                                       receiver_nid,
				                                       "",
                                               annies));
      }

      /**
       * Void twin of doBlockRewardAndFees2 that records through insertMININGNodeRelon_withAnnies,
       * with the same balance updates and the same seed.
       */
      public static void doBlockRewardAndFees(Integer height, AccountService accountService, Account rewardAccount, Long annies ) {
          accountService.addToBalanceAndUnconfirmedBalanceANNIES(rewardAccount, annies);
  	      accountService.addToForgedBalanceANNIES(rewardAccount, annies);
          long receiver_nid = rewardAccount.getId();
          Long txid_emulated = Conversions.getSeededLongFromString(height + annies.toString() + receiver_nid);
          DBHelperInternal.insertMININGNodeRelon_withAnnies(
        		  height,
        		  null,
                  txid_emulated,
                  7777089034065106708L,
                  (byte) 17,
                  Consts.NID_BLOCK_WINNER,
                  (byte) 1,
                  receiver_nid,
                  "",
                  annies);
      }
      
      /**
       * Moves ADF_annies_total from the treasury account to the dev-fund account, creating either
       * one through getOrAddAccount if needed. It is an instance method, so callers need an
       * InternalPayment object.
       */
      public void payADF_GHOSTNET(AccountService accountService, Long ADF_annies_total) {
    	  
    	  Account treasuryAcct = accountService.getOrAddAccount(Consts2.NID_ANNE_TREASURY); 
    	  Account adfAcct = accountService.getOrAddAccount(Consts.NID_ANNE_DEV_FUND); 
    	  if (adfAcct != null && treasuryAcct != null) {
    		  // The move is all or nothing: with a treasury balance of 400 and a total of 500,
    		  // neither account changes and nothing is recorded. An equal balance of 500 passes.
    		  if (treasuryAcct.getBalanceANNIES() >= ADF_annies_total) {
	    		  // The dev fund is credited before the treasury is debited; negating the total
	    		  // unboxes it.
	    		  accountService.addToBalanceAndUnconfirmedBalanceANNIES(adfAcct, ADF_annies_total);
	    		  accountService.addToBalanceAndUnconfirmedBalanceANNIES(treasuryAcct, -ADF_annies_total);
    		  }
    	  }
      }
      
      
      /**
       * Pays a ghost-network block winner. Fees are always paid, and the block reward is paid only
       * when the solo mining fund can cover it and is then debited from that fund. Only balance
       * and unconfirmed balance change here, not the forged balance.
       */
      public static void doBlockRewardAndFees_GHOSTNET(
    		  Integer height, 
    		  AccountService accountService, 
    		  Account rewardAccount, 
    		  Long annies_block_reward, 
    		  Long annies_fees) {
    	  
    	  // total_annies ends as the amount actually credited, and that amount, not the requested
    	  // reward, goes into the seed and the relon.
    	  Long total_annies = Long.valueOf(0);
    	  
    	  Account soloMiningFund = Account.getAccount(Consts2.NID_SOLO_MINING_FUND);
          
    	  // Example: with reward 1000, fees 20 and a fund of 500 this branch credits only 20. With
    	  // a fund of exactly 1000 the else branch credits 1020 and takes 1000 from the fund.
    	  if (soloMiningFund.getBalanceANNIES() < annies_block_reward) {
		      accountService.addToBalanceAndUnconfirmedBalanceANNIES(rewardAccount, annies_fees);
              total_annies = annies_fees;
          } else {
        	  accountService.addToBalanceAndUnconfirmedBalanceANNIES(rewardAccount, annies_fees + annies_block_reward);
        	  accountService.addToBalanceAndUnconfirmedBalanceANNIES(soloMiningFund, -annies_block_reward);
        	  total_annies += annies_fees + annies_block_reward;
          }
          
          long receiver_nid = rewardAccount.getId();
          // Because the seed uses the paid total, a skipped reward gives a different emulated id
          // from a paid one at the same height.
          Long txid_emulated = Conversions.getSeededLongFromString(height + total_annies.toString() + receiver_nid);
          DBHelperInternal.insertMININGNodeRelon_withAnnies(
        		  height,
        		  null,
                  txid_emulated,
                  7777089034065106708L,
                  (byte) 17,
                  Consts.NID_BLOCK_WINNER,
                  (byte) 1,
                  receiver_nid,
                  "",
                  total_annies);
      }
      
      /**
       * Pays a ghost-network mining share out of the share mining fund. If the fund balance is
       * below annies, no balance moves, but a share relon with amount 0 is still inserted.
       */
      public static void doBlockShareReward_GHOSTNET(Integer height,
                                                     int share_int,
			                                         AccountService accountService,
			                                         Account shareAccount,
			                                         Long submitting_annode, Long annies) {
    	  
    	    Account shareMiningFund = Account.getAccount(Consts2.NID_SHARE_MINING_FUND);
    	    Long actual_annies = Long.valueOf(0);
    	      
    	    if (shareMiningFund.getBalanceANNIES() < annies)	{
    	    	// Goes to standard output rather than the logger, and prints whether or not the
    	    	// processor is live.
    	    	System.out.println("Not enough annies in share fund to payout.");
    	    	actual_annies = Long.valueOf(0);
    	    } else {
    	    	actual_annies = annies;
	    		accountService.addToBalanceAndUnconfirmedBalanceANNIES(shareAccount, annies);
	    		// The credit and the debit use the same amount, so the combined balance of the two
	    		// accounts is unchanged.
	    		accountService.addToBalanceAndUnconfirmedBalanceANNIES(shareMiningFund, -annies );
    	    }

			long receiver_nid = shareAccount.getId();
			if(ANNE.getBlockchainProcessor().isLive() && NetworkParametersAnneBase.getInstance().showSMPrints())
				logger.info("(miningShare) nid " + String.valueOf(receiver_nid) + " annies " + actual_annies.toString());
			// Records actual_annies, so an unpaid share shows up with 0 and not with the requested
			// amount.
			PaymentRelonsHelper.insertShareMiningRelon(height,
	                                                   share_int,
			                                           receiver_nid, 
			                                           submitting_annode, 
			                                           actual_annies);

      }

      
      
      /**
       * Returning variant of the ghost-network share payout. The share mining fund's balance
       * decides whether shareAccount is credited, and the returned RelonsRecord carries
       * actual_annies, which is 0 when the fund fell short.
       */
      public static RelonsRecord doBlockShareReward2_GHOSTNET(Integer height,
                                                              int share_int,
			                                                  AccountService accountService,
			                                                  Account shareAccount,
			                                                  Long ba_nid, Long annies) {
    	  Account shareMiningFund = Account.getAccount(Consts2.NID_SHARE_MINING_FUND);
    	  Long actual_annies = Long.valueOf(0);
    	  
    	  if (shareMiningFund.getBalanceANNIES() < annies)	{
	    	System.out.println("Not enough annies in share fund to payout.");
    		actual_annies = Long.valueOf(0);
	    } else {
	    	actual_annies = annies;
		    accountService.addToBalanceAndUnconfirmedBalanceANNIES(shareAccount, annies);
		    accountService.addToBalanceAndUnconfirmedBalanceANNIES(shareMiningFund, -annies );
	    }

		    long receiver_nid = shareAccount.getId();
		    if(ANNE.getBlockchainProcessor().isLive() && NetworkParametersAnneBase.getInstance().showSMPrints())
		    	logger.info("(miningShare) nid " + String.valueOf(receiver_nid) + " annies " + actual_annies.toString());
		    return(PaymentRelonsHelper.insertShareMiningRelon2(height,
		    												   share_int,
		    	  											   receiver_nid, 
		    	  											   ba_nid, 
		    	  										       actual_annies ));

		}

      
		/**
		 * Credits receiver_nid with annies and records a Consts.NID_ANNIES relon that names
		 * from_nid. Only the receiver's balance changes here, so any matching debit is left to the
		 * caller.
		 */
		public static void doToSide(Long from_nid, 
				                    Long receiver_nid, 
				                    Long annies,
				                    Long dismabig, 
		                            Long sys_ref_txid) {
			
			AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
			Account acct = Account.getAccount(receiver_nid);
			
			acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
			
			if(ANNE.getBlockchainProcessor().isLive())
				logger.info("(doToSide) " + receiver_nid.toString() + " annies " + annies.toString());
			// The seed joins dismabig, amount and receiver: dismabig 7, annies 500 and receiver 42
			// give "750042". Height is not part of it.
			Long txid_emulated = Conversions.getSeededLongFromString(dismabig.toString() + annies.toString() + receiver_nid.toString());
			// This insert overload takes no height, and sys_ref_txid is passed both as the first
			// argument and as the reference argument.
			DBHelperInternal.insertNodeRelonWithRefAndAnnies(
					sys_ref_txid,
		            txid_emulated,
		            from_nid, 
		            (byte) 17,
		            Consts.NID_ANNIES,
		            (byte) 1,
		            receiver_nid,
		            null, 
		            sys_ref_txid,
		            annies);
		}
		
		
		
		
		/**
		 * Same as doToSide but calls the insert overload that takes height. The height still does
		 * not enter the seed.
		 */
		public static void doToSideFinalOnly(int height,
				                                Long from_nid, 
				                                Long receiver_nid, 
				                                Long annies,
				                                Long dismabig, 
				                                Long sys_ref_txid
				                                ) {
			
			AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
			Account acct = Account.getAccount(receiver_nid);
			
			acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
			
			if(ANNE.getBlockchainProcessor().isLive())
				logger.info("(doToSide) " + receiver_nid.toString() + " annies " + annies.toString());
			Long txid_emulated = Conversions.getSeededLongFromString(dismabig.toString() + annies.toString() + receiver_nid.toString());
			DBHelperInternal.insertNodeRelonWithRefAndAnnies(
					height,
					sys_ref_txid,
		            txid_emulated,
		            from_nid, 
		            (byte) 17,
		            Consts.NID_ANNIES,
		            (byte) 1,
		            receiver_nid,
		            null, 
		            sys_ref_txid,
		            annies);
		}
		
		
		
		
		
		/**
		 * Pays a full numiner win. It returns null before any balance change if the receiver
		 * account no longer exists; otherwise it returns the emulated id of the inserted relon so
		 * the caller can refer to it.
		 */
		public static Long doNumineWinner(int height, 
				                        Long from_nid, 
				                        Long receiver_nid, 
				                        Long annies,
				                        Long dismabig, 
				                        Long sys_ref_txid) {
			// If account already removed from node, return null
			NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
			AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
			Account acct = Account.getAccount(receiver_nid);
			if(acct == null)
				return null;
			
			acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
			
			if(ANNE.getBlockchainProcessor().isLive())
				npab.numinerLog("(doNumineWinner) " + receiver_nid.toString() + " annies " + annies.toString());
			// Unlike the side transfers, the height is appended last: dismabig 7, annies 500,
			// receiver 42 and height 100 give "750042100".
			Long txid_emulated = Conversions.getSeededLongFromString(dismabig.toString() + annies.toString() + 
					                                                 receiver_nid.toString() + height);
			DBHelperInternal.insertNodeRelonWithRefAndAnnies(
					height,
					sys_ref_txid,
		            txid_emulated,
		            from_nid, 
		            (byte) 17,
		            Consts.NID_NUMINER_FULL_WINNER,
		            (byte) 1,
		            receiver_nid,
		            null, 
		            sys_ref_txid,
		            annies);
			// This value is the same one passed to the insert, so the caller can match it to the
			// stored relon.
			return txid_emulated;
		}
		

	
	/**
	 * Partial big-share payout that works like doNumineWinner, except that dismabig arrives as a
	 * String and the relation is NID_NUMINER_PARTIAL_BIG_SHARE.
	 */
	public static Long doNumineWinner_partialBig(int height, 
                    Long from_nid, 
                    Long receiver_nid, 
                    Long annies,
                    String dismabig, 
                    Long sys_ref_txid) {
		// If account already removed from node, return null
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct = Account.getAccount(receiver_nid);
		if(acct == null)
		return null;
		
		acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
		
		if(ANNE.getBlockchainProcessor().isLive())
		npab.numinerLog("(doNumineWinner_partialBig) " + receiver_nid.toString() + " annies " + annies.toString());
		// A String dismabig is concatenated as is, so "7" and a Long 7 in doNumineWinner produce
		// the same seed.
		Long txid_emulated = Conversions.getSeededLongFromString(dismabig + annies.toString() + receiver_nid.toString() + height);
		DBHelperInternal.insertNodeRelonWithRefAndAnnies(
		height,
		sys_ref_txid,
		txid_emulated,
		from_nid, 
		(byte) 17,
		Consts.NID_NUMINER_PARTIAL_BIG_SHARE,
		(byte) 1,
		receiver_nid,
		null, 
		sys_ref_txid,
		annies);
		  return txid_emulated;
	}


	/**
	 * Partial mid-share payout with the same null-account return, seed layout and returned id as
	 * the big-share variant, recorded under NID_NUMINER_PARTIAL_MID_SHARE.
	 */
	public static Long doNumineWinner_partialMid(int height, 
                  Long from_nid, 
                  Long receiver_nid, 
                  Long annies,
                  String dismabig, 
                  Long sys_ref_txid) {
	// If account already removed from node, return null
	NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
	AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
	Account acct = Account.getAccount(receiver_nid);
	if(acct == null)
	return null;
	
	acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
	
	if(ANNE.getBlockchainProcessor().isLive())
	npab.numinerLog("(doNumineWinner_partialMid) " + receiver_nid.toString() + " annies " + annies.toString());
	Long txid_emulated = Conversions.getSeededLongFromString(dismabig + annies.toString() + receiver_nid.toString() + height);
	DBHelperInternal.insertNodeRelonWithRefAndAnnies(
	height,
	sys_ref_txid,
	txid_emulated,
	from_nid, 
	(byte) 17,
	Consts.NID_NUMINER_PARTIAL_MID_SHARE,
	(byte) 1,
	receiver_nid,
	null, 
	sys_ref_txid,
	annies);
	return txid_emulated;
	}


	/**
	 * Partial mini-share payout that mirrors the mid variant and records under
	 * NID_NUMINER_PARTIAL_MINI_SHARE.
	 */
	public static Long doNumineWinner_partialMini(int height, 
                    Long from_nid, 
                    Long receiver_nid, 
                    Long annies,
                    String dismabig, 
                    Long sys_ref_txid) {
		// If account already removed from node, return null
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct = Account.getAccount(receiver_nid);
		if(acct == null)
		return null;
		
		acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
		
		if(ANNE.getBlockchainProcessor().isLive())
		npab.numinerLog("(doNumineWinner_partialMini) " + receiver_nid.toString() + " annies " + annies.toString());
		Long txid_emulated = Conversions.getSeededLongFromString(dismabig + annies.toString() + receiver_nid.toString() + height);
		DBHelperInternal.insertNodeRelonWithRefAndAnnies(
		height,
		sys_ref_txid,
		txid_emulated,
		from_nid, 
		(byte) 17,
		Consts.NID_NUMINER_PARTIAL_MINI_SHARE,
		(byte) 1,
		receiver_nid,
		null, 
		sys_ref_txid,
		annies);
		return txid_emulated;
	}

	/**
	 * Consolation payout, taking a Long dismabig and recording under NID_NUMINER_CONSOLATION. It
	 * reuses npab for the account service instead of fetching the instance twice.
	 */
	public static Long doNumineWinner_consolation(int height, 
            Long from_nid, 
            Long receiver_nid, 
            Long annies,
            Long dismabig, 
            Long sys_ref_txid) {
		// If account already removed from node, return null
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		AccountService acctSrvc = npab.getAcccountService();
		Account acct = Account.getAccount(receiver_nid);
		if(acct == null)
			return null;

		acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);

		// Computed before the log line because the live log prints the emulated id along with the
		// amount.
		Long txid_emulated = Conversions.getSeededLongFromString(
				dismabig.toString() + annies.toString() + 
				receiver_nid.toString() + height);

		if(ANNE.getBlockchainProcessor().isLive())
			npab.numinerLog("(doNumineWinner_consolation) " + receiver_nid.toString() + " annies " + annies.toString() + " emu txid:" + txid_emulated);
		DBHelperInternal.insertNodeRelonWithRefAndAnnies(
				height,
				sys_ref_txid,
				txid_emulated,
				from_nid, 
				(byte) 17,
				Consts.NID_NUMINER_CONSOLATION,
				(byte) 1,
				receiver_nid,
				null, 
				sys_ref_txid,
				annies);
		return txid_emulated;
	}

	/**
	 * Moves annies from from_nid to receiver_nid and records a NID_ANNIES relon. This overload
	 * does not compare the amount against the sender's balance, unlike the overloads that take
	 * payment_reln_nid.
	 */
	public static void doToSideAndFromSide(Long from_nid, 
			                               Long receiver_nid, 
			                               Long annies,
			                               Long dismabig, 
			                               Long sys_ref_txid) {

		if(ANNE.getBlockchainProcessor().isLive())
			logger.info("(doToSideAndFromSide) " + receiver_nid.toString() + " annies " + annies.toString());
		AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct = Account.getAccount(receiver_nid);
		
		// The receiver is credited before the sender is debited, and both calls use the same
		// service instance.
		acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
		
		AccountService acctSrvc2 = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct2 = Account.getAccount(from_nid);
		
		// Negating annies unboxes it, so a null amount throws NullPointerException here at the
		// latest.
		acctSrvc2.addToBalanceAndUnconfirmedBalanceANNIES(acct2, -annies);
		
		Long txid_emulated = Conversions.getSeededLongFromString(dismabig.toString() + annies.toString() + receiver_nid.toString());
		DBHelperInternal.insertNodeRelonWithRefAndAnnies(
				sys_ref_txid,
	            txid_emulated, 
	            from_nid, 
	            (byte) 17,
	            Consts.NID_ANNIES,
	            (byte) 1,
	            receiver_nid,
	            null, 
	            sys_ref_txid,
	            annies);
	}
	
	/**
	 * Transfer recorded under the relation chosen by the caller in payment_reln_nid. It caps the
	 * amount at the sender's balance before moving it and returns the emulated id.
	 */
	public static long doToSideAndFromSide(Long from_nid, 
			                               Long receiver_nid, 
			                               Long annies,
			                               Long dismabig, 
			                               Long sys_ref_txid, 
			                               Long payment_reln_nid) {

		if(ANNE.getBlockchainProcessor().isLive())
			logger.info("(doToSideAndFromSide) " + receiver_nid.toString() + " annies " + annies.toString());
		AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct = Account.getAccount(receiver_nid);

		AccountService acctSrvc2 = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct2 = Account.getAccount(from_nid);

		// Make sure from side has enough $$$$ to payout
		// failure to check this could result in negative $$$ balances on some clients
		
		Long balanceANNIES = acct2.getBalanceANNIES();
		// Long.compareTo gives -1 only when the balance is smaller, so an equal balance pays in
		// full. Example: a balance of 300 against 500 requested logs three lines and then pays
		// 300.
		if(balanceANNIES.compareTo(annies) == -1)
		{
			NetworkParametersAnneBase.getInstance().AL1LogAndNS("*** EMERGENCY DOWNGRADE OF ANNIES!!! ***");
			NetworkParametersAnneBase.getInstance().AL1LogAndNS("*** acct " + from_nid + " balance " +  balanceANNIES + " cannot cover " + annies);
			NetworkParametersAnneBase.getInstance().AL1LogAndNS("*** sysreftxid:" + sys_ref_txid);

			// Reassigning annies makes the receiver credit, the sender debit, the seed and the
			// recorded amount all use the capped value. With balance 300, dismabig 7 and receiver
			// 42, the seed is "730042".
			annies = balanceANNIES;
		}

		// The balances change only after the cap, so the sender is never debited more than the
		// balance it had when it was read.
		acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);

		acctSrvc2.addToBalanceAndUnconfirmedBalanceANNIES(acct2, -annies);

		// Like the other side transfers, the seed leaves out height, so the same dismabig, amount
		// and receiver seed alike at any height.
		Long txid_emulated = Conversions.getSeededLongFromString(dismabig.toString() + annies.toString() + receiver_nid.toString());
		DBHelperInternal.insertNodeRelonWithRefAndAnnies(
				sys_ref_txid,
				txid_emulated, 
				from_nid, 
				(byte) 17,
				payment_reln_nid,                     
				(byte) 1,
				receiver_nid,
				null, 
				sys_ref_txid,
				annies);

		return txid_emulated;
	}
	
	
	
	/**
	 * Same as the previous overload but passes h to the insert overload that takes height. h does
	 * not enter the seed, and the capping rule is the same.
	 */
	public static long doToSideAndFromSide(int h, Long from_nid, 
            Long receiver_nid, 
            Long annies,
            Long dismabig, 
            Long sys_ref_txid, 
            Long payment_reln_nid) {

		if(ANNE.getBlockchainProcessor().isLive())
			logger.info("(doToSideAndFromSide) " + receiver_nid.toString() + " annies " + annies.toString());
		AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct = Account.getAccount(receiver_nid);

		AccountService acctSrvc2 = NetworkParametersAnneBase.getInstance().getAcccountService();
		Account acct2 = Account.getAccount(from_nid);

		// Make sure from side has enough $$$$ to payout
		// failure to check this could result in negative $$$ balances on some clients

		Long balanceANNIES = acct2.getBalanceANNIES();
		if(balanceANNIES.compareTo(annies) == -1)
		{
		  NetworkParametersAnneBase.getInstance().AL1LogAndNS("*** EMERGENCY DOWNGRADE OF ANNIES!!! ***");
		  NetworkParametersAnneBase.getInstance().AL1LogAndNS("*** acct " + from_nid + " balance " +  balanceANNIES + " cannot cover " + annies);
		  NetworkParametersAnneBase.getInstance().AL1LogAndNS("*** sysreftxid:" + sys_ref_txid);
		
		  annies = balanceANNIES;
		}
		
		acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
		
		acctSrvc2.addToBalanceAndUnconfirmedBalanceANNIES(acct2, -annies);

		// The seed is built from the capped amount, so a downgraded transfer gets a different id
		// from a fully paid one.
		Long txid_emulated = Conversions.getSeededLongFromString(dismabig.toString() + annies.toString() + receiver_nid.toString());
		DBHelperInternal.insertNodeRelonWithRefAndAnnies(
				h,
				sys_ref_txid,
				txid_emulated, 
				from_nid, 
				(byte) 17,
				payment_reln_nid,                     
				(byte) 1,
				receiver_nid,
				null, 
				sys_ref_txid,
				annies);

		return txid_emulated;
	}
	
	
	
	

	/**
	 * Credits only the receiver and records under payment_reln_nid, returning the emulated id.
	 * from_nid appears only in the record, and the sender's balance is neither checked nor
	 * debited.
	 */
	public static long doToSide(Long from_nid, 
		                        Long receiver_nid, 
		                        Long annies,
		                        Long dismabig, 
		                        Long sys_ref_txid,
		                        Long payment_reln_nid) {

	AccountService acctSrvc = NetworkParametersAnneBase.getInstance().getAcccountService();
	Account acct = Account.getAccount(receiver_nid);
	
	// The credit comes before the log and the insert, so a failure in either leaves the balance
	// already raised.
	acctSrvc.addToBalanceAndUnconfirmedBalanceANNIES(acct, annies);
	
	if(ANNE.getBlockchainProcessor().isLive())
		logger.info("(doToSide) " + receiver_nid.toString() + " annies " + annies.toString());
	// Same seed layout as the other side transfers, with no height, so the returned id depends
	// only on dismabig, amount and receiver.
	Long txid_emulated = Conversions.getSeededLongFromString(dismabig.toString() + annies.toString() + receiver_nid.toString());
	DBHelperInternal.insertNodeRelonWithRefAndAnnies(
			sys_ref_txid,
            txid_emulated,
            from_nid, 
            (byte) 17,
            payment_reln_nid,                     
            (byte) 1,
            receiver_nid,
            null, 
            sys_ref_txid,
            annies);
	return txid_emulated;
}



}
