package edu.byu.lib.util.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A Table kept as a list of rows and a list of column names, both indexed from 0. Rows and cells
 * added through it know their parents, so they can work out their own indexes and column names.
 */
public class TableImpl implements Table {
    private List<Row> rows = new ArrayList<Row>();
    private List<String> columnNames = new ArrayList<String>();

    public Row set(int index, Row row) {
        // The row is pointed at this table before it is stored. rows.set only replaces and throws
        // for an index past the end. This returns the new row, not the replaced one.
        adopt(row);
        rows.set(index, row);
        return row;
    }

    public Cell set(int rowIndex, String columnName, Cell cell) {
        return get(rowIndex).set(columnName, cell);
    }

    public Cell set(int rowIndex, String columnName, Object object) {
        return get(rowIndex).set(columnName, object);
    }

    public Cell set(int rowIndex, int columnIndex, Cell cell) {
        return get(rowIndex).set(columnIndex, cell);
    }

    public Cell set(int rowIndex, int columnIndex, Object object) {
        return get(rowIndex).set(columnIndex, object);
    }

    public Row get(int index) {
        return rows.get(index);
    }

    public Cell get(int rowIndex, Object columnName) {
        // String.valueOf turns a null column name into the text "null", which then matches only a
        // column really named that.
        return get(rowIndex).get(String.valueOf(columnName));
    }

    public Cell get(int rowIndex, int columnIndex) {
        return get(rowIndex).get(columnIndex);
    }

    public Row add() {
        // The new row already belongs to this table, so its cells can resolve column names at
        // once.
        return add(new RowImpl(this));
    }

    public Row add(Row row) {
        adopt(row);
        rows.add(row);
        return row;
    }

    /** Puts the object in a new cell at the end of the last row. */
    public Cell add(Object obj) {
        // With no rows this throws IndexOutOfBoundsException, because add(Object) never creates a
        // row.
        return rows.get(rows.size() - 1).add(obj);
    }

    public void addColumnName(String columnName) {
        columnNames.add(columnName);
    }

    public void addColumnNames(Collection<String> columnNames) {
        // Names are appended after the existing ones. Duplicates are kept, and getIndex finds only
        // the first.
        this.columnNames.addAll(columnNames);
    }

    /** Returns null when no column has this index. */
    public String getColumnName(int index) {
        return index >= 0 && index < columnNames.size() ? columnNames.get(index) : null;
    }

    /** Grows the list of names with nulls when it is shorter than index. */
    public String setColumnName(int index, String name) {
        while (columnNames.size() <= index) {
            // For example, setColumnName(2, "c") on an empty list gives [null, null, "c"].
            columnNames.add(null);
        }
        return columnNames.set(index, name);
    }

    public int getIndex(String name) {
        // Gives -1 for an unknown name, which RowImpl passes on as a column index.
        return columnNames.indexOf(name);
    }

    public List<String> getColumnNames() {
        // A read-only view. Names added later still show through it.
        return Collections.unmodifiableList(columnNames);
    }

    public int size() {
        return rows.size();
    }

    public Iterator<Row> iterator() {
        // Iterates the live list. Adding a row during iteration makes the next step throw
        // ConcurrentModificationException.
        return rows.iterator();
    }

    private void adopt(Row row) {
        // Only a RowImpl has a table field to set. Other Row types keep whatever parent they
        // report.
        if (row instanceof RowImpl) {
            ((RowImpl)row).table = this;
        }
    }

    /** Returns the position of the element itself (not an equal one), or -1. */
    static <E> int indexOf(Iterable<E> parent, Object element) {
        int index = 0;
        for (E e : parent) {
            // Comparing with == lets two cells holding equal values get their own positions. The
            // walk makes every lookup linear.
            if (e == element) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
