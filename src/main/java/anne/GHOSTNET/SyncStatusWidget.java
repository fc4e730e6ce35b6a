/*
 * The state of the ghost cluster sync (bootup, ledger and table sync with the cluster's nodes),
 * kept whether or not a screen shows it: status and counts, records moved, our tables' last sync
 * times and a log of what happened (also sent to the node's log). showWidget opens a small window
 * over it where a display exists; the window follows every change.
 */
package anne.GHOSTNET;

import anne.peer.ANNEColors;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncStatusWidget {
	private static final Logger logger = LoggerFactory.getLogger(SyncStatusWidget.class);
	private static final int MAX_LOG = 500;
	private static final SyncStatusWidget instance = new SyncStatusWidget();

	public static SyncStatusWidget getInstance() { return instance; }

	private int syncStatus = GHOST_CLUSTER.BOOTUP_SYNC_UNKNOWN;
	private int syncNodes, syncSuccess;
	private int ledgerStatus = GHOST_CLUSTER.BOOTUP_SYNC_UNKNOWN;
	private int ledgerNodes, ledgerSuccess, ledgerRecords, ledgerSyncs;
	private int tableStatus = GHOST_CLUSTER.BOOTUP_SYNC_UNKNOWN;
	private int tableNodes, tableSuccess, tableRecords;
	private final Map<String, Long> ourLastTableSyncTS = new TreeMap<String, Long>();
	private final ArrayList<String> log = new ArrayList<String>();

	private JFrame frame = null;
	private JLabel statusLbl, ledgerLbl, tableLbl;
	private JTextArea logArea, nodesArea;
	private Timer bootAnimation = null;
	private int dots = 0;

	private SyncStatusWidget() {}

	private static String statusName(int status) {
		switch (status) {
			case GHOST_CLUSTER.BOOTUP_SYNC_IN_PROGRESS: return "in progress";
			case GHOST_CLUSTER.BOOTUP_SYNC_COMPLETE: return "complete";
			case GHOST_CLUSTER.BOOTUP_SYNC_FAILED: return "FAILED";
			case GHOST_CLUSTER.BOOTUP_SYNC_PARTIAL: return "partial";
			default: return "unknown";
		}
	}

	// ---- log ------------------------------------------------------------
	public synchronized void addLogEntry(String msg) {
		logger.info("(ghost sync) {}", msg);
		log.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + msg);
		if (log.size() > MAX_LOG) { log.remove(0); }
		refreshUI();
	}

	public void logSync(String msg) { addLogEntry("[cluster] " + msg); }

	public void logLedgerSync(String op, int count) { addLogEntry("[ledger] " + op + " " + count); }

	public void logTableSync(String op, int count) { addLogEntry("[table] " + op + " " + count); }

	// ---- counts and status ---------------------------------------------
	public synchronized void addLedgerRecords(int n) { ledgerRecords += n; ledgerSyncs++; refreshUI(); }

	public synchronized void incrementLedgerSync() { ledgerSyncs++; refreshUI(); }

	public synchronized void addTableRecords(int n) { tableRecords += n; refreshUI(); }

	public synchronized void updateSyncStatus(int status, int nodes, int success, int ledgerRecs, int tableRecs) {
		syncStatus = status; syncNodes = nodes; syncSuccess = success;
		if (ledgerRecs > 0) { ledgerRecords = ledgerRecs; }
		if (tableRecs > 0) { tableRecords = tableRecs; }
		refreshUI();
	}

	public synchronized void updateLedgerSyncStatus(int status, int nodes, int success, int records) {
		ledgerStatus = status; ledgerNodes = nodes; ledgerSuccess = success; ledgerRecords = records;
		refreshUI();
	}

	public synchronized void updateTableSyncStatus(int status, int nodes, int success, int records) {
		tableStatus = status; tableNodes = nodes; tableSuccess = success; tableRecords = records;
		refreshUI();
	}

	public synchronized void setOurLastTableSyncTS(String table, long ts) {
		ourLastTableSyncTS.put(table, ts);
		refreshUI();
	}

	// ---- window ---------------------------------------------------------
	public void showWidget() {
		if (GraphicsEnvironment.isHeadless()) { return; }
		SwingUtilities.invokeLater(() -> {
			if (frame == null) { buildFrame(); }
			frame.setVisible(true);
			frame.toFront();
			paint();
		});
	}

	public void manualRefresh() { refreshUI(); }

	public void refreshNodeList() { refreshUI(); }

	/** Dots after the status while the bootup sync is in progress. */
	public void startBootSyncAnimation() {
		if (GraphicsEnvironment.isHeadless()) { return; }
		SwingUtilities.invokeLater(() -> {
			if (bootAnimation != null) { return; }
			bootAnimation = new Timer(400, e -> {
				dots = (dots + 1) % 4;
				if (syncStatus != GHOST_CLUSTER.BOOTUP_SYNC_IN_PROGRESS) {
					bootAnimation.stop();
					bootAnimation = null;
					dots = 0;
				}
				paint();
			});
			bootAnimation.start();
		});
	}

	private void buildFrame() {
		frame = new JFrame("ghost cluster sync");
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		statusLbl = new JLabel();
		ledgerLbl = new JLabel();
		tableLbl = new JLabel();
		JPanel top = new JPanel(new GridLayout(3, 1));
		top.setBackground(ANNEColors.COLOR_BLACK);
		for (JLabel l : new JLabel[] {statusLbl, ledgerLbl, tableLbl}) {
			l.setForeground(ANNEColors.COLOR_WHITESMOKE);
			l.setFont(new Font("Arial", Font.BOLD, 13));
			top.add(l);
		}
		nodesArea = area();
		logArea = area();
		JPanel center = new JPanel(new GridLayout(2, 1));
		center.add(new JScrollPane(nodesArea));
		center.add(new JScrollPane(logArea));
		JButton refresh = new JButton("refresh");
		refresh.addActionListener(e -> paint());
		frame.add(top, BorderLayout.PAGE_START);
		frame.add(center, BorderLayout.CENTER);
		frame.add(refresh, BorderLayout.PAGE_END);
		frame.setSize(520, 560);
	}

	private static JTextArea area() {
		JTextArea a = new JTextArea();
		a.setEditable(false);
		a.setFont(new Font("Monospaced", Font.PLAIN, 12));
		a.setBackground(ANNEColors.COLOR_MATTE);
		a.setForeground(ANNEColors.COLOR_WHITESMOKE);
		return a;
	}

	private void refreshUI() {
		if (frame != null) { SwingUtilities.invokeLater(this::paint); }
	}

	private synchronized void paint() {
		if (frame == null) { return; }
		statusLbl.setText("bootup sync: " + statusName(syncStatus) + ".".repeat(dots) + "  " + syncSuccess + "/" + syncNodes + " nodes");
		ledgerLbl.setText("ledger: " + statusName(ledgerStatus) + "  " + ledgerSuccess + "/" + ledgerNodes + " nodes, "
				+ ledgerRecords + " records, " + ledgerSyncs + " syncs");
		tableLbl.setText("tables: " + statusName(tableStatus) + "  " + tableSuccess + "/" + tableNodes + " nodes, " + tableRecords + " records");
		StringBuilder nodes = new StringBuilder();
		for (GNODE gnode : GHOST_CLUSTER.clusters.values()) {
			nodes.append(gnode.getNodeName()).append("  ledger ").append(gnode.isLedgerSyncSuccess() ? "ok" : "-")
				.append(" (").append(gnode.getLedgerSyncRecords()).append(")  tables ")
				.append(gnode.isTableSyncSuccess() ? "ok" : "-").append(" (").append(gnode.getTableSyncRecords()).append(")\n");
		}
		for (Map.Entry<String, Long> e : ourLastTableSyncTS.entrySet()) {
			nodes.append("our ").append(e.getKey()).append(" last sync ").append(e.getValue()).append("\n");
		}
		nodesArea.setText(nodes.toString());
		logArea.setText(String.join("\n", log));
		logArea.setCaretPosition(logArea.getDocument().getLength());
	}
}
