/*
 * Brings an already-running node's neuron store up to date by inserting system neurons and relons
 * that were defined after the chain's initial data load. postInceptionAdds walks a long fixed
 * sequence of guarded blocks. Each block asks nidExists, which looks the id up through
 * DBHelper.getNeuron, and only when the row is absent does it lazily build an INCEPTIONHELPER on
 * the shared params object, call setStart on it, and run the insert inside Db.useDSLContext. The
 * first entries go through DefaultNeuronLoad.preloadNeuron; the rest go through
 * TheMother.manualKeylessNeuron, all stamped with one height derived once from ANNE.getHeight.
 * Apart from one unguarded pair of chatroom relons, every block is idempotent, so repeated calls
 * add only what is absent, and the method reports whether anything was added and clears
 * params.inceptionHelper before returning.
 */
package anne.utils;

import anne.ALEXANNDRIA.MEMHANDLER;
import anne.ANCRON.ANCRON_OBJ;
import anne.ANNE;
import anne.ANNEGUI;
import anne.APROVIDERS.APIMaker;
import anne.GHOSTNET.GHOSTDBManager;
import anne.db.tables.records.NeuronsRecord;
import anne.net.INCEPTIONHELPER;
import anne.net.NetworkParametersAnneBase;
import anne.neurons.loaders.DefaultNeuronLoad;

import brs.db.sql.Db;

/**
 * Every member is static and the class holds no fields, so nothing carries over between calls
 * except what is written to the database and to the params object passed in.
 */
public class BOOTFIX {

	/**
	 * Creates an instance with no state; both methods are static and are called without an object.
	 */
	public BOOTFIX()
	{
		//utils to auto fix the current runtime Blockchain so new tables etc get data introduced
	}

	/**
	 * Returns true when at least one guarded block ran its insert and false when every checked id
	 * was already present. params must not be null, because its inceptionHelper field is both read
	 * and written. A helper already set at entry is reused as is, without a new setStart, and on a
	 * normal return the field is always left null. An exception from any block except the lockbox
	 * one leaves the method at that block, so the helper stays set and the later blocks do not
	 * run.
	 */
	public static Boolean postInceptionAdds(NetworkParametersAnneBase params)
	{
		//Neurons added after start
		Boolean bFLUSH = false;
		// Fetched once and handed to every INCEPTIONHELPER constructed below; it is requested on
		// every call, even one that finds every id already present.
		ANNEGUI ptrToANNEGUi = ANNEGUI.getInstance();

		//SHARE REWARD WINNER
		if (!nidExists(Consts.NID_BLOCK_SHARE_WINNER)) {
			// Lazy start: the helper is built and setStart is called only when the first absent id
			// is found. Every later block repeats this null test, which then does nothing, so a
			// single call starts at most one helper in the guarded blocks. The unguarded chatroom
			// step near the end creates one even when nothing else was absent.
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			// Each entry gets its own Db.useDSLContext call instead of one context spanning the
			// whole method. A failure inside this lambda therefore surfaces right here, after the
			// entries above have already been handed to the database by their own calls.
			Db.useDSLContext(ctx -> {
				// preloadNeuron receives the label, the new id, two further ids from Consts and a
				// hex string, but no height, so these preload entries do not depend on
				// force_height. The hex string differs for each entry, and nothing in this method
				// reads it.
				DefaultNeuronLoad.preloadNeuron(ctx, "share reward winner", Consts.NID_BLOCK_SHARE_WINNER, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "b8400a0c427e42cf8da014fb2ffe58ecd46c702d1957aae94339545079a21a61");
			});
			
			// Set only after useDSLContext returns. If the preload throws, the flag is not raised
			// and the exception leaves the method before any later block runs.
			bFLUSH = true;
		}

		//BLOCK WINNER
		if (!nidExists(Consts.NID_BLOCK_WINNER)) {
			// Guarded on NID_BLOCK_WINNER, the same constant the preload receives as the new id.
			// Keeping the check and the insert on one id is what makes a second run skip this
			// block.
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same two Consts ids as the share winner above; the two winner entries do not
				// refer to each other, so swapping their order changes nothing but which row is
				// inserted first.
				DefaultNeuronLoad.preloadNeuron(ctx, "block reward winner", Consts.NID_BLOCK_WINNER, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "56171f4cd19c21a5275f86962455aa309eacef21e281cad835a0529872e1fd27");
			});
			
			bFLUSH = true;
		}

		// Parsed once from its decimal string and captured by every lambda below that places a
		// neuron under it: the Numiner fund, race fund, Scantaman, Numestone fund, lockbox,
		// treasury, mining funds and booty funds. It is never reassigned, which Java requires for
		// capture by a lambda.
		Long fund_nid = Conversions.getSignedLong("7776570505699865118");

		//NuMining Fund
		if (!nidExists(Consts.NID_NUMBER_MINING_FUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The one preload whose ids differ: it passes Consts.NID_INST where the other
				// preloads pass Consts.NID_CLASS, and fund_nid where they pass
				// Consts.NID_ANNE_SYS_CLASS.
				DefaultNeuronLoad.preloadNeuron(ctx, "Numiner Fund", Consts.NID_NUMBER_MINING_FUND, Consts.NID_INST, fund_nid, "dc3104f0e61c344648a128c44a9916f450db81d819f1877599e90203a1484023");
			});

			bFLUSH = true;
		}

		//NuMiner Entry
		if (!nidExists(Consts.NID_NUMINER_ENTRY)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// None of the preloads names an id that another preload creates, so the order
				// among them does not matter; each one depends only on Consts values and fund_nid.
				DefaultNeuronLoad.preloadNeuron(ctx, "Numiner Entry", Consts.NID_NUMINER_ENTRY, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "86124d35ad750481381ca07a531f461600820a91cdf8f45f73c2ad750d73b813");
			});

			bFLUSH = true;
		}
		
		//NuMiner Winner
		if (!nidExists(Consts.NID_NUMINER_FULL_WINNER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Created before the three partial-share entries, but they do not reference it;
				// every id is guarded on its own, so a store missing only some of them gets just
				// those.
				DefaultNeuronLoad.preloadNeuron(ctx, "Numiner Winner", Consts.NID_NUMINER_FULL_WINNER, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "6bc7551504564e1204f04914cd22fa9b35a65c333f141553707b70e976cb6b29");
			});

			bFLUSH = true;
		}

		// force_height is the current height minus 1000, floored at zero. At height 250 the
		// subtraction gives -750 and the floor turns it into 0; at height 84,000 it gives 83,000.
		// It is computed once, so every neuron made through manualKeylessNeuron in this call
		// carries the same height.
		Integer height = ANNE.getHeight()-1000;
		if(height < 0){height = 0;}
		// Copied into a final local because height is reassigned by the floor above, and lambdas
		// may only capture variables that are never reassigned.
		final Integer force_height = height;

		//NuMiner Partial Mid Winner
		if (!nidExists(Consts.NID_NUMINER_PARTIAL_MID_SHARE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Lookups here and in nidExists go by id alone. The label is stored text only, so
				// editing it never changes whether a block runs.
				DefaultNeuronLoad.preloadNeuron(ctx, "Numiner Partial Winner", Consts.NID_NUMINER_PARTIAL_MID_SHARE, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "98385e00c4ba787dc6c66038af05092b65eefd01f6ddf2f6d6521ea4ee4e121b");
			});

			bFLUSH = true;
		}

		//NuMiner Partial Big Winner
		if (!nidExists(Consts.NID_NUMINER_PARTIAL_BIG_SHARE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same preload signature as the mid share: NID_CLASS plus NID_ANNE_SYS_CLASS, with
				// a hex string unique to this entry.
				DefaultNeuronLoad.preloadNeuron(ctx, "Numiner Partial Big Share", Consts.NID_NUMINER_PARTIAL_BIG_SHARE, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "505a2c14cd14c509eff343ff5c55c9fbee1dfef81ce629ac8ec4183c9ef1e047");
			});

			bFLUSH = true;
		}

		//NuMiner Partial Mini Winner
		if (!nidExists(Consts.NID_NUMINER_PARTIAL_MINI_SHARE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The mini-share entry mirrors the mid and big ones; the three are siblings with
				// identical class ids and no link between them.
				DefaultNeuronLoad.preloadNeuron(ctx, "Numiner Partial Mini Share", Consts.NID_NUMINER_PARTIAL_MINI_SHARE, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "9a8815a5b055a25c4ee442534cf2031560aa84998ea73129a65f6f8446024a61");
			});

			bFLUSH = true;
		}

		//NuMiner Consolation
		if (!nidExists(Consts.NID_NUMINER_CONSOLATION)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Consolation preload with the same class ids as the share entries; like them it
				// receives no height and is unaffected by force_height.
				DefaultNeuronLoad.preloadNeuron(ctx, "Numine Consoliation", Consts.NID_NUMINER_CONSOLATION, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "c0ef56bcee0a606cf75416de057ce4bfeb2792f50374dc5899ca521fb9f2ee1e");
			});

			bFLUSH = true;
		}

		//SIGN OF LIFE
		if (!nidExists(StreampayHelper.NID_SIGN_OF_LIFE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The final preload in the method. The same lambda then attaches a blob relon to
				// the new id, and the neuron is loaded first so the relon that names it comes
				// after it within this one context.
				DefaultNeuronLoad.preloadNeuron(ctx, "Sign of Life", StreampayHelper.NID_SIGN_OF_LIFE, Consts.NID_CLASS, Consts.NID_ANNE_SYS_CLASS, "7f2544d0ab1c07bcd1042a2f0543aca9290aa3542faa2a61db548b54ff7eb153");
				// Runs only on the call that creates NID_SIGN_OF_LIFE. Once the neuron exists the
				// guard skips the whole lambda, so editing this description text will not change
				// stores that already hold it. The byte argument is 0 and the relon kind is
				// MEMHANDLER.class_desc.
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,StreampayHelper.NID_SIGN_OF_LIFE ,MEMHANDLER.class_desc, "if turned on, sign of life relon resets the start payment to when the sign of life is sent.");
			});
			bFLUSH = true;
		}

		//INPUT DATA TYPES
		if (!nidExists(APIMaker.NID_INPUT_DATA_TYPE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// From here on, entries go through TheMother.manualKeylessNeuron with the
				// arguments id, label, a class id, a byte flag and force_height. This one takes
				// NID_GEN_PROP_CLASS with flag 0, the most common pairing in the method.
				TheMother.manualKeylessNeuron(ctx, APIMaker.NID_INPUT_DATA_TYPE, "input data type", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ORACLE DATA POINT
		if (!nidExists(APIMaker.NID_ORACLE_DATA_POINT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Takes NID_EC_NON_LIVING_THING as its class id rather than the property class
				// used by the input data type above; the oracle data run entry next does the same.
				TheMother.manualKeylessNeuron(ctx, APIMaker.NID_ORACLE_DATA_POINT, "oracle data pt", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ORACLE DATA RUNNER TYPES
		if (!nidExists(APIMaker.NID_ORACLE_DATA_RUN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Both oracle entries share class id and flag, so their relative order is free;
				// each guard checks its own APIMaker constant.
				TheMother.manualKeylessNeuron(ctx, APIMaker.NID_ORACLE_DATA_RUN, "oracle data run", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Objpath finder
		if (!nidExists(APIMaker.NID_RESULTS_OBJ_PATH)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The next four APIMaker entries all take NID_GEN_PROP_CLASS with flag 0 and
				// depend on nothing created earlier in this method, so they can be reordered among
				// themselves.
				TheMother.manualKeylessNeuron(ctx, APIMaker.NID_RESULTS_OBJ_PATH, "results obj path", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//live uri vars
		if (!nidExists(APIMaker.NID_LIVE_URI_VARS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Like the other APIMaker ids, this one is defined in APIMaker itself, so changing
				// the constant there changes both what is checked and what is inserted here.
				TheMother.manualKeylessNeuron(ctx, APIMaker.NID_LIVE_URI_VARS, "live uri vars", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//URI params for API	
		if (!nidExists(APIMaker.NID_URI_PARAMS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// A plain property neuron; its guard and its insert read the same APIMaker
				// constant, which keeps repeat runs from creating it twice.
				TheMother.manualKeylessNeuron(ctx, APIMaker.NID_URI_PARAMS, "live uri params", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// PROVIDER URI	
		if (!nidExists(APIMaker.NID_PROVIDER_URI)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last of the APIMaker-owned ids; after this the ids come from ANCRON_OBJ, then
				// from Consts2, GHOSTDBManager or literals.
				TheMother.manualKeylessNeuron(ctx, APIMaker.NID_PROVIDER_URI, "provider uri", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANCRON mother NEURON
		if (!nidExists(ANCRON_OBJ.NID_ANCRON)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Created before the five ANCRON property entries, though those take
				// NID_GEN_PROP_CLASS as class id rather than NID_ANCRON, so nothing in this method
				// ties their order to it.
				TheMother.manualKeylessNeuron(ctx, ANCRON_OBJ.NID_ANCRON, "ANCRON", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANCRON NEXT_BLOCK NEURON
		if (!nidExists(ANCRON_OBJ.NID_NEXT_BLOCK)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The ANCRON prefix in this label is stored text only; the check uses
				// ANCRON_OBJ.NID_NEXT_BLOCK, so label edits never change whether the block runs.
				TheMother.manualKeylessNeuron(ctx, ANCRON_OBJ.NID_NEXT_BLOCK, "ANCRON - NEXT_BLOCK", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANCRON TIMES_RAN
		if (!nidExists(ANCRON_OBJ.NID_TIMES_RAN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron for a run count; the same class id and flag as the other ANCRON
				// properties.
				TheMother.manualKeylessNeuron(ctx, ANCRON_OBJ.NID_TIMES_RAN, "times ran", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANCRON TYPE
		if (!nidExists(ANCRON_OBJ.NID_ANCRON_TYPE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Each ANCRON property is guarded separately, so a store that already has some of
				// them gets only the absent ones on this call.
				TheMother.manualKeylessNeuron(ctx, ANCRON_OBJ.NID_ANCRON_TYPE, "ANCRON type", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANCRON FULL FILE PATH and FILENAME
		if (!nidExists(ANCRON_OBJ.NID_FULL_FILE_PATH)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same pattern as the other ANCRON properties, keyed on
				// ANCRON_OBJ.NID_FULL_FILE_PATH.
				TheMother.manualKeylessNeuron(ctx, ANCRON_OBJ.NID_FULL_FILE_PATH, "full file path", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANCRON BASH FILENAME
		if (!nidExists(ANCRON_OBJ.NID_BASH_NAME)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last ANCRON property; like the others it is independent of the ANCRON mother
				// entry within this method.
				TheMother.manualKeylessNeuron(ctx, ANCRON_OBJ.NID_BASH_NAME, "bash name", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NuMiner Race Fund
		if (!nidExists(Consts2.NID_NUMINER_RACE_FUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Placed under fund_nid with flag 1, one of the few entries so far to pass 1
				// instead of 0. The limited and open race-type entries below take this id as their
				// class id, so this block must stay above them for a fresh store to have the class
				// first.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINER_RACE_FUND, "NuMiner Race Fund", fund_nid, (byte)1 , force_height);
			});
		
			bFLUSH = true;
		}

		//NuMiner Race Entry Class NID_NUMINER_RACE_ENTRY
		if (!nidExists(Consts2.NID_NUMINER_RACE_ENTRY)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The race entry class sits under NID_ANNE_SYS_CLASS rather than under the race
				// fund, so it has no ordering tie to the block above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINER_RACE_ENTRY, "NuMiner Race Entry", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//EntryAmt  NID_ENTRY_AMOUNT
		if (!nidExists(Consts2.NID_ENTRY_AMOUNT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Entry amount and min players are plain property neurons under NID_GEN_PROP_CLASS
				// with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ENTRY_AMOUNT, "entry amount", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//number of min Players Limited
		if (!nidExists(Consts2.NID_MIN_PLAYERS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Independent of the race entries around it; only its own Consts2 id is checked
				// and inserted.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIN_PLAYERS, "min players", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NuMiner Race Type Limited NID_NUMINER_RACETYPE_LIMITED
		if (!nidExists(Consts2.NID_NUMINER_RACETYPE_LIMITED)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Class id is Consts2.NID_NUMINER_RACE_FUND, created a few blocks above. On a
				// store where both are absent, the fund is inserted first within the same call.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINER_RACETYPE_LIMITED, "NuMiner Limited Race", Consts2.NID_NUMINER_RACE_FUND, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NuMiner Race Type OPEN NID_NUMINER_RACETYPE_OPEN
		if (!nidExists(Consts2.NID_NUMINER_RACETYPE_OPEN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same class id as the limited race type; the two race types do not refer to each
				// other.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINER_RACETYPE_OPEN, "NuMiner Open Race", Consts2.NID_NUMINER_RACE_FUND, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Number of players required NID_NUMBER_OF_PLAYERS_REQUIRED
		if (!nidExists(Consts2.NID_NUMBER_OF_PLAYERS_REQUIRED)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// A property neuron; it sits between the race types and the race status entries
				// but depends on neither.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMBER_OF_PLAYERS_REQUIRED, "number of players required", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NuMiner race status NID_NUMINER_RACE_STATUS
		if (!nidExists(Consts2.NID_NUMINER_RACE_STATUS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The race status entry and the three status values after it (open, closed,
				// complete) all take NID_ANNE_SYS_CLASS; none of them takes the status id as its
				// class.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINER_RACE_STATUS, "NuMiner Race status", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//open NID_STATUS_OPEN
		if (!nidExists(Consts2.NID_STATUS_OPEN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Status value under NID_ANNE_SYS_CLASS; the guard reads Consts2.NID_STATUS_OPEN,
				// the same id the insert creates.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_STATUS_OPEN, "open", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Closed NID_STATUS_CLOSED
		if (!nidExists(Consts2.NID_STATUS_CLOSED)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Mirrors the open status entry with its own id and label.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_STATUS_CLOSED, "closed", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//complete status NID_STATUS_COMPLETE
		if (!nidExists(Consts2.NID_STATUS_COMPLETE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Third status value; its order relative to open and closed only affects which row
				// is inserted first on a fresh store.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_STATUS_COMPLETE, "complete", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NuMiner Race Winner NID_NUMINER_RACE_WINNER
		if (!nidExists(Consts2.NID_NUMINER_RACE_WINNER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Race winner under NID_ANNE_SYS_CLASS with flag 0; independent of the status
				// entries.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINER_RACE_WINNER, "NuMiner Race winner", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//block ID NID_BLOCKID
		if (!nidExists(Consts2.NID_BLOCKID)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Block id, win type and overtime round are two property neurons and one
				// system-class entry, each guarded separately so a partly upgraded store gets only
				// what is absent.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_BLOCKID, "block id", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//won-by  NID_NUMINER_WINTYPE
		if (!nidExists(Consts2.NID_NUMINER_WINTYPE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Unlike the block id and overtime round around it, win type takes
				// NID_ANNE_SYS_CLASS rather than the property class.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINER_WINTYPE, "NuMiner win type", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//overtime round NID_OVERTIME_ROUND
		if (!nidExists(Consts2.NID_OVERTIME_ROUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron; nothing later in the method uses it as a class id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_OVERTIME_ROUND, "overtime round", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ADF Partners NID_ADF_PARTNER
		if (!nidExists(Consts2.NID_ADF_PARTNER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Partner entry under NID_ANNE_SYS_CLASS with flag 0; no other entry in the method
				// names it.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PARTNER, "ADF Partner", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// ANNE-approved swap provider
		if (!nidExists(Consts2.NID_ANNE_APPROVED_SWAP_PROVIDER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The three swap entries split: the approved provider takes NID_ANNE_SYS_CLASS,
				// while supported coins and swap timeout take NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ANNE_APPROVED_SWAP_PROVIDER, "ANNE-approved swap provider", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// supported coins
		if (!nidExists(Consts2.NID_SUPPORTED_COINS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron; guarded by its own Consts2 id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SUPPORTED_COINS, "supported coins", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// Swap timeout
		if (!nidExists(Consts2.NID_SWAP_TIMEOUT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last of the swap trio; order among the three is free.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SWAP_TIMEOUT, "swap timeout", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Sellable NID_SELLABLE
		if (!nidExists(Consts2.NID_SELLABLE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_SELLABLE takes NID_MEMETIC as class id, and it is itself the class id of the
				// Nume, Numestone and Midmannz entries further down, so it has to be created
				// before them.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SELLABLE, "sellable", Consts.NID_MEMETIC, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Sold NID_SOLD
		if (!nidExists(Consts2.NID_SOLD)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sold takes NID_ANNE_SYS_CLASS, not NID_SELLABLE, so it has no ordering tie to
				// the block above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SOLD, "sold", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Revoke Sale NID_REVOKE_SELLABLE
		if (!nidExists(Consts2.NID_REVOKE_SELLABLE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// First of the command-style entries under NID_SYS_MSG_CMD; the offer, trade,
				// sponsorship and Ghost command entries later use the same class id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_REVOKE_SELLABLE, "revoke sellable", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Nume  NID_NUME  -
		if (!nidExists(Consts2.NID_NUME)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Class id is NID_SELLABLE from a few blocks up, so this block must stay below
				// that one.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUME, "Nume", Consts2.NID_SELLABLE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Nume Type  NID_NUME_TYPE
		if (!nidExists(Consts2.NID_NUME_TYPE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// A property neuron; not the class id of the Nume entry above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUME_TYPE, "Nume type", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NraceRecords NC_MOST_ENTRIES_IN_A_ROUND
		if (!nidExists(Consts2.NID_NC_MOST_ENTRIES_IN_A_ROUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Four round-level record entries and six individual ones follow, all under
				// NID_ANNE_SYS_CLASS with flag 0. None refers to another, so their order is free.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NC_MOST_ENTRIES_IN_A_ROUND, "most entries in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NraceRecords NC_MOST_WINS_IN_A_ROUND
		if (!nidExists(Consts2.NID_NC_MOST_WINS_IN_A_ROUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Round-level record; its guard and insert share
				// Consts2.NID_NC_MOST_WINS_IN_A_ROUND.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NC_MOST_WINS_IN_A_ROUND, "most wins in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NraceRecords   NRC_LONGEST_OVERTIME
		if (!nidExists(Consts2.NID_NRC_LONGEST_OVERTIME)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Round-level record, same class id and flag as its neighbours.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRC_LONGEST_OVERTIME, "longest numinerace overtime", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NraceRecords NRC_I_WAS_THERE
		if (!nidExists(Consts2.NID_NRC_I_WAS_THERE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last round-level record before the six individual ones.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRC_I_WAS_THERE, "I was there.", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//individual NRI_MOST_ENTRIES_IN_RND
		if (!nidExists(Consts2.NID_NRI_MOST_ENTRIES_IN_RND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// First of the individual records; these six differ only in id and label.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRI_MOST_ENTRIES_IN_RND, "most numiner entries by an individual in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//individual NRI_MOST_WINS_IN_RND
		if (!nidExists(Consts2.NID_NRI_MOST_WINS_IN_RND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Individual record, same class id and flag as the others in this group.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRI_MOST_WINS_IN_RND, "most numiner wins by an individual in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//individual NRI_MOST_BIGS_IN_RND
		if (!nidExists(Consts2.NID_NRI_MOST_BIGS_IN_RND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Individual record; nothing in this method uses it as a class id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRI_MOST_BIGS_IN_RND, "most bigs by an individaul in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//individual NRI_MOST_MIDS_IN_RND
		if (!nidExists(Consts2.NID_NRI_MOST_MIDS_IN_RND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Individual record; independent of the others.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRI_MOST_MIDS_IN_RND, "most mids by an individaul in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//individual NRI_MOST_MINIS_IN_RND
		if (!nidExists(Consts2.NID_NRI_MOST_MINIS_IN_RND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Individual record, checked and inserted on its own Consts2 id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRI_MOST_MINIS_IN_RND, "most minis by an individaul in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//individual NRI_MOST_CONSOS_IN_RND
		if (!nidExists(Consts2.NID_NRI_MOST_CONSOS_IN_RND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last individual record.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NRI_MOST_CONSOS_IN_RND, "most consos by an individaul in a round", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_NUMINERACE_NUM
		if (!nidExists(Consts2.NID_NUMINERACE_NUM)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron under NID_GEN_PROP_CLASS; independent of the record entries
				// above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMINERACE_NUM, "NuMiner Race Nid", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//SELL price  (NID_SELL_PRICE)
		if (!nidExists(Consts2.NID_SELL_PRICE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// A command-class entry, NID_SYS_MSG_CMD, rather than a property, even though it
				// follows property-like entries.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SELL_PRICE, "sell price", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//image path  (NID_IMG_RELATIVE_PATH)
		if (!nidExists(Consts2.NID_IMG_RELATIVE_PATH)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Class id is MEMHANDLER.string, taken from the imported MEMHANDLER class; the
				// video and audio path entries after it use the same class id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_IMG_RELATIVE_PATH, "img relative path", MEMHANDLER.string, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//vid path  (NID_VID_RELATIVE_PATH)
		if (!nidExists(Consts2.NID_VID_RELATIVE_PATH)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same MEMHANDLER.string class id as the image path entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_VID_RELATIVE_PATH, "vid relative path", MEMHANDLER.string, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//audio path  (NID_AUDIO_RELATIVE_PATH)
		if (!nidExists(Consts2.NID_AUDIO_RELATIVE_PATH)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last of the three path entries; their order is free.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_AUDIO_RELATIVE_PATH, "audio relative path", MEMHANDLER.string, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//SPONSORSHIP  (NID_SEND_SPONSORSHIP)
		if (!nidExists(Consts2.NID_SEND_SPONSORSHIP)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sponsorship transfer and buy-it are commands under NID_SYS_MSG_CMD with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SEND_SPONSORSHIP, "transfer sponsorship", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//buy it  (NID_BUY_IT)
		if (!nidExists(Consts2.NID_BUY_IT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry; independent of the sponsorship one above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_BUY_IT, "buy it", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NUMESTONE  (NID_NUMESTONE)  - NID_SELLABLE
		if (!nidExists(Consts2.NID_NUMESTONE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Numestone is the second neuron placed under NID_SELLABLE; the fund with the same
				// prefix further down goes under fund_nid instead.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMESTONE, "Numestone", Consts2.NID_SELLABLE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// Lock Nume (NID_LOCK_NUME)
		if (!nidExists(Consts2.NID_LOCK_NUME)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry under NID_SYS_MSG_CMD; it does not reference the Nume entry it
				// relates to by name.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCK_NUME, "lock Nume", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// Make Offer (NID_MAKE_OFFER)
		if (!nidExists(Consts2.NID_MAKE_OFFER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The offer group (make, trade, revoke, decline, nullified, accept) all take
				// NID_SYS_MSG_CMD. They share a class id, but each is checked and inserted on its
				// own.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MAKE_OFFER, "make offer", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// make trade offer (NID_MAKE_TRADE_OFFER)
		if (!nidExists(Consts2.NID_MAKE_TRADE_OFFER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Offer command, same pattern as make offer.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MAKE_TRADE_OFFER, "make trade offer", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// Revoke Offer (NID_REVOKE_OFFER)
		if (!nidExists(Consts2.NID_REVOKE_OFFER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Offer command; nothing here links it to the make offer entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_REVOKE_OFFER, "revoke offer", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// Decline Offer (NID_DECLINE_OFFER)
		if (!nidExists(Consts2.NID_DECLINE_OFFER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Offer command with its own Consts2 id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_DECLINE_OFFER, "decline offer", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// offer nullified (NID_OFFER_NULLIFIED)
		if (!nidExists(Consts2.NID_OFFER_NULLIFIED)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Offer command; the label differs in word order from the constant, which has no
				// effect because only the id is checked.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_OFFER_NULLIFIED, "nullified offer", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		// offer accepted (NID_ACCEPT_OFFER)
		if (!nidExists(Consts2.NID_ACCEPT_OFFER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last offer command.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ACCEPT_OFFER, "accept offer", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Deal (NID_TRADE_DEAL)
		if (!nidExists(Consts2.NID_TRADE_DEAL)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The trade deal is a NID_EC_NON_LIVING_THING, while the four receives and gives
				// entries and the deal member after it go under NID_ANNE_SYS_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_TRADE_DEAL, "trade deal", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Receives Asset (NID_RECEIVES_ASSET)
		if (!nidExists(Consts2.NID_RECEIVES_ASSET)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// First of the four asset and annies entries; each is independent.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_RECEIVES_ASSET, "receives asset", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Receives Annies (NID_RECEIVES_ANNIES)
		if (!nidExists(Consts2.NID_RECEIVES_ANNIES)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same class id and flag as the receives-asset entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_RECEIVES_ANNIES, "receives annies", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Gives Asset (NID_GIVES_ASSET)
		if (!nidExists(Consts2.NID_GIVES_ASSET)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same pattern, keyed on Consts2.NID_GIVES_ASSET.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GIVES_ASSET, "gives asset", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Gives Annies (NID_GIVES_ANNIES)
		if (!nidExists(Consts2.NID_GIVES_ANNIES)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last of the four receive and give entries.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GIVES_ANNIES, "gives annies", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Deal member (NID_DEAL_MEMBER)
		if (!nidExists(Consts2.NID_DEAL_MEMBER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Deal member under NID_ANNE_SYS_CLASS; it does not take the trade deal id as its
				// class.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_DEAL_MEMBER, "deal member", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Scantaman  		(NID_SCANTAMAN)
		if (!nidExists(Consts2.NID_SCANTAMAN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Another fund_nid child; like the other fund_nid entries it relies only on the
				// value parsed at the top, not on anything created earlier in this run.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SCANTAMAN, "scantaman", fund_nid, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//make justice 		(NID_MAKE_JUSTICE)
		if (!nidExists(Consts2.NID_MAKE_JUSTICE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry under NID_SYS_MSG_CMD.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MAKE_JUSTICE, "make justice", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Dupe    		(NID_DUPE)
		if (!nidExists(Consts2.NID_DUPE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Dupe and wrong one are two sibling system-class entries; their order is free.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_DUPE, "dupe", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//wrong one        		(NID_WRONG_ONE)
		if (!nidExists(Consts2.NID_WRONG_ONE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same class id and flag as the dupe entry above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_WRONG_ONE, "wrong one", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//native language        		(NID_NATIVE_LANGUAGE)
		if (!nidExists(7777777777000000062L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// From this block on, many guards use a long literal while the lambda builds the
				// id from the same digits written as a string through Conversions.getSignedLong.
				// The two spellings are kept separately, so editing one id means editing both, or
				// the check and the insert stop addressing the same neuron.
				Long native_lang = Conversions.getSignedLong("7777777777000000062");
				// native_lang is created inside the lambda, so it is parsed only when the block
				// actually runs.
				TheMother.manualKeylessNeuron(ctx, native_lang, "native language", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
		
			bFLUSH = true;
		}

		//student of        		(NID_STUDENT_OF)
		if (!nidExists(7777777777000000063L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long student_of = Conversions.getSignedLong("7777777777000000063");
				// Same literal-plus-string pairing as the block above, on the next id in the
				// sequence; property class, flag 0.
				TheMother.manualKeylessNeuron(ctx, student_of, "student of", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
		
			bFLUSH = true;
		}

		//owner of        		(NID_OWNER_OF)
		if (!nidExists(7777777777000000064L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long owner_of = Conversions.getSignedLong("7777777777000000064");
				// Property neuron; the local name is used only inside this lambda.
				TheMother.manualKeylessNeuron(ctx, owner_of, "owner of", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
		
			bFLUSH = true;
		}

		//MediaWiki PAGE ID
		long id_ = Conversions.getSignedLong("7774759422702793697");
		if (!nidExists(7777777777000000065L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			// Unlike its neighbours, this block parses the new id outside the lambda; the result
			// is never reassigned and is captured just the same.
			Long nid_mw = Conversions.getSignedLong("7777777777000000065");
			Db.useDSLContext(ctx -> {
				TheMother.manualKeylessNeuron(ctx, nid_mw, "MediaWiki page ID", id_, (byte) 0, force_height);
			});
		
			bFLUSH = true;
		}

		//organizer       		(NID_ORGANIZER)
		if (!nidExists(7777777777000000066L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long nid_organizer  = Conversions.getSignedLong("7777777777000000066");
				// organizer takes NID_EC_THING, the first literal-id entry whose class id is not
				// the property class.
				TheMother.manualKeylessNeuron(ctx, nid_organizer, "organizer", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//version 	        		(NID_VERSION)
		if (!nidExists(7777777777000000067L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long vnid = Conversions.getSignedLong("7777777777000000067");
				// Property neuron on the next literal id; parsed inside the lambda like its
				// neighbours.
				TheMother.manualKeylessNeuron(ctx, vnid, "version", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
		
			bFLUSH = true;
		}

		//ANNE-NODE ZIP NID_ANNE_NODE_ZIP
		if (!nidExists(Consts2.NID_ANNE_NODE_ZIP)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The two node archive entries and the snapshot entry all go under
				// NID_ANNE_SYS_CLASS with flag 0 and use Consts2 constants in both the guard and
				// the insert.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ANNE_NODE_ZIP, "anne-node", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANNE-NODE WIN64 ZIP NID_ANNE_NODE_WIN64_ZIP
		if (!nidExists(Consts2.NID_ANNE_NODE_WIN64_ZIP)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sibling of the archive entry above; independent of it.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ANNE_NODE_WIN64_ZIP, "anne-node-win_x64", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANNE node maria snapshot
		if (!nidExists(Consts2.NID_MARIA_SNAP)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Third of the node-related entries; order among the three is free.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MARIA_SNAP, "annode maria snap", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Numestone Fund
		if (!nidExists(Consts2.NID_NUMESTONE_FUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// A fund_nid child, unlike Numestone itself, which sits under NID_SELLABLE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_NUMESTONE_FUND, "Numestone Fund", fund_nid, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//parliamentary term        		(NID_PARLIAMENTARY_TERM)
		if (!nidExists(7777777777000000072L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long pterm = Conversions.getSignedLong("7777777777000000072");
				// Back to literal guards; this entry takes NID_EC_THING.
				TheMother.manualKeylessNeuron(ctx, pterm, "parliamentary term", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Significant person        		(NID_SIGNIFICANT_PERSON)
		if (!nidExists(7777777777000000073L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long sigper2 = Conversions.getSignedLong("7777777777000000073");
				// Property neuron; the local carries a numeric suffix but is confined to this
				// lambda.
				TheMother.manualKeylessNeuron(ctx, sigper2, "significant person", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//schema.org class        		(NID_SOrgClass)
		if (!nidExists(7777777777000000074L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long sorgclass2 = Conversions.getSignedLong("7777777777000000074");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, sorgclass2, "schema.org class", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//part of        		(NID_PART_OF)
		if (!nidExists(Consts2.NID_PART_OF)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_PART_OF takes Consts.NID_CONSTITUENT_OF and NID_PART takes
				// Consts.NID_CONSTITUENT; the child-unit and parent-unit entries further down
				// follow the same pairing.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_PART_OF, "part of", Consts.NID_CONSTITUENT_OF, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//part NID_PART
		if (!nidExists(Consts2.NID_PART)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Paired with the block above through the matching Consts class id; the two do not
				// reference each other.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_PART, "part", Consts.NID_CONSTITUENT, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//significant event        		(NID_SIGNIFICANT_EVENT)
		if (!nidExists(Consts2.NID_SIGNIFICANT_EVENT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Significant event takes NID_EC_THING and is guarded through a Consts2 constant
				// rather than a literal.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SIGNIFICANT_EVENT, "significant event", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//funder        		(NID_FUNDER)
		if (!nidExists(7777777777000000078L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long funder2 = Conversions.getSignedLong("7777777777000000078");
				// The six finance and affiliation ids from here (funder, affiliation, total
				// assets, total expenditure, total revenue, donations) are consecutive literal
				// ids, each under NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, funder2, "funder", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//affiliation        		(NID_AFFILIATION)
		if (!nidExists(7777777777000000079L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long affiliation2 = Conversions.getSignedLong("7777777777000000079");
				// Property neuron, literal guard with string-parsed insert id.
				TheMother.manualKeylessNeuron(ctx, affiliation2, "affiliation", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//total assets        		(NID_TOTAL_ASSETS)
		if (!nidExists(7777777777000000080L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long total_assets2 = Conversions.getSignedLong("7777777777000000080");
				// Property neuron; the local name ends in 2 but is private to this lambda.
				TheMother.manualKeylessNeuron(ctx, total_assets2, "total assets", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//total expenditure        		(NID_TOTAL_EXPENDITURE)
		if (!nidExists(7777777777000000081L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long total_expenditure2 = Conversions.getSignedLong("7777777777000000081");
				// Same pattern as total assets.
				TheMother.manualKeylessNeuron(ctx, total_expenditure2, "total expenditure", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//total revenue        		(NID_TOTAL_REVENUE)
		if (!nidExists(7777777777000000082L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long total_revenue2 = Conversions.getSignedLong("7777777777000000082");
				// Same pattern, next literal id.
				TheMother.manualKeylessNeuron(ctx, total_revenue2, "total revenue", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//donations        		(NID_DONATIONS)
		if (!nidExists(7777777777000000083L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long donations2 = Conversions.getSignedLong("7777777777000000083");
				// Last of the six finance and affiliation properties.
				TheMother.manualKeylessNeuron(ctx, donations2, "donations", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//temporal data        		(NID_TEMPORAL_DATA)
		if (!nidExists(Consts2.NID_TEMPORAL_DATA)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Guarded and inserted through Consts2.NID_TEMPORAL_DATA rather than a literal,
				// breaking the run of literal ids around it; class id NID_EC_THING.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_TEMPORAL_DATA, "temporal data", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//criterion        		(NID_CRITERION)
		if (!nidExists(7777777777000000085L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long criterion2 = Conversions.getSignedLong("7777777777000000085");
				// Criterion and fiscal year both take NID_EC_THING.
				TheMother.manualKeylessNeuron(ctx, criterion2, "criterion", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//fiscal year        		(NID_FISCAL_YEAR)
		if (!nidExists(7777777777000000086L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long fiscalyr2 = Conversions.getSignedLong("7777777777000000086");
				// Same class id as criterion; independent of it.
				TheMother.manualKeylessNeuron(ctx, fiscalyr2, "fiscal year", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//fara        		(NID_FARA)
		if (!nidExists(7777777777000000087L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long fara2 = Conversions.getSignedLong("7777777777000000087");
				// Flag 1 here, where the other literal-id entries in this stretch pass 0.
				TheMother.manualKeylessNeuron(ctx, fara2, "Foreign Agents Registration Act", Consts.NID_EC_THING, (byte)1 , force_height);
			});
		
			bFLUSH = true;
		}

		//reg        		(NID_REGISTRANT)
		if (!nidExists(7777777777000000088L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long reg2 = Conversions.getSignedLong("7777777777000000088");
				// Registrant and filing are property neurons on consecutive literal ids.
				TheMother.manualKeylessNeuron(ctx, reg2, "registrant", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//filing  NID_FILING
		if (!nidExists(7777777777000000089L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long filing = Conversions.getSignedLong("7777777777000000089");
				// Property neuron; independent of the registrant entry.
				TheMother.manualKeylessNeuron(ctx, filing, "filing", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//fara id  NID_FARA_ID
		if (!nidExists(7777777777000000090L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long faraid = Conversions.getSignedLong("7777777777000000090");
				// Class id is Consts.NID_NUMBER rather than the property class; the opfid entry
				// further down uses NID_INTEGER in the same way.
				TheMother.manualKeylessNeuron(ctx, faraid, "FARA id", Consts.NID_NUMBER, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//fara claim (NID_FARA_CLAIM_TYPE)
		if (!nidExists(7777777777000000091L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long faraid = Conversions.getSignedLong("7777777777000000091");
				// Reuses the local name faraid from the block above; each lambda has its own
				// scope, so the two do not clash.
				TheMother.manualKeylessNeuron(ctx, faraid, "type of claim", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_DESIGNED_BY 7777777777000000092
		if (!nidExists(7777777777000000092L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long designedby = Conversions.getSignedLong("7777777777000000092");
				// Designed by and notable work are property neurons on consecutive literal ids.
				TheMother.manualKeylessNeuron(ctx, designedby, "designed by", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NOTABLE WORK NID_NOTABLE_WORK 7777777777000000093
		if (!nidExists(7777777777000000093L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long notablew = Conversions.getSignedLong("7777777777000000093");
				// Property neuron; the existing comment above gives its literal id.
				TheMother.manualKeylessNeuron(ctx, notablew, "notable work", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_DIRECTOR 7777777777000000094
		if (!nidExists(7777777777000000094L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Two ids are parsed inside this lambda: the new director id and position, which
				// is only referenced, not created, in this method.
				Long director = Conversions.getSignedLong("7777777777000000094");
				Long position = Conversions.getSignedLong("7772884086015787050");
				// Director takes NID_EC_LIVING_THING; the relon on the next line names this id, so
				// the neuron is loaded first.
				TheMother.manualKeylessNeuron(ctx, director, "director", Consts.NID_EC_LIVING_THING, (byte)0 , force_height);
				// Attaches a flag-1 relon linking director through Consts.NID_IS to position, with
				// a null final argument. Like every relon inside a guarded lambda, it is written
				// only on the run that creates the director neuron.
				DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)1 ,director ,Consts.NID_IS ,position,null);
			});
		
			bFLUSH = true;
		}

		//NID_MAIDEN_NAME 7777777777000000095
		if (!nidExists(7777777777000000095L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long maidenname = Conversions.getSignedLong("7777777777000000095L");
				// Class id is Consts.NID_NAME, the only entry in the method to use it.
				TheMother.manualKeylessNeuron(ctx, maidenname, "maiden name", Consts.NID_NAME, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_NAMED_AFTER 7777777777000000096
		if (!nidExists(7777777777000000096L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long named_after = Conversions.getSignedLong("7777777777000000096");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, named_after, "named after", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_WEF_ID 7777777777000000097  (NID_STRING = 7777506478065484896L)
		if (!nidExists(7777777777000000097L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long NID_STRING = Conversions.getSignedLong("7777506478065484896L");
				Long wefid = Conversions.getSignedLong("7777777777000000097");
				// The class id comes from a local parsed in this same lambda rather than from a
				// shared constant.
				TheMother.manualKeylessNeuron(ctx, wefid, "WEF id", NID_STRING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_GOVT_PART 7777777777000000098
		if (!nidExists(7777777777000000098L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long govt_entity = Conversions.getSignedLong("7777777777000000098");
				// Takes NID_EC_THING, like organizer and significant event.
				TheMother.manualKeylessNeuron(ctx, govt_entity, "part of govt", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_POPULATION 7777777777000000099
		if (!nidExists(7777777777000000099L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long population = Conversions.getSignedLong("7777777777000000099");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, population, "population", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_AWARD_RECEIVED 7777777777000000100
		if (!nidExists(7777777777000000100L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long award_received = Conversions.getSignedLong("7777777777000000100");
				// Property neuron; the award entry further down is a separate id classed as
				// NID_EC_THING.
				TheMother.manualKeylessNeuron(ctx, award_received, "award received", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_CHILD_UNIT 7777777777000000101
		if (!nidExists(7777777777000000101L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The guard tests a long literal while the insert uses Consts2.NID_CHILD_UNIT; the
				// two must name the same id for the guard to stop repeat inserts. The class id
				// NID_CONSTITUENT_OF matches the part-of entry above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_CHILD_UNIT, "child unit", Consts.NID_CONSTITUENT_OF, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_PARENT_UNIT 7777777777000000102
		if (!nidExists(7777777777000000102L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Same literal-guard and constant-insert split as the child unit, with
				// NID_CONSTITUENT as class id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_PARENT_UNIT, "parent unit", Consts.NID_CONSTITUENT, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ENDOWNMENT 7777777777000000103
		if (!nidExists(7777777777000000103L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long endownment = Conversions.getSignedLong("7777777777000000103");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, endownment, "endownment", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_COMMONS_CAT 7777777777000000104
		if (!nidExists(7777777777000000104L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long commons_category = Conversions.getSignedLong("7777777777000000104");
				// Property neuron; parsed and inserted only when absent.
				TheMother.manualKeylessNeuron(ctx, commons_category, "Commons category", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_FIELD_OF_WORK 7777777777000000105
		if (!nidExists(7777777777000000105L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long fieldOfWork = Conversions.getSignedLong("7777777777000000105");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, fieldOfWork, "field of work", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_AWARD 7777777777000000106
		if (!nidExists(7777777777000000106L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long award = Conversions.getSignedLong("7777777777000000106");
				// Takes NID_EC_THING, not the property class used by award received.
				TheMother.manualKeylessNeuron(ctx, award, "award", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_OPFid 7777777777000000107
		if (!nidExists(7777777777000000107L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long opfid = Conversions.getSignedLong("7777777777000000107");
				// Class id is Consts.NID_INTEGER, one of the few entries typed by a value class.
				TheMother.manualKeylessNeuron(ctx, opfid, "Open Funder Registry funder ID", Consts.NID_INTEGER, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ACADEMIC_DEGREE 7777777777000000108
		if (!nidExists(7777777777000000108L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long academic_degree = Conversions.getSignedLong("7777777777000000108");
				// The three academic entries are consecutive literal ids under NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, academic_degree, "academic degree", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ACADEMIC_MAJOR 7777777777000000109
		if (!nidExists(7777777777000000109L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long academic_major = Conversions.getSignedLong("7777777777000000109");
				// Same pattern as academic degree.
				TheMother.manualKeylessNeuron(ctx, academic_major, "academic major", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_CONFERRED_BY 7777777777000000110
		if (!nidExists(7777777777000000110L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long conferred_by = Conversions.getSignedLong("7777777777000000110");
				// Conferred by is a property here, not a living-thing entry.
				TheMother.manualKeylessNeuron(ctx, conferred_by, "conferred by", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_PARTNERSHIP 7777777777000000111
		if (!nidExists(7777777777000000111L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long partnership = Conversions.getSignedLong("7777777777000000111");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, partnership, "partnership", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_REP 7777777777000000112
		if (!nidExists(7777777777000000112L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long represents = Conversions.getSignedLong("7777777777000000112");
				// Property neuron; the local name represents differs from the constant named in
				// the comment above, but only the literal and the string matter.
				TheMother.manualKeylessNeuron(ctx, represents, "represents", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ARCHITECT 7777777777000000113
		if (!nidExists(7777777777000000113L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long architect = Conversions.getSignedLong("7777777777000000113");
				// Architect takes NID_EC_LIVING_THING, like director.
				TheMother.manualKeylessNeuron(ctx, architect, "architect", Consts.NID_EC_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_BURIALPL 7777777777000000114
		if (!nidExists(7777777777000000114L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long placeofburial = Conversions.getSignedLong("7777777777000000114");
				// Last of this literal run before the Consts2 entries resume.
				TheMother.manualKeylessNeuron(ctx, placeofburial, "place of burial", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANNECOIN PRICE NID_ANNECOIN_PRICE
		if (!nidExists(Consts2.NID_ANNECOIN_PRICE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Guard and insert both use Consts2.NID_ANNECOIN_PRICE; system class, flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ANNECOIN_PRICE, "annecoin price", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ASDF yes offer NID_ASDF_MAKE_YES
		if (!nidExists(Consts2.NID_ASDF_MAKE_YES)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Three writes in order: the neuron, then a description blob through
				// Consts.NID_CLASS_DESC, then a relon from Consts.NID_ASDF to the new id. NID_ASDF
				// is not created in this method, so the relon names an id this method takes as
				// given.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ASDF_MAKE_YES, "ASDF-MAKE-YES", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
				// This block uses Consts.NID_CLASS_DESC for the description kind, while the
				// lockbox and project blocks use MEMHANDLER.class_desc.
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ASDF_MAKE_YES ,Consts.NID_CLASS_DESC, "Offering odds for Risk to be taken for the ASDF event happening.");
				// Flag 2 here, a value no TheMother call in this method passes. This call has one
				// argument fewer than the director and admin relons, so Java selects a different
				// loadDefaultRelon overload.
				DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)2 ,Consts.NID_ASDF ,Consts2.NID_ASDF_MAKE_YES, Consts.NID_NUMBER);
			});
		
			bFLUSH = true;
		}

		//ASDF no offer  NID_ASDF_MAKE_NO
		if (!nidExists(Consts2.NID_ASDF_MAKE_NO)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Mirror of the yes-offer block keyed on NID_ASDF_MAKE_NO; only the id and the
				// description text differ.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ASDF_MAKE_NO, "ASDF-MAKE-NO", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ASDF_MAKE_NO ,Consts.NID_CLASS_DESC, "Offering odds for Risk to be taken for the ASDF event NOT happening.");
				// Same trailing Consts.NID_NUMBER as the yes-offer relon.
				DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)2 ,Consts.NID_ASDF ,Consts2.NID_ASDF_MAKE_NO ,Consts.NID_NUMBER);
			});
		
			bFLUSH = true;
		}

		//ASDF TAKE yes offer - NID_ASDF_TAKE_YES
		if (!nidExists(Consts2.NID_ASDF_TAKE_YES)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The same decimal string is parsed here and again in the take-no block below, so
				// both take entries link to one identical id; change both strings together.
				Long txid1 = Conversions.getSignedLong("7774781823726482570");
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ASDF_TAKE_YES, "ASDF-TAKE-YES", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ASDF_TAKE_YES ,Consts.NID_CLASS_DESC, "Accepting ASDF_MAKE_YES offer for the ASDF event happening.  Must accept full individual offers by txid.");
				// Links NID_ASDF to the take entry with txid1 as the third id, where the make
				// entries pass NID_NUMBER.
				DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)2 ,Consts.NID_ASDF ,Consts2.NID_ASDF_TAKE_YES, txid1);
			});
		
			bFLUSH = true;
		}

		//ASDF TAKE no offer 
		if (!nidExists(Consts2.NID_ASDF_TAKE_NO)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Parsed from the same string as txid1 in the block above.
				Long txid2 = Conversions.getSignedLong("7774781823726482570");
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ASDF_TAKE_NO, "ASDF-TAKE-NO", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ASDF_TAKE_NO ,Consts.NID_CLASS_DESC, "Accepting ASDF_MAKE_NO offer for the ASDF event NOT happening.  Must accept full individual offers by txid.");
				// Mirror of the take-yes relon, keyed on NID_ASDF_TAKE_NO.
				DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)2 ,Consts.NID_ASDF ,Consts2.NID_ASDF_TAKE_NO ,txid2);
			});
		
			bFLUSH = true;
		}

		//deployable
		if (!nidExists(Consts2.NID_DEPLOYABLE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The only entry classed under Consts.NID_FILE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_DEPLOYABLE, "deployable", Consts.NID_FILE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//wikidata instanceof
		if (!nidExists(Consts2.NID_WD_INSTOF)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The two instance and subclass mapping entries take NID_CLASS as class id, unlike
				// the property entries around them.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_WD_INSTOF, "wikidata instanceof", Consts.NID_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//wikidata subclassof
		if (!nidExists(Consts2.NID_WD_SUBCLASS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sibling of the instance-of entry; order between the two is free.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_WD_SUBCLASS, "wikidata subclass", Consts.NID_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//MEDIA RELONS

		//genre
		if (!nidExists(7777777777000000123L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long genre = Conversions.getSignedLong("7777777777000000123");
				// The media group that follows mixes class ids: genre, episodes, soundtrack,
				// seasons, runtime and collection type take NID_GEN_PROP_CLASS; broadcaster,
				// producer, cast member and production company take NID_EC_THING; fictional and
				// collection take NID_EC_NON_LIVING_THING.
				TheMother.manualKeylessNeuron(ctx, genre, "genre", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//original_broadcaster
		if (!nidExists(7777777777000000124L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long genre = Conversions.getSignedLong("7777777777000000124");
				// The local is named genre in this lambda too; each lambda has its own scope, so
				// the value parsed here is the id for this block's guard.
				TheMother.manualKeylessNeuron(ctx, genre, "original broadcaster", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//producer
		if (!nidExists(7777777777000000125L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long producer= Conversions.getSignedLong("7777777777000000125");
				// NID_EC_THING entry on the next literal id.
				TheMother.manualKeylessNeuron(ctx, producer, "producer", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//cast member
		if (!nidExists(7777777777000000126L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long cast_member= Conversions.getSignedLong("7777777777000000126");
				// NID_EC_THING entry, same pattern as producer.
				TheMother.manualKeylessNeuron(ctx, cast_member, "cast member", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//number of episodes
		if (!nidExists(7777777777000000127L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long number_of_episodes= Conversions.getSignedLong("7777777777000000127");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, number_of_episodes, "number of episodes", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//production company
		if (!nidExists(7777777777000000128L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long production_company= Conversions.getSignedLong("7777777777000000128");
				// NID_EC_THING entry; its local name is reused by the soundtrack block below
				// without conflict.
				TheMother.manualKeylessNeuron(ctx, production_company, "production company", Consts.NID_EC_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//soundtrack release
		if (!nidExists(7777777777000000129L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long production_company= Conversions.getSignedLong("7777777777000000129");
				// The local is named production_company but holds this block's own id.
				TheMother.manualKeylessNeuron(ctx, production_company, "soundtrack release", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//number of seasons
		if (!nidExists(7777777777000000130L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long number_of_seasons= Conversions.getSignedLong("7777777777000000130");
				// Property neuron on the next literal id.
				TheMother.manualKeylessNeuron(ctx, number_of_seasons, "number of seasons", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//runtime
		if (!nidExists(7777777777000000131L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long runtime= Conversions.getSignedLong("7777777777000000131");
				// Property neuron; independent of the season and episode entries.
				TheMother.manualKeylessNeuron(ctx, runtime, "runtime", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//fictional
		if (!nidExists(7777777777000000132L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long fictional= Conversions.getSignedLong("7777777777000000132");
				// NID_EC_NON_LIVING_THING entry.
				TheMother.manualKeylessNeuron(ctx, fictional, "fictional", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//collection
		if (!nidExists(7777777777000000133L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long collection= Conversions.getSignedLong("7777777777000000133");
				// Same class id as fictional; independent of the collection type below.
				TheMother.manualKeylessNeuron(ctx, collection, "collection", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//collection type
		if (!nidExists(7777777777000000134L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long collectionT= Conversions.getSignedLong("7777777777000000134");
				// Property neuron; not the class id of the collection entry above.
				TheMother.manualKeylessNeuron(ctx, collectionT, "collection type", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//KINFOLKS
		// niece
		if (!nidExists(7777777777000000135L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// kinfolk is only referenced here as the class id, parsed from its own string; it
				// is not created in this method, unlike the niece id, which is.
				Long kinfolk= Conversions.getSignedLong("7779726195767515267");
				Long kinfolk_niece= Conversions.getSignedLong("7777777777000000135");
				
				// Inserted under kinfolk with flag 0; the guard checks the niece literal.
				TheMother.manualKeylessNeuron(ctx, kinfolk_niece, "kinfolk niece", kinfolk, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//CLERGY
		// pastor
		if (!nidExists(7777777777000000136L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long pastor= Conversions.getSignedLong("7777777777000000136");
				// The three clergy entries take NID_EC_LIVING_THING, like director and architect
				// earlier.
				TheMother.manualKeylessNeuron(ctx, pastor, "pastor", Consts.NID_EC_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//imam
		if (!nidExists(7777777777000000137L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long imam= Conversions.getSignedLong("7777777777000000137");
				// Same class id and flag as the pastor entry.
				TheMother.manualKeylessNeuron(ctx, imam, "imam", Consts.NID_EC_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//rabbi
		if (!nidExists(7777777777000000138L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				Long rabbi= Conversions.getSignedLong("7777777777000000138");
				// Last clergy entry; order among the three is free.
				TheMother.manualKeylessNeuron(ctx, rabbi, "rabbi", Consts.NID_EC_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//LOCKBOX - NID_LOCKBOX
		try {
			// Only this block is wrapped in try/catch. Any exception from the guard or the insert
			// is printed and the method carries on with the next lockbox block, leaving bFLUSH as
			// it was before this block. The lockbox children below take NID_LOCKBOX as their class
			// id, so on a fresh store they depend on this insert having gone through.
			if (!nidExists(7777777777000000139L)) {
				if (params.inceptionHelper == null) {
					params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
					params.inceptionHelper.setStart();
				}
				Db.useDSLContext(ctx -> { 
					// The guard tests a long literal, but the insert uses Consts2.NID_LOCKBOX; the
					// two must stay equal. The class id is fund_nid, like the other fund-style
					// entries.
					TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX, "lockbox", fund_nid, (byte) 0, force_height);
					// Printed only when the lockbox neuron is actually created, since the line
					// sits inside the guarded lambda.
					System.out.println("lockbox maker");
				});
			
				bFLUSH = true;
			}
		}
		catch(Exception e)
		{
			// Printing and continuing means a failed lockbox insert does not stop the later
			// blocks; each of them still runs its own guard and insert.
			e.printStackTrace();
		}

		// - NID_LOCKBOX500k
		if (!nidExists(7777777777000000140L)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Each lockbox child takes NID_LOCKBOX as class id with flag 1 and then gets a
				// class_desc blob. The block height appears only in the label and the description
				// text; nothing in this method acts on it.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX500k, "lockbox block 500,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				// Written in the same context right after the neuron, and only on the run that
				// creates it.
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX500k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 500k, then sent back to the sender.");
				// Printed only when this child is created.
				System.out.println("lockbox 500k maker");
			});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX600k
		if (!nidExists(Consts2.NID_LOCKBOX600k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// From this block on, the lockbox guards use the Consts2 constant directly, so the
				// check and the insert share one spelling.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX600k, "lockbox block 600,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				// Description blob for this child; the lambda's closing brace shares the line.
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX600k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 600k, then sent back to the sender.");});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX700k
		if (!nidExists(Consts2.NID_LOCKBOX700k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Same class id and flag as the other lockbox children.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX700k, "lockbox block 700,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX700k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 700k, then sent back to the sender.");});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX800k
		if (!nidExists(Consts2.NID_LOCKBOX800k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Same pattern; only the id, label and description change.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX800k, "lockbox block 800,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX800k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 800k, then sent back to the sender.");});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX900k
		if (!nidExists(Consts2.NID_LOCKBOX900k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Lockbox child, guarded on its own Consts2 id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX900k, "lockbox block 900,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX900k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 900k, then sent back to the sender.");});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX1000k
		if (!nidExists(Consts2.NID_LOCKBOX1000k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Lockbox child with flag 1 and a class_desc blob.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX1000k, "lockbox block 1,000,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX1000k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 1,000,000, then sent back to the sender.");});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX2000k
		if (!nidExists(Consts2.NID_LOCKBOX2000k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Same pattern as the children above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX2000k, "lockbox block 2,000,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX2000k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 2,000,000, then sent back to the sender.");});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX3000k
		if (!nidExists(Consts2.NID_LOCKBOX3000k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Lockbox child; independent of its siblings.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX3000k, "lockbox block 3,000,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX3000k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 3,000,000, then sent back to the sender.");});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX5000k
		if (!nidExists(Consts2.NID_LOCKBOX5000k)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Last of the numbered lockbox children.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX5000k, "lockbox block 5,000,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX5000k ,MEMHANDLER.class_desc, "Any funds sent here are locked until block 5,000,000, then sent back to the sender.");
			});
			bFLUSH = true;
		}
		// - NID_LOCKBOX_TEST
		if (!nidExists(Consts2.NID_LOCKBOX_TESTER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// The test lockbox entries use the same class id and flag as the numbered ones.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX_TESTER, "lockbox block 1,000,000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX_TESTER ,MEMHANDLER.class_desc, "Any funds sent here are locked until block (test), then sent back to the sender.");
			});
		
			bFLUSH = true;
		}
		// - NID_LOCKBOX_TEST2
		if (!nidExists(Consts2.NID_LOCKBOX_TESTER2)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> { 
				// Second test entry, same structure.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_LOCKBOX_TESTER2, "lockbox block 444_000", Consts2.NID_LOCKBOX, (byte) 1, force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_LOCKBOX_TESTER2 ,MEMHANDLER.class_desc, "Any funds sent here are locked until block (test2), then sent back to the sender.");
			});
		
			bFLUSH = true;
		}

		//ADF PROJECTS
		if (!nidExists(Consts2.NID_ADF_PROJECT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_ADF_PROJECT is a NID_EC_NON_LIVING_THING and becomes the class id of every
				// project entry below, so it must be inserted before them.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJECT, "ADF Project", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			}); 
		    bFLUSH = true; 
		}
		// This guard sits on a numbered line of its own, but the pattern is unchanged: check, lazy
		// helper, insert, flag.
		if (!nidExists(Consts2.NID_ADF_ANNIES)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Annies entry under Consts.NID_ANNIES; no ordering tie to the project entries.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_ANNIES, "ADF Annies", Consts.NID_ANNIES, (byte)0 , force_height);
			});
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_PIGEON)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Each project entry passes flag 1 and then a class_desc blob. The blob is written
				// only by the call that creates the project, so later edits to the text do not
				// reach stores that already have it.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_PIGEON, "PIGEON project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_PIGEON ,MEMHANDLER.class_desc, "Hardware device for secure text communications.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_BASED)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry under NID_ADF_PROJECT, same structure as the one above.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_BASED, "BASED project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_BASED ,MEMHANDLER.class_desc, "Communications hub for text, audio, video and files.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_REVELATIAN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry; guard and insert both use its Consts2 constant.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_REVELATIAN, "REVELATIAN project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_REVELATIAN ,MEMHANDLER.class_desc, "Auto-connect the OSINT dots for new insights.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_ANNE_LIVE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry with flag 1 and a description blob.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_ANNE_LIVE, "ANNE LIVE project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_ANNE_LIVE ,MEMHANDLER.class_desc, "Live stream ANNE Calls to a wide audience.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_ASDF)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry; independent of the other projects.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_ASDF, "ASDF project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_ASDF ,MEMHANDLER.class_desc, "Prediction markets on ANNE, using ANNE data, settled by ANNE");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_DIG)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry, same structure.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_DIG, "DIG project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_DIG ,MEMHANDLER.class_desc, "Collab tool to do OSINT LIVE with peers on a hunt to connect the dots!");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_BOUNTY)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry, same structure.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_BOUNTY, "Bounties project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_BOUNTY ,MEMHANDLER.class_desc, "Build, test and activate bounties on ANNE L1.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_PDN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_PDN, "PDN project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_PDN ,MEMHANDLER.class_desc, "Build, test and activate PDNs (w/ selective disclosure) on ANNE L1.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_WILD)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry with flag 1 and its own description blob.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_WILD, "WILD project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_WILD ,MEMHANDLER.class_desc, "Localhost user management for self-hosted apps.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_NUMARKET)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry, same structure.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_NUMARKET, "NUMARKET project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_NUMARKET ,MEMHANDLER.class_desc, "Robust marketplace app for buying/selling/trading numes.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_AMAIL)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Project entry, same structure.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_AMAIL, "AMAIL project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_AMAIL ,MEMHANDLER.class_desc, "ANNE Mail for neurons.");
			}); 
		    bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_ADF_PROJ_COUPONS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last project in this run of blocks; one more follows after the email entries.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_COUPONS, "COUPONS project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_COUPONS ,MEMHANDLER.class_desc, "Coupons used for onboarding and alternative use-case cashouts.");
			}); 
		    bFLUSH = true; 
		}

		// email author
		if (!nidExists(Consts2.NID_EMAIL_AUTHOR)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Email author is a NID_EC_LIVING_THING and email subject a
				// NID_EC_NON_LIVING_THING; the two are independent.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_EMAIL_AUTHOR, "email author", Consts.NID_EC_LIVING_THING, (byte)0 , force_height);
			});
		      bFLUSH = true; 
		}
		if (!nidExists(Consts2.NID_EMAIL_SUBJECT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sibling of the author entry, checked on its own id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_EMAIL_SUBJECT, "email subject", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
			});
		      bFLUSH = true; 
		}

		//CALLS
		if (!nidExists(Consts2.NID_ADF_PROJ_ANNECALLS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Although placed after the email entries, this project still takes
				// NID_ADF_PROJECT as class id, which the project block above has created by this
				// point if it was absent.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_PROJ_ANNECALLS, "ANNECALLS project", Consts2.NID_ADF_PROJECT, (byte)1 , force_height);
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_ADF_PROJ_ANNECALLS ,MEMHANDLER.class_desc, "Secure Video & Voice, Chat and Files.  ANNE to ANNE or run a meeting external users can join the call.");
			}); 
		      bFLUSH = true; 
		}

		//Onion
        if (!nidExists(Consts2.NID_TO_TYPE_ONION)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Class id MEMHANDLER.data_type. The lambda then writes a class_desc blob and a
                // numeric relon of kind MEMHANDLER.eval; all three run in one context call and
                // only when the onion id is absent.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_TO_TYPE_ONION, "onion address", MEMHANDLER.data_type, (byte) 0, force_height);
                DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_TO_TYPE_ONION ,MEMHANDLER.class_desc, "A base anne type of onion address.");
                // loadDefaultRelonToNumber receives its value as text; the lambda's closing brace
                // shares this line.
                DefaultNeuronLoad.loadDefaultRelonToNumber(ctx , (byte)0 ,Consts2.NID_TO_TYPE_ONION ,MEMHANDLER.eval, "14");});
        
            bFLUSH = true;
        }

        if (!nidExists(Consts2.NID_TO_TYPE_ENCR_ONION)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Class id MEMHANDLER.encrypted_data_type; its eval relon receives a different
                // number string from the plain onion entry.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_TO_TYPE_ENCR_ONION, "encrypted onion address", MEMHANDLER.encrypted_data_type, (byte) 0, force_height);
				// The description text embeds an inline tag that refers to another neuron by id;
				// it is stored as given.
				DefaultNeuronLoad.loadDefaultRelonToBlob(ctx , (byte)0 ,Consts2.NID_TO_TYPE_ENCR_ONION ,MEMHANDLER.class_desc, "An encrypted <an nid='7777777777000000168'></an>");
                DefaultNeuronLoad.loadDefaultRelonToNumber(ctx , (byte)0 ,Consts2.NID_TO_TYPE_ENCR_ONION ,MEMHANDLER.eval, "34");});
        
            bFLUSH = true;
        }

		//Pub key
        if (!nidExists(Consts2.NID_PUBKEY)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Property neuron under NID_GEN_PROP_CLASS with flag 0.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_PUBKEY, "pub key", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }

		//accessed by
        if (!nidExists(Consts2.NID_ACCESSED_BY)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Accessed by and the access entry after it are system-class entries with flag 0.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_ACCESSED_BY, "accessed by", Consts.NID_ANNE_SYS_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }

        if (!nidExists(Consts2.NID_GHOST_ACCESS)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Sibling of the accessed-by entry; order between them is free.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_GHOST_ACCESS, "GHOST ACCESS", Consts.NID_ANNE_SYS_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }

		//view limits and expiry
        if (!nidExists(Consts2.NID_MAX_VIEWS)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Max views, views used and expires-at are three separate property neurons. Each
                // is checked against its own Consts2 id, so the label text plays no part in the
                // guard.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_MAX_VIEWS, "max views", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }
        if (!nidExists(Consts2.NID_VIEWS_USED)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Property neuron, guarded on Consts2.NID_VIEWS_USED.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_VIEWS_USED, "views used", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }
        if (!nidExists(Consts2.NID_EXPIRES_AT)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Guarded and inserted on Consts2.NID_EXPIRES_AT, independent of the two entries
                // above.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_EXPIRES_AT, "expires at", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }

		//cable msg id
        if (!nidExists(Consts2.NID_CABLE_MSG_ID)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // Property neuron under NID_GEN_PROP_CLASS.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_CABLE_MSG_ID, "cable_msg_id", Consts.NID_GEN_PROP_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }

		//livestream
		if (!nidExists(Consts2.NID_LIVESTREAM)) {
            if (params.inceptionHelper == null) {
                params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
                params.inceptionHelper.setStart();
            }
            Db.useDSLContext(ctx -> { 
                // System-class entry with flag 0.
                TheMother.manualKeylessNeuron(ctx, Consts2.NID_LIVESTREAM, "ANNE livestream", Consts.NID_ANNE_SYS_CLASS, (byte) 0, force_height);
			});
            bFLUSH = true;
        }

		//ANNE TREASURY  NID_ANNE_TREASURY
		if (!nidExists(Consts2.NID_ANNE_TREASURY)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Treasury, solo mining fund and share mining fund all take fund_nid as class id
				// with flag 0, the same as the other fund entries.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ANNE_TREASURY, "ANNE Treausry", fund_nid, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//SOLO Mining Fund  NID_SOLO_MINING_FUND
		if (!nidExists(Consts2.NID_SOLO_MINING_FUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Fund entry under fund_nid; independent of the treasury.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SOLO_MINING_FUND, "Solo Mining Fund", fund_nid, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//SHARE Mining Fund  NID_SHARE_MINING_FUND
		if (!nidExists(Consts2.NID_SHARE_MINING_FUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Fund entry under fund_nid; last of this trio.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SHARE_MINING_FUND, "Share Mining Fund", fund_nid, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//unique SMBAs
		if (!nidExists(Consts2.NID_UNIQUE_SMBAS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron under NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_UNIQUE_SMBAS, "unique SMBAs", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//ANNE MINING JUICER
		if (!nidExists(Consts2.NID_ANNE_MINING_JUICER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// System-class entry with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ANNE_MINING_JUICER, "ANNE mining juicer", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//GHOSTNET RELATED
		if (!nidExists(GHOSTDBManager.NID_FUND_GHOST)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The Ghost command ids come from GHOSTDBManager instead of Consts2, so changing a
				// constant there changes both what is checked and what is inserted here. These
				// four take NID_SYS_MSG_CMD.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_FUND_GHOST, "FUND GHOST", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(GHOSTDBManager.NID_SQUARE_UP_GHOST)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry from GHOSTDBManager, same pattern.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_SQUARE_UP_GHOST, "SQUARE UP GHOST", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(GHOSTDBManager.NID_GHOST_CREDIT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry; the credit and debit entries do not reference each other.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_GHOST_CREDIT, "GHOST credit", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(GHOSTDBManager.NID_GHOST_DEBIT)) {

			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last of the four GHOSTDBManager commands in this run.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_GHOST_DEBIT, "GHOST debit", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		
		// Printed on every call, whether or not any Ghost entry is absent, since it sits outside
		// every guard.
		System.out.println("GHOSTNET CHECK");

		if (!nidExists(Consts2.NID_GHOSTNET)) {

			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// GHOST-NET, the coupon and the tab take NID_ANNE_SYS_CLASS with flag 1, while the
				// make and claim coupon commands between them take NID_SYS_MSG_CMD with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GHOSTNET, "GHOST-NET", Consts.NID_ANNE_SYS_CLASS, (byte)1 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(Consts2.NID_GHOST_COUPON)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Flag 1 entry under NID_ANNE_SYS_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GHOST_COUPON, "GHOST COUPON", Consts.NID_ANNE_SYS_CLASS, (byte)1 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(Consts2.NID_MAKE_GHOST_COUPON)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MAKE_GHOST_COUPON, "MAKE GHOST COUPON", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(Consts2.NID_CLAIM_GHOST_COUPON)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry; independent of the make-coupon entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_CLAIM_GHOST_COUPON, "CLAIM GHOST COUPON", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(Consts2.NID_GHOST_TAB)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Flag 1 entry under NID_ANNE_SYS_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GHOST_TAB, "GHOST TAB", Consts.NID_ANNE_SYS_CLASS, (byte)1 , force_height);
			});
		
			bFLUSH = true;
		}


		if (!nidExists(GHOSTDBManager.NID_SQUARE_UP_GHOST_REQUEST)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// GHOSTDBManager ids resume here; these three are commands under NID_SYS_MSG_CMD.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_SQUARE_UP_GHOST_REQUEST, "SQUARE UP GHOST request", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(GHOSTDBManager.NID_GHOST_PAYMENT_AUTH)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry from GHOSTDBManager.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_GHOST_PAYMENT_AUTH, "GHOST payment auth", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(GHOSTDBManager.NID_NORMIE_PROMP)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry from GHOSTDBManager.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_NORMIE_PROMP, "GHOST payment normie prompt", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(GHOSTDBManager.NID_ANNODE_HOME)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// A property neuron, unlike the GHOSTDBManager commands just above, though its id
				// comes from the same class.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_ANNODE_HOME, "ANNODE home", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(Consts2.NID_ACCESS_RIGHTS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron under NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ACCESS_RIGHTS, "access rights", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_COMMISH_PRIMARY)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The primary commission entry and the nine upline entries after it all take
				// NID_SYS_MSG_CMD with flag 0. Each upline has its own Consts2 id and guard, so
				// adding another means adding a new constant and a new block.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_PRIMARY, "ADF Commish Primary", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		//  ONE
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE1)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry; the uplines do not reference each other or the primary entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE1, "ADF Commish Upline 1", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// TWO
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE2)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry, same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE2, "ADF Commish Upline 2", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// THREE
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE3)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry, same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE3, "ADF Commish Upline 3", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// FOUR
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE4)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry, same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE4, "ADF Commish Upline 4", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// FIVE
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE5)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry, same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE5, "ADF Commish Upline 5", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// SIX
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE6)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry, same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE6, "ADF Commish Upline 6", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// SEVEN
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE7)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry, same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE7, "ADF Commish Upline 7", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// EIGHT
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE8)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Upline entry, same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE8, "ADF Commish Upline 8", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		// NINE
		if (!nidExists(Consts2.NID_ADF_COMMISH_UPLINE9)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last upline entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_COMMISH_UPLINE9, "ADF Commish Upline 9", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//DISCOVERABLE
		if (!nidExists(Consts2.NID_SET_DISCOVERABLE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry under NID_SYS_MSG_CMD.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SET_DISCOVERABLE, "Set Discoverable", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//BUYSIDE BONUSES
		if (!nidExists(Consts2.NID_ADF_BUYSIDE_BONUS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_ADF_BUYSIDE_BONUS is the class id of the level-up entries right after it, so
				// this block must stay above them.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_BUYSIDE_BONUS, "ADF Buyside Bonus", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_BUYSIDE_LEVELUP3)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Each buyside level-up takes NID_ADF_BUYSIDE_BONUS as class id with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_BUYSIDE_LEVELUP3, "ADF Buyside Level-Up 3", Consts2.NID_ADF_BUYSIDE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_BUYSIDE_LEVELUP4)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up entry under the buyside bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_BUYSIDE_LEVELUP4, "ADF Buyside Level-Up 4", Consts2.NID_ADF_BUYSIDE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_BUYSIDE_LEVELUP5)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up entry under the buyside bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_BUYSIDE_LEVELUP5, "ADF Buyside Level-Up 5", Consts2.NID_ADF_BUYSIDE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		
		if (!nidExists(Consts2.NID_ADF_BUYSIDE_LEVELUP6)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up entry under the buyside bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_BUYSIDE_LEVELUP6, "ADF Buyside Level-Up 6", Consts2.NID_ADF_BUYSIDE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}
		if (!nidExists(Consts2.NID_ADF_BUYSIDE_LEVELUP7)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last buyside level-up.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_BUYSIDE_LEVELUP7, "ADF Buyside Level-Up 7", Consts2.NID_ADF_BUYSIDE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//MIDMANNZ
		if (!nidExists(Consts2.NID_MIDMANNZ)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Midmannz is the third NID_SELLABLE child; on a fresh store it relies on the
				// sellable block far above having run first.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ, "Midmannz", Consts2.NID_SELLABLE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//MIDMANNZ TYPE
		if (!nidExists(Consts2.NID_MIDMANNZ_TYPE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_MIDMANNZ_TYPE is a property neuron, and every named Midmannz entry below
				// takes it as class id, so it has to come first.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_TYPE, "Midmannz type", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Explorer
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_EXPLORER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The named types from here to Midmanne Master all take NID_MIDMANNZ_TYPE with
				// flag 0; each is independent of the others.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_EXPLORER, "The Explorer", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Supporter
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_SUPPORTER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_SUPPORTER, "The Supporter", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Working Man
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_WORKINGMAN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_WORKINGMAN, "The Working Man", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Bankster
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_BANKSTER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_BANKSTER, "The Bankster", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Investor
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_INVESTOR)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_INVESTOR, "The Investor", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//the magnate
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_MAGNATE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_MAGNATE, "The Magnate", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//the savant
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_SAVANT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_SAVANT, "The Savaant", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Dealer
		if (!nidExists(Consts2.NID_MIDMANNZ_DEALER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_DEALER, "The Dealer", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Quota Crusher
		if (!nidExists(Consts2.NID_MIDMANNZ_QUOTA_CRUSHER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_QUOTA_CRUSHER, "Quota Crusher", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Rainmaker
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_RAINMAKER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_RAINMAKER, "The Rainmaker", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//The Doer
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_DOER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_DOER, "The Doer", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Revenue Radical
		if (!nidExists(Consts2.NID_MIDMANNZ_REVENUE_RADICAL)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_REVENUE_RADICAL, "Revenue Radical", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Swaps Guru
		if (!nidExists(Consts2.NID_MIDMANNZ_SWAPS_GURU)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_SWAPS_GURU, "Swaps Guru", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Connoisseur
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_CONNOISSEUR)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_CONNOISSEUR, "The Connoisseur", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Numbers Ninja
		if (!nidExists(Consts2.NID_MIDMANNZ_NUMBERS_NINJA)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_NUMBERS_NINJA, "Numbers Ninja", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Pitch Pirate
		if (!nidExists(Consts2.NID_MIDMANNZ_THE_PITCH_PIRATE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Named type under NID_MIDMANNZ_TYPE.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_THE_PITCH_PIRATE, "The Pitch Pirate", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Midmanne master
		if (!nidExists(Consts2.NID_MIDMANNZ_MIDMANNE_MASTER)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last named type.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_MIDMANNZ_MIDMANNE_MASTER, "Midmanne Master", Consts2.NID_MIDMANNZ_TYPE, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//Midmanne Commish
		if (!nidExists(Consts2.NID_ADF_MIDMANNE_BONUS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_ADF_MIDMANNE_BONUS is the class id of the ten level-up entries after it, so
				// it must be inserted first.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_MIDMANNE_BONUS, "ADF Midmanne Bonus", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP1)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The level-up constants are named REFERRAL while the labels read Midmanne; the
				// guards and inserts go only by the constant.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP1, "ADF Midmanne Level-Up 1", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP2)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP2, "ADF Midmanne Level-Up 2", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP3)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP3, "ADF Midmanne Level-Up 3", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP4)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP4, "ADF Midmanne Level-Up 4", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP5)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP5, "ADF Midmanne Level-Up 5", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP6)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP6, "ADF Midmanne Level-Up 6", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP7)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP7, "ADF Midmanne Level-Up 7", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP8)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP8, "ADF Midmanne Level-Up 8", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP9)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Level-up under the Midmanne bonus.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP9, "ADF Midmanne Level-Up 9", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_ADF_REFERRAL_LEVELUP10)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Last Midmanne level-up.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADF_REFERRAL_LEVELUP10, "ADF Midmanne Level-Up 10", Consts2.NID_ADF_MIDMANNE_BONUS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//GHOST IOU square up
		if (!nidExists(GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Two more GHOSTDBManager command ids follow, both under NID_SYS_MSG_CMD.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP, "GHOST IOU SQUARE-UP", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//GHOST IOU square up request
		if (!nidExists(GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP_REQUEST)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sibling of the square-up command; order between them is free.
				TheMother.manualKeylessNeuron(ctx, GHOSTDBManager.NID_ADF_GHOST_IOU_SQUAREUP_REQUEST, "GHOST IOU SQUARE-UP REQUEST", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_CLAIM_GHOST_MINE_BOOTY
		if (!nidExists(Consts2.NID_CLAIM_GHOST_MINE_BOOTY)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry under NID_SYS_MSG_CMD, using a Consts2 id.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_CLAIM_GHOST_MINE_BOOTY, "CLAIM GHOST MINE BOOTY", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//GHOST_BOOTY_MINING_FUND
		if (!nidExists(Consts2.NID_GHOST_BOOTY_MINING_FUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Fund entry under fund_nid.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GHOST_BOOTY_MINING_FUND, "Ghost Booty Mining Fund", fund_nid, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_GHOST_MINE_BOOTY
		if (!nidExists(Consts2.NID_GHOST_MINE_BOOTY)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Flag 1 entry under NID_ANNE_SYS_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GHOST_MINE_BOOTY, "GHOST Mine Booty", Consts.NID_ANNE_SYS_CLASS, (byte)1 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_GHOST_BOOTY_MINING_ONBOARDER_FUND
		if (!nidExists(Consts2.NID_GHOST_BOOTY_MINING_ONBOARDER_FUND)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Fund entry under fund_nid; independent of the other booty fund.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GHOST_BOOTY_MINING_ONBOARDER_FUND, "Ghost Booty Onboarder Mining Fund", fund_nid, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ENCRYPTED_KEY_DATA
		if (!nidExists(Consts2.NID_ENCRYPTED_KEY_DATA)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// The encrypted key data and nonce entries are property neurons; the IV pair
				// further down follows the same pattern.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ENCRYPTED_KEY_DATA, "encrypted key data", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ENCRYPTED_KEY_NONCE
		if (!nidExists(Consts2.NID_ENCRYPTED_KEY_NONCE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sibling of the key data entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ENCRYPTED_KEY_NONCE, "encrypted key nonce", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//primary anndle
		if (!nidExists(Consts2.NID_PRIMARY_ANNDLE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron under NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_PRIMARY_ANNDLE, "primary anndle", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_DEHOMED
		if (!nidExists(Consts2.NID_DEHOMED)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron under NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_DEHOMED, "dehomed", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_GROUP_CHAT
		if (!nidExists(Consts2.NID_GROUP_CHAT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_GROUP_CHAT is the class id of the general chatroom created further down, so
				// this block stays above that one.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_GROUP_CHAT, "group chat", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		if (!nidExists(Consts2.NID_USER_RIGHT)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// NID_USER_RIGHT is the third id of the relons written by the super-admin and
				// admin blocks, so it comes before them.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_USER_RIGHT, "user right", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_SUPER_ADMIN
		if (!nidExists(Consts2.NID_SUPER_ADMIN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Super admin is a NID_EC_NON_LIVING_THING; the next line ties it to
				// NID_USER_RIGHT through NID_IS with flag 1, written only on creation.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_SUPER_ADMIN, "superadmin", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
				// Uses the six-argument overload with a null final argument, as the director relon
				// does.
				DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)1 ,Consts2.NID_SUPER_ADMIN, Consts.NID_IS, Consts2.NID_USER_RIGHT, null);
			});
		
			bFLUSH = true;
		}

		//NID_ADMIN
		if (!nidExists(Consts2.NID_ADMIN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ADMIN, "admin", Consts.NID_EC_NON_LIVING_THING, (byte)0 , force_height);
				// Mirror of the super-admin relon keyed on NID_ADMIN.
				DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)1 ,Consts2.NID_ADMIN, Consts.NID_IS, Consts2.NID_USER_RIGHT, null);
			});
		
			bFLUSH = true;
		}

		//NID_CHATROOM_GENERAL
		if (!nidExists(Consts2.NID_CHATROOM_GENERAL)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// General chatroom under NID_GROUP_CHAT with flag 1; the unguarded step below
				// names this id, so it is created first.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_CHATROOM_GENERAL, "ANNE general chat", Consts2.NID_GROUP_CHAT, (byte)1 , force_height);
			});
		
			bFLUSH = true;
		}

		// Outside every guard, so from here on the helper is always present. A call that found
		// nothing absent still constructs one and calls setStart here, and the null tests in the
		// remaining blocks never fire.
		if (params.inceptionHelper == null) {
			params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
			params.inceptionHelper.setStart();
		}
		
		// Both relons hang from NID_CHATROOM_GENERAL, with the super-admin and admin ids as the
		// middle argument and two member ids from Consts as the third. All three Consts2 ids are
		// created by blocks above, and repeat calls hand the same arguments to loadDefaultRelon
		// each time.
		Db.useDSLContext(ctx -> {
			//loaded on every run, without an existence check and without setting bFLUSH
			DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)0 ,Consts2.NID_CHATROOM_GENERAL , Consts2.NID_SUPER_ADMIN, Consts.NID_MRSCATMAN, null);
			DefaultNeuronLoad.loadDefaultRelon(ctx , (byte)0 ,Consts2.NID_CHATROOM_GENERAL , Consts2.NID_ADMIN, Consts.NID_JOHNNY5, null);
		  });


		//NID_ENCRYPTED_IV_DATA
		if (!nidExists(Consts2.NID_ENCRYPTED_IV_DATA)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron, mirroring the encrypted key data entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ENCRYPTED_IV_DATA, "encrypted iv data", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ENCRYPTED_IV_NONCE
		if (!nidExists(Consts2.NID_ENCRYPTED_IV_NONCE)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Sibling of the IV data entry.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ENCRYPTED_IV_NONCE, "encrypted iv nonce", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_TOTAL_ANTS
		if (!nidExists(Consts2.NID_TOTAL_ANTS)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Property neuron under NID_GEN_PROP_CLASS.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_TOTAL_ANTS, "total ants", Consts.NID_GEN_PROP_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_BOOTY_GRANT_GROUP
		if (!nidExists(Consts2.NID_BOOTY_GRANT_GROUP)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// System-class entry with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_BOOTY_GRANT_GROUP, "booty grant group", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_DM_BLOCK
		if (!nidExists(Consts2.NID_DM_BLOCK)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry under NID_SYS_MSG_CMD.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_DM_BLOCK, "DM block", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_EMOJI
		if (!nidExists(Consts2.NID_EMOJI)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Class id is Consts.NID_FEELZ_NID. Every relon line after it attaches a string to
				// NID_EMOJI with flag 1, an id parsed from a decimal string and a null final
				// argument. They all run only on the call that creates NID_EMOJI, so a line added
				// here later never reaches a store that already has the emoji neuron.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_EMOJI, "emoji", Consts.NID_FEELZ_NID, (byte)0 , force_height);
				// The emoji text is written as Unicode escapes; a character outside the basic
				// plane takes two escapes, a surrogate pair, which Java joins into one character
				// in the string.
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8675463713048041448"), "\ud83d\udc4d", null);
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("7821151096897861707"), "\ud83d\udd25", null);
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("6591715690873067962"), "\ud83d\ude4f", null);
				// Several ids here exceed Long.MAX_VALUE, for example 10202028046746841730 against
				// 9223372036854775807, so they cannot be long literals and are passed as strings
				// to Conversions.getSignedLong.
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("10202028046746841730"), "\ud83d\udcaf", null);
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13608948895649695183"), "\ud83d\ude02", null);
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("11094793450178309893"), "\ud83d\udc40", null); // eyes
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13619824579101493122"), "\u2764\ufe0f", null); //love it
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8298735640924913430"), "\u2615", null); //coffee
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("7048178102538144581"), "\ud83e\udd2f", null); //mindblown
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("17172423199447858863"), "\ud83d\udca4", null); //sleep
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5848559361919243444"), "\ud83d\udcaa", null); //flex

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("9076129848618232869"), "\ud83e\udd37", null); //idk
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5647177354775200576"), "\ud83e\udee1", null); //salute
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("7309181223849644056"), "\ud83e\udd70", null); //fantastic
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8983274935578198408"), "\ud83d\ude0a", null); //smiley
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("6057238619158829553"), "\ud83d\ude01", null); //beaming
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("12091604702539423483"), "\ud83d\ude22", null); //crying
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("3455577798372697977"), "\ud83d\ude14", null); //pensive

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("2849409185775337535"), "\ud83d\ude20", null); //angry
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("6569864364738803926"), "\ud83d\ude21", null); //mad
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13686662747522763905"), "\ud83e\udd2c", null); //cursing
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("9656757187745439881"), "\ud83d\ude31", null); //scream
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("14590253081113559265"), "\ud83d\ude28", null); //fearful

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5387077205279855982"), "\ud83d\ude30", null); //sweat
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5765715428896038748"), "\ud83d\ude2c", null); //grimace
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("4470466929619381346"), "\ud83e\udd14", null); //thinking
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("6114399304487358012"), "\ud83e\udd28", null); //raised eyebrow
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("15434104310881643900"), "\ud83d\ude44", null); //eyeroll

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("1130919872712621381"), "\ud83d\ude0f", null); //smirk
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13499721375995065975"), "\ud83d\ude0e", null); //cool
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("12964983290235870"), "\ud83e\udd29", null); //star-struck
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("12555300768962790003"), "\ud83e\udd7a", null); //pleading
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8524478551109433461"), "\ud83e\udd2e", null); //vomit

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("10561526464534834847"), "\ud83e\udd22", null); //nauseated
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("15531963099317906305"), "\ud83d\ude33", null); //flush
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("7123434536924409927"), "\ud83c\udfc6", null); //trophy
				// Each line is a separate loadDefaultRelonToString call, so the same id may appear
				// on more than one line with a different string.
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5647177354775200576"), "\ud83d\udc4f", null); //clapping

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13608948895649695183"), "\ud83d\udc80", null); //skull
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13608948895649695183"), "\ud83e\udd23", null); //rolling
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("16897970294072746936"), "\ud83d\ude05", null); //sweat smile

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("2199164812360185157"), "\ud83d\ude0c", null); //relieved
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13262223938873048440"), "\ud83e\udd1d", null); //handshake
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("17245316957210713275"), "\u270a", null); //fist
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("2429909003682868948"), "\ud83e\udde0", null); //brain
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("9647386418653852553"), "\ud83d\udc10", null); //goat
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("4804820540678517475"), "\ud83d\udc51", null); //crown
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("3855244980753314553"), "\ud83e\udd21", null); //clowny
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("18196021534880640219"), "\ud83d\udc4e", null); //thumbsdown
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("2665775870872744994"), "\ud83d\udd95", null); //middle finger

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("10879600829064477917"), "\ud83d\udc94", null); //broken heart
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("16874020255617970272"), "\ud83d\ude29", null); //weary
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13973677599475340076"), "\ud83d\ude16", null); //confounded
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("7309181223849644056"), "\ud83e\udd17", null); //hug
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8665030784523473669"), "\ud83d\ude07", null); //angel
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8326194312148355289"), "\ud83d\ude08", null); //devil
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("18196021534880640219"), "\ud83d\udca9", null); //poop

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("2199164812360185157"), "\u262e\ufe0f", null); //peacesign
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("2199164812360185157"), "\u270c\ufe0f", null); //two fingers

				
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("2048676612309765627"), "\ud83d\udcb8", null); //money fly
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("14843951466259378848"), "\ud83e\udd11", null); //money mouth
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("401036428814259127"), "\ud83e\udd13", null); //nerd
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("12195980661337286304"), "\ud83e\udd78", null); //glasses dude
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8386477737531244233"), "\ud83e\udd25", null); //lying

				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("1130919872712621381"), "\ud83d\udc0d", null); //snake
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5778568432425198804"), "\ud83d\udc00", null); //rat
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("10142512716546770263"), "\ud83e\udd16", null); //robot
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("10887967700071788142"), "\ud83d\udef8", null); //ufo


				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("4037275062113255247"), "\ud83d\udca1", null); //lightbulb
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("7821151096897861707"), "\u26a1", null); //shocking
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5635647536932962589"), "\u2728", null); //sparkles
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("5635647536932962589"), "\ud83c\udf1f", null); //glowing star
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("7309181223849644056"), "\ud83d\udc90", null); //flowers
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("14600880106644361884"), "\ud83d\udda4", null); //black heart
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("14427909409792177867"), "\ud83d\udc99", null); //blue heart
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("1274338929023748126"), "\ud83d\udc9a", null); //green heart
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8983274935578198408"), "\ud83d\udc9b", null); //yellow heart
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("8983274935578198408"), "\ud83e\udde1", null); //orange heart
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13619824579101493122"), "\ud83d\udc9c", null); //purple heart
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13619824579101493122"), "\ud83d\udc96", null); //sparkling
				DefaultNeuronLoad.loadDefaultRelonToString(ctx , (byte)1 ,Consts2.NID_EMOJI , Conversions.getSignedLong("13619824579101493122"), "\ud83d\udc97", null); //growing heart
			});
		
			// Raised once for the whole emoji lambda, after all its relon calls have returned.
			bFLUSH = true;
		}

		//NID_ARTIST
		if (!nidExists(Consts2.NID_ARTIST)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Artist takes NID_EC_LIVING_THING with flag 0.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ARTIST, "artist", Consts.NID_EC_LIVING_THING, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//NID_ACTIVE_ANNE_RADIO
		if (!nidExists(Consts2.NID_ACTIVE_ANNE_RADIO)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// Command entry under NID_SYS_MSG_CMD.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_ACTIVE_ANNE_RADIO, "active ANNE Radio", Consts.NID_SYS_MSG_CMD, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		//BOOTY ADMIN
		if (!nidExists(Consts2.NID_BOOTY_ADMIN)) {
			if (params.inceptionHelper == null) {
				params.inceptionHelper = new INCEPTIONHELPER(params, ptrToANNEGUi);
				params.inceptionHelper.setStart();
			}
			Db.useDSLContext(ctx -> {
				// System-class entry with flag 0; the last guarded block.
				TheMother.manualKeylessNeuron(ctx, Consts2.NID_BOOTY_ADMIN, "booty admin", Consts.NID_ANNE_SYS_CLASS, (byte)0 , force_height);
			});
		
			bFLUSH = true;
		}

		

		// Cleared so the next call starts without a helper and builds a fresh one if anything is
		// absent.
		params.inceptionHelper = null;

		// Never null: it starts false and is only ever set to true.
		return bFLUSH;
	}
	

	/**
	 * Looks the id up through DBHelper.getNeuron and reports presence only; the row's contents are
	 * ignored. postInceptionAdds calls it once per guarded block on every run, and long literal
	 * arguments are boxed to Long.
	 */
	public static Boolean nidExists(Long nid) 
	{
		NeuronsRecord nr = DBHelper.getNeuron(nid);
		// A null record is the only absent case; any non-null record, whatever its fields, counts
		// as present.
		if(nr == null){return false;}

		return true;
	}

}
