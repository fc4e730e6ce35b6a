/*
 * Small Swing helpers of the GUI: a translucent panel that dims a frame while a dialog is open, a
 * flat button, and the time since the last block in words.
 */
package anne.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class scatutils {

	/** Lays a translucent panel over the frame's content; give it back to removeBlur. */
	public static JPanel addBlur(JFrame frame) {
		JPanel blur = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		blur.setOpaque(false);
		blur.setBackground(new Color(0, 0, 0, 128));
		JLayeredPane layers = frame.getLayeredPane();
		blur.setBounds(0, 0, layers.getWidth(), layers.getHeight());
		layers.add(blur, JLayeredPane.MODAL_LAYER);
		layers.repaint();
		return blur;
	}

	public static void removeBlur(JFrame frame, JPanel blur) {
		if (blur == null) {
			return;
		}
		JLayeredPane layers = frame.getLayeredPane();
		layers.remove(blur);
		layers.repaint();
	}

	/** A flat, borderless button with the given text. */
	public static JButton localButton(String text) {
		JButton b = new JButton(text);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		return b;
	}

	/** "42s", "3m 5s", "2h 1m" or "1d 4h" for a count of seconds. */
	public static String timeElapsed(int secs) {
		if (secs < 60) {
			return secs + "s";
		}
		if (secs < 3600) {
			return (secs / 60) + "m " + (secs % 60) + "s";
		}
		if (secs < 86400) {
			return (secs / 3600) + "h " + ((secs % 3600) / 60) + "m";
		}
		return (secs / 86400) + "d " + ((secs % 86400) / 3600) + "h";
	}
}
