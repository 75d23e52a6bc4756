/*
 * Tests BatchProcessor through Doubler, a subclass that doubles each param and records the size of
 * every batch it receives. Concurrent submits from separate threads must each get their own
 * doubled result, in batches no larger than 3. An exception thrown while processing a batch must
 * reach every submitter in that batch.
 */
package edu.byu.lib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

public class BatchProcessorTest {

  private static class Doubler extends BatchProcessor<Integer, Integer> {
    /**
     * Appended under a lock on the list itself, since process calls may come from different
     * threads.
     */
    final List<Integer> batchSizes = new ArrayList<Integer>();

    Doubler() {
      // The tests below hold every batch to at most 3 params, matching the first argument here.
      super(3, 300);
    }

    @Override
    protected Map<Integer, Integer> process(Collection<Integer> params) throws Exception {
      synchronized (batchSizes) {
        batchSizes.add(params.size());
      }
      if (params.contains(-1)) {
        throw new IllegalStateException("bad param");
      }
      // Results are keyed by param, which lets each caller find its own answer; for example, a
      // batch {4, 5} gives {4=8, 5=10}.
      return params.stream().collect(Collectors.toMap(Function.identity(), p -> p * 2));
    }
  }

  @Test
  public void testConcurrentSubmits() throws Exception {
    Doubler doubler = new Doubler();
    ExecutorService executor = Executors.newFixedThreadPool(7);
    List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
    for (int i = 0; i < 7; i++) {
      final int param = i;
      futures.add(executor.submit(() -> doubler.submit(param)));
    }
    for (int i = 0; i < 7; i++) {
      Assert.assertEquals(Integer.valueOf(i * 2), futures.get(i).get());
    }
    int total = 0;
    for (int size : doubler.batchSizes) {
      Assert.assertTrue(size <= 3);
      total += size;
    }
    Assert.assertEquals(7, total);
    // The sizes sum to 7, so fewer than 7 batches proves that at least two submits shared one
    // batch.
    Assert.assertTrue(doubler.batchSizes.size() < 7);
    executor.shutdown();
  }

  @Test
  public void testExceptionReachesEveryCaller() throws Exception {
    Doubler doubler = new Doubler();
    ExecutorService executor = Executors.newFixedThreadPool(3);
    List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
    for (int param : new int[] { -1, 4, 5 }) {
      futures.add(executor.submit(() -> doubler.submit(param)));
    }
    for (Future<Integer> future : futures) {
      try {
        future.get();
        Assert.fail("the batch should have failed");
      } catch (ExecutionException e) {
        Assert.assertEquals("bad param", e.getCause().getMessage());
      }
    }
    // Only one process call ran, so -1, 4 and 5 were in the same batch, and its single exception
    // reached all three futures.
    Assert.assertEquals(1, doubler.batchSizes.size());
    executor.shutdown();
  }
}
