/*
 * Configures the main ANNE network. It writes the static default P2P and web ports on ANNE, then
 * stores the name, unsigned genesis block id, address prefix, value suffix and bootstrap
 * connection count as properties.
 */
package anne.net;

import anne.ANNE;
import anne.props.Props;
import anne.utils.Conversions;

//-1883656844156229160
public class NetworkParametersAnne extends NetworkParametersAnneBase {

	public NetworkParametersAnne() {
		ANNE.DEFAULT_P2P_PORT = 12125;
		ANNE.DEFAULT_WEB_PORT = 12126;
		
		setProperty(Props.NETWORK_NAME, "ANNE");
		long id = Long.parseLong("-1883656844156229160");
		String unsigned_id = Conversions.getUnsignedString(id);
		setProperty(Props.GENESIS_BLOCK_ID, unsigned_id);
		
		setProperty(Props.ADDRESS_PREFIX, "A");
		setProperty(Props.VALUE_SUFIX, "ANNE");

		setProperty(Props.P2P_NUM_BOOTSTRAP_CONNECTIONS, "1");
	}
	
}
