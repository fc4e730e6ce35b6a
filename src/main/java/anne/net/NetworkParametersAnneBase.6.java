/*
 * Supplies the anne chain's network parameters on top of NetworkParametersBase. It classifies anne
 * transactions as ender, maker or fromception, names their types and registers the self relon and
 * child relon subtype handlers. The reward path pays the forger the solo reward plus fees, then
 * pays up to seven share miners named on the block, with a cut to a distinct submitting annode
 * taken from the share mining fund. After the share-mining fix height it also matches miner nid
 * digits against the block id and queues numes for winners, remembering them in miners_with_numes
 * across blocks.
 */
package anne.net;

import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.db.tables.Narr;
import anne.tx.attachment.ChildRelonAttachment;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.childrelons.ASDFChildTriggerTx;
import anne.tx.tx.childrelons.ASDFMakeYesNoRiskTx;
import anne.tx.tx.childrelons.ASDFTakeYesNoRiskTx;
import anne.tx.tx.childrelons.AddBoostiesTx;
import anne.tx.tx.childrelons.AnjucatorInviteTx;
import anne.tx.tx.childrelons.AnndleEditTx;
import anne.tx.tx.childrelons.ChildRelonTx;
import anne.tx.tx.childrelons.MakeGlobalLocationTx;
import anne.tx.tx.childrelons.MakeSubAnndleTx;
import anne.tx.tx.childrelons.MergeRequestTx;
import anne.tx.tx.childrelons.RevealPDNTx;
import anne.tx.tx.selfrelons.ASDFSelfTriggerTx;
import anne.tx.tx.selfrelons.AnjInviteRespTx;
import anne.tx.tx.selfrelons.AnnexNeuronTx;
import anne.tx.tx.selfrelons.AnorgVoteCallTx;
import anne.tx.tx.selfrelons.BountyClaimTx;
import anne.tx.tx.selfrelons.GhostCouponMakerTx;
import anne.tx.tx.selfrelons.GhostCouponOnboarderTx;
import anne.tx.tx.selfrelons.GhostMinerOnboarderTx;
import anne.tx.tx.selfrelons.MakeGlobalTx;
import anne.tx.tx.selfrelons.MakeKeylessNeuronTx;
import anne.tx.tx.selfrelons.PDNResponseTX;
import anne.tx.tx.selfrelons.SelfRelonTx;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.InternalPayment;
import anne.utils.NumeMakerQueue;
import anne.utils.THEFIXER;
import anne.utils.TheMother;

import brs.Account;
import brs.Attachment;
import brs.Transaction;
import brs.TransactionType;
import brs.db.sql.Db;
import brs.services.AccountService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkParametersAnneBase extends NetworkParametersBase {

	private final Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);
	
    /**
     * Account service used for every balance change in reward distribution; it is dereferenced
     * without a null check, so it must be assigned before getBlockRewardDistribution_GHOSTNET or
     * paySubmittingAnnode_GHOSTNET runs.
     */
    private AccountService accountsServiceCopy;

	/**
	 * Source of the reward multiplier and the base solo and share amounts; it starts null and is
	 * dereferenced in getBlockRewardDistribution_GHOSTNET, so it must be set first.
	 */
	private TheMother mother=null;
	/**
	 * Read only in paySubmittingAnnode_GHOSTNET, where isLive() gates the share-cut log line; it
	 * is null until assigned from outside.
	 */
	public BlockchainProcessorImpl BPI  = null;

	/**
	 * Pairs a winning miner nid with the annies it was paid for the block, carried through the
	 * nume tier lists into NumeMakerQueue.
	 */
	class winner_annies {
		long wnid;
		long annies;
		/**
		 * The Long arguments are unboxed into primitive fields, so a null argument throws
		 * NullPointerException.
		 */
		winner_annies(  Long winner_nid, Long annies_won) {
			this.wnid = winner_nid;
			this.annies = annies_won;
		}		
	}
	
	/**
	 * Miners already given, or found holding, a share mining nume. It lives as long as this
	 * object, grows across blocks and is consulted only while the share-mining fix is active, to
	 * keep those miners out of later nume draws.
	 */
	private ArrayList<Long> miners_with_numes = new ArrayList<Long>();

	
    
	/**
	 * Returns true for a generic child relon (subtype 0) whose reln is NID_FREEZE, and for subtype
	 * 18 of the AnnexNeuronTx type; every other pair gives false. T's attachment is read only in
	 * the child relon case.
	 */
	public Boolean isEnder(Transaction T, byte type, byte sub_type) {
					
		if (type == ChildRelonTx.ANNE_TYPE.getType() && sub_type == 0) {
			// The cast assumes child relon subtype 0 always carries a ChildRelonAttachment; any
			// other attachment would throw ClassCastException.
			ChildRelonAttachment cr =  (ChildRelonAttachment)T.getAttachment();
			
			if(cr.getReln()==Consts.NID_FREEZE.longValue()) {
				return true;
			}
		}
		else if (
		   type == AnnexNeuronTx.ANNE_TYPE.getType() && sub_type == 18)
		{
			return true;
		}
		return false;
	}
	/**
	 * Decides from the attachment's own transaction type, not TX.getType(). A self relon
	 * attachment answers true exactly when its reln passes Consts2.isRace, whatever the subtype,
	 * so isFromceptionTX is never reached for it. All other types fall through to isFromceptionTX
	 * with the transaction's type and subtype.
	 */
	public Boolean isMaker(Transaction TX) {
		
		Attachment attachment = TX.getAttachment();
		
		if(attachment.getTransactionType().getType()==SelfRelonTx.ANNE_TYPE.getType()) {
			SelfRelonAttachment selfRelon =  (SelfRelonAttachment)attachment;
			
			if(Consts2.isRace(selfRelon.getReln())==false) {
				return false;
			}			
			return true;
		}
		
		return isFromceptionTX(TX.getType().getType(), TX.getType().getSubtype(), TX);
	}
	/**
	 * True for self relon subtypes 1 and 3, for self relon subtype 0 whose reln passes
	 * Consts2.isRace, and for child relon subtypes 3 and 7. Anything else is false, including
	 * other subtypes of these two types. TX is only read for self relon subtype 0.
	 */
	public Boolean isFromceptionTX(byte type, byte subtype, Transaction TX) {
		if(type==SelfRelonTx.ANNE_TYPE.getType()) {											
			if (subtype==3) {
				return true;
			} 						
			else if (subtype==1) {
				return true;
			}					
			if (subtype==0) {									
				Attachment attachment = TX.getAttachment();			
				SelfRelonAttachment selfRelon =  (SelfRelonAttachment)attachment;
				
				if(Consts2.isRace(selfRelon.getReln())) {
					return true;
				}
			}
		}
		else if(type==ChildRelonTx.ANNE_TYPE.getType()) {						
			
			if (subtype==3) {
				return true;
			} 									
			else if (subtype==7) {
				return true;
			}									
		}
		return false;
	}
	/**
	 * Display label for the four transaction types the chain uses; any other type byte gives
	 * "unknown".
	 */
	public String getTxTypeName(byte type) {
		if (type == TransactionType.TYPE_ANNE_SELF_RELON.getType()) {
			return "self relon";
		} else if (type ==TransactionType.TYPE_ANNE_CHILD_RELON.getType()) {
			return "child relon";
		} else if (type ==TransactionType.TYPE_PAYMENT.getType()) {
			return "payment";
		} else if (type ==TransactionType.TYPE_MESSAGING.getType()) {
			return "messaging";
		}
		
		return "unknown";
	}
	/**
	 * Labels are keyed on the same subtype numbers registered in adjustTransactionTypes, so a new
	 * subtype needs an entry in both places to get a name. Unlisted subtypes, and subtypes of
	 * unlisted types, fall through to "unknown"; self relon subtype 2, for example, has no entry.
	 */
	public String getTxSubTypeName(byte type, byte subtype) {
		
		if (type == TransactionType.TYPE_ANNE_SELF_RELON.getType()) {
			if(subtype==(byte)0) {
				return "self relon generic";
			}
			else if(subtype==(byte)1) {
				return "global neuron request";
			}
			else if(subtype==(byte)3) {
				return "keyless class request";
			}
			else if(subtype==(byte)4) {
				return "anjucator invite";
			}
			else if(subtype==(byte)5) {
				return "bounty claim";
			}
			else if(subtype==(byte)6) {
				return "vote call";
			}
			else if(subtype==(byte)9) {
				return "asdf trigger";
			}
			else if(subtype==(byte)16) {
				return "ghost coupon onboarder";
			}
			else if(subtype==(byte)15) {
				return "ghost miner onboarder";
			}
			else if(subtype==(byte)17) {
				return "ghsot coupon maker";
			}
			else if(subtype==(byte)18) {
				return "annex neuron";
			}
			
		} else if (type ==TransactionType.TYPE_ANNE_CHILD_RELON.getType()) {
			if(subtype==(byte)0) {
				return "child relon generic";
			}
			else if(subtype==(byte)3) {
				return "make global location";
			}
			else if(subtype==(byte)7) {
				return "boosties";
			}
			else if(subtype==(byte)18) {
				return "asdf make yes/no risk";
			}
			else if(subtype==(byte)19) {
				return "asdf take yes/no risk";
			}
			else if(subtype==(byte)8) {
				return "pdn response";
			}
			else if(subtype==(byte)9) {
				return "pdn reveal";
			}
			else if(subtype==(byte)10) {
				return "anjucator invite";
			}
			else if(subtype==(byte)12) {
				return "asdf trigger";
			}
			else if(subtype==(byte)13) {
				return "anndle edit";
			}
			else if(subtype==(byte)14) {
				return "subanndle";
			}
			else if(subtype==(byte)17) {
				return "merge request";
			}
		} else if (type ==TransactionType.TYPE_PAYMENT.getType()) {
			if(subtype==(byte)0) {
				return "ordinary payment";
			}
		} else if (type ==TransactionType.TYPE_MESSAGING.getType()) {
			if(subtype==(byte)0) {
				return "arbitrary message";
			}
		}

		return "unknown";
	}
	
	/**
	 * Pays the forger, then each share miner, then awards numes, with all amounts scaled by
	 * mother's multiplier. Example with multiplier 2 and base share 500: the share after the
	 * multiplier is 1000 and the annode cut floors 70.0 to 70. A miner with a distinct annode then
	 * gets 930 and the annode 70 from the share mining fund, while a miner without one gets 1000.
	 * The solo reward is multiplier times base solo, paid with the block's total fees to
	 * rewardAccount.
	 */
	@Override
	public void getBlockRewardDistribution_GHOSTNET(Account rewardAccount, int height, Block block) {
		long rewardFeesANNIES = block.getTotalFeeANNIES();
	    
	    int current_multiplier = mother.getMultiplier();
	    
	    int base_solo_reward_annies = mother.base_solo_reward_annies;
	    
	    long __final_solo_annies__ = current_multiplier * base_solo_reward_annies;
	       	    
	    int base_share_reward_annies = mother.base_share_reward_annies;
	    
	    int base_share_reward_annies_after_m = ( current_multiplier * base_share_reward_annies);
	    
	    // the submitting annode's cut is 7% of the share reward
	    int __final_ba_cut__ = (int)Math.floor(Math.floor((double)base_share_reward_annies_after_m * 0.07));
	    
	    long __final_share_less_ba__ = base_share_reward_annies_after_m - __final_ba_cut__; 
	    long __final_share_no_ba__ = base_share_reward_annies_after_m;

	    // The forger is paid solo reward plus fees before any share miner is paid.
	    InternalPayment.doBlockRewardAndFees_GHOSTNET(block.getHeight(), accountsServiceCopy, rewardAccount,__final_solo_annies__,rewardFeesANNIES);
	    	    
	    // The block's string id is the text searched for each miner's trailing nid digits in the
	    // nume draw below.
	    String blockidstr = block.getStringId();
	    
	    // Tier lists for nume winners, from a six-digit match down to a three-digit match; each
	    // miner lands in at most one.
	    ArrayList<winner_annies> full_winners = new ArrayList<winner_annies>();
	    ArrayList<winner_annies> partial_bigs = new ArrayList<winner_annies>();
	    ArrayList<winner_annies> partial_mids = new ArrayList<winner_annies>();
	    ArrayList<winner_annies> partial_minis = new ArrayList<winner_annies>();
	    
	    // Filled only when the fix is active, so before the fix height no miner reaches the nume
	    // draw and no numes are made.
	    ArrayList<Long> miner_nids = new ArrayList<Long>();
	    // Records what each miner was paid so the nume stage can pass that amount to
	    // NumeMakerQueue; a miner named in two slots keeps the later amount.
	    HashMap<Long, Long> annies_won_map = new HashMap<Long, Long>();
	    	    
	    Boolean bSM_FIX = THEFIXER.isFix(height, THEFIXER.SHARE_MINING_NUMES);
	    
	    // Walks share miner slots 1 to 7 in order and stops at the first empty slot, so a miner in
	    // slot 3 is ignored if slot 2 is null.
	    for(int i=1;i<=7;i++) {
	    	Long smi = null;
	    	Long smi_ba = null;
	    	
	    	if(i==1) {
	    		smi = block.sm1nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm1_ba_nid;
	    	}
	    	else if(i==2) {
	    		smi = block.sm2nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm2_ba_nid;
	    	}
	    	else if(i==3) {
	    		smi = block.sm3nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm3_ba_nid;
	    	}
	    	else if(i==4) {
	    		smi = block.sm4nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm4_ba_nid;
	    	}
	    	else if(i==5) {
	    		smi = block.sm5nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm5_ba_nid;
	    	}
	    	else if(i==6) {
	    		smi = block.sm6nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm6_ba_nid;
	    	}
	    	else if(i==7) {
	    		smi = block.sm7nid;
	    		if(smi==null) {
	    			break;
	    		}
	    		smi_ba=block.sm7_ba_nid;
	    	}
	    	    	
	    	Long annies_won = 0L;
	    	
	    	if(smi!=null) {
	    		
	    		Account smacct = accountsServiceCopy.getOrAddAccount(smi);

	    		// The annode cut is split off only when an annode nid is present and differs from
	    		// the miner; a miner that submitted through itself gets the whole share.
	    		if (smi_ba != null && smi_ba.equals(smi)==false ) {
		    		// pay the miner
		    		// pay the annode
		    		annies_won =  (long)__final_share_less_ba__;
		    		annies_won_map.put(smi, annies_won);
		    		
		    		// nidOnThisAnnode selects which of the two share reward payment calls is used;
		    		// the amount passed is the same either way.
		    		if(nidOnThisAnnode(smi)) {
				    	InternalPayment.doBlockShareReward2_GHOSTNET(height,i, accountsServiceCopy, smacct, smi_ba, annies_won);
		    		}
		    		else {
				    	InternalPayment.doBlockShareReward_GHOSTNET(height,i, accountsServiceCopy, smacct, smi_ba, annies_won);
		    		}
		    		
		    		// send annode the base annode amount
		    		paySubmittingAnnode_GHOSTNET(smi_ba,(long) __final_ba_cut__);
		    	}
		    	
		    	else {
		    		annies_won =  (long)__final_share_no_ba__;
		    		annies_won_map.put(smi, annies_won);

		    		if(nidOnThisAnnode(smi)) {
				    	InternalPayment.doBlockShareReward2_GHOSTNET(height,i, accountsServiceCopy, smacct, null, annies_won);
		    		}
		    		else {
				    	InternalPayment.doBlockShareReward_GHOSTNET(height,i, accountsServiceCopy, smacct, null, annies_won);
		    		}
		    	}
		    	
			    // Miners already in miners_with_numes from earlier blocks are kept out of this
			    // block's draw.
			    if(bSM_FIX) {			    	
			    	if(miners_with_numes.contains(smi)==false)
			    		miner_nids.add(smi);
			    }
	    	}
	    }
	    
	    Set<Long> prev_winner_results = null;
	    
	    // The query returns each FROM_NID once, because of groupBy. It draws from rows with the
	    // fixed BE and RELN values whose TO_A is one of this block's miners and whose FROM_NID
	    // also has a row with the second RELN value.
	    if(bSM_FIX) {
	    	// miners that already hold a share mining nume
	    	prev_winner_results = Db.useDSLContext(ctx -> {

	    	    Narr b1 = Narr.NARR.as("b1");
	    	    Narr b2 = Narr.NARR.as("b2");
	
	    	    return ctx.select(b1.FROM_NID)
	    	         .from(b1)
	    	         .where(b1.BE.eq(Long.valueOf(7777777777000000023L)))
	    	         .and(b1.RELN.eq(Long.valueOf(7777573229173770374L)))
	    	         .and(b1.TO_A.in(miner_nids))
	    	         .andExists(ctx.selectOne()
	    	                       .from(b2)
	    	                       .where(b2.FROM_NID.eq(b1.FROM_NID))
	    	                       .and(b2.RELN.eq(Long.valueOf(7777777777000000180L))))
	    	         .groupBy(b1.FROM_NID)
	    	         .fetchSet(b1.FROM_NID);
	    	});	    	
	    }
	    
	    for(Long smi : miner_nids) {
	    	
	    	if(smi==null) {
	    		logger.warn("null in smi:result loop, SHOULD NEVER SEE THIS!!!");
	    		continue;
	    	}

	    	
	    	// A miner found in the query result gets no nume now and is remembered so later blocks
	    	// drop it at the earlier filter.
	    	if(bSM_FIX && prev_winner_results!=null) {
	    		
	    		if( prev_winner_results.contains(smi) ) {
	    			miners_with_numes.add(smi);
	    			continue;
	    		}
	    	}
	    	
	    	// The tickets are the last six, five, four and three digits of the miner's unsigned
	    	// decimal nid, each searched for anywhere in the block id string.
	    	String sm_nidlongstr = Conversions.getUnsignedString(smi);
	    			    	
	       	Long annies_won2 = annies_won_map.get(smi);
	       	
	    	String ticket6 = sm_nidlongstr.substring(sm_nidlongstr.length()-6);
	    	int m6index = blockidstr.indexOf(ticket6);

	    	String ticket5 = sm_nidlongstr.substring(sm_nidlongstr.length()-5);
	    	int m5index = blockidstr.indexOf(ticket5);
	    	
	    	String ticket4 = sm_nidlongstr.substring(sm_nidlongstr.length()-4);
	    	int m4index = blockidstr.indexOf(ticket4);

	    	String ticket3 = sm_nidlongstr.substring(sm_nidlongstr.length()-3);
	    	int m3index = blockidstr.indexOf(ticket3);
	    			    	
	    	// A six-digit match implies a five-digit match, so this test admits every miner with
	    	// at least a three-digit match. The chain below then files it under its longest match.
	    	// Example: a nid ending 123456, with a block id containing 3456 but not 23456, goes to
	    	// partial_mids.
	    	if ( (m5index!=-1) | (m5index!=-1) | (m4index!=-1) | (m3index!=-1) ) {
		    	if(m6index>-1 ) {
		    		System.out.println("WE HAVE A MINING NUME WINNER!!");
		    		full_winners.add(new winner_annies(smi,annies_won2));		    		
		    	}
		    	else if(m5index>-1 ) {
		    		System.out.println("WE HAVE A MINING NUME WINNER!!");
		    		partial_bigs.add(new winner_annies(smi,annies_won2));
		    		
		    	}
		    	else if(m4index>-1 ) {
		    		System.out.println("WE HAVE A MINING NUME WINNER!!");
		    		partial_mids.add(new winner_annies(smi,annies_won2));
		    		
		    	}	    	
				else if(m3index>-1 ) {
					System.out.println("WE HAVE A MINING NUME WINNER!!");
					partial_minis.add(new winner_annies(smi,annies_won2));
				}
		    	// Under the fix, every matching miner is remembered and excluded from future
		    	// draws, whatever its tier.
		    	if(bSM_FIX)
		    		miners_with_numes.add(smi);
	    	}

	    }

	    // Logging goes through the instance returned by getInstance(), which need not be this
	    // object.
	    NetworkParametersAnneBase npab = (NetworkParametersAnneBase)NetworkParametersAnneBase.getInstance();

	    // Tiers are processed full, big, mid, mini; within a tier the 1-based counter and the tier
	    // size are passed to each NumeMakerQueue.
	    if(full_winners.size()>0) {
	    	int fwins = full_winners.size();
	    	
	    	npab.numinerLog("(NEWMINE) full winners:"+fwins);
	    	  	    	
	    	int full_cnt=0;
	    	
	    	for (winner_annies winner : full_winners) {
	    		
	    		full_cnt++;
	    		
		    	// Seeded from the winner nid and height, so the same miner at the same height
		    	// always yields the same id.
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) FULL:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);
	    		
	    		String ticket6 = winner_nid_ticket.substring(winner_nid_ticket.length()-6);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
	        			blockidstr, winner.wnid, "FULL Nume", Consts.NID_NUMINER_FULL_WINNER, ticket6, full_cnt,full_winners.size(),height,winner.annies);

	        	// Each nume is made in its own Db.useDSLContext call, one per winner.
	        	Db.useDSLContext(ctx -> {
	            	nq.makeNidBasedNume(ctx);           	
	            });
	    	}	    	
	    }
    	
	    if(partial_bigs.size()>0) {
	    	int bigwins = partial_bigs.size();
	    	
	    	npab.numinerLog("(NEWMINE) big winners:"+bigwins);
	    	  	    	
	    	int big_cnt=0;
	    	
	    	for (winner_annies winner : partial_bigs) {
	        		    		
	    		big_cnt++;
	    		
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) BIG:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);
	    		
	    		String ticket5 = winner_nid_ticket.substring(winner_nid_ticket.length()-5);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
	        			blockidstr, winner.wnid, "Big Nume", Consts.NID_NUMINER_PARTIAL_BIG_SHARE, ticket5, big_cnt,partial_bigs.size(),height,winner.annies);

	        	Db.useDSLContext(ctx -> {
	        		nq.makeNidBasedNume(ctx);
	        	});
	    	}	    	
	    }
	    
	    if(partial_mids.size()>0) {

	    	int midwins = partial_mids.size();
	    	
	    	npab.numinerLog("(NEWMINE) mids winners:"+midwins);
	    	  	    	
	    	int mid_cnt=0;
	    	
	    	for (winner_annies winner : partial_mids) {
	        	
	    		mid_cnt++;
	    		
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) MID:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);
	    		
	    		String ticket4 = winner_nid_ticket.substring(winner_nid_ticket.length()-4);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
	        			blockidstr, winner.wnid, "MID Nume", Consts.NID_NUMINER_PARTIAL_MID_SHARE, ticket4, mid_cnt,partial_mids.size(),height,winner.annies);
	        	Db.useDSLContext(ctx -> {
	            	nq.makeNidBasedNume(ctx);            	
	            });
	    	}
	    }
	    
	    if(partial_minis.size()>0) {
	    	int miniswins = partial_minis.size();
	    	
	    	npab.numinerLog("(NEWMINE) minis winners:"+miniswins);
	    	  	    	
	    	int mini_cnt=0;
	    	
	    	for (winner_annies winner : partial_minis) {	    		
	    		
	    		mini_cnt++;
	        	
	    		
		    	Long fake_original_txid_must_be_unique = Conversions.getSeededLongFromString(winner.wnid+"_hack_"+height);
		    		    	
		    	String winner_nid_ticket = Conversions.getUnsignedString(winner.wnid);
	    		
	    		npab.numinerLog("(NEWMINE) MINI:: block id "+blockidstr+" winning nid:"+winner_nid_ticket);	    		
	    		
	    		String ticket3 = winner_nid_ticket.substring(winner_nid_ticket.length()-3);
	        	NumeMakerQueue nq = new NumeMakerQueue(fake_original_txid_must_be_unique, 
		        		blockidstr, winner.wnid, "MINI Nume", Consts.NID_NUMINER_PARTIAL_MINI_SHARE, ticket3, mini_cnt,partial_minis.size(),height,winner.annies);
	        	 
		    	
				Db.useDSLContext(ctx -> {
					nq.makeNidBasedNume(ctx);
				});
	    	}
	    }

	}
	/**
	 * Moves annies from the share mining fund to the submitting annode's account. If the fund
	 * balance is below the amount, nothing is paid at all. Otherwise the annode is credited first
	 * and the fund debited by the same amount, both on confirmed and unconfirmed balance.
	 */
	public void paySubmittingAnnode_GHOSTNET(Long annode_nid, Long annies) {
		
		Account shareMiningFund = Account.getAccount(Consts2.NID_SHARE_MINING_FUND);
		
		if(shareMiningFund.getBalanceANNIES()<annies) {
			System.out.println("NO annies in fund to pay BA.  Pump Share mining fund.");
			return;
		}

		Account distAccount = accountsServiceCopy.getOrAddAccount(annode_nid);
		
		if(distAccount != null ) {
			
			// Without braces this if governs only the nested if, so the log line needs both
			// isLive() and showSMPrints() to be true, while the balance moves below run in every
			// case.
			if(BPI.isLive())

			if (NetworkParametersAnneBase.getInstance().showSMPrints()==true) {
				logger.info("(SA cut) "+annode_nid+" annies "+annies.toString());
			}
			accountsServiceCopy.addToBalanceAndUnconfirmedBalanceANNIES(distAccount, annies);					
			
			accountsServiceCopy.addToBalanceAndUnconfirmedBalanceANNIES(shareMiningFund, -annies);			
		}
	}
	

    /**
     * Calls super first, then replaces whatever the base put under the self relon and child relon
     * types with fresh subtype maps, so any base entries for those two types are dropped. The
     * subtype numbers here must agree with getTxSubTypeName, isFromceptionTX and isEnder.
     */
    @Override
    public void adjustTransactionTypes(Map<TransactionType.Type, Map<Byte, TransactionType>> map) {
    	
    	super.adjustTransactionTypes(map);

    	Map<Byte, TransactionType> selfRelonTxSubtypes = new HashMap<>();

        // Subtypes missing from this map, such as 2, 7 and 8, have no registered handler for self
        // relon.
        selfRelonTxSubtypes.put((byte)0, SelfRelonTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)1, MakeGlobalTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)3, MakeKeylessNeuronTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)4, AnjInviteRespTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)5, BountyClaimTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)6, AnorgVoteCallTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)9, ASDFSelfTriggerTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)15, GhostMinerOnboarderTx.INSTANCE);        
        selfRelonTxSubtypes.put((byte)16, GhostCouponOnboarderTx.INSTANCE);
        selfRelonTxSubtypes.put((byte)17, GhostCouponMakerTx.INSTANCE);        
        selfRelonTxSubtypes.put((byte)18, AnnexNeuronTx.INSTANCE);
        
        map.put(SelfRelonTx.ANNE_TYPE, selfRelonTxSubtypes);
        
    	
        // Child relon registers subtypes 0, 3, 7 to 10, 12 to 14 and 17 to 19; any other child
        // relon subtype has no handler.
        Map<Byte, TransactionType> childRelonTxSubtypes = new HashMap<>();

        childRelonTxSubtypes.put((byte)0, ChildRelonTx.INSTANCE);
        childRelonTxSubtypes.put((byte)3, MakeGlobalLocationTx.INSTANCE);
        childRelonTxSubtypes.put((byte)7, AddBoostiesTx.INSTANCE);
        childRelonTxSubtypes.put((byte)8, PDNResponseTX.INSTANCE);
        childRelonTxSubtypes.put((byte)9, RevealPDNTx.INSTANCE);
        childRelonTxSubtypes.put((byte)10, AnjucatorInviteTx.INSTANCE);
        childRelonTxSubtypes.put((byte)12, ASDFChildTriggerTx.INSTANCE);
        childRelonTxSubtypes.put((byte)13, AnndleEditTx.INSTANCE);
        childRelonTxSubtypes.put((byte)14, MakeSubAnndleTx.INSTANCE);        
        childRelonTxSubtypes.put((byte)17, MergeRequestTx.INSTANCE);
        childRelonTxSubtypes.put((byte)18, ASDFMakeYesNoRiskTx.INSTANCE);          
        childRelonTxSubtypes.put((byte)19, ASDFTakeYesNoRiskTx.INSTANCE);
        
        map.put(ChildRelonTx.ANNE_TYPE, childRelonTxSubtypes);
        
    }

}
