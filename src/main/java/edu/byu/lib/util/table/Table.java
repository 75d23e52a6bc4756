package edu.byu.lib.util.table;

import java.util.Collection;
import java.util.List;

/**
 * A list of rows with a shared list of column names. Each implementation decides whether setting
 * outside the current size throws an error or grows the table.
 */
public interface Table extends Iterable<Row> {

    /**
     * Set this row with the specified index. This method will overwrite whatever row was at this index before
     *
     * <p>Some implementations may choose to throw an exception if there are no entries for the index in that row
     * column, but others may choose to overwrite or add a new object.
     *
     * @param index The row index to set this object at
     * @param row The row to set at the index
     * @return     The row that was put at this index
     */
    public Row set(int index, Row row);

    /**
     * Set this object with the specified rowIndex and columnname/index.
     *
     * <p>Some implementations may choose to throw an exception if the row or column doesn't exist, but others may
     * choose to overwrite or add a new object. It may automatically fill new row and column names for unspecified
     * spaces in the table. For example if rowIndex was within size(), but columnIndex was bigger, it could
     * grow the width of every row to the size of columnIndex. Alternatively, if both columnName and rowIndex
     * was outside of size(), it could grow both the table and the width of the row.
     * </p>
     * @param columnName The name of the column of the object we want to set
     * @param rowIndex The index of the row of the object we want to set
     * @param cell The object we want to set at the index
     */
    public Cell set(int rowIndex, String columnName, Cell cell);

    /**
     * Set this object with the specified rowIndex and columnname/index.
     *
     * <p>Some implementations may choose to throw an exception if the row or column doesn't exist, but others may
     * choose to overwrite or add a new object. It may automatically fill new row and column names for unspecified
     * spaces in the table. For example if rowIndex was within size(), but columnIndex was bigger, it could
     * grow the width of every row to the size of columnIndex. Alternatively, if both columnName and rowIndex
     * was outside of size(), it could grow both the table and the width of the row.
     * </p>
     * @param columnName The name of the column of the object we want to set
     * @param rowIndex The index of the row of the object we want to set
     * @param object The object we want to set at the index
     */
    public Cell set(int rowIndex, String columnName, Object object);

    /**
     * Set this object with the specified rowIndex and columnname/index.
     *
     * <p>Some implementations may choose to throw an exception if the row or column doesn't exist, but others may
     * choose to overwrite or add a new object. It may automatically fill new row and column names for unspecified
     * spaces in the table. For example if rowIndex was within size(), but columnIndex was bigger, it could
     * grow the width of every row to the size of columnIndex. Alternatively, if both columnName and rowIndex
     * was outside of size(), it could grow both the table and the width of the row.
     * </p>
     * @param columnIndex The index o the columnName of the object we want to set
     * @param rowIndex The index of the row of the object we want to set
     * @param cell The object we want to set at the index
     */
    public Cell set(int rowIndex, int columnIndex, Cell cell);

    /**
     * Set this object with the specified rowIndex and columnname/index.
     *
     * <p>Some implementations may choose to throw an exception if the row or column doesn't exist, but others may
     * choose to overwrite or add a new object. It may automatically fill new row and column names for unspecified
     * spaces in the table. For example if rowIndex was within size(), but columnIndex was bigger, it could
     * grow the width of every row to the size of columnIndex. Alternatively, if both columnName and rowIndex
     * was outside of size(), it could grow both the table and the width of the row.
     * </p>
     * @param columnIndex The index o the columnName of the object we want to set
     * @param rowIndex The index of the row of the object we want to set
     * @param object The object we want to set at the index
     */
    public Cell set(int rowIndex, int columnIndex, Object object);

    /**
     * Get the row with the specified index.
     *
     * @param index The index of the row we want to get
     * @return     The row we want
     */
    public Row get(int index);

    /**
     * Get the object with the specified columnName and rowIndex
     *
     * @param columnName The name of the column of the object we want to get
     * @param rowIndex The index of the row of the object we want to get
     * @return The object we want
     */
    public Cell get(int rowIndex, Object columnName);

    /**
     * Get the object with the specified columnIndex and rowIndex
     *
     * @param columnIndex The index of the column of the object we want to get
     * @param rowIndex The index of the row of the object we want to get
     * @return The object we want
     */
    public Cell get(int rowIndex, int columnIndex);

    /**
     * Add a new row to the end of this table.
     *
     * @return The row that was added to this table.
     */
    public Row add();

    /**
     * Adds the specified row into this container,
     * either in the end, in the front, in a random or specified position,
     * or somehow.
     *
     * @param row the row to add to this table
     * @return the row that was added to this table.
     */
    public Row add(Row row);

    /**
     * Adds the specified Object o into this container, either in the end,
     * in the front, in a random or specified position, or somehow.
     *
     * @param obj the object to add to this table
     * @return the cell that contains obj.
     */
    public Cell add(Object obj);

    /**
     * Adds a column name to this table
     * @param columnName the name of the column
     */
    public void addColumnName(String columnName);

    /**
     * adds the specified column names into this container.
     * @param columnNames the list of column names
     */
    public void addColumnNames(Collection<String> columnNames);

    /**
     * Get the column name at the specified position
     * @param index the position of the column
     * @return the name of the column
     */
    public String getColumnName(int index);

    /**
     * Replaces the element at the specified position in this list with the
     * specified name.  No exception will be thrown if the element already has
     * the specified name.
     * @param index the position of the name of the column
     * @param name the name of the column
     * @return the replaced name of the column
     */
    public String setColumnName(int index, String name);

    /**
     * Returns the index in this list of the name associated with the name of a column, or -1 if this list does not
     * contain the element.
     *
     * More formally, returns the lowest index i such that name.equals(get(i)).
     *
     * @param name the column name to look up.
     * @return the index of this name, or -1 if this is not in this list
     */
    public int getIndex(String name);

    /**
     * Returns the column names of this data structure in an unmodifiable list.
     * @return the column names of this data structure in an unmodifiable list
     */
    public List<String> getColumnNames();

    /** Returns the number of rows in this table. */
    public int size();
}
