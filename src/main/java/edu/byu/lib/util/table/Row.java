package edu.byu.lib.util.table;

/**
 * An ordered set of cells belonging to a Table. Cells can be reached by column index or by a
 * column name that the table resolves to an index.
 */
public interface Row extends Iterable<Cell> {
    /** This method returns the parent {@link Table} of this {@link Row}. */
    public Table getTable();

    /**
     * This method returns the int value which is used by default to retrieve the {@link Row} from it's parent
     * table. The value should be >= 0.
     *
     * @return This row's index in its parent table, or -1 if orphaned.
     */
    public int getIndex();

    /**
     * Set this object with the specified name/index.
     *
     * <p>Some implementations may choose to throw an exception if the name doesn't exist, but others may choose to
     * overwrite or add a new object.
     *
     * @param columnName The column name to set this object in
     * @param object The object to set at the index of 'name'
     * @return The object that was overwritten at 'name'.
     */
    public Cell set(String columnName, Cell object);

    /**
     * Set this object with the specified name/index.
     *
     * <p>Some implementations may choose to throw an exception if the name doesn't exist, but others may choose to
     * overwrite or add a new object.
     *
     * @param columnName The column name to set this object in
     * @param object The object to set at the index of 'name'
     * @return The object that was overwritten at 'name'.
     */
    public Cell set(String columnName, Object object);

    /**
     * Set this object with the specified name/index.
     *
     * <p>Some implementations may choose to throw an exception if the name doesn't exist, but others may choose to
     * overwrite or add a new object.
     *
     * @param index The column index to set this object at
     * @param object The object to set at the index
     * @return The object that was replaced at index.
     */
    public Cell set(int index, Cell object);

    /**
     * Set this object with the specified name/index.
     *
     * <p>Some implementations may choose to throw an exception if the name doesn't exist, but others may choose to
     * overwrite or add a new object.
     *
     * @param index The column index to set this object at
     * @param object The object to set at the index
     * @return The object that was replaced at index.
     */
    public Cell set(int index, Object object);

    /**
     * Get the object with the specified index.
     *
     * @param columnName The name of the column of the cell to get
     * @return The object we want
     */
    public Cell get(String columnName);

    /**
     * Get the object with the specified index.
     *
     * @param index The index of the object we want to get
     * @return The object we want
     */
    public Cell get(int index);

    /**
     * Adds the specified Object o into this container, either in the end,
     * in the front, in a random or specified position, or somehow.
     *
     * @param obj the object to add to this table.
     * @return the cell that contains this data.
     */
    public Cell add(Object obj);

    /**
     * Returns the number of cells in this row.
     *
     * @return the number of cells in this row.
     */
    public int size();
}
