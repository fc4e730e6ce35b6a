/*
 * Handles an HTTP request that takes the other side of an ASDF risk offer: a type 7 child relon
 * from the ASDF with the take-yes or take-no reln, whose "to" is the txid (to_type 2) of a stored
 * make offer on the same ASDF. A take-yes answers a make-no and a take-no a make-yes. The stake,
 * the payees and the checks on the ASDF are those of ASDFMakeYesNoRisk.
 */
package anne.http.broadcasters.ChildRelons;

import anne.db.tables.records.RelonsRecord;
import anne.tx.tx.childrelons.ASDFTakeYesNoRiskTx;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.exceptions.AE_HTTP;

import brs.TransactionType;
import brs.http.APITransactionManager;
import brs.services.ParameterService;

import com.google.gson.JsonElement;

public final class ASDFTakeYesNoRisk extends ASDFMakeYesNoRisk {

	public ASDFTakeYesNoRisk(ParameterService parameterService, APITransactionManager apiTransactionManager) {
		super(parameterService, apiTransactionManager);
	}

	@Override
	protected boolean isRiskReln(long reln) {
		return reln == Consts2.NID_ASDF_TAKE_YES.longValue() || reln == Consts2.NID_ASDF_TAKE_NO.longValue();
	}

	@Override
	protected JsonElement checkRiskReference(long asdf_nid, long reln, byte to_type, String to) {
		if(to_type != 2) return AE_HTTP.ERROR_INCORRECT_REQUEST("An ASDF risk taker must name the offer's txid (to_type 2).", AE_HTTP.INVALID_TO_TYPE);
		Long offer_txid = Conversions.getSignedLong(to);
		RelonsRecord offer = offer_txid == null ? null : DBHelper.getRelon(offer_txid);
		if(offer == null) return AE_HTTP.ERROR_INCORRECT_REQUEST("No ASDF risk offer " + to + " to take.", AE_HTTP.INVALID_TO);
		Long wanted = reln == Consts2.NID_ASDF_TAKE_YES.longValue() ? Consts2.NID_ASDF_MAKE_NO : Consts2.NID_ASDF_MAKE_YES;
		if(!wanted.equals(offer.getReln()) || offer.getFromNid().longValue() != asdf_nid)
			return AE_HTTP.ERROR_INCORRECT_REQUEST("Relon " + to + " is not the opposite offer on this ASDF.", AE_HTTP.INVALID_TO);
		return null;
	}

	@Override
	protected TransactionType transactionType() {
		return ASDFTakeYesNoRiskTx.INSTANCE;
	}

}
