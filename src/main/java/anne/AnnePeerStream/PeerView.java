/*
 * Shows one network peer as a stack of status rows and action buttons, and keeps those rows
 * current as other code pushes new values in. The constructor looks the peer up by UID, builds
 * every row once, and seeds each row from the peer's current state. After that, the public refresh
 * and update methods only relabel and recolor rows that already exist. Most click handlers look
 * the peer up again by UID, act on it, and hand slow network or chain work to a new thread.
 * Changes that affect connection or height counts call the parent PeersView's refreshXofY, and a
 * view whose peer has vanished asks the parent to drop it.
 */
package anne.AnnePeerStream;

import anne.ANNE;
import anne.ANNEGUI;
import anne.BlockchainProcessorImpl;
import anne.LiveBlockCandidates;
import anne.gui.GUI_PREFS;
import anne.gui.ImgTools;
import anne.gui.TextFileHandler_headless;
import anne.gui.JAVAGUIUTILS;
import anne.gui.JPanel2ColRow;
import anne.gui.JPanel3ColRow;
import anne.gui.JPanel4ColRow;
import anne.gui.swingutils;
import anne.net.NetworkParametersAnneBase;
import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerEQ;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.props.Props;
import anne.utils.CDEBUG;
import anne.utils.Conversions;
import anne.utils.HelperFuncts;

import normelia.crypto.AnneCrypto;

import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one peer through UID. The row fields stay null when the constructor
 * returns early, which is why many of the updaters below check them before use.
 */
public class PeerView extends JPanel  {
	/**
	 * Label-and-value rows, one per peer property. They are created in the constructor in display
	 * order and afterwards only relabeled through updateData or updateEq.
	 */
	private PeerDataRow annode_nid = null;
	private PeerDataRow annode_mode = null;
	
	
	private PeerDataRow inbound_state = null; 
	private PeerDataRow outbound_state = null;
	
	private PeerDataRow blockchainHeight = null;
	private PeerDataRow commonBlockId = null;
	private PeerDataRow commonBlockHeight = null;
	private PeerDataRow futureTop = null;
	
	/**
	 * Bar row filled by updateQuality from a TorAnalysis; updateSleeping also recolors its bar.
	 */
	private PeerDataBarRow quality = null;
	private PeerDataRow consecGB = null;
	
	private PeerDataRow secs_since_lastblock = null;
	private PeerDataRow version = null;
	private PeerDataRow blacklisted = null;

	/**
	 * Tag strip created last in the constructor, so it is still null whenever construction stopped
	 * early; updateTags checks for that before adding.
	 */
	private TagList taglist = null;
	
	
	
	/**
	 * Processor used for height reads and sync actions. The constructor falls back to
	 * ANNE.getBlockchainProcessor() when the caller passes null.
	 */
	private BlockchainProcessorImpl BPI = null;
	
	public Boolean activateAdmin = false;
	
	/**
	 * Lookup key for Peers.getPeerByPeerUID. Most handlers resolve the peer through it at click
	 * time; the lambdas that use the constructor's local peer act on the object found at
	 * construction instead.
	 */
	public int UID;
	
	public int getUID() {
		return UID;
	}
	
	public PeersView parentPtr = null;
	
	
	
	public JButton check_remotable = null;
	/**
	 * Set only after a rights check comes back with status good; from then on checkRemoteRights
	 * prints a notice and returns without sending anything.
	 */
	public Boolean checkedRights = false;
	
	public JButton peerOnionBtn = null;
	public JTextField nicklbl = null;
	
	private JPanel2ColRow remoteAdminPanel = null;

	private JLabel remoteLbl = null;
	private JPanel other = null;
	
	public int _w = 0;
	public int retardedJavaW = 120;
	public int nickMaxW = retardedJavaW; //retarded java width for swing stuff
	public int retardedTotalJavaW = 440; 
	public JLabel clocktime = null;
	public JButton heartbtn = null;
	/**
	 * Favorite flag read from GUI_PREFS under "heart_" plus the peer's nid string in the
	 * constructor, then flipped and saved by the heart button.
	 */
	public Boolean bISFAVORITE = false;
	public JButton nickSYNCTO = null;
	public JButton btn_sleep = null;
	
	public ANNEGUI annegui =null;
	
	/**
	 * Currently open audit window, or null. doFullAudit sets it, its close handler clears it, and
	 * auditReqApproval forwards approval replies to it.
	 */
	public FullNidAuditJF fna = null;
	/**
	 * Read by doFullAudit to refuse a second audit while one is running; updateFullAuditOver and
	 * the audit window's close handler reset it to false.
	 */
	public Boolean bDOINGFULLAUDIT = false;
	public Boolean use_height_zero = false;
	
	private static final Logger logger = LoggerFactory.getLogger(PeerView.class);
	
	/**
	 * Requires the peer to be registered in Peers under UID. Otherwise the view asks the parent to
	 * remove that UID and returns with every row field still null.
	 */
	public PeerView(PeersView parentPtr, int UID, BlockchainProcessorImpl BPI, int _w
	) {
		this._w = _w;
		this.parentPtr = parentPtr;
		
		// Eighteen single-column rows, matching the eighteen add calls below in order: nick row,
		// debug row, remote admin row, blacklist row, thirteen data rows and the tag list.
		// GridLayout with a fixed row count adds columns once there are more components than rows,
		// so adding a row means raising this count too.
		this.setLayout(new GridLayout(18,1));
		this.setOpaque(false);
		
		this.BPI = BPI;
		
		
		this.UID = UID;
		Peer peer = Peers.getPeerByPeerUID(this.UID);
		// Stop before building anything when the peer is already gone; the parent drops this UID
		// and all later field accesses must tolerate nulls.
		if(peer== null) {
			parentPtr.removePeerByUID(this.UID);
			return;
		}
		
		remoteAdminPanel = new JPanel2ColRow();

	
		remoteLbl = new JLabel("");
		remoteLbl.setVisible(true);
		remoteLbl.setFont(new Font("Arial", Font.BOLD, 12));
		remoteLbl.setBackground(ANNEColors.COLOR_MATTE);
		remoteLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
		remoteLbl.setText("remote admin");
		remoteLbl.setSize(new Dimension(220,30));
		remoteLbl.setPreferredSize(new Dimension(220,30));
		remoteLbl.setMaximumSize(new Dimension(220,30));
		remoteLbl.setHorizontalAlignment(SwingConstants.CENTER);
		remoteLbl.setOpaque(true);
		remoteLbl.setVisible(true);
		remoteAdminPanel.add(remoteLbl);
		
		// The admin property decides what fills the second cell of the remote admin row: a
		// rights-check button when admin is enabled, otherwise a grey "not activated" label.
		Boolean adminEnabled = ANNE.getPropertyService().getBoolean(Props.ADMIN_ENABLED);
		if(adminEnabled) {
			check_remotable = new JButton("chk rights", IconFontSwing.buildIcon(FontAwesome.TERMINAL, 16, ANNEColors.COLOR_YELLOW));
			check_remotable.setBackground(ANNEColors.COLOR_MATTE);
			check_remotable.setForeground(ANNEColors.COLOR_YELLOW);
			check_remotable.setFont(new Font("Arial",Font.BOLD,10));
			check_remotable.setSize(new Dimension(120,30));
			check_remotable.setPreferredSize(new Dimension(120,30));
			check_remotable.setMaximumSize(new Dimension(120,30));
			check_remotable.setHorizontalAlignment(SwingConstants.CENTER);
			check_remotable.setOpaque(true);
			remoteAdminPanel.add(check_remotable);
			// checkRemoteRights sends a request and blocks on the reply, so each click runs it on
			// a fresh thread instead of the event thread.
			check_remotable.addActionListener(e -> new Thread(this::checkRemoteRights).start());
		}else {
			JLabel notactivated = new JLabel("");
			notactivated.setVisible(true);
			notactivated.setFont(new Font("Arial", Font.BOLD, 12));
			notactivated.setBackground(ANNEColors.COLOR_GRAY);
			notactivated.setForeground(ANNEColors.COLOR_BLACK);
			notactivated.setText("not activated");
			notactivated.setSize(new Dimension(120,30));
			notactivated.setPreferredSize(new Dimension(120,30));
			notactivated.setMaximumSize(new Dimension(120,30));
			notactivated.setHorizontalAlignment(SwingConstants.CENTER);
			notactivated.setOpaque(true);
			notactivated.setVisible(true);
			remoteAdminPanel.add(notactivated);
		}
		
		
		// Row holding the debug toggle, the dump button and the onion address button.
		JPanel3ColRow debug3col = new JPanel3ColRow(440,30);
		debugbtn = new JButton("DEBUG", 
				IconFontSwing.buildIcon(FontAwesome.BUG, 20, ANNEColors.COLOR_YELLOW));
		debugbtn.setBackground(ANNEColors.COLOR_MATTE);
		debugbtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
		debugbtn.setFont(new Font("Arial", Font.PLAIN, 10));
		debugbtn.setOpaque(true);
		debugbtn.setVisible(true);
		debugbtn.setPreferredSize(new Dimension(110, 30));
		debugbtn.setMaximumSize(new Dimension(110, 30));
		debugbtn.setSize(new Dimension(110, 30));
		debug3col.add(debugbtn);
		
		JButton peerdumpbtn = new JButton("dump", 
				IconFontSwing.buildIcon(FontAwesome.BUG, 20, ANNEColors.COLOR_WHITESMOKE));
		peerdumpbtn.setBackground(ANNEColors.COLOR_MATTE);
		peerdumpbtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
		peerdumpbtn.setFont(new Font("Arial", Font.PLAIN, 10));
		peerdumpbtn.setOpaque(true);
		peerdumpbtn.setVisible(true);
		peerdumpbtn.setPreferredSize(new Dimension(110, 30));
		peerdumpbtn.setMaximumSize(new Dimension(110, 30));
		peerdumpbtn.setSize(new Dimension(110, 30));
		debug3col.add(peerdumpbtn);
		// The dump handler resolves the peer at click time and writes Peers.getDebugDump on a
		// separate thread so the button returns at once.
		peerdumpbtn.addActionListener(e -> {
			Peer peer2 = Peers.getPeerByPeerUID(UID);
			new Thread(() -> {
				Peers.getDebugDump(peer2);
			}).start();
		
		});
		
		
		
		// Paints the debug icon from the peer's current console-debug flag before the listener is
		// attached. When the flag is already on, this also opens the debug console and marks the
		// peer in it.
		this.handlePeerBtnColor(peer, peer.isConsoleDebug());
		this.debugbtn.addActionListener(e -> {
			Peer peer2 = Peers.getPeerByPeerUID(UID);
			// toggleConsoleDebug flips the peer's flag and returns the new value, which then
			// drives the icon color and the console entry.
			Boolean isNowOn = peer2.toggleConsoleDebug();
			this.handlePeerBtnColor(peer2, isNowOn);
		});
		
		
	
		
		// The button text starts as the peer's onion address and is later replaced by
		// updateValidIPs; a click opens the Tor analysis for this UID.
		peerOnionBtn = new JButton();
		peerOnionBtn.setText(peer.getOnionAddress());
		peerOnionBtn.setVisible(true);
		peerOnionBtn.setFont(new Font("Monospace", Font.BOLD, 12));
		peerOnionBtn.setBackground(ANNEColors.COLOR_MATTE);
		peerOnionBtn.setForeground(ANNEColors.COLOR_GREEN);
		peerOnionBtn.setOpaque(true);
		peerOnionBtn.setVisible(true);
		peerOnionBtn.setSize(new Dimension(220,30));
		peerOnionBtn.setPreferredSize(new Dimension(220,30));
		peerOnionBtn.setMaximumSize(new Dimension(220,30));
		peerOnionBtn.setHorizontalAlignment(SwingConstants.CENTER);
		
		peerOnionBtn.addActionListener(e -> {
			this.launchOnionAnalysis();
		});
		peerOnionBtn.setToolTipText("click for Tor analysis");
		debug3col.add(peerOnionBtn);
		
		
		
		int fourcolw = 110;
		Font fourbtnfont = new Font("Arial", Font.BOLD, 10);
		// Four-cell row: blacklist, a combined sleep and nuke cell, audit, and prefs reset.
		JPanel4ColRow blacklistrow = new JPanel4ColRow(440,30);
		JButton blistpper = new JButton("BL", 
			IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_CIRCLE, 10, ANNEColors.COLOR_RED));
		blistpper.setBackground(ANNEColors.COLOR_MATTE);
		blistpper.setForeground(ANNEColors.COLOR_WHITESMOKE);
		blistpper.setFont(fourbtnfont);
		blistpper.setSize(new Dimension(92,30));
		blistpper.setPreferredSize(new Dimension(92,30));
		blistpper.setMaximumSize(new Dimension(92,30));
		blistpper.setHorizontalAlignment(SwingConstants.CENTER);
		blistpper.setOpaque(true);
		blistpper.setBorder(BorderFactory.createEmptyBorder());
		// Blacklists the peer object captured at construction rather than a fresh lookup.
		blistpper.addActionListener(e -> {
			peer.blacklist("manually blacklisted from gui");		
		});
		
		
		btn_sleep = new JButton("ZZZ");
		btn_sleep.setBackground(ANNEColors.COLOR_MATTE);
		btn_sleep.setForeground(ANNEColors.COLOR_TEIL);
		btn_sleep.setFont(fourbtnfont);
		btn_sleep.setSize(new Dimension(64,30));
		btn_sleep.setPreferredSize(new Dimension(64,30));
		btn_sleep.setMaximumSize(new Dimension(64,30));
		btn_sleep.setHorizontalAlignment(SwingConstants.CENTER);
		btn_sleep.setOpaque(true);
		btn_sleep.setBorder(BorderFactory.createEmptyBorder());
		btn_sleep.setToolTipText("sleep this peer, wake-up when coms come in.");
		btn_sleep.addActionListener(e -> {
			System.out.println("sleep peer");
			Peer peer2 = Peers.getPeerByPeerUID(UID);
			PeerImpl peer2i = (PeerImpl) peer2;
			
			// The direction comes from SLEEPING, the state last shown by updateSleeping, not from
			// the peer. That field and the button text change only inside updateSleeping, so a
			// click by itself does not relabel the button.
			Boolean sleephere = !this.SLEEPING;
			peer2i.setSleeping(sleephere,"gui btn click");
		});
		
		JButton nukePeer = new JButton("NK");
		nukePeer.setIcon(IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 10, ANNEColors.COLOR_RED));
		nukePeer.setBackground(ANNEColors.COLOR_MATTE);
		nukePeer.setForeground(ANNEColors.COLOR_WHITESMOKE);
		nukePeer.setFont(fourbtnfont);
		nukePeer.setToolTipText("NUKE peer from this session.  Won't come back until restart");
		nukePeer.setSize(new Dimension(64,30));
		nukePeer.setPreferredSize(new Dimension(64,30));
		nukePeer.setMaximumSize(new Dimension(64,30));
		nukePeer.setHorizontalAlignment(SwingConstants.CENTER);
		nukePeer.setOpaque(true);
		nukePeer.setBorder(BorderFactory.createEmptyBorder());
		// Super-blacklists the captured peer, then removes this view from the parent at once
		// instead of waiting for a refresh.
		nukePeer.addActionListener(e -> {
			peer.nukePeerSuperBlacklist("nuked from gui");	
			this.parentPtr.removeChild(this);
		});
		
		blacklistrow.add(blistpper);
		
		
		// The sleep and nuke buttons share one panel so that together they take a single cell of
		// the four-cell row.
		JPanel combo2 = new JPanel();
		combo2.add(btn_sleep);
		combo2.add(nukePeer);
		blacklistrow.add(combo2);

		
		fullAudit = new JButton("audit");
		fullAudit.setIcon(IconFontSwing.buildIcon(FontAwesome.THERMOMETER_FULL, 10, ANNEColors.COLOR_BLUE));
		fullAudit.setBackground(ANNEColors.COLOR_MATTE);
		fullAudit.setForeground(ANNEColors.COLOR_WHITESMOKE);
		fullAudit.setFont(fourbtnfont);
		fullAudit.setSize(new Dimension(fourcolw,30));
		fullAudit.setPreferredSize(new Dimension(fourcolw,30));
		fullAudit.setMaximumSize(new Dimension(fourcolw,30));
		fullAudit.setHorizontalAlignment(SwingConstants.CENTER);
		fullAudit.setOpaque(true);
		fullAudit.addActionListener((e) -> {
			// Any earlier audit window is dumped and destroyed before the height check, so even a
			// refused attempt closes the previous window.
			if(fna != null) {
				fna.dumpAndDestroy();
			}
			// An audit runs only when the peer's last known height equals ours. For example, the
			// peer at 100 and us at 101 shows a dialog and nothing starts.
			if(peer.getLastKnownHeight()!=ANNE.getHeight()) {
				showDialogue("NOT WORTH THE TROUBLE",  "You can't run the audit unless your heights are the same.", 100);
				return;
			}
			doFullAudit();
		});
		blacklistrow.add(fullAudit);
		
		
		JButton resetPrefs = new JButton("prefs");
		resetPrefs.setIcon(IconFontSwing.buildIcon(FontAwesome.REFRESH, 16, ANNEColors.COLOR_GREEN));
		resetPrefs.setBackground(ANNEColors.COLOR_MATTE);
		resetPrefs.setForeground(ANNEColors.COLOR_YELLOW);
		resetPrefs.setFont(new Font("Arial",Font.BOLD,10));
		resetPrefs.setSize(new Dimension(100,30));
		resetPrefs.setPreferredSize(new Dimension(100,30));
		resetPrefs.setMaximumSize(new Dimension(100,30));
		resetPrefs.setHorizontalAlignment(SwingConstants.CENTER);
		resetPrefs.setOpaque(true);
		resetPrefs.setVisible(true);
		blacklistrow.add(resetPrefs);
		// Resolves the peer at click time and wipes its stored preferences only if it is still
		// registered.
		resetPrefs.addActionListener(e -> {
			Peer peer2 = Peers.getPeerByPeerUID(UID);
			PeerImpl peer2i = (PeerImpl) peer2;
			
			if(peer2 != null) {
				peer2i.nukePeerPrefsFromGUI();
			}
		});
		
		
		
		JPanel2ColRow nickrow = new JPanel2ColRow();
		JPanel nickWBtnLeftCol = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)); 		
		nickWBtnLeftCol.setOpaque(true);
		nickWBtnLeftCol.setVisible(true);
		nickWBtnLeftCol.setBackground(ANNEColors.COLOR_BLACK);
		nickWBtnLeftCol.setForeground(ANNEColors.COLOR_YELLOW);
		
		
		nicklbl = new JTextField("");
		nicklbl.setVisible(true);

		nicklbl.setMaximumSize(new Dimension(nickMaxW,12));
		// An empty nick shows a placeholder on the same yellow field; a set nick is shown in a
		// larger font.
		if(peer.getNick().length() > 0) {
			nicklbl.setFont(new Font("Arial",Font.BOLD,14));
			nicklbl.setBackground(ANNEColors.COLOR_YELLOW);
			nicklbl.setForeground(ANNEColors.COLOR_MATTE);
			nicklbl.setText(peer.getNick());
			
			nicklbl.setSize(new Dimension(160,30));
			nicklbl.setPreferredSize(new Dimension(160,30));
			nicklbl.setMaximumSize(new Dimension(160,30));
			nicklbl.setHorizontalAlignment(SwingConstants.CENTER);
			nicklbl.setOpaque(true);
			nicklbl.setVisible(true);
		}else {
			nicklbl.setFont(new Font("Arial",Font.BOLD,12));
			nicklbl.setBackground(ANNEColors.COLOR_YELLOW);
			nicklbl.setForeground(ANNEColors.COLOR_MATTE);
			nicklbl.setBorder(BorderFactory.createEmptyBorder());
			nicklbl.setText("(no nick in config)");
			nicklbl.setSize(new Dimension(160,30));
			nicklbl.setPreferredSize(new Dimension(160,30));
			nicklbl.setMaximumSize(new Dimension(160,30));
			nicklbl.setHorizontalAlignment(SwingConstants.CENTER);
			nicklbl.setOpaque(true);
			nicklbl.setVisible(true);
		}
		
		// Pressing Enter in the nick field commits the text. Other keys only edit the field.
		nicklbl.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				Peer peer = Peers.getPeerByPeerUID(UID);
				// Nothing is saved unless the peer still exists and has an annode nid.
				if(peer == null)
					return;
				if(peer.getAnnodeNid()==null)
					return;
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					String test = nicklbl.getText();
					// Focus moves from the field to this panel before the value is compared and
					// stored.
					PeerView.this.requestFocusInWindow();
					CDEBUG.printf2(CDEBUG.YELLOW, "nick changed to", CDEBUG.GREEN, test);
					
					// Text equal to the current nick causes no storage write.
					if(test.equals(peer.getNick())) {	
						return;
					}
					
					PeerImpl peer2 = (PeerImpl)peer;
					peer2.updateNickStorage(test);
					
				}
				
			}
			
		});
		
		// A missing preference and any value other than "yes" both leave the peer marked as not a
		// favorite.
		String heartval = GUI_PREFS.getPref("heart_"+peer.getAnnodeNidString());
		if(heartval == null) {
			bISFAVORITE = false;
		}else {
			if(heartval.equals("yes")) {
				bISFAVORITE = true;
			}
		}
		if(bISFAVORITE == false) {
			heartbtn = new JButton("", 
					IconFontSwing.buildIcon(FontAwesome.HEART, 16, ANNEColors.COLOR_WHITESMOKE));
		}else {
			heartbtn = new JButton("", 
					IconFontSwing.buildIcon(FontAwesome.HEART, 16, ANNEColors.COLOR_RED));
		}
		heartbtn.setFont(new Font("Arial", Font.PLAIN, 10));
		heartbtn.setBackground(ANNEColors.COLOR_BLACK);
		heartbtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
		heartbtn.setText("");
		heartbtn.setSize(new Dimension(30,30));
		heartbtn.setPreferredSize(new Dimension(30,30));
		heartbtn.setMaximumSize(new Dimension(30,30));
		heartbtn.setHorizontalAlignment(SwingConstants.CENTER);
		heartbtn.setOpaque(true);
		heartbtn.setVisible(true);
		
		// Each click flips the flag, swaps the heart color, and saves "yes" or "no" under the same
		// "heart_" key read at construction.
		heartbtn.addActionListener(e -> {
			if(this.bISFAVORITE == true) {
				this.bISFAVORITE = false;
			}else {
				this.bISFAVORITE = true;
			}
			Peer peer2 = Peers.getPeerByPeerUID(UID);
			if(this.bISFAVORITE == true) {
				this.heartbtn.setIcon(IconFontSwing.buildIcon(FontAwesome.HEART, 16, ANNEColors.COLOR_RED));
				this.heartbtn.repaint();
				GUI_PREFS.setPref("heart_"+peer2.getAnnodeNidString(), "yes");
			}else {
				this.heartbtn.setIcon(IconFontSwing.buildIcon(FontAwesome.HEART, 16, ANNEColors.COLOR_WHITESMOKE));
				this.heartbtn.repaint();
				GUI_PREFS.setPref("heart_"+peer2.getAnnodeNidString(), "no");
			}
		});
		
		
	
		clocktime = new JLabel();
		clocktime.setFont(new Font("Arial", Font.PLAIN, 10));
		clocktime.setBackground(ANNEColors.COLOR_BLACK);
		clocktime.setForeground(ANNEColors.COLOR_WHITESMOKE);
		clocktime.setText("");
		clocktime.setSize(new Dimension(50,30));
		clocktime.setPreferredSize(new Dimension(50,30));
		clocktime.setMaximumSize(new Dimension(50,30));
		clocktime.setHorizontalAlignment(SwingConstants.CENTER);
		clocktime.setOpaque(true);
		clocktime.setVisible(true);
		
		
		
		
		nickSYNCTO = new JButton("",
				IconFontSwing.buildIcon(FontAwesome.CHAIN_BROKEN, 16, ANNEColors.COLOR_YELLOW));
		nickSYNCTO.setBackground(ANNEColors.COLOR_RED);
		nickSYNCTO.setForeground(ANNEColors.COLOR_YELLOW);
		nickSYNCTO.setFont(new Font("Arial",Font.BOLD,14));
		nickSYNCTO.setSize(new Dimension(30,30));
		nickSYNCTO.setPreferredSize(new Dimension(30,30));
		nickSYNCTO.setMaximumSize(new Dimension(30,30));
		nickSYNCTO.setVisible(true);
		nickSYNCTO.setToolTipText("SYNC RECOVER to this peer's chain");
		// Sync-recover button. It first clears the captured peer's request cache, then branches on
		// whether a common block height is known.
		nickSYNCTO.addActionListener(e -> {
			peer.clearRequestCache();
			logger.info("sync recover to peer {} clicked",peer.getFrenlyOr());
			int lastCommonBlockHeight = peer.getLastKnownCommonHeight();
			// A common height of 0 means no common block is known yet. The user is offered a fetch
			// instead of a sync, and the handler returns whichever answer is given.
			if(lastCommonBlockHeight == 0) {
				String confirmMsg = "You must have a last common block height to do SYNC RECOVER with a specific node.  Do you want to get that now?";
				int result = JOptionPane.showConfirmDialog(this.annegui,
						confirmMsg, 
						"Confirmation", 
						JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.YES_OPTION) {
						Peer peer2 = Peers.getPeerByPeerUID(UID);
						peer2.unBlacklist(false);
						if(peer2.isConsoleDebug())
							CDEBUG.print3Color(CDEBUG.BLUE, peer.getFrenlyOr(), CDEBUG.YELLOW
								,"[FORCE GET COMMON]", 
									CDEBUG.GREEN, 
								"acquiring common block with "+peer2.getFrenlyOr());
						// Fetching the common block and syncing runs on its own thread. The button
						// is disabled so it cannot be started again until reactivateSR enables it.
						new Thread(() -> 
							BPI.getCommonBlockThenSync(peer2, 100)
						).start();
						this.nickSYNCTO.setEnabled(false);
					}
				return;
			}
			String confirmMsg = "Are you sure you want to sync with this node?";
			int result = JOptionPane.showConfirmDialog(this.parentPtr.getANNEGUI(),
				confirmMsg, 
				"Confirmation", 
				JOptionPane.YES_NO_OPTION);
			// With a known common height, a second confirmation hands the peer to
			// BPI.commonBlockBesGot on the event thread.
			if (result == JOptionPane.YES_OPTION) {
				Peer peer2 = Peers.getPeerByPeerUID(this.UID);
				int audit = peer2.getLastKnownCommonHeight();
				System.out.println("sb 0 "+audit);
				this.BPI.commonBlockBesGot(peer2);
			}
			
		});
		
		
		
		nickWBtnLeftCol.add(nickSYNCTO);
		nickWBtnLeftCol.add(nicklbl);
		
		nickWBtnLeftCol.add(heartbtn);
		JButton bootstrap_toggle = new JButton("ß");
		
		swingutils.setAllSizes(bootstrap_toggle, new Dimension(30,30));
		bootstrap_toggle.setFont(new Font("Arial",Font.BOLD, 12));
		if(peer.isBootstrap()) {
			bootstrap_toggle.setBackground(ANNEColors.COLOR_BLACK);
			bootstrap_toggle.setForeground(ANNEColors.COLOR_GREEN);
			bootstrap_toggle.setToolTipText("in your booststrap startup.  Click to remove.");
		}else {
			bootstrap_toggle.setBackground(ANNEColors.COLOR_BLACK);
			bootstrap_toggle.setForeground(ANNEColors.COLOR_YELLOW);
			bootstrap_toggle.setToolTipText("not in your bootstrap startup list. Click to add.");
		}
		// Adds the peer's nid to the bootstrap list in the config file, or removes it from that
		// list. The file is password protected, so the edit happens only inside the callback that
		// receives the entered password.
		bootstrap_toggle.addActionListener(e -> {
			final Consumer<String> callback = (pw) -> {
		        // A null password means the input dialog was cancelled.
		        if (pw != null) {
		            File file = new File("./conf", ANNE.CONF_USED);
					// The edit is attempted only when the config file named by ANNE.CONF_USED
					// exists under ./conf; otherwise the click does nothing.
					if(file.exists()) {
						Peer peer2b = Peers.getPeerByPeerUID(UID);
						TextFileHandler_headless tfvh = new TextFileHandler_headless("./conf", ANNE.CONF_USED);
						try {
							String nick2 = peer2b.getNick();
							// An empty or null nick is stored as "none set" next to the nid.
							if(nick2 == null || nick2.length() == 0) {
								nick2 = "none set";
							}
							tfvh.decodeAndLoadFile(pw);
							// The direction follows the peer's isBootstrap flag at the moment the
							// password is entered: present is removed, absent is added under
							// P2P.BootstrapNidPeers.
							if(peer2b.isBootstrap()) {
								
								String failMsg = tfvh.removeValue(peer2b.getAnnodeNidString(), "P2P.BootstrapNidPeers");
								// A null failMsg means the edit was saved. Only then is the button
								// recolored and a success message shown; a non-null message leaves
								// everything unchanged.
								if(failMsg == null) {
									bootstrap_toggle.setForeground(ANNEColors.COLOR_YELLOW);
									bootstrap_toggle.repaint();
									JAVAGUIUTILS.info(this.parentPtr.getANNEGUI(), 
										"SUCCESS!", 
										"Your config has been successfully edited and resaved.");
								} 
								
							}else {
								String failMsg = tfvh.addValue(peer2b.getAnnodeNidString(), "P2P.BootstrapNidPeers", nick2);
								if(failMsg == null) {
									bootstrap_toggle.setForeground(ANNEColors.COLOR_GREEN);
									bootstrap_toggle.repaint();
									JAVAGUIUTILS.info(this.parentPtr.getANNEGUI(), 
										"SUCCESS!", 
										"Your config has been successfully edited and resaved.");
								}
							}
						} catch (NoSuchAlgorithmException | InvalidKeySpecException e1) {
							JAVAGUIUTILS.info(this.parentPtr.getANNEGUI(),
								"FAILED",
								"Your config could not be decoded, nothing was changed.");
						}
					}
		        }else {
		            System.out.println("cancelled");
		        }
		    };
	        JAVAGUIUTILS.confirmWithInput(this.parentPtr.getANNEGUI(), 
	        		"Boostrap file change confirm",
	        		"Please enter config pw",
	        		callback, 
	        		320, 
	        		210);
		});

		nickWBtnLeftCol.add(bootstrap_toggle);
		nickWBtnLeftCol.add(clocktime);
		nickrow.add(nickWBtnLeftCol);
		
		JButton toggle_rebroadcast = new JButton("®");
		swingutils.setAllSizes(toggle_rebroadcast, new Dimension(30,30));
		toggle_rebroadcast.setFont(new Font("Arial",Font.BOLD, 14));
		if(peer.isRebroadcastTarget()) {
			toggle_rebroadcast.setBackground(ANNEColors.COLOR_BLACK);
			toggle_rebroadcast.setForeground(ANNEColors.COLOR_GREEN);
			toggle_rebroadcast.setToolTipText("in your rebroadcast list.  Click to remove.");
		}else {
			toggle_rebroadcast.setBackground(ANNEColors.COLOR_BLACK);
			toggle_rebroadcast.setForeground(ANNEColors.COLOR_YELLOW);
			toggle_rebroadcast.setToolTipText("not in your rebroadcast list.  Click to add.");
		}
		// Same password-guarded edit as the bootstrap toggle, but against
		// P2P.reBroadcastToNidPeers and decided by isRebroadcastTarget.
		toggle_rebroadcast.addActionListener(e -> {
			final Consumer<String> callback = (pw) -> {
		        if (pw != null) {
		            File file = new File("./conf", ANNE.CONF_USED);
					if(file.exists()) {
						Peer peer2b = Peers.getPeerByPeerUID(UID);
						TextFileHandler_headless tfvh = new TextFileHandler_headless("./conf", ANNE.CONF_USED);
						try {
							String nick2 = peer2b.getNick();
							if(nick2 == null || nick2.length() == 0) {
								nick2 = "none set";
							}
							tfvh.decodeAndLoadFile(pw);
							if(peer2b.isRebroadcastTarget()) {
								
								String failMsg = tfvh.removeValue(peer2b.getAnnodeNidString(), "P2P.reBroadcastToNidPeers");
								if(failMsg == null) {
									toggle_rebroadcast.setForeground(ANNEColors.COLOR_YELLOW);
									toggle_rebroadcast.repaint();
									JAVAGUIUTILS.info(this.parentPtr.getANNEGUI(), 
										"SUCCESS!", 
										"Your config has been successfully edited and resaved.");
								} 
								
							}else {
								String failMsg = tfvh.addValue(peer2b.getAnnodeNidString(), "P2P.reBroadcastToNidPeers", nick2);
								if(failMsg == null) {
									toggle_rebroadcast.setForeground(ANNEColors.COLOR_GREEN);
									toggle_rebroadcast.repaint();
									JAVAGUIUTILS.info(this.parentPtr.getANNEGUI(), 
										"SUCCESS!", 
										"Your config has been successfully edited and resaved.");
								}
							}
						} catch (NoSuchAlgorithmException | InvalidKeySpecException e1) {
							JAVAGUIUTILS.info(this.parentPtr.getANNEGUI(),
								"FAILED",
								"Your config could not be decoded, nothing was changed.");
						}
					}
		        }
		    };
	        JAVAGUIUTILS.confirmWithInput(this.parentPtr.getANNEGUI(), 
	        		"Rebroadcast file change confirm",
	        		"Please enter config pw",
	        		callback, 
	        		320, 
	        		210);
	        	
			
			
		});
		
		nickrow.add(toggle_rebroadcast);
		JButton force_update = new JButton("force");
		force_update.setIcon(IconFontSwing.buildIcon(FontAwesome.REFRESH, 20, ANNEColors.COLOR_YELLOW));
		force_update.setBackground(ANNEColors.COLOR_MATTE);
		force_update.setForeground(ANNEColors.COLOR_YELLOW);
		force_update.setFont(new Font("Arial",Font.BOLD,12));
		swingutils.setAllSizes(force_update, new Dimension(110,30));
		force_update.setHorizontalAlignment(SwingConstants.CENTER);
		force_update.setOpaque(true);
		// Resets the captured peer before re-querying it: it clears cached requests, unblacklists
		// it, wakes it if sleeping, resets cool-off, empties clock audit results when present, and
		// clears its state. Only after that does it start a fresh info exchange asking the peer to
		// reply back.
		force_update.addActionListener((e) -> {
			
			peer.clearRequestCache();
			peer.unBlacklist(true);
			logger.info("force update clicked for peer {}",peer.getFrenlyOr());
			if(peer.isSleeping()) {
				peer.setSleeping(false, "force refresh");
			}
			peer.resetCoolOff("manual gui");
			// clock_audit_results may not exist yet for this peer, so it is cleared only when
			// present.
			if(((PeerImpl)peer).clock_audit_results!=null) {
				((PeerImpl)peer).clock_audit_results.clear();
			}
			((PeerImpl)peer).forceClearPeer();
			forceUpdateExchangeInfo(true);
			
		});
		
		
		
		nickrow.add(force_update);
		// GridLayout ignores the BorderLayout constraint, so only the order of these add calls
		// decides where each row appears.
		this.add(nickrow, BorderLayout.CENTER);
		
		this.add(debug3col);
		
		this.add(remoteAdminPanel);
		this.add(blacklistrow, BorderLayout.CENTER);
		
		// The nid row starts as "unk" until peerNidDisplayGUI on the next line pushes the proven
		// state through refreshPeerNidProven, which also renames the row.
		this.annode_nid = new PeerDataRow("claimed annode nid");
		this.add(annode_nid);
		this.annode_nid.updateData("unk", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
	
		((PeerImpl)peer).peerNidDisplayGUI(this);
		quality = new PeerDataBarRow("OUTS quality");
		this.add(quality);
		
		consecGB = new PeerDataRow("b / 20 / conseq b");
		this.add(consecGB);
		
		this.annode_mode = new PeerDataRow("annode_mode");
		this.add(annode_mode);
		int anmode = peer.getAnnodeMode();
		// Seeds the mode row with the peer's current mode code.
		refreshAnnodeMode(anmode);
		
		this.inbound_state = new PeerDataRow("inbound_state");
		this.add(inbound_state);
		// The "init" argument becomes the row's tooltip until a later refresh supplies its own
		// source string.
		refreshIn(peer.getInState(), "init");
		
		this.outbound_state = new PeerDataRow("outbound_state");
		this.add(outbound_state);
		refreshOut(peer.getOutState(), "init");
	
		
		this.blockchainHeight = new PeerDataRow("blockchainHeight");
		this.add(blockchainHeight);
		
		blockchainHeight.data.setFont(new Font("Arial",Font.BOLD,14));
		blockchainHeight.data.repaint();
		
		// If no processor is available even from ANNE, construction stops here. The common block,
		// future top, seconds, version and blacklist rows and the tag list are then never created.
		if(this.BPI == null) {
			this.BPI = ANNE.getBlockchainProcessor();
		}
		if(this.BPI == null) {
			return;
		}
		int h = this.BPI.getLastHeight();
		
		int lkh = peer.getLastKnownHeight();
		// The first paint passes false for common, giving an orange height. updateLastKnownCommons
		// just below repaints it with the real same-chain result.
		this.refreshLastKnownHeight(lkh,
				h, false);
		
		this.commonBlockId = new PeerDataRow("commonBlockId");
		this.add(commonBlockId);
		this.commonBlockId.data.setFont(new Font("Arial",Font.BOLD,12));
		
		this.commonBlockHeight = new PeerDataRow("commonBlockHeight");
		this.add(commonBlockHeight);
		
		this.futureTop = new PeerDataRow("futureTop");
		this.add(futureTop);
		
		
		Long aid = peer.getLastKnownCommonID();
		int ach = peer.getLastKnownCommonHeight();
		int ah = peer.getLastKnownHeight();
		
		// Seeds the common id, common height and height rows from the peer's stored values.
		this.updateLastKnownCommons(h, 
				aid,
				ach, 
				ah,
				"init peer view");
	
		this.secs_since_lastblock = new PeerDataRow("secs_since_lastblock");
		this.add(secs_since_lastblock);
		int sslb = peer.getSetSecsSinceLastBlock();
		updateSecsSinceLastBlock(sslb);
			
		this.version = new PeerDataRow("version");
		this.add(version);
		// The version row stays empty when the peer reports no version.
		if(peer!=null)
			if(peer.getVersion()!=null)
				updateVersion(peer.getVersion().toString());
		
		this.blacklisted = new PeerDataRow("blacklisted/cool");
		this.add(blacklisted);
		// The blacklist row starts as neither blacklisted nor cooled. Real values arrive through
		// later udpateBlacklistedCool calls.
		udpateBlacklistedCool(false, "", false, 0, "");
		
		
		
		taglist = new TagList();
		swingutils.setAllSizes(taglist, new Dimension(400,12));
		this.add(taglist);
		
		// Every view gets the tor tag. The share nid tag is added only when the peer's shareNid()
		// is true.
		taglist.addTag("tor", ANNEColors.COLOR_PURPLE, ANNEColors.COLOR_WHITESMOKE);
		if(((PeerImpl)peer).shareNid()) {
			taglist.addTag("share nid", ANNEColors.COLOR_BLUE, ANNEColors.COLOR_WHITESMOKE);
		}
		

	}
	
	public void addAntorTag() {
		taglist.addTag("antor", ANNEColors.COLOR_YELLOW, ANNEColors.COLOR_BLACK);
	}
	/**
	 * Alternate data values are shown as a tag prefixed "ad:", for example "ad:x" for the argument
	 * "x".
	 */
	public void addAltDataTag(String ad) {
		taglist.addTag("ad:"+ad, ANNEColors.COLOR_LIGHT_PINK, ANNEColors.COLOR_BLACK);
	}
	/**
	 * Forwards a remote approval reply to the open audit window. Any response other than
	 * "approved" counts as declined.
	 */
	public void auditReqApproval(String response, Integer neuron_audit_id)
	{
		Peer peer2 = Peers.getPeerByPeerUID(UID);
		// With no audit window open, for example after it was closed, the reply is only logged to
		// the peer's stream.
		if(this.fna == null) {
			peer2.printStreamSysMsgWARN(
				CDEBUG.RED,
				"auditReqApproval", "no fna", "did u close the window?");
			return;
		}
		// Replies that arrive while the window is not waiting for approval are ignored without a
		// message.
		if (this.fna.bPENDING_APPROVAL) {
			if(response.equals("approved")) {
				peer2.printStreamSysMsg
					(CDEBUG.GREEN,"auditReqApproval", "approved, resume",neuron_audit_id+"");
				this.fna.resumeApprovedAudit(neuron_audit_id);
			}else {
				peer2.printStreamSysMsgWARN(CDEBUG.RED,"auditReqApproval", "declined",neuron_audit_id+"");
				this.fna.declinedAudit();
			}
			
		}
	}
	/**
	 * Opens the full audit window for this peer unless one is already marked as running.
	 */
	public void doFullAudit()
	{
		Peer peer2 = Peers.getPeerByPeerUID(UID);

		if (bDOINGFULLAUDIT)
		{
			peer2.printStreamSysMsgWARN
				(CDEBUG.RED,"doFullAudit", "", "only one audit at a time!");
			return;
		}
		
		bDOINGFULLAUDIT = true;
		
		int width = this.parentPtr.getANNEGUI().getWidth();
		int height = this.parentPtr.getANNEGUI().getHeight();
		
		// The window is sized to the main GUI. It receives the peer's common block id and height
		// and its display name as they are at this moment.
		fna = new FullNidAuditJF(this.parentPtr.getANNEGUI(), 
				UID, 
				peer2.getLastKnownCommonID(),
				peer2.getLastKnownCommonHeight(), 
				peer2.getFrenlyOr(), width, height);


        fna.setLayout(null); // Use null layout for absolute positioning
        
        fna.setLocation(0, 0);
        fna.setVisible(true);
        fna.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Closing the window disposes it, drops the fna reference, and clears the running flag so
        // a new audit can start. It then tells the peer, if it still exists, that the audit window
        // closed.
        fna.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
			    fna.setVisible(true);
                fna.dispose();
                fna = null;
                System.out.println("super audit closed");
                updateFullAuditOver();
        		Peer peer = Peers.getPeerByPeerUID(getUID());
        		if(peer!=null) {
        			((PeerImpl)peer).fullAuditGUIWindowClosed();
        		}
            	
            }
        });

		
	}
	
	public void updateFullAuditOver()
	{
		this.bDOINGFULLAUDIT = false;
	}
	
	/**
	 * Adds a tag at runtime. It does nothing when construction stopped before the tag list was
	 * built.
	 */
	public void updateTags(String tag, Color bg, Color fg)
	{
		if(taglist == null)
			return;
		taglist.addTag(tag, bg, fg);
		this.repaint();
	}
	

	/**
	 * Disables or enables the sync-recover button. The sync-recover handler disables it itself
	 * after starting a common block fetch.
	 */
	public void deactivateSR() {
		if(this.nickSYNCTO!=null)
			this.nickSYNCTO.setEnabled(false);
	}
	public void reactivateSR() {
		if(this.nickSYNCTO!=null)
			this.nickSYNCTO.setEnabled(true);
	}
	/**
	 * Sets the debug icon green or yellow to match isNowOn and updates this peer's entry in the
	 * peer console. Turning debug on also opens the console, and the console call is skipped when
	 * no console exists.
	 */
	public void handlePeerBtnColor(Peer peer, Boolean isNowOn) {
		
		if(isNowOn) {
			this.debugbtn.setIcon(
				IconFontSwing.buildIcon(FontAwesome.BUG, 20, ANNEColors.COLOR_GREEN));
			this.debugbtn.repaint();
			this.parentPtr.getANNEGUI().openDebugConsole();
			
			if(this.parentPtr.getANNEGUI().getPeerConsole()!=null) {
				this.parentPtr.getANNEGUI().getPeerConsole().toggleUserProp(peer.getUID(),true);
				
			}
		}else {
			this.debugbtn.setIcon(
				IconFontSwing.buildIcon(FontAwesome.BUG, 20, ANNEColors.COLOR_YELLOW));
			this.debugbtn.repaint();
			if(this.parentPtr.getANNEGUI().getPeerConsole()!=null) {
				this.parentPtr.getANNEGUI().getPeerConsole().toggleUserProp(peer.getUID(),false);
			}
		}
	}
	
	/**
	 * Paints the nick field green or yellow and puts the caller's reason in its tooltip. It is
	 * skipped when the field was never created.
	 */
	public void udateGreenGreen(Boolean isGreen, String reason) {
		if(this.nicklbl == null)
			return;
		if(isGreen) {
			this.nicklbl.setBackground(ANNEColors.COLOR_GREEN);
		}else {
			this.nicklbl.setBackground(ANNEColors.COLOR_YELLOW);
		}
		this.nicklbl.setToolTipText(reason);
	}
	
	/**
	 * Delegates to the main GUI singleton for this UID and does nothing when no GUI instance
	 * exists.
	 */
	public void launchOnionAnalysis() {
		if(ANNEGUI.getInstance()==null)
			return;
		ANNEGUI.getInstance().launchOnionAnalysisFor(this.UID);
		
	}
	
	/**
	 * Does the same as handlePeerBtnColor but resolves the peer itself. If the peer is gone, it
	 * asks the parent to remove this view instead.
	 */
	public void toggleDebugButtonOnly(Boolean isNowOn) {
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer== null) {
			parentPtr.removePeerByUID(this.UID);
			return;
		}
		if(isNowOn) {
			this.debugbtn.setIcon(
				IconFontSwing.buildIcon(FontAwesome.BUG, 20, ANNEColors.COLOR_GREEN));
			this.debugbtn.repaint();
			this.parentPtr.getANNEGUI().openDebugConsole();
			this.parentPtr.getANNEGUI().getPeerConsole().toggleUserProp(peer.getUID(),true);
		}else {
			this.debugbtn.setIcon(
				IconFontSwing.buildIcon(FontAwesome.BUG, 20, ANNEColors.COLOR_YELLOW));
			this.debugbtn.repaint();
			this.parentPtr.getANNEGUI().getPeerConsole().toggleUserProp(peer.getUID(),false);
			
		}
		
	}
	
	/**
	 * Fills the second column of each row from a PeerEQ snapshot, comparing the snapshot's values
	 * with what this node holds for the peer. All listed rows must exist, so a view that stopped
	 * early in construction is left alone.
	 */
	public void refreshEq(PeerEQ peerEQ) {
		if(peerEQ == null)
			return;
		if(annode_nid == null)
			return;
		if(annode_mode == null)
			return;
		if(inbound_state == null)
			return;
		if(outbound_state == null)
			return;
		if(commonBlockId == null)
			return;
		if(commonBlockHeight == null)
			return;
		
		// A missing nid and a nid of 0 both display as "nope".
		if(peerEQ.peer_has_annode_nid==null || peerEQ.peer_has_annode_nid.longValue()==0) {
			this.annode_nid.updateEq("nope", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW);
			}else {
			this.annode_nid.updateEq("has it", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_GREEN);
		}
		// Mode codes map to short labels: 0 not set, 55 S, 9 SR, 1 L. Any other code leaves the
		// previous value in place.
		int xANNODE_MODE = (peerEQ.annode_mode);
		if(xANNODE_MODE == BlockchainProcessorImpl.MODE_NOT_SET) {
			annode_mode.updateEq("not set", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW);
		}else 
		if(xANNODE_MODE == BlockchainProcessorImpl.MODE_SYNC) {
			annode_mode.updateEq("S",ANNEColors.COLOR_MATTE, ANNEColors.COLOR_YELLOW);
		}else
		if(xANNODE_MODE == BlockchainProcessorImpl.MODE_SYNC_RECOVERY) {
			annode_mode.updateEq("SR",ANNEColors.COLOR_MATTE, ANNEColors.COLOR_YELLOW);
		}else
		if(xANNODE_MODE == BlockchainProcessorImpl.MODE_LIVE) {
			annode_mode.updateEq("L", ANNEColors.COLOR_MATTE, ANNEColors.COLOR_GREEN);
		}
			
		Peer.State inS = (peerEQ.peer_in_state);
		if(inS == null) {
			inbound_state.updateEq("unk", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}else if(inS == Peer.State.DISCONNECTED) {
			inbound_state.updateEq("DISCONNECTED", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}else if(inS == Peer.State.NON_CONNECTED) {
			inbound_state.updateEq("NON_CONNECTED", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW);
		}else if(inS == Peer.State.CONNECTED) {
			inbound_state.updateEq("CONNECTED",ANNEColors.COLOR_BLACK, ANNEColors.COLOR_GREEN);
		}else {
			inbound_state.updateEq("unk", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}
			
		
		Peer.State outS = (peerEQ.peer_in_state);
		if(outS == null) {
			outbound_state.updateEq("unk", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}else if(outS == Peer.State.DISCONNECTED) {
			outbound_state.updateEq("DISCONNECTED", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}else if(outS == Peer.State.NON_CONNECTED) {
			outbound_state.updateEq("NON_CONNECTED", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW);
		}else if(outS == Peer.State.CONNECTED) {
			outbound_state.updateEq("CONNECTED",ANNEColors.COLOR_BLACK, ANNEColors.COLOR_GREEN);
		}else {
			outbound_state.updateEq("unk", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}
			
		
		// Height turns green only when the snapshot height equals the peer's last known height
		// here, for example 500 against 500. If the peer is no longer registered, the height row
		// is not touched.
		Peer peer = Peers.getPeerByPeerUID(peerEQ.UID);
		int h = 0;
		if(peer != null) {
			h = peer.getLastKnownHeight();
			
			if(peerEQ.peer_blockheight == h) { 
				blockchainHeight.updateEq(peerEQ.peer_blockheight+"", ANNEColors.COLOR_MATTE, ANNEColors.COLOR_GREEN);
			}else {
				blockchainHeight.updateEq(peerEQ.peer_blockheight+"", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
			}
		}
		
		String cbid = peerEQ.peer_lastCommonBlockId;
		
		int cbh = peerEQ.peer_lastCommonBlockHeight;
		
			// The peer's stored common id is turned into an unsigned decimal string and compared
			// with the snapshot text. When this node has no common id for the peer, both common
			// rows keep their previous values.
			if(cbid == null) {
				commonBlockId.updateEq("unk",ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
				commonBlockHeight.updateEq(cbh+"",ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
			}else {
				if(peer!=null) {	
					Long cbid2 = peer.getLastKnownCommonID();
					if(cbid2 != null) {
						String cbid2s = Conversions.getUnsignedString(cbid2);
						if(cbid2s.equals(cbid)) { 
							commonBlockId.updateEq(cbid,ANNEColors.COLOR_MATTE, ANNEColors.COLOR_GREEN);
							commonBlockHeight.updateEq(cbh+"",ANNEColors.COLOR_MATTE, ANNEColors.COLOR_GREEN);
						}else {
							commonBlockId.updateEq(cbid,ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
							commonBlockHeight.updateEq( cbh+"",ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
						}
					}
				}
			}
			
			String bl = "";
			String coolOff = "";
			Color colText = ANNEColors.COLOR_WHITESMOKE;
			Color colBack = ANNEColors.COLOR_LIGHT_GRAY;
			String cooltt = "";
			// A positive bl_secs_left counts as blacklisted, and a non-empty cool_reason counts as
			// cooled. For example, 30 seconds left with an empty reason and 2 cools gives "bl: yes
			// cool(2): no" on black.
			if(peerEQ.bl_secs_left>0) { //blacklisted
				bl = "bl: yes";
				colBack = ANNEColors.COLOR_BLACK;
				colText = ANNEColors.COLOR_WHITESMOKE;
				if(peerEQ.cool_reason.length()>0){
					coolOff = "  cool("+peerEQ.cools+"): yes";
					cooltt = " cool reason: "+peerEQ.cool_reason;
				}else {
					coolOff = "  cool("+peerEQ.cools+"): no";
					cooltt = "";
				}
				blacklisted.setToolTipText("bl reason:"+peerEQ.bl_reason+cooltt);
			}else {
				bl = "bl: no";
				if(peerEQ.cool_reason.length()>0){
					coolOff = "  cool("+peerEQ.cools+"): yes";
					colBack = ANNEColors.COLOR_TEIL;
					colText = ANNEColors.COLOR_MATTE;
					blacklisted.setToolTipText("cool reason: "+peerEQ.cool_reason);
				}else {
					coolOff = "  cool("+peerEQ.cools+"): no";
					colBack = ANNEColors.COLOR_GRAY;
					colText = ANNEColors.COLOR_BLACK;
					cooltt = "";
				}
			}
			blacklisted.updateEq(bl+coolOff, colText, colBack);
	}
	
	
	/**
	 * Replaces the nick field text, for example after a stored nick changes elsewhere.
	 */
	public void updateNickGUI(String nick) {
		nicklbl.setText(nick);
		nicklbl.repaint();
	}
	
	
	/**
	 * Colors the nid row by how far the peer's nid claim got: no nid, nid without a public key,
	 * proven, pending proof, or only claimed. The value is always shown as an unsigned decimal.
	 */
	public void refreshPeerNidProven(
			Long actual_annode_nid, 
			Boolean bPROVEN,
			Boolean bPENDINGPROVE,
			Boolean bHASPUBKEY,
			Boolean bHASCLAIMEDKEY) {
		
		// Renames the row from its construction-time title once real proof data arrives.
		annode_nid.nameLabel.setText("annode nid");
		if(actual_annode_nid == null){
			annode_nid.updateData("unk", 
					ANNEColors.COLOR_RED, 
					ANNEColors.COLOR_WHITESMOKE );
			annode_nid.setToolTipText("no nid in config");
		}else {
			// Without a public key, orange means a claimed key is on file and red means there is
			// none.
			if(bHASPUBKEY == false) {
				if(bHASCLAIMEDKEY) {
					annode_nid.updateData(
						Conversions.getUnsignedString(actual_annode_nid), 
						ANNEColors.COLOR_ORANGE, ANNEColors.COLOR_WHITESMOKE );
					annode_nid.setToolTipText("no pubkey (not yet onboarded, but we have claimed key)");
				}else {
					annode_nid.updateData(
						Conversions.getUnsignedString(actual_annode_nid), 
						ANNEColors.COLOR_RED, ANNEColors.COLOR_WHITESMOKE );
					annode_nid.setToolTipText("no pubkey (not yet onboarded, BEWARE!)");
				}
			}else {
				// With a public key, proven wins. Otherwise a pending proof shows teal and a bare
				// claim shows yellow.
				if(bPROVEN && 
						actual_annode_nid != null) {
					annode_nid.updateData(
						Conversions.getUnsignedString(actual_annode_nid), 
						ANNEColors.COLOR_GREEN, ANNEColors.COLOR_BLACK );
					annode_nid.setToolTipText("proven");
				}else {
					if(actual_annode_nid==null) {
						annode_nid.updateData("unk", 
								ANNEColors.COLOR_WHITESMOKE, 
								ANNEColors.COLOR_RED );
						annode_nid.setToolTipText("cannot prove nid without a nid");
					}else {
						if(bPENDINGPROVE) {
							annode_nid.updateData(
								Conversions.getUnsignedString(actual_annode_nid), 
								ANNEColors.COLOR_TEIL, ANNEColors.COLOR_BLACK );
							annode_nid.setToolTipText("pending nid claim");
						}else {
							annode_nid.updateData(
								Conversions.getUnsignedString(actual_annode_nid), 
								ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW );
							annode_nid.setToolTipText("claimed nid");
						}
					}
				}
			}
			
		}
		annode_nid.repaint();
		return;
	}
	/**
	 * Shows bad / total counts and the consecutive bad run, colored by the bad percentage.
	 * @param bad
	 * @param total
	 * @param row
	 */
	// Black on Green  → All green: everything's fine.
	// Black on Yellow → Some issue but not critical: light alert, low stakes.
	// Black on Orange → Warning, attention needed: more urgent but controlled.
	// White on Red    → Major issue, risk of failure/danger.
	public void refreshConsecGB(int bad, int total, int row)
	{
		// The method can be called from any thread. Off the event thread it re-queues itself with
		// the same values and returns, so the Swing row is only touched on the event thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			int b = bad;
			int t = total;
			int r = row;
			SwingUtilities.invokeLater(() -> 
				this.refreshConsecGB(b,t,r)
			);
			return;
		}
		// A total of 0 shows "--/--" in grey and also avoids dividing by zero below.
		if (total == 0) {
			this.consecGB.updateData("--/--",ANNEColors.COLOR_GRAY, ANNEColors.COLOR_LIGHT_GRAY );
			return;
		}else {
			String label = bad + "/" + total;
			// The run count is appended only for runs of two or more. For example, bad 3, total
			// 20, row 3 gives "3/20  (conseq b3x)".
			if (row >= 2) {
				label += "  (conseq b" + row + "x)";
			}
			
			// Integer percent, rounded down. For example, 1 of 11 is 9 (green), 3 of 20 is 15
			// (yellow), 7 of 20 is 35 (orange) and 13 of 20 is 65 (red).
			int pct = (bad * 100) / total;
	
			Color fg;
			Color bg;
	
			// Color logic based on percentage
			if (bad == 0 || pct <=10) {
				//0-10% band, no issues
				fg = ANNEColors.COLOR_BLACK;
				bg = ANNEColors.COLOR_GREEN;
			} else if (pct <= 30) {
				fg = ANNEColors.COLOR_BLACK;
				bg = ANNEColors.COLOR_YELLOW;
			} else if (pct <= 60) {
				fg = ANNEColors.COLOR_BLACK;
				bg = ANNEColors.COLOR_ORANGE;
			} else {
				fg = ANNEColors.COLOR_WHITESMOKE;
				bg = ANNEColors.COLOR_RED;
			}
	
			consecGB.updateData(label, fg, bg); 
			return;
		}
	}

	/**
	 * Uses the same codes as refreshEq but with long labels. Codes other than 0, 55, 9 and 1 leave
	 * the row as it was.
	 */
	public void refreshAnnodeMode(int ANNODE_MODE) {
		
			if(ANNODE_MODE == BlockchainProcessorImpl.MODE_NOT_SET) {
				annode_mode.updateData("NOT SET", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
			}else 
			if(ANNODE_MODE == BlockchainProcessorImpl.MODE_SYNC) {
				annode_mode.updateData("SYNC", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW);
			}else
			if(ANNODE_MODE == BlockchainProcessorImpl.MODE_SYNC_RECOVERY) {
				annode_mode.updateData("SYNC-RECOVERY", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_ORANGE);
			}else if (ANNODE_MODE == BlockchainProcessorImpl.MODE_LIVE) {
				annode_mode.updateData("LIVE", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_GREEN);
			}
	}
	
	/**
	 * Shows the inbound state and puts the caller's source string in the tooltip. A null state or
	 * a missing row changes nothing.
	 */
	public void refreshIn(Peer.State state, String fromWhat)
	{
		if(inbound_state==null)
			return;
		if(state==null)
			return;
		
		if(state == Peer.State.DISCONNECTED) {
			inbound_state.updateData("DISCONNECTED", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}else if(state == Peer.State.NON_CONNECTED) {
			inbound_state.updateData("NOT_CONNECTED", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW);
		}else if(state == Peer.State.CONNECTED) {
			inbound_state.updateData("CONNECTED", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_GREEN);
		}else {
			inbound_state.updateData("unk", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
		}
		inbound_state.setToolTipText(fromWhat);
		// The parent recounts its summary after every state change shown here.
		this.parentPtr.refreshXofY();
	}
	/**
	 * Outbound counterpart of refreshIn. A null state matches none of the comparisons and shows
	 * "ukn" in red.
	 */
	public void refreshOut(Peer.State state, String fromWhat)
	{
		if(state == Peer.State.DISCONNECTED) {
			outbound_state.updateData("DISCONNECTED", ANNEColors.COLOR_WHITESMOKE,  ANNEColors.COLOR_RED);
		}else if(state == Peer.State.NON_CONNECTED) {
			outbound_state.updateData(	"NOT_CONNETED",ANNEColors.COLOR_BLACK,  ANNEColors.COLOR_YELLOW);
		}else if(state == Peer.State.CONNECTED) {
			outbound_state.updateData( "CONNECTED",ANNEColors.COLOR_BLACK,  ANNEColors.COLOR_GREEN);
		}else {
			outbound_state.updateData( "ukn",ANNEColors.COLOR_WHITESMOKE,  ANNEColors.COLOR_RED);
		}
		outbound_state.setToolTipText(fromWhat);
		this.parentPtr.refreshXofY();
	}
	
	/**
	 * Last height passed to refreshLastKnownHeight, kept for other code to read.
	 */
	public int lkh = 0;
	/**
	 * With common false, the height is always orange. With common true, it is green when equal to
	 * our height h, yellow when one block away either way, and red otherwise; for example, lkh 100
	 * and h 101 gives yellow.
	 */
	public void refreshLastKnownHeight(int lkh, int h, Boolean common)
	{
		this.lkh = lkh;
		
		if(common) {
			if(lkh == h) {
				blockchainHeight.updateData(lkh+"", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_GREEN);
			}else if(Math.abs(lkh-h)==1) {
				blockchainHeight.updateData(lkh+"", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW);
			}else {
				blockchainHeight.updateData(lkh+"", ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED);
			}
		}else {
			blockchainHeight.updateData(lkh+"", ANNEColors.COLOR_BLACK, ANNEColors.COLOR_ORANGE);
		}
		this.blockchainHeight.repaint();
		this.parentPtr.refreshXofY();
	}
	/**
	 * Reads the peer's future top id and height and passes them to updateFutureTop.
	 */
	public void refreshFutureTop() {
		PeerImpl peer = (PeerImpl)Peers.getPeerByPeerUID(UID);
		
		Long ftn = peer.getFutureTop();
		int fth = peer.getFutureHeight();
		
		this.updateFutureTop(ftn,fth);
	}
	/**
	 * A null future top shows "na". Otherwise the id is blue only when the live block candidates
	 * match both the id and the height; an id match with a different height, or no id match, shows
	 * red.
	 */
	public void updateFutureTop(Long future_top_nid, int future_height) {
		if(future_top_nid==null) {
			wipeFutureTop();
			return;
		}
		LiveBlockCandidates LBC = ANNE.getBlockchainProcessor().getLBC(); 
		if(LBC.equals(null))
			return;
		if(LBC != null && LBC.futureTopMatch(future_top_nid)) {
			if(LBC.futureHeightMatch(future_height)) {
				this.futureTop.updateData(Conversions.getUnsignedString(future_top_nid), 
						ANNEColors.COLOR_WHITESMOKE,ANNEColors.COLOR_BLUE);
			}else {
				this.futureTop.updateData(Conversions.getUnsignedString(future_top_nid), 
					ANNEColors.COLOR_WHITESMOKE,ANNEColors.COLOR_RED);
			}
		}else {
			if(LBC != null) {
				futureTop.updateData(Conversions.getUnsignedString(future_top_nid),
					ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED );
			}
			
		}
		this.futureTop.repaint();
	}
	/**
	 * Resets the future top row to "na". Called when there is no future top or when it equals the
	 * common block.
	 */
	public void wipeFutureTop() {
		if(this.futureTop!=null)
			futureTop.updateData("na", ANNEColors.COLOR_BLACK,ANNEColors.COLOR_YELLOW);
	}
	/**
	 * Repaints the height, common block id and common block height rows. Colors depend on whether
	 * Peers.sameChain says the peer shares our chain and on how its common height compares with
	 * our_height.
	 */
	public void updateLastKnownCommons(int our_height, Long last_known_common_block_id,
			int last_known_common_height, 
			int last_known_h, String debugFrom) {

		Boolean common = Peers.sameChain(Peers.getPeerByPeerUID(UID));
		PeerImpl peer = (PeerImpl) Peers.getPeerByPeerUID(UID);
		// A peer that disappeared removes this view from the parent instead of updating it.
		if(peer == null) {
			this.parentPtr.removeChild(this);
			return;
		}
		String cbid_display = "";
		if(last_known_common_block_id != null) {
			// When the common block is the same block the peer announced as its future top, that
			// future top is no longer ahead, so its row is wiped.
			if(last_known_common_block_id.equals(peer.getFutureTop())) {
				this.wipeFutureTop();
			}
		}
		
		// The height row shows the larger of the common height and the peer's last known height.
		// For example, common 98 and known 100 displays 100.
		int ah = Math.max(last_known_common_height, last_known_h);
		refreshLastKnownHeight(ah, //
			our_height, common);
		
		
		// This local processor shadows the field. It is used only for the genesis check, while the
		// cache comparisons below go through this.BPI explicitly.
		BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor(); 
		
		// The id shows as "unk" when missing, "genesis" for the genesis block, and otherwise as an
		// unsigned decimal.
		if(last_known_common_block_id == null) {
			cbid_display = "unk";
		}else if(BPI.isGenesis(last_known_common_block_id)) {
			cbid_display = "genesis";
		}else { 
			cbid_display = Convert.toUnsignedLong(last_known_common_block_id);
		}
						
		// Peer not on our chain: both common rows are orange. The one exception is a yellow id
		// when we are exactly one block past the common height and that common block equals the
		// processor's last-last sync cache block.
		if(common==false) {
			if(last_known_common_height == our_height) {
				commonBlockId.updateData(cbid_display,
					ANNEColors.COLOR_BLACK, ANNEColors.COLOR_ORANGE );
				
				commonBlockHeight.updateData(last_known_common_height+"",
						ANNEColors.COLOR_BLACK, ANNEColors.COLOR_ORANGE);
			}else {
				if(last_known_common_block_id == null) {
					commonBlockId.updateData(cbid_display,
							ANNEColors.COLOR_BLACK,ANNEColors.COLOR_ORANGE );
				}else {
					if(our_height == last_known_common_height+1
						&&
							last_known_common_block_id.equals(this.BPI.getLastLastSyncCacheBlock())) {
						commonBlockId.updateData(cbid_display, 
							ANNEColors.COLOR_BLACK,ANNEColors.COLOR_YELLOW );
					}else {
						commonBlockId.updateData(cbid_display, 
							ANNEColors.COLOR_BLACK, ANNEColors.COLOR_ORANGE );
					}
				}
				if(Math.abs(last_known_common_height-our_height)==1) {
					commonBlockHeight.updateData(last_known_common_height+"",
						ANNEColors.COLOR_BLACK, ANNEColors.COLOR_ORANGE );
				}else {
					commonBlockHeight.updateData(last_known_common_height+"",
						ANNEColors.COLOR_BLACK,ANNEColors.COLOR_ORANGE );
				}
			}
			this.parentPtr.refreshXofY();
			return;
		}else {	
			// Peer on our chain: equal heights make both common rows green.
			if(last_known_common_height == our_height) {
				commonBlockId.updateData(cbid_display, 
					ANNEColors.COLOR_MATTE, ANNEColors.COLOR_GREEN );
				commonBlockHeight.updateData(last_known_common_height+"", 
					ANNEColors.COLOR_MATTE, ANNEColors.COLOR_GREEN );
			}else {
				if(last_known_common_block_id == null) {
					commonBlockId.updateData(cbid_display,
						ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED );
					
				}else {
					// Yellow marks a near match. One case is that we are one ahead and the common
					// block is the last-last sync cache block; for example, our height 101 with
					// common height 100 and a matching block.
					if(our_height == last_known_common_height+1 
							&& last_known_common_block_id.equals(this.BPI.getLastLastSyncCacheBlock())) {
						commonBlockId.updateData(cbid_display,
								ANNEColors.COLOR_MATTE, ANNEColors.COLOR_YELLOW );
					}else if(our_height == last_known_common_height-1) {
						commonBlockId.updateData(cbid_display,
								ANNEColors.COLOR_MATTE, ANNEColors.COLOR_YELLOW );
					}else {
						commonBlockId.updateData(cbid_display,
								ANNEColors.COLOR_WHITESMOKE,ANNEColors.COLOR_RED );
					}
				}
				// The common height row is yellow when one block off either way and red when
				// further off.
				if(Math.abs(last_known_common_height-our_height)==1) {
					commonBlockHeight.updateData(last_known_common_height+"",
						 ANNEColors.COLOR_BLACK, ANNEColors.COLOR_YELLOW );
				}else {
					commonBlockHeight.updateData(last_known_common_height+"",
						ANNEColors.COLOR_WHITESMOKE, ANNEColors.COLOR_RED );
				}
			}
			this.parentPtr.refreshXofY();
			return;
		}
		
		
	}
	/**
	 * Skipped when construction stopped before this row was created.
	 */
	public void updateSecsSinceLastBlock(int sslb) {
		if(secs_since_lastblock!=null) {
			secs_since_lastblock.updateData(sslb+"");
		}
	}
	/**
	 * The bar takes the analysis' normalized value, and its tooltip shows the good and bad
	 * outbound counts.
	 */
	public void updateQuality(TorAnalysis activeIPA) {
		quality.updateBar(activeIPA.normalized);
		this.quality.bar.setToolTipText("good:"+activeIPA.goodOuts()+" bad outs:"+activeIPA.badOuts());
	}
	/**
	 * The version row is green when the peer's network name equals our own selfPeer network and
	 * red otherwise. The network name is appended after the version.
	 */
	public void updateVersion(String v) {
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer == null)
			return;
		
		String network = peer.getNetwork();
		if(	network == null) {
			network = "nwk unk?";
		}
		String myNetwork = "";
		if(Peers.selfPeer!=null) {
			myNetwork = Peers.selfPeer.getNetwork();
		}
		// An unknown network on either side becomes "nwk unk?", so two unknown networks compare
		// equal and show green.
		if(myNetwork == null) {
			myNetwork = "nwk unk?";
		}
		if(myNetwork.equals(network)){
			version.updateData(v+" "+network, ANNEColors.COLOR_BLACK,  ANNEColors.COLOR_GREEN);
		}else {
			version.updateData(v+" "+network, ANNEColors.COLOR_BLACK,  ANNEColors.COLOR_RED);
		}
	}
	/**
	 * Shows the raw version on yellow with no network comparison.
	 */
	public void updateVersionOLD(String v) {
		version.updateData(v, ANNEColors.COLOR_BLACK,   ANNEColors.COLOR_YELLOW);
	}
	
	
	/**
	 * Audit button. updateLastFullNidAudit repaints it to show the result of the last audit.
	 */
	public JButton fullAudit = null;
	/**
	 * Null means no audit has run yet, which shows an empty yellow icon. Any differing nids show a
	 * red half icon. A clean audit is green, or yellow once it is old.
	 */
	public void updateLastFullNidAudit(LastFullNidAudit lfna) {

		Icon ico = null;
		if(lfna == null) {
			ico = IconFontSwing.buildIcon(FontAwesome.THERMOMETER_EMPTY, 20, ANNEColors.COLOR_YELLOW);
			this.fullAudit.setForeground(ANNEColors.COLOR_YELLOW);
			this.fullAudit.setBackground(ANNEColors.COLOR_BLACK);
			fullAudit.setToolTipText("full neuron audit not yet ran.");
		}else if(lfna.last_audit_total_diff > 0) {
			ico = IconFontSwing.buildIcon(FontAwesome.THERMOMETER_HALF, 20, ANNEColors.COLOR_RED);
			this.fullAudit.setForeground(ANNEColors.COLOR_RED);
			this.fullAudit.setBackground(ANNEColors.COLOR_BLACK);
			fullAudit.setToolTipText("last neuron audit had "+lfna.last_audit_total_diff+" diff nid(s).");
		}else {
			
			int h = ANNE.getHeight();
			// A clean audit counts as old after more than 2000 blocks. For example, current height
			// 5000 with last good height 2500 is 2500 blocks and shows yellow.
			if(h - lfna.last_good_height > 2000) {
				
				ico = IconFontSwing.buildIcon(FontAwesome.THERMOMETER_FULL, 20, ANNEColors.COLOR_YELLOW);
				this.fullAudit.setForeground(ANNEColors.COLOR_YELLOW); 
				this.fullAudit.setBackground(ANNEColors.COLOR_BLACK);
				fullAudit.setToolTipText("last neuron audit at h="+lfna.last_good_height+" was good.");
			}else {
				ico = IconFontSwing.buildIcon(FontAwesome.THERMOMETER_FULL, 20, ANNEColors.COLOR_GREEN);
				this.fullAudit.setForeground(ANNEColors.COLOR_GREEN);
				this.fullAudit.setBackground(ANNEColors.COLOR_BLACK);
				fullAudit.setToolTipText("last neuron audit at h="+lfna.last_good_height+" was good.");
			}
		}
		
		fullAudit.setIcon(ico);
		fullAudit.repaint();
	}
	/**
	 * Shows the clock difference in the small label next to the nick. The color depends only on
	 * its absolute size.
	 */
	public void updateClockDiff(int ms) {
		String lbl = "";
		if(Math.abs(ms) > 1000) {
			float rounded = Math.round(ms / 100f) / 10f;
			lbl = rounded+ "sec";
		}else {
			
			lbl = ms + "ms";
		}
		clocktime.setText(     	lbl); 
		// An absolute value of 1500 or more is red, 500 to 1499 is orange, and below 500 is green.
		// For example, -600 is orange.
		if(Math.abs(ms)>1499) {
			// CRITICAL (red)
			clocktime.setBackground(ANNEColors.COLOR_WHITESMOKE);
			clocktime.setForeground(ANNEColors.COLOR_RED);
			
		}else if(Math.abs(ms)>=500) {
			// WARN ORANGE
			clocktime.setBackground(ANNEColors.COLOR_MATTE);
			clocktime.setForeground(ANNEColors.COLOR_ORANGE);

		}else {
			// GOOD (green)
			clocktime.setBackground(ANNEColors.COLOR_BLACK);
			clocktime.setForeground(ANNEColors.COLOR_GREEN);
			
		}
		
	}
	/**
	 * Replaces the onion button text with the supplied display string.
	 */
	public void updateValidIPs(String pa_disp_string, String  valid_ips) {
		this.peerOnionBtn.setText(pa_disp_string);
		return;
	}

	public JButton debugbtn = null;
	
	/**
	 * Records the sleeping state in SLEEPING, which the sleep button reads on its next click. It
	 * relabels that button and overwrites the mode and both state rows with sleeping or waiting
	 * text until real refreshes replace them.
	 */
	public void updateSleeping(Boolean isSleeping) {
		if(!isSleeping) {
			
			SLEEPING = false;
			btn_sleep.setToolTipText("sleep this peer.");
			btn_sleep.setText("zzz");
			this.outbound_state.updateData("waiting for inbound..", ANNEColors.COLOR_BLACK,ANNEColors.COLOR_TEIL);
			this.outbound_state.repaint();
			this.inbound_state.updateData("waiting for inbound..", ANNEColors.COLOR_BLACK,ANNEColors.COLOR_TEIL);
			this.inbound_state.repaint();
			this.annode_mode.updateData("waiting for out resp..", ANNEColors.COLOR_BLACK,ANNEColors.COLOR_TEIL);
			this.annode_mode.repaint();
			this.quality.bar.setBackground(ANNEColors.COLOR_LIGHT_GRAY);
			this.quality.bar.setForeground(ANNEColors.COLOR_TEIL);
			quality.bar.putClientProperty("selectionBackground", ANNEColors.COLOR_BLACK);
			quality.bar.putClientProperty("selectionForeground", ANNEColors.COLOR_WHITESMOKE);
			btn_sleep.repaint();	
			
		}else {
			btn_sleep.setToolTipText("wake up.");
			SLEEPING = true;
			btn_sleep.setText("wake");	
			this.outbound_state.updateData("SLEEPING",ANNEColors.COLOR_BLACK,ANNEColors.COLOR_TEIL);
			this.outbound_state.repaint();
			this.inbound_state.updateData("SLEEPING", ANNEColors.COLOR_BLACK,ANNEColors.COLOR_TEIL);
			this.inbound_state.repaint();
			this.annode_mode.updateData("SLEEPING", ANNEColors.COLOR_BLACK,ANNEColors.COLOR_TEIL);
			this.annode_mode.repaint();
			this.quality.bar.setBackground(ANNEColors.COLOR_LIGHT_GRAY);
			this.quality.bar.setForeground(ANNEColors.COLOR_TEIL);
			quality.bar.putClientProperty("selectionBackground", ANNEColors.COLOR_BLACK);
			quality.bar.putClientProperty("selectionForeground", ANNEColors.COLOR_WHITESMOKE);
			btn_sleep.repaint();
		}
		this.repaint();
	}
	
	
	
	/**
	 * Current displayed sleep state. It is only written by updateSleeping.
	 */
	public Boolean SLEEPING = false;
	/**
	 * Builds the blacklist row text from the two flags and the cool count. For example, not
	 * blacklisted, cooled, 3 cools gives "bl: no  cool(3): yes" on teal. The neither-case leaves
	 * the previous tooltip unchanged.
	 */
	public void udpateBlacklistedCool(
			Boolean isBlacklisted, String breason, 
			Boolean isCooled, int cools, String creason) {
		String bl = "";
		String coolOff = "";
		Color colText = ANNEColors.COLOR_WHITESMOKE;
		Color colBack = ANNEColors.COLOR_LIGHT_GRAY;
		String cooltt = "";
		if(isBlacklisted) {
			bl = "bl: yes";
			colBack = ANNEColors.COLOR_BLACK;
			colText = ANNEColors.COLOR_WHITESMOKE;
			if(isCooled) {
				coolOff = "  cool("+cools+"): yes";
				cooltt = " cool reason: "+creason;
			}else {
				coolOff = "  cool("+cools+"): no";
				cooltt = "";
			}
			blacklisted.setToolTipText("bl reason:"+breason+cooltt);
		}else {
			bl = "bl: no";
			if(isCooled) {
				coolOff = "  cool("+cools+"): yes";
				colBack = ANNEColors.COLOR_TEIL;
				colText = ANNEColors.COLOR_MATTE;
				blacklisted.setToolTipText("cool reason: "+creason);
			}else {
				coolOff = "  cool("+cools+"): no";
				colBack = ANNEColors.COLOR_GRAY;
				colText = ANNEColors.COLOR_BLACK;
				cooltt = "";
			}
		}
		blacklisted.updateData(bl+coolOff, colText, colBack);
	}
	/**
	 * Sends a signed POPOFF command asking the remote peer to drop the given number of blocks. It
	 * runs on a separate thread and only logs the reply's status.
	 */
	public void remoteAdminPopoff(int blocks) {
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer==null) {
			this.parentPtr.removePeerByUID(this.UID);
			return;
		}
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		logger.info("remoteAdminPopoff "+peer.getFrenly()+" blocks:"+blocks);
		JsonObject json = new JsonObject();
		json.addProperty("requestType", "remoteAdminRequest");
		json.addProperty("subType", "adminAction");
		json.addProperty("cmd", "POPOFF");
		json.addProperty("popoff_blocks", blocks);
		// The request identifies us by our own annode nid string.
		json.addProperty("admin_nid", ANNE.annode_nidlongstr);
		
		AnneCrypto bc = AnneCrypto.getInstance();
		String cmdid = HelperFuncts.genCmdId();
		// The signed text is our nid string, "b", the block count and the command id joined
		// together. For example, nid "12", 5 blocks and command id "X" sign "12b5X". It is signed
		// with the node secret from the network parameters.
		String msg = ANNE.annode_nidlongstr+"b"+blocks+cmdid;
		byte[] msgBytes = Convert.toBytes(msg);
		byte[] sig = bc.sign(msgBytes, npab.getNodeSecret());
		String sigHex = Convert.toHexString(sig);
		json.addProperty("sig_hex", sigHex);
		json.addProperty("cmdid", cmdid);
		
		// A null reply means the request did not reach the peer and is only logged as a warning.
		new Thread(() -> {
			JsonObject response = peer.send(JSON.prepareRequest(json,ANNE.getBlockchainProcessor().getANNODEMODE()));
			if(response==null) {
				logger.warn("remove popoff com did NOT REACH PEER (came back null)");
				return;
			}
			if(response.get("status")!=null) {
				String statusprint = JSON.getAsString(response.get("status"));
				logger.info("remoteAdminPopoff status: "+statusprint);
			}
		}).start();
		
		
		
	}
	/**
	 * Sends a signed SYNCTOME command. The peer is unblacklisted first, and our known common block
	 * id is attached only when one exists.
	 */
	public void remoteAdminSYNCTOME() { 
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer==null) {
			this.parentPtr.removePeerByUID(this.UID);
			return;
		}
		peer.unBlacklist(false);
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		logger.info("remoteAdminSYNCTOME "+peer.getFrenly());
		JsonObject json = new JsonObject();
		json.addProperty("requestType", "remoteAdminRequest");
		json.addProperty("subType", "adminAction");
		json.addProperty("admin_nid", ANNE.annode_nidlongstr);
		json.addProperty("cmd", "SYNCTOME");
		Long common_block_id = peer.getLastKnownCommonID();
		if(common_block_id!=null) {
			json.addProperty("common_block_id", Conversions.getUnsignedString(common_block_id));
		}
		
		AnneCrypto bc = AnneCrypto.getInstance();
		String cmdid = HelperFuncts.genCmdId();
		// Here the signed text is only our nid string followed by the command id; the same form is
		// used by the reset-Tor, clear-blacklist and rights-check requests.
		String msg = ANNE.annode_nidlongstr+cmdid;
		byte[] msgBytes = Convert.toBytes(msg);
		byte[] sig = bc.sign(msgBytes, npab.getNodeSecret());
		String sigHex = Convert.toHexString(sig);
		json.addProperty("sig_hex", sigHex);
		json.addProperty("cmdid", cmdid);
		
		new Thread(() -> {
			JsonObject response = peer.send(JSON.prepareRequest(json,ANNE.getBlockchainProcessor().getANNODEMODE()));
			if(response==null) {
				return;
			}
			if(response.get("status")!=null) {
				String statusprint = JSON.getAsString(response.get("status"));
				logger.info("remoteAdminSYNCTOM status: "+statusprint);
			}
		}).start();
		
	}
	/**
	 * Sends a signed RTOR command; the reply status is only logged.
	 */
	public void remoteAdminResetTor() { 
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer==null) {
			this.parentPtr.removePeerByUID(this.UID);
			return;
		}
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		logger.info("remoteAdminResetTor "+peer.getFrenly());
		JsonObject json = new JsonObject();
		json.addProperty("requestType", "remoteAdminRequest");
		json.addProperty("subType", "adminAction");
		json.addProperty("admin_nid", ANNE.annode_nidlongstr);
		json.addProperty("cmd", "RTOR");
		
		AnneCrypto bc = AnneCrypto.getInstance();
		String cmdid = HelperFuncts.genCmdId();
		String msg = ANNE.annode_nidlongstr+cmdid;
		byte[] msgBytes = Convert.toBytes(msg);
		byte[] sig = bc.sign(msgBytes, npab.getNodeSecret());
		String sigHex = Convert.toHexString(sig);
		json.addProperty("sig_hex", sigHex);
		json.addProperty("cmdid", cmdid);
		
		new Thread(() -> {
			JsonObject response = peer.send(JSON.prepareRequest(json,ANNE.getBlockchainProcessor().getANNODEMODE()));
			if(response==null) {
				return;
			}
			if(response.get("status")!=null) {
				String statusprint = JSON.getAsString(response.get("status"));
				logger.info("remoteAdminResetTor status: "+statusprint);
			}
		}).start();
	}
	/**
	 * Sends a signed CLEARBL command; the reply status is only logged.
	 */
	public void remoteAdminClearBL() { 
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer==null) {
			this.parentPtr.removePeerByUID(this.UID);
			return;
		}
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		logger.info("remoteAdminClearBL "+peer.getFrenly());
		JsonObject json = new JsonObject();
		json.addProperty("requestType", "remoteAdminRequest");
		json.addProperty("subType", "adminAction");
		json.addProperty("admin_nid", ANNE.annode_nidlongstr);
		json.addProperty("cmd", "CLEARBL");
		
		AnneCrypto bc = AnneCrypto.getInstance();
		String cmdid = HelperFuncts.genCmdId();
		String msg = ANNE.annode_nidlongstr+cmdid;
		byte[] msgBytes = Convert.toBytes(msg);
		byte[] sig = bc.sign(msgBytes, npab.getNodeSecret());
		String sigHex = Convert.toHexString(sig);
		json.addProperty("sig_hex", sigHex);
		json.addProperty("cmdid", cmdid);
		
		new Thread(() -> {
			JsonObject response = peer.send(JSON.prepareRequest(json,ANNE.getBlockchainProcessor().getANNODEMODE()));
			if(response==null) {
				return;
			}
			if(response.get("status")!=null) {
				String statusprint = JSON.getAsString(response.get("status"));
				logger.info("remoteAdminClearBL status: "+statusprint);
			}
		}).start();
	}
	/**
	 * Asks the peer which remote admin actions we may run on it. On success it swaps the check
	 * button for one button per granted action. It blocks on the network reply, so callers run it
	 * off the event thread.
	 */
	public void checkRemoteRights() {
		if(this.checkedRights==true) {
			System.out.println("you already checked these rights");
			return;
		}
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer==null) {
			this.parentPtr.removePeerByUID(this.UID);
			return;
		}
		String cmdid = HelperFuncts.genCmdId();
		NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();
		logger.info("(ADMIN) checking remote rights "+peer.getFrenly());
		
		JsonObject json = new JsonObject();
		json.addProperty("requestType", "remoteAdminRequest");
		json.addProperty("subType", "checkRights");
		json.addProperty("admin_nid", ANNE.annode_nidlongstr);
		AnneCrypto bc = AnneCrypto.getInstance();
		
		String msg = ANNE.annode_nidlongstr+cmdid;
		byte[] msgBytes = Convert.toBytes(msg);
		byte[] sig = bc.sign(msgBytes, npab.getNodeSecret());
		String sigHex = Convert.toHexString(sig);
		
		json.addProperty("sig_hex", sigHex);
		json.addProperty("cmdid", cmdid);
		
		JsonObject response = peer.send(JSON.prepareRequest(json,ANNE.getBlockchainProcessor().getANNODEMODE()));
		if(response==null) {
			logger.info("no response from remoteAdminRequest to peer.");
			return;
		}
		SwingUtilities.invokeLater(() -> {
		String status;
		if(response.get("status")!=null) {
			status = JSON.getAsString(response.get("status"));
			// Any reply carrying a status hides the check button. It is shown again only when the
			// status is not "good".
			check_remotable.setVisible(false);
			if(status.equals("good")) {
				
				// Success is recorded before the config check, so the check cannot be repeated
				// even if the config turns out invalid.
				this.checkedRights = true;
				String msg2 = "";
				if(response.get("msg")!=null) {
					msg2 = JSON.getAsString(response.get("msg"));
					System.out.println(msg2);
				}
				
				// The reply is registered with Peers.RAHS. The flags of the returned object decide
				// which admin buttons are built.
				remote_client rc = Peers.RAHS.addRemoteClientByReponse(peer.getUID(), response);
				// An invalid remote config adds a small label and builds no buttons.
				if(rc.bVALID_CONFIG==false) {
					JLabel invalidconfig = new JLabel("invalid conf");
					invalidconfig.setVisible(true);
					remoteAdminPanel.add(invalidconfig);
					return;
				}
				// Buttons are built only when pop off, sync-to-me or clear blacklist is granted.
				// The reset-Tor check sits inside this block, so it never shows by itself.
				if(rc.popoff || rc.synctome || rc.clearBL) {
					remoteAdminPanel.remove(remoteLbl);
					remoteAdminPanel.remove(check_remotable);
					JPanel adminbtns = new JPanel(new FlowLayout(FlowLayout.LEFT));
				    GridLayout gl5 = new GridLayout(1,3);
				    gl5.setVgap(0);
				    gl5.setHgap(0);
				    
				    adminbtns.setLayout(gl5);
					// The action buttons go in at index 0 and take the place of the removed label
					// and check button.
					remoteAdminPanel.add(adminbtns,0);
					
				    GridLayout gl6 = new GridLayout(1,2);
				    gl6.setVgap(0);
				    gl6.setHgap(0);
				    other = new JPanel() ;
				    other.setLayout(gl6);
				    remoteAdminPanel.add(other);
					// The block count field and the confirm button stay hidden until the pop-off
					// button is clicked.
					other.setVisible(false);
					
					if(rc.popoff) {
						Icon icon = IconFontSwing.buildIcon(FontAwesome.ARROW_LEFT, 14, ANNEColors.COLOR_WHITESMOKE);
						JButton popOffRemote = new JButton("",icon);
						
						popOffRemote.setPreferredSize(new Dimension(65,30));
						popOffRemote.setBackground(ANNEColors.COLOR_PURPLE);
						popOffRemote.setForeground(ANNEColors.COLOR_WHITESMOKE);
						popOffRemote.setFont(new Font("Arial",Font.PLAIN, 14));
						popOffRemote.setToolTipText("popoff");
						adminbtns.add(popOffRemote);
						popOffRemote.addActionListener(e -> {
							other.setVisible(true);
						});
						
						JTextField adminTextField = new JTextField(2);
						adminTextField.setFont(new Font("Arial", Font.PLAIN, 10));
						other.add(adminTextField);
						swingutils.setAllSizes(adminTextField, new Dimension(30,30));
						adminTextField.setVisible(true);
						
						JButton ok = new JButton("pop off");
						
						ok.setBackground(ANNEColors.COLOR_RED);
						ok.setForeground(ANNEColors.COLOR_WHITESMOKE);
						ok.setFont(new Font("Arial", Font.BOLD, 11));
						other.add(ok);
						ok.addActionListener(e -> {
							other.setVisible(true);
							String value = adminTextField.getText();
							int valint;
							try {
								valint = Integer.parseInt(value);
							} catch (NumberFormatException nfe) {
								JOptionPane.showMessageDialog(this.annegui,
									"Please enter a whole number of blocks",
									"Oops",
									JOptionPane.INFORMATION_MESSAGE);
								other.setVisible(false);
								return;
							}
							// The count must be at least 1 and no more than the pop-off maximum
							// the peer reported. Either failure shows a message and hides the
							// input again.
							if(valint < 1) {
								String oopMsg = "You must pop off atleast one block";
								JOptionPane.showMessageDialog(null, 
									oopMsg, 
									"Oops", 
									JOptionPane.INFORMATION_MESSAGE);
								other.setVisible(false);
								return;
							}
							if(valint > rc.popoff_max) {
								String oopMsg = "The max blocks you can popoff for this annode is "+rc.popoff_max;
								JOptionPane.showMessageDialog(this.annegui, 
									oopMsg, 
									"Oops", 
									JOptionPane.INFORMATION_MESSAGE);
								other.setVisible(false);
								return;
							}
							String confirmMsg = "You are about to popoff peer "+valint+" blocks from "+peer.getFrenly()+"'s annode.";
							final Consumer<String> callback = (answer) -> {
						        if (answer=="yes") {
						            System.out.println("Confirmed!");
						            remoteAdminPopoff(valint);
						            
						        }else {
						            System.out.println("Cancelled!");
						        }
						    };
						    JAVAGUIUTILS.confirm2(ANNEGUI.getInstance(), 
						    		"CONFIRM", confirmMsg, callback);
						    
							
							other.setVisible(false);
							
						});
						
						
					}
					// Sync-to-me sends at once with no confirmation step.
					if(rc.synctome) {
						Icon icon = IconFontSwing.buildIcon(FontAwesome.CHAIN_BROKEN, 14, ANNEColors.COLOR_YELLOW);
						JButton syncToMeBtn = new JButton("", icon);
						syncToMeBtn.setPreferredSize(new Dimension(65,30));
						syncToMeBtn.setFont(new Font("Arial",Font.PLAIN, 14));
						syncToMeBtn.setBackground(ANNEColors.COLOR_RED);
						syncToMeBtn.setForeground(ANNEColors.COLOR_YELLOW);
						
						adminbtns.add(syncToMeBtn);
						syncToMeBtn.addActionListener(e -> {
							remoteAdminSYNCTOME();
						});
						syncToMeBtn.setToolTipText("sync to my chain");
					}
					if(rc.clearBL) {
						Icon icon = IconFontSwing.buildIcon(FontAwesome.REFRESH, 14, ANNEColors.COLOR_RED);
						JButton clearBLBtn = new JButton("", icon);
						clearBLBtn.setPreferredSize(new Dimension(65,30));
						clearBLBtn.setFont(new Font("Arial",Font.PLAIN, 10));
						clearBLBtn.setBackground(ANNEColors.COLOR_BLACK);
						clearBLBtn.setForeground(ANNEColors.COLOR_RED);
						
						adminbtns.add(clearBLBtn);
						clearBLBtn.addActionListener(e -> {
							remoteAdminClearBL();
						});
						clearBLBtn.setToolTipText("clear blacklist");
					}
					if(rc.resetTor) {
						ImageIcon iconTOR = ImgTools.loadScaledImageIcon("tor.png", 14, 14);
						JButton resetTorBtn = new JButton("", iconTOR);
						resetTorBtn.setPreferredSize(new Dimension(65,30));
						resetTorBtn.setFont(new Font("Arial",Font.PLAIN, 10));
						resetTorBtn.setBackground(ANNEColors.COLOR_BLACK);
						resetTorBtn.setForeground(ANNEColors.COLOR_RED);
						
						adminbtns.add(resetTorBtn);
						resetTorBtn.addActionListener(e -> {
							remoteAdminResetTor();
						});
						resetTorBtn.setToolTipText("reset tor");
					}
					
				}
				
			}else {		
				// Uses the reply's reason first, then its msg, and logs whichever is present with
				// the peer's name.
				String error_msg = "";
				if(response.get("reason")!=null) {
					error_msg = JSON.getAsString(response.get("reason"));
				}else if(response.get("msg")!=null) {
					error_msg = JSON.getAsString(response.get("msg"));
				}
				logger.info("FAILED TO CHECK RIGHTS for : "+peer.getFrenly()+" "+error_msg);
				
				check_remotable.setVisible(true);
				
			}
		}else {
			// A reply without a status leaves the check button visible so the user can try again.
			logger.info("FAILED TO CHECK RIGHTS: for : "+peer.getFrenly()+" missing status (likely can't connect)");
		}
		});
	}
	
	/**
	 * Modal message window 500 pixels wide and h pixels high. Because it is modal, setVisible
	 * blocks the caller until the window is closed.
	 */
	public void showDialogue(String title, String msg, int h) {
		JDialog dialog = new JDialog(this.annegui, title, true);

        dialog.setSize(500, h);
        dialog.setLocationRelativeTo(this.annegui);
        dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
			}
		});
        JTextArea popupMsgArea = new JTextArea(msg);
        popupMsgArea.setLineWrap(true);
        popupMsgArea.setWrapStyleWord(true);
        
        dialog.add(popupMsgArea);
        dialog.setVisible(true);
	}
	
	
	
	/**
	 * Re-runs the connect-and-exchange step for this peer on a new thread, unblacklisting it if
	 * the exchange goes well. It then forces a common block lookup when none is known. hitmeback
	 * is passed through to the exchange.
	 */
	public void forceUpdateExchangeInfo(Boolean hitmeback) {
		Peer peer = Peers.getPeerByPeerUID(UID);
		if(peer==null) {
			this.parentPtr.removePeerByUID(this.UID);
			return;
		}
		if(peer.isConsoleDebug()) {
			
			peer.printStreamSysMsg(CDEBUG.ORANGE,"[SYS MSG]" , "forcing gui update of peer " + peer.getFrenly(), "hit me back: "+hitmeback);
		}
		
		Boolean unblacklistIfGood = true;
		
		new Thread(() -> {
			peer.connectAndExchangeInfo(Peers.timeService.getSecondsElaspsedSinceEpoch(), unblacklistIfGood, hitmeback);
			// The null test must stay first: comparing a null Long with 0 would unbox it and
			// throw. The || skips that comparison when the id is null.
			if(peer.getLastKnownCommonID() == null || peer.getLastKnownCommonID()==0) {
				if(peer.isConsoleDebug()) {
					peer.printStreamSysMsg(CDEBUG.ORANGE,"[SYS MSG]" ,
							"force getting common block for " + peer.getFrenly(), "");
				}
				
				BPI.forceGetCommonBlock(peer,"::new thread forceUpdateExchangeInfo");
			}
		}).start();
		
		
		
		
	}
	

}
