/*
 * Looks up a coin's USD price over HTTP for the TICKER request parameter, trying each entry in
 * PRICE_SOURCES in order and returning the first positive price. For each source, the ticker is
 * first mapped to the form that service expects: a symbol, a lowercase id or a Kraken pair. Then
 * the JSON body is fetched and the price is read from that source's response layout. The result is
 * a JSON object with status "good" and the price, or status "bad" once every source has failed or
 * been skipped.
 */
package anne.GHOSTNET;

import anne.http.APITag;

import brs.http.APIServlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

public class AltCoinPriceDiscovery extends APIServlet.JsonRequestHandler {

    public AltCoinPriceDiscovery() {
        // The handler is registered under the experimental and altdata tags and reads a single
        // parameter, TICKER.
        super(new APITag[]{APITag.EXPERIMENTAL, APITag.ALTDATA}, "TICKER");
    }

    // price sources, tried in this order
    private static final String[][] PRICE_SOURCES = {
            {"Binance",      "https://api.binance.com/api/v3/ticker/price?symbol=%sUSDT"},
            {"CoinGecko",    "https://api.coingecko.com/api/v3/simple/price?ids=%s&vs_currencies=usd"},
            {"Kraken",       "https://api.kraken.com/0/public/Ticker?pair=%sUSD"},
            {"Blockchain",   "https://blockchain.info/ticker"}, // BTC-only
    };

    @Override
    protected JsonElement processRequest(HttpServletRequest req) {

        // Used as given, so matching in the helper switches is case-sensitive. Only the Blockchain
        // check ignores case.
        String ticker = req.getParameter("TICKER");
        if (ticker == null) {
            JsonObject jo = new JsonObject();
            jo.addProperty("status", "bad");
            jo.addProperty("message", "missing TICKER parameter.");
            return jo;
        }

        String symbol = getSymbol(ticker);  // e.g. USDT_ETH -> USDT
        String id = getId(ticker);          // e.g. BTC -> bitcoin (coingecko)

        for (String[] source : PRICE_SOURCES) {
            String name = source[0];
            String template = source[1];
            String url;

            // Each source's name picks which mapped form of the ticker goes into its template. For
            // "ETH", the URLs are built with "ETH", then "ethereum", then "XETHZUSD", and the
            // Blockchain entry is skipped.
            switch (name) {
                case "CoinGecko":
                    url = String.format(template, id);
                    break;
                case "CryptoCompare":
                case "Binance":
                case "CoinCap":
                    url = String.format(template, symbol);
                    break;
                case "Kraken":
                    url = String.format(template, getKrakenPair(ticker));
                    break;
                case "Blockchain":
                    if (!ticker.equalsIgnoreCase("BTC")) {
                        // Skips to the next source without making any request.
                        continue; // Blockchain.info only supports BTC
                    }
                    url = template;
                    break;
                default:
                    // An entry whose name has no case here is never queried.
                    continue;
            }

            // A network error or a non-JSON body from one source is swallowed here, and the loop
            // moves on to the next source.
            try {
                System.out.println("using url: " + url );
                String response = getUrl(url);
                double price = parsePrice(response, name, ticker);
                // parsePrice returns -1.0 when it cannot read a price, so any zero or negative
                // value is treated like a failure and the next source is tried.
                if (price > 0) {
                    JsonObject jo = new JsonObject();
                    jo.addProperty("ticker", ticker);
                    jo.addProperty("price", price);
                    jo.addProperty("status", "good");
                    return jo;
                }
            } catch (Exception e) {
                // try next source
            }
        }

        // Reached only when no source produced a positive price.
        JsonObject jo = new JsonObject();
        jo.addProperty("ticker", ticker);
        jo.addProperty("status", "bad");
        jo.addProperty("message", "all price discovery services failed.");
        return jo;

    }

    /**
     * Each connect and each read may wait up to 20 seconds, so one request can take several of
     * these waits. Lines are joined without separators, which is harmless for JSON.
     * HttpURLConnection.getInputStream throws on error status codes, and that exception reaches
     * the caller's catch.
     */
    private static String getUrl(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");

        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder response = new StringBuilder();
        String line;
        try {
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
        } finally {
            in.close();
            conn.disconnect();
        }

        return response.toString();
    }

    /**
     * Any missing field, wrong JSON type or bad number throws inside the try and becomes -1.0. An
     * unknown source name also falls through to -1.0.
     */
    private static double parsePrice(String response, String source, String coin) {
        try {
            JsonObject obj = JsonParser.parseString(response).getAsJsonObject();

            switch (source) {
                case "CoinCap":
                    return obj.getAsJsonObject("data").get("priceUsd").getAsDouble();

                case "CryptoCompare":
                    return obj.get("USD").getAsDouble();

                case "Binance":
                    return Double.parseDouble(obj.get("price").getAsString());

                case "CoinGecko":
                    // The id is recomputed from the raw ticker so the lookup key matches the one
                    // substituted into the URL.
                    String id = getId(coin);
                    return obj.getAsJsonObject(id).get("usd").getAsDouble();

                case "Kraken":
                    String pair = getKrakenPair(coin);
                    JsonObject result = obj.getAsJsonObject("result");
                    // The result object is keyed by the same pair string sent in the request. The
                    // first element of the "c" array is read as a numeric string.
                    JsonObject ticker = result.getAsJsonObject(pair);
                    JsonArray priceArr = ticker.getAsJsonArray("c");
                    return Double.parseDouble(priceArr.get(0).getAsString());

                case "Blockchain":
                    return obj.get("USD").getAsJsonObject().get("last").getAsDouble();

            }
        } catch (Exception e) {
            // unparseable response counts as no price
        }

        return -1.0;
    }

    /**
     * Maps a ticker to an exchange symbol. All three USDT variants collapse to "USDT", and an
     * unlisted ticker is returned unchanged.
     */
    private static String getSymbol(String coin) {
        switch (coin) {
            case "USDT_TRX":
            case "USDT_BSC":
            case "USDT_ETH": return "USDT";
            case "BTC": return "BTC";
            case "ETH": return "ETH";
            case "LTC": return "LTC";
            case "DOGE": return "DOGE";
            case "BCH": return "BCH";
        }
        return coin;
    }

    /**
     * An unlisted ticker is only lowercased, so "XMR" becomes "xmr".
     */
    private static String getId(String coin) {
        switch (coin) {
            case "USDT_TRX":
            case "USDT_BSC":
            case "USDT_ETH": return "tether";
            case "BTC": return "bitcoin";
            case "ETH": return "ethereum";
            case "LTC": return "litecoin";
            case "DOGE": return "dogecoin";
            case "BCH": return "bitcoin-cash";
        }
        return coin.toLowerCase();
    }
    /**
     * An unlisted ticker goes through getSymbol and gets "USD" appended, so "USDT_TRX" becomes
     * "USDTUSD".
     */
    private static String getKrakenPair(String coin) {
        switch (coin) {
            case "BTC": return "XXBTZUSD";
            case "ETH": return "XETHZUSD";
            case "LTC": return "XLTCZUSD";
            case "DOGE": return "DOGEUSD";
            case "BCH": return "BCHUSD";
        }
        return getSymbol(coin) + "USD";
    }

}
