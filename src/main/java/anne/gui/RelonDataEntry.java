/*
 * One relon a class defines for its members: the parameter (a reln) that a neuron of the class
 * is expected to carry, as the class states it with a BE_CHILDREN_RELN relon. NeuronDataEntry
 * loads these definitions for a class and its be line, and tells whether a neuron has met one.
 * DATA_SPACE says where hypergraph data lives: in ANNE's shared worldview, only on this annode,
 * or only in memory for now (TEMP) until it is saved to one of the two.
 */
package anne.gui;

public class RelonDataEntry {

	public enum DATA_SPACE {
		ANNE,
		LOCAL_ONLY,
		TEMP
	}

	/** The class that defines the parameter. */
	public final Long class_nid;
	/** The reln a member carries to meet the definition. */
	public final Long param_reln;
	/** The parameter's name, or its nid written out when it has none. */
	public final String name;
	public final DATA_SPACE space;

	public RelonDataEntry(Long class_nid, Long param_reln, String name, DATA_SPACE space) {
		this.class_nid = class_nid;
		this.param_reln = param_reln;
		this.name = name;
		this.space = space;
	}

}
