/*
 * Checks a weighted random picker. Items are put with a weight and a level, and next() draws among
 * the items at the lowest level present, giving each item a share of the draw equal to its weight
 * over that level's total. remove takes an item out for good, and hold takes it out for a number
 * of milliseconds. Most tests give the balancer a Random whose nextDouble steps through eight
 * fixed values, so each expected pick can be traced. One test uses a seeded Random and one runs
 * four threads against a shared balancer.
 */
package edu.byu.lib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LoadBalancerTest {

  /**
   * Rebuilt by setUp before every test, so each test that uses it starts its draws at 0.
   */
  private Random predetermined;

  @Before
  public void setUp() {
    // Yields 0, .125, .25, ... .875 and then wraps around to 0
    this.predetermined = new Random() {
      // Random is Serializable, so the anonymous subclass declares its own serial version.
      private static final long serialVersionUID = 1L;
      public double inc = 0.0;
      // Only nextDouble is overridden, and the traces in the tests below depend on the picks
      // coming from these values.
      @Override
      public double nextDouble() {
        double next = inc;
        inc = inc + .125;
        // .125 is exact in binary, so eight steps reach exactly 1.0 and the ninth draw is 0 again.
        if (inc >= 1.0) {
          inc = 0;
        }
        return next;
      }
    };
  }

  @Test
  public final void testPutT() {
    // Checks only that putting items with the default weight and level throws nothing.
    LoadBalancer<String> lb = new LoadBalancer<String>();
    lb.put("1");
    lb.put("2");
    lb.put("3");
  }

  @Test
  public final void testPutTDoubleInt() {
    LoadBalancer<String> lb = new LoadBalancer<String>();
    // A weight of zero or below is rejected with IllegalArgumentException.
    try {
      lb.put("0", 0, 1);
      Assert.fail("IllegalArgumentException should have been thrown");
    } catch(IllegalArgumentException e) { /* should happen */ }
    try {
      lb.put("-1", -1, 1);
      Assert.fail("IllegalArgumentException should have been thrown");
    } catch(IllegalArgumentException e) { /* should happen */ }
    lb.put("1", 1, 1);
    lb.put("2", 2, 2);
    lb.put("3", 3, 3);
    // The smallest positive double and the largest double are both accepted, as weight and as
    // level.
    lb.put("MIN", Double.MIN_VALUE, Double.MIN_VALUE);
    lb.put("MAX", Double.MAX_VALUE, Double.MAX_VALUE);
  }

  @Test
  public final void testNextRandom() {
    // A seeded Random gives the same sequence on every run, so the ten picks below are fixed by
    // the seed rather than traced by hand.
    LoadBalancer<String> lb = new LoadBalancer<String>(new Random(12345l));
    lb.put("1");
    lb.put("2");
    lb.put("3");
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("3", lb.next());
  }

  @Test
  public final void testNextEdgeCases() {
    // Four equal weights split [0, 1) into quarters, and each quarter covers two of the eight
    // draws. The draw of exactly .25 lands on "2", so a value on a boundary goes to the later
    // item.
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1");
    lb.put("2");
    lb.put("3");
    lb.put("4");
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("4", lb.next());
    Assert.assertEquals("4", lb.next());
  }

  @Test
  public final void testNextWeightedInt() {
    // Weights 2, 1 and 1 total 4, so "1" covers [0, .5), "2" covers [.5, .75) and "3" covers [.75,
    // 1). Draws 0 to .375 give "1", .5 and .625 give "2", and .75 and .875 give "3".
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1", 2, 1);
    lb.put("2", 1, 1);
    lb.put("3", 1, 1);
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("3", lb.next());
  }

  @Test
  public final void testNextWeightedDecimal() {
    // The weights sum to 1. "1" covers [0, .625) and takes five draws, "2" covers [.625, .875) and
    // takes two, and "3" takes the last draw, .875.
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1", .625, 1);
    lb.put("2", .25,1);
    lb.put("3",.125,1);

    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("3", lb.next());
  }

  @Test
  public final void testNextEmpty() {
    // next() throws NoSuchElementException both on a balancer that never had items and on one
    // whose items were all removed.
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    try {
      lb.next();
      Assert.fail("NoSuchElementException should have been thrown");
    } catch(NoSuchElementException e) { /* should happen */ }
    lb.put("1", 1, 1);
    lb.put("2", 1, 2);
    lb.put("3", 1, 3);
    lb.remove("1");
    lb.remove("2");
    lb.remove("3");
    try {
      lb.next();
      Assert.fail("NoSuchElementException should have been thrown");
    } catch(NoSuchElementException e) { /* should happen */ }
  }

  @Test
  public final void testNextLevels1() {
    // Only "1" sits at level 1, so all eight draws pick it and the items at levels 2 and 3 are
    // never reached.
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1", 1, 1);
    lb.put("2", 1, 2);
    lb.put("3", 1, 3);
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
  }

  @Test
  public final void testNextLevels2() {
    // "1" and "2" share level 1 and split the draws in halves, while "3" at level 2 is not picked
    // as long as level 1 has items.
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1", 1, 1);
    lb.put("2", 1, 1);
    lb.put("3", 1, 2);
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
  }

  @Test
  public final void testNextRemove1() {
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1", 1, 1);
    lb.put("2", 1, 1);
    lb.put("3", 1, 2);
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    // After "1" is removed, the draw .25 finds only "2" at level 1. Re-putting "1" and "2"
    // restores two equal items. The test expects the draw .375, in the first half, to give "1" and
    // the draws .5 to .875 to give "2".
    lb.remove("1");
    Assert.assertEquals("2", lb.next());
    lb.put("1", 1, 1);
    lb.put("2", 1, 1);
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
  }

  @Test
  public final void testNextRemove2() {
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1", 1, 1);
    lb.put("2", 1, 1);
    lb.put("3", 1, 2);
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    // The draw .75 now finds only "1" at level 1. Once "1" is removed too, level 1 is empty and
    // the draw .875 falls through to "3" at level 2.
    lb.remove("2");
    Assert.assertEquals("1", lb.next());
    lb.remove("1");
    Assert.assertEquals("3", lb.next());
  }

  @Test
  public final void testRemoveT() {
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1");
    lb.put("2");
    lb.put("3");
    Assert.assertTrue(lb.remove("1"));
    Assert.assertFalse(lb.remove("1"));
    Assert.assertTrue(lb.remove("2"));
    Assert.assertFalse(lb.remove("2"));
    Assert.assertTrue(lb.remove("3"));
    Assert.assertFalse(lb.remove("3"));
    Assert.assertFalse(lb.remove("4"));
    lb.put("4");
    Assert.assertTrue(lb.remove("4"));
    Assert.assertFalse(lb.remove("4"));
  }

  @Test
  public final void testRemoveTLong() {
    LoadBalancer<String> lb = new LoadBalancer<String>(predetermined);
    lb.put("1");
    lb.put("2");
    lb.put("3");
    lb.put("4");
    // hold succeeds once per item and returns false while that item is still held.
    Assert.assertTrue(lb.hold("1", 500));
    Assert.assertFalse(lb.hold("1", 500));
    Assert.assertTrue(lb.hold("2", 500));
    Assert.assertFalse(lb.hold("2", 500));
    // With "1" and "2" held, "3" and "4" split the draws: 0 to .375 give "3" and .5 to .875 give
    // "4".
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("4", lb.next());
    Assert.assertEquals("4", lb.next());
    Assert.assertEquals("4", lb.next());
    Assert.assertEquals("4", lb.next());
    try {
      // The sleep is longer than the hold of 500 ms, so both holds have expired when next() is called
      // again.
      Thread.sleep(600);
    } catch(InterruptedException e) {
      return;
    }
    // The draws have wrapped back to 0. The test expects the returned items after "3" and "4", so
    // the quarters go to "3", "4", "1" and "2".
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("3", lb.next());
    Assert.assertEquals("4", lb.next());
    Assert.assertEquals("4", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("1", lb.next());
    Assert.assertEquals("2", lb.next());
    Assert.assertEquals("2", lb.next());
    // Back from their hold, they can be held and removed again.
    Assert.assertTrue(lb.hold("1", 10));
    Assert.assertTrue(lb.remove("2"));
    Assert.assertFalse(lb.remove("2"));
  }

  @Test
  public final void testConcurrency() throws Exception {
    final LoadBalancer<String> lb = new LoadBalancer<String>();
    lb.put("a");
    // Neither "a" nor "b" is ever removed or held, so next() always has an item to return while
    // the threads churn their own.
    lb.put("b", 2, LoadBalancer.DEFAULT_LEVEL);
    final Set<String> all = new HashSet<String>(Arrays.asList("a", "b", "x0", "x1", "x2", "x3"));
    ExecutorService executor = Executors.newFixedThreadPool(4);
    List<Future<?>> futures = new ArrayList<Future<?>>();
    for (int t = 0; t < 4; t++) {
      final String own = "x" + t;
      // Each thread cycles its own item through put, a 1 ms hold, a put with weight 3 at level 1,
      // and remove, calling next() after every step. Each pick must be one of the six known items.
      futures.add(executor.submit(() -> {
        for (int i = 0; i < 2000; i++) {
          switch (i % 4) {
            case 0: lb.put(own); break;
            case 1: lb.hold(own, 1); break;
            case 2: lb.put(own, 3, 1); break;
            default: lb.remove(own);
          }
          String pick = lb.next();
          Assert.assertTrue(pick, all.contains(pick));
        }
      }));
    }
    // get rethrows an assertion failure from a worker as an ExecutionException, which fails this
    // test, and the 30-second limit turns a hang into a TimeoutException.
    for (Future<?> future : futures) {
      future.get(30, TimeUnit.SECONDS);
    }
    executor.shutdown();
  }
}
