package edu.byu.lib.util.debug;

import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class Times3Test {

  /** Marks name as if nanos had passed since the marker's last mark. */
  private static void markAfter(Times3.Marker marker, String name, long nanos) throws Exception {
    // Reflection backdates the private "last" field so a duration can be set exactly without
    // sleeping; renaming that field breaks this test.
    Field last = Times3.Marker.class.getDeclaredField("last");
    last.setAccessible(true);
    last.setLong(marker, System.nanoTime() - nanos);
    marker.mark(name);
  }

  @Test
  public void testHistogram() throws Exception {
    Times3.Marker marker = Times3.marker("Times3Test");
    // The durations sit a quarter second or more below the next bin's rounding edge, so a late
    // clock read does not move them. 2^31 - 2^26 ns rounds up into the next power of two: bin 128,
    // 2^31 ns. 3 * 2^30 ns is bin 130 and 2^33 ns bin 136.
    markAfter(marker, "single", (1L << 31) - (1L << 26));
    for (int i = 0; i < 3; i++) {
      markAfter(marker, "odd", 3L << 30);
    }
    markAfter(marker, "odd", 1L << 33);
    markAfter(marker, "odd", 1L << 33);
    markAfter(marker, "even", 3L << 30);
    markAfter(marker, "even", 1L << 33);

    Times3 times = Times3.snapshot("Times3Test");
    Assert.assertEquals(1L << 31, times.duration(128));
    // "odd" has five samples, three in bin 130, so bin 130 is its median; "even" has two, so its
    // median is the mean of the two.
    Assert.assertEquals(times.duration(128), times.medianDuration("single"), 0);
    Assert.assertEquals(times.duration(130), times.medianDuration("odd"), 0);
    Assert.assertEquals((times.duration(130) + times.duration(136)) / 2.0, times.medianDuration("even"), 0);
    // 2^31 ns is 2.15s, 3 * 2^30 ns 3.22s, and (3.22 + 8.59) / 2 gives 5.91s; the total 11.27 adds
    // the unrounded medians.
    Assert.assertEquals("single:2.15s  odd:3.22s  even:5.91s  total:11.27s", times.toString(3));
  }

  @Test
  public void testUnnamedMarks() {
    // 150 unnamed marks need more than the first 100 rows; a second marker's marks go to the same
    // rows, past the small Integers that autoboxing shares.
    for (int m = 0; m < 2; m++) {
      Times3.Marker marker = Times3.marker("Times3Unnamed");
      for (int i = 0; i < 150; i++) {
        marker.mark();
      }
    }
    String[] steps = Times3.snapshot("Times3Unnamed").toString(3).split("  ");
    // 150 steps named 0 to 149, plus the total.
    Assert.assertEquals(151, steps.length);
    Assert.assertTrue(steps[149], steps[149].startsWith("149:"));
  }
}
