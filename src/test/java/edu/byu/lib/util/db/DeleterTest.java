/*
 * Queues key pairs on a Deleter for deleter_rows, matched on columns a and b, then starts it,
 * shuts it down and waits up to 10 seconds for it to finish. A row goes only when both columns
 * match: (1, x) and (3, z) remove rows, while (4, q), (9, x) and (2, n) match nothing, leaving ids
 * 2 and 4.
 */
package edu.byu.lib.util.db;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class DeleterTest {

  @Test
  public void testDeleteQueuedRows() throws Exception {
    DBUtil db = DBUtilTest.dbUtil();
    db.executeUpdate("CREATE TABLE deleter_rows (a INT, b VARCHAR(5))");
    db.executeUpdate("INSERT INTO deleter_rows VALUES (1, 'x'), (2, 'y'), (3, 'z'), (4, 'x')");

    Deleter deleter = new Deleter.Builder(DBUtilTest.dataSource(), "deleter_rows", "a", "b")
        .batchSize(2).queueSize(5).build();
    Assert.assertTrue(deleter.offer(1, "x"));
    Assert.assertTrue(deleter.offer(3, "z"));
    Assert.assertTrue(deleter.offer(4, "q"));
    Assert.assertTrue(deleter.offer(9, "x"));
    Assert.assertTrue(deleter.offer(2, "n"));
    // queueSize(5) bounds the queue.
    Assert.assertFalse(deleter.offer(4, "x"));

    deleter.start();
    deleter.shutdown();
    deleter.awaitTermination(10, TimeUnit.SECONDS);
    Assert.assertEquals(Arrays.asList(2, 4), db.getList(Integer.class, "SELECT a FROM deleter_rows ORDER BY a"));
  }
}
