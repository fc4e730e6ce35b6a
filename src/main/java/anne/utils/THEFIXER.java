/*
 * Holds adjustments tied to block height: a map of Bungle lists keyed by height, and named thefix
 * activation points that are checked against the current height.
 */
package anne.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class THEFIXER {


	/**
	 * getBungles returns null for a height with no entry, so callers check hasBungles first.
	 */
	public static HashMap<Integer,ArrayList<Bungle>> bungles = new HashMap<Integer,ArrayList<Bungle>>();


	public static Boolean hasBungles(int height) {
		return bungles.containsKey(height);
	}

	public static ArrayList<Bungle> getBungles(int height) {
		return bungles.get(height);
	}


	public static thefix GHOST_VETERAN_PIRATE	= new thefix(559445,"veteran ghost booty miners MUST have a neuron!");

	public static thefix SHARE_MINING_NUMES = new thefix(569961,"One nume forged for share miners, per nid.");


	// a fix is active from its activation block onwards
	public static Boolean isFix(int height_now,thefix tf) {
		// The check is inclusive: at height 559445 GHOST_VETERAN_PIRATE is active, and at 559444
		// it is not.
		if(height_now>=tf.active_block) {
			return true;
		}
		return false;
	}



}
