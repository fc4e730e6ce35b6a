/*
 * Holds a SIGVET value and an optional JSON response meant for immediate return.
 */
package anne.peer;

import com.google.gson.JsonObject;

public class torcom_security {
	PeerImpl.SIGVET sigvet;
	public JsonObject return_signal = null;

	public torcom_security(PeerImpl.SIGVET s) {
		sigvet=s;
	}
	
	public void setImmediateReturnSignal(JsonObject jo) {
		return_signal = jo;
	}
}
