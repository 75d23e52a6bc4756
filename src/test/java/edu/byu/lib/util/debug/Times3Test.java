package edu.byu.lib.util.debug;

import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

public class Times3Test {

  /** Marks name as if nanos had passed since the marker's last mark. */
  private static void markAfter(Times3.Marker marker, String name, long nanos) throws Exception {
    Field last = Times3.Marker.class.getDeclaredField("last");
    last.setAccessible(true);
    last.setLong(marker, System.nanoTime() - nanos);
    marker.mark(name);
  }

  @Test
  public void testHistogram() throws Exception {
    Times3.Marker marker = Times3.marker("Times3Test");
    // 2,000,000 ns rounds up into the next power of two: bin 88, 2,097,152 ns.
    markAfter(marker, "single", 2_000_000);
    // 3,000,000 ns lands in bin 90 (3,145,728 ns), 8,000,000 ns in bin 96 (8,388,608 ns).
    for (int i = 0; i < 3; i++) {
      markAfter(marker, "odd", 3_000_000);
    }
    markAfter(marker, "odd", 8_000_000);
    markAfter(marker, "odd", 8_000_000);
    markAfter(marker, "even", 3_000_000);
    markAfter(marker, "even", 8_000_000);

    Times3 times = Times3.snapshot("Times3Test");
    Assert.assertEquals(2_097_152, times.duration(88));
    Assert.assertEquals(times.duration(88), times.medianDuration("single"), 0);
    Assert.assertEquals(times.duration(90), times.medianDuration("odd"), 0);
    Assert.assertEquals((times.duration(90) + times.duration(96)) / 2.0, times.medianDuration("even"), 0);
    Assert.assertEquals("single:2.10ms  odd:3.15ms  even:5.77ms  total:11.01ms", times.toString(3));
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
    Assert.assertEquals(151, steps.length);
    Assert.assertTrue(steps[149], steps[149].startsWith("149:"));
  }
}
