/*
 * One neuron edit that THEFIXER ties to a block height, of the kinds latestBungles applies: the
 * field it changes (be, ntype, reln or to_a) of the neuron or relon nid, and the new value.
 */
package anne.utils;

public class Bungle {

	public enum FIELD { BE, NTYPE, RELN, TO_A }

	public final FIELD field;
	public final Long nid;
	public final Long value;

	public Bungle(FIELD field, Long nid, Long value) {
		this.field = field;
		this.nid = nid;
		this.value = value;
	}
}
