/*
 * Shows a Swing window with one PeerView row per known peer in a vertically scrolling box. A
 * header shows an "agreeing of total" count and has buttons that clear blacklisted peers and known
 * bad blocks, sort the rows, and open a dialog that adds a peer by NID. Rows are tracked in both
 * the ordered list _pvs and the UID-keyed map _pvsByUID, and every add and remove path also
 * updates bottomPanel so all three stay in step. Peers on another network, and peers whose NID
 * already has a row, get no row. Outside callers push events in through inbound_newblock,
 * newFutureTop, refreshPeerEQ and SR_start/SR_done, which fan out to the rows, while refreshXofY
 * recounts the header from the Peers registry.
 */
package anne.AnnePeerStream;

import anne.ANNE;
import anne.ANNEGUI;
import anne.BlockchainProcessorImpl;
import anne.gui.swingutils;
import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerEQ;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.CDEBUG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

@SuppressWarnings("serial")
public class PeersView extends JFrame {
	private final ANNEGUI annegui;
	private final BlockchainProcessorImpl BPI;
	/**
	 * Display order of the rows: sortByFav and sortByBest reorder this list and re-add rows to
	 * bottomPanel in this order.
	 */
	private final ArrayList<PeerView> _pvs = new ArrayList<>();
	/**
	 * UID index over the same rows as _pvs, giving constant-time lookup; it must gain and lose
	 * entries together with _pvs.
	 */
	private final Map<Integer, PeerView> _pvsByUID = new ConcurrentHashMap<>();
	private final JScrollPane scrollpane;
	private final JPanel topPanel;
	private final JPanel bottomPanel;

	/**
	 * Header label of the form "agreeing of total", rewritten by refreshXofY.
	 */
	private final JLabel jlt;
	/**
	 * Count of peers whose getGG is true; refreshXofY resets and recounts it, while incrAgreement
	 * only adds one and leaves the label as it was.
	 */
	public int agreement = 0;
	
	 /**
	  * Row width handed to every new PeerView; it is also the scroll pane's preferred width.
	  */
	 public int _w = 0;
	
	 public ANNEGUI getANNEGUI() { return annegui; }
	 	 
	 /**
	  * Building the window also shows it: the header is assembled first, then buildPeers fills
	  * bottomPanel before the scroll pane wraps it, then pack and setVisible run.
	  */
	 public PeersView(ANNEGUI _annegui, BlockchainProcessorImpl _BPI, int w, int h) {
		super();
		_w = w;
		Icon icon = IconFontSwing.buildIcon(FontAwesome.USERS, 20.0f, Color.GREEN);
		// The cast throws ClassCastException if buildIcon returns an Icon that is not an
		// ImageIcon.
		this.setIconImage(((ImageIcon) icon).getImage());
		
		annegui = _annegui;
		BPI = _BPI;
		topPanel = new JPanel(new BorderLayout());
		topPanel.setForeground(ANNEColors.COLOR_WHITESMOKE);
		topPanel.setBackground(ANNEColors.COLOR_MATTE);
		topPanel.setOpaque(true);
	
		JPanel topRow = new JPanel(new FlowLayout(FlowLayout.CENTER)); 
		topRow.setVisible(true);
		topRow.setBackground(ANNEColors.COLOR_MATTE);
		topRow.setForeground(ANNEColors.COLOR_WHITESMOKE);
		topRow.setOpaque(true);
		topRow.setVisible(true);

		JPanel westTop = new JPanel(new BorderLayout());
		westTop.setBackground(ANNEColors.COLOR_MATTE);
		westTop.setForeground(ANNEColors.COLOR_WHITESMOKE);
		westTop.setOpaque(true);
		westTop.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 0));
				
		// Until refreshXofY first runs, this shows zero over the registry's total peer count
		// rather than over the rows shown.
		jlt = new JLabel("0 of " + Peers.getTotalPeers());
		jlt.setForeground(ANNEColors.COLOR_GREEN);
		jlt.setBackground(ANNEColors.COLOR_MATTE);
		jlt.setFont(new Font("Arial", Font.BOLD, 12));
		jlt.setOpaque(false);
		jlt.setVisible(true);
		westTop.add(jlt, BorderLayout.NORTH);
		
		JLabel jl = new JLabel("gg peers");
		jl.setForeground(ANNEColors.COLOR_WHITESMOKE);
		jl.setBackground(ANNEColors.COLOR_MATTE);
		jl.setFont(new Font("Arial", Font.BOLD, 9));
		jl.setOpaque(false);
		jl.setVisible(true);
		westTop.add(jl, BorderLayout.SOUTH);

		topRow.add(westTop);

		// CENTER
		JPanel middlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		middlePanel.setBackground(ANNEColors.COLOR_MATTE);
		middlePanel.setForeground(ANNEColors.COLOR_WHITESMOKE);
		JButton peerUnblack = new JButton("wipe bl.cool.zzz", IconFontSwing.buildIcon(FontAwesome.RECYCLE, 18f, ANNEColors.COLOR_WHITESMOKE));
		peerUnblack.setBackground(ANNEColors.COLOR_GREEN);
		peerUnblack.setForeground(ANNEColors.COLOR_WHITESMOKE);
		peerUnblack.setFont(new Font("Arial", Font.BOLD, 11));
		peerUnblack.addActionListener(e -> {
				// un-blacklist peers and forget known bad blocks
				BPI.refreshBlacklistedPeers();
				BPI.resetKnownBadBlocks();
				// Recounting after the reset keeps the header in line with the peers' current GG
				// flags.
				refreshXofY(); 
		});
		middlePanel.add(peerUnblack);
		topRow.add(middlePanel);
		
		// btns
		
		JPanel btnsEast = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btnsEast.setBackground(ANNEColors.COLOR_MATTE);
		btnsEast.setForeground(ANNEColors.COLOR_WHITESMOKE);
		btnsEast.setOpaque(true);
		// middlePanel was already added to topRow; adding it here moves it, since a Swing
		// component can have only one parent.
		btnsEast.add(middlePanel);
		
		JButton sortBest = new JButton("", IconFontSwing.buildIcon(FontAwesome.SORT_DESC, 18f, ANNEColors.COLOR_WHITESMOKE));
		sortBest.setBackground(ANNEColors.COLOR_GREEN);
		sortBest.setForeground(ANNEColors.COLOR_WHITESMOKE);
		sortBest.setBorder(null);
		swingutils.setAllSizes(sortBest, new Dimension(28, 28));
		sortBest.addActionListener(e -> sortByBest());
		sortBest.setToolTipText("sort by best COMING SOON");
		JButton sortWorst = new JButton("", IconFontSwing.buildIcon(FontAwesome.SORT_ASC, 18f, ANNEColors.COLOR_WHITESMOKE));
		sortWorst.setBackground(ANNEColors.COLOR_RED);
		sortWorst.setForeground(ANNEColors.COLOR_WHITESMOKE);
		sortWorst.setBorder(null);
		swingutils.setAllSizes(sortWorst, new Dimension(28, 28));
		sortWorst.addActionListener(e -> {
			System.out.println("worst");
		});
		sortWorst.setToolTipText("sort by worst COMING SOON");
		
		JButton sortFav = new JButton("", IconFontSwing.buildIcon(FontAwesome.HEART, 18f, ANNEColors.COLOR_WHITESMOKE));
		sortFav.setBackground(ANNEColors.COLOR_BLACK);
		sortFav.setForeground(ANNEColors.COLOR_RED);
		sortFav.setBorder(null);
		swingutils.setAllSizes(sortFav, new Dimension(28, 28));
		sortFav.addActionListener(e -> {
			sortByFav();
		});
		sortFav.setToolTipText("sort by favs COMING SOON");
		
		btnsEast.add(sortBest);
		btnsEast.add(sortWorst);
		btnsEast.add(sortFav);
		
		JButton addPeer = new JButton();
		addPeer.setText("+new");
		swingutils.setAllSizes(addPeer, new Dimension(56, 28));
		addPeer.setFont(new Font("Arial", Font.BOLD, 10));
		addPeer.setBackground(ANNEColors.COLOR_BLACK);
		addPeer.setForeground(ANNEColors.COLOR_GREEN);
		// The dialog is modal, so setVisible(true) at the end of this handler blocks until the
		// dialog is disposed.
		addPeer.addActionListener(e -> {
		    // Create and show the dialog
		    JDialog dialog = new JDialog(annegui, "Add Peer", true);
		    dialog.setLayout(new GridLayout(3, 2, 10, 10));
		    dialog.setSize(400, 250);
		    dialog.setLocationRelativeTo(annegui);

		    // Pad the content pane
		    ((JComponent) dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		    // Labels and fields
		    JLabel inidLbl = new JLabel("NID:");
		    JTextField nidField = new JTextField(15);
		    nidField.setFont(new Font("Arial", Font.PLAIN, 13));

		    // Buttons
		    JButton submitButton = new JButton("Submit");
		    submitButton.setBackground(ANNEColors.COLOR_GREEN);
		    submitButton.setForeground(ANNEColors.COLOR_WHITESMOKE);
		    submitButton.setFont(new Font("Arial", Font.BOLD, 15));

		    // Add components to dialog
		    dialog.add(inidLbl);
		    dialog.add(nidField);
		    dialog.add(new JLabel()); // Empty space for alignment
		    dialog.add(submitButton);

		    // Submit button action
		    submitButton.addActionListener(a -> {
		        String nidlongstr = nidField.getText().trim();
		        if (nidlongstr.isEmpty()) {
		            JOptionPane.showMessageDialog(dialog,
		                "Please fill in both nid and portP2p fields",
		                "Error",
		                JOptionPane.ERROR_MESSAGE);
		            return;
		        }
		        
		        try {
		          	String result = Peers.getOrAddPeerByNid_form(nidlongstr);
		            if(result != null){
		            	JOptionPane.showMessageDialog(dialog,
		            			"Problem! " + result,
		                "Fail", JOptionPane.INFORMATION_MESSAGE);
		            	return;
		            }
		            
		            dialog.dispose();
		            
					PeerImpl peer = Peers.addPeerByNidStr(nidlongstr, "peersView gui adder");
					
					addPeer(peer);
					
		        } catch (NumberFormatException ex) {
		            JOptionPane.showMessageDialog(dialog,
		                "Please enter a valid port number (1-65535)",
		                "Error",
		                JOptionPane.ERROR_MESSAGE);
		        }
		    });

		    // Show the dialog
		    dialog.setVisible(true);
		});
		
		btnsEast.add(addPeer);
		
		
		btnsEast.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
		btnsEast.repaint();
		topRow.add(btnsEast, BorderLayout.CENTER);
		
		topPanel.add(topRow);
		topRow.setVisible(true);
		topPanel.setVisible(true);
		westTop.setVisible(true);
		this.add(topPanel, BorderLayout.NORTH);
		
		//////////////////////////  scrollpane peers 

		bottomPanel = new JPanel();
		bottomPanel.setBackground(ANNEColors.COLOR_GREEN);
		bottomPanel.setForeground(ANNEColors.COLOR_WHITESMOKE);
		bottomPanel.setVisible(true);
		// A Y_AXIS BoxLayout stacks rows in the order they were added, so after a sort the
		// on-screen order follows _pvs.
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));

		buildPeers();
		
		scrollpane = new JScrollPane(bottomPanel);
		scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollpane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollpane.setPreferredSize(new Dimension(w, h-80));
		// Each arrow or wheel step moves the view 40 pixels.
		scrollpane.getVerticalScrollBar().setUnitIncrement(40);

		this.add(scrollpane, BorderLayout.CENTER);
		
		this.pack();
		this.setVisible(true);
		
	}
	
	/**
	 * Turns off the SR control on every row; SR_done turns it back on, so the two are called as a
	 * pair.
	 */
	public final void SR_start() {
		for(PeerView pv : _pvs)pv.deactivateSR();
	}
	
	public final void SR_done() {
		for(PeerView pv : _pvs) pv.reactivateSR();
	}
	
	/**
	 * Called by a row to drop itself: it is taken out of both indexes and the panel, and then the
	 * header is recounted.
	 */
	public final void removeChild(PeerView pvChild) {
		_pvs.remove(pvChild);
		_pvsByUID.remove(pvChild.getUID());
		bottomPanel.remove(pvChild);
		refreshXofY();
	}
	
	/**
	 * Adds rows only for peers not yet shown, so it can be run again to pick up newly known peers.
	 * The local peer and peers on another network are skipped. Each new row is also loaded into
	 * the peer console when one exists.
	 */
	public final void buildPeers() {
		// gets all peers from peer array
		Collection<Peer> peers = Peers.getAllPeers();
		if(peers == null)
			return;
		
		// If this property is null, equals never matches, so every peer that reports a network is
		// hidden.
		String our_network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
		
		for(final Peer peer : peers) {
			if(peer.isSelf())
				continue;
			
			// don't show this one...
			if(peer.getNetwork() != null && !peer.getNetwork().equals(our_network)) {
				CDEBUG.printf(CDEBUG.RED, "this peer is on network: " + peer.getNetwork() + " (you aren't)");
				continue;
			}

			// The UID is looked up first, then the NID, so a peer with a new UID but an NID that
			// already has a row is skipped and each node gets at most one row.
			PeerView pv = getPeerViewByUID(peer.getUID());
			if(pv == null) {
				pv = getPeerViewByNidLongStr(peer.getAnnodeNidString());
				if(pv != null)continue;
				
				if(pv == null)pv = new PeerView(this, peer.getUID(), BPI, _w);
				
				pv.setBorder(BorderFactory.createEmptyBorder());
				pv.setOpaque(false);
				bottomPanel.add(pv);
				pv.setVisible(true);
				_pvs.add(pv);
				_pvsByUID.put(pv.getUID(), pv);
				// load peer into our peer console instances
				if(annegui.getPeerConsole() != null)
					annegui.getPeerConsole().loadPeer(peer.getUID(), peer.getFrenly());
			} else {
				CDEBUG.printf(CDEBUG.CYAN, "already have peer");
			}
		}
	}
	
	public final void toggleDebugButtonOnly(int uid, boolean isOnNow) {
		PeerView pv = _pvsByUID.get(uid);
		if(pv != null) pv.toggleDebugButtonOnly(isOnNow);
	}
	
	public final void refreshPeerEQ(PeerEQ eq, int UID) {
		PeerView pv = getPeerViewByUID(UID);
		if(pv == null)return;
		pv.refreshEq(eq);
	}
	
	/**
	 * Every row loses its future top. Rows whose peer is still registered then receive the new
	 * height h together with the peer's last known common block id, common height and last known
	 * height.
	 */
	public final void inbound_newblock(int h, long blockId) {
		for(PeerView pv : _pvs) {
			pv.wipeFutureTop();
			
			Peer peer = Peers.getPeerByPeerUID(pv.getUID());
			if(peer == null)continue;
			
			pv.updateLastKnownCommons(h, peer.getLastKnownCommonID(), peer.getLastKnownCommonHeight(), peer.getLastKnownHeight(), "inbound new block");
		}
	}
	
	/**
	 * An explicit Iterator lets rows whose peer has left the registry be dropped mid-loop without
	 * ConcurrentModificationException. Those rows also leave the map and the panel, but the header
	 * is not recounted here.
	 */
	public final void newFutureTop() {
		
		Iterator<PeerView> it = _pvs.iterator();
		while(it.hasNext()) {
			PeerView pv = it.next();
			// The cast assumes the registry hands back PeerImpl instances; any other Peer type
			// throws ClassCastException.
			PeerImpl pi = (PeerImpl)Peers.getPeerByPeerUID(pv.getUID());
			if(pi == null) {
				it.remove();
				bottomPanel.remove(pv);
				_pvsByUID.remove(pv.getUID());
				continue;
			}
			
			if(pi.getFutureTop() != null)pv.updateFutureTop(pi.getFutureTop(), pi.getFutureHeight());
		}		
	}
	
	/**
	 * Only this method, addPeer, sortByFav and sortByBest lock on this window; the other mutators
	 * do not.
	 */
	public final synchronized void removePeerByUID(final int UID) {
		PeerView pv = _pvsByUID.get(UID);
		if(pv == null)return;
		
		_pvs.remove(pv);
		_pvsByUID.remove(UID);
		bottomPanel.remove(pv);
		refreshXofY();
	}
	
	public final PeerView getPeerViewByUID(int UID) {
		return _pvsByUID.get(UID);
	}
	
	/**
	 * Linear scan that resolves each row to its Peer and returns the first row whose NID string
	 * matches. Rows whose peer is no longer registered are skipped.
	 */
	public final PeerView getPeerViewByNidLongStr(String nidlongstr) {
		for(PeerView pv : _pvs) {
			Peer p = Peers.getPeerByPeerUID(pv.getUID());
			if(p == null)continue;
			if(p.getAnnodeNidString().equals(nidlongstr)) return pv;
		}
		return null;
	}
	
	public final void removePeer(Peer peer) {
		PeerView removeThisOne = getPeerViewByUID(peer.getUID());
		if(removeThisOne == null)return;
		
		_pvs.remove(removeThisOne);
		_pvsByUID.remove(removeThisOne.getUID());
		bottomPanel.remove(removeThisOne);
		refreshXofY();
	}
	
	/**
	 * Applies the same network and one-row-per-NID checks as buildPeers, but does not skip the
	 * local peer. It also neither recounts the header nor revalidates the panel.
	 */
	public final synchronized void addPeer(Peer peer) {
		String our_network = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
		
		// don't show this one...
		if(peer.getNetwork() != null && !peer.getNetwork().equals(our_network)) {
			CDEBUG.printf(CDEBUG.RED, "this peer is on network: " + peer.getNetwork() + " (you aren't)");
			return;
		}
		
		// Rejecting a known UID here avoids the NID scan below.
		if(_pvsByUID.containsKey(peer.getUID())) return;

		for(PeerView pv : _pvs) {
			Peer peerTest = Peers.getPeerByPeerUID(pv.getUID());
			if(peerTest == null)continue;
			if(peerTest.getAnnodeNid().equals(peer.getAnnodeNid())) {
				CDEBUG.printf(CDEBUG.RED, "we have a gui for this peer already.");
				CDEBUG.printf(CDEBUG.RED, "WHO IS TRYING TO DO THIS THO????");
				return;
			}
		}
			
		PeerView pv2 = new PeerView(this, peer.getUID(), BPI, _w);
		pv2.setBorder(BorderFactory.createEmptyBorder());
		pv2.setOpaque(false);
		bottomPanel.add(pv2);
		pv2.setVisible(true);
		_pvs.add(pv2);
		_pvsByUID.put(pv2.getUID(), pv2);
		// load peer into our peer console instances
		if(annegui.getPeerConsole() != null)
			annegui.getPeerConsole().loadPeer(peer.getUID(), peer.getFrenly());
	}
	
	public final void incrAgreement() {
		agreement++;
	}
	
	/**
	 * Counts only rows whose peer is still registered. For example, with 5 rows, one peer gone and
	 * 3 of the rest with getGG true, the label becomes "3 of 4".
	 */
	public final void refreshXofY() {
		agreement = 0;
		int peers = 0;
		for(PeerView pvs : _pvs) {
			Peer peer = Peers.getPeerByPeerUID(pvs.getUID());
			if(peer == null)continue;
			peers++;
			if(peer.getGG())agreement++;
		}
		jlt.setText(agreement + " of " + peers);
	}
	
	/**
	 * Removes all rows, sorts _pvs and then re-adds only rows whose peer still exists; rows for
	 * departed peers stay in _pvs and the map but are not shown. Collections.sort is stable, so
	 * favourites move to the top and each group keeps its previous order.
	 */
	public final synchronized void sortByFav() {
		for (PeerView pv: _pvs) {
			bottomPanel.remove(pv);
		}
		Collections.sort(_pvs, new PVSortFav());
		// revalidate after the re-add makes BoxLayout lay the rows out again in the new order.
		bottomPanel.repaint();
		
		for(PeerView pv : _pvs) {
			Peer peer = Peers.getPeerByPeerUID(pv.UID);
			if(peer == null)continue;
			
			bottomPanel.add(pv);
		}
		bottomPanel.revalidate();
		bottomPanel.repaint();
	}
	
	/**
	 * Same remove, sort and re-add cycle as sortByFav, ordered by PVSortGood.
	 */
	public final synchronized void sortByBest() {
		for (PeerView pv: _pvs) {
			bottomPanel.remove(pv);
		}
		Collections.sort(_pvs, new PVSortGood());
		bottomPanel.repaint();
		
		for(PeerView pv : _pvs) {
			Peer peer = Peers.getPeerByPeerUID(pv.UID);
			if(peer == null)continue;
			
			bottomPanel.add(pv);
		}
		bottomPanel.revalidate();
		bottomPanel.repaint();
	}
	

	/**
	 * Rows whose peer has left the registry sort last, and peers with getGG true come before those
	 * without. Ties fall back to ggsb in descending order: ggsb 7 against 3 gives
	 * Integer.compare(3, 7) = -1, so the 7 comes first.
	 */
	class PVSortGood implements Comparator<PeerView> {
	    public int compare(PeerView pv1, PeerView pv2) {
			Peer p1 = Peers.getPeerByPeerUID(pv1.getUID());
			Peer p2 = Peers.getPeerByPeerUID(pv2.getUID());
			if(p1 == null || p2 == null) return p1 == p2 ? 0 : (p1 == null ? 1 : -1);

			if(p1.getGG() && !p2.getGG()) return -1;
			if(!p1.getGG() && p2.getGG()) return 1;
			
			return Integer.compare(p2.ggsb(), p1.ggsb()); 
	    }
	}


	/**
	 * Favourites come before other rows; any other pair compares equal, so the stable sort keeps
	 * their existing order.
	 */
	class PVSortFav implements Comparator<PeerView> {
	    public int compare(PeerView pv1, PeerView pv2) {
	    	if(pv1.bISFAVORITE && !pv2.bISFAVORITE) return -1;
	    	if(!pv1.bISFAVORITE && pv2.bISFAVORITE) return 1;
			return 0;
	    }
	}



}
