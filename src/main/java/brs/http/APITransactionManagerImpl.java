/*
 * Builds unsigned transactions from HTTP request parameters and returns them as JSON without
 * broadcasting them. Both methods first check that the recipient address in the request matches
 * the given recipient id, then read the sender public key and a deadline of 1 to 1440, attach
 * appendices, build the transaction through the transaction processor and validate it with the
 * transaction service. The general method also checks the recipient's stored key, the fee floor
 * and the sender's unconfirmed balance, and may attach plain, encrypted, encrypt-to-self and
 * key-announcement appendices. The onboarding method accepts only a recipient with no account and
 * builds a zero-amount, zero-fee transaction that announces its key. When a key announcement is
 * built, the recipient is registered with the blockchain processor once validation succeeds.
 */
package brs.http;

import anne.ANNE;
import anne.crypto.EncryptedData;
import anne.db.tables.RelonsPayment;
import anne.db.tables.records.RelonsPaymentRecord;
import anne.net.NetworkParametersAnneBase;
import anne.utils.AddressUtils;
import anne.utils.CDEBUG;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.Parameters;
import anne.utils.exceptions.AnneException;

import normelia.entity.AnneAddress;

import brs.Account;
import brs.Appendix;
import brs.Attachment;
import brs.Blockchain;
import brs.LegacyException;
import brs.Transaction;
import brs.TransactionProcessor;
import brs.db.sql.Db;
import brs.services.AccountService;
import brs.services.ParameterService;
import brs.services.TransactionService;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APITransactionManagerImpl implements APITransactionManager {
  private final ParameterService parameterService;
  private final TransactionProcessor transactionProcessor;
  private final Blockchain blockchain;
  private final AccountService accountService;
  private final TransactionService transactionService;
  final private static Logger logger = LoggerFactory.getLogger(APITransactionManagerImpl.class);

  public APITransactionManagerImpl(ParameterService parameterService, TransactionProcessor transactionProcessor, Blockchain blockchain, AccountService accountService, TransactionService transactionService) {
    this.parameterService = parameterService;
    this.transactionProcessor = transactionProcessor;
    this.blockchain = blockchain;
    this.accountService = accountService;
    this.transactionService = transactionService;
  }

  /**
   * Returns either a JSON error constant for missing or bad input, or a response with the unsigned
   * bytes and transaction JSON; recipient and key problems are thrown as ParameterException or
   * AnneException instead.
   */
  @Override
  public JsonElement createTransaction(HttpServletRequest req, Account senderAccount, Long recipientId, long amountANNIES, Attachment attachment, long minimumFeeANNIES)
      throws LegacyException {

	AnneAddress anneaddy = AddressUtils.fromRequestParameter(req);
	// Proceeds only when the request carries an address with a nonzero id, or when no recipient id
	// was given; for example, a recipientId of 5 with no address parameter goes to the
	// INCORRECT_RECIPIENT branch at the end.
	if( (anneaddy !=null && anneaddy.getSignedLongId() != 0)
			|| (recipientId ==null)) {      
	
	      Long recipientAudit = null;
		if (recipientId != null) {
		      if (anneaddy != null) recipientAudit = anneaddy.getSignedLongId();
		      }
		if(recipientId != null) {
			// A non-null recipientId reaches this point only if the outer test found a non-null
			// address, so recipientAudit is set here; the address id must equal recipientId
			// exactly.
			if(!recipientAudit.equals(recipientId)) {
				throw new ParameterException(JSONResponses.INCORRECT_RECIPIENT);
			}
		}
			
	
	    int blockchainHeight = blockchain.getHeight();
	    String deadlineValue = req.getParameter("deadline");
	    // The full hash is passed on to the builder, while a plain referencedTransaction id is
	    // rejected further down.
	    String referencedTransactionFullHash = Convert.emptyToNull(req.getParameter("referencedTransactionFullHash"));
	    String referencedTransactionId = Convert.emptyToNull(req.getParameter("referencedTransaction"));
	    String senderPublicKey = Convert.emptyToNull(req.getParameter("publicKey"));

	    // The publicKey parameter is checked before the deadline, so a request missing both gets
	    // only the first error.
	    if (senderPublicKey == null) {
	      return JSONResponses.MISSING_SECRET_PHRASE;
	    } else if (deadlineValue == null) {
	      return JSONResponses.MISSING_DEADLINE;
	    }

	    short deadline;
	    try {
	      // Values outside the short range, such as 40000, fail parsing; values that parse but
	      // fall outside 1..1440, such as 0 or 2000, fail the range test; both return
	      // INCORRECT_DEADLINE.
	      deadline = Short.parseShort(deadlineValue);
	      if (deadline < 1 || deadline > 1440) {
	        return JSONResponses.INCORRECT_DEADLINE;
	      }
	    } catch (NumberFormatException e) {
	      return JSONResponses.INCORRECT_DEADLINE;
	    }

	
	    String recipientPublicKeyValue = Convert.emptyToNull(ParameterParser.getRecipientPublicKey(req));
	    Appendix.EncryptedMessage encryptedMessage = null;
	    // An explicit recipient public key parameter takes precedence; the key embedded in the
	    // address is used only when that parameter is absent or empty.
	    if (recipientPublicKeyValue == null) {
	    	if(anneaddy != null) {
	    		if(anneaddy.getPublicKeyString() != null) {
	    	    	recipientPublicKeyValue = anneaddy.getPublicKeyString();
	    		}
	    	}
	    
	    }
	    
	    Appendix.EncryptToSelfMessage encryptToSelfMessage = null;
	    EncryptedData encryptedToSelfData = parameterService.getEncryptToSelfMessage(req);
	    if (encryptedToSelfData != null) {
	      // The self-encrypted message is treated as text unless messageToEncryptToSelfIsText is
	      // explicitly false.
	      encryptToSelfMessage = new Appendix.EncryptToSelfMessage(encryptedToSelfData, !Parameters.isFalse(req.getParameter("messageToEncryptToSelfIsText")), blockchainHeight);
	    }

	    Appendix.Message message = null;
	    String messageValue = Convert.emptyToNull(req.getParameter("message"));
	    if (messageValue != null) {
	      boolean messageIsText = true;
	      if (Parameters.isFalse(req.getParameter("messageIsText"))) {
	        messageIsText = false;
	      }
	      // Non-text messages are hex-decoded; any RuntimeException from decoding or constructing
	      // the message is reported as INCORRECT_ARBITRARY_MESSAGE.
	      try {
	        message = messageIsText ? new Appendix.Message(messageValue, blockchainHeight)
	            : new Appendix.Message(Convert.parseHexString(messageValue), blockchainHeight);
	      } catch (RuntimeException e) {
	        throw new ParameterException(JSONResponses.INCORRECT_ARBITRARY_MESSAGE);
	      }
	    } else if (attachment == Attachment.ARBITRARY_MESSAGE) {
	      // An arbitrary-message transaction sent without message text still gets an empty message
	      // appendix.
	      message = new Appendix.Message(new byte[0], blockchainHeight);
	    }
	    
	    Appendix.PublicKeyAnnouncement publicKeyAnnouncement = null;
	    // With a recipient key present the recipient id is mandatory, and the path then splits on
	    // whether the account exists and whether it already holds a key.
	    if (recipientPublicKeyValue != null) {
	      if(recipientId == null) {
	    	  throw new ParameterException(JSONResponses.MISSING_RECIPIENT);
	      }
	      
	      Account recipientAcct = accountService.getAccount(recipientId);
	    	if(recipientAcct != null) {
	      	    if(!recipientAcct.hasNullPubKey()) {
	            	// An existing account with a stored key must match the supplied key; a
	            	// different key is refused rather than replaced.
	            	if(!recipientAcct.pubKeysMatch(recipientPublicKeyValue)) {
	            		logger.warn("illegal attempt to update keyless neuron's key");
	            		throw new ParameterException(JSONResponses.INCORRECT_ACCOUNT);

	            		}
	      	    String data = Convert.emptyToNull(req.getParameter("encryptedMessageData"));
	      	    String nonce = Convert.emptyToNull(req.getParameter("encryptedMessageNonce"));
	      	    // Encrypted data and nonce are hex and must come together; exactly one of them is
	      	    // an error, and neither means no encrypted appendix.
	      	    if (data != null && nonce != null) {
	      	        byte[] dataBytes = Conversions.hexToBytes(data);
	      	        byte[] nonceBytes = Conversions.hexToBytes(nonce);
	      	        logger.info("sending encrypted message from " + senderAccount.getId() + " to " + recipientAcct.getId());
	      	        EncryptedData encryptedData = new EncryptedData(dataBytes, nonceBytes);
	      	        if (encryptedData != null) {
	      	        	encryptedMessage = new Appendix.EncryptedMessage(encryptedData, true, blockchainHeight);
	              }
	            } else if (data != null || nonce != null) {
	              throw new ParameterException(JSONResponses.INCORRECT_ENCRYPTED_MESSAGE);
	            }
	      	    } else {
	      	    	Boolean bYOUSHALLNOTPASS = false;
	      	    	// keyless accounts created after this height are refused
	      	    	if(recipientAcct.getCreationHeight() > 110000) {
	      	    		throw new ParameterException(JSONResponses.INCORRECT_ACCOUNT);
	      	    	}
	      	    	// Looks up a payment record naming this account as recipient or sponsor and
	      	    	// coming from one fixed sender id; a match only prints a debug line.
	      	    	Db.useDSLContext(ctx -> {
	      	    		SelectConditionStep<RelonsPaymentRecord> request = ctx.selectFrom(RelonsPayment.RELONS_PAYMENT)
	      	    				.where(RelonsPayment.RELONS_PAYMENT.TO_A.eq(recipientAcct.getId())
	      	    				.or(RelonsPayment.RELONS_PAYMENT.RELON_SPONSOR.eq(recipientAcct.getId())))
	      	    				.and(RelonsPayment.RELONS_PAYMENT.FROM_NID.eq(7777089034065106708L));
	      	    		RelonsPaymentRecord nr = request.fetchAny();
	      	    		if(nr == null) {
	      	    			return false;
	      	    		}
	      	    		CDEBUG.printf(CDEBUG.GREEN, "SOLOMON EXCEPTION ENACTED (H&POTHETICAL).  Account " + recipientAcct.getId()
	      	    				+ " will (WOULD HAVE BEEN) be onboarded.");
	      	    		return false;
	      	    	});
	      	    	if(bYOUSHALLNOTPASS) {
	      	    		throw new ParameterException(JSONResponses.INCORRECT_ACCOUNT);
	      	    	}
	      	    }
	    	} else {
	    		
	    		// No account exists for the recipient id, so the supplied key is announced for it;
	    		// an encrypted message is attached only when both data and nonce are given, and a
	    		// lone data or nonce is ignored on this path.
	    		NetworkParametersAnneBase.getInstance().AL1Log("onboarding new user with pubKey " + recipientPublicKeyValue);
		      	String data = Convert.emptyToNull(req.getParameter("encryptedMessageData"));
		      	String nonce = Convert.emptyToNull(req.getParameter("encryptedMessageNonce"));

		        if (data != null && nonce != null) {
		            byte[] dataBytes = Conversions.hexToBytes(data);
		            byte[] nonceBytes = Conversions.hexToBytes(nonce);

		            EncryptedData encryptedData = new EncryptedData(dataBytes, nonceBytes);

		            if (encryptedData != null) {
		            	encryptedMessage = new Appendix.EncryptedMessage(encryptedData, true, blockchainHeight);
		            }
		        }
	    		
	    		publicKeyAnnouncement = new Appendix.PublicKeyAnnouncement(Convert.parseHexString(recipientPublicKeyValue)
	    						, blockchainHeight);
	    		
	    	}
	    
	    }
	    else {
	      if(recipientId != null) {
	          //Means we should have match with existing acct and stored pub key if we want to 
	          //directly sent funds without a new pub key being presented explicitly
	    	
	    	  Account recipientAcct = accountService.getAccount(recipientId);
	    	  // Without a supplied key the recipient must already exist; an unknown id throws
	    	  // UnknownNeuron.
	    	  if(recipientAcct == null) {
	    		  logger.warn(new StringBuilder("unknown acct ").append(recipientId)
	    				  .append(" with no provided pubKey").toString());
	    		  throw new AnneException.UnknownNeuron(new StringBuilder("unknown acct ").append(recipientId)
	    				  .append(" with no provided pubKey").toString());
	    	  }
	    	  
	    	  // An existing recipient also needs nonzero stored key bytes, unless DBHelper classes
	    	  // it as an identity fund or annorg account.
	    	  if(!recipientAcct.hasNonZeroPubKeyBytes() && !DBHelper.isIdentityFundOrAnnorg(recipientAcct.getId())) {
	    		  logger.warn(new StringBuilder("WTF cannot send funds to directly to keyless neuron ").append(recipientId).toString());
	    		  throw new AnneException.ILLEGAL_ATTEMPT(new StringBuilder("cannot send funds to directily to keyless neuron ")
	    				  .append(recipientId).toString());
	    	  }	    		  
	      	}
	      }
	    

	    // The fee must be at least the caller's minimum; for example, a fee of 5 against a minimum
	    // of 10 returns INCORRECT_FEE.
	    long feeNQT = ParameterParser.getFeeANNIES(req);
	    if (feeNQT < minimumFeeANNIES) {
	      return JSONResponses.INCORRECT_FEE;
	    }

	    try {
	      Account.Balance senderBalance = Account.getAccountBalance(senderAccount.getId());
	      // Amount plus fee must not exceed the sender's unconfirmed balance; amount 100 and fee
	      // 10 against a balance of 105 gives NOT_ENOUGH_FUNDS, and an overflowing sum caught as
	      // ArithmeticException gives the same result.
	      if (Convert.safeAdd(amountANNIES, feeNQT) > senderBalance.getUnconfirmedBalanceANNIES()) {
	        return JSONResponses.NOT_ENOUGH_FUNDS;
	      }
	    } catch (ArithmeticException e) {
	      return JSONResponses.NOT_ENOUGH_FUNDS;
	    }

	    // Any non-empty referencedTransaction id is rejected; only the full-hash form reaches the
	    // builder.
	    if (referencedTransactionId != null) {
	      return JSONResponses.INCORRECT_REFERENCED_TRANSACTION;
	    }

	    JsonObject response = new JsonObject();
	    // The hex sender key becomes the builder's sender key bytes.
	    byte[] publicKey = Convert.parseHexString(senderPublicKey);

	    try {
	      Transaction.Builder builder = transactionProcessor.newTransactionBuilder(publicKey, amountANNIES, feeNQT, deadline, attachment)
	          .referencedTransactionFullHash(referencedTransactionFullHash);
		    // The recipient is set only for transaction types that carry one.
		    if (attachment.getTransactionType().hasRecipient()) {
		        builder.recipientId(recipientId);
		    }

	      if (encryptedMessage != null) {
	        builder.encryptedMessage(encryptedMessage);
	      }

	      if(message != null) {
	      	builder.message(message);
	      }

	      if(publicKeyAnnouncement != null) {
	      	builder.publicKeyAnnouncement(publicKeyAnnouncement);
	      }

	      if (encryptToSelfMessage != null) {
	        builder.encryptToSelfMessage(encryptToSelfMessage);
	      }

	      
	      Transaction transaction = builder.build();

	      // Validation runs before the new account is registered, so a transaction that fails
	      // validation does not register the announced key.
	      transactionService.validate(transaction);

	      if (publicKeyAnnouncement != null) {
	        // The recipient id is passed in unsigned string form together with the announced key
	        // bytes.
	        ANNE.getBlockchainProcessor().addNewAcct(Conversions.getUnsignedString(recipientId), publicKeyAnnouncement.getPublicKey());
	      }
	      
          // The transaction is only built here, so broadcasted is false and the caller receives
          // the unsigned bytes.
          response.addProperty("broadcasted", false);

	    
	      response.addProperty("unsignedTransactionBytes", Convert.toHexString(transaction.getUnsignedBytes()));
	      response.add("transactionJSON", JSONData.unconfirmedTransaction(transaction));
	    } catch (LegacyException.NotYetEnabledException e) {
	      // NotYetEnabledException is caught before the general validation case and mapped to
	      // FEATURE_NOT_AVAILABLE.
	      return JSONResponses.FEATURE_NOT_AVAILABLE;
	    } catch (LegacyException.ValidationException e) {
	      // Other validation failures are returned inside the response with errorCode 4 rather
	      // than thrown.
	      response.addProperty("errorCode", 4);
	      response.addProperty("errorDescription", e.getMessage());
	    }
	    return response;
	} else {
		// Reached when a recipient id was given but the address is missing or has id zero.
		throw new ParameterException(JSONResponses.INCORRECT_RECIPIENT);
		
	}
  }
  
  
  
  /**
   * Onboards an account not yet on record: the recipient must be unknown, and its key must come
   * from the recipient-key parameter or from the address.
   */
  @Override
  public JsonElement createTransaction_ONBOARDER(HttpServletRequest req, Long recipientId, long amountANNIES, Attachment attachment)
      throws LegacyException {

	AnneAddress anneaddy = AddressUtils.fromRequestParameter(req);
	// Applies the same address gate as createTransaction.
	if( (anneaddy !=null && anneaddy.getSignedLongId() != 0)
			|| (recipientId ==null)) {      

	      Long recipientAudit = null;
		if (recipientId != null) {
		      if (anneaddy != null) recipientAudit = anneaddy.getSignedLongId();
		      }
		if(recipientId != null) {
			if(!recipientAudit.equals(recipientId)) {
				throw new ParameterException(JSONResponses.INCORRECT_RECIPIENT);
			}
		}
			
	
	    int blockchainHeight = blockchain.getHeight();
	    String deadlineValue = req.getParameter("deadline");
	    String senderPublicKey = Convert.emptyToNull(req.getParameter("publicKey"));

	    if (senderPublicKey == null) {
		    // Unlike createTransaction, a missing sender key is reported as
		    // MISSING_SENDER_PUBLIC_K.
		    return JSONResponses.MISSING_SENDER_PUBLIC_K;
	    } else if (deadlineValue == null) {
	      return JSONResponses.MISSING_DEADLINE;
	    }

	    short deadline;
	    try {
	      deadline = Short.parseShort(deadlineValue);
	      if (deadline < 1 || deadline > 1440) {
	        return JSONResponses.INCORRECT_DEADLINE;
	      }
	    } catch (NumberFormatException e) {
	      return JSONResponses.INCORRECT_DEADLINE;
	    }

	
	    String recipientPublicKeyValue = Convert.emptyToNull(ParameterParser.getRecipientPublicKey(req));
	    if (recipientPublicKeyValue == null) {
	    	if(anneaddy != null) {
	    		if(anneaddy.getPublicKeyString() != null) {
	    	    	recipientPublicKeyValue = anneaddy.getPublicKeyString();
	    		}
	    	}
	    
	    }
	    
	    Appendix.PublicKeyAnnouncement publicKeyAnnouncement = null;
	      // On this path the recipient id is required whether or not a key was supplied.
	      if(recipientId == null) {
	    	  throw new ParameterException(JSONResponses.MISSING_RECIPIENT);
	      }
	      
	      Account recipientAcct = accountService.getAccount(recipientId);
	    	// An existing account cannot be onboarded again, and an unknown one needs a key to
	    	// announce.
	    	if(recipientAcct != null) {
	    		throw new ParameterException(JSONResponses.INCORRECT_ACCOUNT);
	    	} else {
	    		if (recipientPublicKeyValue == null) {
	    			throw new ParameterException(JSONResponses.INCORRECT_RECIPIENT);
	    		}
	      			        NetworkParametersAnneBase.getInstance().AL1Log("onboarding new user with pubKey " + recipientPublicKeyValue);
	      			        publicKeyAnnouncement = new Appendix.PublicKeyAnnouncement(Convert.parseHexString(recipientPublicKeyValue)
	      			        		, blockchainHeight);

	    			        
	    	}
	
	    JsonObject response = new JsonObject();

	    byte[] publicKey = Convert.parseHexString(senderPublicKey);

	    try {
	      // Amount and fee are built as zero and the recipient field as 0; the recipient id is
	      // used only for addNewAcct below.
	      Transaction.Builder builder = transactionProcessor.newTransactionBuilder(publicKey, 0, 0, deadline, attachment);
		  builder.recipientId(0L);


	      if(publicKeyAnnouncement != null) {
	      	builder.publicKeyAnnouncement(publicKeyAnnouncement);
	      }
	      
	      

	      Transaction transaction = builder.build();

	      transactionService.validate(transaction);

	      // publicKeyAnnouncement is set on every path that reaches here, because each path that
	      // would leave it null throws earlier.
	      ANNE.getBlockchainProcessor().addNewAcct(Conversions.getUnsignedString(recipientId), publicKeyAnnouncement.getPublicKey());
	      
          response.addProperty("broadcasted", false);

	    
	      response.addProperty("unsignedTransactionBytes", Convert.toHexString(transaction.getUnsignedBytes()));
	      response.add("transactionJSON", JSONData.unconfirmedTransaction(transaction));
	    } catch (LegacyException.NotYetEnabledException e) {
	      return JSONResponses.FEATURE_NOT_AVAILABLE;
	    } catch (LegacyException.ValidationException e) {
	      response.addProperty("errorCode", 4);
	      response.addProperty("errorDescription", e.getMessage());
	    }
	    return response;
	} else {
		throw new ParameterException(JSONResponses.INCORRECT_RECIPIENT);
		
	}
  }
  
  
}
