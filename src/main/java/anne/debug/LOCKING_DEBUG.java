/*
 * Lock tracing for the synchronized block-candidate code, on while DEBUG_THREADS is set. A caller
 * records its entry with addSynFunc and calls done() on the returned LD_OBJ when it leaves; an
 * entry still open after HELD_WARN_MS is logged as possibly stuck when the next entry arrives.
 */
package anne.debug;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LOCKING_DEBUG {

	private static final Logger logger = LoggerFactory.getLogger(LOCKING_DEBUG.class);

	public enum LD_STATUS { ENTER, DONE }

	static final long HELD_WARN_MS = 5000;

	public static volatile boolean debugOn = false;

	private static final ConcurrentLinkedQueue<LD_OBJ> open = new ConcurrentLinkedQueue<>();

	public static void doDEBUG(boolean on) {
		debugOn = on;
		if (!on) {
			open.clear();
		}
		logger.info("lock tracing {}", on ? "on" : "off");
	}

	public static LD_OBJ addSynFunc(String threadName, String function, LD_STATUS status) {
		long now = System.currentTimeMillis();
		for (Iterator<LD_OBJ> it = open.iterator(); it.hasNext();) {
			LD_OBJ held = it.next();
			if (now - held.enteredAt > HELD_WARN_MS && !held.warned) {
				held.warned = true;
				logger.warn("{} in {} has held for {} ms while {} enters {}", held.threadName, held.function, now - held.enteredAt, threadName, function);
			}
		}
		LD_OBJ obj = new LD_OBJ(threadName, function, status, now);
		open.add(obj);
		logger.debug("{} {} {}", threadName, status, function);
		return obj;
	}

	static void finished(LD_OBJ obj, long heldMs) {
		open.remove(obj);
		if (heldMs > HELD_WARN_MS) {
			logger.warn("{} held {} for {} ms", obj.threadName, obj.function, heldMs);
		} else {
			logger.debug("{} left {} after {} ms", obj.threadName, obj.function, heldMs);
		}
	}
}
