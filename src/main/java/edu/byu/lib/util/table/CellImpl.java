package edu.byu.lib.util.table;

/**
 * The Cell of a RowImpl. Its indexes and column name come from its parent row and table.
 */
class CellImpl implements Cell {
    /**
     * Package-private so that RowImpl.set can move a cell it is given to the new row.
     */
    Row row;
    private Object value;

    CellImpl(Row row, Object value) {
        this.row = row;
        this.value = value;
    }

    public Row getRow() {
        return row;
    }

    public Table getTable() {
        return row == null ? null : row.getTable();
    }

    /**
     * The position is found by walking the row, so each call is linear in the row's size. The
     * result is -1 when the cell is no longer in it.
     */
    public int getIndex() {
        return row == null ? -1 : TableImpl.indexOf(row, this);
    }

    public int getRowIndex() {
        return row == null ? -1 : row.getIndex();
    }

    public String getColumnName() {
        Table table = getTable();
        // An index of -1 gives a null name through getColumnName.
        return table == null ? null : table.getColumnName(getIndex());
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object o) {
        value = o;
    }
}
