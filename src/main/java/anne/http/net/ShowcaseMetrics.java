/*
 * Gathers network-wide figures for a showcase view: height, node mode, version, network, neuron
 * and relon counts, active features and mining reward values. Counts come from database queries
 * and helpers, and reward values come from TheMother and NetworkParametersAnneBase.
 * ANNEIDHelper.getShowcaseTotals adds its own totals into the same result object. A grouped query
 * adds neuron counts per identity type, and the reply wraps everything with status "good" and
 * results "1".
 */
package anne.http.net;

import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.db.tables.Neurons;
import anne.db.tables.Relons;
import anne.http.APITag;
import anne.net.NetworkParametersAnneBase;
import anne.props.Props;
import anne.utils.ANNEIDHelper;
import anne.utils.Consts;
import anne.utils.DBHelper;
import anne.utils.PaymentRelonsHelper;
import anne.utils.TheMother;

import brs.LegacyException;
import brs.db.sql.Db;
import brs.http.APIServlet;
import brs.http.ParameterException;
import brs.util.Convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jooq.DSLContext;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.impl.DSL;

public final class ShowcaseMetrics extends APIServlet.JsonRequestHandler {

    public ShowcaseMetrics() {
        super(new APITag[]{APITag.MESSAGES});
    }

    @Override
    protected JsonElement processRequest(final HttpServletRequest req) throws ParameterException, LegacyException.NotCurrentlyValidException {

        final Integer height = ANNE.getBlockchain().getHeight();

        int relons = Db.useDSLContext(ctx -> {
            return ctx.fetchCount(Relons.RELONS);
        });
        int countAwarenessRelons = DBHelper.countAwarenessRelons();
        int countPaymentRelons = PaymentRelonsHelper.countPaymentRelons();
        // cnt_relons sums the RELONS table rows with the awareness and payment relons counted by
        // helpers, so it includes the two separately reported counts.
        int countRelons = relons + countAwarenessRelons + countPaymentRelons;
        int countNeurons = DBHelper.countNeurons();
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
        JsonObject jsonResp = new JsonObject();

        JsonObject jObj = new JsonObject();

        jObj.addProperty("height", height);
        jObj.addProperty("annode_mode", bpi.getANNODEMODEName());
        jObj.addProperty("version", ANNE.VERSION.toString());
        jObj.addProperty("network", ANNE.getPropertyService().getString(Props.NETWORK_NAME));
        jObj.addProperty("cnt_neurons", countNeurons);
        jObj.addProperty("cnt_relons", countRelons);
        jObj.addProperty("cnt_awareness_relons", countAwarenessRelons);
        jObj.addProperty("cnt_payment_relons", countPaymentRelons);
        // The feature flags are read from the TheMother held by NetworkParametersAnneBase, while
        // the reward figures below use TheMother.getInstance().
        TheMother mother = NetworkParametersAnneBase.getInstance().getTheMother();
        jObj.addProperty("bounty_active", mother.isBOUNTYactive());
        jObj.addProperty("asdf_active", mother.isASDFactive());
        jObj.addProperty("pdn_active", mother.isASDFactive());
        jObj.addProperty("anndle_active", mother.isANNDLEactive());

        // moonth is derived from the current height by NetworkParametersAnneBase.
        int lunarcycle_ish = npab.getMoonth(height);
        jObj.addProperty("moonth", lunarcycle_ish);
        int current_multiplier = TheMother.getInstance().getMultiplier();
        jObj.addProperty("mining_multiplier", current_multiplier);
        int base_solo_reward_annies = TheMother.getInstance().base_solo_reward_annies;

        int juicer = TheMother.getInstance().getAnneJuicer();
        jObj.addProperty("anne_juicer", juicer);
        jObj.addProperty("solo_base", base_solo_reward_annies);
        // block_reward is the solo base times the multiplier plus the juicer, all int: a base of
        // 10, multiplier 3 and juicer 5 give 35.
        jObj.addProperty("block_reward", base_solo_reward_annies * current_multiplier + juicer);
        jObj.addProperty("total_mined", ANNE.getBlockchainProcessor().getTotalMined());

        ANNEIDHelper.getShowcaseTotals(jObj);
        // List.of gives an immutable list and rejects null elements.
        List<Long> ids = List.of(
                Consts.NID_IDENTITY,
                Consts.NID_ID_MINER,
                Consts.NID_ID_ANNODE,
                Consts.NID_ID_APP,
                Consts.NID_ID_CORP,
                Consts.NID_ID_GOV_BODY,
                Consts.NID_ID_INDIV,
                Consts.NID_ID_ORACLE,
                Consts.NID_ID_PGP,
                Consts.NID_ID_EI);

        JsonArray ja = Db.useDSLContext((DSLContext ctx) -> {
            // Only identity types with at least one neuron produce a row, so types with none are
            // absent rather than listed with zero, and no order is set on the rows.
            Result<Record2<Long,Integer>> results = ctx.select(Neurons.NEURONS.BE, DSL.count())
                    .from(Neurons.NEURONS)
                    .where(Neurons.NEURONS.BE.in(ids))
                    .groupBy(Neurons.NEURONS.BE)
                    .fetch();

            JsonArray jaInner = new JsonArray();
            for (Record2<Long,Integer> record : results) {
                JsonObject jo = new JsonObject();
                // Convert.toUnsignedLong prints a negative signed id in its unsigned decimal form.
                jo.addProperty("nid", Convert.toUnsignedLong(record.value1().longValue()));
                jo.addProperty("count", record.value2());
                jaInner.add(jo);
            }

            return jaInner;
        });
        // The top level of the reply holds ids (counts per type), status, result (the metrics plus
        // showcase totals) and results.
        jsonResp.add("ids", ja);
        jsonResp.add("status", new JsonPrimitive("good"));
        jsonResp.add("result", jObj);
        jsonResp.addProperty("results", "1");
        return jsonResp;
    }
}
