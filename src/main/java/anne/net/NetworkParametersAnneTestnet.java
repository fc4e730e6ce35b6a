/*
 * Configures the ANNE test network with its own ports, name, application property, address prefix
 * and value suffix. Because the ports are static fields on ANNE, whichever parameters class is
 * constructed last decides them.
 */
package anne.net;

import anne.ANNE;
import anne.props.Props;
import anne.utils.Conversions;

public class NetworkParametersAnneTestnet extends NetworkParametersAnneBase {

	public NetworkParametersAnneTestnet() {
		ANNE.DEFAULT_P2P_PORT = 9115;
		ANNE.DEFAULT_WEB_PORT = 9116;
		
		setProperty(Props.NETWORK_NAME, "ANNE-TESTNET");
		setProperty(Props.APPLICATION, "ANNE-TESTNET");
		long id = Long.parseLong("-1883656844156229160");
		String unsigned_id = Conversions.getUnsignedString(id);
		setProperty(Props.GENESIS_BLOCK_ID, unsigned_id);
		
		setProperty(Props.ADDRESS_PREFIX, "T-A");
		setProperty(Props.VALUE_SUFIX, "T-ANNE");

		setProperty(Props.P2P_NUM_BOOTSTRAP_CONNECTIONS, "1");
	}
	
}
