/*
 * Builds a Swing window that lists transfers in a table, shows the selected one's details as HTML
 * on the lower left and its chunk map (an AntBox) on the lower right, with a toolbar above and a
 * status bar below. Callbacks from the transfer side, such as antorUpdated and antStatusChange,
 * are moved onto the event thread and redraw only when their Antor equals lastAntorShown.
 * lastAntorShown is the shared selection that displayAntBox, removal, highlighting and link clicks
 * read or write. Two Swing timers poll the table: one refreshes it every second while the frame is
 * visible, and the other rewrites the status counts every two seconds.
 */
package anne.ANTOR;

import anne.ALEXANNDRIA.ALEXANNDRIA_OBJ;
import anne.ALEXANNDRIA.AnneFileNDE;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.gui.ImgTools;
import anne.gui.JAVAGUIUTILS;
import anne.net.NetworkParametersAnneBase;
import anne.peer.ANNEColors;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

/**
 * Closing this frame disposes it rather than exiting the program, and the overridden dispose lets
 * the table clean up first.
 */
public class ANTOR_Watcher extends JFrame
{

	/**
	 * The three split and scroll panes are assigned once in the constructor; the right side of
	 * bottomSplitPane is always a JScrollPane, which displayAntBox relies on when it casts it.
	 */
	private final JSplitPane mainSplitPane;
	private final JScrollPane tableScrollPane;
	private final JSplitPane bottomSplitPane;

	public ANTORTable antorTable;
	public JEditorPane infoArea;
	public AntBox antBox;

	/**
	 * Null means nothing is selected. Callbacks compare incoming Antors to this with equals to
	 * decide whether the details and map must be redrawn.
	 */
	public Antor lastAntorShown = null;
	/**
	 * May be null; it is only used by addNewAntor to move focus to an Antor that is already
	 * loaded.
	 */
	public ALEXANNDRIA_OBJ AFL = null;

	/**
	 * Assigned by createStatusBar during construction. Every toolbar action and selection change
	 * reports here, with a leading space as padding.
	 */
	private JLabel statusBar;

	private Timer statsTimer;
	private Timer refreshTimer;

    public ANTOR_Watcher( ALEXANNDRIA_OBJ anneFilesLibrary )
    {
        AFL = anneFilesLibrary;

		setTitle("ANTOR - Encrypted BitTorrent/IPFS Hybrid on ANNE");
		Image icon = ImgTools.loadScaledImage("ANTOR_white.png", 32, 32);
		if (icon != null) {
			setIconImage(icon);
		}

		// Closing does nothing by default, so the listener below is the only close path, and it
		// calls the overridden dispose so table cleanup always runs.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout());
		getContentPane().setBackground(ANNEColors.COLOR_WHITESMOKE);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { dispose(); }
		});

		// main split
		mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// A weight of 0.7 gives the table 70% of any extra height when the window grows.
		mainSplitPane.setResizeWeight(0.7);
		mainSplitPane.setDividerSize(8);
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setBorder(BorderFactory.createEmptyBorder());

		// antortable
		antorTable = new ANTORTable(this);
		// ANTORTable gets a reference to this frame, and only its inner table from getTable is
		// placed in the scroll pane.
		tableScrollPane = new JScrollPane(antorTable.getTable());
		tableScrollPane.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(ANNEColors.COLOR_DARK_GRAY, 1),
			"Active Antors",
			TitledBorder.LEFT,
			TitledBorder.TOP,
			new Font("Arial", Font.BOLD, 12),
			ANNEColors.COLOR_TEIL
		));
		mainSplitPane.setTopComponent(tableScrollPane);

		// bottom splitpain
		bottomSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		bottomSplitPane.setResizeWeight(0.5);
		bottomSplitPane.setDividerSize(8);
		bottomSplitPane.setBorder(BorderFactory.createEmptyBorder());

		// details (left)
		infoArea = createInfoArea();
		JScrollPane infoScrollPane = new JScrollPane(infoArea);
		infoScrollPane.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(ANNEColors.COLOR_DARK_GRAY, 1),
			"Antor Details", TitledBorder.LEFT, TitledBorder.TOP,
			new Font("Arial", Font.BOLD, 15),
			ANNEColors.COLOR_TEIL
		));
		// Matches the viewport to the editor's background so the space below short HTML content
		// does not show a different colour.
		infoScrollPane.getViewport().setBackground(ANNEColors.COLOR_WHITESMOKE);
		bottomSplitPane.setLeftComponent(infoScrollPane);

		// antbox (right)
		antBox = new AntBox(this, null, 400, 200);
		JScrollPane antScrollPane = new JScrollPane(antBox);
		antScrollPane.setBorder(BorderFactory.createTitledBorder(
			BorderFactory.createLineBorder(ANNEColors.COLOR_DARK_GRAY, 1),
			"Antor Map", TitledBorder.LEFT, TitledBorder.TOP,
			new Font("Arial", Font.BOLD, 12),
			ANNEColors.COLOR_TEIL
		));
		antScrollPane.getViewport().setBackground(ANNEColors.COLOR_BLACK);
		bottomSplitPane.setRightComponent(antScrollPane);

		mainSplitPane.setBottomComponent(bottomSplitPane);
		add(mainSplitPane, BorderLayout.CENTER);

		// tools
		JToolBar toolBar = createToolbar();
		add(toolBar, BorderLayout.NORTH);

		// status bar
		JPanel statusBarPanel = createStatusBar();
		add(statusBarPanel, BorderLayout.SOUTH);

		// relayout
		addComponentListener(new ComponentAdapter() {
			// Resizes the map only when an Antor is shown; see updateLayout.
			public void componentResized(ComponentEvent e) {
				updateLayout();
			}
		});

		// Proportional divider locations only take effect once the split panes have a real size,
		// so they are queued on the event thread to run after pack and maximising have laid the
		// frame out.
		SwingUtilities.invokeLater(() -> {
			mainSplitPane.setDividerLocation(0.7);
			bottomSplitPane.setDividerLocation(0.5);
		});

		pack();
		setMinimumSize(new Dimension(800, 600));

		// pack sets a preferred size first; maximising then overrides it, and centring only
		// matters if the user restores the window.
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		setLocationRelativeTo(null);
		// Started last so the table it polls already exists.
		startRefreshTimer();
	}


    private JEditorPane createInfoArea()
    {
        JEditorPane editor = new JEditorPane();
        editor.setContentType("text/html");
        editor.setEditable(false);
        editor.setBackground(ANNEColors.COLOR_WHITESMOKE);
        editor.setForeground(ANNEColors.COLOR_BLACK);
        editor.setFont(new Font("Monospaced", Font.PLAIN, 11));
        editor.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Only activated links are handled. getDescription gives the raw href, so a link like
        // "javascript:redoAnt:::ant_id:::7" loses its 11-character prefix and
        // "redoAnt:::ant_id:::7" goes to processHREFClick; hrefs without that prefix are ignored.
        editor.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String url = e.getDescription();
                if (url.startsWith("javascript:")) {
                    processHREFClick(url.substring(11));
                }
            }
        });
        return editor;
    }


    /**
     * All five buttons share the same colours, border padding and 16-pixel FontAwesome icon; each
     * one only calls a private handler in this class.
     */
    private JToolBar createToolbar()
	{
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBackground(ANNEColors.COLOR_DARK_GRAY);
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, ANNEColors.COLOR_BLACK));

        // refresh button
        JButton refreshBtn = new JButton("Refresh");
        refreshBtn.setIcon(IconFontSwing.buildIcon(FontAwesome.REFRESH, 16, ANNEColors.COLOR_WHITESMOKE));
        refreshBtn.setBackground(ANNEColors.COLOR_DARK_GRAY);
        refreshBtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
        refreshBtn.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        refreshBtn.setFocusPainted(false);
        refreshBtn.addActionListener(e -> refreshData());
        refreshBtn.setToolTipText("Refresh transfer list");

        // add antor btn
        JButton addBtn = new JButton("Add ANTOR");
        addBtn.setIcon(IconFontSwing.buildIcon(FontAwesome.PLUS, 16, ANNEColors.COLOR_WHITESMOKE));
        addBtn.setBackground(ANNEColors.COLOR_DARK_GRAY);
        addBtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
        addBtn.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        addBtn.setFocusPainted(false);
        addBtn.addActionListener(e -> addNewAntor());
        addBtn.setToolTipText("Add new ANTOR transfer");

        // Pause all
        JButton pauseAllBtn = new JButton("Pause All");
        pauseAllBtn.setIcon(IconFontSwing.buildIcon(FontAwesome.PAUSE, 16, ANNEColors.COLOR_WHITESMOKE));
        pauseAllBtn.setBackground(ANNEColors.COLOR_DARK_GRAY);
        pauseAllBtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
        pauseAllBtn.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        pauseAllBtn.setFocusPainted(false);
        pauseAllBtn.addActionListener(e -> pauseAllTransfers());
        pauseAllBtn.setToolTipText("Pause all active transfers");

        // resume all
        JButton resumeAllBtn = new JButton("Resume All");
        resumeAllBtn.setIcon(IconFontSwing.buildIcon(FontAwesome.PLAY, 16, ANNEColors.COLOR_WHITESMOKE));
        resumeAllBtn.setBackground(ANNEColors.COLOR_DARK_GRAY);
        resumeAllBtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
        resumeAllBtn.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        resumeAllBtn.setFocusPainted(false);
        resumeAllBtn.addActionListener(e -> resumeAllTransfers());
        resumeAllBtn.setToolTipText("Resume all paused transfers");

        JButton settingsBtn = new JButton("Settings");
        settingsBtn.setIcon(IconFontSwing.buildIcon(FontAwesome.COG, 16, ANNEColors.COLOR_WHITESMOKE));
        settingsBtn.setBackground(ANNEColors.COLOR_DARK_GRAY);
        settingsBtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
        settingsBtn.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        settingsBtn.setFocusPainted(false);
        settingsBtn.addActionListener(e -> showSettings());
        settingsBtn.setToolTipText("Open settings dialog");

        toolbar.add(refreshBtn);
        toolbar.addSeparator();
        toolbar.add(addBtn);
        toolbar.addSeparator();
        toolbar.add(pauseAllBtn);
        toolbar.add(resumeAllBtn);
        toolbar.addSeparator();
        // The glue takes up the free width, which pushes the settings button to the right edge.
        toolbar.add(Box.createHorizontalGlue());
        toolbar.add(settingsBtn);

        return toolbar;
    }


    private JPanel createStatusBar()
	{
        JPanel statusPanel = new JPanel(new BorderLayout());
        statusPanel.setBackground(ANNEColors.COLOR_DARK_GRAY);
        statusPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ANNEColors.COLOR_BLACK));
        // getWidth is still 0 here because the frame has no size yet; only the 22-pixel height
        // counts, since BorderLayout stretches the SOUTH panel across the full width.
        statusPanel.setPreferredSize(new Dimension(getWidth(), 22));

        statusBar = new JLabel(" Ready");
        statusBar.setForeground(ANNEColors.COLOR_WHITESMOKE);
        statusBar.setFont(new Font("Arial", Font.PLAIN, 11));
        statusBar.setBorder(new EmptyBorder(0, 5, 0, 0));

        JLabel statsLabel = new JLabel();
        statsLabel.setForeground(ANNEColors.COLOR_WHITESMOKE);
        statsLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        statsLabel.setBorder(new EmptyBorder(0, 0, 0, 5));

        // Fires on the event thread every 2000 ms, so the counts label stays empty for the first
        // two seconds.
        statsTimer = new Timer(2000, e -> updateStats(statsLabel));
        statsTimer.start();

        statusPanel.add(statusBar, BorderLayout.WEST);
        statusPanel.add(statsLabel, BorderLayout.EAST);

        return statusPanel;
    }


    /**
     * Reuses the current AntBox and only updates its size to the visible right pane; nothing is
     * rebuilt.
     */
    private void updateLayout()
	{
        if (lastAntorShown != null && antBox != null)
		{
            Dimension size = bottomSplitPane.getRightComponent().getSize();
            antBox.updateSize(size.width, size.height);
        }
    }


    private void startRefreshTimer()
	{
        // Skips refreshing while the frame is hidden, but the timer itself keeps firing every 1000
        // ms until dispose stops it.
        refreshTimer = new Timer(1000, e -> {
            if (isVisible()) {
                antorTable.refreshTable();
            }
        });
        refreshTimer.start();
    }


    private void updateStats(JLabel statsLabel)
	{
        // All three numbers come from the table rather than from the transfer manager, so they
        // reflect what the table currently holds.
        int total = antorTable.getRowCount();
        int active = antorTable.getActiveCount();
        int completed = antorTable.getCompletedCount();

        String stats = String.format("Total: %d | Active: %d | Completed: %d",
            total, active, completed);
        statsLabel.setText(stats);
    }


    public void displayAntBox( Antor antor )
	{
        // A null Antor only replaces the details text; lastAntorShown and the current map are left
        // as they are.
        if (antor == null) {
            infoArea.setText("<html><body style='font-family: Monospaced; color: #666;'>" +
                "<i>No ANTOR selected</i></body></html>");
            return;
        }

        lastAntorShown = antor;

        // update info panel
        updateInfoArea(antor);

        // create new antbox
        Dimension size = bottomSplitPane.getRightComponent().getSize();
        AntBox newAntBox = new AntBox(this, antor, size.width, size.height);

        // replace in scroll pane
        JScrollPane currentScroll = (JScrollPane) bottomSplitPane.getRightComponent();
        currentScroll.setViewportView(newAntBox);

        // Storing the new box here is what lets antStatusChange and updateLayout target the map
        // that is actually on screen.
        this.antBox = newAntBox;

        statusBar.setText(" Viewing: " + antor.getBestName());

        // The viewport content was swapped, so layout and painting must be redone for the new box
        // to appear.
        revalidate();
        repaint();
    }


    private void updateInfoArea(Antor antor)
	{
        StringBuilder html = new StringBuilder();
        html.append("<html><body style='font-family: Monospaced; font-size: 10pt;'>");
        html.append("<h3 style='margin-top: 0;'>").append(esc(antor.getBestName())).append("</h3>");
        html.append("<table style='border-collapse: collapse;'>");

        // Shown when there is no afr or no NID; otherwise the NID is printed unsigned via
        // Conversions.
        String nidDisplay = "(afr not set)";
        if (antor.afr != null && antor.afr.nid != null) {
            nidDisplay = Conversions.getUnsignedString(antor.afr.nid);
        }
        html.append(row("NID", nidDisplay));

        html.append(row("Size", esc(antor.getPrettyFileSize())));
        html.append(row("Status", esc(antor.getStatusLbl())));
        html.append(row("Progress", antor.getProg() + "%"));
        html.append(row("Chunks", String.valueOf(antor.ants != null ? antor.ants.size() : 0)));
        html.append(row("Peers", String.valueOf(antor.getTotalPeersCnt())));

        // -1 marks that no good peer has been recorded, and the row is left out in that case.
        if (antor.last_good_peer != -1) {
            html.append(row("Last Good Peer", String.valueOf(antor.last_good_peer)));
        }

        html.append("</table>");

        // chunk breakdown
        if (antor.ants != null && !antor.ants.isEmpty()) {
            // Only four statuses are counted; a chunk in any other state is in none of them, so
            // the four totals can add up to less than the Chunks row. With 10 chunks, 6 done, 3
            // pending and 1 failed, the rows read 6, 3, 1 and 0.
            int done = 0, pending = 0, failed = 0, notStarted = 0;
            for (int i = 0; i < antor.ants.size(); i++)
			{
                AntTrack.AntTrackStatus s = antor.ants.get(i).getStatus();
                if (s == AntTrack.AntTrackStatus.ATS_DONE) {
					done++;
				} else if (s == AntTrack.AntTrackStatus.ATS_PENDING) {
					pending++;
				} else if (s == AntTrack.AntTrackStatus.ATS_FAILED) {
					failed++;
				} else if (s == AntTrack.AntTrackStatus.ATS_NOT_STARTED) {
					notStarted++;
				}
            }

            html.append("<br><b>Chunk Status:</b><br>");
            html.append("<table style='border-collapse: collapse; font-size: 9pt;'>");
            html.append(row("Done", String.valueOf(done)));
            html.append(row("Pending", String.valueOf(pending)));
            html.append(row("Failed", String.valueOf(failed)));
            html.append(row("Not started", String.valueOf(notStarted)));
            html.append("</table>");
        }

        html.append("</body></html>");
        infoArea.setText(html.toString());
    }

    /** One row in the info table. Label is bold, value follows in the next cell.
    *  Label and value both go through esc() so they render as plain text.
    */
    private static String row(String label, String value)
	{
        return "<tr><td style='padding: 2px; font-weight: bold;'>" + esc(label) +
               ":</td><td style='padding: 2px;'>" + esc(value) + "</td></tr>";
    }


    /** HTML escape of the three characters that would break the markup:
    *  &amp;, &lt; and &gt;.
    */
    private static String esc(String s)
	{
        // Null becomes an empty string. The ampersand is replaced first so that the ampersands
        // added for &lt; and &gt; are not escaped again; for example "a<b&c" becomes
        // "a&lt;b&amp;c".
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }


    // public api for ANTOR module
    public void antorUpdated(Antor antor) {
        // Callable from any thread: all Swing work runs later on the event thread. A null Antor is
        // ignored, and the table refreshes whether or not this Antor is the one shown.
        SwingUtilities.invokeLater(() -> {
			if (antor != null) {
				CDEBUG.printf(CDEBUG.CYAN, "ANTOR " + (antor.afr != null ? antor.afr.nid : null) + " updated");
				if (lastAntorShown != null && lastAntorShown.equals(antor)) {
					// Rebuilds the details and map only for the selected Antor; other Antors only
					// change in the table.
					displayAntBox(antor);
					antorTable.updateAntorProgress(antor);
				}
				antorTable.refreshTable();
			}
		});
    }


    public void antStatusChange(Antor antor, AntTrack at) {
        // Lighter than antorUpdated: the existing map updates just the one AntTrack, and the
        // details are rewritten so the chunk counts follow the change.
        SwingUtilities.invokeLater(() -> {
        	if (lastAntorShown != null && lastAntorShown.equals(antor)) {
				if (antBox != null) {
					antBox.updateAntBoxGui(at);
				}
				updateInfoArea(antor);
			}
		});
    }


    public void addOneAntorGui(Antor antor) {
        // Unlike the two callbacks above, this does not hop to the event thread, so it changes
        // Swing components on the caller's thread.
        antorTable.addItem(antor);
        statusBar.setText(" Added: " + antor.getBestName());
    }

    public void removeOneAntorGui(Antor antor) {
        antorTable.removeItem(antor);

        // The selection is cleared before the placeholder text is shown, so later callbacks for
        // the removed Antor no longer redraw the panels.
        if (lastAntorShown != null && lastAntorShown.equals(antor)) {
            lastAntorShown = null;
            displayAntBox(null);
        }

        statusBar.setText(" Removed: " + antor.getBestName());
    }

    public void highlightAntor(Antor antor) {
        // Sets the selection without calling displayAntBox, so the details and map change only
        // when the next antorUpdated for this Antor arrives.
        lastAntorShown = antor;
        antorTable.highlightRow(antor);
    }

    public void forceExchange(Antor antor)
	{
		// Uses antor.afr directly, so afr must be non-null when this is called.
		NetworkParametersAnneBase.getInstance().antorLog("Force exchange antor " + antor.afr.getBestName());
        statusBar.setText(" Forcing exchange: " + antor.getBestName());
        // Asks the Antor for its next chunk from any peer; a result is queued as ANTORUS's next
        // request, and null means no peer can serve it, which is shown in the details panel.
        AntTrack at = antor.getNextAntFromAnyone();
        if (at != null)
		{
			ANTORUS antorus = ANTORUS.getInstance();
			antorus.setNextAntRequest(at);
        } else {
            updateAntInfoWithError("There are no valid peers to get this ANTOR from. :(");
        }
    }

    public void showAntInfo(AntTrack at)
	{
        // Replaces the Antor details with the chunk's own HTML until the next redraw of the
        // details.
        String disp = at.htmlFormattedPrint();
        doInfoAreaHTML(disp);
    }


    // wraps the given HTML fragment in the info area's page and scrolls to the top
    public void doInfoAreaHTML(String msg)
	{
        // The fragment is inserted as markup without going through esc, so callers pass ready
        // HTML.
        infoArea.setText("<html><body style='font-family: Monospaced; font-size: 10pt;'>" +
            msg + "</body></html>");
        infoArea.setCaretPosition(0);
    }


    public void updateAntInfoWithError(String errorMsg) {
        // The message becomes part of the markup as-is, so any tags in it are rendered.
        doInfoAreaHTML("<span style='color: #cc0000;'>" + errorMsg + "</span>");
    }


    public void processHREFClick(String link)
	{
        // link format: cmd:::idtype:::value
        String[] parts = link.split(":::");
        if (parts.length < 3) return;

        String cmd = parts[0];
        String idtype = parts[1];
        String value = parts[2];

        if (cmd.equals("redoAnt"))
		{
            if (idtype.equals("ant_id"))
			{
                // Integer.parseInt throws NumberFormatException if the value part is not a number.
                int ant_index = Integer.parseInt(value);

                // Chunk indexes always refer to the selected Antor; with nothing selected, the
                // click does nothing.
                if (lastAntorShown != null)
				{
                    AntTrack at = lastAntorShown.getThisAnt(ant_index);
                    if (at != null)
					{
                        // Queues the same chunk again through ANTORUS, the same path forceExchange
                        // uses.
                        ANTORUS antorus = ANTORUS.getInstance();
                        antorus.setNextAntRequest(at);
                        statusBar.setText(" Re-requesting chunk " + ant_index + " for " +
                            lastAntorShown.getBestName());
                    } else {
                        NetworkParametersAnneBase.getInstance().antorLog("no ant track, no can do.");
                    }
                }
            }
			else
			{
                // Any other command or id type only opens an information dialog describing the
                // parts of the link.
                JAVAGUIUTILS.info(this, "TODO", "handle " + cmd + " of idtype " +
                    idtype + " of value " + value);
            }
        } else {
            JAVAGUIUTILS.info(this, "TODO", "handle " + cmd + " of " + idtype +
                " " + idtype + " of value " + value);
        }
    }


    private void refreshData()
	{
        // Same table refresh the timer runs, but triggered by the user and reported in the status
        // bar.
        antorTable.refreshTable();
        statusBar.setText(" Refreshed transfer list");
    }


    private void addNewAntor()
	{
		// Flow: read the NID, reject unusable values, focus an existing Antor if one is loaded,
		// otherwise load the file record and ask peers for it.
		String nidStr = JOptionPane.showInputDialog(this,
				"Enter ANTOR NID:",
				"Add ANTOR",
				JOptionPane.QUESTION_MESSAGE);

		// A cancelled dialog returns null, and blank input is ignored without a warning.
		if (nidStr == null || nidStr.trim().isEmpty()) { return; }

		// Unparseable input gives null; that and a NID of 0 are rejected.
		Long nidLong = Conversions.getSignedLong(nidStr.trim());
		if (nidLong == null || nidLong == 0L) {
			JAVAGUIUTILS.warn(this, "Invalid NID", "Please enter a valid numeric NID");
			return;
		}
		Long nid = Long.valueOf(nidLong);

		// Values for which isLocal9s is true are refused here, before any lookup happens.
		if (NeuronDataEntry.isLocal9s(nid.longValue())) {
			JAVAGUIUTILS.warn(this, "Invalid NID",
					"Please enter a valid NON-LOCAL NON-GHOST ANNE NID");
			return;
		}

		Antor existing = ANTORUS.getInstance().getInMemAntorByNid(nid);
		// An Antor already in memory is not requested again; focus moves to it through AFL when
		// AFL is set, otherwise nothing happens.
		if (existing != null)
		{
			if (AFL != null) {
				AFL.setWatcherFocus(existing);
			}
			return;
		}

		AnneFileNDE afile = NetworkParametersAnneBase.getInstance().getAF().loadOne(nid);
		if (afile == null) {
			JAVAGUIUTILS.warn(this, "Not found", "No ANNE file record for that NID.");
			return;
		}

		// Any non-null message returned by the request is shown to the user as information.
		String msg = ANTORUS.getInstance().requestFileFromPeers(afile, 512);
		if (msg != null) {
			JAVAGUIUTILS.info(this, "Info", msg);
		}
    }


    private void pauseAllTransfers()
	{
        // Pausing asks for confirmation first; resuming does not.
        int result = JOptionPane.showConfirmDialog(this,
            "Pause all active transfers?", "Pause All",
            JOptionPane.YES_NO_OPTION);

        if (result == JOptionPane.YES_OPTION)
		{
            ANTORUS antorus = ANTORUS.getInstance();
            antorus.pauseAllTransfers();
            statusBar.setText(" All transfers paused");
        }
    }


    private void resumeAllTransfers()
	{
        // Resumes through ANTORUS at once and reports it in the status bar.
        ANTORUS antorus = ANTORUS.getInstance();
        antorus.resumeAllTransfers();
        statusBar.setText(" All transfers resumed");
    }


    private void showSettings()
	{
        JOptionPane.showMessageDialog(this,
            "TO DO:  SETTINGS (max file transfers etc)",
            "ANTOR Settings",
            JOptionPane.INFORMATION_MESSAGE);
    }


    public void dispose()
	{
		// Table cleanup happens before the frame's own disposal; the null check covers a call made
		// before the table exists.
		if (statsTimer != null) {
			statsTimer.stop();
		}
		if (refreshTimer != null) {
			refreshTimer.stop();
		}
		if (antorTable != null) {
			antorTable.cleanup();
		}
		super.dispose();
    }

}// end class
