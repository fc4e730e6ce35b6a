/*
 * Keeps the table's rows as a list of Antor objects, identified by afr.nid, and maps each one to
 * five columns: name, size, progress, status and peers. loadData replaces the whole list from
 * ANTORUS. addItem, removeItem and the nid lookups keep it in step with table events.
 * getColumnClass lets the row sorter compare the size and number columns by value rather than as
 * text.
 */
package anne.ANTOR;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing the known Antor entries.
 */
public class ANTORTableModel extends AbstractTableModel {
    /**
     * Returns the live backing list itself, so changes made through it reach no table listeners.
     */
    public List<Antor> getData(){
        return main_antors;
    }

    private final List<Antor> main_antors = new ArrayList<>();
    /**
     * Scans linearly and returns the first entry whose afr.nid equals nid; a null nid never
     * matches.
     */
    public Antor getFullRecordByNID(Long nid) {
        // TODO: make much faster with hash map and update anytime antors are modified
        for (Antor antor : main_antors) {
            if (antor.afr != null && antor.afr.nid != null && antor.afr.nid.equals(nid)){return antor;}
        }
        return null;
    }
    @Override
    public Class<?> getColumnClass(int columnIndex){
        switch (columnIndex) {
            case 0: return String.class;
            case 1: return Long.class;
            case 2: return Integer.class;
            case 3: return String.class;
            case 4: return Integer.class;
            default: return Object.class;
        }
    }
    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0: return "name";
            case 1: return "size";
            case 2: return "progress";
            case 3: return "status";
            case 4: return "peers";
            default: return "";
        }
    }
    @Override public int getRowCount() {return main_antors.size();}
    @Override public int getColumnCount() {return 5;}

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Antor antor = main_antors.get(rowIndex);
        switch (columnIndex) {
            case 0: return antor.getBestName();
            case 1: return (antor.afr != null && antor.afr.getSize() != null)
                          ? antor.afr.getSize() : 0L;
            case 2: return antor.getProg();
            case 3: return antor.getStatusLbl();
            case 4: return antor.getTotalPeersCnt();
            default: return null;
        }
    }
    /**
     * Row order follows the iteration order of the map ANTORUS returns. When there is no ANTORUS
     * instance, the current rows are kept unchanged.
     */
    public void loadData(){
        ANTORUS antorus = ANTORUS.getInstance();
        if (antorus == null) {return;}
        Map<Long, Antor> antorMap = antorus.getAllAntors();
        main_antors.clear();
        main_antors.addAll(antorMap.values());
        fireTableDataChanged();
    }
    /**
     * An Antor with no afr or nid always yields -1. As a result, addItem appends it even if it is
     * already listed, and removeItem ignores it.
     */
    public int getIndex(Antor targetANTOR) {
        if (targetANTOR == null || targetANTOR.afr == null || targetANTOR.afr.nid == null){return -1;}
        Long nid = targetANTOR.afr.nid;
        for (int i=0;i<main_antors.size();i++) {
            Antor item = main_antors.get(i);
            if (item.afr != null && nid.equals(item.afr.nid)){return i;}
        }
        return -1;
    }
    public void removeItem(Antor andor) {
        int index = getIndex(andor);
        if (index < 0) {return;}
        main_antors.remove(index);
        fireTableRowsDeleted(index, index);
    }

    /**
     * Duplicates by nid are skipped. A new row always goes at the end, so the inserted index is
     * size - 1.
     */
    public void addItem(Antor antor) {
        if (getIndex(antor) >= 0) {return;}
        main_antors.add(antor);
        int row = main_antors.size() - 1;
        fireTableRowsInserted(row, row);
    }

    public Antor getRow(int row) {
        if (row < 0 || row >= main_antors.size()) {return null;}
        return main_antors.get(row);
    }

    public Integer getRowByNid(Long nid) {
        if (nid == null){return null;}
        for (int i = 0; i < main_antors.size(); i++) {
            Antor item = main_antors.get(i);
            if (item.afr != null && nid.equals(item.afr.nid)){return i;}
        }
        return null;
    }

}
