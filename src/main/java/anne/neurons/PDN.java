/*
 * Private data neurons. A PDN is a keyless neuron made under one of three parent classes, which
 * decide who may read what it holds: public access, VIP, or the bearer of a token. Its data is
 * asked for with a query relon and given with a response relon; a query carries no payment and
 * goes through its own API, a response is a type 7 child relon with no node fee.
 */
package anne.neurons;

import anne.utils.Conversions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PDN {

	public static final Long NID_PDN_PUBLIC_ACCESS = Conversions.getSeededLongFromString("pdn class public access");
	public static final Long NID_PDN_VIP = Conversions.getSeededLongFromString("pdn class vip");
	public static final Long NID_PDN_BEARER_TOKEN = Conversions.getSeededLongFromString("pdn class bearer token");

	/** reln of the relon that asks a PDN for its data. */
	public static final Long NID_PDN_QUERY = Conversions.getSeededLongFromString("pdn query");
	/** reln of the relon that answers a PDN query. */
	public static final Long NID_PDN_RESP = Conversions.getSeededLongFromString("pdn response");

	public static final List<Long> PDN_CLASSES = Collections.unmodifiableList(Arrays.asList(
			NID_PDN_PUBLIC_ACCESS, NID_PDN_VIP, NID_PDN_BEARER_TOKEN));

	/**
	 * True when the nid is one of the three PDN parent classes.
	 */
	public static Boolean IsPDN_class(Long class_nid) {
		if (class_nid == null) {
			return false;
		}
		return PDN_CLASSES.contains(class_nid);
	}

	public static Boolean isValidPDNQuery(long reln) {
		return NID_PDN_QUERY.longValue() == reln;
	}

	public static Boolean isValidResp(long reln) {
		return NID_PDN_RESP.longValue() == reln;
	}

}
