/*
 * Reads the recipient of an API request: the "recipient" parameter, an account id in decimal or
 * an address (AnneAddress.fromEither), which may carry the recipient's public key.
 */
package anne.utils;

import normelia.entity.AnneAddress;

import javax.servlet.http.HttpServletRequest;

public final class AddressUtils {

	private AddressUtils() {}

	/** Null when the parameter is missing or is no valid id or address. */
	public static AnneAddress fromRequestParameter(HttpServletRequest req) {
		String recipient = req.getParameter("recipient");
		if (recipient == null || recipient.trim().isEmpty()) {
			return null;
		}
		try {
			return AnneAddress.fromEither(recipient);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
