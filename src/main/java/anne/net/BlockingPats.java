/*
 * Relon patterns this node refuses. init reads the anne.blockingPatterns setting, a ';' list of
 * from:type:reln entries: from and reln as unsigned nids, type as the relon type byte, '*' for
 * any value. A relon is permitted unless some entry matches its from neuron, type and reln.
 */
package anne.net;

import anne.ANNE;
import anne.db.tables.records.NeuronsRecord;
import anne.props.Props;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingPats {

	private static final Logger logger = LoggerFactory.getLogger(BlockingPats.class);

	private static final class Pattern {
		final Long from;
		final Byte type;
		final Long reln;

		Pattern(Long from, Byte type, Long reln) {
			this.from = from;
			this.type = type;
			this.reln = reln;
		}

		boolean matches(Long from, Byte type, Long reln) {
			return (this.from == null || this.from.equals(from)) && (this.type == null || this.type.equals(type))
					&& (this.reln == null || this.reln.equals(reln));
		}
	}

	private final List<Pattern> patterns = new ArrayList<>();

	public void init() {
		patterns.clear();
		for (String entry : ANNE.getPropertyService().getStringList(Props.BLOCKING_PATS)) {
			String[] parts = entry.split(":");
			try {
				if (parts.length != 3) {
					throw new NumberFormatException("three parts expected");
				}
				patterns.add(new Pattern(parts[0].trim().equals("*") ? null : Long.parseUnsignedLong(parts[0].trim()),
						parts[1].trim().equals("*") ? null : Byte.valueOf(parts[1].trim()),
						parts[2].trim().equals("*") ? null : Long.parseUnsignedLong(parts[2].trim())));
			} catch (NumberFormatException e) {
				logger.warn("ignoring blocking pattern '{}': {}", entry, e.getMessage());
			}
		}
		logger.info("{} blocking patterns", patterns.size());
	}

	public Boolean isPermitted(Long from, Byte type, Long reln) {
		for (Pattern pattern : patterns) {
			if (pattern.matches(from, type, reln)) {
				return false;
			}
		}
		return true;
	}

	public Boolean isPermitted(NeuronsRecord NR, Byte type, Long reln) {
		return isPermitted(NR.getNid(), type, reln);
	}
}
