/*
 * Checks an alt coin payment for the swap flow: whether transaction "txid" of coin "ticker" paid at
 * least "amount" (whole coins) to "address", as AltCoinVerifier reads it from a block explorer.
 * The answer carries the verification result with status good when the payment is found and
 * covers the amount, and bad otherwise.
 */
package anne.GHOSTNET;

import anne.http.APITag;

import brs.http.APIServlet;
import brs.http.JSONResponses;
import brs.http.ParameterException;
import brs.http.ParameterParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

public class VerifyAltCoin extends APIServlet.JsonRequestHandler {

    public VerifyAltCoin() {
        super(new APITag[]{APITag.GHOSTNET, APITag.CROSS_CHAIN}, "ticker", "txid", "address", "amount");
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) throws ParameterException {
        String ticker = ParameterParser.getString(req, "ticker", true);
        String txid = ParameterParser.getString(req, "txid", true);
        String address = ParameterParser.getString(req, "address", true);
        String amountStr = ParameterParser.getString(req, "amount", true);
        double amount;
        try {
            amount = Double.parseDouble(amountStr.trim());
        } catch (NumberFormatException e) {
            throw new ParameterException(JSONResponses.incorrect("amount"));
        }
        if (amount <= 0) {
            throw new ParameterException(JSONResponses.incorrect("amount"));
        }

        AltCoinVerifier.VerificationResult result = AltCoinVerifier.verifyTx(txid, amount, address, ticker);
        JsonObject jo = result.getJO();
        jo.addProperty("status", result.found && result.valid ? "good" : "bad");
        return jo;
    }
}
