/*
 * Builds one labelled row: a caption, a horizontal slider from 0 to 333 tied to a peer UID, and a
 * label echoing its value. While the knob is dragged only the label changes; on release the
 * listener finds the peer, saves the value under the preference key <annode NID>_trustalgo and
 * applies it as that peer's algorithm weight.
 */
package anne.gui;

import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class scrollThingie extends JPanel {


	public JLabel jval = null;
	public JLabel sliderLabel = null;

	public scrollThingie(String lbl,int defaultVal,int id) {
		super(new FlowLayout(FlowLayout.LEFT));

		sliderLabel = new JLabel(lbl);
		sliderLabel.setFont(new Font("Arial",Font.BOLD, 10));	
		sliderLabel.setOpaque(true);
		sliderLabel.setBackground(ANNEColors.COLOR_BLACK);
		sliderLabel.setForeground(ANNEColors.COLOR_WHITESMOKE);

		this.add(sliderLabel);

      	JSlider peerAlgoSlider = new JSlider(JSlider.HORIZONTAL, 0, 333, defaultVal);
      	peerAlgoSlider.setPaintLabels(true);
		peerAlgoSlider.setPaintTicks(true);

		// The UID is carried on the slider so the listener can look up the peer when it fires.
		peerAlgoSlider.putClientProperty("UID", id);


		this.add(peerAlgoSlider);

		peerAlgoSlider.addChangeListener(e -> {
			JSlider source = (JSlider)e.getSource();
			if (!source.getValueIsAdjusting()) {
				int value = source.getValue();
				Peer peerX = Peers.getPeerByPeerUID((Integer)source.getClientProperty("UID"));
				System.out.println("change weight for "+peerX.getFrenly()+" to value:"+value);
				GUI_PREFS.setPref(peerX.getAnnodeNidString()+"_trustalgo", value+"");
				this.jval.setText(value+"");
				this.jval.repaint();
				((PeerImpl)peerX).setAlgoWeightFromSlider(value);
			} else {
				int value = source.getValue();
				this.jval.setText(value+"");
				this.jval.repaint();
			}
		});

		// Created after the listener is registered; the listener reads jval only when it fires on
		// later value changes.
		jval = new JLabel(defaultVal+"");
		jval.setFont(new Font("Courier",Font.BOLD, 14));	
		jval.setOpaque(true);
		jval.setBackground(ANNEColors.COLOR_GREEN);
		jval.setForeground(ANNEColors.COLOR_WHITESMOKE);
		jval.setVisible(true);
		jval.setSize(70,30);
		this.add(jval);
	}

}
