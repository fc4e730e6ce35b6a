/*
 * One row of a peer's view: a panel that sets the components added to it side by side in
 * 4 equal columns (more when more are added), on the view's matte background.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;

public class JPanel4ColRow extends JPanel {

	/** A row of width w and height h. */
	public JPanel4ColRow(int w, int h) {
		super(new GridLayout(1, 4));
		setBackground(ANNEColors.COLOR_MATTE);
		swingutils.setAllSizes(this, new Dimension(w, h));
	}
}
