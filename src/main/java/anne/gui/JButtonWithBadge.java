/*
 * A toolbar button (btn) with a count badge on its top right corner, as for unread cable
 * messages; a count of 0 hides the badge. Font and tooltip go to the button itself.
 */
package anne.gui;

import anne.peer.ANNEColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class JButtonWithBadge extends JPanel {
	public JButton btn = null;
	private int badgeCount = 0;

	public JButtonWithBadge(String text, ImageIcon icon, Color bg, Color fg) {
		setLayout(new OverlayLayout(this));
		btn = new JButton(text, icon);
		btn.setBackground(bg);
		btn.setForeground(fg);
		add(btn);
		setPreferredSize(new Dimension(40, 36));
	}

	public void setBadgeCount(int count) {
		badgeCount = count;
		repaint();
	}

	public int getBadgeCount() {
		return badgeCount;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (btn != null) { btn.setFont(font); }
	}

	@Override
	public void setToolTipText(String text) {
		if (btn != null) { btn.setToolTipText(text); }
	}

	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		if (badgeCount <= 0) { return; }
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		String s = badgeCount > 99 ? "99+" : String.valueOf(badgeCount);
		g2.setFont(new Font("Arial", Font.BOLD, 9));
		FontMetrics fm = g2.getFontMetrics();
		int w = Math.max(14, fm.stringWidth(s) + 6);
		int x = getWidth() - w;
		g2.setColor(ANNEColors.COLOR_RED);
		g2.fillRoundRect(x, 0, w, 14, 14, 14);
		g2.setColor(ANNEColors.COLOR_WHITESMOKE);
		g2.drawString(s, x + (w - fm.stringWidth(s)) / 2, (14 - fm.getHeight()) / 2 + fm.getAscent());
		g2.dispose();
	}
}
