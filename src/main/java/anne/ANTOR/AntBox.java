package anne.ANTOR;

import anne.peer.ANNEColors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Player GUI: a grid of AntGUI tiles, one per ant of the ANTOR.
 *
 * <p>Sizing rules:</p>
 * <ul>
 *   <li>The tile side follows the panel area divided by the number of ants.</li>
 *   <li>It is clamped between MIN_TILE and MAX_TILE pixels.</li>
 * </ul>
 *
 * The grid uses a GridLayout whose column count is recomputed from the available
 * width whenever the size changes.
 */
public class AntBox extends JPanel {

	private static final int MIN_TILE = 8;
	private static final int MAX_TILE = 40;

	private final Antor         antor;
	private final ANTOR_Watcher aw;
	private AntGUI[]            antGuis;
	private GridLayout          gridLayout;

	private int columns  = 1;
	private int tileSize = 24;

	public AntBox(ANTOR_Watcher aw, Antor antor, int w, int h) {
		this.aw           = aw;
		this.antor        = antor;

		setBackground(ANNEColors.COLOR_BLACK);

		if (antor == null || antor.ants == null) {
			setLayout(new BorderLayout());
			add(new Label("No ANTOR selected"), BorderLayout.CENTER);
			return;
		}

		tileSize = computeTileSize(w, h, antor.ants.size());
		columns  = Math.max(1, w / tileSize);

		gridLayout = new GridLayout(0, columns, 1, 1);
		setLayout(gridLayout);

		buildTiles();
	}

	private void buildTiles() {
		ArrayList<AntTrack> ants = antor.ants;
		antGuis = new AntGUI[ants.size()];

		PropertyChangeListener click = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Object src = evt.getSource();
				if (src instanceof AntGUI) {
					AntGUI ag = (AntGUI) src;
					antGuiClicked(ag.ant_index);
				}
			}
		};

		for (int i = 0; i < ants.size(); i++) {
			AntTrack at = ants.get(i);
			AntGUI   ag = new AntGUI(i, tileSize);
			ag.setStatus(at.getStatus());
			ag.setToolTipText("Chunk " + i + "  [" + at.getStatus() + "]");
			ag.addPropertyChangeListener("clicked", click);
			antGuis[i] = ag;
			add(ag);
		}
		revalidate();
		repaint();
	}

	private static int computeTileSize(int w, int h, int count) {
		if (count <= 0 || w <= 0 || h <= 0) return 24;
		int side = (int) Math.sqrt((double) (w * h) / count);
		return Math.max(MIN_TILE, Math.min(MAX_TILE, side));
	}

	public void antGuiClicked(int ant_index) {
		if (antor == null || antor.ants == null || ant_index >= antor.ants.size()) return;
		AntTrack at = antor.ants.get(ant_index);
		aw.showAntInfo(at);
	}

	public void updateAntBoxGui(AntTrack at) {
		if (at == null || antGuis == null) return;
		int i = at.getIndex();
		if (i < 0 || i >= antGuis.length) return;
		AntGUI ag = antGuis[i];
		ag.setStatus(at.getStatus());
		ag.setToolTipText("Chunk " + i + "  [" + at.getStatus() + "]");
	}

	/**
	 * Recomputes tileSize and column count for a new panel size and resizes
	 * the tiles when either changed.
	 */
	public void updateSize(int width, int height) {
		if (antor == null || antor.ants == null || antGuis == null) return;
		int count = antor.ants.size();
		int newTile = computeTileSize(width, height, count);
		int newCols = Math.max(1, width / newTile);
		if (newTile == tileSize && newCols == columns) return;

		tileSize = newTile;
		columns  = newCols;
		gridLayout.setColumns(newCols);

		Dimension d = new Dimension(newTile, newTile);
		for (int i = 0; i < antGuis.length; i++) {
			AntGUI ag = antGuis[i];
			if (ag == null) continue;
			ag.setPreferredSize(d);
			ag.setMinimumSize (d);
			ag.setMaximumSize (d);
		}
		revalidate();
		repaint();
	}

	public void refresh() {
		if (antor == null || antor.ants == null || antGuis == null) return;
		ArrayList<AntTrack> ants = antor.ants;
		for (int i = 0; i < ants.size() && i < antGuis.length; i++) {
			AntTrack at = ants.get(i);
			AntGUI   ag = antGuis[i];
			ag.setStatus(at.getStatus());
		}
		repaint();
	}
}
