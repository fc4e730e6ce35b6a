/*
 * One row of a peer's view: a panel that sets the components added to it side by side in
 * 2 equal columns (more when more are added), on the view's matte background.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class JPanel2ColRow extends JPanel {

	public JPanel2ColRow() {
		super(new GridLayout(1, 2));
		setBackground(ANNEColors.COLOR_MATTE);
	}
}
