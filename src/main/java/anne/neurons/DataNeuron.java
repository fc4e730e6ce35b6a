/*
 * Holds one neuron, identified by an unsigned decimal id string, and fills its fields from stored
 * relations on demand. loadOuts reads the on-chain outgoing relations and derives the be, sponsor,
 * owner, name and description values from them. loadGhostOuts reads admin and super-admin
 * relations that are kept only on this node. The constructor loads nothing, so the derived fields
 * stay null until a load method runs.
 */
package anne.neurons;

import anne.db.tables.records.NarrRecord;
import anne.db.tables.records.NeuronsRecord;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;
import anne.utils.LOCALRELONHELPER;

import java.util.ArrayList;
import java.util.Collection;

public class DataNeuron {

	public Long nid = null;
	public String nidlongstr = null;
	
	public Collection<NarrRecord> out_relons = null;
	
	// --- derived fields ---
	public Long be_nid = null;
	public String text = null;
	
	public Long sponsored_by_nid = null;
	public Long owned_by_nid = null;
	
	public String desc = null;
	
	public Boolean bFOUND_ON_DATACHAIN = false;
	
	public Collection<RelonsThisAnnodeOnlyRecord> ghost_out_relons = null;

    public DataNeuron(String nidlongstr) {
        // nid keeps the signed long form that the database lookups below take, while nidlongstr
        // keeps the caller's string.
        this.nid = Conversions.getSignedLong(nidlongstr);
        this.nidlongstr = nidlongstr;
    }
    
    public void loadGhostOuts() {
		ArrayList<Long> froms = new ArrayList<Long>();
		froms.add(nid);
		
		ArrayList<Long> relns = new ArrayList<Long>();
		relns.add(Consts2.NID_ADMIN);
		relns.add(Consts2.NID_SUPER_ADMIN);
		
		ghost_out_relons = LOCALRELONHELPER.getRelonsByCriteria(
				froms, null, 
				relns, null, 
				null, null, true);
	}

    public void loadOuts() {
        out_relons = DBHelper.getAllOuts_asc(nid);
        
        // A neuron with no relations still counts as found when its neuron record exists; only a
        // missing record leaves bFOUND_ON_DATACHAIN false.
        if (out_relons == null || out_relons.size() == 0) {
        	NeuronsRecord nr = DBHelper.getNeuron(nid);
        	if (nr == null) { bFOUND_ON_DATACHAIN = false; return; }
        }

        bFOUND_ON_DATACHAIN = true;
        if (out_relons == null) return;
        for (NarrRecord narr : out_relons) {

        	// Relations arrive in ascending order and each of these three fields is set only while
        	// it is still null, so the first non-null value wins.
        	if (be_nid == null) {
        		if (narr.getBe() != null) be_nid = narr.getBe();
        	}
        	if (sponsored_by_nid == null) {
        		if (narr.getSponsoredBy() != null) sponsored_by_nid = narr.getSponsoredBy();
        	}
        	if (owned_by_nid == null) {
        		if (narr.getOwnedBy() != null) owned_by_nid = narr.getOwnedBy();
        	}
        	
			// if a name is a reln
			if (narr.getType().byteValue() == 1) {
				// Unlike the three fields above, text and desc are overwritten on every match, so
				// the last matching relation wins.
				if (narr.getReln().longValue() == Consts.NID_NAME.longValue()) {
					this.text = narr.getToS();
				}	
			}
			
			// if desc is a reln
			if (narr.getType().byteValue() == 0) {

				if (narr.getReln().longValue() == Consts.NID_DESC.longValue()) {
					this.desc = narr.getToS();
				}		
			}
        }
    }
    
}
