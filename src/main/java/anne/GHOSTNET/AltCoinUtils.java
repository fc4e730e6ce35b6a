/*
 * Converts coin amounts between whole units and each coin's smallest integer unit, using a
 * per-ticker count of decimal places. Ticker lookup is case-insensitive, and unknown tickers fall
 * back to 8 decimals.
 */
package anne.GHOSTNET;

import java.math.BigDecimal;

public class AltCoinUtils {

    private static final int BTC_DECIMALS   = 8;
    private static final int BCH_DECIMALS   = 8;
    private static final int BSV_DECIMALS   = 8;
    private static final int LTC_DECIMALS   = 8;
    private static final int DOGE_DECIMALS  = 8;
    private static final int ETH_DECIMALS   = 18;
    private static final int USDT_DECIMALS  = 6;
    private static final int XMR_DECIMALS   = 12;

    /**
     * For example, ETH 1.5 becomes 1.5 × 10^18 = 1500000000000000000. Any fraction smaller than
     * one lowest unit is dropped, and a result outside the long range throws ArithmeticException.
     */
    public static long wholeToLowest(String ticker, BigDecimal wholeCoins) {
        int decimals = getDecimals(ticker);
        return wholeCoins.multiply(BigDecimal.TEN.pow(decimals)).toBigInteger().longValueExact();
    }

    /**
     * Dividing by a power of ten always terminates, so divide without a scale never throws here.
     * For example, USDT_TRX 2500000 becomes 2.5.
     */
    public static BigDecimal lowestToWhole(String ticker, long lowestUnits) {
        int decimals = getDecimals(ticker);
        return BigDecimal.valueOf(lowestUnits).divide(BigDecimal.TEN.pow(decimals));
    }

    public static int getDecimals(String ticker) {
        switch (ticker.toUpperCase()) {
            case "BTC":     return BTC_DECIMALS;
            case "BCH":     return BCH_DECIMALS;
            case "BSV":     return BSV_DECIMALS;
            case "LTC":     return LTC_DECIMALS;
            case "DOGE":    return DOGE_DECIMALS;
            case "ETH":     return ETH_DECIMALS;
            case "USDT_ETH":
            case "USDT_BSC":
            case "USDT_TRX":    return USDT_DECIMALS;
            case "XMR":     return XMR_DECIMALS;
            default:        return 8; // default to 8 if unknown
        }
    }

    /**
     * The BigDecimal constructor throws NumberFormatException when amountStr is not a decimal
     * number.
     */
    public static long parseToLowest(String ticker, String amountStr) {
        BigDecimal wholeCoins = new BigDecimal(amountStr);
        return wholeToLowest(ticker, wholeCoins);
    }

}
