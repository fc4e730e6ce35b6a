/*
 * Validates and applies self-relon transactions that ask for a new global neuron. The reln value
 * picks the kind: integer, anorg, bounty, action event, person, company, image, anndle, action or
 * date. validateAttachment checks the attachment's shape, the sender, the fee and the balance.
 * Each kind's branch then checks for duplicates, stages the neuron, records its emulated nid with
 * setNewNid and writes the maker relon to the database. During revalidation, an FC_REVALIDATE
 * record taken from fc decides whether the neuron and the account stage are redone, and which
 * height the maker relon carries. applyAttachment runs at mining height: it applies the stage,
 * stamps heights and then moves the attached funds through SteelYard.
 */
package anne.tx.tx.selfrelons;

import anne.ANNE;
import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.Neuron;
import anne.neurons.NeuronAction;
import anne.neurons.NeuronActionEvent;
import anne.neurons.NeuronAnndle;
import anne.neurons.NeuronAnorg;
import anne.neurons.NeuronBounty;
import anne.neurons.NeuronCorporation;
import anne.neurons.NeuronDate;
import anne.neurons.NeuronImg;
import anne.neurons.NeuronPerson;
import anne.neurons.NumberInteger;
import anne.tx.attachment.SelfRelonAttachment;
import anne.utils.ANNEIDHelper;
import anne.utils.ANNELearnings;
import anne.utils.ANNEValidation;
import anne.utils.AnndleHelper;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.FC_REVALIDATE;
import anne.utils.NeuronHelper;
import anne.utils.SteelYard;
import anne.utils.TheMother;
import anne.utils.exceptions.AnneException;

import brs.Account;
import brs.Attachment;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionType;
import brs.db.sql.Db;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction type for global neuron creation. Its subtype-specific logic lives in the two
 * validation entry points, the shared validateAttachment and applyAttachment.
 */
public class MakeGlobalTx extends SelfRelonTx {

    /**
     * Singleton handed to both attachment parsers, so every parsed SelfRelonAttachment is bound to
     * this type.
     */
    public final static TransactionType INSTANCE = new MakeGlobalTx();
    /**
     * Returned by getSubtype; together with the parent type it identifies these transactions.
     */
    public static final byte GLOBALNEURON_TX_SUBTYPE = 1;

    private static final Logger logger = LoggerFactory.getLogger(MakeGlobalTx.class);

    @Override
    public byte getSubtype()
    {
        return GLOBALNEURON_TX_SUBTYPE;
    }

    @Override
    public String getDescription()
    {
        return "Global Neuron";
    }

    /**
     * Runs the full validation and then reports the nid that a creation branch passed to
     * setNewNid. Any validation failure propagates as an exception before the return.
     */
    @Override
    public Long validateAttachmentReturnNid(Transaction transaction) throws LegacyException.ValidationException {
        
        validateAttachment(transaction);
        
        return getNewNid();
        
    }
    
    @Override
    public Collection<NarrRecord> validateAttachmentChase(Transaction transaction) throws LegacyException.ValidationException {
        
        // Set before validating so every branch hands the flag to its neuron through setDoingChase
        // and copies the neuron's outs with setOuts. The flag is reset afterwards.
        passthruOuts = null;
        bDOINGCHASE = true;
        
        try {
            validateAttachment(transaction);
        } finally {
            bDOINGCHASE = false;
        }
        
        // Returns the superclass's passthruOuts after the validation run.
        return passthruOuts;
        
    }
    
    /**
     * Validates a global neuron creation request and stages the new neuron.
     * Transactions that are already stored are skipped unless they are being revalidated.
     * @param transaction
     * @throws LegacyException.ValidationException
     */
    @Override
    public void validateAttachment(Transaction transaction) throws LegacyException.ValidationException
    {
         
        // The cast assumes the attachment was produced by this type's parsers; any other
        // attachment class raises ClassCastException here.
        SelfRelonAttachment relon = (SelfRelonAttachment)transaction.getAttachment();

    	//maximum 'to' length is 255 bytes
        if (Convert.toBytes(relon.getTo()).length > 255) {
            throw new AnneException.MalformedRelon("Maximum 'to' length is 255 bytes");
        }

        // Only relon type 7 is accepted for creation requests, as the exception message states;
        // every other type is rejected before any database work.
        if (relon.getType()!=7) {
            throw new AnneException.WrongRelonDimension("neuron creation requests must be in the TYPE_SYS_MSG dimension!");
        }
        
        // Stays null for an ordinary validation. It becomes non-null only when fc reports this
        // txid as a revalidation, and every later branch keys off that difference. Because fcr is
        // assigned only inside the fc != null block, fcr is always null whenever fc is null.
        FC_REVALIDATE fcr = null;
        
        // Unsigned transactions skip the whole body: no sender, fee or creation checks run and
        // nothing is staged.
        if (transaction.getSignature() != null) {
        
        	long txid = transaction.getId();
        	
        	if (fc != null) {
        		
        		// Asks fc whether this txid is a pending revalidation. A null answer means the
        		// transaction is handled as an ordinary one.
        		fcr = fc.isRevalidateHack(txid);
        		
            	if (fcr==null) {
	            	//simple quick way to know if this is a revalidate
	    			if (DBHelper.txidExists(txid)) { 
	    				return; 
	    			}
            	} else {
            		//so this tx is a legit fcr revalidate
            		if (fcr.isRevalidated()) {
            			return;
            		}
            		//set revalidated so it isn't done twice
            		fcr.setRevalidated();
            	}
        		
        	} else {
        		
	            //simple quick way to know if this is a revalidate
    			if (DBHelper.txidExists(txid)) { 
    				return; 
    			}
    			
        	}
    		
        	// A sender nid of 0 is refused as redlisted before the account lookup.
        	long senderNid = TheMother.getSender(transaction);
        
	        if (senderNid == 0) {
	        	throw new AnneException.REDLIST("redisted nid " + Conversions.getUnsignedString(senderNid));
            }
	        // The sender must have an account; a missing one raises UnknownNeuron rather than a
	        // balance error.
	        Account senderAccount = Account.getAccount(senderNid);
	        if (senderAccount == null) {
	            throw new AnneException.UnknownNeuron("sender " + senderNid + " is an unknown neuron");
	        }
	        
	        long have_funds = senderAccount.getBalanceANNIES();          // amount currently held
	        long amountANNIES = transaction.getAmountANNIES();           // amount sent with the tx
	        long mining_fee_paid = transaction.getFeeANNIES();           // mining fee paid by the sender
	       
	        byte to_type = relon.getToType();
	       
	        // feeAndBalance returns its failure instead of throwing it, with null meaning the
	        // balance covers the amount and fee for the global neuron price and the to_type. The
	        // caller must throw it.
	        AnneException invalid = ANNEValidation.feeAndBalance(have_funds, amountANNIES, mining_fee_paid, Consts.ANNIES_GLOBALNEURON, to_type);
	       
	        if (invalid != null) { throw invalid; }
	       
			// extra_annies is the part of the amount above the global neuron price. For example,
			// an amount of price + 500 leaves 500. Only the anndle branch reads it, to check the
			// anndle's own price. The constant is taken through intValue before the subtraction.
			long extra_annies = amountANNIES - Consts.ANNIES_GLOBALNEURON.intValue();        
        
	        byte type = relon.getType();
	        long reln = relon.getReln();
	        String to = relon.getTo();
	        
	        // Same return-not-throw pattern: a non-null result means type, reln, to_type and to do
	        // not conform, and it is thrown unchanged.
	        AnneException malformed = ANNEValidation.validateRelonConformity(type, reln, to_type, to);
	        
	        if (malformed != null) { throw malformed; }
	        
	        // Dispatch on reln, one branch per neuron kind. A reln matching none of the constants
	        // ends at the RESERVED_RELN throw at the bottom.
	        if (Consts.NID_MAKE_INTEGER.equals(reln)) {

	        	//to is the human readable
	        	final String number_string = to;
	        	Long existing_nid;
	        	
	        	//lookup the int like normal and put it in the db if it is there
            	if (fcr==null || !fcr.redoNeuron()) {
            		existing_nid = Db.useDSLContext(ctx -> DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, number_string, Consts.NID_INTEGER, Consts.NID_ANNE));
            	} else {
            		existing_nid = null;
            	}

            	// The empty branch lets a revalidation that keeps its neuron fall through. With
            	// redoNeuron false, the staging block below does nothing, and only the nid, maker
            	// relon and account steps run.
            	if (fcr!=null && !fcr.redoNeuron() && existing_nid!=null) {
            		//revalidation of a neuron that already exists, nothing to skip here
            	} else if (existing_nid != null) {
	                // A duplicate integer is accepted, not rejected. The transaction adopts the
	                // existing nid, and its maker relon points at that neuron.
	                NetworkParametersAnneBase.getInstance().scatLog("wasted new creation int (" + number_string + ") " + existing_nid + " dupe skipped.  Accepted TX.");
	                setNewNid(existing_nid);
            		// The maker relon is written unless a revalidation record says it already
            		// exists.
            		if (fcr==null || !fcr.bMAKER_RELON_EXISTS) {
            			// An ordinary validation stamps the next block height, for example 1001
            			// when the chain is at 1000. A revalidation reuses the height stored in
            			// its record.
            			int existing_height = ANNE.getHeight() + 1;
						if (fcr!=null) {
							existing_height = fcr.getHeight();
						}
						DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, existing_nid, existing_height);
            		}
            		return;
	            }            			      	
	        	
            	//make a new int neuron
                NumberInteger numb = new NumberInteger(number_string, senderNid, number_string, (byte) 4, transaction.getId());
                // Passes the chase flag to the neuron so it can prepare outs for setOuts below.
                numb.setDoingChase(bDOINGCHASE);
                
                try {
                	
                	// Three cases. An ordinary validation runs the full stage. A revalidation with
                	// redoNeuron uses the account-bypass stage. A revalidation without redoNeuron
                	// stages nothing.
                	if (fc==null || fcr==null) {
	                	Neuron.NEWNEURONSTATUS nns = numb.validateTxStage(txid, transaction.getSenderId());
	                	// EXISTING_THROW returns quietly, so neither setNewNid nor the maker relon
	                	// insert runs for this transaction.
	                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                		//already handled
	                		return;
	                	}
                	} else if (fcr.redoNeuron()) {
                		
                		// Revalidation stage that takes its data from the FC_REVALIDATE record and
                		// bypasses the account step, which is decided separately by redoAcct
                		// below.
                		numb.validateTxStage_ACCT_BIPASS(fcr, txid);
                		
                	} //else it is already there no stage at all
                	
	                // Outs are copied only on the chase path; a plain validation leaves
	                // passthruOuts untouched.
	                if (bDOINGCHASE) { setOuts(numb.getOuts()); }
                    // The emulated nid is what validateAttachmentReturnNid later reports and what
                    // the maker relon links to.
                    setNewNid(numb.getNidEmulated());
                    
	                // An ordinary validation uses the insert without an explicit height. A
	                // revalidation passes its recorded height, and skips the insert when the maker
	                // relon already exists.
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, numb.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, numb.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                // The stage is applied during validation only for a revalidation whose record
	                // asks for the account to be redone. Ordinary transactions are applied at
	                // mining by applyAttachment.
	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
			    			numb.applyTxStage();
				    	} //else acct is already set
	                }
	                
	                logger.trace("made global NUMBER neuron " + number_string + " " + Convert.toUnsignedLong(transaction.getId()));
	                
                } catch (LegacyException e) {
                    e.printStackTrace();
                    throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new number via txid " + txid);
                }


            //==================================================================================================================================================
            } else if (Consts.NID_MAKE_ANORG.equals(reln)) {

            	// Anorg creation: the same flow as integers, but a duplicate is refused rather
            	// than adopted.
            	logger.trace("make anorg neuron");
            	// Anorg text comes from getToS, not from the 'to' field used for integers.
            	String to_s = relon.getToS();
            	Long existing_nid;
	        	
            	//look up an existing anorg neuron with this text
            	if (fcr==null || !fcr.redoNeuron()) {
            		// Looks for an anorg with the same text under NID_ANORG owned by NID_ANNE. A
            		// redo revalidation skips the lookup.
            		existing_nid = Db.useDSLContext(ctx -> DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, relon.getToS(), Consts.NID_ANORG, Consts.NID_ANNE));
            	} else {
            		existing_nid = null;
            	}

            	if (fcr!=null && !fcr.redoNeuron() && existing_nid!=null) {
            		//revalidation of a neuron that already exists, not a dupe
            	} else if (existing_nid!=null) {
	                NetworkParametersAnneBase.getInstance().scatLog("wasted new creation anorg (" + to_s + "), dupe " + existing_nid + " skipped.  Accepted TX.");
                    // Unlike integers, actions and dates, an existing anorg of the same text
                    // rejects the transaction after logging the wasted creation.
                    throw new AnneException.DupeNeuronInANNEWV("We already have this anorg (" + to_s + ") neuron");
	            }        
            	
            	// The text serves as both name and third constructor argument.
            	NeuronAnorg annorg = new NeuronAnorg(to_s, senderNid, to_s, (byte) 7, transaction.getId());
                annorg.setDoingChase(bDOINGCHASE);
                
                try {
                	
                	if (fc==null || fcr==null) {
	                	Neuron.NEWNEURONSTATUS nns = annorg.validateTxStage(txid, transaction.getSenderId());
	                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                		//already handled
	                		return;
	                	}
                	} else if (fcr.redoNeuron()) {
                		// Unlike the integer branch, the bypass stage's status is checked here,
                		// and EXISTING_THROW returns before any nid or relon is recorded.
                		Neuron.NEWNEURONSTATUS nns = annorg.validateTxStage_ACCT_BIPASS(fcr, txid);
                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
                			return;
                		}
                	}
                	
	                if (bDOINGCHASE) { setOuts(annorg.getOuts()); }
                    setNewNid(annorg.getNidEmulated());
                    
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, annorg.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, annorg.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
				                annorg.applyTxStage();
				    	} //else acct is already set
	                }
                    
                } catch (LegacyException e) {
                    e.printStackTrace();
                    throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new anorg via txid " + txid);
                }

                
                
            //==================================================================================================================================================
            } else if (Consts.NID_MAKE_BOUNTY.equals(reln)) {

                // Bounty creation is gated by a switch held by TheMother; while it is off, every
                // bounty request fails.
                if (!NetworkParametersAnneBase.getInstance().getTheMother().isBOUNTYactive()) {
                    throw new AnneException.THEMOTHER("Bounties has been deactivated");
                }

                logger.trace("make bounty neuron");
                String name_string = relon.getToS();
                // Bounties have no duplicate lookup, so two bounties with the same name are both
                // created. NID_BOUNTY is passed where other kinds pass their text.
                NeuronBounty bountyNeu = new NeuronBounty(name_string, senderNid, Consts.NID_BOUNTY, (byte) 7, transaction.getId());
                bountyNeu.setDoingChase(bDOINGCHASE);
                
                try {
                    
                	// Same three-case staging as above: full stage, bypass stage on redo, or
                	// nothing for a revalidation that keeps its neuron.
                	if (fc==null || fcr==null) {
	                	Neuron.NEWNEURONSTATUS nns = bountyNeu.validateTxStage(txid, transaction.getSenderId());
	                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                		//already handled
	                		return;
	                	}
                	} else if (fcr.redoNeuron()) {
                		Neuron.NEWNEURONSTATUS nns = bountyNeu.validateTxStage_ACCT_BIPASS(fcr, txid);
                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
                			return;
                		}
                	}
                	
                	if (bDOINGCHASE) { setOuts(bountyNeu.getOuts()); }
                    setNewNid(bountyNeu.getNidEmulated());
                    
	                // Maker relon insert follows the same ordinary-versus-revalidation rule as the
	                // other kinds.
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, bountyNeu.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, bountyNeu.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
			    			bountyNeu.applyTxStage();
				    	} //else acct is already set
	                }
                    
                } catch (LegacyException e) {
                    e.printStackTrace();
                    throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new bounty via txid " + txid);
                }

                
            //==================================================================================================================================================
	        } else if (Consts.NID_MAKE_ACTIONEVENT.equals(reln)) {
	
	        	logger.trace("make event neuron");
	        	// For action events, toA holds the nid of the action being instanced rather than a
	        	// text.
	        	Long action_nid = relon.getToA();
	        	
	        	// The referenced nid must be a child class of action per NeuronHelper.isAction;
	        	// otherwise the request is an ILLEGAL_ATTEMPT.
	        	if (!NeuronHelper.isAction(action_nid)) {
	        		throw new AnneException.ILLEGAL_ATTEMPT("NID_MAKE_ACTIONEVENT must reference an existing child class of action");
	        	}
	        	
	            // Action events get an empty name; the action nid identifies them.
	            NeuronActionEvent actionevent = new NeuronActionEvent("", senderNid, action_nid, (byte) 7, transaction.getId());
	            actionevent.setDoingChase(bDOINGCHASE);
	            
	            try {
	                
	            	if (fc==null || fcr==null) {
	                	Neuron.NEWNEURONSTATUS nns = actionevent.validateTxStage(txid, transaction.getSenderId());
	                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                		//already handled
	                		return;
	                	}
                	} else if (fcr.redoNeuron()) {
                		// This bypass overload also takes the sender id, unlike the integer and
                		// anorg calls.
                		Neuron.NEWNEURONSTATUS nns = actionevent.validateTxStage_ACCT_BIPASS(fcr, txid, transaction.getSenderId());
                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
                			return;
                		}
                	}
	            	
	            	if (bDOINGCHASE) { setOuts(actionevent.getOuts()); }
                    setNewNid(actionevent.getNidEmulated());
                    
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, actionevent.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, actionevent.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
			    			actionevent.applyTxStage();
				    	} //else acct is already set
	                }
	                    
	            } catch (LegacyException e) {
	                e.printStackTrace();
	                throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new action event via txid " + txid);
	            }
        
	        }
            //==================================================================================================================================================
	            else if (Consts.NID_MAKE_PERSON.equals(reln)) {

	
	        	logger.trace("make event neuron");
	        	// Persons are named by getToS and have no duplicate lookup, so identical names are
	        	// all created.
	        	String name_string = relon.getToS();
	        	
	            // Unlike anorgs and companies, null is passed as the third constructor argument.
	            NeuronPerson personNeu = new NeuronPerson(name_string, senderNid, null, (byte) 7, transaction.getId());

	            personNeu.setDoingChase(bDOINGCHASE);
	            
	            try {
	                
	            	// The outer guard admits exactly the two cases the inner if/else handles, so a
	            	// revalidation without redoNeuron skips staging entirely.
	            	if (fc==null || fcr==null || fcr.redoNeuron()) {
	            		
	            		if (fc==null || fcr==null) {
		                	Neuron.NEWNEURONSTATUS nns = personNeu.validateTxStage(txid, transaction.getSenderId());
		                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
		                		//already handled
		                		return;
		                	}
	                	} else if (fcr.redoNeuron()) {
	                		Neuron.NEWNEURONSTATUS nns = personNeu.validateTxStage_ACCT_BIPASS(fcr, txid, transaction.getSenderId());
	                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                			return;
	                		}
	                	}
	            		
	            	} //else its already in db and the database has been updated
	            	
	            	// Reached in all three cases, including when staging was skipped, so a
	            	// revalidation still records the nid and possibly the relon.
	            	if (bDOINGCHASE) { setOuts(personNeu.getOuts()); }
                    setNewNid(personNeu.getNidEmulated());
                    
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, personNeu.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, personNeu.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
			    			personNeu.applyTxStage();
				    	} //else acct is already set
	                }
	                    
	            } catch (LegacyException e) {
	                e.printStackTrace();
	                throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new person via txid: " + txid);
	            }
        
	        }
            //==================================================================================================================================================
	        else if (Consts.NID_MAKE_COMPANY.equals(reln)) {

		
	        	logger.trace("make corp (entity) neuron");
	        	String to_s = relon.getToS();
	            // Companies follow the person pattern with no duplicate lookup, but pass the text
	            // as the third argument too.
	            NeuronCorporation corp = new NeuronCorporation(to_s, senderNid, to_s, (byte) 7, transaction.getId());
	            corp.setDoingChase(bDOINGCHASE);
	            
	            try {
	                
	            	// Staging is skipped for a revalidation that keeps its existing neuron.
	            	if (fc==null || fcr==null || fcr.redoNeuron()) {
	            		
	            		if (fc==null || fcr==null) {
		                	Neuron.NEWNEURONSTATUS nns = corp.validateTxStage(txid, transaction.getSenderId());
		                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
		                		//already handled
		                		return;
		                	}
	                	} else if (fcr.redoNeuron()) {
	                		Neuron.NEWNEURONSTATUS nns = corp.validateTxStage_ACCT_BIPASS(fcr, txid, transaction.getSenderId());
	                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                			return;
	                		}
	                	}
	            		
	            	} //else its already in db and the database has been updated
	            	
	            	if (bDOINGCHASE) { setOuts(corp.getOuts()); }
                    setNewNid(corp.getNidEmulated());
                    
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, corp.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, corp.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
				    		corp.applyTxStage();
				    	} //else acct is already set
	                }
	                    
	            } catch (LegacyException e) {
	                e.printStackTrace();
	                throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new corp via txid " + txid);
	            }
        
	        }
	        
      //========================================================================
        
        else if (Consts.NID_MAKE_IMG.equals(reln)) {

		
        	logger.trace("make img neuron");
        	String to_s = relon.getToS();
        	// Images are deduplicated by fingerprint text rather than name. The lookup runs even
        	// during revalidation, so any registered fingerprint rejects the request.
        	NarrRecord rr = NeuronImg.getImgByFinger(relon.getToS());
        	
        	if (rr != null) {
        		
        		throw new AnneException.DupeNeuronInANNEWV("The ANNE worldview already has this image fileprint registered");
        		
        	}
        	
        	
            // Built with null as the third argument; the byte argument differs from most other
            // kinds.
            NeuronImg img = new NeuronImg(to_s, senderNid, null, (byte) 11, transaction.getId());
            img.setDoingChase(bDOINGCHASE);
            
            try {
                
            	// Same guarded staging as person and company.
            	if (fc==null || fcr==null || fcr.redoNeuron()) {
            		
            		if (fc==null || fcr==null) {
	                	Neuron.NEWNEURONSTATUS nns = img.validateTxStage(txid, transaction.getSenderId());
	                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                		//already handled
	                		return;
	                	}
                	} else if (fcr.redoNeuron()) {
                		Neuron.NEWNEURONSTATUS nns = img.validateTxStage_ACCT_BIPASS(fcr, txid, transaction.getSenderId());
                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
                			return;
                		}
                	}
            		
            	} //else its already in db and the database has been updated
            	
            	if (bDOINGCHASE) { setOuts(img.getOuts()); }
                setNewNid(img.getNidEmulated());
                
                // Ordinary validations insert without a height; revalidations reuse the record's
                // height unless the relon exists.
                if (fcr==null) {
                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, img.getNidEmulated());
                } else {
                	if (!fcr.bMAKER_RELON_EXISTS) {
                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, img.getNidEmulated(), fcr.getHeight());
                	}
                }

                if (fcr!=null) {
		    		if (fcr.redoAcct()) {
			    		img.applyTxStage();
			    	} //else acct is already set
                }
                    
            } catch (LegacyException e) {
                e.printStackTrace();
                throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new corp via txid " + txid);
            }
    
        }
        
      //========================================================================
        
        else if (Consts.NID_MAKE_ANNDLE.equals(reln)) {

            // Anndles are gated by TheMother like bounties and fail while the switch is off.
            if (!NetworkParametersAnneBase.getInstance().getTheMother().isANNDLEactive()) {
            	
                throw new AnneException.THEMOTHER("ANNDLEs are not currently activated in ANN");
            }

            logger.trace("make anndle neuron");

            String to_s = relon.getToS();
            
            // Character check on the anndle text, done before any price or database work.
            if (!AnndleHelper.isValidAnndleString(to_s)) {
                throw new AnneException.GenProtocolRuleBreak("Bad char in Anndle");
            }

            // The reserved-word list applies only to transactions above height 556670; earlier
            // ones are accepted even for reserved words.
            if (transaction.getHeight() > 556670) {
            	if (AnndleHelper.isReserved(to_s)) {
                    throw new AnneException.GenProtocolRuleBreak("That word (in the to_s of the relon), '" + to_s +"' is a reserved word");
                }
            }
	            	            
            // Any text containing "rootmaker" in any letter case is refused unless the sender id
            // equals Consts.NID_MRSCATMAN. For example, "MyRootMaker" from another sender fails.
            if ((transaction.getSenderId() != Consts.NID_MRSCATMAN.longValue()) && (to_s.toLowerCase().indexOf("rootmaker") != -1)) {
                throw new AnneException.GenProtocolRuleBreak("There is but one rootmaker.");
            }

        	//look up the anndle, a dupe is refused unless this is a revalidation that doesn't redo the neuron
        	Long existing_nid = Db.useDSLContext(ctx -> DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, relon.getToS(), Consts.NID_ANNDLE, Consts.NID_ANNE));
            
            // A duplicate anndle is refused in an ordinary validation and in a redo revalidation.
            // A revalidation that keeps its neuron tolerates finding it, since that neuron is its
            // own.
            if (existing_nid != null && (fcr==null || fcr.redoNeuron())) {
                throw new AnneException.DupeNeuronInANNEWV("We already have this anndle neuron");
        	}
            
            // AnndleHelper derives the price from the text; anndle_annies_price is compared in
            // both checks below.
            AnndleHelper AB = new AnndleHelper(relon.getToS());
            
            //the included amount must cover the anndle price
            if (extra_annies < AB.anndle_annies_price) {
            	throw new AnneException.AmountProblem("Cost of this anndle is " + AB.anndle_annies_price + " but you included only " + extra_annies);
            }
            
            boolean fund_paid = false;
            
            // Each recipient is a pair of nid and amount. Only the first entry for NID_ANNDLE_FUND
            // is examined, and other recipients are ignored.
            for (List<Long> recipient : relon.getRecipients()) {
            	
            	Long who_nid = recipient.get(0);
            	
            	if (!who_nid.equals(Consts.NID_ANNDLE_FUND)) {
            		continue;
            	}
            	
            	Long amt_annies = recipient.get(1);
            	
            	// Long.compareTo returns -1 only when the fund amount is below the price, so
            	// paying exactly the price passes.
            	if (amt_annies.compareTo(Long.valueOf(AB.anndle_annies_price)) == -1) {
            		throw new AnneException.AmountProblem("Cost of this anndle is " + AB.anndle_annies_price + " but you paid the fund only " + amt_annies);
            	}
            	
            	fund_paid = true;
            	break;
            	
            }
            
            // Without a fund entry the request fails even when extra_annies covers the price.
            if (!fund_paid) {
            	throw new AnneException.AmountProblem("Cost of this anndle is " + AB.anndle_annies_price + " but the fund is not among the recipients");
            }
            
        	NeuronAnndle anndle = new NeuronAnndle(to_s, senderNid, to_s, (byte) 7, transaction.getId());
            anndle.setDoingChase(bDOINGCHASE);
            
            try {
            	
            	// Anndles use the normal validateTxStage even in a redo revalidation. When fc
            	// gives no record, the transaction is staged as an ordinary one.
            	if (fc!=null && fcr!=null && fcr.redoNeuron()) {
            		Neuron.NEWNEURONSTATUS nns = anndle.validateTxStage(txid, transaction.getSenderId());
            		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
            			return;
            		}
            	} else if (fcr==null) {
                	Neuron.NEWNEURONSTATUS nns = anndle.validateTxStage(txid, transaction.getSenderId());
                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
                		//already handled
                		return;
                	}
            	}
            	
            	// Both inserts carry the anndle price. The relon is written only when fcr is
            	// null, or present with no existing maker relon.
            	if (fcr==null) {
                    DBHelper.insertRelon_at_VALIDATE_makehijack_with_annies(relon, transaction, anndle.getNidEmulated(), AB.anndle_annies_price);
                } else if (fc!=null && fcr!=null) {
                	if (!fcr.bMAKER_RELON_EXISTS) {
                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H_AND_ANNIES(relon, transaction, anndle.getNidEmulated(), fcr.getHeight(), AB.anndle_annies_price);
                	}
                }

                // Here the nid is recorded after the relon insert, the reverse of the other
                // branches' order.
                if (bDOINGCHASE) { setOuts(anndle.getOuts()); }
                setNewNid(anndle.getNidEmulated());
                
                if (fcr!=null) {
		    		if (fcr.redoAcct()) {
			    		anndle.applyTxStage();
			    	} //else acct is already set
                }
                
            } catch (LegacyException e) {
                e.printStackTrace();
                throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new anndle via txid " + txid);
            }

    

            //==================================================================================================================================================
            //make action keyword
            } else if (Consts.NID_MAKE_ACTION.equals(reln)) {

        	// Action keywords follow the integer pattern: a duplicate text is adopted rather than
        	// refused.
        	String to_s = relon.getToS();
        	logger.trace("make action neuron with text " + to_s);
        	
        	Long existing_nid;
	        
        	//look up an existing action neuron with this text
        	if (fcr==null || !fcr.redoNeuron()) {
        		// Looks up an action with this text under NID_EC_ACTION owned by NID_ANNE, skipped
        		// on a redo revalidation.
        		existing_nid = Db.useDSLContext(ctx -> DBHelper.getNeuronByTextParentOwner_NOVIEW(ctx, relon.getToS(), Consts.NID_EC_ACTION, Consts.NID_ANNE));
        	} else {
        		existing_nid = null;
        	}
        	
        	if (fcr!=null && !fcr.redoNeuron() && existing_nid!=null) {
        		//revalidation of a neuron that already exists, nothing to skip here
        	} else if (existing_nid != null) {
	                NetworkParametersAnneBase.getInstance().scatLog("wasted new creation ec action (" + to_s + "), dupe " + existing_nid + " skipped.  Accepted TX.");
	                // The existing action nid is adopted and its maker relon is written at the
	                // next block height, or at the record's height during revalidation.
	                setNewNid(existing_nid);
	                if (fcr==null || !fcr.bMAKER_RELON_EXISTS) {
	                	int existing_height = ANNE.getHeight() + 1;
						if (fcr!=null) {
							existing_height = fcr.getHeight();
						}
						DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, existing_nid, existing_height);
	                }
	                return;
            }            			      			
            
            // A new action is built only when no same-text action was found, or the revalidation
            // keeps its own.
            NeuronAction act = new NeuronAction(to_s, senderNid, to_s, (byte) 7, transaction.getId());
	            act.setDoingChase(bDOINGCHASE);
	            
	            try {
	                
	            	// Same guarded staging used by the person, company and image branches.
	            	if (fc==null || fcr==null || fcr.redoNeuron()) {
	            		
	            		if (fc==null || fcr==null) {
		                	Neuron.NEWNEURONSTATUS nns = act.validateTxStage(txid, transaction.getSenderId());
		                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
		                		//already handled
		                		return;
		                	}
	                	} else if (fcr.redoNeuron()) {
	                		Neuron.NEWNEURONSTATUS nns = act.validateTxStage_ACCT_BIPASS(fcr, txid, transaction.getSenderId());
	                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                			return;
	                		}
	                	}
	            		
	            	} //else its already in db and the database has been updated
	            	
	            	if (bDOINGCHASE) { setOuts(act.getOuts()); }
                    setNewNid(act.getNidEmulated());
                    
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, act.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, act.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
			    			act.applyTxStage();
				    	} //else acct is already set
	                }
	                    
	            } catch (LegacyException e) {
	                e.printStackTrace();
	                throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new keyword via txid " + txid);
	            }
	            
	 //=======================================================================================
            //make date
            } else if (Consts.NID_MAKE_DATE.equals(reln)) {

            	// Dates follow the adopt-the-duplicate pattern, but the lookup goes through
            	// NeuronDate.getDateByString instead of a text-parent-owner query.
            	logger.trace("make date neuron");
            	String to_s = relon.getToS();
            	Long existing_nid;
            	
            	//look up an existing date neuron for this string
	        	if (fcr==null || !fcr.redoNeuron()) {
	        		existing_nid = Db.useDSLContext(ctx -> NeuronDate.getDateByString(ctx, to_s));
	        	} else {
	        		existing_nid = null;
	        	}
	        	
	        	if (fcr!=null && !fcr.redoNeuron() && existing_nid!=null) {
	        		//revalidation of a neuron that already exists, nothing to skip here
	        	} else if (existing_nid != null) {
	                NetworkParametersAnneBase.getInstance().scatLog("wasted new creation make new date (" + to_s + "), dupe " + existing_nid + " skipped.  Accepted TX.");
	                // A duplicate date is accepted: its nid is adopted and the maker relon is
	                // written unless a revalidation record says it exists.
	                setNewNid(existing_nid);
	                if (fcr==null || !fcr.bMAKER_RELON_EXISTS) {
	                	int existing_height = ANNE.getHeight() + 1;
						if (fcr!=null) {
							existing_height = fcr.getHeight();
						}
						DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, existing_nid, existing_height);
	                }
	                return;
	            }            			      			
            
	        	// Built from the date string, which applyAttachment later parses into its
	        	// component neurons.
	        	NeuronDate date = new NeuronDate(to_s, senderNid, to_s, (byte) 7, transaction.getId());
	            date.setDoingChase(bDOINGCHASE);
	            
	            try {
	            	
	            	if (fc==null || fcr==null || fcr.redoNeuron()) {
	            		
	            		if (fc==null || fcr==null) {
		                	Neuron.NEWNEURONSTATUS nns = date.validateTxStage(txid, transaction.getSenderId());
		                	if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
		                		//already handled
		                		return;
		                	}
	                	} else if (fcr.redoNeuron()) {
	                		Neuron.NEWNEURONSTATUS nns = date.validateTxStage_ACCT_BIPASS(fcr, txid, transaction.getSenderId());
	                		if (nns == Neuron.NEWNEURONSTATUS.EXISTING_THROW) {
	                			return;
	                		}
	                	}
	            		
	            	} //else its already in db and the database has been updated
	            	
	            	if (bDOINGCHASE) { setOuts(date.getOuts()); }
	                setNewNid(date.getNidEmulated());
	
	                if (fcr==null) {
	                    DBHelper.insertRelon_at_VALIDATE_makehijack(relon, transaction, date.getNidEmulated());
	                } else {
	                	if (!fcr.bMAKER_RELON_EXISTS) {
	                		DBHelper.insertRelon_at_VALIDATE_makehijack_WITH_H(relon, transaction, date.getNidEmulated(), fcr.getHeight());
	                	}
	                }

	                if (fcr!=null) {
			    		if (fcr.redoAcct()) {
			    			date.applyTxStage();
				    	} //else acct is already set
	                }
	                    
	            } catch (LegacyException e) {
	                e.printStackTrace();
	                throw new AnneException.MUST_REGEN_NEURON("To do: fix this Problem with new date via txid " + txid);
	            }

            //=======================================================================================
            } else {
                // A reln matching no make constant is logged and rejected as reserved.
                logger.warn("unhandled make cmd");
                throw new AnneException.RESERVED_RELN("unhandled make cmd {} "+reln);
            }

        }
        
    }

    /**
     * Applies the neuron creation at mining height and then moves the attached funds.
     *
     * @param transaction
     * @param senderAccount
     * @param recipientAccount
     * @param height
     */
    @Override
    protected void applyAttachment(Transaction transaction, Account senderAccount, Account recipientAccount, int height) {
        
        // Only ValidationException is caught. When it occurs, the trace is printed and the method
        // returns before the fund move at the end, so no funds move.
        try {

    		// Local logger named after NetworkParametersAnneBase; it shadows the class logger
    		// inside this method.
    		Logger logger = LoggerFactory.getLogger(NetworkParametersAnneBase.class);

            SelfRelonAttachment relon = (SelfRelonAttachment)transaction.getAttachment();

            Long reln = relon.getReln();
            
            // The integer text is rebuilt from toA as an unsigned string rather than read from
            // 'to'.
            if (Consts.NID_MAKE_INTEGER.equals(reln)) {
            
            	Long to_a = relon.getToA();
            	String to_s = Conversions.getUnsignedString(to_a);
                // A fresh neuron built from the same transaction id is used to apply the stage
                // prepared during validation.
                Neuron numb = new NumberInteger(to_s, transaction.getSenderId(), to_s, (byte) 4, transaction.getId());
                numb.applyTxStage();
                
            	// Counting the sender's sponsored neurons and stamping the mining height share one
            	// DSL context.
            	Db.useDSLContext(ctx -> {
            		ANNEIDHelper.incrimentSponsoredNeurons(ctx, transaction.getSenderId(), height);
            		NeuronHelper.updateHeightAtMining(ctx, numb.getNidEmulated(), height);
            	});
            	
            	
            } else if (Consts.NID_MAKE_ACTION.equals(reln)) {            
            	
            	String to_s = relon.getToS();
            	NeuronAction act = new NeuronAction(to_s, transaction.getSenderId(), to_s, (byte) 7, transaction.getId());
	            act.applyTxStage();
	            
	        	NeuronHelper.updateHeightAtMining(act.getNidEmulated(), height);
	        	
	        	// For senders other than ANNE, the collab height is updated on an id seeded from
	        	// the txid plus a kind suffix: "act" here, "per" and "corp" below.
	        	if (!Consts.isANNE(transaction.getSenderId())) {
	        		
		            Long txid_emulated2 = Conversions.getSeededLongFromString(transaction.getId() + "act");
		            	
		        	Collab3Helper.updateCollabBlockHeight(txid_emulated2, height);
		        	
	        	}
	            
        	} else if (Consts.NID_MAKE_IMG.equals(reln)) {            
            	
        		String to_s = relon.getToS();
            	// Rebuilt with the same arguments as in validation, then applied and stamped with
            	// the mining height.
            	NeuronImg img = new NeuronImg(to_s, transaction.getSenderId(), null, (byte) 11, transaction.getId());
            	img.applyTxStage();
            	
            	NetworkParametersAnneBase.getInstance().AL1Log("updating img emulated nid:" + img.getNidEmulated() + " collab relon heights");
	        	NeuronHelper.updateHeightAtMining(img.getNidEmulated(), height);
            	
	            
            } else if (Consts.NID_MAKE_ACTIONEVENT.equals(reln)) {
            
            	Long to_a = relon.getToA();
            	
            	// The action event is rebuilt from the toA action nid and the txid, then applied
            	// and stamped.
            	NeuronActionEvent acte = new NeuronActionEvent("", transaction.getSenderId(), to_a, (byte) 1, transaction.getId());
	            acte.applyTxStage();
	            
	        	NeuronHelper.updateHeightAtMining(acte.getNidEmulated(), height);

        	} else if (Consts.NID_MAKE_ANNDLE.equals(reln)) {
            
                // Anndles are not re-applied through NeuronAnndle. The nid is seeded from the txid
                // plus "anndle" and created directly as a keyless sellable neuron owned by the
                // sender account.
                Long emu_nid = Conversions.getSeededLongFromString(transaction.getId() + "anndle");
                
            	Db.useDSLContext(ctx -> {
            		
                    String anndle_name = relon.getToS();
            		
            		TheMother.manualKeylessSellableNeuron(ctx, emu_nid, anndle_name, Consts.NID_ANNDLE, (byte) 1, senderAccount.getId(), height);
            		
            	});
            	
            	String anndle_name = relon.getToS();
            	
            	// Records the anndle name under "anne.network" against the sender's unsigned
            	// account id.
            	ANNE.getGhostM().upsertIdentityMapping("anne.network", anndle_name, Conversions.getUnsignedString(senderAccount.getId()));

            } else if (Consts.NID_MAKE_ANORG.equals(reln)) {
            
            	String to_s = relon.getToS();
            	// Anorg apply mirrors its staging arguments and stamps the mining height.
            	NeuronAnorg anorg = new NeuronAnorg(to_s, transaction.getSenderId(), to_s, (byte) 7, transaction.getId());
	            anorg.applyTxStage();
	            
	        	NeuronHelper.updateHeightAtMining(anorg.getNidEmulated(), height);
	            

        	} else if (Consts.NID_MAKE_PERSON.equals(reln)) {            

            	String to_s = relon.getToS();
            	// Person apply uses null as the third argument, as in validation.
            	NeuronPerson person = new NeuronPerson(to_s, transaction.getSenderId(), null, (byte) 7, transaction.getId());
	            person.applyTxStage();
	            
	        	NeuronHelper.updateHeightAtMining(person.getNidEmulated(), height);
	        	
	        	if (!Consts.isANNE(transaction.getSenderId())) {

		            Long txid_emulated2 = Conversions.getSeededLongFromString(transaction.getId() + "per");
		            	
		        	Collab3Helper.updateCollabBlockHeight(txid_emulated2, height);
		        	
	        	}

            } else if (Consts.NID_MAKE_COMPANY.equals(reln)) {
            
            	String to_s = relon.getToS();
            	// Company apply is followed by the collab height update for non-ANNE senders.
            	NeuronCorporation corp = new NeuronCorporation(to_s, transaction.getSenderId(), to_s, (byte) 7, transaction.getId());
	            corp.applyTxStage();
	            
	        	NeuronHelper.updateHeightAtMining(corp.getNidEmulated(), height);
	        	
	        	if (!Consts.isANNE(transaction.getSenderId())) {

		            Long txid_emulated2 = Conversions.getSeededLongFromString(transaction.getId() + "corp");
		            Collab3Helper.updateCollabBlockHeight(txid_emulated2, height);
		        	
	        	}

            } else if (Consts.NID_MAKE_BOUNTY.equals(reln)) {
                String name_string = relon.getToS();
                // Bounty apply passes NID_BOUNTY as in validation and stamps the height.
                NeuronBounty bountyNeu = new NeuronBounty(name_string, transaction.getSenderId(), Consts.NID_BOUNTY, (byte) 7, transaction.getId());
	            bountyNeu.applyTxStage();
	            NeuronHelper.updateHeightAtMining(bountyNeu.getNidEmulated(), height);

            } else if (Consts.NID_MAKE_DATE.equals(reln)) {

            	String to_s = relon.getToS();
	        	NeuronDate date = new NeuronDate(to_s, transaction.getSenderId(), to_s, (byte) 7, transaction.getId());
	            date.applyTxStage();

	            // After applying, the date's name is parsed and checkAndReserve_apply runs. These
	            // steps fill update_at_mining with the nids whose heights must be stamped.
	            String datestr = date.getName();
	            date.parseDateString(datestr);
	            date.checkAndReserve_apply();
	            
	            Db.useDSLContext(ctx -> {
	            	ANNEIDHelper.incrimentSponsoredNeurons(ctx, transaction.getSenderId(), height);
		            NeuronHelper.updateHeightAtMining(ctx, date.getNidEmulated(), height);
		            // Stamps the first one to four entries of update_at_mining. Any other size
		            // stamps only the date itself; for example, size 3 stamps entries 0 to 2.
		            if (date.update_at_mining.size() == 4) {
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(0), height);
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(1), height);
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(2), height);
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(3), height);
		            } else if (date.update_at_mining.size() == 3) {
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(0), height);
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(1), height);
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(2), height);
		            } else if (date.update_at_mining.size() == 2) {
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(0), height);
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(1), height);
		            } else if (date.update_at_mining.size() == 1) {
		                NeuronHelper.updateHeightAtMining(ctx, date.update_at_mining.get(0), height);
		            }
	            });

            } else {
            	// Same rejection as in validation for an unknown make reln.
            	logger.trace("(handleMakeGlobal_validateStage) unhandled make cmd");
                throw new AnneException.RESERVED_RELN("unhandled make cmd {} "+reln);
            }
            
            // For ANNE-sent creations, an asset nid is seeded from the txid. If that neuron
            // exists, its type is passed to ANNELearnings.
            if (Consts.isANNE(senderAccount.getId())) {
            	Db.useDSLContext(ctx -> {
		            Long asset_nid = Conversions.getSeededLongFromAnotherLong(transaction.getId());
		            NeuronsRecord n1 = DBHelper.getNeuron(asset_nid);
		            if (n1 != null) {
		            	ANNELearnings.learnFromNewANNENeuron(ctx, transaction.getId(), asset_nid, n1.getNtype());
		            }
	            });
            }

        } catch (LegacyException.ValidationException e) {
            e.printStackTrace();
            return;
        }
    	// Reached only after a creation branch finished without a ValidationException; the
    	// transaction amount is then split according to the attachment.
    	SelfRelonAttachment attachment = (SelfRelonAttachment)transaction.getAttachment();
    	SteelYard.moveSelfRelonFunds(attachment, transaction.getAmountANNIES());
    }

    /**
     * Parses the binary form, binding the attachment to INSTANCE.
     */
    @Override
    public Attachment.AbstractAttachment parseAttachment(ByteBuffer buffer, byte transactionVersion) throws LegacyException.NotValidException {
        return new SelfRelonAttachment(buffer, transactionVersion, INSTANCE);
    }

    /**
     * Parses the JSON form, likewise bound to INSTANCE.
     */
    @Override
    protected Attachment.AbstractAttachment parseAttachment(JsonObject attachmentData) throws LegacyException.NotValidException {
        return new SelfRelonAttachment(attachmentData, INSTANCE);
    }

}
