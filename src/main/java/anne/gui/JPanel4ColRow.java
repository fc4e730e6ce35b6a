/*
 * One row of a peer's view: a panel that sets the components added to it side by side, each at
 * its own width, on the view's matte background.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class JPanel4ColRow extends JPanel {

	/** A row of width w and height h. */
	public JPanel4ColRow(int w, int h) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(ANNEColors.COLOR_MATTE);
		swingutils.setAllSizes(this, new Dimension(w, h));
	}
}
