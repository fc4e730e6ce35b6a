/*
 * Reads an amount of annecoin typed by a person into annies (100 annies per annecoin): "12",
 * "12.5", "1,000.25". Anything else, or more than two decimals, gives null.
 */
package anne.gui;

import java.math.BigDecimal;

public class AmountParser {
	public static final long ANNIES_PER_ANNECOIN = 100L;

	public static Long parseToAnnies(String text) {
		if (text == null) { return null; }
		String s = text.trim().replace(",", "");
		if (!s.matches("\\d+(\\.\\d{0,2})?|\\.\\d{1,2}")) { return null; }
		try {
			return new BigDecimal(s).multiply(BigDecimal.valueOf(ANNIES_PER_ANNECOIN)).longValueExact();
		} catch (ArithmeticException e) {
			return null;
		}
	}
}
