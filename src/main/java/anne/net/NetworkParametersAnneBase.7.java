/*
 * Adds this node's own HTTP API handlers on top of the ones the parent class sets up. adjustAPIs
 * first lets NetworkParametersBase fill the shared name-to-handler map. Then, for each name, it
 * asks the APIServlet whether that route should be added, and only on a yes does it build a
 * handler and store it under that name. Most handlers take no arguments. The rest receive
 * inherited services, the Generator passed in, objects fetched from ANNE, or the single NodeAdmin
 * this class holds. Three routes are also gated by boolean properties, and because the map is
 * filled in place, the order of puts decides which handler wins when a name repeats.
 */
package anne.net;
import anne.ANNE;
import anne.GHOSTNET.AltCoinPriceDiscovery;
import anne.GHOSTNET.GhostNetHandlers;
import anne.GHOSTNET.VerifyAltCoin;
import anne.altdata.SendAltData;
import anne.http.PropsDoc;
import anne.http.WILDHandlers;
import anne.http.broadcasters.ChildRelons.ASDFMakeYesNoRisk;
import anne.http.broadcasters.ChildRelons.ASDFTakeYesNoRisk;
import anne.http.broadcasters.ChildRelons.AddBoosties;
import anne.http.broadcasters.ChildRelons.MakeAnndleEdit;
import anne.http.broadcasters.ChildRelons.MakeGlobalLocation;
import anne.http.broadcasters.ChildRelons.MakeSubAnndle;
import anne.http.broadcasters.ChildRelons.SendChildRelon;
import anne.http.broadcasters.ChildRelons.ViewPDN;
import anne.http.broadcasters.SelfRelons.AnnexNeuron;
import anne.http.broadcasters.SelfRelons.AnorgVoteCall;
import anne.http.broadcasters.SelfRelons.GhostCouponMaker;
import anne.http.broadcasters.SelfRelons.GhostCouponOnboarder;
import anne.http.broadcasters.SelfRelons.GhostMinerOnboarder;
import anne.http.broadcasters.SelfRelons.MakeAnjInviteResp;
import anne.http.broadcasters.SelfRelons.MakeBountyClaim;
import anne.http.broadcasters.SelfRelons.MakeGlobal;
import anne.http.broadcasters.SelfRelons.MakeKeylessNeuron;
import anne.http.broadcasters.SelfRelons.MakePDN;
import anne.http.broadcasters.SelfRelons.SendSelfRelon;
import anne.http.localhost_only.AddFolderAlias;
import anne.http.localhost_only.Debug_peeringinfo;
import anne.http.localhost_only.UploadAnt;
import anne.http.net.AAUTHFINISH;
import anne.http.net.AAUTHHANDSHAKE;
import anne.http.net.ADFPriceMetrix;
import anne.http.net.ADFProjectMetrics;
import anne.http.net.AnnodeDetails;
import anne.http.net.AvoidCorsDBPEDIA;
import anne.http.net.AvoidCorsWIKISPOOKS;
import anne.http.net.AvoidCorsWikimediaImg;
import anne.http.net.AvoidTheDamnCors;
import anne.http.net.AvoidTheDamnCorsMexc;
import anne.http.net.DeleteLnot;
import anne.http.net.GetAndCacheFile;
import anne.http.net.GetAndCacheFileFromElement;
import anne.http.net.GetRedlist;
import anne.http.net.HealMetaData;
import anne.http.net.LatestADFPrice;
import anne.http.net.LatestADFPriceForUser;
import anne.http.net.LatestReleases;
import anne.http.net.ShowcaseMetrics;
import anne.http.queries.AuditOnions;
import anne.http.queries.CalculateAnnexPrice;
import anne.http.queries.ChaseInsGWV;
import anne.http.queries.ChaseInsWithRelnGWV;
import anne.http.queries.Debug_ShareMiners;
import anne.http.queries.Debug_WBG_hunt;
import anne.http.queries.Debug_WBG_hunt_revalidate_txid;
import anne.http.queries.Debug_antor;
import anne.http.queries.Debug_auditNonce;
import anne.http.queries.Debug_checkNID;
import anne.http.queries.Debug_checkTXID;
import anne.http.queries.Debug_clocktime;
import anne.http.queries.Debug_freeze;
import anne.http.queries.Debug_getRAMvars;
import anne.http.queries.Debug_investigateMerge;
import anne.http.queries.Debug_newNeuron;
import anne.http.queries.Debug_remakeAntor;
import anne.http.queries.Debug_scatBalance;
import anne.http.queries.Debug_signedToUnsigned;
import anne.http.queries.Debug_unsignedToSigned;
import anne.http.queries.GetANNEID;
import anne.http.queries.GetANNEID_historic;
import anne.http.queries.GetANNEID_ranks;
import anne.http.queries.GetANNEID_stat;
import anne.http.queries.GetANNEXWhales;
import anne.http.queries.GetANNEXWhalesNaplex;
import anne.http.queries.GetANNE_epochDate;
import anne.http.queries.GetAllFromNeuronRelonsGeneric;
import anne.http.queries.GetAllInsToTheseNids;
import anne.http.queries.GetAllMyStuff;
import anne.http.queries.GetAllNeuronsFor;
import anne.http.queries.GetAllNumesForNid;
import anne.http.queries.GetAllNumestonesForNid;
import anne.http.queries.GetAllOuts;
import anne.http.queries.GetAllPayments;
import anne.http.queries.GetAllPaymentsIn;
import anne.http.queries.GetAllPreloads;
import anne.http.queries.GetAllToNeuronRelonsGeneric;
import anne.http.queries.GetAllToNeuronRelonsGeneric2;
import anne.http.queries.GetAnndlePricing;
import anne.http.queries.GetAnndlesForNid;
import anne.http.queries.GetAnneidXLeaders;
import anne.http.queries.GetAplex;
import anne.http.queries.GetAplexDebug;
import anne.http.queries.GetAsset;
import anne.http.queries.GetAssets;
import anne.http.queries.GetAssetsForSale;
import anne.http.queries.GetAwarvuMetaSummary;
import anne.http.queries.GetAwarvuSummaryFor;
import anne.http.queries.GetBlockByHeightOrID;
import anne.http.queries.GetBlockIdsByHeights;
import anne.http.queries.GetBootyMinerJourneyInfo;
import anne.http.queries.GetByAltBeTextAndBe;
import anne.http.queries.GetByClassAndRelon;
import anne.http.queries.GetCollabRelon;
import anne.http.queries.GetCollabRelons;
import anne.http.queries.GetCompany;
import anne.http.queries.GetDirectFundsOf;
import anne.http.queries.GetFileNeurons;
import anne.http.queries.GetGhostNeuronOuts;
import anne.http.queries.GetGlobal;
import anne.http.queries.GetLastBlocks;
import anne.http.queries.GetLnots;
import anne.http.queries.GetLocation;
import anne.http.queries.GetLocationParts;
import anne.http.queries.GetMergeReconByNids;
import anne.http.queries.GetMergeReconByTXID;
import anne.http.queries.GetMyNuminerRaces;
import anne.http.queries.GetMySponsoredNaplex;
import anne.http.queries.GetNamedLocation;
import anne.http.queries.GetNaplexByClass;
import anne.http.queries.GetNeuron;
import anne.http.queries.GetNidsByAnums;
import anne.http.queries.GetNumesByPat;
import anne.http.queries.GetNumestonesForSale;
import anne.http.queries.GetNuminerAlltime;
import anne.http.queries.GetNuminerRace;
import anne.http.queries.GetNuminerRaces;
import anne.http.queries.GetNuminerRoundSummary;
import anne.http.queries.GetNuminerSummary;
import anne.http.queries.GetNuminerUserRanks;
import anne.http.queries.GetNuminerXLeaders;
import anne.http.queries.GetOnionFromNid;
import anne.http.queries.GetPendings;
import anne.http.queries.GetPerson;
import anne.http.queries.GetPersonWithBday;
import anne.http.queries.GetRAG;
import anne.http.queries.GetRecentNewNeurons;
import anne.http.queries.GetRelon;
import anne.http.queries.GetRelonsWithSysRefTXID;
import anne.http.queries.GetRelonsWithSysRefTxid;
import anne.http.queries.GetRelonsWithTo;
import anne.http.queries.GetRichList;
import anne.http.queries.GetSpecificAwarenesses;
import anne.http.queries.GetSubAnndle;
import anne.http.queries.GetTXIDSThatDontExistInMEMPOOOL;
import anne.http.queries.GetTopXAnnexByLevel;
import anne.http.queries.GetVoteData;
import anne.http.queries.HasFileByNid;
import anne.http.queries.HypergraphSearchWithRelons;
import anne.http.queries.JavscriptErrorReporting;
import anne.http.queries.LookupNid;
import anne.http.queries.LookupNids;
import anne.http.queries.LookupNidsGetAllOuts;
import anne.http.queries.LookupNidsNonAwareness;
import anne.http.queries.LookupPaymentTxids;
import anne.http.queries.LookupTxids;
import anne.http.queries.NeuronGetter;
import anne.http.queries.NukePeer;
import anne.http.queries.ParticipantChase;
import anne.http.queries.Peer_quickInfo;
import anne.http.queries.QueryByRelonJSON;
import anne.http.queries.QueryForAltID;
import anne.http.queries.QueryForAltIDs;
import anne.http.queries.QueryForAndy;
import anne.http.queries.QueryForAwareness;
import anne.http.queries.QueryForCircuitOutsAndIns;
import anne.http.queries.QueryForDelete;
import anne.http.queries.QueryForIdentity;
import anne.http.queries.QueryForIns;
import anne.http.queries.QueryForInsWithTo;
import anne.http.queries.QueryForInstChildren;
import anne.http.queries.QueryForLatestXANNEX;
import anne.http.queries.QueryForLatestXANNEXNaplex;
import anne.http.queries.QueryForLocationParts;
import anne.http.queries.QueryForNakedText;
import anne.http.queries.QueryForNakedTextNaplex;
import anne.http.queries.QueryForOuts;
import anne.http.queries.QueryForOutsAndIns;
import anne.http.queries.QueryForOutsAndInsFroms;
import anne.http.queries.QueryForOutsAndIns_BEM;
import anne.http.queries.QueryForOutsFroms;
import anne.http.queries.QueryForOutsFroms_not;
import anne.http.queries.QueryForOuts_BEM;
import anne.http.queries.QueryForOuts_not;
import anne.http.queries.QueryForRecents;
import anne.http.queries.QueryForRecentsNaplex;
import anne.http.queries.QueryForText;
import anne.http.queries.QueryForTextAndBe;
import anne.http.queries.QueryForTextWithContext;
import anne.http.queries.QueryForText_BEM;
import anne.http.queries.QueryForUser;
import anne.http.queries.QueryText;
import anne.http.queries.QueryTosFromRelns;
import anne.http.queries.ServeFile;
import anne.http.queries.TestAnneBootyMine;
import anne.http.queries.getAllMyStuff_SPandOB;
import anne.props.Props;
import brs.Generator;
import brs.http.APIServlet;
import brs.props.PropertyService;
import java.util.Map;

/**
 * Subclass of NetworkParametersBase whose only added behaviour is the extra route registration in
 * adjustAPIs. The one piece of state it owns is nodeAdmin, created with the instance and never
 * reassigned in this class.
 */
public class NetworkParametersAnneBase extends NetworkParametersBase {
    /**
     * Created once per instance of this class and passed to both the handshake handler and the
     * finish handler, so the two work against the same object. Anything one of them stores in it
     * is visible to the other; giving each handler its own NodeAdmin would split that state.
     */
    private NodeAdmin nodeAdmin = new NodeAdmin();

    /**
     * Changes apis in place and returns nothing, so callers see the result through the map they
     * passed in. Every registration follows the same pattern: api.addRoute(name) is asked first,
     * and the handler is constructed only when it returns true. A refused name therefore gets no
     * map entry, and its handler constructor never runs.
     */
    @Override
    public void adjustAPIs(Map<String, APIServlet.HttpRequestHandler> apis, Generator generator, APIServlet api) {
        // Runs before any put below. Map.put replaces an existing value, so if the parent already
        // registered a name that is also registered here, the handler from this method is the one
        // left in the map. Calling super after the puts would reverse that outcome.
        super.adjustAPIs(apis,generator, api);

        // Fetched once and reused for the three property checks further down (WILD_ADMIN,
        // AD_HELPER_PARTICIPATE, CORS_PROXY). Those flags are read only while this method runs, so
        // they decide which routes exist at registration time; they are not re-read for each
        // request.
        PropertyService ps = ANNE.getPropertyService();

        // The handlers from here through viewPDN receive the inherited parameterService and
        // apiTransactionManager. All of them are given the same two shared objects, not separate
        // ones.
        if(api.addRoute("addBoosties")) apis.put("addBoosties", new AddBoosties(parameterService, apiTransactionManager));
        // The two onboarder handlers are the only ones in this group built with
        // apiTransactionManager alone, without parameterService.
        if(api.addRoute("ghostCouponOnboarder")) apis.put("ghostCouponOnboarder", new GhostCouponOnboarder(apiTransactionManager));
        if(api.addRoute("ghostMinerOnboarder")) apis.put("ghostMinerOnboarder", new GhostMinerOnboarder(apiTransactionManager));
        // Back to the usual pair of constructor arguments, parameterService followed by
        // apiTransactionManager.
        if(api.addRoute("ghostCouponMaker")) apis.put("ghostCouponMaker", new GhostCouponMaker(parameterService, apiTransactionManager));
        // The only handler in this block constructed with no arguments, so it receives nothing
        // from this class's inherited services.
        if(api.addRoute("addFolderAlias")) apis.put("addFolderAlias", new AddFolderAlias());
        if(api.addRoute("annexNeuron")) apis.put("annexNeuron", new AnnexNeuron(parameterService, apiTransactionManager));
        if(api.addRoute("anorgVoteCall")) apis.put("anorgVoteCall", new AnorgVoteCall(parameterService, apiTransactionManager));
        if(api.addRoute("ASDFMakeYesNoRisk")) apis.put("ASDFMakeYesNoRisk", new ASDFMakeYesNoRisk(parameterService, apiTransactionManager));
        if(api.addRoute("ASDFTakeYesNoRisk")) apis.put("ASDFTakeYesNoRisk", new ASDFTakeYesNoRisk(parameterService, apiTransactionManager));
        if(api.addRoute("makeAnndleEdit")) apis.put("makeAnndleEdit", new MakeAnndleEdit(parameterService, apiTransactionManager));
        if(api.addRoute("makeAnjInviteResp")) apis.put("makeAnjInviteResp", new MakeAnjInviteResp(parameterService, apiTransactionManager));
        if(api.addRoute("makeBountyClaim")) apis.put("makeBountyClaim", new MakeBountyClaim(parameterService, apiTransactionManager));
        if(api.addRoute("makeGlobal")) apis.put("makeGlobal", new MakeGlobal(parameterService, apiTransactionManager));
        if(api.addRoute("makeGlobalLocation")) apis.put("makeGlobalLocation", new MakeGlobalLocation(parameterService, apiTransactionManager));
        if(api.addRoute("makeKeylessNeuron")) apis.put("makeKeylessNeuron", new MakeKeylessNeuron(parameterService, apiTransactionManager));
        if(api.addRoute("makePDN")) apis.put("makePDN", new MakePDN(parameterService, apiTransactionManager));
        if(api.addRoute("makeSubAnndle")) apis.put("makeSubAnndle", new MakeSubAnndle(parameterService, apiTransactionManager));
        // The sendChildRelon and sendSelfRelon routes sit alongside the specialised builders
        // above, and each has its own name and handler instance.
        if(api.addRoute("sendChildRelon")) apis.put("sendChildRelon", new SendChildRelon(parameterService, apiTransactionManager));
        if(api.addRoute("sendSelfRelon")) apis.put("sendSelfRelon", new SendSelfRelon(parameterService, apiTransactionManager));
        if(api.addRoute("viewPDN")) apis.put("viewPDN", new ViewPDN(parameterService, apiTransactionManager));
        // These two GhostNet handlers take no constructor arguments. A separate GhostNetHandlers
        // entry is registered much later under its own name.
        if(api.addRoute("verifyAltCoin")) apis.put("verifyAltCoin", new VerifyAltCoin());
        if(api.addRoute("altCoinPriceDiscovery")) apis.put("altCoinPriceDiscovery", new AltCoinPriceDiscovery());
        // Both auth handlers get parameterService plus the single nodeAdmin field, and that shared
        // object is what links the handshake step to the finish step. They are stored under
        // "ANNODEAuthHandshake" and "ANNODEAuthFinish", not under their class names.
        if(api.addRoute("ANNODEAuthHandshake")) apis.put("ANNODEAuthHandshake", new AAUTHHANDSHAKE(parameterService, nodeAdmin));
        if(api.addRoute("ANNODEAuthFinish")) apis.put("ANNODEAuthFinish", new AAUTHFINISH(parameterService, nodeAdmin));
        // From here on, the detail and metric handlers take no constructor arguments and depend on
        // nothing passed in by this method.
        if(api.addRoute("annodeDetails")) apis.put("annodeDetails", new AnnodeDetails());
        if(api.addRoute("showcaseMetrics")) apis.put("showcaseMetrics", new ShowcaseMetrics());
        if(api.addRoute("ADFProjectMetrics")) apis.put("ADFProjectMetrics", new ADFProjectMetrics());


        if(api.addRoute("calculateAnnexPrice")) apis.put("calculateAnnexPrice", new CalculateAnnexPrice());

        // The debug_ routes below go through the same addRoute gate as every other name. No
        // property flag guards them here, unlike WILDHandlers, sendAltData and avoidTheDamnCors.
        if(api.addRoute("debug_scatBalance")) apis.put("debug_scatBalance", new Debug_scatBalance());
        if(api.addRoute("debug_antor")) apis.put("debug_antor", new Debug_antor());
        if(api.addRoute("peer_quickInfo")) apis.put("peer_quickInfo", new Peer_quickInfo());
        if(api.addRoute("debug_getRAMvars")) apis.put("debug_getRAMvars", new Debug_getRAMvars());
        if(api.addRoute("debug_peeringinfo")) apis.put("debug_peeringinfo", new Debug_peeringinfo());
        if(api.addRoute("auditOnions")) apis.put("auditOnions", new AuditOnions());
        if(api.addRoute("debug_remakeAntor")) apis.put("debug_remakeAntor", new Debug_remakeAntor());
        if(api.addRoute("debug_ShareMiners")) apis.put("debug_ShareMiners", new Debug_ShareMiners());
        if(api.addRoute("debug_signedToUnsigned")) apis.put("debug_signedToUnsigned", new Debug_signedToUnsigned());
        if(api.addRoute("debug_unsignedToSigned")) apis.put("debug_unsignedToSigned", new Debug_unsignedToSigned());
        if(api.addRoute("debug_checkNID")) apis.put("debug_checkNID", new Debug_checkNID());
        if(api.addRoute("debug_clocktime")) apis.put("debug_clocktime", new Debug_clocktime());
        // Built with the blockchain and the unconfirmed-transaction store, both looked up from
        // ANNE at the moment this route is added. Those lookups happen once, during registration,
        // and not each time the handler is used.
        if(api.addRoute("debug_checkTXID")) apis.put("debug_checkTXID", new Debug_checkTXID(ANNE.getBlockchain(), ANNE.getStores().getUnconfirmedTransactionStore()));
        if(api.addRoute("debug_investigateMerge")) apis.put("debug_investigateMerge", new Debug_investigateMerge());
        if(api.addRoute("debug_newNeuron")) apis.put("debug_newNeuron", new Debug_newNeuron());
        if(api.addRoute("debug_freeze")) apis.put("debug_freeze", new Debug_freeze());
        // The only handler given this method's Generator parameter, and it receives exactly the
        // instance the caller passed in.
        if(api.addRoute("debug_auditNonce")) apis.put("debug_auditNonce", new Debug_auditNonce(generator));
        if(api.addRoute("debug_WBG_hunt")) apis.put("debug_WBG_hunt", new Debug_WBG_hunt());
        if(api.addRoute("debug_WBG_hunt_revalidate_txid")) apis.put("debug_WBG_hunt_revalidate_txid", new Debug_WBG_hunt_revalidate_txid());

        // A long run of argument-free handlers starts here. Each new statement creates its own
        // instance, so no two names share a handler object even when they do related work.
        if(api.addRoute("deleteLnot")) apis.put("deleteLnot", new DeleteLnot());
        if(api.addRoute("healMetaData")) apis.put("healMetaData", new HealMetaData());
        if(api.addRoute("getAllOuts")) apis.put("getAllOuts", new GetAllOuts());
        if(api.addRoute("getAllPreloads")) apis.put("getAllPreloads", new GetAllPreloads());
        if(api.addRoute("getAllFromNeuronRelonsGeneric")) apis.put("getAllFromNeuronRelonsGeneric", new GetAllFromNeuronRelonsGeneric());
        if(api.addRoute("getAllInsToTheseNids")) apis.put("getAllInsToTheseNids", new GetAllInsToTheseNids());
        if(api.addRoute("getAllToNeuronRelonsGeneric")) apis.put("getAllToNeuronRelonsGeneric", new GetAllToNeuronRelonsGeneric());
        if(api.addRoute("getAllToNeuronRelonsGeneric2")) apis.put("getAllToNeuronRelonsGeneric2", new GetAllToNeuronRelonsGeneric2());
        // The two file-caching routes are separate entries with separate handler classes. One is
        // keyed "getAndCacheFile" and the other "getAndCacheFileFromElement".
        if(api.addRoute("getAndCacheFile")) apis.put("getAndCacheFile", new GetAndCacheFile());
        if(api.addRoute("getAndCacheFileFromElement")) apis.put("getAndCacheFileFromElement", new GetAndCacheFileFromElement());
        if(api.addRoute("getFileNeurons")) apis.put("getFileNeurons", new GetFileNeurons());

        if(api.addRoute("getNuminerRace")) apis.put("getNuminerRace", new GetNuminerRace());
        if(api.addRoute("getNuminerRaces")) apis.put("getNuminerRaces", new GetNuminerRaces());
        if(api.addRoute("getMyNuminerRaces")) apis.put("getMyNuminerRaces", new GetMyNuminerRaces());
        if(api.addRoute("getNuminerAlltime")) apis.put("getNuminerAlltime", new GetNuminerAlltime());
        if(api.addRoute("getRAG")) apis.put("getRAG", new GetRAG());
        if(api.addRoute("getRelon")) apis.put("getRelon", new GetRelon());
        // This key uses a lowercase "Txid". A different key, "getRelonsWithSysRefTXID", is
        // registered further down with another class. Map keys are case-sensitive, so both entries
        // exist side by side, and a lookup must use the exact spelling to reach either one.
        if(api.addRoute("getRelonsWithSysRefTxid")) apis.put("getRelonsWithSysRefTxid", new GetRelonsWithSysRefTxid());

        // The two chase handlers take no arguments and are registered independently, so either can
        // exist without the other depending on addRoute.
        if(api.addRoute("chaseInsGWV")) apis.put("chaseInsGWV", new ChaseInsGWV());
        if(api.addRoute("chaseInsWithRelnGWV")) apis.put("chaseInsWithRelnGWV", new ChaseInsWithRelnGWV());

        if(api.addRoute("getANNEID_historic")) apis.put("getANNEID_historic", new GetANNEID_historic());
        if(api.addRoute("getAllMyStuff")) apis.put("getAllMyStuff", new GetAllMyStuff());
        // The handler class name starts with a lowercase letter, but it is registered like any
        // other under the key "getAllMyStuff_SPandOB".
        if(api.addRoute("getAllMyStuff_SPandOB")) apis.put("getAllMyStuff_SPandOB", new getAllMyStuff_SPandOB());
        if(api.addRoute("getAllNeuronsFor")) apis.put("getAllNeuronsFor", new GetAllNeuronsFor());
        if(api.addRoute("getAllPaymentsIn")) apis.put("getAllPaymentsIn", new GetAllPaymentsIn());
        if(api.addRoute("getAllPayments")) apis.put("getAllPayments", new GetAllPayments());
        if(api.addRoute("getAnndlePricing")) apis.put("getAnndlePricing", new GetAnndlePricing());
        if(api.addRoute("getAnndlesForNid")) apis.put("getAnndlesForNid", new GetAnndlesForNid());
        if(api.addRoute("getBootyMinerJourneyInfo")) apis.put("getBootyMinerJourneyInfo", new GetBootyMinerJourneyInfo());
        if(api.addRoute("getANNEID")) apis.put("getANNEID", new GetANNEID());
        if(api.addRoute("getANNEID_ranks")) apis.put("getANNEID_ranks", new GetANNEID_ranks());
        if(api.addRoute("getANNEID_stat")) apis.put("getANNEID_stat", new GetANNEID_stat());
        if(api.addRoute("getANNEXWhales")) apis.put("getANNEXWhales", new GetANNEXWhales());
        if(api.addRoute("getANNEXWhalesNaplex")) apis.put("getANNEXWhalesNaplex", new GetANNEXWhalesNaplex());
        if(api.addRoute("getANNE_epochDate")) apis.put("getANNE_epochDate", new GetANNE_epochDate());
        if(api.addRoute("getAplex")) apis.put("getAplex", new GetAplex());
        if(api.addRoute("getAplexDebug")) apis.put("getAplexDebug", new GetAplexDebug());
        if(api.addRoute("getAwarvuMetaSummary")) apis.put("getAwarvuMetaSummary", new GetAwarvuMetaSummary());
        if(api.addRoute("getAwarvuSummaryFor")) apis.put("getAwarvuSummaryFor", new GetAwarvuSummaryFor());
        // The handler receives ANNE.getBlockchain() as returned at registration time. The next
        // line makes a second, separate lookup for its own handler.
        if(api.addRoute("getBlockByHeightOrID")) apis.put("getBlockByHeightOrID", new GetBlockByHeightOrID(ANNE.getBlockchain()));
        if(api.addRoute("getBlockIdsByHeights")) apis.put("getBlockIdsByHeights", new GetBlockIdsByHeights(ANNE.getBlockchain()));
        if(api.addRoute("getByAltBeTextAndBe")) apis.put("getByAltBeTextAndBe", new GetByAltBeTextAndBe());
        if(api.addRoute("getByClassAndRelon")) apis.put("getByClassAndRelon", new GetByClassAndRelon());
        if(api.addRoute("getCollabRelon")) apis.put("getCollabRelon", new GetCollabRelon());
        if(api.addRoute("getCollabRelons")) apis.put("getCollabRelons", new GetCollabRelons());
        if(api.addRoute("getCompany")) apis.put("getCompany", new GetCompany());
        if(api.addRoute("getDirectFundsOf")) apis.put("getDirectFundsOf", new GetDirectFundsOf());
        if(api.addRoute("getGlobal")) apis.put("getGlobal", new GetGlobal());
        // Same blockchain lookup as getBlockByHeightOrID, done again here for this handler only
        // when addRoute accepts "getLastBlocks".
        if(api.addRoute("getLastBlocks")) apis.put("getLastBlocks", new GetLastBlocks(ANNE.getBlockchain()));
        if(api.addRoute("getLnots")) apis.put("getLnots", new GetLnots());
        if(api.addRoute("getLocation")) apis.put("getLocation", new GetLocation());
        if(api.addRoute("getLocationParts")) apis.put("getLocationParts", new GetLocationParts());

        // The two merge-recon routes are separate entries, one keyed by TXID and one by Nids, and
        // neither is created unless its own name is accepted.
        if(api.addRoute("getMergeReconByTXID")) apis.put("getMergeReconByTXID", new GetMergeReconByTXID());
        if(api.addRoute("getMergeReconByNids")) apis.put("getMergeReconByNids", new GetMergeReconByNids());


        if(api.addRoute("getMySponsoredNaplex")) apis.put("getMySponsoredNaplex", new GetMySponsoredNaplex());
        if(api.addRoute("getNamedLocation")) apis.put("getNamedLocation", new GetNamedLocation());
        if(api.addRoute("getNaplexByClass")) apis.put("getNaplexByClass", new GetNaplexByClass());
        if(api.addRoute("getNeuron")) apis.put("getNeuron", new GetNeuron());
        if(api.addRoute("getNidsByAnums")) apis.put("getNidsByAnums", new GetNidsByAnums());
        if(api.addRoute("getAllNumesForNid")) apis.put("getAllNumesForNid", new GetAllNumesForNid());
        if(api.addRoute("getAllNumestonesForNid")) apis.put("getAllNumestonesForNid", new GetAllNumestonesForNid());
        if(api.addRoute("getAnneidXLeaders")) apis.put("getAnneidXLeaders", new GetAnneidXLeaders());
        if(api.addRoute("getAsset")) apis.put("getAsset", new GetAsset());
        if(api.addRoute("getAssetsForSale")) apis.put("getAssetsForSale", new GetAssetsForSale());
        if(api.addRoute("getAssets")) apis.put("getAssets", new GetAssets());
        if(api.addRoute("getNumestonesForSale")) apis.put("getNumestonesForSale", new GetNumestonesForSale());
        if(api.addRoute("getNumesByPat")) apis.put("getNumesByPat", new GetNumesByPat());
        if(api.addRoute("getNuminerSummary")) apis.put("getNuminerSummary", new GetNuminerSummary());
        if(api.addRoute("getNuminerRoundSummary")) apis.put("getNuminerRoundSummary", new GetNuminerRoundSummary());
        if(api.addRoute("getNuminerXLeaders")) apis.put("getNuminerXLeaders", new GetNuminerXLeaders());
        if(api.addRoute("getNuminerUserRanks")) apis.put("getNuminerUserRanks", new GetNuminerUserRanks());
        if(api.addRoute("getOnionFromNid")) apis.put("getOnionFromNid", new GetOnionFromNid());
        if(api.addRoute("getPendings")) apis.put("getPendings", new GetPendings());
        if(api.addRoute("getPerson")) apis.put("getPerson", new GetPerson());
        if(api.addRoute("getPersonWithBday")) apis.put("getPersonWithBday", new GetPersonWithBday());
        if(api.addRoute("getRedlist")) apis.put("getRedlist", new GetRedlist());

        if(api.addRoute("getRichList")) apis.put("getRichlist", new GetRichList());

        if(api.addRoute("getRelonsWithTo")) apis.put("getRelonsWithTo", new GetRelonsWithTo());
        // Registered with the uppercase "TXID" key and the GetRelonsWithSysRefTXID class. It is
        // separate from the lowercase "Txid" entry made earlier.
        if(api.addRoute("getRelonsWithSysRefTXID")) apis.put("getRelonsWithSysRefTXID", new GetRelonsWithSysRefTXID());
        if(api.addRoute("getSpecificAwarenesses")) apis.put("getSpecificAwarenesses", new GetSpecificAwarenesses());
        if(api.addRoute("getSubAnndle")) apis.put("getSubAnndle", new GetSubAnndle());
        if(api.addRoute("getTopXAnnexByLevel")) apis.put("getTopXAnnexByLevel", new GetTopXAnnexByLevel());

        if(api.addRoute("getRecentNewNeurons")) apis.put("getRecentNewNeurons", new GetRecentNewNeurons());

        // The only handler here given ANNE.getTransactionProcessor(). That value is fetched once,
        // when the route is added.
        if(api.addRoute("getTXIDSThatDontExistInMEMPOOOL")) apis.put("getTXIDSThatDontExistInMEMPOOOL", new GetTXIDSThatDontExistInMEMPOOOL(ANNE.getTransactionProcessor()));
        if(api.addRoute("getVoteData")) apis.put("getVoteData", new GetVoteData());
        if(api.addRoute("hypergraphSearchWithRelons")) apis.put("hypergraphSearchWithRelons", new HypergraphSearchWithRelons());
        if(api.addRoute("javscriptErrorReporting")) apis.put("javscriptErrorReporting", new JavscriptErrorReporting());

        // The lookup handlers take no constructor arguments. Each name maps to its own class,
        // including the plural and filtered variants that follow.
        if(api.addRoute("lookupNid")) apis.put("lookupNid", new LookupNid());
        if(api.addRoute("lookupNids")) apis.put("lookupNids", new LookupNids());
        if(api.addRoute("lookupNidsGetAllOuts")) apis.put("lookupNidsGetAllOuts", new LookupNidsGetAllOuts());
        if(api.addRoute("lookupNidsNonAwareness")) apis.put("lookupNidsNonAwareness", new LookupNidsNonAwareness());
        if(api.addRoute("lookupTxids")) apis.put("lookupTxids", new LookupTxids());
        // The key "lookupPaymentTxid" is singular while the class is LookupPaymentTxids. The map
        // is indexed by the key, so the class name plays no part in lookups.
        if(api.addRoute("lookupPaymentTxid")) apis.put("lookupPaymentTxid", new LookupPaymentTxids());


        if(api.addRoute("nukePeer")) apis.put("nukePeer", new NukePeer());
        if(api.addRoute("participantChase")) apis.put("participantChase", new ParticipantChase());
        if(api.addRoute("neuronGetter")) apis.put("neuronGetter", new NeuronGetter());
        // The query handlers from here through queryTosFromRelns are all constructed without
        // arguments. Each is an independent instance stored under its own name.
        if(api.addRoute("queryByRelonJSON")) apis.put("queryByRelonJSON", new QueryByRelonJSON());
        if(api.addRoute("queryForAndy")) apis.put("queryForAndy", new QueryForAndy());
        if(api.addRoute("queryForAwareness")) apis.put("queryForAwareness", new QueryForAwareness());
        if(api.addRoute("queryForCircuitOutsAndIns")) apis.put("queryForCircuitOutsAndIns", new QueryForCircuitOutsAndIns());
        if(api.addRoute("queryForDelete")) apis.put("queryForDelete", new QueryForDelete());
        if(api.addRoute("queryForIdentity")) apis.put("queryForIdentity", new QueryForIdentity());
        if(api.addRoute("queryForInstChildren")) apis.put("queryForInstChildren", new QueryForInstChildren());
        if(api.addRoute("queryForIns")) apis.put("queryForIns", new QueryForIns());
        if(api.addRoute("queryForInsWithTo")) apis.put("queryForInsWithTo", new QueryForInsWithTo());
        if(api.addRoute("queryForLatestXANNEX")) apis.put("queryForLatestXANNEX", new QueryForLatestXANNEX());
        if(api.addRoute("queryForLatestXANNEXNaplex")) apis.put("queryForLatestXANNEXNaplex", new QueryForLatestXANNEXNaplex());
        if(api.addRoute("queryForLocationParts")) apis.put("queryForLocationParts", new QueryForLocationParts());
        if(api.addRoute("queryForOuts")) apis.put("queryForOuts", new QueryForOuts());
        if(api.addRoute("queryForOuts_BEM")) apis.put("queryForOuts_BEM", new QueryForOuts_BEM());
        if(api.addRoute("queryForOutsAndIns")) apis.put("queryForOutsAndIns", new QueryForOutsAndIns());
        if(api.addRoute("queryForOutsAndInsFroms")) apis.put("queryForOutsAndInsFroms", new QueryForOutsAndInsFroms());
        if(api.addRoute("queryForOutsAndIns_BEM")) apis.put("queryForOutsAndIns_BEM", new QueryForOutsAndIns_BEM());
        if(api.addRoute("queryForOutsFroms_not")) apis.put("queryForOutsFroms_not", new QueryForOutsFroms_not());
        if(api.addRoute("queryForOutsFroms")) apis.put("queryForOutsFroms", new QueryForOutsFroms());
        if(api.addRoute("queryForOuts_not")) apis.put("queryForOuts_not", new QueryForOuts_not());
        if(api.addRoute("queryForRecents")) apis.put("queryForRecents", new QueryForRecents());
        if(api.addRoute("queryForRecentsNaplex")) apis.put("queryForRecentsNaplex", new QueryForRecentsNaplex());
        if(api.addRoute("queryText")) apis.put("queryText", new QueryText());
        if(api.addRoute("queryForNakedText")) apis.put("queryForNakedText", new QueryForNakedText());
        if(api.addRoute("queryForNakedTextNaplex")) apis.put("queryForNakedTextNaplex", new QueryForNakedTextNaplex());

        // The text-query variants that follow are distinct keys even where they differ only by a
        // suffix such as "_BEM" or "AndBe". Each suffix selects a different handler class.
        if(api.addRoute("queryForText")) apis.put("queryForText", new QueryForText());
        if(api.addRoute("queryForTextAndBe")) apis.put("queryForTextAndBe", new QueryForTextAndBe());
        if(api.addRoute("queryForText_BEM")) apis.put("queryForText_BEM", new QueryForText_BEM());
        if(api.addRoute("queryForUser")) apis.put("queryForUser", new QueryForUser());
        if(api.addRoute("queryForAltID")) apis.put("queryForAltID", new QueryForAltID());
        if(api.addRoute("queryForAltIDs")) apis.put("queryForAltIDs", new QueryForAltIDs());
        if(api.addRoute("queryForTextWithContext")) apis.put("queryForTextWithContext", new QueryForTextWithContext());
        if(api.addRoute("queryTosFromRelns")) apis.put("queryTosFromRelns", new QueryTosFromRelns());

        if(api.addRoute("latestReleases")) apis.put("latestReleases", new LatestReleases());

        // The three ADF price handlers take no arguments. Their keys differ in suffix and
        // capitalisation ("ADFPriceMetrix" starts uppercase), and entries match only on the exact
        // string.
        if(api.addRoute("latestADFPrice")) apis.put("latestADFPrice", new LatestADFPrice());
        if(api.addRoute("latestADFPriceForUser")) apis.put("latestADFPriceForUser", new LatestADFPriceForUser());
        if(api.addRoute("ADFPriceMetrix")) apis.put("ADFPriceMetrix", new ADFPriceMetrix());

        // serveFile and hasFileByNid are registered as separate routes, each with its own addRoute
        // decision.
        if(api.addRoute("serveFile")) apis.put("serveFile", new ServeFile());

        if(api.addRoute("hasFileByNid")) apis.put("hasFileByNid", new HasFileByNid());

        if(api.addRoute("testAnneBootyMine")) apis.put("testAnneBootyMine", new TestAnneBootyMine());


        // uploadAnt is gated only by addRoute. No property check is applied to it in this method.
        if(api.addRoute("uploadAnt")) apis.put("uploadAnt", new UploadAnt());

        //PropsDoc
        if(api.addRoute("propsDoc")) apis.put("propsDoc", new PropsDoc());

        //GhostNet neuron outs
        if(api.addRoute("getGhostNeuronOuts")) apis.put("getGhostNeuronOuts", new GetGhostNeuronOuts());

        //WILD handlers, only when WILD admin is enabled
        if(ps.getBoolean(Props.WILD_ADMIN)) {
            // This is a nested check: addRoute is consulted only when WILD_ADMIN is true. For
            // example, with WILD_ADMIN false, addRoute("WILDHandlers") is never called and no
            // entry is created, whatever addRoute would have answered.
            if (api.addRoute("WILDHandlers"))
                apis.put("WILDHandlers", new WILDHandlers());
        }

        //GhostNet - AltCoin Support
        if(api.addRoute("GhostNetHandlers"))
            apis.put("GhostNetHandlers", new GhostNetHandlers());

        //Add AD Sender
        if(ps.getBoolean(Props.AD_HELPER_PARTICIPATE)) {
            // Same two-step gate as WILDHandlers: AD_HELPER_PARTICIPATE must be true before
            // addRoute("sendAltData") is even called. A false flag leaves the name out of the map
            // no matter what addRoute would return.
            if(api.addRoute("sendAltData")) apis.put("sendAltData", new SendAltData());
        }


        //CORS proxies
        if(api.addRoute("avoidCorsWIKISPOOKS")) apis.put("avoidCorsWIKISPOOKS", new AvoidCorsWIKISPOOKS());
        // The WIKISPOOKS, DBPEDIA and Wikimedia image proxies depend only on addRoute. They are
        // registered whether or not CORS_PROXY is set.
        if(api.addRoute("avoidCorsDBPEDIA")) apis.put("avoidCorsDBPEDIA", new AvoidCorsDBPEDIA());
        if(api.addRoute("avoidCorsWikimediaImg")) apis.put("avoidCorsWikimediaImg", new AvoidCorsWikimediaImg());

        // CORS_PROXY gates only the general avoidTheDamnCors handler. Turning it off leaves the
        // site-specific proxies above and the Mexc proxy below in place.
        if(ps.getBoolean(Props.CORS_PROXY)) {
            // The inner addRoute call is skipped entirely when the flag is false, the same as for
            // the other property-gated routes.
            if (api.addRoute("avoidTheDamnCors"))
                apis.put("avoidTheDamnCors", new AvoidTheDamnCors());
        }

        // This is registered outside the CORS_PROXY block, so it depends only on addRoute. Because
        // it is the final put in this method, nothing later in this method can overwrite it.
        if(api.addRoute("avoidTheDamnCorsMexc")) apis.put("avoidTheDamnCorsMexc", new AvoidTheDamnCorsMexc());
    }
}
