/*
 * Holds the result of checking a peer: the pass flag, optional vetting detail and a JSON signal to
 * send back.
 */
package anne.peer;

import com.google.gson.JsonObject;

public class PeerSig {
    public PeerImpl peer;
    public Boolean passed;
    public String getAddr;
    public String triedToSpoofIp;
    public String msg;
    public Boolean bMAX_REACHED=false;
    /**
     * Stays null until setImmediateReturnSignal is called.
     */
    public JsonObject return_signal = null;
    public PeerImpl.SIGVET sigvet = null; //not always specified

    /**
     * p must be a PeerImpl at runtime, or the cast throws ClassCastException.
     */
    public PeerSig(Peer p, Boolean passed){
        this.peer = (PeerImpl)p;
        this.passed = passed;
    }
    public PeerSig(PeerImpl p, boolean passed, PeerImpl.SIGVET sigvet) {
        this.peer = p;
        this.passed = passed;
        this.sigvet = sigvet;
    }
    public void setImmediateReturnSignal(JsonObject sig) {
        this.return_signal = sig;
    }
}
