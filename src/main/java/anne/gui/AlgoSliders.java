/*
 * The "SET TRUST WEIGHTS" window: one slider (0 to 100) per peer for the weight its reports
 * carry in the node's algorithms (clock time analysis ignores peers under 50). A move sets the
 * peer's weight at once and saves it as "<nid>_trustalgo", which the peer reads back on load.
 */
package anne.gui;

import anne.ANNEGUI;
import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;

public class AlgoSliders extends JFrame {

	public AlgoSliders(ANNEGUI annegui) {
		setTitle("trust weights");
		JPanel rows = new JPanel(new GridLayout(0, 1, 0, 4));
		rows.setBackground(ANNEColors.COLOR_MATTE);
		rows.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		for (Peer peer : Peers.getAllPeers()) {
			if (!(peer instanceof PeerImpl) || peer.getAnnodeNidString() == null) { continue; }
			PeerImpl peerImpl = (PeerImpl) peer;
			JPanel row = new JPanel(new BorderLayout(8, 0));
			row.setBackground(ANNEColors.COLOR_MATTE);
			JLabel name = new JLabel(peer.getFrenlyOr());
			name.setFont(new Font("Arial", Font.BOLD, 12));
			name.setForeground(ANNEColors.COLOR_WHITESMOKE);
			name.setPreferredSize(new Dimension(160, 24));
			int weight = (int) Math.round(peer.getAlgoWeight() * 100);
			JLabel value = new JLabel(weight + "");
			value.setForeground(ANNEColors.COLOR_GREEN);
			value.setPreferredSize(new Dimension(32, 24));
			JSlider slider = new JSlider(0, 100, weight);
			slider.setBackground(ANNEColors.COLOR_MATTE);
			slider.addChangeListener(e -> {
				value.setText(slider.getValue() + "");
				peerImpl.setAlgoWeightFromSlider(slider.getValue());
				if (!slider.getValueIsAdjusting()) {
					GUI_PREFS.setPref(peer.getAnnodeNidString() + "_trustalgo", slider.getValue() + "");
				}
			});
			row.add(name, BorderLayout.WEST);
			row.add(slider, BorderLayout.CENTER);
			row.add(value, BorderLayout.EAST);
			rows.add(row);
		}
		if (rows.getComponentCount() == 0) {
			JLabel none = new JLabel("no peers yet");
			none.setForeground(ANNEColors.COLOR_WHITESMOKE);
			rows.add(none);
		}
		add(new JScrollPane(rows));
		setSize(480, 400);
		setLocationRelativeTo(annegui);
	}
}
