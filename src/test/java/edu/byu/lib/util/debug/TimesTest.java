/*
 * Checks a timing recorder that stores a name and a time for each mark, reports its count, names
 * and times, and renders the gaps between marks as text.
 */
package edu.byu.lib.util.debug;

import org.junit.Assert;
import org.junit.Test;

public class TimesTest {

  @Test
  public void testTimes() {
    Times times = new Times();
    Assert.assertEquals(0, times.getCount());
    Assert.assertTrue(times.getNames().isEmpty());
    Assert.assertTrue(times.getTimes().isEmpty());
  }

  @Test
  public void testMark() {
    Times times = new Times();
    for (int i = 0; i < 4; i++) {
      times.mark();
    }
    Assert.assertEquals(4, times.getCount());
    Assert.assertEquals(4, times.getNames().size());
    Assert.assertEquals(4, times.getTimes().size());
    // Unnamed marks are named by their position, starting at 0. assertEquals compares boxed
    // Objects here, so each stored name must be an Integer equal to its index.
    Assert.assertEquals(0, times.getNames().get(0));
    Assert.assertEquals(1, times.getNames().get(1));
    Assert.assertEquals(2, times.getNames().get(2));
    Assert.assertEquals(3, times.getNames().get(3));
  }

  @Test
  public void testMarkObject() {
    Times times = new Times();
    for (int i = 0; i < 4; i++) {
      times.mark("t" + i);
    }
    Assert.assertEquals(4, times.getCount());
    Assert.assertEquals(4, times.getNames().size());
    Assert.assertEquals(4, times.getTimes().size());
    Assert.assertEquals("t0", times.getNames().get(0));
    Assert.assertEquals("t1", times.getNames().get(1));
    Assert.assertEquals("t2", times.getNames().get(2));
    Assert.assertEquals("t3", times.getNames().get(3));
  }

  @Test
  public void testToString() throws Exception {
    Times times = new Times();
    times.mark("a");
    // The sleeps space the marks apart. The pattern below accepts any decimal gap, so it does not
    // depend on exact timings.
    Thread.sleep(3);
    times.mark("b");
    Thread.sleep(3);
    times.mark("c");
    // The gap before each later mark, named by that mark, and the total, all in ms.
    String report = times.toString();
    Assert.assertTrue(report, report.matches("b:[\\d.]+ms  c:[\\d.]+ms  total:[\\d.]+ms"));
    // A Times with no marks renders as an empty string, not as a zero total.
    Assert.assertEquals("", new Times().toString());
  }

}
