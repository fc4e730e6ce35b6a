/*
 * The main window's sync progress bar: a flat bar in the given color with its percentage written
 * in the text color over it, in place of the look and feel's own painting.
 */
package anne.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JProgressBar;

public class CustomProgressBar extends JProgressBar {
	private final Color barColor;
	private final Color textColor;

	public CustomProgressBar(Color barColor, Color textColor) {
		super(0, 100);
		this.barColor = barColor;
		this.textColor = textColor;
		setFont(new Font("Arial", Font.BOLD, 12));
		setBorderPainted(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		int w = (int) Math.round(getWidth() * getPercentComplete());
		g2.setColor(barColor);
		g2.fillRect(0, 0, w, getHeight());
		if (isStringPainted()) {
			String s = getString();
			FontMetrics fm = g2.getFontMetrics(getFont());
			g2.setFont(getFont());
			g2.setColor(textColor);
			g2.drawString(s, (getWidth() - fm.stringWidth(s)) / 2, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
		}
		g2.dispose();
	}
}
