/*
 * One of the main window's three mode bars: the probability, between min and max, that the node
 * is or should be in one mode (live, sync or sync recovery), written over the bar after its label,
 * for example "prob% live 87.5".
 */
package anne.AnnePeerStream;

import java.awt.Font;

import javax.swing.JProgressBar;

public class ANNEMODE_FUZZIES_BAR extends JProgressBar {

	private static final long serialVersionUID = 1L;

	private final String label;

	public ANNEMODE_FUZZIES_BAR(int min, int max, double value, String label) {
		super(min, max);
		this.label = label;
		setFont(new Font("Arial", Font.BOLD, 11));
		setBorderPainted(false);
		setNewVal(value);
	}

	public void setNewVal(Double value) {
		setValue((int) Math.round(value));
		setString(label + " " + String.format("%.1f", value));
		repaint();
	}
}
