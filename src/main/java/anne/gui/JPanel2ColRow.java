/*
 * One row of a peer's view: a panel that sets the components added to it side by side, each at
 * its own width, on the view's matte background.
 */
package anne.gui;

import anne.peer.ANNEColors;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class JPanel2ColRow extends JPanel {

	public JPanel2ColRow() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(ANNEColors.COLOR_MATTE);
	}
}
