/*
 * One row of a peer's view: the row's name, the value this node holds for the peer (updateData)
 * and the value the peer itself reported in its EQ snapshot (updateEq). The caller colours both
 * values, text colour first, background second.
 */
package anne.AnnePeerStream;

import anne.gui.swingutils;
import anne.peer.ANNEColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PeerDataRow extends JPanel {

	private static final long serialVersionUID = 1L;

	public JLabel nameLabel = null;
	public JLabel data = null;
	private JLabel eq = null;

	public PeerDataRow(String name) {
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

		data = new JLabel("");
		data.setFont(new Font("Arial", Font.BOLD, 11));
		data.setForeground(ANNEColors.COLOR_WHITESMOKE);
		data.setBackground(ANNEColors.COLOR_MATTE);
		data.setHorizontalAlignment(SwingConstants.CENTER);
		data.setOpaque(true);
		add(data, BorderLayout.CENTER);

		// The peer's own view of the value; empty until its first EQ snapshot arrives.
		eq = new JLabel("");
		eq.setFont(new Font("Arial", Font.PLAIN, 10));
		eq.setForeground(ANNEColors.COLOR_GRAY);
		eq.setBackground(ANNEColors.COLOR_MATTE);
		eq.setHorizontalAlignment(SwingConstants.CENTER);
		eq.setOpaque(true);
		eq.setToolTipText("as the peer sees it");
		swingutils.setAllSizes(eq, new Dimension(100, 24));
		add(eq, BorderLayout.EAST);
	}

	public void updateData(String text) {
		data.setText(text);
		data.repaint();
	}

	public void updateData(String text, Color fg, Color bg) {
		data.setForeground(fg);
		data.setBackground(bg);
		updateData(text);
	}

	public void updateEq(String text, Color fg, Color bg) {
		eq.setForeground(fg);
		eq.setBackground(bg);
		eq.setText(text);
		eq.repaint();
	}
}
