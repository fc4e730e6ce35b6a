/*
 * Serves a peer's neuron audit, either as pages of stored neuron records with their text and
 * height or, when the peer reports neurons we lack, as a background repair. When automatic
 * approval is disabled, a request proceeds only if the peer holds approval for the audit id it
 * sends. Otherwise the reply asks it to wait, and the GUI, if running, is prompted. Paging follows
 * the offset the peer sends, which it takes from the previous reply's next_offset.
 */
package anne.peer;

import anne.ANNE;
import anne.ANNEGUI;
import anne.AnnePeerStream.NIDAUDIT;
import anne.Block;
import anne.BlockchainProcessorImpl;
import anne.db.tables.records.NaplexRecord;
import anne.props.Props;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import brs.Blockchain;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

final class GetNidAudit implements PeerServlet.PeerRequestHandler {

    
    private final Blockchain blockchain;
    /**
     * Maximum number of records fetched for one page.
     */
    private final int RECORDS = 12000;

    GetNidAudit(Blockchain blockchain) {
       
        this.blockchain = blockchain;

    }

	@Override
	public JsonElement processRequest(JsonObject request, Peer peer) {

	    JsonObject response = new JsonObject();
	    
	    JsonArray neurons = new JsonArray();
	    Integer neuron_audit_id = null;
	    if(request.get("neuron_audit_id") != null) {
	        neuron_audit_id = JSON.getAsInt(request.get("neuron_audit_id"));
	    }
	    // Without auto-approval the audit id is required. The waiting reply carries only
	    // neuron_audit_wait_approval and none of the chain status fields added at the end.
	    if(!ANNE.getPropertyService().getBoolean(Props.P2P_AUTO_APPROVE_NEURON_AUDITS)) {
	        if (neuron_audit_id == null || !((PeerImpl)peer).hasAuditApproval(neuron_audit_id)) {

	            response.addProperty("neuron_audit_wait_approval", true);
	            if (ANNEGUI.getInstance() != null) {
                    ANNEGUI.getInstance().popupAuditRequest(peer);
                }
	            return response;
	        }
	    }
	    
	    int offset =   JSON.getAsInt(request.get("offset"));
	    
	    
	    // Recap mode: the peer lists nids it found missing on our side. The peer's audit id is
	    // reset first, and only lists of fewer than 50 entries lead to a repair.
	    if (request.get("audit_recap_we_are_missing") != null) {
          
                ((PeerImpl)peer).resetNeuronAuditId(neuron_audit_id);
                JsonArray trouble_nids_claimed = JSON.getAsJsonArray(request.get("audit_recap_we_are_missing"));
                ArrayList<Long> trouble_nids = new ArrayList<>();
                if (trouble_nids_claimed.size() > 0) {
                    peer.printStreamSysMsg(CDEBUG.BLUE, "GetNidAudit", peer.getFrenlyOr(),"peer claims we have "+trouble_nids_claimed.size()+" missing nids");
                    
                    if (trouble_nids_claimed.size() < 50) {
                        // Entries lacking a nid are skipped. The rest go to fixNids on a new
                        // thread, so the reply does not wait for the repair.
                        for (int n = 0; n < trouble_nids_claimed.size(); n++) {
                            JsonObject je = (JsonObject) trouble_nids_claimed.get(n);
                            if (je.get("nid") != null) {
                                Long nid = Conversions.getAsLongFromJSON(je,"nid");
                                trouble_nids.add(nid);
                            }
                        }
                        
                        new Thread(() -> {
                            ANNE.getBlockchainProcessor().fixNids(peer, trouble_nids);
                        }).start();
                    }
                    
                   
                } else {
                    peer.printStreamSysMsg(CDEBUG.BLUE, "GetNidAudit", peer.getFrenlyOr(),"peer claims we have no missing nids");
                }

                // The recap reply is an empty object, without the status fields below.
                return new JsonObject();
	        
	    } else {
	        int start_h = 0;
	        if (request.get("start_height") != null) {
	            start_h =   JSON.getAsInt(request.get("start_height"));
	            peer.printStreamSysMsg(CDEBUG.BLUE, "GetNidAudit", peer.getFrenlyOr(),"start_height "+start_h);
	        }
	       
	       Collection<NaplexRecord>  ids =  null;
	       // A start_height of 0, or none at all, pages from the beginning; a positive one resumes
	       // from that height.
	       if (start_h == 0) {
               ids = NIDAUDIT.getNidsAfter(offset,RECORDS);
	       } else {
	           ids = NIDAUDIT.getNidsAfterResume(start_h,offset, RECORDS);
	       }
	       
	       peer.printStreamSysMsg(CDEBUG.BLUE, "GetNidAudit", peer.getFrenlyOr(),"returning "+ids.size()+ " neurons at offset "+offset);
	        
	       for (NaplexRecord id :ids) {
	           JsonObject jo = new JsonObject();
	           String nid_str = Conversions.getUnsignedString(id.getNid());
	           // Records whose nid renders as 0 or empty are left out of the reply but still
	           // counted in next_offset, so the offset moves past them. For example, offset 0 with
	           // 12000 records, 3 of them with nid 0, sends 11997 neurons and next_offset 12000.
	           if (nid_str.equals("0") || nid_str.length() == 0 ) {
	               continue;
	           }
	           jo.addProperty("nid",nid_str);
	           jo.addProperty("text",id.getAnblstr());
	           jo.addProperty("height",id.getHeight());
	           neurons.add(jo);
	       }
	       response.addProperty("next_offset",offset+ids.size());
	       response.add("neurons", neurons);

	    } 

	    // Normal audit pages end with the annode mode, our height and the last block's timestamp.
	    BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        response.addProperty("annode_mode",BPI.getANNODEMODE());
        Block lastBlock = blockchain.getLastBlock();
        response.addProperty("blockchainHeight", lastBlock.getHeight());
        response.addProperty("last_block_timestamp", lastBlock.getTimestamp());
        
        
        return response;
    }

}
