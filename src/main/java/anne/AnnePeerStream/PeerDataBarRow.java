/*
 * A row of a peer's view that shows a percentage as a bar beside the row's name. updateBar sets
 * the value and colours the bar by it: green from 70, yellow from 40, red below.
 */
package anne.AnnePeerStream;

import anne.gui.swingutils;
import anne.peer.ANNEColors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class PeerDataBarRow extends JPanel {

	private static final long serialVersionUID = 1L;

	public JLabel nameLabel = null;
	public JProgressBar bar = null;

	public PeerDataBarRow(String name) {
		super(new BorderLayout());
		setBackground(ANNEColors.COLOR_MATTE);
		setOpaque(true);

		nameLabel = new JLabel(name);
		nameLabel.setFont(new Font("Arial", Font.PLAIN, 11));
		nameLabel.setForeground(ANNEColors.COLOR_WHITESMOKE);
		nameLabel.setBackground(ANNEColors.COLOR_MATTE);
		nameLabel.setOpaque(true);
		nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 4));
		swingutils.setAllSizes(nameLabel, new Dimension(140, 24));
		add(nameLabel, BorderLayout.WEST);

		bar = new JProgressBar(0, 100);
		bar.setFont(new Font("Arial", Font.BOLD, 10));
		bar.setStringPainted(true);
		bar.setString("no outs yet");
		bar.setBackground(ANNEColors.COLOR_BLACK);
		bar.setForeground(ANNEColors.COLOR_DARK_GRAY);
		bar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		add(bar, BorderLayout.CENTER);
	}

	public void updateBar(int percent) {
		bar.setValue(percent);
		bar.setString(percent + "%");
		if (percent >= 70) {
			bar.setForeground(ANNEColors.COLOR_GREEN);
		} else if (percent >= 40) {
			bar.setForeground(ANNEColors.COLOR_YELLOW);
		} else {
			bar.setForeground(ANNEColors.COLOR_RED);
		}
		bar.setBackground(ANNEColors.COLOR_BLACK);
		bar.putClientProperty("selectionBackground", ANNEColors.COLOR_WHITESMOKE);
		bar.putClientProperty("selectionForeground", ANNEColors.COLOR_BLACK);
		bar.repaint();
	}
}
