/*
 * Provides the Swing panel that lists Antor entries from ANTORTableModel in a sortable five-column
 * table and routes user actions to ANTOR_Watcher. Selecting a row shows its details.
 * Double-clicking a row, or choosing the popup menu item, asks the watcher to force an exchange.
 * The popup's Remove item drops the row from the model and tells the watcher. Every row lookup
 * converts the view index to a model index, because the row sorter can reorder rows. The public
 * methods let outside code add, remove, refresh and highlight entries and count progress states.
 */
package anne.ANTOR;

import anne.gui.a2aFileHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

public class ANTORTable extends JPanel {

    private final ANTORTableModel tableModel;
    private final JTable table;
    private final JScrollPane scrollPane;
    private final ANTOR_Watcher watcher;

    /**
     * The model must exist before the JTable and sorter are built on it. loadData runs last, so
     * the initial rows flow through the listeners already installed.
     */
    public ANTORTable(ANTOR_Watcher watcher) {
        this.watcher = watcher;
        this.tableModel = new ANTORTableModel();
        this.table = new JTable(tableModel);
        this.scrollPane = new JScrollPane(table);
        buildUI();
        loadData();
    }

    private void loadData() {
        tableModel.loadData();
    }

    private void buildUI() {
        setLayout(new BorderLayout());

        table.setFillsViewportHeight(true);
        table.setRowHeight(28);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);

        TableRowSorter<ANTORTableModel> sorter = new TableRowSorter<ANTORTableModel>(tableModel) {
            @Override
            public void toggleSortOrder(int column) {
                // Header clicks are handled by toggleSort below.
            }
        };
        table.setRowSorter(sorter);
        // Header clicks go through toggleSort with the model column, so a sort key still names the
        // right column. Shift held down makes the sort multi-column.
        table.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                int viewCol = table.getTableHeader().columnAtPoint(e.getPoint());
                if (viewCol < 0) {return;}
                int modelCol = table.convertColumnIndexToModel(viewCol);
                toggleSort(modelCol, e.isShiftDown());
            }
        });

        // Skips intermediate events while a selection is still being dragged, so the watcher sees
        // only the settled row. A cleared selection gives -1 and is ignored.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {return;}
            int viewRow = table.getSelectedRow();
            if (viewRow < 0) {return;}
            int modelRow = table.convertRowIndexToModel(viewRow);
            Antor antor = tableModel.getRow(modelRow);
            if (antor != null) {
                watcher.displayAntBox(antor);
            }
        });

        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    int viewRow = table.rowAtPoint(e.getPoint());
                    if (viewRow < 0) {return;}
                    int modelRow = table.convertRowIndexToModel(viewRow);
                    Antor antor = tableModel.getRow(modelRow);
                    if (antor != null) {
                        watcher.forceExchange(antor);
                    }
                }
            }
        });

        // Both press and release are checked, because platforms differ on which of the two events
        // Swing reports as the popup trigger.
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                maybeShowPopup(e);
            }
        });

        configureColumns();

        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        add(scrollPane, BorderLayout.CENTER);
    }

    private void maybeShowPopup(java.awt.event.MouseEvent e) {
        if (!e.isPopupTrigger()){return;}
        int viewRow = table.rowAtPoint(e.getPoint());
        if (viewRow < 0){return;}
        // Selecting the row under the cursor first makes the popup act on the row the user sees
        // highlighted, and this also fires the selection listener.
        table.setRowSelectionInterval(viewRow, viewRow);
        int modelRow = table.convertRowIndexToModel(viewRow);
        final Antor antor = tableModel.getRow(modelRow);
        if (antor == null){return;}

        JPopupMenu menu = new JPopupMenu();
        JMenuItem forceItem = new JMenuItem("Force exchange");
        forceItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                watcher.forceExchange(antor);
            }
        });
        menu.add(forceItem);
        JMenuItem removeItem = new JMenuItem("Remove");
        removeItem.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent event) {
                // The row leaves the model first and the watcher is told afterwards. Both use the
                // Antor captured when the menu was built, not the current selection.
                tableModel.removeItem(antor);
                watcher.removeOneAntorGui(antor);
            }
        });
        menu.add(removeItem);
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * These columns are fetched by view index. This matches the model order only because header
     * reordering is disabled and this runs once at construction.
     */
    private void configureColumns() {
        TableColumn nameCol = table.getColumnModel().getColumn(0);
        nameCol.setPreferredWidth(320);
        nameCol.setCellRenderer(new MonospaceRenderer(11));

        TableColumn sizeCol = table.getColumnModel().getColumn(1);
        sizeCol.setPreferredWidth(110);
        sizeCol.setCellRenderer(new SizeRenderer());

        TableColumn progCol = table.getColumnModel().getColumn(2);
        progCol.setPreferredWidth(140);
        progCol.setCellRenderer(new ProgressRenderer());

        TableColumn statCol = table.getColumnModel().getColumn(3);
        statCol.setPreferredWidth(160);
        statCol.setCellRenderer(new MonospaceRenderer(11));

        TableColumn peersCol = table.getColumnModel().getColumn(4);
        peersCol.setPreferredWidth(70);
        peersCol.setCellRenderer(new MonospaceRenderer(11));
    }

    /**
     * A plain click cycles a single column through ascending, descending and unsorted, dropping
     * any other keys. For example, clicking column 1 three times gives [1 ASC], then [1 DESC],
     * then none. Shift-click keeps the other keys: with [0 ASC], shift on column 2 gives [0 ASC, 2
     * ASC], and shift on column 0 twice gives [0 DESC, 2 ASC], then [2 ASC].
     */
    private void toggleSort(int modelColumn, boolean additive) {
        // The cast holds because buildUI installs a TableRowSorter of this model type.
        TableRowSorter<ANTORTableModel> sorter = (TableRowSorter<ANTORTableModel>) table.getRowSorter();
        java.util.List<RowSorter.SortKey> keys = new ArrayList<>(sorter.getSortKeys());

        if (!additive) {
            // click-to-toggle: asc -> desc -> none
            RowSorter.SortKey existing = null;
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).getColumn() == modelColumn) {
                    existing = keys.get(i);
                    break;
                }
            }
            SortOrder next;
            if (existing == null) {
                next = SortOrder.ASCENDING;
            } else if (existing.getSortOrder() == SortOrder.ASCENDING) {
                next = SortOrder.DESCENDING;
            } else {
                next = null;
            }
            keys.clear();
            if (next == null) {
                // clear sort (remove all keys)
            } else {
                keys.add(new RowSorter.SortKey(modelColumn, next));
            }
        } else {
            // Shift-click: toggle only this column in the existing keys (keep other columns)
            int found = -1;
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).getColumn() == modelColumn) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                keys.add(new RowSorter.SortKey(modelColumn, SortOrder.ASCENDING));
            } else {
                SortOrder cur = keys.get(found).getSortOrder();
                if (cur == SortOrder.ASCENDING) {
                    keys.set(found, new RowSorter.SortKey(modelColumn, SortOrder.DESCENDING));
                } else {
                    keys.remove(found);
                }
            }
        }
        sorter.setSortKeys(keys);
    }

    //
    // Renderers
    //

    static class MonospaceRenderer extends DefaultTableCellRenderer {
        private final Font font;

        MonospaceRenderer(int size) {
            this.font = new Font(Font.MONOSPACED, Font.PLAIN, size);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            c.setFont(font);
            return c;
        }
    }

    /**
     * Formats only Long values; the model always supplies a Long for the size column, using 0L
     * when the size is unknown.
     */
    static class SizeRenderer extends DefaultTableCellRenderer {
        @Override
        protected void setValue(Object value) {
            if (value instanceof Long) {
                Long v = (Long) value;
                setText(a2aFileHelper.formatSize(v));
            } else {
                setText("");
            }
        }
    }

    /**
     * A single progress bar instance is reconfigured and returned for every cell it paints. Any
     * value that is not an Integer is drawn as 0%.
     */
    static class ProgressRenderer extends JProgressBar implements TableCellRenderer {
        ProgressRenderer() {
            super(0, 100);
            setStringPainted(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            int p = 0;
            if (value instanceof Integer){p = (Integer) value;}
            setValue(p);
            setString(p + "%");
            return this;
        }
    }

    //
    // Public API
    //

    public JTable getTable() {
        return table;
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    /**
     * Reads progress from model column 2, so the count ignores sorting. Rows strictly between 0
     * and 100 count as active: progresses 0, 45 and 100 give one active row and, in
     * getCompletedCount, one completed row.
     */
    public int getActiveCount() {
        int count = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Object v = tableModel.getValueAt(i, 2);
            if (v instanceof Integer) {
                int p = (Integer) v;
                if (p > 0 && p < 100) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getCompletedCount() {
        int count = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Object v = tableModel.getValueAt(i, 2);
            if (v instanceof Integer && ((Integer) v) == 100) {
                count++;
            }
        }
        return count;
    }

    public void refreshTable() {
        tableModel.fireTableDataChanged();
    }

    public void addItem(Antor antor) {
        tableModel.addItem(antor);
    }

    public void removeItem(Antor antor) {
        tableModel.removeItem(antor);
    }

    /**
     * Finds the row by nid and fires a single-row update so only that row repaints. An Antor not
     * in the table is ignored.
     */
    public void updateAntorProgress(Antor antor) {
        int row = tableModel.getIndex(antor);
        if (row >= 0) {
            tableModel.fireTableRowsUpdated(row, row);
        }
    }

    /**
     * The model index must be converted to a view index, because the sorter may have moved the
     * row. A -1 from either lookup leaves the selection unchanged.
     */
    public void highlightRow(Antor antor) {
        int modelRow = tableModel.getIndex(antor);
        if (modelRow < 0) {return;}
        int viewRow = table.convertRowIndexToView(modelRow);
        if (viewRow < 0) {return;}
        table.setRowSelectionInterval(viewRow, viewRow);
        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
    }

    /**
     * Returns the model index, not the view index, or null when the Antor, its afr or its nid is
     * missing.
     */
    public Integer getRowByNid(Antor antor) {
        if (antor == null || antor.afr == null) {return null;}
        return tableModel.getRowByNid(antor.afr.nid);
    }

    public void cleanup() {
    }


}
