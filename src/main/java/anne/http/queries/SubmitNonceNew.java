/*
 * Takes a miner's nonce submission and hands it to the Generator, either as a share nonce signed
 * with the miner's key or as a solo nonce keyed by the passphrase. First, node-state gates run:
 * brick point, mempool, highest height and live mode. Then the account is resolved and the
 * secretPhrase value picks the mining mode, which can swap in a passphrase loaded once at
 * construction and keyed by account id. Each rejection the method detects returns result "bad"
 * with a message. Success returns the generator state's solutionSeconds, and most exits print the
 * elapsed nanoseconds.
 */
package anne.http.queries;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.GeneratorStateWithMsg;
import anne.crypto.Crypto;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.CDEBUG;

import normelia.crypto.AnneCrypto;
import normelia.entity.AnneAddress;

import brs.Account;
import brs.Blockchain;
import brs.Generator;
import brs.http.APIServlet;
import brs.props.PropertyService;
import brs.services.AccountService;
import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class SubmitNonceNew extends APIServlet.JsonRequestHandler {

	//todo this should be rolped into subbordinate methods, this is too bigly and ugly

	private final Map<Long, String> passphrases = new HashMap<>();
	/**
	 * Share-mining passphrases keyed by the signed account id each one derives; it works like the
	 * solo map above. Both maps are written only in the constructor, so if two passphrases yield
	 * the same id, the one listed later wins.
	 */
	private final Map<Long, String> passphrases_share = new HashMap<>();
	
	/**
	 * Read once at construction; these flags are consulted only when the secret is the literal
	 * SHARE/-SHARE or SOLO/-SOLO keyword, not in the fallback branch.
	 */
	private final boolean bALLOW_OTHER_SOLO_MINERS;
	private final boolean bALLOW_OTHER_SHARE_MINERS;
	
	private final AccountService accountService;
	private final Generator generator;
	
	public SubmitNonceNew(PropertyService propertyService, AccountService accountService,
			Blockchain blockchain, Generator generator) {
		// Registers the handler under the mining tags and declares the request parameters read in
		// processRequest.
		super(new APITag[]{APITag.MINING, APITag.MINERV3}, "secretPhrase", "nonce", "accountId", "blockheight", "deadline");
		
		//passphrases are loaded once at startup, keyed by the account id they produce
		AnneCrypto AnneCryptox = AnneCrypto.getInstance();
		
		// Each configured passphrase is turned into an address, and its signed long id becomes the
		// lookup key used when a request arrives without a full passphrase.
		List<String> pw_list = propertyService.getStringList(Props.SOLO_MINING_PASSPHRASES);
		for (int p = 0; p < pw_list.size(); p++) {
			String passph = pw_list.get(p);
			AnneAddress ba = AnneCryptox.getAddressFromPassphrase(passph);
			Long nid = ba.getSignedLongId();
			passphrases.put(nid, passph);
		}
		
		List<String> pw_share_list = propertyService.getStringList(Props.SHARE_MINING_PASSPHRASES);
		for (int p = 0; p < pw_share_list.size(); p++) {
			String passph = pw_share_list.get(p);
			AnneAddress ba = AnneCryptox.getAddressFromPassphrase(passph);
			Long nid = ba.getSignedLongId();
			passphrases_share.put(nid, passph);
		}
		
		
		bALLOW_OTHER_SOLO_MINERS = propertyService.getBoolean(Props.ALLOW_OTHER_SOLO_MINERS);
		bALLOW_OTHER_SHARE_MINERS = propertyService.getBoolean(Props.ALLOW_OTHER_SHARE_MINERS);
		
        this.accountService = accountService;
        this.generator = generator;
	}
	

	@Override
	protected JsonElement processRequest(HttpServletRequest req) {
		
		
		// The processor is used for the height, live-mode and redlist checks and for the last
		// height compared against blockheight.
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		
		long startTime = System.nanoTime();
		
		// The brick check runs first; its message quotes the active brick point's minimum version
		// and activation block.
		if (npab.isBricked()) {
			JsonObject response = new JsonObject();
			response.addProperty("result", "bad");
			response.addProperty("message", "failed to create generator, this annode is bricked due to min version required: "+npab.ACTIVE_BRICK_POINT.brickMinVersionStr+" at height="+npab.ACTIVE_BRICK_POINT.activationBlock);
			
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}
		
		
		if (!ANNE.getPropertyService().getBoolean(Props.MEMPOOL)) {
			JsonObject response = new JsonObject();
			response.addProperty("result", "bad");
			response.addProperty("message", "MEMPOOL is turned off on this annode.  No mining.");
			return response;
		}
		
		int HEIGHT_NOW = ANNE.getHeight();

		//mining below the highest known height would fork
		if (BPI.OPT_TRACK.isHighestHeight(HEIGHT_NOW) == false) {
			JsonObject response = new JsonObject();
			response.addProperty("result", "bad");
			response.addProperty("message", "cannot mine right now, annode is not at heighest height");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}
		
		
		// Even at the highest height, the processor must report live (not syncing) before a
		// self-mined nonce is accepted.
		if (!BPI.canAcceptSelfMiningNonce()) {
			JsonObject response = new JsonObject();
			response.addProperty("result", "bad");
			response.addProperty("message", "annode is in sync mode (not live).  Must be live.");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}

		
		JsonObject response = new JsonObject();
		
		// Solo is the default mode; only the share keyword or a long secret ending in -SHARE
		// switches to share mining.
		Boolean bSHAREMINING = false;
		Boolean bSOLOMINING = true;
		
		//get account id
		String accountIdStr = req.getParameter("accountId");

		long accountIdLong;
		
		try {
			
			// Any exception while parsing the id is folded into the single malformed-id reply.
			accountIdLong = AnneAddress.fromEither(accountIdStr).getSignedLongId();

		} catch (Exception e) {
			response.addProperty("result", "bad");
			response.addProperty("message", "Missing or malformed account id");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}		
		

		
		//account must be valid
		Account acct = Account.getAccount(accountIdLong);
		// Three separate gates: the account must exist, have a public key, and have key bytes that
		// are not all zero; the last gets its own message.
		if (acct == null) {
			response.addProperty("result", "bad");
			response.addProperty("message", "Account "+accountIdLong+" must be onboarded to mine.");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}
		if (acct.getPublicKey() == null) {
			response.addProperty("result", "bad");
			response.addProperty("message", "Account "+accountIdLong+" must be onboarded to mine.");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}
		if (!acct.hasNonZeroPubKeyBytes()) {
			response.addProperty("result", "bad");
			response.addProperty("message", "Account "+accountIdLong+" must be onboarded and a key'd neuron to mine.");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}
		
		
		String secret = req.getParameter("secretPhrase");
		
		//switches minings modes
		
		if ((secret == null || secret.length() < 20)) {
			
			// A null or short (<20 chars) secret is read as a mode keyword, and a stored
			// passphrase for the account replaces it when one exists. Otherwise the secret stays
			// as sent, so a null secret with no stored phrase reaches the null check below.
			if ("SHARE".equals(secret) || "-SHARE".equals(secret)) {
				
				//share mining              
				
				if (bALLOW_OTHER_SHARE_MINERS == false) {
					response.addProperty("result", "bad");
					response.addProperty("message", "Share seed found but the flag bALLOW_OTHER_SHARE_MINERS for allow other share miners is turned off.");
					System.out.println("total time "+(System.nanoTime()-startTime));
					return response;
				}
				
				bSOLOMINING = false;
				bSHAREMINING = true;
				if (passphrases_share.containsKey(accountIdLong)) {
					secret = passphrases_share.get(accountIdLong);	
				}

			} else if ("SOLO".equals(secret) || "-SOLO".equals(secret)) {
				
				if (bALLOW_OTHER_SOLO_MINERS == false) {
					response.addProperty("result", "bad");
					response.addProperty("message", "Solo seed found but the flag bALLOW_OTHER_SHARE_MINERS for allow other solo miners is turned off.");
					System.out.println("total time "+(System.nanoTime()-startTime));
					return response;
				}
				
				
				bSOLOMINING = true;
				bSHAREMINING = false;
				if (passphrases.containsKey(accountIdLong)) {
					secret = passphrases.get(accountIdLong);	
				}
				
			} else {
			
				// Any other short or null secret falls back to solo, using the stored solo
				// passphrase if the account has one.
				bSOLOMINING = true;
				bSHAREMINING = false;
				
				if (passphrases.containsKey(accountIdLong)) {
					secret = passphrases.get(accountIdLong);	
				}
				
			}
			
		} else {
			
			//IT COULD BE A PHRASE AND SHARE STILL!
			if (secret.endsWith("-SHARE") && (secret.length()>25)) {
				// Strips the 6-character "-SHARE" suffix; the length > 25 test means at least 20
				// characters of phrase remain, e.g. a 26-char value leaves a 20-char phrase.
				secret = secret.substring(0, secret.length()-6);
				bSOLOMINING = false;
				bSHAREMINING = true;
			}

		}
		
		
		
		// Null only when no secretPhrase was sent and the account has no passphrase in the map for
		// the chosen mode.
		if (secret == null) {
			response.addProperty("result", "bad");
			response.addProperty("message", "no seed has been provided for the miner and no seed was found in the solo or shared.");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
		}
		
		
        // The nonce is read as an unsigned 64-bit decimal, so values above Long.MAX_VALUE arrive
        // as negative longs.
        long nonce = Convert.parseUnsignedLong(req.getParameter("nonce"));
        
        // blockheight is optional but, if present, must name the block being mined: with a last
        // height of 1000, only 1001 passes.
        String submissionHeight = Convert.emptyToNull(req.getParameter("blockheight"));
        if (submissionHeight != null) {
			try {
				int height = Integer.parseInt(submissionHeight);
				int our_last_height = BPI.getLastHeight();
				if ((height != our_last_height+1) ) {
					response.addProperty("result", "bad");
					response.addProperty("message", "Given block height does not match current blockchain height");
					System.out.println("total time "+(System.nanoTime()-startTime));
					return response;
				}
			} catch (NumberFormatException e) {
				response.addProperty("result", "bad");
				response.addProperty("message", "Given block height is not a number");
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response;
			}
		}
        
 
        
        //do not let a redlisted miner grind out nonces
        if (BPI.isRedlistedNid(accountIdLong)) {
			// The redlist check runs after mode and height resolution but before any key
			// derivation or generator call.
			response.addProperty("result", "bad");
			response.addProperty("message", accountIdLong + " is REDLISTED");
			System.out.println("total time "+(System.nanoTime()-startTime));
			return response;
        	
        }
        
        byte[] minerPubKey = null;

        Generator.GeneratorState generatorState = null;
        GeneratorStateWithMsg genX = null;

        
        if (bSHAREMINING == true) {
			Peers.setSelfShare();
			
			// In share mode, the key derived from the secret must map to a registered account that
			// equals the submitted accountId, so the phrase must belong to that account.
			minerPubKey = Crypto.getPublicKey(secret);
			
			if (minerPubKey == null) {
				response.addProperty("result", "bad");
				response.addProperty("message", "Bad passphrase :: failed to create generator");
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response;
			}
			
			Long acctId = Account.getId(minerPubKey);
			if (acctId == null || acctId == 0) {
				response.addProperty("result", "bad");
	    	    response.addProperty("message", "failed to create generator :: failed to create generator");
	    	    System.out.println("total time "+(System.nanoTime()-startTime));
	    	    return response;
			}
			
			//get account and key if it is not there, fail
			brs.Account shareMinerAcct = accountService.getAccount(acctId);
			if (shareMinerAcct == null || shareMinerAcct.getPublicKey() == null) {
	            response.addProperty("result", "bad");
	            response.addProperty("message", "failed to create generator :: Miner "+acctId+" must be registered on ANNE to mine with a valid identity.  Onboard via solo mine, from ANNE fren or exchange.");
	            System.out.println("total time "+(System.nanoTime()-startTime));
	            return response;
			} else {
				if (acctId.equals(accountIdLong) == false) {
		            response.addProperty("result", "bad");
		            response.addProperty("message", "failed to create generator :: Shared key does not produce that acct id.");
		            System.out.println("total time "+(System.nanoTime()-startTime));
		            return response;
				}
			}
			
			
			// Height is mandatory here because it is part of the signed message.
			if (submissionHeight == null) {
				response.addProperty("result", "bad");
				response.addProperty("message", "failed to create generator :: block height is required for share mining");
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response;
			}
			AnneCrypto bc = AnneCrypto.getInstance();
			// Cannot throw at this point, since the same string already parsed in the blockheight
			// check.
			int height = Integer.parseInt(submissionHeight);
			
			//sign the account id and height with the miner key
			String msg = acctId+"h:"+height;
			// The signed message is the account id followed by "h:" and the height, e.g.
			// "123h:1001". Its hex signature goes to addShareNonce together with the public key
			// and height.
			byte[] msgBytes = Convert.toBytes(msg);
			byte[] sig = bc.sign(msgBytes, secret);
			
			String sigHex = Convert.toHexString(sig);
			
			CDEBUG.printf(CDEBUG.CYAN, "self sm submit of nid "+accountIdLong);
			
			genX = generator.addShareNonce(nonce, minerPubKey, sigHex, height);
			// A non-null msg from the generator means the share nonce was refused; the text is
			// passed back in the reply.
			if (genX.msg != null) {
				System.out.println("failed generator:"+genX.msg);
				response.addProperty("result", "bad");
				response.addProperty("message", "failed to create generator :: "+genX.msg);
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response;
			}
			
			generatorState = genX.gs;
			
			// Only logs; an un-onboarded node still gets the success reply.
			if (NetworkParametersAnneBase.getInstance().nodeIsOnboarded() == false) {
	    	   NetworkParametersAnneBase.getInstance().scatLog("Thank you for donating your non-onboarded broadcasting SM cuts to the Boosties fund! "+accountIdLong);
	    	}
		} else
		
		
		
		if (bSOLOMINING) {
			// Solo forging checks connectivity first, since forging while offline would fork this
			// node.
			BlockchainProcessorImpl.RUNTIME_MINING_STATUS rms = BPI.canSoloMine();
			//forging while offline would fork this node
			if (rms == BlockchainProcessorImpl.RUNTIME_MINING_STATUS.INTERNET_OFF) {
				JsonObject response2 = new JsonObject();
				response2.addProperty("result", "bad");
				response2.addProperty("message", "cannot forge block if you are not connected to the internet.  This will cause a fork on this node.");
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response2;
			}
			
			minerPubKey = Crypto.getPublicKey(secret);
			if (minerPubKey == null) {
				response.addProperty("result", "bad");
				response.addProperty("message", "failed to create generator :: Bad passphrase.");
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response;
			}
			
			Long acctId = Account.getId(minerPubKey);
			if (acctId == null || acctId == 0) {
				response.addProperty("result", "bad");
				response.addProperty("message", "failed to create generator :: Bad passphrase.");
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response;
			}
			
			// Solo mode is marked on Peers only after the key has been derived and yields a
			// non-zero account id.
			Peers.setSelfSolo();
			
			String deadline_string = Convert.emptyToNull(req.getParameter("deadline"));
			// Stays -1 when the deadline is absent or not a number; it is only printed and plays
			// no part in acceptance.
			int deadline = -1;
			if (deadline_string != null) {
				try {
					deadline = Integer.parseInt(deadline_string);
				} catch (NumberFormatException e) {
					//deadline is only used for logging
					System.out.println("claimed deadline is not a number: "+deadline_string);
				}
			}
			System.out.println("nonce received, "+nonce+" claimed deadline: "+deadline+" sub height:"+submissionHeight);
			
			// Solo nonces are added by passphrase rather than public key; a message or a missing
			// state both count as failure.
			genX = generator.addNonce(secret, nonce);
			if (genX.msg != null || genX.gs == null) {
				response.addProperty("result", "bad");
				response.addProperty("message", "failed to create generator :: "+genX.msg);
				System.out.println("total time "+(System.nanoTime()-startTime));
				return response;
			}
			
			generatorState = genX.gs;
		}
        
        
        // Catches any path that reaches this point without setting generatorState.
        if (generatorState == null) {
            response.addProperty("result", "bad");
	        response.addProperty("message", "failed to create generator (unknown?)");
		    System.out.println("total time "+(System.nanoTime()-startTime));
	        return response;
        }
        
        

        response.addProperty("result", "success");
        response.addProperty("message", "success");
        // solutionSeconds comes from the generator state built by addNonce or addShareNonce.
        response.addProperty("solutionSeconds", generatorState.getSolutionSeconds());
        
        System.out.println("successful nonce, ss:"+generatorState.getSolutionSeconds());
		
		System.out.println("total time "+(System.nanoTime()-startTime));
		return response;
		
	}

    /**
     * Submissions must come by POST.
     */
    @Override
    public boolean requirePost() {
        return true;
    }

}
