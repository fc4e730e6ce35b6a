/*
 * Checks that an alt coin transaction paid an address: the transaction is looked up on a public
 * block explorer (through Tor, like the node's other outside requests), the outputs that reach the
 * address are summed in the coin's smallest unit, and the sum must cover the expected amount.
 * UTXO coins (BTC, BCH, BSV, LTC, DOGE) are read from their outputs, ETH from the transaction's
 * value and USDT_ETH from its ERC-20 transfers; other tickers cannot be verified here. An explorer
 * that cannot be reached, or does not know the txid yet, gives a result that is not found.
 * ADFSWAPS also makes the results of its auto-verify paths here.
 */
package anne.GHOSTNET;

import anne.ANNE;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AltCoinVerifier {

	private static final Logger logger = LoggerFactory.getLogger(AltCoinVerifier.class);

	private static final String EXPLORER = "https://api.blockchair.com/";

	/** What a check found: whether the txid is known, whether it paid enough, and the amounts. */
	public static class VerificationResult {
		public final String txid;
		public final String address;
		public final String ticker;
		public boolean found = false;
		public boolean valid = false;
		public boolean confirmed = false;
		public BigDecimal amountWhole = BigDecimal.ZERO;
		public final BigDecimal expectedWhole;
		public String error = null;

		public VerificationResult(String txid, double wholeAmount, String address, String ticker) {
			this.txid = txid;
			this.address = address;
			this.ticker = ticker;
			this.expectedWhole = BigDecimal.valueOf(wholeAmount);
		}

		public JsonObject getJO() {
			JsonObject jo = new JsonObject();
			jo.addProperty("txid", txid);
			jo.addProperty("address", address);
			jo.addProperty("ticker", ticker);
			jo.addProperty("found", found);
			jo.addProperty("valid", valid);
			jo.addProperty("confirmed", confirmed);
			jo.addProperty("amount", amountWhole.toPlainString());
			jo.addProperty("expected", expectedWhole.toPlainString());
			if (error != null) {
				jo.addProperty("error", error);
			}
			return jo;
		}
	}

	/** A result that takes the transaction as paid in full. */
	public static VerificationResult createMockVerificationResult(String txid, double wholeAmount, String address, String ticker) {
		VerificationResult result = new VerificationResult(txid, wholeAmount, address, ticker);
		result.found = true;
		result.valid = true;
		result.amountWhole = result.expectedWhole;
		return result;
	}

	/** A result that has not seen the transaction yet. */
	public static VerificationResult createMockVerificationResult_notready(String txid, double wholeAmount, String address, String ticker) {
		return new VerificationResult(txid, wholeAmount, address, ticker);
	}

	/** The explorer's name of the chain of a ticker, null for a ticker this class cannot verify. */
	static String chainOf(String ticker) {
		switch (ticker.toUpperCase()) {
			case "BTC":		return "bitcoin";
			case "BCH":		return "bitcoin-cash";
			case "BSV":		return "bitcoin-sv";
			case "LTC":		return "litecoin";
			case "DOGE":	return "dogecoin";
			case "ETH":
			case "USDT_ETH":	return "ethereum";
			default:		return null;
		}
	}

	public static VerificationResult verifyTx(String txid, double wholeAmount, String address, String ticker) {
		VerificationResult result = new VerificationResult(txid, wholeAmount, address, ticker);
		String chain = chainOf(ticker);
		if (chain == null) {
			result.error = "transactions in " + ticker + " cannot be verified by this annode";
			return result;
		}
		JsonObject tx;
		try {
			tx = fetchTx(chain, txid);
		} catch (IOException | RuntimeException e) {
			logger.warn("could not look up {} txid {}: {}", ticker, txid, e.toString());
			result.error = "explorer not reachable: " + e.getMessage();
			return result;
		}
		if (tx == null) {
			result.error = "txid not known yet";
			return result;
		}
		BigInteger paid;
		try {
			JsonObject transaction = tx.getAsJsonObject("transaction");
			String block_id = transaction == null ? null : text(transaction, "block_id");
			result.confirmed = block_id != null && Long.parseLong(block_id) > 0;
			paid = paidTo(tx, address, ticker.toUpperCase());
		} catch (RuntimeException e) {
			logger.warn("unreadable {} txid {} from the explorer: {}", ticker, txid, e.toString());
			result.error = "unreadable explorer answer";
			return result;
		}
		result.found = true;
		result.amountWhole = new BigDecimal(paid).movePointLeft(AltCoinUtils.getDecimals(ticker));
		BigInteger expected = result.expectedWhole.movePointRight(AltCoinUtils.getDecimals(ticker)).toBigInteger();
		result.valid = paid.compareTo(expected) >= 0;
		return result;
	}

	/** The explorer's record of the transaction, null when it does not know it. */
	private static JsonObject fetchTx(String chain, String txid) throws IOException {
		String url = EXPLORER + chain + "/dashboards/transaction/" + URLEncoder.encode(txid, StandardCharsets.UTF_8);
		HttpURLConnection connection = ANNE.torSafeExternal(url);
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		if (connection.getResponseCode() == 404) {
			return null;
		}
		String body;
		try (InputStream in = connection.getInputStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		JsonElement data = JsonParser.parseString(body).getAsJsonObject().get("data");
		if (data == null || !data.isJsonObject()) {
			return null;
		}
		for (String key : data.getAsJsonObject().keySet()) {
			if (key.equalsIgnoreCase(txid)) {
				JsonElement tx = data.getAsJsonObject().get(key);
				return tx.isJsonObject() ? tx.getAsJsonObject() : null;
			}
		}
		return null;
	}

	/** The sum, in the coin's smallest unit, of what the transaction paid to address. */
	private static BigInteger paidTo(JsonObject tx, String address, String ticker) {
		BigInteger sum = BigInteger.ZERO;
		if (ticker.equals("ETH")) {
			JsonObject transaction = tx.getAsJsonObject("transaction");
			if (transaction != null && address.equalsIgnoreCase(text(transaction, "recipient"))) {
				sum = sum.add(new BigInteger(text(transaction, "value")));
			}
		} else if (ticker.equals("USDT_ETH")) {
			JsonObject layer2 = tx.getAsJsonObject("layer_2");
			JsonArray transfers = layer2 == null ? null : layer2.getAsJsonArray("erc_20");
			if (transfers != null) {
				for (JsonElement je : transfers) {
					JsonObject transfer = je.getAsJsonObject();
					if ("USDT".equalsIgnoreCase(text(transfer, "token_symbol")) && address.equalsIgnoreCase(text(transfer, "recipient"))) {
						sum = sum.add(new BigInteger(text(transfer, "value")));
					}
				}
			}
		} else {
			JsonArray outputs = tx.getAsJsonArray("outputs");
			if (outputs != null) {
				for (JsonElement je : outputs) {
					JsonObject output = je.getAsJsonObject();
					if (address.equals(text(output, "recipient"))) {
						sum = sum.add(new BigInteger(text(output, "value")));
					}
				}
			}
		}
		return sum;
	}

	private static String text(JsonObject jo, String key) {
		JsonElement je = jo.get(key);
		return je == null || je.isJsonNull() ? null : je.getAsString();
	}
}
