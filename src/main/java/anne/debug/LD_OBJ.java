/*
 * One traced entry into a synchronized section, made by LOCKING_DEBUG.addSynFunc; done() marks
 * the exit.
 */
package anne.debug;

public class LD_OBJ {

	final String threadName;
	final String function;
	final long enteredAt;
	volatile boolean warned = false;
	private LOCKING_DEBUG.LD_STATUS status;

	LD_OBJ(String threadName, String function, LOCKING_DEBUG.LD_STATUS status, long enteredAt) {
		this.threadName = threadName;
		this.function = function;
		this.status = status;
		this.enteredAt = enteredAt;
	}

	public synchronized void done() {
		if (status == LOCKING_DEBUG.LD_STATUS.DONE) {
			return;
		}
		status = LOCKING_DEBUG.LD_STATUS.DONE;
		LOCKING_DEBUG.finished(this, System.currentTimeMillis() - enteredAt);
	}
}
