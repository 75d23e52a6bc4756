/*
 * Runs DBUtil against a live MariaDB whose URL, user and password come from jlib.test.db.* system
 * properties. The static helpers build either a plain MariaDbDataSource or a DBUtil registered
 * under the name "test", and DeleterTest reuses them. testDBUtil creates the dbutil_items table
 * and fills it through plain, batched, stored-procedure and async writes. It then reads the rows
 * back through DBUtil's query helpers and through a connection opened outside DBUtil.
 * testSqlHelpers checks the placeholder-string builders and needs no database.
 */
package edu.byu.lib.util.db;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.Assert;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import edu.byu.lib.util.table.Table;

/**
 * Runs on the MariaDB that scripts/test.sh starts and names in the jlib.test.db.* properties.
 */
public class DBUtilTest {

  /**
   * Fails the calling test with that message, rather than returning null, when the property is
   * missing.
   */
  public static String setting(String name) {
    String value = System.getProperty("jlib.test.db." + name);
    Assert.assertNotNull("jlib.test.db." + name + " is not set: run the tests with scripts/test.sh", value);
    return value;
  }

  public static DataSource dataSource() throws SQLException {
    MariaDbDataSource ds = new MariaDbDataSource(setting("url"));
    ds.setUser(setting("user"));
    ds.setPassword(setting("password"));
    return ds;
  }

  /**
   * Registers and then looks the instance up by name, so callers get the same object that
   * DBUtil.get returns.
   */
  public static DBUtil dbUtil() {
    DBUtil.register("test", setting("url"), setting("user"), setting("password"), 4);
    return DBUtil.get("test");
  }

  /**
   * The cast goes through Number, so the count works whatever numeric type the driver returns for
   * COUNT(*).
   */
  private static int count(DBUtil db) throws SQLException {
    return ((Number) db.getFirst("SELECT COUNT(*) FROM dbutil_items")).intValue();
  }

  @Test
  public void testDBUtil() throws Exception {
    DBUtil db = dbUtil();
    // Registering the same instance again under its own name reports true, and get keeps returning
    // it.
    Assert.assertTrue(DBUtil.register("test", db));
    Assert.assertSame(db, DBUtil.get("test"));
    Assert.assertNull(DBUtil.get("other"));

    db.executeUpdate("CREATE TABLE dbutil_items (id INT PRIMARY KEY, name VARCHAR(20))");
    Assert.assertEquals(1, db.executeUpdate("INSERT INTO dbutil_items VALUES (?, ?)", 1, "one"));
    db.executeBatch("INSERT INTO dbutil_items VALUES (?, ?)", new Object[][] { { 2, "two" }, { 3, "three" } });
    db.executeUpdate("CREATE PROCEDURE add_item(IN i INT, IN n VARCHAR(20)) INSERT INTO dbutil_items VALUES (i, n)");
    // executeBatch is given the procedure's name alone; each row of values becomes one call,
    // adding ids 4 and 5.
    db.executeBatch("add_item", new Object[][] { { 4, "four" }, { 5, "five" } });
    Assert.assertEquals(1, db.executeUpdate("UPDATE dbutil_items SET name = ? WHERE id = ?", "FIVE", 5));
    // The async calls can return before their rows exist, so the loop polls COUNT(*) every 50 ms
    // for up to 10 seconds. The expected 7 is the 5 synchronous rows plus ids 6 and 7.
    db.executeUpdateAsync("INSERT INTO dbutil_items VALUES (?, ?)", 6, "six");
    db.executeBatchAsync("INSERT INTO dbutil_items VALUES (?, ?)", new Object[][] { { 7, "seven" } });
    long deadline = System.currentTimeMillis() + 10000;
    while (count(db) < 7 && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    Assert.assertEquals(7, count(db));
    // Without params a procedure or statement runs once, with no values.
    db.executeUpdate("CREATE PROCEDURE shout_items() UPDATE dbutil_items SET name = UPPER(name) WHERE id = 6");
    db.executeBatch("shout_items", null);
    db.executeBatch("UPDATE dbutil_items SET name = CONCAT(name, '!') WHERE id = 6", null);
    // The procedure runs first and turns six into SIX, then the statement appends '!', which gives
    // SIX!.
    Assert.assertEquals("SIX!", db.getFirst("SELECT name FROM dbutil_items WHERE id = 6"));

    // What one pooled connection wrote, every other connection sees.
    DataSource ds = dataSource();
    try (java.sql.Connection c = ds.getConnection();
        ResultSet rs = c.createStatement().executeQuery("SELECT name FROM dbutil_items WHERE id = 5")) {
      Assert.assertTrue(rs.next());
      Assert.assertEquals("FIVE", rs.getString(1));
    }

    Assert.assertEquals("two", db.getFirst("SELECT name FROM dbutil_items WHERE id = ?", 2));
    // ORDER BY makes the list's order fixed, and each first-column value comes back as an Integer.
    Assert.assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), db.getList(Integer.class, "SELECT id FROM dbutil_items ORDER BY id"));
    // id <= 2 keeps two rows; row index 1 is id 2, whose name column reads two.
    Table table = db.getTable("SELECT id, name FROM dbutil_items WHERE id <= ? ORDER BY id", 2);
    Assert.assertEquals(2, table.size());
    Assert.assertEquals("id", table.getColumnName(0));
    Assert.assertEquals("two", table.get(1, "name").getValue());
    // executeQuery returns an open ResultSet; the caller must hand it to db.close, and the
    // assertion shows this also closes the Statement that produced it.
    ResultSet rs = db.executeQuery("SELECT id FROM dbutil_items WHERE name = ?", new Object[] { "three" });
    Assert.assertTrue(rs.next());
    Assert.assertEquals(3, rs.getInt(1));
    Statement statement = rs.getStatement();
    db.close(rs);
    Assert.assertTrue(statement.isClosed());

    Assert.assertTrue(db.getTotalTableSize("dbutil_items") > 0);

    // A connection the database refuses is an SQLException.
    DBUtil refused = new DBUtil(setting("url"), setting("user"), "wrong");
    // The constructor accepts the wrong password; the refusal only shows up as an SQLException on
    // first use.
    Assert.assertThrows(SQLException.class, () -> refused.executeUpdate("DELETE FROM dbutil_items"));
    // An interrupt ends its two worker threads.
    for (String name : new String[] { "updateThread", "batchThread" }) {
      // The workers sit in private fields, so reflection reaches them; join waits up to 5 seconds
      // before liveness is checked.
      Field field = DBUtil.class.getDeclaredField(name);
      field.setAccessible(true);
      Thread worker = (Thread) field.get(refused);
      worker.interrupt();
      worker.join(5000);
      Assert.assertFalse(name, worker.isAlive());
    }
  }

  @Test
  public void testSqlHelpers() {
    // toIn(3) gives three comma-joined placeholders. multiValues(2, 2) gives 2 parenthesised
    // groups of 2 placeholders, and multiValues(3, "a") repeats the given text in 3 groups.
    Assert.assertEquals("?, ?, ?", DBUtil.toIn(3));
    Assert.assertEquals("(?, ?),(?, ?)", DBUtil.multiValues(2, 2));
    Assert.assertEquals("(a),(a),(a)", DBUtil.multiValues(3, "a"));
    // A count of zero is refused with IllegalArgumentException instead of producing an empty
    // placeholder list.
    try {
      DBUtil.toIn(0);
      Assert.fail("toIn(0) should be refused");
    } catch (IllegalArgumentException e) {
      // expected
    }
  }
}
