/*
 * The ghost explorer: the neurons that live only on this annode (the ghost relons table), one row
 * per neuron with its name, nid, class or instance, be and relon count, filtered by the text
 * typed above. Selecting a neuron lists its local relons on the right. Reload rebuilds the window
 * through ANNEGUI.refreshGhostExplorer, so it shows the current data.
 */
package anne.ALOCALONLY;

import anne.ANNEGUI;
import anne.AnnePeerStream.NeuronDataEntry;
import anne.AnneWallet.RelonsSuper;
import anne.db.tables.records.RelonsThisAnnodeOnlyRecord;
import anne.gui.RelonDataEntry.DATA_SPACE;
import anne.gui.swingutils;
import anne.peer.ANNEColors;
import anne.utils.Conversions;
import anne.utils.LOCALRELONHELPER;

import brs.util.JSON;

import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

public class GhostExplorer extends JFrame {

	private static final long serialVersionUID = 1L;

	private final ANNEGUI annegui;
	private final List<NeuronDataEntry> neurons = new ArrayList<>();
	private final DefaultTableModel neuronModel;
	private final DefaultTableModel relonModel;
	private final JTable neuronTable;

	public GhostExplorer(ANNEGUI annegui, int w, int h) {
		super("ghost explorer: neurons on this annode only");
		this.annegui = annegui;
		Icon icon = IconFontSwing.buildIcon(FontAwesome.SNAPCHAT_GHOST, 20f, ANNEColors.COLOR_WHITESMOKE);
		this.setIconImage(((ImageIcon) icon).getImage());

		loadNeurons();

		neuronModel = readOnlyModel("name", "nid", "ntype", "be", "relons");
		for (NeuronDataEntry nde : neurons) {
			String be = nde.getBeNid() == null ? "" : Conversions.getUnsignedString(nde.getBeNid());
			if (nde.parentNDE != null) {
				be = nde.parentNDE.getBestName();
			}
			neuronModel.addRow(new Object[] {nde.getBestName(), nde.getNidLongstr(), nde.getNtypeText(), be, nde.getSuperRelonCnt()});
		}
		neuronTable = table(neuronModel);
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(neuronModel);
		neuronTable.setRowSorter(sorter);

		relonModel = readOnlyModel("txid", "reln", "reln name", "to", "height");
		JTable relonTable = table(relonModel);
		neuronTable.getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting()) { return; }
			int viewRow = neuronTable.getSelectedRow();
			if (viewRow < 0) { return; }
			showRelons(neurons.get(neuronTable.convertRowIndexToModel(viewRow)));
		});

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		top.setBackground(ANNEColors.COLOR_MATTE);
		JLabel count = new JLabel(neurons.size() + " local neurons");
		count.setFont(new Font("Arial", Font.BOLD, 14));
		count.setForeground(ANNEColors.COLOR_GREEN);
		top.add(count);
		JLabel findLbl = new JLabel("find");
		findLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
		top.add(findLbl);
		JTextField find = new JTextField(24);
		find.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { filter(sorter, find.getText()); }
			public void removeUpdate(DocumentEvent e) { filter(sorter, find.getText()); }
			public void changedUpdate(DocumentEvent e) { filter(sorter, find.getText()); }
		});
		top.add(find);
		JButton reload = new JButton("reload", IconFontSwing.buildIcon(FontAwesome.REFRESH, 14, ANNEColors.COLOR_GREEN));
		reload.setBackground(ANNEColors.COLOR_BLACK);
		reload.setForeground(ANNEColors.COLOR_WHITESMOKE);
		reload.setFont(new Font("Arial", Font.BOLD, 11));
		reload.addActionListener(e -> {
			if (this.annegui != null) {
				this.annegui.refreshGhostExplorer();
			}
		});
		top.add(reload);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll(neuronTable), scroll(relonTable));
		split.setResizeWeight(0.5);
		split.setBorder(BorderFactory.createEmptyBorder());

		JPanel root = new JPanel(new BorderLayout());
		root.setBackground(ANNEColors.COLOR_MATTE);
		root.add(top, BorderLayout.NORTH);
		root.add(split, BorderLayout.CENTER);
		setContentPane(root);
		setSize(w, h);
		split.setDividerLocation(w / 2);
	}

	/** One entry per neuron that has local relons, in the order they were first seen. */
	private void loadNeurons() {
		Map<Long, List<RelonsThisAnnodeOnlyRecord>> byNid = new LinkedHashMap<>();
		Collection<RelonsThisAnnodeOnlyRecord> all = LOCALRELONHELPER.getAll();
		for (RelonsThisAnnodeOnlyRecord r : all) {
			byNid.computeIfAbsent(r.getFromNid(), k -> new ArrayList<>()).add(r);
		}
		for (Map.Entry<Long, List<RelonsThisAnnodeOnlyRecord>> e : byNid.entrySet()) {
			NeuronDataEntry nde = new NeuronDataEntry(e.getKey(), DATA_SPACE.LOCAL_ONLY);
			nde.addLocalRels(e.getValue());
			nde.setChased(true);
			neurons.add(nde);
		}
	}

	private void showRelons(NeuronDataEntry nde) {
		relonModel.setRowCount(0);
		for (RelonsSuper r : nde.getRelonsSuper()) {
			JsonObject jo = r.getJOForAPIPrint();
			relonModel.addRow(new Object[] {JSON.getAsString(jo.get("txid")), JSON.getAsString(jo.get("reln")),
					JSON.getAsString(jo.get("reln_name")), JSON.getAsString(jo.get("to")), JSON.getAsString(jo.get("height"))});
		}
	}

	private static void filter(TableRowSorter<DefaultTableModel> sorter, String text) {
		if (text.trim().length() == 0) {
			sorter.setRowFilter(null);
		} else {
			sorter.setRowFilter(RowFilter.regexFilter("(?i)" + java.util.regex.Pattern.quote(text.trim()), 0, 1));
		}
	}

	private static DefaultTableModel readOnlyModel(Object... columns) {
		return new DefaultTableModel(columns, 0) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	private static JTable table(DefaultTableModel model) {
		JTable table = new JTable(model);
		table.setFillsViewportHeight(true);
		table.setRowHeight(22);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		table.setFont(new Font("Monospaced", Font.PLAIN, 11));
		return table;
	}

	private static JScrollPane scroll(JTable table) {
		JScrollPane sp = new JScrollPane(table);
		swingutils.removeBorder(sp);
		return sp;
	}
}
