/*
 * Tests ObjectCache against a table built from the object-cache.sql resource. Values of several
 * types, including null, must survive the round trip through both the in-memory map and the table.
 * Expired entries must read as absent. clear must remove either the expired rows or all of them.
 * freeUpSpace must delete rows once the table reaches a size threshold.
 */
package edu.byu.lib.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.sql.DataSource;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import edu.byu.lib.util.db.DBUtil;
import edu.byu.lib.util.db.DBUtilTest;

public class ObjectCacheTest {

  private static DataSource ds;

  @BeforeClass
  public static void createTable() throws Exception {
    ds = DBUtilTest.dataSource();
    // The schema is read from the resource beside ObjectCache and run once for the whole class.
    try (InputStream schema = ObjectCache.class.getResourceAsStream("object-cache.sql")) {
      DBUtilTest.dbUtil().executeUpdate(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  private static int rows(String name) throws Exception {
    DBUtil db = DBUtilTest.dbUtil();
    return ((Number) db.getFirst("SELECT COUNT(*) FROM object_cache WHERE name = ?", name)).intValue();
  }

  @Test
  public void testPutAndGet() throws Exception {
    // newCache also registers the instance under its name, which getCache then returns.
    ObjectCache cache = ObjectCache.newCache("values", 100, 60000, "object_cache", ds);
    Assert.assertSame(cache, ObjectCache.getCache("values"));
    ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
    Object[][] entries = { { "string", "text" }, { "int", 42 }, { "boolean", true }, { "char", 'c' },
        { "long key that is hashed", list }, { "null", null } };
    for (Object[] entry : entries) {
      cache.put(entry[0], entry[1]);
    }
    // The expiry is a second in the past, so the entry is stored already expired.
    cache.put("expired", "old", new Date(System.currentTimeMillis() - 1000));

    // A second instance of the same name has an empty memory and reads the table.
    ObjectCache other = new ObjectCache("values", 100, 60000, ds, "object_cache");
    for (Object[] entry : entries) {
      Assert.assertEquals(entry[1], cache.get(entry[0]));
      Assert.assertEquals(entry[1], other.get(entry[0]));
    }
    // A stored null is still an element, which tells it apart from a missing key whose get also
    // yields null.
    Assert.assertNotNull(other.getElement("null"));
    Assert.assertNull(cache.get("expired"));
    Assert.assertNull(other.get("expired"));
    Assert.assertNull(other.get("missing"));
    Assert.assertNull(other.get(new Object()));

    // clear(true) removes only the one expired row, leaving the six live rows in the table.
    Assert.assertEquals(1, cache.clear(true));
    Assert.assertEquals(entries.length, rows("values"));
    // A fresh instance cannot see the expired row, confirming it left the table and not just
    // memory.
    Assert.assertNull(new ObjectCache("values", 100, 60000, ds, "object_cache").getElement("expired"));
    // clear() removes and counts the six remaining rows.
    Assert.assertEquals(entries.length, cache.clear());
    Assert.assertNull(cache.get("string"));
  }

  @Test
  public void testFreeUpSpace() throws Exception {
    ObjectCache cache = ObjectCache.newCache("space", 100, 60000, "object_cache", ds);
    for (int i = 0; i < 5; i++) {
      cache.put("key" + i, "value" + i);
    }
    // Data plus index length, as MariaDB reports them.
    long size = DBUtilTest.dbUtil().getTotalTableSize("object_cache");
    // The table is below a threshold one byte above its size, so nothing is deleted.
    Assert.assertEquals(0, cache.freeUpSpace(size + 1));
    Assert.assertEquals(5, rows("space"));
    // Deleting rows does not shrink the pages, so the table stays at the threshold until it is
    // empty.
    Assert.assertTrue(cache.freeUpSpace(size) >= 5);
    Assert.assertEquals(0, rows("space"));
  }
}
