/*
 * The window of a full neuron audit of one peer. "start audit" has the peer send us its neurons
 * page by page (PeerImpl.fullAudit, on its own thread); each page is compared with our own
 * neurons: a nid we lack, a nid whose name or height differs. At the end the nids the peer lacks
 * are listed too and sent back to it (buildFinalAuditSignal), and the outcome is kept as the
 * peer's LastFullNidAudit and shown on its audit button. A peer that must approve the audit first
 * leaves the window waiting until its answer arrives (resumeApprovedAudit / declinedAudit). With a
 * good audit on record, the next one may cover only the neurons changed since its height.
 */
package anne.AnnePeerStream;

import anne.ANNE;
import anne.ANNEGUI;
import anne.db.tables.records.NaplexRecord;
import anne.gui.swingutils;
import anne.peer.ANNEColors;
import anne.peer.Peer;
import anne.peer.PeerImpl;
import anne.peer.Peers;
import anne.utils.Conversions;

import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

public class FullNidAuditJF extends JFrame {

	private static final long serialVersionUID = 1L;

	/** True while the peer has not yet answered our request to audit it. */
	public Boolean bPENDING_APPROVAL = false;
	/** Audit only the neurons from start_height on, the height of the last good audit. */
	public Boolean bSTARTFROMLASTGOOD = false;
	public int start_height = 0;
	/** The id the peer gave with its approval; null until it approved. */
	public Integer neuron_audit_id = null;

	private final int UID;
	private final String frenly;
	private LastFullNidAudit lastAudit;

	private final JPanel root;
	private final JLabel status;
	private final JLabel counts;
	private final JButton startBtn;
	private final JCheckBox fromLastGood;
	private final DefaultTableModel diffModel;

	// The audit's state. Pages arrive on the peer's thread, so it is read and written under this
	// window's lock; the table and labels change on the event thread.
	private Map<Long, NaplexRecord> ours = null;
	private final Set<Long> seen = new HashSet<>();
	private final List<Long> theyLack = new ArrayList<>();
	private int received = 0;
	private int same = 0;
	private int differ = 0;
	private int weLack = 0;
	private int audit_height = 0;

	public FullNidAuditJF(ANNEGUI annegui, int UID, Long commonBlockId, int commonHeight, String frenly, int w, int h) {
		super("full neuron audit: " + frenly);
		this.UID = UID;
		this.frenly = frenly;
		Icon icon = IconFontSwing.buildIcon(FontAwesome.THERMOMETER_HALF, 20f, ANNEColors.COLOR_BLUE);
		this.setIconImage(((ImageIcon) icon).getImage());
		Peer peer = Peers.getPeerByPeerUID(UID);
		lastAudit = peer == null ? null : LastFullNidAudit.load(peer);

		root = new JPanel(new BorderLayout());
		root.setBackground(ANNEColors.COLOR_MATTE);

		JPanel top = new JPanel(new GridLayout(3, 1));
		top.setBackground(ANNEColors.COLOR_MATTE);
		top.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
		top.add(label("neuron audit of " + frenly, Font.BOLD, 16, ANNEColors.COLOR_WHITESMOKE));
		String cbid = commonBlockId == null ? "unk" : Conversions.getUnsignedString(commonBlockId);
		top.add(label("common block " + cbid + " at h=" + commonHeight, Font.PLAIN, 12, ANNEColors.COLOR_GRAY));

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		controls.setBackground(ANNEColors.COLOR_MATTE);
		startBtn = new JButton("start audit", IconFontSwing.buildIcon(FontAwesome.THERMOMETER_HALF, 14, ANNEColors.COLOR_BLUE));
		startBtn.setBackground(ANNEColors.COLOR_BLACK);
		startBtn.setForeground(ANNEColors.COLOR_WHITESMOKE);
		startBtn.setFont(new Font("Arial", Font.BOLD, 11));
		startBtn.addActionListener(e -> startAudit());
		controls.add(startBtn);
		fromLastGood = new JCheckBox();
		fromLastGood.setBackground(ANNEColors.COLOR_MATTE);
		fromLastGood.setForeground(ANNEColors.COLOR_WHITESMOKE);
		fromLastGood.setFont(new Font("Arial", Font.PLAIN, 11));
		controls.add(fromLastGood);
		status = label("", Font.BOLD, 12, ANNEColors.COLOR_YELLOW);
		controls.add(status);
		top.add(controls);
		root.add(top, BorderLayout.NORTH);

		diffModel = new DefaultTableModel(new Object[] {"nid", "ours", "theirs", "our h", "their h", "finding"}, 0) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(diffModel);
		table.setFillsViewportHeight(true);
		table.setRowHeight(22);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.setAutoCreateRowSorter(true);
		table.setFont(new Font("Monospaced", Font.PLAIN, 11));
		JScrollPane sp = new JScrollPane(table);
		swingutils.removeBorder(sp);
		root.add(sp, BorderLayout.CENTER);

		counts = label("", Font.BOLD, 12, ANNEColors.COLOR_WHITESMOKE);
		counts.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		root.add(counts, BorderLayout.SOUTH);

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
		setSize(w, h);
		showLastAudit();
	}

	private static JLabel label(String text, int style, int size, Color fg) {
		JLabel l = new JLabel(text);
		l.setFont(new Font("Arial", style, size));
		l.setForeground(fg);
		return l;
	}

	private void status(String text, Color fg) {
		SwingUtilities.invokeLater(() -> {
			status.setText(text);
			status.setForeground(fg);
		});
	}

	private void showLastAudit() {
		boolean canResume = lastAudit != null && lastAudit.last_good_height > 0;
		fromLastGood.setText(canResume ? "only neurons since the last good audit (h=" + lastAudit.last_good_height + ")"
				: "no good audit on record");
		fromLastGood.setEnabled(canResume);
		if (!canResume) {
			fromLastGood.setSelected(false);
		}
		if (lastAudit == null) {
			status("never audited", ANNEColors.COLOR_GRAY);
		} else if (lastAudit.last_audit_total_diff > 0) {
			status("last audit: " + lastAudit.last_audit_total_diff + " nid(s) differed", ANNEColors.COLOR_RED);
		} else {
			status("last audit good at h=" + lastAudit.last_good_height, ANNEColors.COLOR_GREEN);
		}
	}

	private PeerImpl peer() {
		return (PeerImpl) Peers.getPeerByPeerUID(UID);
	}

	private void startAudit() {
		PeerImpl peer = peer();
		if (peer == null) {
			status("peer is gone", ANNEColors.COLOR_RED);
			return;
		}
		bSTARTFROMLASTGOOD = fromLastGood.isSelected();
		start_height = bSTARTFROMLASTGOOD ? lastAudit.last_good_height : 0;
		neuron_audit_id = null;
		reset();
		startBtn.setEnabled(false);
		status("requesting neurons from " + frenly, ANNEColors.COLOR_YELLOW);
		new Thread(() -> peer.fullAudit(this)).start();
	}

	private synchronized void reset() {
		ours = null;
		seen.clear();
		theyLack.clear();
		received = 0;
		same = 0;
		differ = 0;
		weLack = 0;
		audit_height = ANNE.getHeight();
		SwingUtilities.invokeLater(() -> {
			diffModel.setRowCount(0);
			counts.setText("");
		});
	}

	private void loadOurs() {
		if (ours != null) {
			return;
		}
		ours = new HashMap<>();
		Collection<NaplexRecord> recs = bSTARTFROMLASTGOOD
				? NIDAUDIT.getNidsAfterResume(start_height, 0, Integer.MAX_VALUE)
				: NIDAUDIT.getNidsAfter(0, Integer.MAX_VALUE);
		for (NaplexRecord r : recs) {
			if (r.getNid() != null && r.getNid() != 0L) {
				ours.put(r.getNid(), r);
			}
		}
	}

	private String countsText() {
		return "received " + received + "   same " + same + "   differ " + differ + "   we lack " + weLack
				+ "   they lack " + theyLack.size();
	}

	private void addRows(List<Object[]> rows, String countsNow) {
		SwingUtilities.invokeLater(() -> {
			for (Object[] row : rows) {
				diffModel.addRow(row);
			}
			counts.setText(countsNow);
		});
	}

	/** Compares one page of the peer's neurons ({nid, text, height} each) with ours. */
	public synchronized void processNeurons(JsonArray neurons) {
		loadOurs();
		List<Object[]> rows = new ArrayList<>();
		for (JsonElement je : neurons) {
			JsonObject jo = je.getAsJsonObject();
			Long nid = Conversions.getAsLongFromJSON(jo, "nid");
			if (nid == null) {
				continue;
			}
			String text = JSON.getAsString(jo.get("text"));
			int height = JSON.getAsInt(jo.get("height"));
			received++;
			seen.add(nid);
			String nidStr = Conversions.getUnsignedString(nid);
			NaplexRecord our = ours.get(nid);
			if (our == null) {
				weLack++;
				rows.add(new Object[] {nidStr, "", text, "", height, "we lack it"});
			} else if (!Objects.equals(our.getAnblstr(), text)) {
				differ++;
				rows.add(new Object[] {nidStr, our.getAnblstr(), text, our.getHeight(), height, "name differs"});
			} else if (our.getHeight() == null || our.getHeight() != height) {
				differ++;
				rows.add(new Object[] {nidStr, our.getAnblstr(), text, our.getHeight(), height, "height differs"});
			} else {
				same++;
			}
		}
		addRows(rows, countsText());
		status("received " + received + " neurons from " + frenly, ANNEColors.COLOR_YELLOW);
	}

	/** The peer sent its last page: adds the nids it lacks and keeps the outcome. */
	public void doFinalRecap() {
		LastFullNidAudit lfna;
		int total_received;
		synchronized (this) {
			total_received = received;
			loadOurs();
			theyLack.clear();
			List<Object[]> rows = new ArrayList<>();
			for (NaplexRecord our : ours.values()) {
				if (!seen.contains(our.getNid())) {
					theyLack.add(our.getNid());
					rows.add(new Object[] {Conversions.getUnsignedString(our.getNid()), our.getAnblstr(), "", our.getHeight(), "", "they lack it"});
				}
			}
			int total = differ + weLack + theyLack.size();
			int good_h = total == 0 ? audit_height : (lastAudit == null ? 0 : lastAudit.last_good_height);
			lfna = new LastFullNidAudit(total, good_h);
			addRows(rows, countsText());
		}
		PeerImpl peer = peer();
		if (peer != null) {
			lfna.save(peer);
		}
		lastAudit = lfna;
		SwingUtilities.invokeLater(() -> {
			if (peer != null) {
				peer.updateLastFullNidAuditGUI(lfna);
			}
			showLastAudit();
			startBtn.setEnabled(true);
			if (lfna.last_audit_total_diff == 0) {
				status("audit done: all " + total_received + " neurons agree", ANNEColors.COLOR_GREEN);
			} else {
				status("audit done: " + lfna.last_audit_total_diff + " nid(s) differ", ANNEColors.COLOR_RED);
			}
		});
	}

	public void doFinalRecapError() {
		status("audit stopped: too many network errors", ANNEColors.COLOR_RED);
		SwingUtilities.invokeLater(() -> startBtn.setEnabled(true));
	}

	/** Tells the peer which of our nids it lacks; returns how many. */
	public synchronized int buildFinalAuditSignal(JsonObject jo) {
		JsonArray missing = new JsonArray();
		for (Long nid : theyLack) {
			JsonObject m = new JsonObject();
			m.addProperty("nid", Conversions.getUnsignedString(nid));
			missing.add(m);
		}
		jo.add("audit_recap_we_are_missing", missing);
		if (neuron_audit_id != null) {
			jo.addProperty("neuron_audit_id", neuron_audit_id);
		}
		return missing.size();
	}

	public void setPendingApproval(boolean pending) {
		bPENDING_APPROVAL = pending;
		if (pending) {
			status("waiting for " + frenly + " to approve the audit", ANNEColors.COLOR_YELLOW);
		}
	}

	public void resumeApprovedAudit(Integer neuron_audit_id) {
		this.neuron_audit_id = neuron_audit_id;
		bPENDING_APPROVAL = false;
		PeerImpl peer = peer();
		if (peer == null) {
			status("peer is gone", ANNEColors.COLOR_RED);
			return;
		}
		reset();
		status(frenly + " approved, requesting neurons", ANNEColors.COLOR_YELLOW);
		new Thread(() -> peer.resumeAudit(this)).start();
	}

	public void declinedAudit() {
		bPENDING_APPROVAL = false;
		status(frenly + " declined the audit", ANNEColors.COLOR_RED);
		SwingUtilities.invokeLater(() -> startBtn.setEnabled(true));
	}

	/** Stops a running audit, drops what it gathered and closes the window. */
	public void dumpAndDestroy() {
		PeerImpl peer = peer();
		if (peer != null) {
			peer.fullAuditGUIWindowClosed();
		}
		synchronized (this) {
			ours = null;
			seen.clear();
			theyLack.clear();
		}
		dispose();
	}
}
