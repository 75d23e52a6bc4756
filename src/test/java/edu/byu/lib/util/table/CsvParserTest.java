/*
 * Builds a Table from Apache Commons CSV records. It checks lookup by row and column index or by
 * column name, the row and column indexes each Cell reports, and editing through set and add. With
 * a header the column names come from the first record; without one, every record is data.
 */
package edu.byu.lib.util.table;

import java.io.StringReader;

import org.apache.commons.csv.CSVFormat;
import org.junit.Assert;
import org.junit.Test;

public class CsvParserTest {

  @Test
  public void testParse() throws Exception {
    CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build();
    Table table = CsvParser.parse(format.parse(new StringReader("id,name\n1,ann\n2,bob\n")));

    Assert.assertEquals(2, table.size());
    // Indexes are zero-based and the skipped header row is not counted, so (1, 1) is bob.
    Assert.assertEquals("bob", table.get(1, 1).getValue());
    Assert.assertEquals("2", table.get(1, "id").getValue());
    Cell cell = table.get(1).get("name");
    Assert.assertEquals(1, cell.getRowIndex());
    Assert.assertEquals(1, cell.getIndex());
    Assert.assertEquals("name", cell.getColumnName());

    table.set(0, "name", "amy");
    Assert.assertEquals("amy", table.get(0, 1).getValue());
    table.add();
    table.add("3");
    Assert.assertEquals("3", table.get(2, "id").getValue());
    // After add() and add("3"), index 2 holds the row whose id is "3", and its cells report row
    // index 2.
    Assert.assertEquals(2, table.get(2, 0).getRowIndex());
  }

  @Test
  public void testWithoutHeader() throws Exception {
    Table table = CsvParser.parse(CSVFormat.DEFAULT.parse(new StringReader("x,y\n")));
    Assert.assertEquals(1, table.size());
    Assert.assertEquals("y", table.get(0, 1).getValue());
    // No header, so a cell has no column name.
    Assert.assertNull(table.get(0, 1).getColumnName());
  }
}
