/*
 * Reports this node's chain height, version and network name next to the newest published release
 * data, so a client can compare its version with the latest one. Release facts are NARR rows
 * issued from the ANNODE identity. The handler keeps the newest row of each of three relation
 * kinds, then resolves the version text from the newest node zip and the name of the newest
 * snapshot.
 */
package anne.http.net;

import anne.ANNE;
import anne.db.tables.Narr;
import anne.db.tables.records.NarrRecord;
import anne.http.APITag;
import anne.props.Props;
import anne.utils.Consts;
import anne.utils.Consts2;
import anne.utils.Conversions;
import anne.utils.DBHelper;

import brs.LegacyException;
import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.jooq.SelectConditionStep;

public final class LatestReleases extends APIServlet.JsonRequestHandler {

    public LatestReleases() {
        super(new APITag[]{APITag.HYPERGRAPH, APITag.A2A});
    }

    @Override
    protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException, LegacyException.NotCurrentlyValidException {

        final Integer height = ANNE.getBlockchain().getHeight();
        final String v = ANNE.VERSION.toString();

        Long v_nid = Conversions.getSignedLong("7777777777000000067");

        // get all the records from the releons table
        // find the most recent of each of the needed types (anne-node-zip, maria snap)
        // and pull the version number from the record
        //
        // return the version numbers as well as our version and height
        ArrayList<Long> relns = new ArrayList<Long>();
        relns.add(Consts2.NID_ANNE_NODE_ZIP);
        relns.add(Consts2.NID_ANNE_NODE_WIN64_ZIP);
        relns.add(Consts2.NID_MARIA_SNAP);

        // Rows come back newest first, so the first row seen for each relation kind in the loop
        // below is the most recent one.
        Collection<NarrRecord> rels = Db.useDSLContext(ctx -> {
            SelectConditionStep<NarrRecord> request = ctx.selectFrom(Narr.NARR)
                    .where(Narr.NARR.FROM_NID.eq(Consts.NID_ID_ANNODE))
                    .and(Narr.NARR.RELN.in(relns));
            return request.orderBy(Narr.NARR.HEIGHT.desc())
                    .fetch();
        });
        // With no release rows the reply has no nid fields and latest_version equals this_version,
        // so the client sees itself as current.
        if (rels.size() == 0) {
            JsonObject jObj = new JsonObject();
            jObj.addProperty("height", height);
            jObj.addProperty("this_version", v);
            jObj.addProperty("latest_version", v);
            jObj.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME));
            return jObj;
        }

        Long last_anne_node_zip = null;
        Long last_anne_nodew64zip = null;
        Long last_mariah_snap = null;
        String latest_v = "";
        String snapname = "";
        // Each kind is kept once: older rows of a kind already filled hit continue, and the loop
        // breaks once all three are filled. Example: rows zip@900, snap@850, zip@800, win64@700
        // keep zip 900 and snap 850, skip 800, then break at 700.
        for (NarrRecord rel : rels) {
            if (rel.getReln().equals(Consts2.NID_ANNE_NODE_ZIP)) {
                if (last_anne_node_zip != null) continue;
                last_anne_node_zip = rel.getToA();
                if (last_anne_nodew64zip != null && last_mariah_snap != null) break;
            }
            else if (rel.getReln().equals(Consts2.NID_ANNE_NODE_WIN64_ZIP)) {
                if (last_anne_nodew64zip != null) continue;
                last_anne_nodew64zip = rel.getToA();
                if (last_anne_node_zip != null && last_mariah_snap != null) break;
            }            else if (rel.getReln().equals(Consts2.NID_MARIA_SNAP)) {
                if (last_mariah_snap != null) continue;
                last_mariah_snap = rel.getToA();
                snapname = DBHelper.getTextFromNid(last_mariah_snap);
                if (last_anne_node_zip != null && last_anne_nodew64zip != null) break;
            }
        }
        // The version is read from the kept node zip record using v_nid; the win64 zip only
        // decides when the loop stops and is not reported.
        latest_v = DBHelper.getToS(last_anne_node_zip, v_nid, (byte)7);
        JsonObject jObj = new JsonObject();

        jObj.addProperty("height", height);
        jObj.addProperty("this_version", v);
        jObj.addProperty("latest_version", latest_v);
        jObj.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME));
        // Nids are sent as unsigned decimal strings, and an absent kind gives an empty string, so
        // the reply always carries the same keys.
        if (last_anne_node_zip == null) jObj.addProperty("annode_zip_nid", "");
        else jObj.addProperty("annode_zip_nid", Conversions.getUnsignedString(last_anne_node_zip.longValue()));
        if (last_mariah_snap == null) jObj.addProperty("mariah_snap_nid", "");
        else jObj.addProperty("mariah_snap_nid", Conversions.getUnsignedString(last_mariah_snap.longValue()));

        // snapname stays "" unless a snapshot row was found, and a null lookup result is also sent
        // as an empty name.
        if (snapname == null) jObj.addProperty("mariah_snap_name", "");
        else jObj.addProperty("mariah_snap_name", snapname);

        return jObj;
    }
}
