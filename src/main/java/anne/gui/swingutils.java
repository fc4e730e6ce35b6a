/*
 * Small Swing helpers: pin a component to one size, and take the border off a scroll pane.
 */
package anne.gui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class swingutils {

	/** Sets the size, preferred, minimum and maximum size, so every layout keeps it. */
	public static void setAllSizes(JComponent c, Dimension d) {
		c.setSize(d);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
		c.setMaximumSize(d);
	}

	public static void removeBorder(JScrollPane sp) {
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.setViewportBorder(null);
	}
}
