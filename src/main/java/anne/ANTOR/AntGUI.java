/*
 * Draws one square tile whose fill color comes from ANNEColors.forAntStatus, brightened and
 * outlined in white while the mouse is over it. A click is not acted on here but re-announced as a
 * "clicked" property change, so a listener can read ant_index from the event source. setStatus
 * repaints only when the mapped color actually changes.
 */
package anne.ANTOR;

import anne.peer.ANNEColors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Single ant tile (one chunk of the ANTOR file). Color follows AntTrackStatus;
 * hovering brightens the cell. The click is dispatched via a "clicked" property
 * change so AntBox can route it to ANTOR_Watcher.showAntInfo(...).
 */
public final class AntGUI extends JComponent {

	/**
	 * Position of this tile's chunk in the owning list; "clicked" listeners read it from the event
	 * source to find the matching ant.
	 */
	public final int ant_index;

	private AntTrack.AntTrackStatus status = AntTrack.AntTrackStatus.ATS_NOT_STARTED;
	/**
	 * Fill used until the first setStatus call.
	 */
	private Color          bg     = ANNEColors.COLOR_WHITESMOKE;
	private boolean        hover;

	public AntGUI(int ant_index, int size) {
		this.ant_index = ant_index;
		setPreferredSize(new Dimension(size, size));
		setToolTipText("Chunk " + ant_index);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override public void mouseEntered(MouseEvent e) { hover = true;  repaint(); }
			@Override public void mouseExited (MouseEvent e) { hover = false; repaint(); }
			@Override public void mouseClicked(MouseEvent e) {
				// Old and new values differ (false to true), so the change is always fired; with
				// equal non-null values PropertyChangeSupport would drop the event.
				firePropertyChange("clicked", false, true);
			}
		});
	}

	public void setStatus(AntTrack.AntTrackStatus s) {
		Color next = ANNEColors.forAntStatus(s);
		// Compared by Color value, so two statuses that map to the same color cause no repaint.
		if (!next.equals(bg)) {
			bg = next;
			repaint();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints on a copy of the Graphics so the rendering hint and color stay local; the copy is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(hover ? bg.brighter() : bg);
		g2.fillRect(0, 0, getWidth(), getHeight());
		if (hover) {
			g2.setColor(Color.WHITE);
			// Drawn one pixel short of width and height because drawRect covers width+1 by
			// height+1 pixels.
			g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
		g2.dispose();
	}

	@SuppressWarnings("unused")
	private static Color colorFor(AntTrack.AntTrackStatus s) {
		if (s == null) return ANNEColors.COLOR_WHITESMOKE;
		switch (s) {
			case ATS_NOT_STARTED: return ANNEColors.COLOR_GRAY;
			case ATS_PENDING:     return ANNEColors.COLOR_YELLOW;
			case ATS_FAILED:      return ANNEColors.COLOR_RED;
			case ATS_DONE:        return ANNEColors.COLOR_GREEN;
			case ATS_SENT:        return ANNEColors.COLOR_BLUE;
			case ATS_PRELOADED:   return ANNEColors.COLOR_PINK;
			default:              return ANNEColors.COLOR_WHITESMOKE;
		}
	}
}
