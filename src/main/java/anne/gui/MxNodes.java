/*
 * The annode mail (amail) nodes of one domain, as MXNodeDiscovery found them in DNS, lowest
 * priority first: each a map of the TXT record's fields.
 */
package anne.gui;

import java.util.List;
import java.util.Map;

public class MxNodes {
	public final List<Map<String, String>> mxs;

	public MxNodes(List<Map<String, String>> mxs) {
		this.mxs = mxs;
	}
}
