/*
 * The neurons an API provider is described with: the type of its input data, the data points and
 * runs of an oracle, the path to the results in the provider's answer, the live variables and
 * parameters of its URI, and the provider's URI itself. BOOTFIX makes each of them at boot when it
 * is missing.
 */
package anne.APROVIDERS;

import anne.utils.Conversions;

public class APIMaker {

	public static final Long NID_INPUT_DATA_TYPE = Conversions.getSignedLong("7777777777000002001");
	public static final Long NID_ORACLE_DATA_POINT = Conversions.getSignedLong("7777777777000002002");
	public static final Long NID_ORACLE_DATA_RUN = Conversions.getSignedLong("7777777777000002003");
	public static final Long NID_RESULTS_OBJ_PATH = Conversions.getSignedLong("7777777777000002004");
	public static final Long NID_LIVE_URI_VARS = Conversions.getSignedLong("7777777777000002005");
	public static final Long NID_URI_PARAMS = Conversions.getSignedLong("7777777777000002006");
	public static final Long NID_PROVIDER_URI = Conversions.getSignedLong("7777777777000002007");
}
