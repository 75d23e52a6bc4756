/*
 * Checks the debug timers. Times2 marks render as name:duration pairs, and TimeStat keeps lifetime
 * count, min and max beside a ring of recent periods. The TimeStat formatting helpers pick a unit
 * and a number of significant digits.
 */
package edu.byu.lib.util.debug;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

public class Times2Test {

  @Test
  public void testToString() throws Exception {
    Times2 timer = new Times2();
    timer.mark("warm");
    Thread.sleep(20);
    timer.mark("slow");
    String report = timer.toString();
    // Entries must be separated by two spaces and carry a decimal ms figure. slow must cover the
    // 20 ms sleep, allowing 1 ms for rounding, and stay under 500 ms.
    Matcher matcher = Pattern.compile("warm:\\d+\\.\\d+ms  slow:(\\d+\\.\\d+)ms").matcher(report);
    Assert.assertTrue(report, matcher.matches());
    double slow = Double.parseDouble(matcher.group(1));
    Assert.assertTrue(report, slow >= 19 && slow < 500);
  }

  @Test
  public void testTimeStat() {
    TimeStat stat = new TimeStat("x", 1000, 60);
    stat.add(1000, 10);
    stat.add(1500, 40);
    stat.add(2500, 20);
    Assert.assertEquals(3, stat.count());
    Assert.assertEquals(10, stat.min());
    Assert.assertEquals(40, stat.max());
    // The average is (10 + 40 + 20) / 3 = 70/3, and throughput is the 3 samples over 60.
    Assert.assertEquals(70 / 3.0, stat.average(), 1e-9);
    Assert.assertEquals(3 / 60.0, stat.throughput(), 1e-9);
    // A minute later every period of the ring has been cleared, but not the lifetime figures.
    stat.add(62_500, 5);
    // Only the new sample 5 is left in the periods, so the average is 5, while count 4 and min 5
    // are lifetime values.
    Assert.assertEquals(5, stat.average(), 1e-9);
    Assert.assertEquals(4, stat.count());
    Assert.assertEquals(5, stat.min());
  }

  @Test
  public void testFormatDuration() {
    // Inputs are nanoseconds with three significant digits: 1,234,567 ns gives 1.23ms, 999 ns
    // stays in ns, and 9,996 ns rounds up to 10.0us. The three-argument form forces milliseconds
    // at two significant digits, giving 0.0015ms.
    Assert.assertEquals("1.23ms", TimeStat.formatDuration(1_234_567));
    Assert.assertEquals("5.00s", TimeStat.formatDuration(5_000_000_000L));
    Assert.assertEquals("999ns", TimeStat.formatDuration(999));
    Assert.assertEquals("10.0us", TimeStat.formatDuration(9_996));
    Assert.assertEquals("0.0015ms", TimeStat.formatDuration(1_500, TimeUnit.MILLISECONDS, 2));
    // More decimals than asked for are rounded away.
    Assert.assertEquals("1.2", TimeStat.format(1.234, 3, 1));
  }
}
