/*
 * Tallies connection and cool-off counts once, at construction, over all known peers that have an
 * EQ record. From those tallies it decides whether enough of those peers are connected and not
 * cooled off.
 */
package anne;

import anne.peer.Peer;
import anne.peer.PeerEQ;
import anne.peer.Peers;

import java.util.Collection;

public class MetaSelfTorAnalysis {
    public int cooled_off = 0;
    public int total_cools = 0;
    public int in_connected = 0;
    public int in_not_connected = 0;
    public int base = 0;

    public MetaSelfTorAnalysis(){
        //run analysis and save results in MetaSelfTorAnalysis object
        Collection<Peer> peers = Peers.getAllPeers();
        for (Peer opeer : peers) {
            PeerEQ eq = opeer.getEQ();
            if (eq == null) continue;
            base++;
            if (eq.cool_reason != null && eq.cool_reason.length() > 0)
                cooled_off++;
            total_cools += eq.cools;
            if (eq.peer_in_state == Peer.State.CONNECTED)
                in_connected++;
            else
                in_not_connected++;
        }
    }
    
   
    public Boolean doOurInssWork() {
      	if (base == 0) return false; //not even one EQ gathered yet
        // The integer percentage truncates: 2 connected of 3 gives 66, while 1 of 3 gives 33,
        // which fails the 50 threshold.
        int per = in_connected * 100 / base;
        if (per < 50) return false; //less than half of elites are connected

        if (cooled_off > 0) {
            // Exactly half cooled off still passes: with base 4 and 2 cooled, 4 is not greater
            // than 4.
            if ((cooled_off*2 > base)){
                return false; //more than half of elites are in coolOff
            }
        }        
        return true;
    }
    
}
