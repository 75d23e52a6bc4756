package edu.byu.lib.util.table;

/**
 * A single value in a Table, reached through its parent Row. The row index, column index and
 * column name are all worked out from that parent chain; an orphaned cell gives -1 or null.
 */
public interface Cell {
    /**
     * This method returns the table {@link edu.byu.lib.util.table.Row} parent of this {@link Cell}.
     * If the Cell is orphaned and has no parent, this method returns null.
     *
     * @return This cell's parent row, or null if orphaned
     */
    public Row getRow();

    /**
     * This method returns the table {@link edu.byu.lib.util.table.Table} grand parent of this {@link Cell}.
     * If the Cell is orphaned and has no parents, this method returns null.
     *
     * @return   This cell's grand parent table, or null if orphaned.
     */
    public Table getTable();

    /**
     * This method returns the int value which is used by default to retrieve the {@link edu.byu.lib.util.table.Cell} from
     * it's parent row. The value should be >= 0.
     *
     * @return   This cell's parent row index, or -1 if orphaned
     */
    public int getIndex();

    /**
     * This method returns the int value which is used by default to retrieving the
     * row that contains this {@link edu.byu.lib.util.table.Cell} from
     * it's grandparent table.  The value should be >= 0.
     *
     * @return   This cell's grandparent table row index, or -1 if orphaned.
     */
    public int getRowIndex();

    /**
     * This method returns the column name associated with this cell in the table, or null
     * if orphaned or the column name doesn't exist in the table.
     *
     * @return   This cell's column name, or null if orphaned or a column name doesn't exist in grandparent table.
     */
    public String getColumnName();

    /** This method returns the java object this {@link Cell} contains. */
    public Object getValue();

    /**
     * This method will replace the java object this {@link Cell} contains with the
     * {@link Object} o which can be any object.
     */
    public void setValue(Object o);
}
