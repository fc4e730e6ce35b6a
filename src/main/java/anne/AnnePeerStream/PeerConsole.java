/*
 * The peer console under the main window. Its tabs show the live streams CDEBUG writes to (peer
 * messages, signals, Tor, neurons, ANTOR, miner), the chain health of every peer, and the last
 * debug dump a peer sent. The list on the right holds every known peer with its console-debug
 * switch: ticking it turns that peer's stream messages on, as the DEBUG button of its peer view
 * does, and the two stay in step. The console adopts the open CDEBUG or starts one.
 */
package anne.AnnePeerStream;

import anne.ANNE;
import anne.ANNEGUI;
import anne.MetaSelfTorAnalysis;
import anne.gui.swingutils;
import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

public class PeerConsole extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();
	private static final int PEER_LIST_W = 200;

	private final ANNEGUI annegui;
	private final CDEBUG cdebug;
	private final JPanel root;
	private final JTabbedPane tabs;
	private final JPanel peerList;
	private final Map<Integer, JCheckBox> peerBoxes = new ConcurrentHashMap<>();
	private final DefaultTableModel healthModel;
	private final JLabel healthLbl;
	private final JTextPane dumpPane;
	private final int torTab;
	private final int healthTab;
	private final int dumpTab;
	private volatile boolean syncRecovering = false;

	public PeerConsole(ANNEGUI annegui, int w, int h) {
		super("peer console");
		this.annegui = annegui;
		Icon icon = IconFontSwing.buildIcon(FontAwesome.TERMINAL, 20f, ANNEColors.COLOR_GREEN);
		this.setIconImage(((ImageIcon) icon).getImage());
		cdebug = CDEBUG.instance != null ? CDEBUG.instance : new CDEBUG();

		tabs = new JTabbedPane();
		tabs.setFont(new Font("Arial", Font.BOLD, 11));
		addStream("peers", cdebug.peerstreamJTP);
		addStream("signals", cdebug.signalsStreamJTP);
		torTab = addStream("tor", cdebug.torStreamJTP);
		addStream("neurons", cdebug.neuroStreamJTP);
		addStream("antor", cdebug.antorStreamJTP);
		addStream("miner", cdebug.minerStreamJTP);

		JPanel health = new JPanel(new BorderLayout());
		health.setBackground(ANNEColors.COLOR_MATTE);
		healthLbl = new JLabel("");
		healthLbl.setFont(new Font("Arial", Font.BOLD, 12));
		healthLbl.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		health.add(healthLbl, BorderLayout.NORTH);
		healthModel = new DefaultTableModel(new Object[] {"peer", "mode", "in", "out", "height", "common h",
				"common block", "future top", "gg"}, 0) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable healthTable = new JTable(healthModel);
		healthTable.setFillsViewportHeight(true);
		healthTable.setRowHeight(22);
		healthTable.setShowGrid(false);
		healthTable.setIntercellSpacing(new Dimension(0, 0));
		healthTable.getTableHeader().setReorderingAllowed(false);
		healthTable.setAutoCreateRowSorter(true);
		healthTable.setFont(new Font("Monospaced", Font.PLAIN, 11));
		JScrollPane healthSp = new JScrollPane(healthTable);
		swingutils.removeBorder(healthSp);
		health.add(healthSp, BorderLayout.CENTER);
		tabs.addTab("chain health", IconFontSwing.buildIcon(FontAwesome.HEARTBEAT, 12, ANNEColors.COLOR_RED), health);
		healthTab = tabs.getTabCount() - 1;

		dumpPane = new JTextPane();
		dumpPane.setEditable(false);
		dumpPane.setBackground(Color.BLACK);
		JScrollPane dumpSp = new JScrollPane(dumpPane);
		swingutils.removeBorder(dumpSp);
		tabs.addTab("debug dump", dumpSp);
		dumpTab = tabs.getTabCount() - 1;
		tabs.addChangeListener(e -> {
			if (tabs.getSelectedIndex() == healthTab) {
				refreshHealth();
			}
		});

		peerList = new JPanel();
		peerList.setLayout(new BoxLayout(peerList, BoxLayout.Y_AXIS));
		peerList.setBackground(ANNEColors.COLOR_MATTE);
		JScrollPane peerSp = new JScrollPane(peerList);
		swingutils.removeBorder(peerSp);
		peerSp.getVerticalScrollBar().setUnitIncrement(20);
		JLabel peersHdr = new JLabel("console debug", IconFontSwing.buildIcon(FontAwesome.BUG, 14, ANNEColors.COLOR_GREEN), JLabel.LEFT);
		peersHdr.setFont(new Font("Arial", Font.BOLD, 12));
		peersHdr.setForeground(ANNEColors.COLOR_WHITESMOKE);
		peersHdr.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JPanel east = new JPanel(new BorderLayout());
		east.setBackground(ANNEColors.COLOR_MATTE);
		east.setPreferredSize(new Dimension(PEER_LIST_W, h));
		east.add(peersHdr, BorderLayout.NORTH);
		east.add(peerSp, BorderLayout.CENTER);

		root = new JPanel(new BorderLayout());
		root.setBackground(ANNEColors.COLOR_MATTE);
		root.add(tabs, BorderLayout.CENTER);
		root.add(east, BorderLayout.EAST);

		// The opener lays this frame out by hand (null layout), so the panel follows the frame's
		// size itself.
		Container cp = getContentPane();
		cp.add(root);
		root.setBounds(0, 0, w, h);
		cp.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				root.setBounds(0, 0, cp.getWidth(), cp.getHeight());
				root.revalidate();
			}
		});
	}

	private int addStream(String name, StreamJTextPane pane) {
		JScrollPane sp = new JScrollPane(pane);
		swingutils.removeBorder(sp);
		tabs.addTab(name, sp);
		return tabs.getTabCount() - 1;
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public void setTextPaneSize(int w, int h) {
		root.setBounds(0, 0, w, h);
		root.revalidate();
	}

	// ---------------------------------------------------------------- peers and their switches

	public void loadPeer(int uid, String frenly) {
		onEdt(() -> {
			String name = (frenly == null || frenly.length() == 0) ? "peer " + uid : frenly;
			JCheckBox box = peerBoxes.get(uid);
			if (box != null) {
				box.setText(name);
				return;
			}
			box = new JCheckBox(name);
			box.setFont(new Font("Arial", Font.PLAIN, 11));
			box.setBackground(ANNEColors.COLOR_MATTE);
			box.setForeground(ANNEColors.COLOR_WHITESMOKE);
			box.setAlignmentX(Component.LEFT_ALIGNMENT);
			Peer peer = Peers.getPeerByPeerUID(uid);
			box.setSelected(peer != null && Boolean.TRUE.equals(peer.isConsoleDebug()));
			final JCheckBox thisBox = box;
			box.addActionListener(e -> {
				Peer p = Peers.getPeerByPeerUID(uid);
				if (p == null) {
					removePeer(uid);
					return;
				}
				Boolean on = p.toggleConsoleDebug();
				thisBox.setSelected(on);
				if (annegui != null && annegui.peersFrame != null) {
					annegui.peersFrame.toggleDebugButtonOnly(uid, on);
				}
			});
			peerBoxes.put(uid, box);
			peerList.add(box);
			peerList.revalidate();
			peerList.repaint();
		});
	}

	public void removePeer(int uid) {
		onEdt(() -> {
			JCheckBox box = peerBoxes.remove(uid);
			if (box == null) {
				return;
			}
			peerList.remove(box);
			peerList.revalidate();
			peerList.repaint();
		});
	}

	/** Shows the peer's console-debug switch as on or off. */
	public void toggleUserProp(int uid, boolean isOn) {
		onEdt(() -> {
			JCheckBox box = peerBoxes.get(uid);
			if (box != null) {
				box.setSelected(isOn);
			}
		});
	}

	// ---------------------------------------------------------------- chain health

	public void openChainHealth() {
		onEdt(() -> {
			tabs.setSelectedIndex(healthTab);
			refreshHealth();
			toFront();
		});
	}

	public void refreshIfOpen() {
		onEdt(() -> {
			if (isVisible() && tabs.getSelectedIndex() == healthTab) {
				refreshHealth();
			}
		});
	}

	public void SR_start() {
		syncRecovering = true;
		refreshIfOpen();
	}

	public void SR_done() {
		syncRecovering = false;
		refreshIfOpen();
	}

	private static String modeText(int mode) {
		switch (mode) {
			case 1: return "LIVE";
			case 55: return "SYNC";
			case 9: return "SYNC-RECOVERY";
			default: return "not set";
		}
	}

	private void refreshHealth() {
		healthModel.setRowCount(0);
		int peers = 0;
		for (Peer peer : Peers.getAllPeers()) {
			if (peer.isSelf()) {
				continue;
			}
			peers++;
			Long cbid = peer.getLastKnownCommonID();
			String future = "";
			if (peer instanceof PeerImpl && ((PeerImpl) peer).getFutureTop() != null) {
				future = Conversions.getUnsignedString(((PeerImpl) peer).getFutureTop()) + " @" + ((PeerImpl) peer).getFutureHeight();
			}
			healthModel.addRow(new Object[] {peer.getFrenlyOr(), modeText(peer.getAnnodeMode()), peer.getInState(),
					peer.getOutState(), peer.getLastKnownHeight(), peer.getLastKnownCommonHeight(),
					cbid == null ? "" : Conversions.getUnsignedString(cbid), future, peer.getGG() ? "yes" : "no"});
		}
		String ourHeight = ANNE.getBlockchain() == null ? "unk" : ANNE.getHeight() + "";
		healthLbl.setText("our height " + ourHeight + "    peers " + peers + "    sync recovery "
				+ (syncRecovering ? "RUNNING" : "idle"));
		healthLbl.setForeground(syncRecovering ? ANNEColors.COLOR_ORANGE : ANNEColors.COLOR_GREEN);
	}

	// ---------------------------------------------------------------- tor analysis and dumps

	private void torLine(String who, String msg, AttributeSet style) {
		StreamJTextPane pane = cdebug.torStreamJTP;
		pane.append(who + " ", cdebug.blueStyle);
		pane.append("[tor analysis] ", cdebug.yellowStyle);
		pane.append(msg + "\n", style);
	}

	/** Writes what is known of the peer's Tor reachability (our own, for the self peer) to the Tor tab. */
	public void launchOnionAnalysisFor(int uid) {
		onEdt(() -> {
			tabs.setSelectedIndex(torTab);
			Peer peer = Peers.getPeerByPeerUID(uid);
			if (peer == null) {
				torLine("uid " + uid, "no such peer", cdebug.redStyle);
				return;
			}
			String who = peer.getFrenlyOr();
			if (peer.isSelf()) {
				MetaSelfTorAnalysis m = new MetaSelfTorAnalysis();
				torLine(who, "peers with a report " + m.base + ", reaching us " + m.in_connected + ", not reaching us "
						+ m.in_not_connected + ", cooled off " + m.cooled_off + " (" + m.total_cools + " cools)", cdebug.whiteStyle);
				if (m.doOurInssWork()) {
					torLine(who, "our inbound onion works", cdebug.greenStyle);
				} else {
					torLine(who, "our inbound onion does not work for enough peers", cdebug.redStyle);
				}
				return;
			}
			TorAnalysis t = ((PeerImpl) peer).activeTORA;
			if (t == null) {
				torLine(who, "no tor analysis yet", cdebug.orangeStyle);
				return;
			}
			t.normalize();
			torLine(who, "onion " + t.onion + (t.port == null ? "" : " port " + t.port), cdebug.whiteStyle);
			torLine(who, "outs good " + t.goodOuts() + " bad " + t.badOuts() + " (" + t.normalized + "%), ins good "
					+ t.goodIns() + " bad " + t.badIns() + ", gitgo " + t.gitgo + ", macro gitgo " + t.macro_gitgo,
					t.normalized >= 50 ? cdebug.greenStyle : cdebug.orangeStyle);
			if (t.ipast_msg.length() > 0) {
				torLine(who, t.ipast_msg, cdebug.whiteStyle);
			}
			if (t.likelyDeadBL()) {
				torLine(who, "likely dead: no good outs in " + t.badOuts() + " tries", cdebug.redStyle);
			}
		});
	}

	/** Shows a peer's debug dump, pretty printed, in the dump tab. */
	public void displayDebugDump(String frenlyOr, JsonObject response) throws BadLocationException {
		StyledDocument doc = dumpPane.getStyledDocument();
		doc.remove(0, doc.getLength());
		doc.insertString(0, "debug dump of " + frenlyOr + "\n\n", cdebug.blueStyle);
		doc.insertString(doc.getLength(), PRETTY.toJson(response), cdebug.whiteStyle);
		dumpPane.setCaretPosition(0);
		tabs.setSelectedIndex(dumpTab);
	}
}
