/*
 * Builds and drives the node's main Swing window. The constructor lays out a top bar, a scrolling
 * text area that mirrors System.err, and three footer rows of status labels. It then starts a
 * one-second Swing timer that calls updateLoop, and runs ANNE.main on its own thread with an extra
 * "gui=1" argument. Once finishGUIBoot runs, the toolbar buttons, menus and tray icon exist, and
 * the node pushes state in through the many small update, refresh and show methods. Secondary
 * frames (peers view, debug console, wallet, file library, cron, ghost explorer) live in fields
 * that are created on first use and set back to null when their window closes, so a non-null field
 * means that frame is open.
 */
package anne;

import anne.ALEXANNDRIA.ALEXANNDRIA_OBJ;
import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ALOCALONLY.GhostExplorer;
import anne.ANCRON.ANCRON_OBJ;
import anne.ANNODER.ANNODER_FRAME;
import anne.ANTOR.ANTORUS;
import anne.AnnePeerStream.ANNEMODE_FUZZIES_BAR;
import anne.AnnePeerStream.PeerConsole;
import anne.AnnePeerStream.PeerView;
import anne.AnnePeerStream.PeersView;
import anne.AnnePeerStream.TagList;
import anne.gui.TextFileHandler_headless;
import anne.AnneWallet.ANNEWallet;
import anne.GHOSTNET.GHOST_CLUSTER;
import anne.GHOSTNET.SyncStatusWidget;
import anne.gui.ANNEJvmMonitor;
import anne.gui.ANNEMemoryUsage;
import anne.gui.ANNETheme;
import anne.gui.AlgoSliders;
import anne.gui.CustomProgressBar;
import anne.gui.GUI_PREFS;
import anne.gui.ImgTools;
import anne.gui.JAVAGUIUTILS;
import anne.gui.JButtonWithBadge;
import anne.gui.TextFileViewer;
import anne.gui.a2aFileHelper;
import anne.gui.annimation;
import anne.gui.swingutils;
import anne.net.NetworkParametersAnneBase;
import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerEQ;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.peer.SyncRecoveryTarget;
import anne.props.Props;
import anne.utils.ANNEIDCACHE;
import anne.utils.Announcement;
import anne.utils.CDEBUG;
import anne.utils.COLLABCACHE3;
import anne.utils.GenNoticeHelper;
import anne.utils.NEURONCACHE;
import anne.utils.RELONCACHE;
import anne.utils.TheMother;
import anne.utils.scatutils;

import brs.Blockchain;
import brs.props.PropertyService;
import brs.unconfirmedtransactions.UnconfirmedTransactionStoreImpl;
import brs.util.Convert;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

import org.bitlet.weupnp.Main;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single main window of the node. The constructor overwrites the static INST, and getInstance
 * hands that reference to other code, so only one instance is expected per process.
 */
public class ANNEGUI extends JFrame {
    /**
     * Used by runANNE as both the log message and the error dialog text when node startup throws.
     */
    private static final String FAILED_TO_START_MESSAGE = "The Annode caught exception while starting";

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");

    /**
     * Upper bound on lines kept in the output text area; the overridden append drops the oldest
     * lines once the count goes past this.
     */
    private static final int OUTPUT_MAX_LINES = 500;

    private static final Logger LOGGER = LoggerFactory.getLogger(ANNEGUI.class);

    /**
     * Command-line arguments kept from construction. runANNE replaces the array with a copy that
     * has "gui=1" appended before handing it to ANNE.main.
     */
    static String[] args;
    private String iconLocation;

    /**
     * Stays null when the system tray is unsupported or icon creation failed. shutdown,
     * updateTitle and onANNEStopped all check for null before using it.
     */
    private TrayIcon trayIcon = null;

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    /**
     * Right-most menu bar of the top bar. createGuiBtns fills it with the notices menu, the
     * announcements menu, the settings menu and the launch menu, in that order.
     */
    private JMenuBar top_bar_farright = null;
    private JToolBar top_bar_right_toolbar;

    private JLabel infoLabel;

    private JLabel lastBlock;
    private JLabel cycle;
    private JLabel blocksInSyncQ;
    private JLabel txsToProcess;
    private JLabel txsToGrace = null;
    private JButton mempoolLbl = null;
    private JLabel timesince;
    private JLabel timenext;
    private JLabel futureblock;
    private JLabel internetOff ;
    private JLabel brickedLbl;
    private JLabel brickedBlocksleft ;
    private JLabel pendingBrickedLbl;
    private JLabel syncRecoverLbl;
    private JPanel syncArea;
    public  JButton peerViewButton;
    /**
     * Current sync-recovery target. activateSyncRecovery and manuallySetSRT set it and
     * deActivateSyncRecovery clears it. The info button in syncArea does nothing while it is null.
     */
    private SyncRecoveryTarget SRT = null;

    /**
     * Non-null only while the peers window is open; its windowClosing listener sets it back to
     * null. addNewPeer, removePeer and other forwarders check it before use.
     */
    public PeersView peersFrame = null;
    private ComponentAdapter peersMoveListener = null;
    public JLabel relonsData = null;
    public JLabel neuronsData = null;
    public JLabel con_bad = null;
    public JLabel con_good = null;
    /**
     * Raw counts from the last updateRelons and updateNeurons calls, kept unformatted. The labels
     * show the same values with locale grouping.
     */
    public int cnt_relons = 0;
    public int cnt_neurons = 0;

    private JPanel bottomPanel2 = null;
    private JPanel bottomPanel3 = null;
    private TagList selfTags = null;
    private JButton block_error = null;
    /**
     * Details of the most recent bad block, written by showBadBlock and read when the block_error
     * dialog opens. Until the first showBadBlock call, the id and height stay null and print as
     * "null" in that dialog.
     */
    private String bad_block_reason = null;
    private Long last_bad_block_id =  null;
    private Integer last_bad_block_h = null;
    private JButton moreinfoCurrentBrick = null;
    private JButton moreinfoPendingBrick = null;
    /**
     * Memory widget shown in the left top bar. The RAM usage menu item creates and removes it;
     * updateLoop refreshes it on every fifth tick while it exists.
     */
    private  ANNEMemoryUsage AMEM = null;
    /**
     * File library frame, non-null only while it is open. deleteLocalAFR and localAFRUpgraded
     * route through it when it is open and fall back to a2aFileHelper when it is not.
     */
    private ALEXANNDRIA_OBJ ALEXANNDRIA_FRAME = null;


    public ALEXANNDRIA_OBJ getAFL() {
        return ALEXANNDRIA_FRAME;
    }
    /**
     * Deletes a local file record either through the open library frame, so its view can update,
     * or directly on disk by nid and extension when the library is closed.
     */
    public void deleteLocalAFR(AnneFileNDE afr) {
        if (ALEXANNDRIA_FRAME != null) {
            ALEXANNDRIA_FRAME.deleteLocalFileData(afr, afr.getNid());
        } else {
           a2aFileHelper.deleteLocalFile(afr.getNid(),afr.getExt());
        }
    }
    /**
     * Same routing as deleteLocalAFR. The returned JSON comes from whichever path ran, and the new
     * nid plus the record's old nid and extension are passed through unchanged.
     */
    public JsonObject localAFRUpgraded(Long new_nid, AnneFileNDE afr) {
        if (ALEXANNDRIA_FRAME != null) {
            return ALEXANNDRIA_FRAME.upgradeLocalFileToNeuron(new_nid, afr);
        } else {
            return a2aFileHelper.upgradeLocalFileToNeuron(new_nid, afr.getNid(),afr.getExt());
        }
    }
    private ANNEWallet ANNEWALLET = null;
    public ANNEWallet getWallet() {
        return ANNEWALLET;
    }
    private GhostExplorer LNE = null;
    public Boolean bGUIBOOTFINISH = false;
    /**
     * Three probability bars in the bottom row, scaled 0 to 100 and updated together by
     * udpateModeFuzzies.
     */
    private ANNEMODE_FUZZIES_BAR modeLive = null;
    private ANNEMODE_FUZZIES_BAR modeSync = null;
    private ANNEMODE_FUZZIES_BAR modeSyncRecovery = null;
    private JMenu settingsMenu=null;
    /**
     * Set to true at the end of initSettingsMenu. addNewPeer checks it so the first peer added
     * through the peers view builds the settings menu if it does not exist yet.
     */
    private Boolean settingsInit=false;
    private JCheckBoxMenuItem autoSYNCRECOVER_viaAlgo = null;
    private JMenu announcementJM = null;
    /**
     * Becomes true on the first preloadAnnouncements call that finds the menu. After that,
     * setNewAnnouncement inserts single items instead of reloading.
     */
    public Boolean bPRELOADED_ANNOUNCEMENTS = false;
    public GenNoticeHelper GNH = null;
    private JPanel top_bar_right;
    /**
     * Fills the announcements menu with the latest announcements that TheMother returns for a
     * count of 8. It returns at once while announcementJM is null, that is, before createGuiBtns
     * has run. The flag is set before the loop, so a later setNewAnnouncement call never triggers
     * a second preload.
     */
    public void preloadAnnouncements() {
        if (announcementJM == null) { return; }
        bPRELOADED_ANNOUNCEMENTS = true;
        announcementJM.setVisible(true);
        TheMother mother = NetworkParametersAnneBase.getInstance().getTheMother();
        ArrayList<Announcement> _anns = mother.getLastAnnouncements(8);
        for (Announcement ann : _anns) {
            JMenuItem newJi = new JMenuItem(ann.shortTitle);
            // The block height stored under "block" is read back by setNewAnnouncement with an int
            // unboxing cast. Every item in this menu must carry this property, or that cast fails
            // on null.
            newJi.putClientProperty("block",ann.h);
            // New-node announcements get the ANTOR icon, an "annode " text prefix, and a confirm
            // dialog whose accept action calls invokeAntorForNewANNODE_zip. Other announcements
            // open a plain info dialog showing the message.
            if (ann.bNEWNODE ) {
                ImageIcon imgANTOR = ImgTools.loadScaledImageIcon("ANTOR_white.png", 12, 12);
                newJi.setIcon(imgANTOR);
                newJi.setText("annode "+ann.shortTitle);
                newJi.addActionListener(e -> JAVAGUIUTILS.confirm(ANNEGUI.getInstance(),ann.annodezip_name+" "+ann.shortTitle,ann.msg, Void -> ann.invokeAntorForNewANNODE_zip()));
            } else {
                newJi.addActionListener(e -> JAVAGUIUTILS.info(ANNEGUI.getInstance(),ann.shortTitle,ann.msg));
            }
            announcementJM.add(newJi);
        }
    }
    /**
     * Inserts one announcement into the menu, which is kept in descending block-height order. If
     * the preload has not happened yet, it preloads instead and returns without adding ann on its
     * own.
     */
    public void setNewAnnouncement(Announcement ann) {
        if (announcementJM == null) { return; }
        if (!bPRELOADED_ANNOUNCEMENTS) { preloadAnnouncements(); return; }

        JMenuItem newJi = new JMenuItem(ann.shortTitle);
        newJi.putClientProperty("block",ann.h);
        JMenuItem newJi2 = null;
        // A new-node announcement produces two items, the second one for the win_x64 variant with
        // its own confirm action. The two are inserted next to each other below.
        if (ann.bNEWNODE ) {
            ImageIcon imgANTOR = ImgTools.loadScaledImageIcon("ANTOR_white.png", 12, 12);
            newJi.setIcon(imgANTOR);
            newJi.setText("annode "+ann.shortTitle);
            newJi.addActionListener(e -> JAVAGUIUTILS.confirm(ANNEGUI.getInstance(),"annode_zip_nid "+ann.shortTitle,ann.msg, Void -> ann.invokeAntorForNewANNODE_zip()));

            newJi2 = new JMenuItem("annode_win_x64 "+ann.shortTitle);
            newJi2.setIcon(imgANTOR);
            newJi2.putClientProperty("block",ann.h);
            newJi2.addActionListener(e -> JAVAGUIUTILS.confirm(ANNEGUI.getInstance(),"annode_win_x64_zip_nid "+ann.shortTitle,ann.msg, Void -> ann.invokeAntorForNewANNODE_64zip()));


        } else {
            newJi.addActionListener(e -> JAVAGUIUTILS.info(ANNEGUI.getInstance(),ann.shortTitle,ann.msg));
        }
        // Finds the first existing item with a lower block height and inserts in front of it.
        // Example: heights 120, 100, 80 and a new height of 110 give no match at index 0, then a
        // match at index 1, so the menu becomes 120, 110, 100, 80. An item with an equal height
        // goes after the existing one because the comparison is strict.
        int insertIndex = 0;
        Boolean bDONE = false;
        for (Component component : announcementJM.getMenuComponents()) {
            if (component instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem) component;
                int bh = (int )mi.getClientProperty("block");
                if (ann.h > bh) {
                    bDONE = true;
                    // high block put on top
                    announcementJM.add(newJi,insertIndex);
                    // The win_x64 item takes the next index, so it sits directly under the main
                    // item and the pair keeps the same height ordering.
                    if (newJi2 != null) {
                        insertIndex++;
                        announcementJM.add(newJi2,insertIndex);
                    }
                    break;
                }
            } else {
                // Components that are not JMenuItems, such as separators, only print a marker.
                // They still advance insertIndex, so insertion indexes stay aligned with
                // getMenuComponents.
                System.out.println("??");
            }
            insertIndex++;
        }
        // No existing item had a lower height, so the new one is the oldest and goes at the
        // bottom.
        if (!bDONE) {
            announcementJM.add(newJi);
            if (newJi2 != null) {
                announcementJM.add(newJi2);
            }
        }
    }

    public Boolean bDEV = false;
    public ImageIcon iconPlaceholderCS = null;
    public ImageIcon iconPlaceholderCM = null;
    public ImageIcon iconPlaceholderPROFILE = null;
    /**
     * Clears the global ANTORUS flag on the network parameters first, then tells the library frame
     * when it is open.
     */
    public void shutOffAntorus() {
        NetworkParametersAnneBase.getInstance().bANTORUS_ON = false;
        if (ALEXANNDRIA_FRAME != null) { ALEXANNDRIA_FRAME.shutOffAntorus(); }
    }
    /**
     * Second logger registered under ANNE.class, so messages sent through it appear under that
     * class's logger name rather than under ANNEGUI like LOGGER.
     */
    private static final Logger logger = LoggerFactory.getLogger(ANNE.class);

    /**
     * openDebugConsole returns at once when a console is already open, so this just ensures one
     * exists before switching it to the chain-health view.
     */
    public void launchSyncRecoveryTab() {
        if (peerConsole == null) { openDebugConsole(); }
        peerConsole.openChainHealth();
    }
    /**
     * Opens the console if needed, then shows the dump. A BadLocationException from the console's
     * document is printed and not passed on.
     */
    public void displayDebugDump(String frenlyOr, JsonObject response) {
        if (peerConsole == null) { openDebugConsole(); }
        try {
            peerConsole.displayDebugDump(frenlyOr, response);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing when no console is open; it never creates one.
     */
    public void refreshConsoleIfOpen() {
        if (peerConsole == null) { return; }
        peerConsole.refreshIfOpen();
    }

    public void  clearBadBlocks() {
        block_error.setText("");
        block_error.setVisible(false);
    }
    /**
     * Remembers the bad block for the block_error dialog and shows the red footer button with the
     * height, for example "LAST BAD BLOCK at h=1200".
     */
    public void  showBadBlock(Long bad_block_id, int h, String bad_block_reason) {
       last_bad_block_id = bad_block_id;
       last_bad_block_h = h;
       this.bad_block_reason = bad_block_reason;
        block_error.setText("LAST BAD BLOCK at h="+h);
        block_error.setVisible(true);
    }
    /**
     * A total of 0 hides the label. A done count of 0 makes it visible, so a sequence 0/5, 1/5 …
     * 5/5 appears at the first call. If the first call already has done above 0 while the label is
     * hidden, only the text changes and it stays hidden.
     */
    public void updateBlockTXs(int txs_done, int txs_total) {
        if (txs_total == 0) {
            txsToProcess.setText("");
            txsToProcess.setVisible(false);
        } else {
            if (txs_done == 0) {
                txsToProcess.setVisible(true);
            }
            txsToProcess.setText(txs_done+"/"+txs_total);
        }
    }
    /**
     * Visible only while progress lies strictly between start and finish. For example, 3/10 is
     * shown, but 0/10 and 10/10 set the text and then hide it again.
     */
    public void updateGraceTXs(int txs_done, int txs_total) {
        if (txs_total == 0) {
            txsToGrace.setText("");
            txsToGrace.setVisible(false);
        } else {
            txsToGrace.setVisible(true);
            txsToGrace.setText(txs_done+"/"+txs_total);
            if (txs_done == 0 || txs_total == 0 || txs_done == txs_total) {
                txsToGrace.setVisible(false);
            }
        }
        txsToGrace.repaint();
    }

    /**
     * Called from the constructor so the top bar and mode bars stay hidden until the node reports
     * it is ready through showWhenReady.
     */
    public void hideUntilReady() {
        top_bar.setVisible(false);
        top_bar.repaint();
        bottomPanel3.setVisible(false);
        bottomPanel3.repaint();
    }
    /**
     * Besides showing the bars, it loads the placeholder avatar at 64, 52 and 20 pixels. Each size
     * is loaded only on the first call, because later calls find the fields non-null.
     */
    public void showWhenReady() {
        top_bar.setVisible(true);
        top_bar.repaint();
        bottomPanel3.setVisible(true);
        bottomPanel3.repaint();
        if (iconPlaceholderPROFILE == null) { iconPlaceholderPROFILE = ImgTools.loadScaledImageIcon("placeholder_avatar.png",64,64); }
        if (iconPlaceholderCS == null) { iconPlaceholderCS = ImgTools.loadScaledImageIcon("placeholder_avatar.png",52,52); }
        if (iconPlaceholderCM == null) { iconPlaceholderCM = ImgTools.loadScaledImageIcon("placeholder_avatar.png",20,20); }

    }
    /**
     * With no peers window open, the peer goes to the console only, and only when the console is
     * open. Otherwise it goes to the peers view, and the first such call builds the settings menu
     * if it is missing.
     */
    public void addNewPeer(Peer peer) {
        CDEBUG.printf(CDEBUG.CYAN,"(ANNEGUI) adding peer "+peer.getFrenlyOr());
        if (peersFrame == null) {
            if (peerConsole != null) {
                peerConsole.loadPeer(peer.getUID(),peer.getFrenly());
            }
            return;
        }
        peersFrame.addPeer(peer);
        if (!settingsInit) {
            initSettingsMenu();
        }
    }
    /**
     * Returns before touching the console when the peers window is closed, so in that case the
     * console keeps its entry for the peer.
     */
    public void removePeer(Peer peer) {
        if (peersFrame == null) { return; }
        peersFrame.removePeer(peer);
        if (peerConsole == null) { return ; }
        peerConsole.removePeer(peer.getUID());
    }
    public JProgressBar syncProgressBar = null;
    private JScrollPane textScrollPane = null;
    private String programName = null;
    private String version = null;
    Color iconColor = Color.BLACK;
    /**
     * Assigned near the end of the constructor, so getInstance returns null for any code that runs
     * during construction.
     */
    private static ANNEGUI INST = null;

    public ImageIcon annecoinIco;
    public static ANNEGUI getInstance() {  return INST;}
    /**
     * Empty by default. A non-empty value makes updateLoop show it in red, unless corrupt or sleep
     * state wins first; setting an empty string clears the display on the next tick.
     */
    private String troubleMsg = "";
    public void setExternalTrouble(String troublMsgX) {
        troubleMsg = troublMsgX;
    }
    /**
     * Cached blockchain processor. BPIINIT fetches it, and updateLoop retries every tick while it
     * is still null.
     */
    private BlockchainProcessorImpl BPI = null;
    private NetworkParametersAnneBase NAB =null;
    private JButton syncRecoverButton;
    public NetworkParametersAnneBase getNAB() {
        return NAB;
    }
    public void setNAB(NetworkParametersAnneBase nab) {
        NAB = nab;
    }
    private AudioInputStream inviteAudioStream = null;
    private AudioInputStream newMsgAudioStream = null;
    /**
     * One-shot flag: updateLoop uses it to register this window with the network parameters the
     * first time it reaches the normal branch.
     */
    private Boolean bTRYTOSETBACKPTR=true;
    private JLabel mining_status = null;
    private JLabel mining_status_reason  = null;
    private JLabel ct_adjust_active = null;
    public Boolean bRUNTIMESETOFF = false;
    private JButton myip = null;
    /**
     * Acts only once a self peer exists. It turns the my-ip button into a purple tor icon with the
     * onion as its tooltip and no text.
     */
    public void updateMyOnion(String p2pOnion) {
        if (Peers.getSelfPeer() != null) {
            ImageIcon iconTORx = ImgTools.loadScaledImageIcon("tor.png",18,18, ANNEColors.COLOR_WHITESMOKE);
            myip.setIcon(iconTORx);
            myip.setToolTipText(p2pOnion);
            myip.setText("");
            myip.setBackground(ANNEColors.COLOR_PURPLE);
            myip.setForeground(ANNEColors.COLOR_WHITESMOKE);
            myip.setVisible(true);
            myip.repaint();
        } else {
            System.out.println("ONLY TOR PEERS HANDLED NOW");
        }
    }
    private ANCRON_OBJ ANCRON_FRAME = null;
    private ANNODER_FRAME ANNODER_FRAME = null;
    public JButton annecoinBtn = null;
    private PeerConsole peerConsole = null;
    public PeerConsole getPeerConsole() {
        return peerConsole;
    }
    /**
     * Layout sizes shared by the main window, peers view and console. The resize listener in
     * createGuiBtns overwrites WIDTH_MAIN and HEIGHT_MAIN, so frames opened later take the current
     * main window size.
     */
    public static int WIDTH_PEERS=440;

    public static int WIDTH_MAIN=1024;
    public static int HEIGHT_MAIN=590;
    public static int HEIGHT_CONSOLE=386;

    /**
     * The theme is set up before any Swing component exists, because look-and-feel settings apply
     * to components created after them. The constructor does the rest of startup.
     */
    public static void main(String[] args) {
        Boolean bANNETHEMESETUP = ANNETheme.setup();
        System.out.println(" ANNE THEME SETUP:"+bANNETHEMESETUP);
        System.setProperty("sun.java.command", "ANNE");
        new ANNEGUI("Annode", Props.ICON_LOCATION.getDefaultValue(), ANNE.VERSION.toString(), args);
    }
    /**
     * Global sound switch read from GUI_PREFS in initSettingsMenu. It gates playMp3 and playWav
     * only; playInviteSound and playNewMsgSound do not check it.
     */
    public Boolean MASTER_SOUND_FLAG = true;
    public void playMp3(String name) {
        if (!MASTER_SOUND_FLAG) { return; }
        a2aFileHelper.playSound(name+".mp3");
    }
    public void playWav(String name) {
        if (!MASTER_SOUND_FLAG) { return; }
        a2aFileHelper.playSound(name+".wav");
    }
    public void BPIINIT() {
        BPI = ANNE.getBlockchainProcessor();
    }
    /**
     * A null or empty address is ignored, so the button keeps its previous text.
     */
    public void setAnnouncedAddr(String myaddr) {
        if (myaddr == null || myaddr.length() == 0) {
            return;
        }
        myip.setText(myaddr);
        myip.repaint();
    }
    public CDEBUG CDEBUG_INST = null;
    private JTextArea textArea = null;
    /**
     * Hides the recovery area without clearing SRT, unlike deActivateSyncRecovery.
     */
    public void hideSyncRecoveryFromOutside() {
        syncArea.setVisible(false);
        syncRecoverLbl.setText("");
    }
    private JPanel top_bar_left = null;
    private JPanel top_bar_middle = null;
    private JPanel top_bar = null;
    private JMenu launchMenu=null;
    /**
     * Height of the last block seen by updateLoop. It is set only after all of that method's early
     * returns have passed.
     */
    private int _blockHeight = 0;

    public int getBlockHeight() {
        return _blockHeight;
    }
    /**
     * Restores the title built in the constructor, which drops the "NOT ONBOARDED" suffix that
     * finishGUIBoot adds, and sets the root pane back to black.
     */
    public void updateTitleOnboarded() {
        getRootPane().setBackground(ANNEColors.COLOR_BLACK);
        this.setTitle(saveTitle);
    }
    public String saveTitle = "";
    /**
     * Builds every fixed component, then shows the window, starts the one-second refresh timer,
     * publishes INST and starts the node thread. Buttons and menus that need the running node are
     * left to finishGUIBoot.
     */
    public ANNEGUI(String programName, String iconLocation, String version, String[] args) {
        setLocation(0,0);
        this.args = args;
        this.programName = programName;
        this.version = version;
        String jar = "";
        // The title takes the form "programName version [windows|non-windows][jar|IDE]". It is
        // kept in saveTitle for the onboarding title switches.
        if (ANTORUS.isJar()) {jar="jar";} else { jar="IDE"; }
        String os = "";
        if (ANTORUS.isWindows()) {os="windows";} else { os="non-windows"; }
        saveTitle = programName + " " + version + " [" + os + "][" + jar + "]";
        setTitle(saveTitle);
        this.iconLocation = iconLocation;
        // Load icofonts here
        IconFontSwing.register(GoogleMaterialDesignIcons.getIconFont());
        IconFontSwing.register(FontAwesome.getIconFont());
        // Minimizing the main window also minimizes the console and peers frames when they are
        // open; the next listener restores them together.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowIconified(WindowEvent e) {
                if (peerConsole != null) {peerConsole.setExtendedState(JFrame.ICONIFIED);}
                if (peersFrame != null) {peersFrame.setExtendedState(JFrame.ICONIFIED);}
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeiconified(WindowEvent e) {
                if (peerConsole != null) {peerConsole.setExtendedState(JFrame.NORMAL);}
                if (peersFrame != null) {peersFrame.setExtendedState(JFrame.NORMAL);}
            }
        });

        // textArea showing java
        textArea = new JTextArea() {
            @Override
            public void append(String str) {
                super.append(str);
                // Prevent growing too much
                while (getText().split("\n", -1).length > OUTPUT_MAX_LINES) {
                    int fle = getText().indexOf('\n');
                    super.replaceRange("", 0, fle + 1);
                }

                // Set scroll to bottom when new data is appended
                SwingUtilities.invokeLater(() -> {
                    JScrollBar vertical = textScrollPane.getVerticalScrollBar();
                    vertical.setValue(vertical.getMaximum());
                    vertical.repaint();
                });
            }
        };
        iconColor = ANNEColors.COLOR_WHITESMOKE;
        textArea.setEditable(false);
        textArea.setBackground(ANNEColors.COLOR_MATTE);
        textArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
        textArea.setFont(
                new Font("Courier", Font.PLAIN, 14));
        textArea.setText("LOADING ANNODE");
        // System.err is redirected before anything else runs, so error output printed from here on
        // is also shown in the window. System.out is not redirected.
        sendJavaOutputToTextArea(textArea);
        textScrollPane = new JScrollPane(textArea);
        textScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        JPanel content = new JPanel(new BorderLayout());
        setContentPane(content);
        content.add(textScrollPane, BorderLayout.CENTER);


        // The top bar has three fixed-width sections: left for the pop-off and peers buttons,
        // middle for app buttons, and right for the toolbar and menus. All are filled later by
        // createGuiBtns.
        top_bar = new JPanel();
        top_bar.setLayout(new BorderLayout());
        content.add(top_bar, BorderLayout.PAGE_START);
        top_bar.setPreferredSize(new Dimension(WIDTH_MAIN,40));
        top_bar_left = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        swingutils.setAllSizes(top_bar_left,new Dimension(360,40));
        top_bar_left.setBorder(BorderFactory.createEmptyBorder(2,0,0,0));
        top_bar.setVisible(false);
        top_bar_middle = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
        swingutils.setAllSizes(top_bar_middle,new Dimension(404,40));

        top_bar_right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        top_bar_right_toolbar = new JToolBar();
        top_bar_right_toolbar.setFloatable(false);
        swingutils.setAllSizes(top_bar_right,new Dimension(360,40));
        top_bar_right.add(top_bar_right_toolbar);
        // Setting the layout again after the add leaves the right-aligned FlowLayout with 2-pixel
        // gaps in effect for the toolbar and menu bar.
        top_bar_right.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 0));

        top_bar_farright = new JMenuBar();
        top_bar_right.add(top_bar_farright);
        top_bar_farright.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 0));

        top_bar.add(top_bar_left,BorderLayout.WEST);
        top_bar.add(top_bar_middle,BorderLayout.CENTER);
        top_bar.add(top_bar_right,BorderLayout.EAST);


        // Footer rows, stacked by footerPanel: bottomPanel carries block info and the sync
        // progress bar, bottomPanel2 the counters, mining state and ip button, and bottomPanel3
        // the three mode bars.
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        bottomPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bottomPanel2.setBackground(ANNEColors.COLOR_MATTE);
        // The BoxLayout replaces the FlowLayout passed to the constructor, so components line up
        // on one horizontal axis and the glue added later can push the right-hand items across.
        bottomPanel2.setLayout(new BoxLayout(bottomPanel2, BoxLayout.X_AXIS));
        bottomPanel3 = new JPanel(new FlowLayout( FlowLayout.LEFT,0,0 ));
        bottomPanel3.setBackground(ANNEColors.COLOR_MATTE);
        bottomPanel3.setLayout(new BoxLayout(bottomPanel3, BoxLayout.X_AXIS));
        block_error = new JButton("BLOCK ERROR");
        block_error.setFont(new Font("Arial", Font.BOLD, 13));
        block_error.setBackground(ANNEColors.COLOR_RED);
        block_error.setOpaque(true);
        block_error.setVisible(false);
        block_error.setForeground(ANNEColors.COLOR_WHITESMOKE);
        bottomPanel2.add(block_error);
        // Opens a modal 500x300 dialog with the stored block id and height. The reason text is
        // added only when showBadBlock received a non-null one.
        block_error.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JDialog dialog = new JDialog(ANNEGUI.INST,
                            "BLOCK ERROR", true);
                        dialog.setSize(500, 300);
                        dialog.setLocationRelativeTo(INST);

                        String msg = "You have hit an error in block "+last_bad_block_id+".\n";
                        msg += "Height of bad block "+last_bad_block_h+".\n\n";
                        // The text area is built from the base message and then given the longer
                        // text when a reason exists; the final setText is what the dialog shows.
                        JTextArea popupMsgArea = new JTextArea(msg);
                        popupMsgArea.setLineWrap(true);
                        popupMsgArea.setWrapStyleWord(true);

                        if (bad_block_reason != null) {
                            msg += bad_block_reason;
                            popupMsgArea.setText(msg);
                        }
                        dialog.add(popupMsgArea);
                        dialog.setVisible(true);
                    }
                });
        JLabel neuronsLbl = new JLabel("neurons ");
        neuronsLbl.setFont(new Font("Arial", Font.BOLD, 13));
        neuronsLbl.setBackground(ANNEColors.COLOR_MATTE);
        neuronsLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);

        bottomPanel2.add(neuronsLbl);
        neuronsData = new JLabel("0");
        neuronsData.setBackground(ANNEColors.COLOR_MATTE);
        neuronsData.setForeground(ANNEColors.COLOR_GREEN);
        neuronsData.setFont(new Font("Monospace", Font.PLAIN, 13));
        bottomPanel2.add(neuronsData);

        JLabel relonsLbl = new JLabel(" relons ");
        relonsLbl.setFont(new Font("Arial", Font.BOLD, 13));
        relonsLbl.setBackground(ANNEColors.COLOR_MATTE);
        relonsLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
        bottomPanel2.add(relonsLbl);
        relonsData = new JLabel("0");
        relonsData.setBackground(ANNEColors.COLOR_MATTE);
        relonsData.setForeground(ANNEColors.COLOR_GREEN);
        relonsData.setFont(new Font("Monospace", Font.PLAIN, 13));
        bottomPanel2.add(relonsData);

        JLabel con_badlbl = new JLabel(" consec bad ");
        con_badlbl.setFont(new Font("Arial", Font.BOLD, 13));
        con_badlbl.setBackground(ANNEColors.COLOR_MATTE);
        con_badlbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
        bottomPanel2.add(con_badlbl);
        con_bad = new JLabel("0");
        con_bad.setBackground(ANNEColors.COLOR_MATTE);
        con_bad.setForeground(ANNEColors.COLOR_GREEN);
        con_bad.setFont(new Font("Monospace", Font.PLAIN, 13));
        bottomPanel2.add(con_bad);

        JLabel con_goodlbl = new JLabel(" consec good ");
        con_goodlbl.setFont(new Font("Arial", Font.BOLD, 13));
        con_goodlbl.setBackground(ANNEColors.COLOR_MATTE);
        con_goodlbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
        bottomPanel2.add(con_goodlbl);
        con_good = new JLabel("0");
        con_good.setBackground(ANNEColors.COLOR_MATTE);
        con_good.setForeground(ANNEColors.COLOR_GREEN);
        con_good.setFont(new Font("Monospace", Font.PLAIN, 13));
        bottomPanel2.add(con_good);
        // Horizontal glue takes the spare width, so the tags, ct adjust, mining and ip items sit
        // at the right end of the row.
        bottomPanel2.add(Box.createHorizontalGlue());
        bottomPanel2.add(Box.createHorizontalGlue());
        selfTags = new TagList("small");
        selfTags.setVisible(false);
        bottomPanel2.add(selfTags);
        JLabel ct_adjust_lbl = new JLabel("ct adjust ");
        ct_adjust_lbl.setFont(new Font("Arial", Font.BOLD, 13));
        ct_adjust_lbl.setBackground(ANNEColors.COLOR_MATTE);
        ct_adjust_lbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
        bottomPanel2.add(ct_adjust_lbl);

        // Shows the last value from updateCTAdjust. Its colour, green through red, marks how large
        // the adjustment is.
        ct_adjust_active = new JLabel("0 ms");
        ct_adjust_active.setFont(new Font("Arial", Font.BOLD, 14));
        ct_adjust_active.setBackground(ANNEColors.COLOR_MATTE);
        ct_adjust_active.setForeground(ANNEColors.COLOR_GREEN);
        ct_adjust_active.setVisible(true);
        ct_adjust_active.setOpaque(true);
        bottomPanel2.add(ct_adjust_active);
        bottomPanel2.add(Box.createHorizontalStrut(10));

        JLabel mining = new JLabel(" mining ");
        mining.setFont(new Font("Arial", Font.BOLD, 13));
        mining.setBackground(ANNEColors.COLOR_MATTE);
        mining.setForeground(ANNEColors.COLOR_WHITESMOKE);
        bottomPanel2.add(mining);


        mining_status = new JLabel("unk");
        mining_status.setFont(new Font("Arial", Font.BOLD, 12));
        mining_status.setBackground(ANNEColors.COLOR_MATTE);
        mining_status.setForeground(ANNEColors.COLOR_YELLOW);
        mining_status.setOpaque(true);

        mining_status.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        bottomPanel2.add(mining_status);
        bottomPanel2.add(Box.createHorizontalStrut(10));
        mining_status_reason = new JLabel("");
        mining_status_reason.setFont(new Font("Arial", Font.BOLD, 12));
        mining_status_reason.setBackground(ANNEColors.COLOR_MATTE);
        mining_status_reason.setForeground(ANNEColors.COLOR_WHITESMOKE);
        bottomPanel2.add(mining_status_reason);
        bottomPanel2.add(Box.createHorizontalStrut(10));

        // Clicking opens or focuses the peers window and then starts onion analysis for the self
        // peer. Onion analysis starts only when Peers.selfPeer is set.
        myip = new JButton(" my ip ");
        myip.setFont(new Font("Arial", Font.BOLD, 12));
        myip.setBackground(ANNEColors.COLOR_MATTE);
        myip.setForeground(ANNEColors.COLOR_GREEN);
        myip.setOpaque(true);


        myip.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                peersBtnClick();
                if (Peers.selfPeer != null) { launchOnionAnalysisFor(Peers.selfPeer.getUID()); }
            }
        });
        bottomPanel2.add(myip);

        bottomPanel3.setSize(new Dimension(WIDTH_MAIN,20));
        bottomPanel3.setBackground(ANNEColors.COLOR_BLACK);
        bottomPanel3.setForeground(ANNEColors.COLOR_WHITESMOKE);
        // bottomPanel3's layout is set a second time here, back to a left FlowLayout with no gaps,
        // replacing the BoxLayout set earlier.
        bottomPanel3.setLayout(new FlowLayout( FlowLayout.LEFT,0,0 ));

        // Each mode bar takes a third of the main width; with the default 1024 that is 341 pixels.
        int progressBarWidth = WIDTH_MAIN / 3;
        modeLive = new ANNEMODE_FUZZIES_BAR(0, 100, 0.0,"prob% live");
        modeLive.setPreferredSize(new Dimension(progressBarWidth, 20));
        modeLive.setBackground(ANNEColors.COLOR_MATTE);
        modeLive.setStringPainted(true);
        modeLive.setForeground(ANNEColors.COLOR_GREEN);
        bottomPanel3.add(modeLive);

        // Clicking a bar forces the matching node mode: live or sync. The recovery bar instead
        // opens the console's chain-health tab.
        modeLive.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                ANNE.getBlockchainProcessor().forceANNODEMODELIVE();
                return;
            }
        });

        modeSync = new ANNEMODE_FUZZIES_BAR(0, 100, 0.0,"prob% sync");
        modeSync.setPreferredSize(new Dimension(progressBarWidth, 20));
        modeSync.setBackground(ANNEColors.COLOR_BLACK);
        modeSync.setStringPainted(true);
        modeSync.setForeground(ANNEColors.COLOR_DARK_GRAY);
        bottomPanel3.add(modeSync);
        modeSync.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
               ANNE.getBlockchainProcessor().forceANNODEMODESYNC();
            }
        });
        modeSyncRecovery = new ANNEMODE_FUZZIES_BAR(0, 100, 0.0,"prob% sync recovery");
        modeSyncRecovery.setPreferredSize(new Dimension(progressBarWidth, 20));
        modeSyncRecovery.setBackground(ANNEColors.COLOR_BLACK);
        modeSyncRecovery.setStringPainted(true);
        modeSyncRecovery.setForeground(ANNEColors.COLOR_RED);

        bottomPanel3.add(modeSyncRecovery);

        modeSyncRecovery.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                launchSyncRecoveryTab();
            }
        });

        JPanel footerPanel = new JPanel(new BorderLayout());
        footerPanel.add(bottomPanel, BorderLayout.PAGE_START);
        footerPanel.add(bottomPanel2, BorderLayout.CENTER);
        footerPanel.add(bottomPanel3, BorderLayout.PAGE_END);
        content.add(footerPanel, BorderLayout.PAGE_END);

        syncProgressBar = new CustomProgressBar(ANNEColors.COLOR_GREEN, ANNEColors.COLOR_WHITESMOKE);
        syncProgressBar.setStringPainted(true);
        syncProgressBar.setBackground(ANNEColors.COLOR_MATTE);
        syncProgressBar.setOpaque(true);
        syncProgressBar.setForeground(ANNEColors.COLOR_GREEN);
        syncProgressBar.setPreferredSize(new Dimension(140, 20));

        infoLabel = new JLabel("Latest block info");
        infoLabel.setFont(new Font("Monospace", Font.PLAIN, 17));
        infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

        lastBlock = new JLabel("#lastBlock");
        lastBlock.setFont(new Font("Monospace", Font.BOLD, 24));
        lastBlock.setBackground(ANNEColors.COLOR_MATTE);
        lastBlock.setOpaque(true);
        lastBlock.setForeground(ANNEColors.COLOR_WHITESMOKE);
        // Clicking the block height runs updateLoop at once, without waiting for the next timer
        // tick, and repaints.
        lastBlock.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                CDEBUG.printf(CDEBUG.GREEN,"refresh gui");
                updateLoop();
                repaint();
            }
        });
        cycle = new JLabel("cycle");
        cycle.setFont(new Font("Monospace", Font.BOLD, 16));
        cycle.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        cycle.setBackground(ANNEColors.COLOR_WHITESMOKE);
        cycle.setOpaque(true);
        cycle.setForeground(ANNEColors.COLOR_MATTE);

        blocksInSyncQ = new JLabel("#syncQ");
        blocksInSyncQ.setFont(new Font("Monospace", Font.BOLD, 18));
        blocksInSyncQ.setBackground(ANNEColors.COLOR_MATTE);
        blocksInSyncQ.setOpaque(true);
        blocksInSyncQ.setForeground(ANNEColors.COLOR_YELLOW);
        blocksInSyncQ.setVisible(false);
        blocksInSyncQ.setToolTipText("blocks in sync queue to be processed.");


        txsToProcess = new JLabel("#txs");
        txsToProcess.setFont(new Font("Monospace", Font.BOLD, 14));
        txsToProcess.setBackground(ANNEColors.COLOR_MATTE);
        txsToProcess.setOpaque(true);
        txsToProcess.setForeground(ANNEColors.COLOR_GREEN);
        txsToProcess.setVisible(false);
        txsToProcess.setToolTipText("txs in block to be processed.");

        txsToGrace = new JLabel("#txsg");
        txsToGrace.setFont(new Font("Monospace", Font.BOLD, 13));
        txsToGrace.setBackground(ANNEColors.COLOR_MATTE);
        txsToGrace.setOpaque(true);
        txsToGrace.setForeground(ANNEColors.COLOR_TEIL);
        txsToGrace.setVisible(false);
        txsToGrace.setToolTipText("txs in block to be processed.");


        mempoolLbl = new JButton();
        mempoolLbl.setFont(new Font("Monospace", Font.PLAIN, 17));
        mempoolLbl.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        mempoolLbl.setBackground(ANNEColors.COLOR_RED);
        mempoolLbl.setOpaque(true);
        mempoolLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
        // Rebroadcast is offered only when the mempool property is on and BPI reports a non-zero
        // size. Confirming calls wipeFingerprints(true) on the unconfirmed transaction store.
        mempoolLbl.addActionListener( e -> {

            if (!ANNE.getPropertyService().getBoolean(Props.MEMPOOL)) {
                return;
            }

            if (BPI.getSize() == 0) { return; }

            String confirmMsg = "Do you want to rebroadcast your mempool TXs?";
            int result = JOptionPane.showConfirmDialog(this,confirmMsg,"REBROADCAST MEMPOOL?", JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                UnconfirmedTransactionStoreImpl unconf = (UnconfirmedTransactionStoreImpl) ANNE.getStores().getUnconfirmedTransactionStore();
                unconf.wipeFingerprints(true);
            }
        });

        timesince = new JLabel("time ago");
        timesince.setFont(new Font("Arial", Font.ITALIC, 12));
        // footerdata keeps JPanel's default FlowLayout, which ignores the BorderLayout string
        // constraints passed to add. Its children therefore appear strictly in the order they are
        // added.
        JPanel footerdata = new JPanel();
        bottomPanel.add(footerdata, BorderLayout.WEST);
        footerdata.add(lastBlock, BorderLayout.WEST);
        footerdata.add(cycle,BorderLayout.WEST);
        footerdata.add(blocksInSyncQ,BorderLayout.WEST);
        footerdata.add(txsToProcess,BorderLayout.WEST);
        footerdata.add(timesince,BorderLayout.EAST);
        footerdata.add(infoLabel,BorderLayout.CENTER);
        footerdata.add(mempoolLbl);
        timenext = new JLabel("time next");
        timenext.setFont(new Font("Arial", Font.ITALIC, 15));
        timenext.setVisible(true);
        timenext.setOpaque(true);
        footerdata.add(timenext);
        futureblock = new JLabel("");
        futureblock.setFont(new Font("Arial", Font.BOLD, 12));
        futureblock.setVisible(true);
        futureblock.setOpaque(true);
        footerdata.add(futureblock);
        internetOff = new JLabel("internet off");
        internetOff.setFont(new Font("Arial", Font.PLAIN, 18));
        internetOff.setVisible(true);
        internetOff.setOpaque(true);
        internetOff.setBackground(ANNEColors.COLOR_RED);
        internetOff.setForeground(ANNEColors.COLOR_WHITESMOKE);
        internetOff.setVisible(false);
        footerdata.add(internetOff);
        // Kept so the anonymous listeners below can use the window as the owner of their dialogs.
        ANNEGUI ptr = this;
        brickedBlocksleft = new JLabel("");
        brickedBlocksleft.setFont(new Font("Monospace",Font.BOLD, 24));
        brickedBlocksleft.setBackground(ANNEColors.COLOR_YELLOW);
        brickedBlocksleft.setOpaque(true);
        brickedBlocksleft.setForeground(ANNEColors.COLOR_BLACK);
        brickedBlocksleft.setVisible(false);
        footerdata.add(brickedBlocksleft);
        brickedLbl= new JLabel("ANNODE BRICKED");
        brickedLbl.setFont(new Font("Monospace",Font.PLAIN, 20));
        brickedLbl.setVisible(false);
        brickedLbl.setOpaque(true);
        brickedLbl.setBackground(ANNEColors.COLOR_RED);
        brickedLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
        footerdata.add(brickedLbl);

        // Shown by updateLoop only while NAB reports the node as bricked. The dialog reads
        // NAB.ACTIVE_BRICK_POINT, so it assumes that field is set whenever the node is bricked.
        moreinfoCurrentBrick =  new JButton("", IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 18f, ANNEColors.COLOR_WHITESMOKE));
        moreinfoCurrentBrick.setVisible(false);
        footerdata.add(moreinfoCurrentBrick);

        moreinfoCurrentBrick.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                JDialog dialog = new JDialog(ptr, "BRICK INFO", true);
                dialog.setSize(500, 300);
                // Closing any of the three info dialogs makes the START SYNC RECOVERY button
                // visible again. This is the only place it becomes visible after the button itself
                // hid it.
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        syncRecoverButton.setVisible(true);
                    }
                });
                String msg = "Your ANNODE has been bricked according to the ANNE broadcast BrickPoint.";
                msg+="\n brick height: "+NAB.ACTIVE_BRICK_POINT.activationBlock;
                msg+="\n brick min version required: "+NAB.ACTIVE_BRICK_POINT.brickMinVersionStr;
                msg+="\n brick msg: "+NAB.ACTIVE_BRICK_POINT.brickMsg;
                msg+="\n Please run the new ANNODE version to continue on the network.";
                JTextArea popupMsgArea = new JTextArea(msg);
                popupMsgArea.setLineWrap(true);
                popupMsgArea.setWrapStyleWord(true);
                dialog.add(popupMsgArea);
                dialog.setVisible(true);
            }
        });
        pendingBrickedLbl= new JLabel("BRICK WARNING");
        pendingBrickedLbl.setFont(new Font("Arial",Font.PLAIN, 20));
        pendingBrickedLbl.setVisible(false);
        pendingBrickedLbl.setOpaque(true);
        pendingBrickedLbl.setBackground(ANNEColors.COLOR_YELLOW);
        pendingBrickedLbl.setForeground(ANNEColors.COLOR_BLACK);
        footerdata.add(pendingBrickedLbl);


        moreinfoPendingBrick =  new JButton("", IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 18f, ANNEColors.COLOR_BLACK));
        moreinfoPendingBrick.setVisible(false);
        footerdata.add(moreinfoPendingBrick);
        // The message depends on whether the running ANNE.VERSION meets
        // FUTURE_BRICK_POINT.brickMinVersion. Below it, the dialog warns with the height, version
        // and message; at or above it, it confirms the node will not be bricked.
        moreinfoPendingBrick.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                JDialog dialog = new JDialog(ptr, "BRICK INFO", true);
                dialog.setSize(500, 300);
                dialog.setLocationRelativeTo(ptr);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        syncRecoverButton.setVisible(true);
                    }
                });
                String msg = "";
                if (!ANNE.VERSION.isGreaterThanOrEqualTo(NAB.FUTURE_BRICK_POINT.brickMinVersion)) {
                    msg = "Your ANNODE will be bricked according to the ANNE broadcast BrickPoint.";
                    msg += "\n brick height: " + NAB.FUTURE_BRICK_POINT.activationBlock;
                    msg += "\n brick min version required: " + NAB.FUTURE_BRICK_POINT.brickMinVersionStr;
                    msg += "\n brick msg: " + NAB.FUTURE_BRICK_POINT.brickMsg;
                    msg += "\n Please run the new ANNODE version to continue on the network.";
                } else {
                    msg =  "Your ANNODE will *NOT* be bricked by this upcoming ANNE broadcast Brick Point.  You are on the latest version." ;
                }
                JTextArea popupMsgArea = new JTextArea(msg);
                popupMsgArea.setLineWrap(true);
                popupMsgArea.setWrapStyleWord(true);
                dialog.add(popupMsgArea);
                dialog.setVisible(true);

            }
        });

        // Hidden until activateSyncRecovery. It holds the blocks-back label, the info button and
        // the start button.
        syncArea = new JPanel();
        syncArea.setVisible(false);
        footerdata.add(syncArea,BorderLayout.EAST);

        syncRecoverLbl= new JLabel("-1billion blocks");
        syncRecoverLbl.setVisible(true);
        syncRecoverLbl.setFont(new Font("Arial", Font.BOLD, 11));
        syncRecoverLbl.setForeground(ANNEColors.COLOR_RED);
        syncRecoverLbl.setBackground(ANNEColors.COLOR_WHITESMOKE);
        syncArea.add(syncRecoverLbl,BorderLayout.WEST);

        JButton moreinfo =  new JButton("", IconFontSwing.buildIcon(FontAwesome.INFO_CIRCLE, 18f, ANNEColors.COLOR_RED));
        moreinfo.setBackground(ANNEColors.COLOR_MATTE);
        syncArea.add(moreinfo);
        // Ignores clicks while no recovery target is set. Otherwise it explains the score, the
        // rollback distance and the target height taken from SRT.
        moreinfo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (SRT == null) { return; }
                JDialog dialog = new JDialog(ptr, "SYNC RECOVERY IMPACT", true);
                dialog.setSize(500, 300);
                dialog.setLocationRelativeTo(ptr);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        syncRecoverButton.setVisible(true);
                    }
                });
                String msg = "Your ANNODE has detected you are potentially in need of a SYNC RECOVERY with peers "+SRT.getPeerList();
                msg+="  SCORE: "+SRT.getScore()+" with 0.333 being the auto threshold for full confidence.";
                msg+="  This occurs when you annode is disconnecte but continues mining.  Your annode needs to rollback "+SRT.getBlocksBack()+" to realign with the network.";
                msg+="  It will then sync forward to height "+SRT.getFutureHeight()+" to realign with the network.";
                msg+="  Close this info window and click the red SYNC RECOVERY button to continue.";

                JTextArea popupMsgArea = new JTextArea(msg);
                popupMsgArea.setLineWrap(true);
                popupMsgArea.setWrapStyleWord(true);
                dialog.add(popupMsgArea);
                dialog.setVisible(true);

            }
        });

        syncRecoverButton = new JButton("START SYNC RECOVERY", IconFontSwing.buildIcon(FontAwesome.EXCLAMATION_TRIANGLE, 18f, iconColor));
        syncRecoverButton.setFont(new Font("Arial", Font.BOLD, 11));
        syncArea.add(syncRecoverButton);
        syncRecoverButton.setForeground(ANNEColors.COLOR_YELLOW);
        syncRecoverButton.setBackground(ANNEColors.COLOR_RED);
        syncRecoverButton.setVisible(true);
        // Hides the whole recovery area and the button, clears the label, then switches the
        // processor into sync recovery. The button stays hidden until an info dialog is closed,
        // because activateSyncRecovery shows syncArea but not the button.
        syncRecoverButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.out.println("set annode into sync recovery mode.");
                syncArea.setVisible(false);
                syncRecoverButton.setVisible(false);
                syncRecoverLbl.setText("");

                ANNE.getBlockchainProcessor().setSyncRecovery();
                }});

        bottomPanel.add(syncProgressBar, BorderLayout.LINE_END);
        // The node thread has not started at this point, so BPI may still be null. updateLoop
        // keeps retrying BPIINIT on each tick.
        if (BPI == null) {
            BPIINIT();
        }
        // pack computes preferred sizes, then the fixed size and setLocationRelativeTo(null)
        // centre the window, replacing the setLocation(0,0) from the start.
        pack();
        setSize(WIDTH_MAIN, HEIGHT_MAIN);
        setLocationRelativeTo(null);
        // The window icon is read from the classpath; an IOException is printed and the window
        // still opens without it.
        try { setIconImage(ImageIO.read(getClass().getResourceAsStream(iconLocation))); } catch (IOException e) { e.printStackTrace();}

        hideUntilReady();
        // Closing does nothing by default, so the only exit path is the confirm dialog below.
        // Answering No leaves the window and node running.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                int result = JOptionPane.showConfirmDialog(ANNEGUI.this,
                        "This will stop the annode. Are you sure?",
                    "Exit and stop annode", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.YES_OPTION) {
                    shutdown();
                    JAVAGUIUTILS.info(ANNEGUI.this,"SHUTTING DOWN ANNODE","The ANNODE Will close asap.  Shutting down processes....");
                }
            }
        });
        showWindow();

        // The Swing timer fires on the event thread every 1000 ms. Early ticks return at once
        // until ANNE reports a blockchain with a last block.
        new Timer(1000, e -> updateLoop()).start();
        ANNEGUI.INST = this;
        if (NetworkParametersAnneBase.getInstance() != null) { NetworkParametersAnneBase.getInstance().setANNEGUI(this); }
        logger.info("ANNEGUI LOADED");
        // The node runs on a separate plain thread so that its startup does not run on the thread
        // that built the window.
        new Thread(this::runANNE).start();
    }
    Boolean bMAXIMIZED = false;

    /**
     * Toggles between a screen-filling layout and the default sizes. If a previous call maximized,
     * this call restores 1024x590 (or the current defaults) and NORMAL state. Otherwise a request
     * containing MAXIMIZED_BOTH sizes the frames manually; any other state is passed straight to
     * the superclass.
     */
    public void setExtendedStateFFS_THIS_IS_BROKEN(int state) {
        int current_state = this.getExtendedState();
        System.out.println("current state:"+current_state);

        if (bMAXIMIZED) {
            bMAXIMIZED = false;
            this.setSize(WIDTH_MAIN, HEIGHT_MAIN);
            if (peerConsole != null) {this.peerConsole.setSize(WIDTH_MAIN,HEIGHT_CONSOLE);}
            if (peersFrame != null) {this.peersFrame.setSize(WIDTH_PEERS, HEIGHT_MAIN);}
            super.setExtendedState(JFrame.NORMAL);
            return;
        }

        if ((state & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
            System.out.println("ANNODE GUI IS MAXIMIZED");
            bMAXIMIZED = true;
        } else {
            super.setExtendedState(state);
            return;
        }

        // Screen space is split so the peers frame sits to the right and the console below.
        // Example: a 1920x1080 screen with both open gives main 1480x694, console 1480x386 and
        // peers 440x694. Frames that are not open leave that space to the main window.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = screenSize.width;
        int screenHeight = screenSize.height;
        int widthPeers=0;
        int heightConsole = 0;
        if (peerConsole != null) {heightConsole = HEIGHT_CONSOLE;}
        if (peersFrame != null) {widthPeers = WIDTH_PEERS;}

        int max_anne_gui_width = screenWidth - widthPeers;
        int max_anne_gui_height = screenHeight - heightConsole;
        this.setLocation(0,0);

        this.setSize(max_anne_gui_width, max_anne_gui_height);
        if (peerConsole != null) {this.peerConsole.setSize(max_anne_gui_width,heightConsole);}
        if (peersFrame != null) {this.peersFrame.setSize(widthPeers, max_anne_gui_height);}
    }
    /**
     * Appends "gui=1" to the arguments, for example ["x"] becomes ["x","gui=1"], and runs the
     * node. A SecurityException is swallowed. Any other exception is logged, shown in a dialog and
     * marked with "(STOPPED)" in the title and tray tooltip.
     */
    private void runANNE() {
        try {
            String[] newArr = new String[args.length + 1];
            System.arraycopy(args, 0, newArr, 0, args.length);
            newArr[newArr.length-1] = "gui=1";
            args = newArr;
            ANNE.main(args);
        } catch (SecurityException e) {
            // ignored
        }  catch (Exception t) {
            LOGGER.error(FAILED_TO_START_MESSAGE, t);
            showMessage(FAILED_TO_START_MESSAGE);
            onANNEStopped();
        }
    }
    /**
     * Called once the node is up. Each call adds the toolbar buttons and menus again, so it is
     * meant to run only once. The order matters: createGuiBtns creates announcementJM before
     * preloadAnnouncements needs it. Any exception is logged, and the remaining steps are skipped.
     */
    public void finishGUIBoot() {
        try {
            if (NetworkParametersAnneBase.getInstance() != null) {
                if (NAB == null) { NAB = NetworkParametersAnneBase.getInstance(); }
                NAB.setANNEGUI(ANNEGUI.this);
            }
            createGuiBtns();
            showTrayIcon();
            updateTitle();
            updateLoop();
            annecoinIco = ImgTools.loadScaledImageIcon("annecoin.png", 30,30);

            // A node that is not onboarded gets a pink root pane and a warning suffix in the
            // title; updateTitleOnboarded later restores the plain title and black background.
            if (NetworkParametersAnneBase.getInstance().nodeIsOnboarded()) {
                this.setTitle(saveTitle);
                this.repaint();
            } else {
                this.getRootPane().setBackground(ANNEColors.COLOR_PINK);
                this.setTitle(saveTitle+"[NOT ONBOARDED!!!!");
                this.repaint();
            }
            if (!bPRELOADED_ANNOUNCEMENTS) { preloadAnnouncements(); }
        } catch  (Exception t) {
            LOGGER.error("Could not determine if running in testnet mode", t);
        }
    }

    /**
     * The same mempool label logic as in updateLoop, for callers that only need that label
     * refreshed. It does nothing until BPI has been fetched.
     */
    public void updateMempoolOnly() {
        if (BPI != null) {
            if (!ANNE.getPropertyService().getBoolean(Props.MEMPOOL)) {
                mempoolLbl.setText("mempool OFF");
                mempoolLbl.setBackground(ANNEColors.COLOR_RED);
                mempoolLbl.setToolTipText("The Mempool is OFF on this ANNODE.");
            } else {
                mempoolLbl.setText(BPI.getMempoolSizes());
                if (!BPI.memPoolOK()) {
                    mempoolLbl.setBackground(ANNEColors.COLOR_RED);
                    mempoolLbl.setToolTipText("The Mempool is closed right now for RECEVING.");
                } else {
                    mempoolLbl.setBackground(ANNEColors.COLOR_MATTE);
                    mempoolLbl.setToolTipText("The Mempool is open for RECEIVING.");
                }
            }
        }
    }
    /**
     * Counts every non-null peer except self, and counts as agreeing those whose getGG is true.
     * Example: five remote peers with three agreeing show "peers 3 of 5". Nothing happens before
     * createGuiBtns has made the button.
     */
    public final void refreshXofY() {
        if (peerViewButton == null) { return; }
        int agreement = 0;
        int peers = 0;
        for (Peer peer : Peers.getAllPeers()) {
            if (peer == null) {continue;}
            if (peer.isSelf()) { continue; }
            peers++;
            if (peer.getGG()) {
                agreement++;
            }
        }
        peerViewButton.setText("peers "+agreement+" of "+peers);
        peerViewButton.repaint();
    }
    int loop_cnt = 0;
    /**
     * Once-per-second refresh. It returns early while there is no blockchain, last block or
     * processor. It then updates the mempool, mode text and time since the last block, shows
     * grace-mode countdowns, and finally picks one display state: corrupt, sleep, trouble message,
     * inconsistent ledger, or the normal state. Only the normal state updates the height, cycle
     * and brick labels.
     */
    public void updateLoop() {
        loop_cnt++;
        Blockchain blockChain = ANNE.getBlockchain();
        if (blockChain == null) {
            return;
        }
        // With the one-second timer this refreshes memory usage about every five seconds. Manual
        // clicks on the height label also advance loop_cnt.
        if (AMEM != null && loop_cnt %5 == 0) {
            AMEM.updateMemoryUsage();
        }

        Block block = blockChain.getLastBlock();
        if (block == null) {
            // not up yet
            return;
        }


        Convert.fromEpochTime(block.getTimestamp());

        String mode = "jm";
        String AMPname = "mm";
        Boolean bCONSISTENT = true;
        if (BPI == null) {
            BPIINIT();
        }
        if (BPI == null ) {return;} // not booted up yet

        refreshXofY();
        if (!ANNE.getPropertyService().getBoolean(Props.MEMPOOL)) {
            mempoolLbl.setText("mempool OFF");
            mempoolLbl.setBackground(ANNEColors.COLOR_RED);
            mempoolLbl.setToolTipText("The Mempool is OFF on this ANNODE.");
        } else {
            mempoolLbl.setText(BPI.getMempoolSizes());
            if (!BPI.memPoolOK()) {
                mempoolLbl.setBackground(ANNEColors.COLOR_RED);
                mempoolLbl.setToolTipText("The Mempool is closed right now for RECEVING.");
            } else {
                mempoolLbl.setBackground(ANNEColors.COLOR_MATTE);
                mempoolLbl.setToolTipText("The Mempool is open for RECEIVING.");
            }
        }
        AMPname = BPI.getAMPName();
        String modename = BPI.getANNODEMODEName();
        // Combined mode text, processor mode name and AMP name joined by "::", shown in infoLabel
        // by the normal and warning branches.
        mode = modename+"::"+AMPname;
        bCONSISTENT = BPI.__LEDGER_BALANCE_CONSISTENT;
        _blockHeight = block.getHeight();

        int secs_since_last_block = 999999;
        secs_since_last_block = BPI.secsSinceLastBlock();
        String selap = scatutils.timeElapsed(secs_since_last_block);
        timesince.setText(selap+" ago");

        // The base infoLabel colour comes from the AMP name: "MINING" green, "NOT MINING" gray,
        // anything else yellow. The state chain below may recolour it again.
        if (AMPname.equals("MINING")) {
            infoLabel.setBackground(ANNEColors.COLOR_GREEN);
            infoLabel.setOpaque(true);
            infoLabel.setForeground(Color.BLACK);
        } else if (AMPname.equals("NOT MINING")) {
            infoLabel.setBackground(Color.GRAY);
            infoLabel.setOpaque(true);
            infoLabel.setForeground(Color.WHITE);
        } else {
            infoLabel.setBackground(ANNEColors.COLOR_YELLOW);
            infoLabel.setOpaque(true);
            infoLabel.setForeground(Color.BLACK);
        }

        // In grace mode, -1 seconds left is shown as an unknown " ? " in red. Otherwise the yellow
        // countdown, the top candidate id and the wallet estimate are shown.
        if (BPI.isGraceMode()) {

            int secs_left = BPI.getLBC().secsLeftInGrace_GUI();
            if (secs_left == -1) {
                timenext.setText( " ? ");
                if (ANNEWALLET != null) { ANNEWALLET.updateEst(" ? "); }
                timenext.setVisible(true);
                timenext.setBackground(ANNEColors.COLOR_RED);
                timenext.setForeground(ANNEColors.COLOR_WHITESMOKE);
                futureblock.setVisible(false);
            } else {
                if (ANNEWALLET != null) { ANNEWALLET.updateEst(secs_left+" secs"); }
                timenext.setText(" grace left " + secs_left + " ");
                timenext.setVisible(true);
                timenext.setBackground(ANNEColors.COLOR_YELLOW);
                timenext.setForeground(ANNEColors.COLOR_BLACK);

                futureblock.setText(BPI.getLBC().getTopIdStr());
                futureblock.setVisible(true);
                futureblock.setBackground(ANNEColors.COLOR_YELLOW);
                futureblock.setForeground(ANNEColors.COLOR_BLACK);
            }
        }
        // The branches are exclusive and checked in priority order, so a corrupt processor hides
        // sleep, trouble and inconsistency. Only the final else updates the block height and cycle
        // labels.
        if (BPI.isCorrupt()) {
            infoLabel.setBackground(ANNEColors.COLOR_RED);
            infoLabel.setOpaque(true);
            infoLabel.setForeground(Color.WHITE);

            textArea.setBackground(ANNEColors.COLOR_RED);
            textArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
        } else if (BPI.isSleep()) {
            infoLabel.setBackground(ANNEColors.COLOR_TEIL);
            infoLabel.setOpaque(true);
            infoLabel.setForeground(Color.BLACK);
            textArea.setBackground(ANNEColors.COLOR_TEIL);
            textArea.setForeground(ANNEColors.COLOR_BLACK);
            infoLabel.setText("zzz");
        } else if (troubleMsg.length() > 0) {
            infoLabel.setText(troubleMsg+" mode: "+mode);
            infoLabel.setBackground(ANNEColors.COLOR_RED);
            infoLabel.setForeground(ANNEColors.COLOR_WHITESMOKE);
        } else if (!bCONSISTENT) {
            textArea.setBackground(ANNEColors.COLOR_RED);
            textArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
            infoLabel.setText("**DB INCONSISTENT** mode: "+mode);
        } else {
            if (NAB == null) {
                NAB = NetworkParametersAnneBase.getInstance();
            }
            // One-time registration of this window with the network parameters, done only if
            // nothing else has registered one.
            if (bTRYTOSETBACKPTR &&  NAB != null) {
                bTRYTOSETBACKPTR=false;
                if (NAB.getANNEGUI() == null) { NAB.setANNEGUI(this); }
            }
            TheMother mother = NAB.getTheMother();
            // Without TheMother the normal display cannot be filled in. The text area turns teal,
            // and the tick ends before the height and cycle labels are touched.
            if (mother == null) {
                // not even started yet
                System.out.println("TheMother not loaded yet.");
                textArea.setBackground(ANNEColors.COLOR_TEIL);
                textArea.setOpaque(true);
                textArea.setForeground(Color.BLACK);
                return;
            }

            // Brick display, checked in order: already bricked (red, current brick info), a future
            // brick point (yellow if this version is too old, green with "valid version" if not),
            // then non-mainnet (dark blue), then the normal matte look.
            if (NAB != null && NAB.isBricked()) {
                textArea.setBackground(ANNEColors.COLOR_RED);
                textArea.setOpaque(true);
                textArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
                brickedLbl.setVisible(true);
                moreinfoCurrentBrick.setVisible(true);
                pendingBrickedLbl.setVisible(false);
                moreinfoPendingBrick.setVisible(false);
                brickedBlocksleft.setVisible(false);
                } else if (NAB != null &&  NAB.FUTURE_BRICK_POINT != null) {
                    if (!ANNE.VERSION.isGreaterThanOrEqualTo(NAB.FUTURE_BRICK_POINT.brickMinVersion)) {
                        textArea.setBackground(ANNEColors.COLOR_YELLOW);
                        textArea.setOpaque(true);
                        textArea.setForeground(ANNEColors.COLOR_BLACK);
                        pendingBrickedLbl.setBackground(ANNEColors.COLOR_YELLOW);
                        pendingBrickedLbl.setForeground(ANNEColors.COLOR_BLACK);
                        brickedBlocksleft.setBackground(ANNEColors.COLOR_YELLOW);
                        brickedBlocksleft.setForeground(ANNEColors.COLOR_BLACK);
                    } else {
                        textArea.setBackground(ANNEColors.COLOR_GREEN);
                        textArea.setOpaque(true);
                        textArea.setForeground(ANNEColors.COLOR_BLACK);
                        pendingBrickedLbl.setBackground(ANNEColors.COLOR_GREEN);
                        pendingBrickedLbl.setForeground(ANNEColors.COLOR_BLACK);
                        brickedBlocksleft.setBackground(ANNEColors.COLOR_GREEN);
                        brickedBlocksleft.setForeground(ANNEColors.COLOR_BLACK);
                        pendingBrickedLbl.setText("valid version");
                    }
                    brickedLbl.setVisible(false);
                    pendingBrickedLbl.setVisible(true);
                    moreinfoCurrentBrick.setVisible(false);
                    moreinfoPendingBrick.setVisible(true);
                    brickedBlocksleft.setVisible(true);
                    // Blocks remaining is the activation height minus the current height. Example:
                    // 1500 − 1450 shows "50 more blocks". At zero or below, the counter and both
                    // info buttons are hidden, but the pending label stays visible.
                    brickedBlocksleft.setText((NAB.FUTURE_BRICK_POINT.activationBlock - _blockHeight)+" more blocks");
                    if (NAB.FUTURE_BRICK_POINT.activationBlock - _blockHeight <=0) {
                        moreinfoCurrentBrick.setVisible(false);
                        moreinfoPendingBrick.setVisible(false);
                        brickedBlocksleft.setVisible(false);
                    }
            } else if  (NAB != null && !NAB.isMAINNET()) {
                textArea.setBackground(ANNEColors.COLOR_DARK_BLUE);
                textArea.setOpaque(true);
                textArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
                brickedLbl.setVisible(false);
                moreinfoCurrentBrick.setVisible(false);
                pendingBrickedLbl.setVisible(false);
                moreinfoPendingBrick.setVisible(false);
            }
            else {
                textArea.setBackground(ANNEColors.COLOR_MATTE);
                textArea.setOpaque(true);
                textArea.setForeground(ANNEColors.COLOR_WHITESMOKE);
                brickedLbl.setVisible(false);
                moreinfoCurrentBrick.setVisible(false);
                pendingBrickedLbl.setVisible(false);
                moreinfoPendingBrick.setVisible(false);

            }
            lastBlock.setText("#"+_blockHeight);
            cycle.setText("c"+NAB.getMoonth(_blockHeight));
            infoLabel.setText("mode: "+mode);
        }
    }
    /**
     * Zero hides the queue counter; any other value shows it as plain digits.
     */
    public void updateSync(int blocksInQ) {
        if (blocksInQ == 0) {
            blocksInSyncQ.setText("");
            blocksInSyncQ.setVisible(false);
        } else {
            blocksInSyncQ.setText(blocksInQ+"");
            blocksInSyncQ.setVisible(true);
        }
    }
    /**
     * The label shows the signal delta, while the wallet estimate adds 30 seconds. Example: a
     * delta of 12 shows "signal in 12s" and sends "42 secs" to the wallet. It also hides the
     * future-block label.
     */
    public void updateSelfForgeDelta(int delta) {
        timenext.setText(" signal in "+delta+"s ");
        if (ANNEWALLET != null) { ANNEWALLET.updateEst((delta+30)+" secs"); }
        timenext.setVisible(true);
        timenext.setBackground(ANNEColors.COLOR_BLUE);
        timenext.setForeground(ANNEColors.COLOR_BLACK);
        timenext.repaint();
        futureblock.setVisible(false);
    }
    public void refreshForNewTopCandidate() {
        if (peersFrame != null) {peersFrame.newFutureTop();}
    }
    /**
     * Only logs the height and clears any pending sync recovery; blockId is not used further.
     */
    public void clearForNewLiveModeBlock(int h, long blockId) {
        CDEBUG.printf2(CDEBUG.CYAN,"(clearForNewLiveModeBlock)",CDEBUG.YELLOW,"#"+h);
        deActivateSyncRecovery();
    }
    /**
     * Resets the countdown and future-block labels to the neutral gray state and clears the wallet
     * estimate, without telling other frames about a block.
     */
    public void nudge() {
        timenext.setText("");
        if (ANNEWALLET != null) { ANNEWALLET.updateEst(""); }
        timenext.setVisible(true);

        timenext.setBackground(ANNEColors.COLOR_GRAY);
        timenext.setForeground(ANNEColors.COLOR_BLACK);
        timenext.repaint();

        futureblock.setText("");
        futureblock.setVisible(false);
        futureblock.setBackground(ANNEColors.COLOR_GRAY);
        futureblock.setForeground(ANNEColors.COLOR_BLACK);
        futureblock.repaint();
    }
    /**
     * Does the same reset as nudge, then forwards the new height to the open peers, wallet and
     * cron frames. The forwarding is queued on the event thread, so it runs after this method
     * returns.
     */
    public void refreshForNewBlock(int h, long blockId) {
        timenext.setText("");
        if (ANNEWALLET != null) { ANNEWALLET.updateEst(""); }
        timenext.setVisible(true);

        timenext.setBackground(ANNEColors.COLOR_GRAY);
        timenext.setForeground(ANNEColors.COLOR_BLACK);
        timenext.repaint();

        futureblock.setText("");
        futureblock.setVisible(false);
        futureblock.setBackground(ANNEColors.COLOR_GRAY);
        futureblock.setForeground(ANNEColors.COLOR_BLACK);
        futureblock.repaint();

        SwingUtilities.invokeLater(() -> {
            if (peersFrame != null) { peersFrame.inbound_newblock(h, blockId); }
            if (ANNEWALLET != null) { ANNEWALLET.inbound_newblock(h); }
            if (ANCRON_FRAME != null) { ANCRON_FRAME.inbound_newblock(h); }
        });
    }
    /**
     * Hides all brick indicators. The next updateLoop tick shows them again if NAB still reports a
     * brick state.
     */
    public void clearBrick() {
        brickedLbl.setVisible(false);
        brickedLbl.repaint();
        pendingBrickedLbl.setVisible(false);
        pendingBrickedLbl.repaint();
        brickedBlocksleft.setText("");
        brickedBlocksleft.setVisible(false);
        brickedBlocksleft.repaint();
    }
    public void updateConGood(int consecutive_goods) {
        con_good.setText(consecutive_goods+"");
    }

    public void updateConBad(int consecutive_bads) {
        con_bad.setText(consecutive_bads+"");
    }
    /**
     * Formats with the default locale's grouping. Example: 1234567 shows as "1,234,567" under an
     * English locale.
     */
    public void updateRelons(int relons) {
        cnt_relons = relons;
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(true);
        String relonsC = numberFormat.format(relons);
        relonsData.setText(relonsC+"");
    }
    /**
     * The colour depends on the absolute value, so negative adjustments are graded like positive
     * ones. Example: −600 is shown as "-600ms" in orange, 250 in yellow, 1500 in red and 199 in
     * green.
     */
    public void updateCTAdjust(int ms) {
        String lbl="";
        if (Math.abs(ms) > 999) {
            float rounded = Math.round(ms /100.0f)/10.0f;
            lbl = rounded+"sec";
        }
        else { lbl = ms+"ms"; }
        Color timeColor = null;
        if (Math.abs(ms) > 1499) {
            timeColor = ANNEColors.COLOR_RED;
        } else if (Math.abs(ms) >= 500) {
            timeColor = ANNEColors.COLOR_ORANGE;
        } else if (Math.abs(ms) >= 200) {
            timeColor = ANNEColors.COLOR_YELLOW;
        } else {
            timeColor = ANNEColors.COLOR_GREEN;
        }
        ct_adjust_active.setText(lbl);
        ct_adjust_active.setForeground(timeColor);
        ct_adjust_active.repaint();
    }
    public void updateNeurons(int neurons) {
        cnt_neurons = neurons;
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(true);
        String neuronsC = numberFormat.format(neurons);
        neuronsData.setText(neuronsC+"");
    }
    /**
     * OK hides the reason and restores the matte panel. KEEP_TRYING shows a yellow boot-delay note
     * with the reason but leaves the panel colour unchanged. Every other status shows red OFF with
     * the reason, clears the countdown and wallet estimate, and turns the whole counters row red.
     */
    public void updateMiningStatus(BlockchainProcessorImpl.RUNTIME_MINING_STATUS rms, String reason)  {
        if ( rms == BlockchainProcessorImpl.RUNTIME_MINING_STATUS.OK) {
            mining_status.setBackground(ANNEColors.COLOR_MATTE);
            mining_status.setForeground(ANNEColors.COLOR_GREEN);
            mining_status.setText("ok ");
            mining_status_reason.setVisible(false);
            bottomPanel2.setBackground(ANNEColors.COLOR_MATTE);
            mining_status.setFont(new Font("Arial", Font.PLAIN, 12));
        } else if (rms == BlockchainProcessorImpl.RUNTIME_MINING_STATUS.KEEP_TRYING) {
            mining_status.setBackground(ANNEColors.COLOR_MATTE);
            mining_status.setForeground(ANNEColors.COLOR_YELLOW);
            mining_status.setText("1 block boot delay ");
            mining_status_reason.setText(reason+" ");
            mining_status_reason.setVisible(true);
            mining_status.setFont(new Font("Arial", Font.PLAIN, 14));
        }
        else {
            mining_status.setBackground(ANNEColors.COLOR_MATTE);
            mining_status.setForeground(ANNEColors.COLOR_RED);
            mining_status.setText("OFF ");
            mining_status.setFont(new Font("Arial", Font.PLAIN, 16));

            mining_status_reason.setBackground(ANNEColors.COLOR_WHITESMOKE);
            mining_status_reason.setForeground(ANNEColors.COLOR_RED);
            mining_status_reason.setText(reason + " ");
            mining_status_reason.setVisible(true);
            timenext.setText("");
            if (ANNEWALLET != null) { ANNEWALLET.updateEst(""); }
            bottomPanel2.setBackground(ANNEColors.COLOR_RED);
        }
        mining_status_reason.repaint();
        mining_status.repaint();
        bottomPanel2.repaint();
    }
    /**
     * Going online or offline also resets the mining status. Coming back online always reports OK,
     * whatever the state was before the outage.
     */
    public void setInternetOn() {
        updateMiningStatus(BlockchainProcessorImpl.RUNTIME_MINING_STATUS.OK,"");
        internetOff.setVisible(false);
        internetOff.repaint();
    }
    public void setInternetOff() {
        updateMiningStatus(BlockchainProcessorImpl.RUNTIME_MINING_STATUS.INTERNET_OFF,"internet is off");
        internetOff.setVisible(true);
        internetOff.repaint();
    }
    /**
     * Adds a SOLO and/or SM tag for the self peer's subscriptions and marks its share address in
     * either case. The tag strip is shown only when at least one subscription is set.
     */
    public void setSelfMiningTags() {
        if (Peers.selfPeer != null) {
            PeerImpl peer = Peers.selfPeer;
            if (Peers.selfPeer.getSubSolo() || Peers.selfPeer.getSubShare()) {
                if (Peers.selfPeer.getSubSolo()) {
                    peer.setShareAddress(true);
                    updateSelfTags("SOLO", ANNEColors.COLOR_BLUE, ANNEColors.COLOR_BLACK);
                }
                if (Peers.selfPeer.getSubShare()) {
                    peer.setShareAddress(true);
                    updateSelfTags("SM", ANNEColors.COLOR_BLUE, ANNEColors.COLOR_BLACK);
                }
                selfTags.setVisible(true);
            }
        }
    }
    public void updateSelfTags(String tag, Color background, Color foreground) {
        selfTags.addTag(tag, background, foreground);
    }
    /**
     * The next four methods only recolour the sync progress bar per mode; inception also resets
     * the value to 0 and the text to "/na".
     */
    public void updateProgressLive() {
        syncProgressBar.setBackground(ANNEColors.COLOR_BLACK);
        syncProgressBar.setForeground(ANNEColors.COLOR_GREEN);
        syncProgressBar.setStringPainted(true);
        syncProgressBar.repaint();
    }
    public void updateProgressSync() {
        syncProgressBar.setBackground(ANNEColors.COLOR_BLACK);
        syncProgressBar.setForeground(ANNEColors.COLOR_YELLOW);
        syncProgressBar.setStringPainted(true);
        syncProgressBar.repaint();
    }
    public void updateProgressSyncRecover() {

        syncProgressBar.setBackground(ANNEColors.COLOR_WHITESMOKE);
        syncProgressBar.setForeground(ANNEColors.COLOR_RED);
        syncProgressBar.setStringPainted(true);
        syncProgressBar.repaint();
    }
    public void updateProgressInception() {
        syncProgressBar.setBackground(ANNEColors.COLOR_MATTE);
        syncProgressBar.setForeground(ANNEColors.COLOR_TEIL);
        syncProgressBar.setValue(0);
        syncProgressBar.setString("/na");
        syncProgressBar.setStringPainted(true);
        syncProgressBar.repaint();
    }
    /**
     * Recovery start and finish are forwarded only to frames that are currently open.
     */
    public void SR_start() {
        if (peerConsole != null) { peerConsole.SR_start(); }
        if (peersFrame != null) { peersFrame.SR_start(); }
    }
    public void SR_done() {
        if (peerConsole != null) { peerConsole.SR_done(); }
        if (peersFrame != null) { peersFrame.SR_done(); }
    }
    /**
     * Clearing SRT also makes the recovery info button ignore clicks until a new target is
     * activated.
     */
    public void deActivateSyncRecovery() {
        SRT = null;
        syncArea.setVisible(false);
        syncRecoverLbl.setText("");
    }
    public void manuallySetSRT(SyncRecoveryTarget SRT) {
        this.SRT = SRT;
    }
    /**
     * Shows the recovery area with the rollback distance, for example 7 blocks back shows "-7
     * block". The start button's own visibility is not changed here.
     */
    public void activateSyncRecovery(SyncRecoveryTarget SRT) {
        this.SRT = SRT;
        System.out.println("activating sync recovery in ANNDGUI.");
        syncArea.setVisible(true);
        syncRecoverLbl.setText("-"+SRT.getBlocksBack()+" block");
    }
    /**
     * The beep is read from the classpath through the class loader of the weupnp Main class. The
     * stream is read again on each call, because a clip consumes it.
     */
    public void playInviteSound() {
        if (inviteAudioStream == null) {
            try {
                InputStream fs =  Main.class.getClassLoader().getResourceAsStream("wav/beep.wav");
                inviteAudioStream = AudioSystem.getAudioInputStream(fs); //read wav
                __loadClip(inviteAudioStream);
                inviteAudioStream = null;
            } catch (UnsupportedAudioFileException | IOException e) {
                e.printStackTrace();
            }
        } else {
            __loadClip(inviteAudioStream);
        }
    }
    /**
     * Reads from a path relative to the working directory on each call, because a clip consumes
     * the stream. If loading fails, the field stays null and no sound is played.
     */
    public void playNewMsgSound() {
        if (newMsgAudioStream == null) {
            try {
                newMsgAudioStream = AudioSystem.getAudioInputStream(new File("bin/main/mp3/new_message.mp3" )) ;
            } catch (UnsupportedAudioFileException | IOException e) {
                e.printStackTrace();
            }
        }
        if (newMsgAudioStream != null) { __loadClip(newMsgAudioStream); newMsgAudioStream = null; }
    }

    /**
     * Opens the stream into a new Clip, rewinds it to the start and starts it. The Clip is
     * closed by a line listener once playback stops.
     */
    private void __loadClip(AudioInputStream ais) {
        try {
            Clip clip = AudioSystem.getClip();
            clip.addLineListener(ev -> {
                if (ev.getType() == LineEvent.Type.STOP) { clip.close(); }
            });
            try {
                clip.open(ais);
                clip.setMicrosecondPosition(0);
                clip.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (LineUnavailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * The shutdown relon is recorded on the calling thread first. Node shutdown, tray icon removal
     * and System.exit(0) then run on a new thread, so the caller can still show its shutting-down
     * dialog.
     */
    private void shutdown() {
        NetworkParametersAnneBase.getInstance().makeLastKnownAnnodeShudownRelon();
        System.out.println("  SHUTDOWN AND REMOVE TRAY ICON HERE");

        new Thread(() -> {
            ANNE.shutdown(false);
            if (trayIcon != null && SystemTray.isSupported()) {
                SystemTray.getSystemTray().remove(trayIcon);
            }
            System.exit(0);
        }).start();
    }
    private void reboot() {
        Annode.master_reboot();
    }

    /**
     * Re-registers this window with the network parameters and creates the tray icon only once;
     * later calls keep the existing icon.
     */
    private void showTrayIcon() {
        if (NetworkParametersAnneBase.getInstance() != null) { NetworkParametersAnneBase.getInstance().setANNEGUI(this); }
        if (trayIcon == null) {
            trayIcon = createTrayIcon();
        }
    }
    /**
     * Grows the peers frame 5 pixels every 10 ms until it reaches newWidth. The starting width and
     * height are read from peerConsole, which must be open. Example: 400 to 440 takes 8 ticks.
     */
    public void animatePeersConsoleWidth(int newWidth) {
        Timer timer = new Timer(10, new ActionListener() {
            int currentWidth = peerConsole.getWidth();
            int currentHeight = peerConsole.getHeight();
            int targetWidth = newWidth;
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentWidth < targetWidth) {
                    currentWidth += 5;
                }

                if (peersFrame == null) { ((Timer) e.getSource()).stop(); return; }
                peersFrame.setSize(currentWidth, currentHeight);
                if (currentWidth >= targetWidth) {
                    ((Timer) e.getSource()).stop();
                }
            }
        });
        timer.start();
    }

    public void launchOnionAnalysisFor(int uid) {
        openDebugConsole();
        peerConsole.launchOnionAnalysisFor(uid);
    }
    /**
     * Creates the console once, spanning the main and peers widths (1464 pixels with the
     * defaults). It is placed just under the main window with a 20-pixel overlap, and an existing
     * CDEBUG frame is reused. Every known peer is loaded into it. Closing it disposes it, detaches
     * CDEBUG and sets the field back to null.
     */
    public void openDebugConsole() {
        if (peerConsole != null) { return; }
        int width = WIDTH_MAIN+WIDTH_PEERS;
        peerConsole = new PeerConsole(this, width, HEIGHT_CONSOLE);
        peerConsole.setLayout(null);
        peerConsole.setSize(width, HEIGHT_CONSOLE);
        peerConsole.setTextPaneSize(width,HEIGHT_CONSOLE);
        int frame2X = this.getX();
        int frame2Y = this.getY() + getHeight()-20;
        peerConsole.setLocation(frame2X, frame2Y);
        peerConsole.setVisible(true);
        peerConsole.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        peerConsole.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                peerConsole.setVisible(true);
                peerConsole.dispose();
                if (CDEBUG.instance != null) { CDEBUG.instance.disposePeerConsole(); }
                peerConsole = null;
            }
        });

        // An already-open CDEBUG instance is adopted so both share the same console; either way
        // the console is attached through setPC.
        if (CDEBUG_INST == null && CDEBUG.instance != null) {
            /* reuse existing CDEBUG frame opened */
            CDEBUG_INST = CDEBUG.instance;
        }
        if (CDEBUG_INST == null) {
            CDEBUG_INST = new CDEBUG();
            CDEBUG_INST.setPC(peerConsole);
        } else {
            CDEBUG_INST.setPC(peerConsole);
        }
        for (Peer peer : Peers.getAllPeers()) {
            peerConsole.loadPeer(peer.getUID(),peer.getFrenly());
        }

    }
    public void pipeDebugMessage(String debug) {
    }
    /**
     * Passes the three mode probabilities straight to the bars. The bars are built with a 0 to 100
     * range, so callers are expected to send values on that scale.
     */
    public void udpateModeFuzzies(Double live, Double sync, Double syncRecovery) {
        modeLive.setNewVal(live);
        modeSync.setNewVal(sync);
        modeSyncRecovery.setNewVal(syncRecovery);
    }
    private JButton popOff1Button = null;
    private JButton popOff10Button = null;
    /**
     * Both pop-off methods use buttons created in createGuiBtns, so they must not be called before
     * finishGUIBoot.
     */
    public void showPopoffBtns() {
        CDEBUG.printf(CDEBUG.CYAN,"Annode is now showing popoff button.  Problem detected");
        popOff1Button.setVisible(true);
        popOff10Button.setVisible(true);
        popOff1Button.repaint();
        popOff10Button.repaint();
    }
    public void hidePopoffBtns() {
        popOff1Button.setVisible(false);
        popOff10Button.setVisible(false);
        popOff1Button.repaint();
        popOff10Button.repaint();
    }
    /**
     * Clears state before a pop-off: processor show-stoppers, the mempool, known bad blocks, the
     * highest-high marker and four caches. It always returns true, so the callers' early-return
     * check never stops a pop.
     */
    private Boolean popPrep() {
        BPI.resetShowStoppersForPop();
        ANNE.getTransactionProcessor().nukeTheMempool();
        ANNE.getBlockchainProcessor().resetKnownBadBlocks();
        ANNE.getBlockchainProcessor().resetHighestHigh();
        NEURONCACHE.nukeEntireCache();
        RELONCACHE.nukeEntireCache();
        COLLABCACHE3.nukeEntireCache();
        ANNEIDCACHE.nukeEntireCache();
        return true;
    }
    JButtonWithBadge btnANNECables=null;
    public Boolean bAUDOLAUNCHDMS = true;

    /**
     * A non-zero count also plays the cable notification sound; zero updates the badge silently.
     */
    public void updateCablesBadgeGUI(int num) {
        if (num != 0) {
            playMp3("cable_notify");
        }
        CDEBUG.printf2(CDEBUG.CYAN,"updateC@blesBadgeGUI",CDEBUG.YELLOW,num+"");
        btnANNECables.setBadgeCount(num);
        btnANNECables.revalidate();
        btnANNECables.repaint();
    }
    /**
     * The popup menu is built first, but the icon is returned only when the tray is supported. If
     * the configured icon location has changed, the window icon is reloaded. Any exception gives
     * null and an info log.
     */
    private TrayIcon createTrayIcon() {
        MenuItem showItem = new MenuItem("Show the annode GUI");
        MenuItem shutdownItem = new MenuItem("Shutdown the annode");
        MenuItem restartItem = new MenuItem("restart (experimental)");
        PopupMenu popupMenu = new PopupMenu();

        showItem.addActionListener(e -> showWindow());
        shutdownItem.addActionListener(e -> shutdown());
        restartItem.addActionListener(e -> reboot());

        popupMenu.add(showItem);
        popupMenu.add(shutdownItem);
        popupMenu.add(restartItem);

        try {
            if (!SystemTray.isSupported()) {
                CDEBUG.printf(CDEBUG.RED,"system tray is not supported");
                return null;
            }
            String newIconLocation = ANNE.getPropertyService().getString(Props.ICON_LOCATION);
            if (!newIconLocation.equals(iconLocation)) {
                iconLocation = newIconLocation;
                setIconImage(ImageIO.read(getClass().getResourceAsStream(iconLocation)));
            }
            TrayIcon newTrayIcon = new TrayIcon(Toolkit.getDefaultToolkit().createImage(ANNEGUI.class.getResource(iconLocation)), "Annnode", popupMenu);

            // The tray image is scaled to 24x24 pixels with smooth scaling before the icon is
            // added to the tray.
            newTrayIcon.setImage(newTrayIcon.getImage().getScaledInstance(24,24, Image.SCALE_SMOOTH));
            SystemTray systemTray = SystemTray.getSystemTray();
            systemTray.add(newTrayIcon);

            newTrayIcon.displayMessage("Annode Running", "Annode is running on background, use this icon to interact with it.", TrayIcon.MessageType.INFO);
            return newTrayIcon;
        }  catch (Exception e) {
            LOGGER.info("Could not create tray icon");
            return null;

        }
    }

    private void showWindow() {
        setVisible(true);
    }

    /**
     * Re-posts itself onto the event thread when called from elsewhere, so the peers view is only
     * touched on the Swing thread.
     */
    public void refreshPeerEQ(PeerEQ eq, int UID) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> refreshPeerEQ(eq,UID));
            return;
        }
        if (peersFrame != null) { peersFrame.refreshPeerEQ(eq,UID); }
        return;
    }

    /**
     * Target height is the current height minus n, for example 1000 − 10 = 990. The pop runs on a
     * new thread; the buttons reappear and sync mode is forced again on the event thread once
     * the pop finishes.
     */
    private void popOff(int numberOfBlocks) {
        LOGGER.info("Pop off requested.");
        popOff1Button.setVisible(false);
        popOff10Button.setVisible(false);
        BPI.forceANNODEMODESYNC();
        ANNE.getBlockchainProcessor().clearSRG();

        int height = ANNE.getBlockchain().getLastBlock().getHeight() - numberOfBlocks;
        popOff1Button.setVisible(false);
        popOff10Button.setVisible(false);
        updateLoop();
        Thread thread = new Thread(() -> {
            try {
                ANNE.getBlockchainProcessor().popOffToHeight(height);
            } finally {
                //  Reset Buttons
                SwingUtilities.invokeLater(() -> {
                    BPI.forceANNODEMODESYNC();
                    popOff1Button.setVisible(true);
                    popOff10Button.setVisible(true);
                });
            }
        });
        thread.start();
    }
    /**
     * Opens ./conf/<CONF_OVERRIDE>, or ./conf/node.properties when no override is set, in a
     * maximized text viewer. A missing file gives an error dialog instead.
     */
    private void editConf() {
        String conf_used = ANNE.CONF_OVERRIDE;
        if (conf_used == null) { conf_used = "node.properties"; }
        File file = new File("./conf", conf_used);
        if (!file.exists()) {
            JOptionPane.showMessageDialog(this, "Could not find conf file: node-default.properties", "File not found",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        TextFileViewer viewer = new TextFileViewer("./conf", conf_used);

        viewer.setExtendedState(JFrame.MAXIMIZED_BOTH);
        viewer.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        viewer.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewer.dispose();
            }
        });
    }
    public void openWebUi(String path) {
        try {
            PropertyService propertyService = ANNE.getPropertyService();
            int port = ANNE.DEFAULT_WEB_PORT;
            String httpPrefix = propertyService.getBoolean(Props.API_SSL) ? "https://" : "http://";
            String address = httpPrefix + "localhost:" + port + path;

            try {
                Desktop.getDesktop().browse(new URI(address));
            } catch (Exception e) {
                LOGGER.error("Could not open browser", e);
                showMessage("Error opening web UI. Please open your browser and navigate to " + address);
            }
        } catch (Exception e) {
            LOGGER.error("Could not access PropertyService", e);
            showMessage("Could not open web UI as could not read the configuration file.");
        }
    }
    /**
     * Asks the user on the event thread. Approval stores a random int audit id on the peer and
     * queues a signal carrying it; a decline queues a signal without an id. The reply goes out
     * with the peer's next outgoing signal, not from here.
     */
    public void popupAuditRequest(Peer peer) {
        PeerImpl pi = (PeerImpl) peer;
        String peerName = peer.getFrenlyOr();

        SwingUtilities.invokeLater(() -> {
            String confirmMsg = "Peer " + peerName + " wants to do a full neuron audit that requires your approval";
            int result = JOptionPane.showConfirmDialog(this,confirmMsg,"FULL AUDIT NEURON Confirmation", JOptionPane.YES_NO_OPTION);
            JsonObject signal = new JsonObject();
            if (result == JOptionPane.YES_OPTION) {
                signal.addProperty("neuron_audit_wait_answer", "approved");
                int audit_id = new Random().nextInt();
                pi.setLastAuditId(audit_id);
                signal.addProperty("neuron_audit_id",audit_id);
                pi.setNextOutSignal(signal);
            } else {
                signal.addProperty("neuron_audit_wait_answer", "declined");
                pi.setNextOutSignal(signal);
            }
        });
    }
    /**
     * The answer is dropped when the peers window is closed or has no view for this peer.
     */
    public void handleNeuronAuditAnswer(Peer peer, String answer, Integer neuron_audit_id) {
        if (peersFrame == null) { return; }
        PeerView pv = peersFrame.getPeerViewByUID(peer.getUID());
        if (pv == null) { return ; }
        pv.auditReqApproval(answer,neuron_audit_id);
    }
    /**
     * Focuses an existing peers window. Otherwise it creates one at the main window's right edge
     * and height, registers it with Peers, and on first use adds a move listener that keeps the peers frame to
     * the right and the console below. It also opens the console.
     */
    public void peersBtnClick() {
        if (peersFrame != null) { peersFrame.toFront();
        peersFrame.requestFocus();return;}
        peersFrame = new PeersView(this, BPI,WIDTH_PEERS, getHeight());
        Peers.setPeersFrame(peersFrame);
        peersFrame.setLayout(null);
        peersFrame.setSize(WIDTH_PEERS, getHeight());
        int frame2X = getX()+getWidth();
        int frame2Y = getY();
        peersFrame.setLocation(frame2X, frame2Y);
        peersFrame.setVisible(true);
        peersFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        if (peersMoveListener == null) {
        peersMoveListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) { }

            // Handle the move (drag) event of the owner JFrame
            @Override
            public void componentMoved(ComponentEvent e) {
                if (peersFrame != null) {
                    peersFrame.setLocation(ANNEGUI.this.getX()+ANNEGUI.this.getWidth(), getY());
                    if (peerConsole != null) { peerConsole.setLocation(getX(), getY()+getHeight()); }
                } else {
                    if (peerConsole != null) { peerConsole.setLocation(getX(), getY()+getHeight()); }
                }
                int frame2X = getX()+getWidth();
                int frame2Y = getY();
                if (peersFrame != null) { peersFrame.setLocation(frame2X, frame2Y); }
            }
        };
        this.addComponentListener(peersMoveListener);
        }

        // Closing the peers window disposes it, clears the field and unregisters it from Peers, so
        // the next click creates a fresh one.
        peersFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                peersFrame.dispose();
                peersFrame = null;
                Peers.clearPeersFrame();
            }
        });
        openDebugConsole();
        if (peersFrame != null) {
            peersFrame.setLocation(getX()+getWidth(), getY());
            if (peerConsole != null) { peerConsole.setLocation(getX(), getY()+getHeight()); }
        } else {
            if (peerConsole != null) { peerConsole.setLocation(getX(), getY()+getHeight()); }
        }
        int frame2Xx = getX()+getWidth();
        int frame2Yx = getY();
        if (peersFrame != null) { peersFrame.setLocation(frame2Xx, frame2Yx); }
    }

    /**
     * Builds the top-bar buttons and menus that need the running node. Pop-off buttons start
     * hidden, and bDEV (false by default) adds the developer buttons. Each new frame is opened on
     * the event thread and tracked in its field.
     */
    private void createGuiBtns() {
        ANNEGUI THIS = this;

        popOff1Button = new JButton("Pop 1", IconFontSwing.buildIcon(FontAwesome.STEP_BACKWARD, 18f, ANNEColors.COLOR_WHITESMOKE));
        popOff1Button.setBackground(ANNEColors.COLOR_RED);
        popOff1Button.setForeground(ANNEColors.COLOR_WHITESMOKE);
        popOff1Button.setFont(new Font("Arial", Font.BOLD, 10));
        popOff1Button.putClientProperty("JButton.buttonType", "roundRect");

        Icon ico33 = IconFontSwing.buildIcon(GoogleMaterialDesignIcons.FAST_REWIND, 18f, ANNEColors.COLOR_WHITESMOKE);
        popOff10Button = new JButton("Pop 10",ico33);
        popOff10Button.setBackground(ANNEColors.COLOR_RED);
        popOff10Button.setForeground(ANNEColors.COLOR_WHITESMOKE);
        popOff10Button.setFont(new Font("Arial", Font.BOLD, 10));
        popOff10Button.putClientProperty("JButton.buttonType", "roundRect");

        peerViewButton = new JButton("peers", IconFontSwing.buildIcon(FontAwesome.RECYCLE, 18f, ANNEColors.COLOR_GREEN));
        peerViewButton.setBackground(ANNEColors.COLOR_BLACK);
        peerViewButton.setForeground(ANNEColors.COLOR_GREEN);
        peerViewButton.setFont(new Font("Arial", Font.BOLD, 11));

        // popPrep runs immediately on the click. The pop itself and the recovery reset are queued
        // with invokeLater, so they run after this handler returns.
        popOff1Button.addActionListener(e -> {
            if (!popPrep()) { return; }
            SwingUtilities.invokeLater( () -> {
                popOff(1);
                deActivateSyncRecovery();
            });
        });

        popOff10Button.addActionListener(e -> {
            if (!popPrep()) { return; }
            SwingUtilities.invokeLater( () -> {
                popOff(10);
                deActivateSyncRecovery();
            });
        });

        popOff10Button.setVisible(true);
        popOff1Button.setVisible(true);

        top_bar_left.add(popOff10Button);
        top_bar_left.add(popOff1Button);

        peerViewButton.addActionListener(e -> peersBtnClick());
        top_bar_left.add(peerViewButton);

        hidePopoffBtns();

        ImageIcon iconANCRON = ImgTools.loadScaledImageIcon("ANCRON.png",24,24);
        JButton btnANCRON = new JButton("", iconANCRON);
        btnANCRON.setOpaque(true);
        btnANCRON.setFont(new Font("Arial", Font.BOLD, 10));
        btnANCRON.setBackground(ANNEColors.COLOR_TRANSPARENT);
        btnANCRON.setOpaque(false);
        btnANCRON.setToolTipText("AnCRON jobs to schedule things for this local ANNODE");
        // The cron frame opens at the main window's position and size; a second click only brings
        // it to front.
        btnANCRON.addActionListener(e -> {
            if (ANCRON_FRAME != null) { ANCRON_FRAME.toFront(); ANCRON_FRAME.requestFocus(); return; }
            SwingUtilities.invokeLater( () -> {
                ANCRON_FRAME = new ANCRON_OBJ(this, getWidth(),getHeight());
                ANCRON_FRAME.setLocation(THIS.getX(),THIS.getY());
                ANCRON_FRAME.setVisible(true);
                ANCRON_FRAME.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                ANCRON_FRAME.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        ANCRON_FRAME.dispose();
                        ANCRON_FRAME = null;
                    }
                });
            });
        });
        top_bar_middle.add(btnANCRON);

        if (bDEV) {
            // annode developer window
            ImageIcon iconANNODER = ImgTools.loadScaledImageIcon("DB_ico.png", 24, 24);
            JButton btnANNODER = new JButton("", iconANNODER);
            btnANNODER.setOpaque(true);
            btnANNODER.setFont(new Font("Arial", Font.BOLD, 10));
            btnANNODER.setBackground(ANNEColors.COLOR_TRANSPARENT);
            btnANNODER.setOpaque(false);
            btnANNODER.setToolTipText("ANOODER - controller of worlds.");
            btnANNODER.addActionListener(e -> {
                if (ANNODER_FRAME != null) {
                    ANNODER_FRAME.toFront();
                    ANNODER_FRAME.requestFocus();
                    return;
                }
                // Opening the developer frame fades the main window out and the new frame in;
                // closing reverses the fades and disposes the frame only when its fade-out
                // completes.
                SwingUtilities.invokeLater(() -> {
                   ANNODER_FRAME = new ANNODER_FRAME();
                   ANNODER_FRAME.setLocation(0, 0);
                   ANNODER_FRAME.setVisible(true);
                   ANNODER_FRAME.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                   annimation.fadeOut(ANNEGUI.getInstance());
                    annimation.fadeIn(ANNODER_FRAME, () -> {
                        System.out.println("ANNODER_FRAME INIT");
                    });
                   ANNODER_FRAME.addWindowListener(new WindowAdapter() {
                       public void windowClosing(WindowEvent e) {
                           ANNEGUI thisannegui = ANNEGUI.getInstance();
                           annimation.fadeIn(thisannegui);
                           annimation.fadeOut(ANNODER_FRAME, () -> {
                               ANNODER_FRAME.dispose();
                               ANNODER_FRAME = null;
                           });
                       }
                   });
                });
            });
            top_bar_middle.add(btnANNODER);
        }

        if (bDEV) {
            JButton btnLocalNeurons=null;

            btnLocalNeurons = scatutils.localButton("");
            btnLocalNeurons.setFont(new Font("Arial", Font.BOLD, 10));
            btnLocalNeurons.setBackground(ANNEColors.COLOR_TRANSPARENT);
            btnLocalNeurons.setOpaque(false);
            btnLocalNeurons.addActionListener( (e-> {
                if (LNE != null) {
                    LNE.toFront();
                    LNE.requestFocus();
                    return;
                } else {
                    launchGhosts();
                }
            }));
            top_bar_middle.add(btnLocalNeurons);
        }

        if (bDEV) {
            ImageIcon iconANNKH = ImgTools.loadScaledImageIcon("ANNKH.png", 24, 24, ANNEColors.COLOR_WHITESMOKE);
            JButton btnANNKH = new JButton("", iconANNKH);
            btnANNKH.setOpaque(true);
            btnANNKH.setFont(new Font("Arial", Font.BOLD, 10));
            btnANNKH.setBackground(ANNEColors.COLOR_TRANSPARENT);
            btnANNKH.setOpaque(false);
            btnANNKH.setToolTipText("ANNKH - Maker of neurons.");
            btnANNKH.addActionListener(e -> JAVAGUIUTILS.info(THIS, "coming soon", "ANNKH - maker of neurons"));
            top_bar_middle.add(btnANNKH);
        }

        ImageIcon iconANTOR = ImgTools.loadScaledImageIcon("ANTOR_white.png", 24, 24,ANNEColors.COLOR_BLACK);
        JButtonWithBadge btnANTOR = new JButtonWithBadge("", iconANTOR, ANNEColors.COLOR_BLACK,ANNEColors.COLOR_WHITESMOKE);
        btnANTOR.setOpaque(true);
        btnANTOR.setFont(new Font("Arial", Font.BOLD, 10));
        btnANTOR.setBackground(ANNEColors.COLOR_TRANSPARENT);
        btnANTOR.setOpaque(false);
        btnANTOR.setToolTipText("ANTOR - Secure & ecrypted file transfers");
        btnANTOR.btn.addActionListener(e -> {
            JAVAGUIUTILS.info(THIS,"TEST","this will only show when you have an active ANTOR transfer");
        });

        // The ANTOR button is created hidden.
        btnANTOR.setVisible(false);
        top_bar_middle.add(btnANTOR);


        JButton btnANNEFILELIBRARY =null;

        ImageIcon iconAlexanndria = ImgTools.loadScaledImageIcon("alexanndria.png", 24, 24, ANNEColors.COLOR_WHITESMOKE);

        btnANNEFILELIBRARY = new JButton(iconAlexanndria);
        btnANNEFILELIBRARY.setOpaque(true);
        btnANNEFILELIBRARY.setFont(new Font("Arial", Font.BOLD, 10));
        btnANNEFILELIBRARY.setBackground(ANNEColors.COLOR_TRANSPARENT);
        btnANNEFILELIBRARY.setOpaque(false);
        btnANNEFILELIBRARY.setForeground(ANNEColors.COLOR_GREEN);

        // While the file library is open, the main window, console and peers frame are hidden.
        // Closing the library shows them again and runs cleanupClose before disposal.
        btnANNEFILELIBRARY.addActionListener(e -> {
            if (ALEXANNDRIA_FRAME != null) {
                ALEXANNDRIA_FRAME.toFront();
                ALEXANNDRIA_FRAME.requestFocus();
                return;
            }
            SwingUtilities.invokeLater( () -> {
                ALEXANNDRIA_FRAME = new ALEXANNDRIA_OBJ(this);
                ALEXANNDRIA_FRAME.setLocation(0,0);
                ALEXANNDRIA_FRAME.setVisible(true);
                ALEXANNDRIA_FRAME.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                ALEXANNDRIA_FRAME.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        ANNEGUI.this.setVisible(true);
                        if (peerConsole != null) { peerConsole.setVisible(true); }
                        if (peersFrame != null ) { peersFrame.setVisible(true); }
                        ALEXANNDRIA_FRAME.cleanupClose();
                        ALEXANNDRIA_FRAME.dispose();
                        ALEXANNDRIA_FRAME = null;
                    }
                });
                setVisible(false);
                if (peerConsole != null) { peerConsole.setVisible(false); }
                if (peersFrame != null ) { peersFrame.setVisible(false); }
            });
        });
        top_bar_middle.add(btnANNEFILELIBRARY);

        // Resize listener for setting a minimum width
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // Get the new size of the component
                Dimension newSize = getSize();

                // Check if the new width is less than the minimum desired width
                if (newSize.width < 980) {
                    if (newSize.height < 260) {
                        setPreferredSize(new Dimension(980,260));
                        revalidate();
                        repaint();
                    } else {
                        setPreferredSize(new Dimension(980,newSize.height));
                        revalidate();
                        repaint();
                    }
                } else {
                    if (newSize.height < 260) {
                        setPreferredSize(new Dimension(newSize.width,260));
                        revalidate();
                        repaint();
                    }
                }
                WIDTH_MAIN = newSize.width;
                HEIGHT_MAIN = newSize.height;
            }
        });
        ImageIcon annecoin = ImgTools.loadScaledImageIcon("annecoin.png", 24, 24);
        annecoinBtn = new JButton("", annecoin);
        annecoinBtn.setFont(new Font("Arial", Font.BOLD, 12));
        annecoinBtn.setBackground(ANNEColors.COLOR_TRANSPARENT);
        swingutils.setAllSizes(annecoinBtn,new Dimension(36,36));

        annecoinBtn.setOpaque(false);
        // The wallet opens at the main window's bounds. Its init runs only after the fade-in
        // finishes. Closing fades back and clears both the field and ANNEWallet.instance, so the
        // next click builds a new wallet.
        annecoinBtn.addActionListener(e -> {
            SwingUtilities.invokeLater( () -> {
                if (ANNEWALLET != null) {
                    ANNEWALLET.toFront();
                    ANNEWALLET.requestFocus();
                    return;
                }
                ANNEWALLET = new ANNEWallet(this, getWidth(), getHeight(), getX(), getY());
                annimation.fadeOut(ANNEGUI.getInstance());

                ANNEWALLET.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                ANNEWallet AW = ANNEWALLET;
                annimation.fadeIn(ANNEWALLET, () -> {
                    AW.init();
                });
                ANNEWALLET.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        ANNEGUI thisannegui = ANNEGUI.getInstance();
                        annimation.fadeIn(thisannegui);
                        annimation.fadeOut(ANNEWALLET, () -> {
                            ANNEWALLET.dispose();
                            ANNEWALLET = null;
                            ANNEWallet.instance = null;
                        });
                    }
                });
            });
        });
        top_bar_middle.add(annecoinBtn);
        launchMenu = new JMenu("launch");
        launchMenu.setIcon(IconFontSwing.buildIcon(FontAwesome.EXTERNAL_LINK, 24f, ANNEColors.COLOR_WHITESMOKE));
        launchMenu.setToolTipText("Activate different logs here runtime.");
        launchMenu.setForeground(ANNEColors.COLOR_WHITESMOKE);
        launchMenu.setFont(new Font("Arial", Font.BOLD, 14));
        launchMenu.setLayout(new BorderLayout());
        createLaunchMenu(launchMenu);
        JMenu genNotices = new JMenu();
        genNotices.setFont(new Font("Arial", Font.BOLD, 14));
        genNotices.setBackground(ANNEColors.COLOR_TRANSPARENT);
        genNotices.setForeground(ANNEColors.COLOR_WHITESMOKE);
        genNotices.setOpaque(false);
        genNotices.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.NOTIFICATIONS, 24f, ANNEColors.COLOR_WHITESMOKE));
        genNotices.setToolTipText("General notices");
        top_bar_farright.add(genNotices);
        GNH = new GenNoticeHelper(this, genNotices);
        // Until this menu exists, preloadAnnouncements and setNewAnnouncement return without doing
        // anything.
        announcementJM = new JMenu();
        announcementJM.setFont(new Font("Arial", Font.BOLD, 14));
        announcementJM.setBackground(ANNEColors.COLOR_TRANSPARENT);
        announcementJM.setForeground(ANNEColors.COLOR_WHITESMOKE);
        announcementJM.setOpaque(false);
        announcementJM.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.INFO, 24f, ANNEColors.COLOR_WHITESMOKE));
        announcementJM.setToolTipText("Sytem announcements will show here.");
        top_bar_farright.add(announcementJM);


        // The settings menu is added before the launch menu, so launch sits right-most in the menu
        // bar.
        initSettingsMenu();
        top_bar_farright.add(launchMenu);

        getContentPane().validate();
    }
    public void refreshGhostExplorer() {
        CDEBUG.printf(CDEBUG.BLUE,"refreshGhostExplorer");
        launchGhosts();
    }
    /**
     * Always builds a new explorer and disposes any open one first. refreshGhostExplorer relies on
     * this to rebuild the view with current data.
     */
    public void launchGhosts() {
        CDEBUG.printf(CDEBUG.BLUE,"launch ghosts");

        SwingUtilities.invokeLater( () -> {
            if (LNE != null) {
                LNE.dispose();
            }
            LNE = null;
            LNE = new GhostExplorer(this, getWidth(), getHeight());
            LNE.setLocation(getX(), getY());
            LNE.setVisible(true);
            LNE.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            LNE.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    LNE.dispose();
                    LNE = null;
                }
            });
        });
    }
    /**
     * Assumes the wallet is open, since it disposes ANNEWALLET directly. Unlike the normal close
     * path, it does not clear ANNEWallet.instance.
     */
    public void ANNEWALLET_forceClose() {
        ANNEGUI thisannegui = ANNEGUI.getInstance();
        thisannegui.toFront();
        thisannegui.requestFocus();
        annecoinBtn.setEnabled(true);
        annecoinBtn.repaint();
        annimation.fadeIn(thisannegui);
        ANNEWALLET.dispose();
        ANNEWALLET = null;
    }
    /**
     * Each item opens a page of the local web UI through openWebUi, except the config item, which
     * opens the conf file viewer. The Annex item starts disabled.
     */
    private void createLaunchMenu(JMenu launchMenu) {
        JMenuItem openApiButton = new JMenuItem("API", IconFontSwing.buildIcon(FontAwesome.BOOK, 18f, iconColor));
        JMenuItem openHypergraph = new JMenuItem("Hypergraph/Wallet", IconFontSwing.buildIcon(FontAwesome.CONNECTDEVELOP, 18f, iconColor));
        ImageIcon ghostICO = ImgTools.loadScaledImageIcon("ghost64_ico.png", 24,24,ANNEColors.COLOR_WHITESMOKE);

        JMenuItem openghostnetWallet = new JMenuItem("GhostNet Bridge", ghostICO);
        JMenuItem openAnnexFeelz = new JMenuItem("Annex/Feelz app", IconFontSwing.buildIcon(FontAwesome.HEART, 18f, iconColor));
        openAnnexFeelz.setEnabled(false);
        JMenuItem openBlocksExplorer = new JMenuItem("Blocks Explorer", IconFontSwing.buildIcon(FontAwesome.SQUARE, 18f, iconColor));
        ImageIcon nmico = ImgTools.loadScaledImageIcon("ico_numine.png", 18,18);
        JMenuItem openNUMINER = new JMenuItem("NUMINER");
        openNUMINER.setIcon(nmico);
        JMenuItem roadmap = new JMenuItem("Roadmap", IconFontSwing.buildIcon(FontAwesome.MAP, 18f, iconColor));
        JMenuItem editConfButton = new JMenuItem("annode config", IconFontSwing.buildIcon(FontAwesome.PENCIL, 18f, iconColor));
        ImageIcon acico = ImgTools.loadScaledImageIcon("annecalls.png", 18,18);
        JMenuItem openAnneCalls = new JMenuItem("ANNE Calls");
        openAnneCalls.setIcon(acico);

        launchMenu.add(editConfButton);
        launchMenu.add(openApiButton);
        launchMenu.add(openHypergraph);
        launchMenu.add(openghostnetWallet);
        launchMenu.add(openAnnexFeelz);
        launchMenu.add(openBlocksExplorer);
        launchMenu.add(openNUMINER);
        launchMenu.add(openAnneCalls);

        openApiButton.addActionListener(e -> openWebUi("/api-doc"));
        openHypergraph.addActionListener(e -> openWebUi("/ANNE.html"));
        openAnnexFeelz.addActionListener(e -> openWebUi("/annex.html"));
        openBlocksExplorer.addActionListener(e -> openWebUi("/TheBridge.html?tab=blockExplorer"));
        openAnneCalls.addActionListener(e -> openWebUi("/annecalls.html?"));

        openNUMINER.addActionListener(e -> openWebUi("/TheBridge.html?tab=numiner"));
        openghostnetWallet.addActionListener(e -> openWebUi("/TheBridge.html?tab=wallet"));
        roadmap.addActionListener(e -> openWebUi("/roadmap.html"));
        editConfButton.addActionListener(e -> editConf());
    }
    public void turnOffDMPopups() {
        System.out.println("TODO: let the user from a DM to change this setting if they are annoyed.");
    }
    /**
     * Builds a new settings menu and adds it to the far-right bar. Stored sound and DM preferences
     * from GUI_PREFS are applied to MASTER_SOUND_FLAG and bAUDOLAUNCHDMS here. settingsInit is set
     * at the end.
     */
    public void initSettingsMenu() {
        Icon ico = IconFontSwing.buildIcon(GoogleMaterialDesignIcons.SETTINGS, 24f, ANNEColors.COLOR_WHITESMOKE);
        settingsMenu = new JMenu();
        settingsMenu.setIcon(ico);
        settingsMenu.setToolTipText("Activate different logs here runtime.");
        top_bar_farright.add(settingsMenu);
        JMenuItem appPrefs = new JMenuItem("app prefs");
        appPrefs.setFont(new Font("Arial", Font.BOLD, 14));
        appPrefs.setBackground(ANNEColors.COLOR_WHITESMOKE);
        appPrefs.setForeground(ANNEColors.COLOR_BLACK);
        appPrefs.setOpaque(true);

        JCheckBoxMenuItem appSounds= new JCheckBoxMenuItem("master control: app sounds");
        // Boolean.parseBoolean treats only "true" (any case) as true. A missing preference keeps
        // the field's default of true.
        String sprefX = GUI_PREFS.getPref("annode_sounds");
        if (sprefX != null) {
            MASTER_SOUND_FLAG =  Boolean.parseBoolean(sprefX);
        }
        if (MASTER_SOUND_FLAG) { appSounds.setSelected(true); } else {appSounds.setSelected(false); }
        appSounds.addActionListener(e -> {
            if (appSounds.isSelected()) {
                // if value is enabled
                GUI_PREFS.setPref("annode_sounds","true");
                playMp3("click");
                MASTER_SOUND_FLAG = true;
            } else {
                GUI_PREFS.setPref("annode_sounds","false");
                MASTER_SOUND_FLAG = false;
            }
        });
        appPrefs.add(appSounds);

        JCheckBoxMenuItem acceptDMs = new JCheckBoxMenuItem("allow DM popup invites");
        String spref = GUI_PREFS.getPref("dm_popup_invites_ok");
        if (spref != null) {
            bAUDOLAUNCHDMS =  Boolean.parseBoolean(spref);
        }
        if (bAUDOLAUNCHDMS) { acceptDMs.setSelected(true); } else { acceptDMs.setSelected(false); }
        appPrefs.add(acceptDMs);
        acceptDMs.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (acceptDMs.isSelected()) {
                    // if value is enabled
                    GUI_PREFS.setPref("dm_popup_invites_ok","true");
                    a2aFileHelper.playSound("cable_notify.mp3");
                    bAUDOLAUNCHDMS = true;
                } else {
                    GUI_PREFS.setPref("dm_popup_invites_ok","false");
                    bAUDOLAUNCHDMS = false;
                }
            }
        });

        JMenuItem sleepThisNode = new JMenuItem("zzz sleep this node");
        sleepThisNode.setBackground(ANNEColors.COLOR_BLACK);
        sleepThisNode.setForeground(ANNEColors.COLOR_TEIL);
        sleepThisNode.setFont(new Font("Arial", Font.BOLD, 11));
        sleepThisNode.setOpaque(false);
        // The asleep signal is sent only when going to sleep. The item's text then follows the
        // state returned by toggleSleepMode.
        sleepThisNode.addActionListener(e -> {
            // zzz toggle sleep mode
            if (!BPI.isSleep()) { logger.info("gui invoked force sleep mode."); Peers.sendIamASLEEP_Signal(); } else { logger.info("gui invoked wake up!"); }

            Boolean isSleeping = BPI.toggleSleepMode();
            if (isSleeping) {
                sleepThisNode.setText("wake up!");
                sleepThisNode.setBackground(ANNEColors.COLOR_TEIL);
                sleepThisNode.setForeground(ANNEColors.COLOR_BLACK);
                sleepThisNode.repaint();
            } else {
                sleepThisNode.setForeground(ANNEColors.COLOR_TEIL);
                sleepThisNode.setText("zzz");
                sleepThisNode.repaint();
            }
        });
        settingsMenu.add(sleepThisNode);



            JMenuItem RAMusage = new JMenuItem("toggle RAM usage display");
        RAMusage.setFont(new Font("Arial", Font.BOLD, 14));
        RAMusage.setForeground(ANNEColors.COLOR_WHITESMOKE);
        RAMusage.setOpaque(false);
        RAMusage.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.MEMORY, 24f, ANNEColors.COLOR_WHITESMOKE));
        RAMusage.setToolTipText("Clear the display and refresh pop off buttons if stuck");
        // Toggles the memory widget in the left top bar and colours the icon green while it is
        // shown.
        RAMusage.addActionListener(e -> {
            if (AMEM == null) {
                AMEM = new ANNEMemoryUsage();
                top_bar_left.add(AMEM);
                AMEM.setVisible(true);
                top_bar_left.revalidate();
                top_bar_left.repaint();
                RAMusage.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.MEMORY, 24f, ANNEColors.COLOR_GREEN));
                RAMusage.repaint();
            } else {
                top_bar_left.remove(AMEM);
                top_bar_left.revalidate();
                top_bar_left.repaint();
                AMEM = null;
                RAMusage.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.MEMORY, 24f, ANNEColors.COLOR_WHITESMOKE));
                RAMusage.repaint();
            }
        });
        settingsMenu.add(RAMusage);
        RAMusage.addActionListener(e -> ANNEJvmMonitor.showMonitor());
        settingsMenu.add(RAMusage);

        JMenuItem lph = new JMenuItem("legacy Peer Helper");
        lph.setFont(new Font("Arial", Font.BOLD, 14));
        lph.setForeground(ANNEColors.COLOR_WHITESMOKE);
        lph.setOpaque(false);
        lph.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.HELP, 24f, ANNEColors.COLOR_WHITESMOKE));
        lph.setToolTipText("Tor Nid bootstrap HELPER");
        // Shows a preview of the current NID bootstrap and rebroadcast peer lists and asks for the
        // config password. The callback rewrites both keys in the encoded config, joined with ";"
        // (for example a and b become "a;b"). A null password counts as cancelled, and a missing
        // conf file makes the callback do nothing.
        lph.addActionListener(e -> {
            System.out.println("TO DO;");

            ArrayList<String> existing_nidbootstrap = new ArrayList<>( ANNE.getPropertyService().getStringList(Props.P2P_BOOTSTRAP_NID_PEERS));

            ArrayList<String> existing_rb = new ArrayList<>( ANNE.getPropertyService().getStringList(Props.P2P_REBROADCAST_NID_PEERS));

            Consumer<String> callback = pw -> {
                if (pw != null) {
                    System.out.println("applying config changes");
                    File file = new File("./conf", ANNE.CONF_USED);
                    if (!file.exists()) { } else {

                        TextFileHandler_headless tfvh = new TextFileHandler_headless("./conf", ANNE.CONF_USED);
                        try {
                            tfvh.decodeAndLoadFile(pw);
                            StringBuilder bootstrapSb = new StringBuilder();
                            for (String item : existing_nidbootstrap) {
                                if (bootstrapSb.length() > 0) { bootstrapSb.append(";"); }
                                bootstrapSb.append(item);
                            }
                            StringBuilder rbSb = new StringBuilder();
                            for (String item : existing_rb) {
                                if (rbSb.length() > 0) { rbSb.append(";"); }
                                rbSb.append(item);
                            }
                            String failMsg1 = tfvh.replaceEntireKey(bootstrapSb.toString(), "P2P.BootstrapNidPeers");
                            String failMsg2 = tfvh.replaceEntireKey(rbSb.toString(), "P2P.reBroadcastToNidPeers");
                            if (failMsg1 == null && failMsg2 == null) {
                                ArrayList<String> oldKeys = new ArrayList<>();
                                oldKeys.add("P2P.BootstrapPeers");
                                oldKeys.add("P2P.reBroadcastToPeers");
                                JAVAGUIUTILS.info(this, "SUCCESS!", "Your config has been successfully edited and resaved.");
                            } else {
                                JAVAGUIUTILS.info(this, "ERROR", "Failed: " + failMsg1+ " "+failMsg2);
                            }
                        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
                            JAVAGUIUTILS.info(this, "ERROR", "Bad password or config corrupted");
                        }
                    }
                } else {
                    System.out.println("cancelled");
                }
            };

            StringBuilder preview = new StringBuilder();
            preview.append("The following changes will be made to your config:\n\n");
            preview.append("P2P.BootstrapNidPeers=");
            for (int i = 0; i< existing_nidbootstrap.size(); i++) {
                if (i > 0) { preview.append(";");}
                preview.append(existing_nidbootstrap.get(i));
            }
            preview.append(";\n\n");
            preview.append("P2P.reBroadcastToNidPeers=");
            for (int i = 0; i< existing_rb.size(); i++) {
                if (i > 0) { preview.append(";");}
                preview.append(existing_rb.get(i));
            }
            preview.append(";\n\n");
            String title = "Bootstrap file change confirm";
            JAVAGUIUTILS.confirmChangesWithInput(this,title,preview.toString(),"Enter config password to apply changes:",callback,600,300);
        });

        JMenuItem restartTor = new JMenuItem("restart tor");
        ImageIcon iconTOR = ImgTools.loadScaledImageIcon("tor.png",24,24, ANNEColors.COLOR_WHITESMOKE);
        restartTor.setIcon(iconTOR);
        restartTor.setFont(new Font("Arial", Font.BOLD, 14));
        restartTor.setForeground(ANNEColors.COLOR_WHITESMOKE);
        restartTor.setOpaque(false);
        restartTor.setBackground(ANNEColors.COLOR_BLACK);
        restartTor.setToolTipText("show tor onion");
        // Tor is restarted on the event thread, queued after this click finishes.
        restartTor.addActionListener(e -> SwingUtilities.invokeLater(() -> ANNE.restartTor("GUI INVOKED")));
        settingsMenu.add(restartTor);

        JMenuItem showTor = new JMenuItem("show TOR onion");
        showTor.setIcon(iconTOR);
        showTor.setFont(new Font("Arial", Font.BOLD, 14));
        showTor.setForeground(ANNEColors.COLOR_WHITESMOKE);
        showTor.setOpaque(false);
        showTor.setToolTipText("show tor onion");
        settingsMenu.add(showTor);
        showTor.addActionListener(e -> {
           String p2p_onion = ANNE.getP2pOnionAddress();
           JAVAGUIUTILS.info(getInstance(),"*** p2p tor onion ***",p2p_onion,null,0,0,800,400);
        });

        JMenuItem clearText = new JMenuItem("clear display text");
        clearText.setFont(new Font("Arial", Font.BOLD, 14));
        clearText.setForeground(ANNEColors.COLOR_WHITESMOKE);
        clearText.setOpaque(false);
        clearText.setIcon(IconFontSwing.buildIcon(GoogleMaterialDesignIcons.ALARM_OFF, 24f, ANNEColors.COLOR_WHITESMOKE));
        clearText.setToolTipText("Clear the display and refresh pop off buttons if stuck");
        // Clears all output and shows the pop-off buttons again, even when nothing was hidden.
        clearText.addActionListener(e -> {
            textArea.setText("");
            popOff1Button.setVisible(true);
            popOff10Button.setVisible(true);
        });
        settingsMenu.add(clearText);

        JMenuItem ghostC = new JMenuItem("toggle ghost clusters");
        ImageIcon ghostICO = ImgTools.loadScaledImageIcon("ghost64_ico.png",24,24,ANNEColors.COLOR_BLUE);
        ghostC.setIcon(ghostICO);
        ghostC.setFont(new Font("Arial", Font.BOLD, 14));
        ghostC.setForeground(ANNEColors.COLOR_WHITESMOKE);
        ghostC.setOpaque(false);
        ghostC.setToolTipText("show the ghost clusters");

        // The item is enabled only if ghost clusters exist at the time this menu is built; it is
        // not re-checked later.
        if (GHOST_CLUSTER.hasGhostClusters()) {
            ghostC.addActionListener(e -> {
                System.out.println("toggle ghost clusters");

                SyncStatusWidget  widget = SyncStatusWidget.getInstance();
                widget.showWidget();
                widget.manualRefresh();
            });
        }
        else { ghostC.setEnabled(false); }
        settingsMenu.add(ghostC);

        JMenu logsMenu = new JMenu("logs");
        // For each log name, a stored preference of "true" (any case) turns it on and any other
        // stored value turns it off; the stored choice is then pushed into the network parameter
        // flag. With no stored preference, the checkbox takes the flag's current value.
        String[] logs = {"ANNEL1Log","socketslog","altdatalog","scatlog","ramlog","blocklog","ipchglog","splog","ancronlog","blclog","numinerlog","sm_payout_gui_prints","antorlog","annecallslog","addnslog","amaillog","basedlog","ghostfileslog"};
        for (String s: logs) {
            JCheckBoxMenuItem logfile = new JCheckBoxMenuItem(s);
            logfile.setSelected(false);
            String val = GUI_PREFS.getPref(s);
            Boolean logon = true;
            Boolean noGuiPref = true;
            if (val == null) {
                logon = false;
                noGuiPref = true;
            } else if (val.toLowerCase().equals("true")) {
                logon = true;
                noGuiPref = false;
            } else {
                logon = false;
                noGuiPref = false;
            }
            if (noGuiPref) {
                if (s.equals("ANNEL1Log")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWANNEL1LOG;
                } else if (s.equals("socketslog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWSOCKETSLOG;
                } else if (s.equals("altdatalog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWALTDATALOG;
                } else if (s.equals("scatlog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWSCATLOG;
                } else if (s.equals("ramlog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWRAMLOG;
                } else if (s.equals("blocklog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWBLOCKLOG;
                } else if (s.equals("ipchglog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWIPLOG;
                } else if (s.equals("splog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWSPLOG;
                } else if (s.equals("ancronlog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWANCRONLOG;
                } else if (s.equals("blclog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWBLCLOG;
                } else if (s.equals("numinerlog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWNUMINERLOG;
                } else if (s.equals("sm_payout_gui_prints")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWSMPAYOUTPRINT;
                } else if (s.equals("antorlog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWANTORLOG;
                } else if (s.equals("annecallslog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWANNECALLSLOG;
                } else if (s.equals("addnslog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWADDNSLOG;
                } else if (s.equals("amaillog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWAMAILLOG;
                } else if (s.equals("basedlog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWBASEDLOG;
                } else if (s.equals("ghostfileslog")) {
                    logon = NetworkParametersAnneBase.getInstance().bSHOWGHOSTFILESLOG;
                }
            }
            else {
                if (s.equals("ANNEL1Log")) {
                    NetworkParametersAnneBase.getInstance().bSHOWANNEL1LOG  = logon;
                } else if (s.equals("socketslog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWSOCKETSLOG = logon;
                } else if (s.equals("altdatalog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWALTDATALOG = logon;
                } else if (s.equals("scatlog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWSCATLOG = logon;
                } else if (s.equals("ramlog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWRAMLOG = logon;
                } else if (s.equals("blocklog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWBLOCKLOG = logon;
                } else if (s.equals("ipchglog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWIPLOG= logon;
                } else if (s.equals("splog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWSPLOG= logon;
                } else if (s.equals("ancronlog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWANCRONLOG= logon;
                } else if (s.equals("blclog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWBLCLOG= logon;
                } else if (s.equals("numinerlog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWNUMINERLOG= logon;
                } else if (s.equals("sm_payout_gui_prints")) {
                    NetworkParametersAnneBase.getInstance().bSHOWSMPAYOUTPRINT= logon;
                }else if (s.equals("antorlog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWANTORLOG= logon;
                }
                else if (s.equals("otherlog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWOTHERLOG= logon;
                }
                else if (s.equals("annecallslog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWANNECALLSLOG= logon;
                }
                else if (s.equals("addnslog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWADDNSLOG= logon;
                }
                else if (s.equals("amaillog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWAMAILLOG= logon;
                }
                else if (s.equals("basedlog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWBASEDLOG= logon;
                }
                else if (s.equals("ghostfileslog")) {
                    NetworkParametersAnneBase.getInstance().bSHOWGHOSTFILESLOG= logon;
                }
            }
            logfile.setSelected(logon);
            logfile.putClientProperty("ID",s);
            logsMenu.add(logfile);
            // Saves the choice as "true" or "false" so the loader above reads it back through its
            // lowercase "true" check, and updates the live flag at the same time.
            logfile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) e.getSource();
                    if (menuItem == null) { return; }
                    Boolean logOn = menuItem.isSelected();
                    menuItem.setSelected(logOn);
                    String name =  (String) menuItem.getClientProperty("ID");

                    if (name.equals("ANNEL1Log")) {
                        GUI_PREFS.setPref("ANNEL1Log",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWANNEL1LOG = logOn;
                    } else if (name.equals("socketslog")) {
                        GUI_PREFS.setPref("socketslog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWSOCKETSLOG  = logOn;
                    } else if (name.equals("scatlog")) {
                        GUI_PREFS.setPref("scatlog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWSCATLOG = logOn;
                    } else if (name.equals("ramlog")) {
                        GUI_PREFS.setPref("ramlog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWRAMLOG = logOn;
                    } else if (name.equals("blocklog")) {
                        GUI_PREFS.setPref("blocklog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWBLOCKLOG =logOn;
                    } else if (name.equals("ipchglog")) {
                        GUI_PREFS.setPref("ipchglog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWIPLOG = logOn;
                    } else if (name.equals("splog")) {
                        GUI_PREFS.setPref("splog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWSPLOG = logOn;
                    } else if (name.equals("ancronlog")) {
                        GUI_PREFS.setPref("ancronlog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWANCRONLOG = logOn;
                    } else if (name.equals("sm_payout_gui_prints")) {
                        GUI_PREFS.setPref("sm_payout_gui_prints",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWSMPAYOUTPRINT = logOn;
                    } else if (name.equals("amaillog")) {
                        GUI_PREFS.setPref("amaillog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWAMAILLOG = logOn;
                    } else if (name.equals("basedlog")) {
                        GUI_PREFS.setPref("basedlog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWBASEDLOG = logOn;
                    } else if (name.equals("ghostfileslog")) {
                        GUI_PREFS.setPref("ghostfileslog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWGHOSTFILESLOG = logOn;
                    } else if (name.equals("altdatalog")) {
                        GUI_PREFS.setPref("altdatalog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWALTDATALOG = logOn;
                    } else if (name.equals("blclog")) {
                        GUI_PREFS.setPref("blclog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWBLCLOG = logOn;
                    } else if (name.equals("numinerlog")) {
                        GUI_PREFS.setPref("numinerlog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWNUMINERLOG = logOn;
                    } else if (name.equals("antorlog")) {
                        GUI_PREFS.setPref("antorlog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWANTORLOG = logOn;
                    } else if (name.equals("annecallslog")) {
                        GUI_PREFS.setPref("annecallslog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWANNECALLSLOG = logOn;
                    } else if (name.equals("addnslog")) {
                        GUI_PREFS.setPref("addnslog",logOn.toString());
                        NetworkParametersAnneBase.getInstance().bSHOWADDNSLOG = logOn;
                    }
                }
            });
        }
        settingsMenu.add(logsMenu);
        settingsMenu.add(new JSeparator());
        // Stored as "YES" or "NO", unlike the log preferences. The initial tick comes from the
        // network parameters' current setting rather than from GUI_PREFS.
        autoSYNCRECOVER_viaAlgo = new JCheckBoxMenuItem("auto sync recover");
        autoSYNCRECOVER_viaAlgo.setSelected(false);
        settingsMenu.add(autoSYNCRECOVER_viaAlgo);
        autoSYNCRECOVER_viaAlgo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) e.getSource();
                if (menuItem == null) { return; }
                Boolean logOn = menuItem.isSelected();
                menuItem.setSelected(logOn);
                String save = "NO";
                if (logOn) {save = "YES";}
                GUI_PREFS.setPref("autoSyncRecover",save);
                NetworkParametersAnneBase.getInstance().setAUTOSYNCRECOVERSETTING(logOn);
            }
        });
        if (NetworkParametersAnneBase.getInstance().getAUTOSYNCRECOVERSETTING()) {
            autoSYNCRECOVER_viaAlgo.setSelected(true);
        }

        settingsMenu.add(new JSeparator());

        JMenuItem nudge  =new JMenuItem("nudge");
        nudge.setToolTipText("reset some key RAM vars to try and nudge your node without the more severe popoff");
        nudge.setFont(new Font("Arial", Font.BOLD, 15));
        nudge.setBackground(ANNEColors.COLOR_BLACK);
        nudge.setForeground(ANNEColors.COLOR_YELLOW);
        nudge.setOpaque(true);
        // A lighter reset than a pop-off: it clears sync recovery and the countdown labels, calls
        // the processor's nudge, and marks the internet as on in both the network parameters and
        // the footer.
        nudge.addActionListener(e -> {
            deActivateSyncRecovery();
            nudge();
            BlockchainProcessorImpl bpi = ANNE.getBlockchainProcessor();
            bpi.nudge();
            NetworkParametersAnneBase.getInstance().setInternetOn();
            setInternetOn();
        });
        settingsMenu.add(nudge);


        JMenuItem popOff1  =new JMenuItem("pop off 1 block");
        popOff1.setFont(new Font("Arial", Font.BOLD, 15));
        popOff1.setBackground(ANNEColors.COLOR_RED);
        popOff1.setForeground(ANNEColors.COLOR_WHITESMOKE);
        popOff1.setOpaque(true);
        // The menu pop-offs follow the same order as the top-bar buttons: popPrep at once, then
        // the pop and recovery reset queued on the event thread.
        popOff1.addActionListener(e -> {
           if (!popPrep()) { return; }
            SwingUtilities.invokeLater( () -> {
                popOff(1);
                deActivateSyncRecovery();
            });
        });
        settingsMenu.add(popOff1);

        JMenuItem popOff10  =new JMenuItem("pop off 10 block");
        popOff10.setFont(new Font("Arial", Font.BOLD, 15));
        popOff10.setBackground(ANNEColors.COLOR_RED);
        popOff10.setForeground(ANNEColors.COLOR_WHITESMOKE);
        popOff10.setOpaque(true);
        popOff10.addActionListener(e -> {
            if (!popPrep()) { return; }
            SwingUtilities.invokeLater( () -> {
                popOff(10);
                deActivateSyncRecovery();
            });
        });
        settingsMenu.add(popOff10);



        JMenuItem algoOption  =new JMenuItem("SET TRUST WEIGHTS");
        algoOption.setFont(new Font("Arial", Font.BOLD, 15));
        algoOption.setBackground(ANNEColors.COLOR_GREEN);
        algoOption.setForeground(ANNEColors.COLOR_BLACK);
        algoOption.setOpaque(true);
        // Each click opens a new trust-weights window; no reference is kept, so several can be
        // open at once.
        algoOption.addActionListener(e -> {
            SwingUtilities.invokeLater( () -> {
                AlgoSliders  aglosliders = new AlgoSliders(this);
                aglosliders.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                aglosliders.setVisible(true);
                aglosliders.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        aglosliders.dispose();

                    }

                });
            });
        });
        settingsMenu.add(algoOption);
        settingsMenu.add(new JSeparator());

        JMenuItem reboot_experiment =new JMenuItem("REBOOT (test)");
        reboot_experiment.setFont(new Font("Arial", Font.BOLD, 15));
        reboot_experiment.setBackground(ANNEColors.COLOR_RED);
        reboot_experiment.setForeground(ANNEColors.COLOR_WHITESMOKE);
        reboot_experiment.setOpaque(true);
        reboot_experiment.addActionListener(e -> {
            reboot();
        });
        settingsMenu.add(reboot_experiment);


        settingsMenu.repaint();
        settingsInit = true;
    }
    /**
     * Rebuilds the title with the configured network name. The result is not stored in saveTitle,
     * so later calls that restore saveTitle drop the network name.
     */
    private void setTitle2()  {
        String networkName = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
        String jar = "";
        if (ANTORUS.isJar()) {jar="jar";} else { jar="IDE"; }
        String os = "";
        if (ANTORUS.isWindows()) {os="windows";} else { os="non-windows"; }
        setTitle(programName + " [" + networkName + "]  " + version+ " ["+os+"] ["+jar+"]");
    }
    /**
     * The title change is queued on the event thread. The tray tooltip gains the network name on
     * every call, so repeated calls append it again.
     */
    private void updateTitle()  {
        String networkName = ANNE.getPropertyService().getString(Props.NETWORK_NAME);
        SwingUtilities.invokeLater(() -> setTitle2());
        if (trayIcon != null) {
            trayIcon.setToolTip(trayIcon.getToolTip() + " " + networkName);
        }
    }
    /**
     * Marks the title and tray tooltip as stopped. Both are appended to, so repeated calls add
     * repeated suffixes.
     */
    private void onANNEStopped() {
        SwingUtilities.invokeLater(() -> setTitle(this.getTitle() + " (STOPPED)"));

        if (trayIcon != null) {
            trayIcon.setToolTip(trayIcon.getToolTip() + " (STOPPED)");
        }
    }

    /**
     * Every System.err write goes into this window's text area and is still printed to the
     * original error stream.
     */
    private void sendJavaOutputToTextArea(JTextArea textArea) {
        System.setErr(new PrintStream(new TextAreaOutputStream(textArea, System.err)));
    }

    /**
     * Also echoes the message to System.err, which with the redirect lands in the text area,
     * before showing the modal error dialog.
     */
    private void showMessage(String message) {
        SwingUtilities.invokeLater(() -> {
            System.err.println("Showing message: " + message);
            JOptionPane.showMessageDialog(this, message, "ANNODE Message", JOptionPane.ERROR_MESSAGE);
        });
    }
    /**
     * Buffers bytes until a newline arrives, then sends the whole buffer to both the real stream
     * and the text area.
     */
    private static class TextAreaOutputStream extends OutputStream {
        private final JTextArea textArea;
        private final PrintStream actualOutput;
        private StringBuilder lineBuilder = new StringBuilder();

        private TextAreaOutputStream(JTextArea textArea, PrintStream actualOutput) {
            this.textArea = textArea;
            this.actualOutput = actualOutput;
        }

        @Override
        public void write(int b) {
            writeString(new String(new byte[] {(byte) b}));
        }

        @Override
        public void write(byte[] b) {
            writeString(new String(b));
        }

        @Override
        public void write(byte[] b, int off, int len) {
            writeString(new String(b, off, len));
        }

        /**
         * The buffer is flushed as a whole once it contains any newline, including text after that
         * newline. Example: writes "ab" and then "c\nd" send "abc\nd" in one piece and leave the
         * buffer empty.
         */
        private void writeString(String string) {
            lineBuilder.append(string);
            String line = lineBuilder.toString();
            if (line.contains("\n")) {
                actualOutput.print(line);
                if (textArea != null) {
                    // Appends on the event thread, where the overridden append trims old lines and
                    // scrolls down. The lambda captures line before the buffer is cleared.
                    SwingUtilities.invokeLater(() -> textArea.append(line));
                }
                lineBuilder.delete(0, lineBuilder.length());
            }
        }

    }
}
