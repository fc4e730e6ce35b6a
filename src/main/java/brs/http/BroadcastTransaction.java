/*
 * Accepts a transaction over POST, as hex bytes or JSON, validates it and sends it to peers,
 * replying with the peer count, id, full hash and current height. Before parsing, the node must
 * have its mempool on, must not be bricked and must be able to broadcast; each failed check
 * returns an error object instead of throwing. Two request flags choose the validation path:
 * chase_from uses chased validation and may append record outputs, do_extras uses extended
 * validation and copies a new public key and id into the reply, and otherwise plain validation
 * runs. Validation errors are caught and returned as errorCode and description fields.
 */
package brs.http;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;
import anne.utils.JsonHelper;
import anne.utils.exceptions.AnneException;

import brs.LegacyException;
import brs.Transaction;
import brs.TransactionProcessor;
import brs.services.ParameterService;
import brs.services.TransactionService;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public final class BroadcastTransaction extends APIServlet.JsonRequestHandler {

  private final TransactionProcessor transactionProcessor;
  private final ParameterService parameterService;
  private final TransactionService transactionService;
  /**
   * Request flag names, also registered as accepted parameters in the constructor.
   */
  public static String PARAMETER_CHASE_FROM = "chase_from";
  public static String PARAMETER_DO_EXTRAS = "do_extras";

  /**
   * Keys read from the extras object and copied under the same names into the response.
   */
  public static String NEW_PUB_KEY = "new_pub_key";
  public static final String NEW_NID = "new_nid";

  final private static Logger logger = LoggerFactory.getLogger(BroadcastTransaction.class);


  public BroadcastTransaction(TransactionProcessor transactionProcessor, ParameterService parameterService, TransactionService transactionService) {
    // Registers the handler under the TRANSACTIONS tag together with the four parameter names it
    // reads.
    super(new APITag[] {APITag.TRANSACTIONS}, "transactionBytes", "transactionJSON", PARAMETER_CHASE_FROM, PARAMETER_DO_EXTRAS);
    this.transactionProcessor = transactionProcessor;
    this.parameterService = parameterService;
    this.transactionService = transactionService;
  }

  @Override
  protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {

	  
	  JsonObject response = new JsonObject();

	  

		// Checked first: with the mempool off, nothing is parsed or broadcast.
		if(!ANNE.getPropertyService().getBoolean(Props.MEMPOOL)) {
			AnneException e = new AnneException.ANNODE_MODE("The mempool of this annode is off.");
			logger.error("ANNE EXCEPTION:::" + e.getMessage());
			response.addProperty("errorDescription", "This annode has MEMPOOL off. ");
			response.addProperty("errorCode", e.errorCode);
			response.addProperty("error", e.getMessage());
			return response;
		} 
	  
	  BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
	  NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

	  // A bricked node reports the minimum version and activation height of the active brick point
	  // and gives upgrading as the recourse.
	  if (npab.isBricked()) {
		    AnneException e = new AnneException.BRICKED("This ANNODE is bricked.");
		    logger.error("ANNE EXCEPTION:::" + e.getMessage());

			  response.addProperty("errorDescription", "cannot broadcast, this annode is bricked due to min version required: "
			+ npab.ACTIVE_BRICK_POINT.brickMinVersionStr + " at height=" + npab.ACTIVE_BRICK_POINT.activationBlock);
			  response.addProperty("errorCode", e.errorCode);
			  response.addProperty("error", e.getMessage());
			  response.addProperty("errorRecourse", "upgrade to new annode version");
			  return response;
		}
		// When the processor cannot broadcast, the reply gives retry as the recourse.
		if(!BPI.canBroadcast()) {
			AnneException e = new AnneException.ANNODE_MODE("This ANNODE is not in LIVE mode and cannot broadcast new Transactions right now.");
			logger.error("ANNE EXCEPTION:::" + e.getMessage());

		    response.addProperty("errorCode", e.errorCode);
			response.addProperty("errorDescription", "Incorrect transaction: " + e.toString());
		    response.addProperty("error", e.getMessage());
		    response.addProperty("errorRecourse", "retry");
		    return response;
		} 
		
    // The transactionBytes parameter takes precedence; without it the first body line is used with
    // all double quotes stripped, so a body holding a quoted hex string also works.
    String transactionBytes = Convert.emptyToNull(req.getParameter("transactionBytes"));
    if (transactionBytes == null) {
        try {
        	transactionBytes = Convert.emptyToNull(req.getReader().readLine());
            if (transactionBytes != null)
        		transactionBytes = transactionBytes.replace("\"", "");
        	
        } catch (Exception e) {
        	transactionBytes = null;
        	// do nothing, must be form request but body is empty
          }
	}
    
    String transactionJSON = Convert.emptyToNull(req.getParameter("transactionJSON"));

    // Parsing sits outside the try below, so a parse failure propagates out of this handler rather
    // than becoming error fields.
    Transaction transaction = parameterService.parseTransaction(transactionBytes, transactionJSON);


    try {
    	int h = ANNE.getBlockchain().getHeight();
    	
    	// parseBoolean gives false for an absent parameter; if both flags are true, chase_from
    	// wins.
    	Boolean bCHASEFROM = Boolean.parseBoolean(req.getParameter(PARAMETER_CHASE_FROM));
    	Boolean bDOEXTRAS = Boolean.parseBoolean(req.getParameter(PARAMETER_DO_EXTRAS));
    	if(bCHASEFROM) {
	    	// Broadcast happens only after validation returns; a thrown error skips it and goes to
	    	// the catch blocks.
	    	Collection<NarrRecord> extra_outs = transactionService.validateWithChase(transaction);
	
	    	                         response.addProperty("numberPeersSentTo", transactionProcessor.broadcast(transaction));
	        response.addProperty("transaction", transaction.getStringId());
	        response.addProperty("fullHash", transaction.getFullHash());
	        response.addProperty("broadcasted", true);
	        response.addProperty("block_height", h);
	        if(extra_outs != null) {
	        	if(extra_outs.size() > 0) {
	        		// Extra record outputs are appended only when the collection is non-empty.
	        		JsonHelper.appendRelonObjs(response, extra_outs, true);
	        	}

	    	} 
	        return response;
    	}
    	else if(bDOEXTRAS){
      		// Extended validation returns an optional extras object whose new key and id are
      		// copied into the reply after broadcasting.
      		JsonObject extras = transactionService.ValidateWithExtras(transaction);
	    	                         response.addProperty("numberPeersSentTo", transactionProcessor.broadcast(transaction));
	        response.addProperty("transaction", transaction.getStringId());
	        response.addProperty("fullHash", transaction.getFullHash());
	        response.addProperty("broadcasted", true);
	        response.addProperty("block_height", h);
	        
	        if(extras != null) {
	            if(extras.get(NEW_PUB_KEY).getAsString() != null) {
	                response.addProperty(NEW_PUB_KEY, extras.get(NEW_PUB_KEY).getAsString());
	            }
	        	if(extras.get(NEW_NID).getAsString() != null) {
	                response.addProperty(NEW_NID, extras.get(NEW_NID).getAsString());
	        	}
	        }
    		 
    	}
    	else {
	      // Plain path: validate, broadcast, then report the same fields as the other paths.
	      transactionService.validate(transaction);
          response.addProperty("numberPeersSentTo", transactionProcessor.broadcast(transaction));
          response.addProperty("transaction", transaction.getStringId());
          response.addProperty("fullHash", transaction.getFullHash());
          response.addProperty("broadcasted", true);
          response.addProperty("block_height", h);
    	}
     
    } catch (AnneException e) {
	    logger.error("ANNE EXCEPTION:::" + e.getMessage());
        response.addProperty("errorCode", e.errorCode);
        response.addProperty("errorDescription", "Incorrect transaction: " + e.toString());
        response.addProperty("error", e.getMessage());
    }
    catch (LegacyException.ValidationException | RuntimeException e) {
      logger.error(e.getMessage(), e);
      response.addProperty("errorCode", 4);
      response.addProperty("errorDescription", "Incorrect transaction: " + e.toString());
      response.addProperty("error", e.getMessage());
    }
    return response;

  }

  @Override
  public boolean requirePost() {
    // Marks this handler as POST-only.
    return true;
  }

}
