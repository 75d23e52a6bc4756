/*
 * Tests NullUtil's three levels of emptiness: null; empty, which adds empty strings, zeros, false,
 * and empty collections, maps and arrays; and clear, which also counts blank strings. ifNull,
 * ifEmpty and ifClear return the first argument that passes, and the is-methods hold when every
 * argument does.
 */
package edu.byu.lib.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Assert;
import org.junit.Test;

public class NullUtilTest {

  @Test
  public void testRules() {
    Assert.assertEquals("b", NullUtil.ifNull(null, "b", "c"));
    Assert.assertNull(NullUtil.ifNull(null, null));
    // ifEmpty takes a blank string as a value, ifClear does not.
    Assert.assertEquals(" ", NullUtil.ifEmpty("", " ", "c"));
    Assert.assertEquals("c", NullUtil.ifClear("", " ", "c"));
    Assert.assertEquals(Integer.valueOf(0), NullUtil.ifEmpty(null, 0));

    Assert.assertTrue(NullUtil.isNull(null, null));
    Assert.assertFalse(NullUtil.isNull(null, ""));
    Assert.assertTrue(NullUtil.isEmpty(null, "", 0, 0.0, false, new ArrayList<String>(), new HashMap<String, String>()));
    Assert.assertFalse(NullUtil.isEmpty(" "));
    Assert.assertTrue(NullUtil.isClear(" ", null, 0L));
    Assert.assertFalse(NullUtil.isClear("x"));
  }

  @Test
  public void testArrays() {
    Assert.assertTrue(NullUtil.isEmpty(new int[0]));
    Assert.assertFalse(NullUtil.isEmpty(new int[] { 0 }));
    Assert.assertTrue(NullUtil.isClear(new long[0], new String[0]));
    // An array with a single null element still has length 1, so it is not clear.
    Assert.assertFalse(NullUtil.isClear((Object) new Object[] { null }));
    int[] values = { 1 };
    Assert.assertSame(values, NullUtil.ifEmpty(new int[0], values));
    Assert.assertSame(values, NullUtil.ifClear(new int[0], values));
  }
}
