/*
 * Holds one row of a TableImpl as a list of CellImpl objects. The name-based methods look the
 * column index up in the parent table, then delegate to the index-based ones. The index setter
 * pads the list with empty cells, reparents a CellImpl it is given, and then replaces the slot.
 * The row finds its own index by an identity scan of the table's rows.
 */
package edu.byu.lib.util.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Row of a TableImpl: a list of cells indexed from 0. Column names are resolved through the
 * parent table. Setting past the end grows the row with empty cells.
 */
class RowImpl implements Row {
    Table table;
    private List<Cell> cells = new ArrayList<Cell>();

    RowImpl(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public int getIndex() {
        return table == null ? -1 : TableImpl.indexOf(table, this);
    }

    public Cell set(String columnName, Cell object) {
        // A name the table does not know gives index -1, and cells.set(-1, ...) then throws
        // IndexOutOfBoundsException.
        return set(table.getIndex(columnName), object);
    }

    public Cell set(String columnName, Object object) {
        return set(table.getIndex(columnName), object);
    }

    public Cell set(int index, Cell object) {
        // Example: on a one-cell row, set(3, x) adds empty cells at 1, 2 and 3, then replaces
        // index 3 and returns that placeholder.
        while (cells.size() <= index) {
            cells.add(new CellImpl(this, null));
        }
        if (object instanceof CellImpl) {
            ((CellImpl)object).row = this;
        }
        return cells.set(index, object);
    }

    public Cell set(int index, Object object) {
        return set(index, new CellImpl(this, object));
    }

    public Cell get(String columnName) {
        return get(table.getIndex(columnName));
    }

    public Cell get(int index) {
        return cells.get(index);
    }

    public Cell add(Object obj) {
        Cell cell = new CellImpl(this, obj);
        cells.add(cell);
        return cell;
    }

    public int size() {
        return cells.size();
    }

    public Iterator<Cell> iterator() {
        return cells.iterator();
    }
}
