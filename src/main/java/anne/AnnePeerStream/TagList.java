/*
 * A strip of coloured tags, such as "tor", "share nid" or "SOLO", for a peer's view or the main
 * window's footer. A tag is shown once: adding a tag text that is already there only recolours
 * it. The "small" size is for the footer row.
 */
package anne.AnnePeerStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TagList extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Font font;
	private final int pad;

	public TagList() {
		this("normal");
	}

	public TagList(String size) {
		super(new FlowLayout(FlowLayout.LEFT, 3, 0));
		setOpaque(false);
		if ("small".equals(size)) {
			font = new Font("Arial", Font.BOLD, 9);
			pad = 0;
		} else {
			font = new Font("Arial", Font.BOLD, 10);
			pad = 1;
		}
	}

	public void addTag(String tag, Color background, Color foreground) {
		JLabel lbl = null;
		for (Component c : getComponents()) {
			if (c instanceof JLabel && tag.equals(((JLabel) c).getText())) {
				lbl = (JLabel) c;
			}
		}
		if (lbl == null) {
			lbl = new JLabel(tag);
			lbl.setFont(font);
			lbl.setOpaque(true);
			lbl.setBorder(BorderFactory.createEmptyBorder(pad, 4, pad, 4));
			add(lbl);
		}
		lbl.setBackground(background);
		lbl.setForeground(foreground);
		revalidate();
		repaint();
	}
}
