/*
 * Marks an inception: the node loading its preset neurons and relons into an empty or outdated
 * graph (BOOTFIX, prepInceptionMusts, activateInceptionHelper). setStart logs the start and turns
 * the GUI's sync bar to its inception look; a GUI bound later gets the same look when it arrives.
 */
package anne.net;

import anne.ANNEGUI;

public class INCEPTIONHELPER {

	private final NetworkParametersAnneBase npab;
	private ANNEGUI gui;
	private long startedAt = 0L;

	public INCEPTIONHELPER(NetworkParametersAnneBase npab, ANNEGUI gui) {
		this.npab = npab;
		this.gui = gui;
	}

	public void setStart() {
		startedAt = System.currentTimeMillis();
		npab.AL1Log("inception started at " + startedAt);
		showInception();
	}

	public void setANNEGUI(ANNEGUI gui) {
		this.gui = gui;
		if (startedAt != 0L) {
			showInception();
		}
	}

	private void showInception() {
		if (gui != null) {
			gui.updateProgressInception();
		}
	}
}
