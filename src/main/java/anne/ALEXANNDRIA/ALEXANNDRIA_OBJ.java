/*
 * The ALEXANNDRIA window: the file library of this annode. It lists the files of ANNE's worldview
 * and those kept only on this node, and opens the ANTOR watcher that follows their transfers.
 * The main window routes file changes through it while it is open, so the list follows them:
 * a local file deleted, a local file upgraded to a neuron. Transfer callbacks from ANTOR are
 * handed to the watcher when one is open.
 */
package anne.ALEXANNDRIA;

import anne.ANNEGUI;
import anne.ANTOR.ANTOR_Watcher;
import anne.ANTOR.AntTrack;
import anne.ANTOR.Antor;
import anne.gui.a2aFileHelper;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class ALEXANNDRIA_OBJ extends JFrame {

	private static final String[] COLUMNS = { "name", "nid", "space", "ext", "size", "mimetype" };

	private final DefaultTableModel model;
	private final JTable table;
	private final JLabel status;
	private final JButton btnAntor;
	private final List<AnneFileNDE> shown = new ArrayList<AnneFileNDE>();

	private ANTOR_Watcher watcher = null;

	public ALEXANNDRIA_OBJ(ANNEGUI gui) {
		setTitle("ALEXANNDRIA - ANNE file library");
		if (gui != null && gui.getIconImage() != null) {
			setIconImage(gui.getIconImage());
		}
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(900, 600));

		model = new DefaultTableModel(COLUMNS, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		JButton btnRefresh = new JButton("Refresh");
		btnRefresh.addActionListener(e -> refresh());
		buttons.add(btnRefresh);
		JButton btnDelete = new JButton("Delete local file");
		btnDelete.addActionListener(e -> deleteSelected());
		buttons.add(btnDelete);
		btnAntor = new JButton("ANTOR");
		btnAntor.addActionListener(e -> openWatcher());
		buttons.add(btnAntor);
		add(buttons, BorderLayout.NORTH);

		status = new JLabel(" ");
		add(status, BorderLayout.SOUTH);

		pack();
		refresh();
	}

	/**
	 * The name of a nid as MEMHANDLER knows it, or null.
	 */
	public static String getTextStatic(Long nid) {
		return MEMHANDLER.getTextStatic(nid);
	}

	/**
	 * Lists the files again: those of ANNE's worldview, then the local ones.
	 */
	public void refresh() {
		shown.clear();
		AnneFiles af = AnneFiles.getInstance();
		if (af != null) {
			shown.addAll(af.getA2AFileNids());
			shown.addAll(af.getLocalFileNids());
		}
		model.setRowCount(0);
		for (AnneFileNDE f : shown) {
			model.addRow(new Object[] { f.getBestName(), f.getNidLongstr(), f.getSpaceText(), f.getExt(), f.getSize(),
					f.getMimetypeString() });
		}
		status.setText(" " + shown.size() + " files");
	}

	private void deleteSelected() {
		int row = table.getSelectedRow();
		if (row < 0 || row >= shown.size()) {
			return;
		}
		AnneFileNDE f = shown.get(row);
		if (!f.isLocal()) {
			status.setText(" only local files can be deleted here");
			return;
		}
		deleteLocalFileData(f, f.getNid());
	}

	public void deleteLocalFileData(AnneFileNDE afr, Long nid) {
		a2aFileHelper.deleteLocalFile(nid, afr.getExt());
		AnneFiles af = AnneFiles.getInstance();
		if (af != null) {
			af.removeLocalAFR(nid);
		}
		SwingUtilities.invokeLater(() -> {
			refresh();
			status.setText(" deleted " + afr.getBestName());
		});
	}

	/**
	 * Moves the local file's data to the neuron it became, and drops the local entry.
	 */
	public JsonObject upgradeLocalFileToNeuron(Long new_nid, AnneFileNDE afr) {
		JsonObject ret = a2aFileHelper.upgradeLocalFileToNeuron(new_nid, afr.getNid(), afr.getExt());
		AnneFiles af = AnneFiles.getInstance();
		if (af != null) {
			af.removeLocalAFR(afr.getNid());
		}
		SwingUtilities.invokeLater(() -> {
			refresh();
			status.setText(" " + afr.getBestName() + " is now a neuron");
		});
		return ret;
	}

	private void openWatcher() {
		if (watcher == null) {
			watcher = new ANTOR_Watcher(this);
			watcher.pack();
			watcher.setVisible(true);
		}
		watcher.toFront();
	}

	public void setWatcherFocus(Antor antor) {
		openWatcher();
		watcher.highlightAntor(antor);
	}

	public void antStatusChange(Antor antor, AntTrack at) {
		if (watcher != null) {
			watcher.antStatusChange(antor, at);
		}
	}

	public void antorUpdated(Antor antor) {
		if (watcher != null) {
			watcher.antorUpdated(antor);
		}
		SwingUtilities.invokeLater(this::refresh);
	}

	/**
	 * ANTOR is off: the watcher closes and cannot be opened again from here.
	 */
	public void shutOffAntorus() {
		SwingUtilities.invokeLater(() -> {
			if (watcher != null) {
				watcher.dispose();
				watcher = null;
			}
			btnAntor.setEnabled(false);
			status.setText(" ANTOR is off");
		});
	}

	/**
	 * Closes what the library opened before the window goes.
	 */
	public void cleanupClose() {
		if (watcher != null) {
			watcher.dispose();
			watcher = null;
		}
	}

}
