/*
 * Builds an invitee's reply to a pending anjucator invitation. The sender account is resolved and
 * screened, fee and balance are checked with a zero amount, and the relon fields must conform. The
 * to value must be a relon reference: it is parsed as the txid of a Collab3 record. That record
 * must exist, carry the NID_ANJUCATOR reln, name the sender as its to-a party and still be of the
 * pending anj type, and the reply's own reln must be one that TheGovenor accepts. The reply is a
 * SelfRelonAttachment with no payment recipients.
 */
package anne.http.broadcasters.SelfRelons;

import anne.ANNE;
import anne.db.tables.records.Collab3Record;
import anne.http.APITag;
import anne.tx.attachment.SelfRelonAttachment;
import anne.tx.tx.selfrelons.AnjInviteRespTx;
import anne.utils.ANNEValidation;
import anne.utils.Collab3Helper;
import anne.utils.Consts;
import anne.utils.Conversions;
import anne.utils.TheGovenor;
import anne.utils.TheMother;
import anne.utils.exceptions.AE_HTTP;

import brs.Account;
import brs.LegacyException;
import brs.http.APITransactionManager;
import brs.http.CreateTransaction;
import brs.http.ParameterParser;
import brs.services.ParameterService;

import com.google.gson.JsonElement;

import javax.servlet.http.HttpServletRequest;

public final class MakeAnjInviteResp extends CreateTransaction {
	
	private final ParameterService parameterService;

	public MakeAnjInviteResp(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		// No amount parameter is declared; the reply carries no payment.
		super(new APITag[] {APITag.HYPERGRAPH, APITag.CREATE_TRANSACTION}, apiTransactionManager, "type", "reln", "to_type", "to");
		this.parameterService = parameterService;
	}

	@Override
	protected JsonElement processRequest(HttpServletRequest req) throws LegacyException {
		
		//REQUIREMENTS
		final Account account = parameterService.getSenderAccount(req);
		final long senderNid = TheMother.getSender(account);
		// A zero id from TheMother.getSender stops the request as redlisted.
		if (senderNid==0L) return AE_HTTP.REDLISTED(senderNid);
		// The replier is always the sending account; the invitation is matched against this id
		// below.
		long inviteeReplierNid = account.id;
		byte type = ParameterParser.getByte(req,"type",true);
		long response_reln = Conversions.getNid(req,"reln",true);
		byte to_type = ParameterParser.getByte(req,"to_type",true);
		String to = ParameterParser.getString(req, "to", true);
		
		//BASIC fee/balance validation
		long have_funds = account.getBalanceANNIES();
		long mining_fee_paid = ParameterParser.getLong(req,"feeANNIES",true);
		// With a zero amount and zero extra fee, only the mining fee has to be covered by the
		// balance.
		JsonElement invalid = ANNEValidation.feeAndBalanceAE(have_funds,0L,mining_fee_paid,0L,to_type);
		if (invalid!=null) return invalid;
		JsonElement malformed = ANNEValidation.validateRelonConformityAE(type, response_reln, to_type, to);
		if (malformed!=null) return malformed;
		
		//ONLY ALLOW FOR TO_TYPE_RELON
		if (to_type != 2)  {
			// Only to_type 2, a relon reference, is allowed, because the to value is then read as
			// a transaction id.
			return AE_HTTP.ERROR_INVALID(AE_HTTP.INVALID_TO_TYPE,""+to_type,"to type","anj invite response");
		}
		
		//DO NOT ALLOW BLANK REFERENCEHASH!
		String refhash = ParameterParser.getString(req, "referencedTransactionFullHash", true);
		// A reference hash is required even though the invitation is located through to, not
		// through this hash.
		if (refhash==null||refhash.isEmpty())return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("must include refhash for collab responses");
		
		//REFERENCED COLLAB3 RELON INTEGRITY
		Long txid = Conversions.getSignedLong(to);
		// The to string is parsed as a signed long txid to find the referenced collab record; no
		// record means an invalid to.
		final Collab3Record collabRec = Collab3Helper.getCollabByTXID(txid);
		if (collabRec==null) {
			return AE_HTTP.ERROR_INVALID(AE_HTTP.INVALID_TO,to,"to (no such txid exists)","collab responses");
		}
		Long anj_invite_relon_reln_nid = collabRec.getReln();
		Long anj_invite_relon_to_a = collabRec.getToA();
		// The referenced record must be an anjucator invitation; other collab kinds cannot be
		// answered here.
		if (!(anj_invite_relon_reln_nid.longValue()==Consts.NID_ANJUCATOR)) {
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("invalid reln for anj invite response.");
		}
		if (!TheGovenor.validAnjInviteResponseReln(response_reln)) {
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("invalid reln for anj invite response.");
		}
		//CHECK ANJUCATOR VALIDITY MATCH WITH WHO IS BEING INVITED RESPONSE TO
		if (!(anj_invite_relon_to_a.longValue()==inviteeReplierNid)) {
			// Only the party named in the invitation's to-a field may reply.
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("no access to reply to this.");
		}
		//REFERENCED ANJ INVITE MUST STILL BE PENDING
		if (!(collabRec.getCollabType()==Collab3Helper.TYPE_PENDING_ANJ)) {
			// Only invitations whose collab type is still TYPE_PENDING_ANJ can be replied to.
			return AE_HTTP.ERROR_ILLEGAL_ATTEMPT("invalid referenced anj invite relon");
		}
		
		//form the anj invite response
		SelfRelonAttachment relon = new SelfRelonAttachment(inviteeReplierNid,type, response_reln,
	      		to_type,to,null,ANNE.getBlockchain().getHeight(),AnjInviteRespTx.INSTANCE);
		// The transaction is created with zero amount and no recipient account.
		return createTransaction(req, account, null, 0L, relon);

	}

	
}
