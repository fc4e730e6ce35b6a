/*
 * Looks up the local file record for a ghost nid and returns it with a flag saying whether its
 * file data exists. The nid parameter is parsed to a signed long. Only nids that pass the local-9s
 * test are searched, and only in the LOCAL_ONLY data space. Any other nid is rejected.
 */
package anne.http.queries;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALEXANNDRIA.AnneFiles;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.gui.RelonDataEntry;
import anne.http.APITag;
import anne.utils.Conversions;
import anne.utils.JsonHelper;

import brs.http.APIServlet;
import brs.util.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

/**
 * request format
 *
 * ?nid=w/e
 *
 * responses
 *
 * GOOD
 * the local file record of the nid as data
 *
 * BAD
 * if the nid is not a ghost nid
 * if no file record exists for the nid
 */
public final class GetGhostNeuronOuts extends  APIServlet.JsonRequestHandler {

    public GetGhostNeuronOuts()
    {
        super( new APITag[]{   APITag.FILES }, "nid" );
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req)
    {

        String nidlongstr = req.getParameter("nid");
        if ( nidlongstr == null )
        {
            // The constructor declares "nid" as a parameter, but a request can still arrive
            // without it, so a null is answered here.
            return JsonHelper.makeFailResponse("must have a nid");
        }

        Long filenid = Conversions.getSignedLong(nidlongstr);
        RelonDataEntry.DATA_SPACE space = RelonDataEntry.DATA_SPACE.ANNE;
        // space starts as ANNE, but it is reassigned before its only use, so lookups always go to
        // LOCAL_ONLY.
        if ( NeuronDataEntry.isLocal9s( filenid) ) {
            //if local, we need to know out of local or annedata
            space = RelonDataEntry.DATA_SPACE.LOCAL_ONLY;
            // A null result means no local file record exists for this nid. The reply is then a
            // "bad" status that still echoes the requested nid.
            AnneFileNDE afile = AnneFiles.getInstance().getFileRecord(filenid,true,space);
            if ( afile == null )
            {
                JsonObject jo = new JsonObject();
                jo.addProperty("status","bad");
                jo.addProperty("hasit",false);
                jo.addProperty("hasFileData",false);
                jo.addProperty("nid_longstr",nidlongstr);
                return jo;
            }
            else
            {
                JsonObject jo = new JsonObject();
                jo.addProperty("status","good");
                jo.addProperty("hasit",true);
                // The data test runs before bFILEDATAEXISTS is read, so the flag is read only
                // after the test.
                afile.testFileData();
                jo.addProperty("hasFileData",afile.bFILEDATAEXISTS);
                jo.addProperty("nid_longstr",nidlongstr);
                jo.add("data",afile.getJO());
                return jo;
            }

        } else {
            // Nids outside the local-9s range are not ghost nids and get no lookup.
            return JSON.bad("not a ghost nid");
        }

    }
}
