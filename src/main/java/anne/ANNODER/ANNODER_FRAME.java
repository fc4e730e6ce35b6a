/*
 * ANNODER, the annode developer window: the node's chain database as it stands. On the left every
 * table and view of the schema with its row count, on the right the first rows of the one
 * selected. Recount reads the counts again.
 */
package anne.ANNODER;

import anne.ANNEGUI;
import anne.db.DefaultSchema;
import anne.gui.swingutils;
import anne.peer.ANNEColors;

import brs.db.sql.Db;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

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
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.Table;
import org.jooq.exception.DataAccessException;

public class ANNODER_FRAME extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final int ROWS = 200;

	private final List<Table<?>> dbTables = DefaultSchema.DEFAULT_SCHEMA.getTables();
	private final DefaultTableModel tablesModel = readOnlyModel();
	private final DefaultTableModel rowsModel = readOnlyModel();
	private final JLabel rowsLbl;

	public ANNODER_FRAME() {
		super("ANNODER: the node's database");
		Icon icon = IconFontSwing.buildIcon(FontAwesome.DATABASE, 20f, ANNEColors.COLOR_TEIL);
		this.setIconImage(((ImageIcon) icon).getImage());

		tablesModel.setColumnIdentifiers(new Object[] {"table", "rows"});
		JTable tablesTable = table(tablesModel);
		tablesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JTable rowsTable = table(rowsModel);
		rowsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tablesTable.getSelectionModel().addListSelectionListener(e -> {
			if (e.getValueIsAdjusting()) { return; }
			int row = tablesTable.getSelectedRow();
			if (row < 0) { return; }
			showRows(dbTables.get(row));
		});

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		top.setBackground(ANNEColors.COLOR_MATTE);
		JLabel title = new JLabel(dbTables.size() + " tables and views");
		title.setFont(new Font("Arial", Font.BOLD, 14));
		title.setForeground(ANNEColors.COLOR_TEIL);
		top.add(title);
		JButton recount = new JButton("recount", IconFontSwing.buildIcon(FontAwesome.REFRESH, 14, ANNEColors.COLOR_GREEN));
		recount.setBackground(ANNEColors.COLOR_BLACK);
		recount.setForeground(ANNEColors.COLOR_WHITESMOKE);
		recount.setFont(new Font("Arial", Font.BOLD, 11));
		recount.addActionListener(e -> loadCounts());
		top.add(recount);
		rowsLbl = new JLabel("");
		rowsLbl.setFont(new Font("Arial", Font.BOLD, 12));
		rowsLbl.setForeground(ANNEColors.COLOR_WHITESMOKE);
		top.add(rowsLbl);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll(tablesTable), scroll(rowsTable));
		split.setBorder(BorderFactory.createEmptyBorder());
		split.setDividerLocation(240);

		JPanel root = new JPanel(new BorderLayout());
		root.setBackground(ANNEColors.COLOR_MATTE);
		root.add(top, BorderLayout.NORTH);
		root.add(split, BorderLayout.CENTER);
		setContentPane(root);
		setSize(ANNEGUI.WIDTH_MAIN, ANNEGUI.HEIGHT_MAIN);
		loadCounts();
	}

	private void loadCounts() {
		tablesModel.setRowCount(0);
		for (Table<?> t : dbTables) {
			Object count;
			try {
				count = Db.useDSLContext(ctx -> {
					return ctx.fetchCount(t);
				});
			} catch (DataAccessException e) {
				count = "error: " + e.getMessage();
			}
			tablesModel.addRow(new Object[] {t.getName(), count});
		}
	}

	private void showRows(Table<?> t) {
		Result<Record> rows;
		try {
			rows = Db.useDSLContext(ctx -> {
				return ctx.select().from(t).limit(ROWS).fetch();
			});
		} catch (DataAccessException e) {
			rowsModel.setColumnIdentifiers(new Object[] {"error"});
			rowsModel.setRowCount(0);
			rowsModel.addRow(new Object[] {e.getMessage()});
			rowsLbl.setText(t.getName());
			return;
		}
		Field<?>[] fields = rows.fields();
		Object[] names = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		rowsModel.setColumnIdentifiers(names);
		rowsModel.setRowCount(0);
		for (Record r : rows) {
			rowsModel.addRow(r.intoArray());
		}
		rowsLbl.setText(t.getName() + ": first " + rows.size() + " rows");
	}

	private static DefaultTableModel readOnlyModel() {
		return new DefaultTableModel() {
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
