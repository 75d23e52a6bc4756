/*
 * Tests BatchExecutorService with a batch runner that maps each string to its length. The futures
 * from submitAll must resolve to the results of their own inputs, in input order. A runner whose
 * result list differs in size from its batch must fail every future of that batch.
 */
package edu.byu.lib.util;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

public class BatchExecutorServiceTest {

  @Test
  public void testResults() throws Exception {
    // Three inputs against a batch capacity of 2 check that results stay matched to their inputs
    // when the submission is larger than one batch.
    BatchExecutorService<String, Integer> service = new BatchExecutorService.Builder(
        (BatchRunnable<String, Integer>) words -> words.stream().map(String::length).collect(Collectors.toList()))
        .batchCapacity(2).batchDelay(Duration.ofMillis(50)).threadCount(2).build();
    List<Future<Integer>> futures = service.submitAll(Arrays.asList("a", "bb", "ccc"));
    Future<Integer> last = futures.get(2);
    // Polls for up to 5 seconds instead of calling get, so the next assertion checks that
    // completion shows without a blocking get.
    long deadline = System.currentTimeMillis() + 5000;
    while (!last.isDone() && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    // isDone() turns true on its own once the result is set, before any get().
    Assert.assertTrue(last.isDone());
    Assert.assertEquals(Integer.valueOf(3), last.get());
    Assert.assertEquals(Integer.valueOf(1), futures.get(0).get(1, TimeUnit.SECONDS));
    Assert.assertEquals(Integer.valueOf(2), futures.get(1).get());
    service.shutdownAndWait();
  }

  @Test
  public void testWrongResultSize() throws Exception {
    BatchExecutorService<String, String> service = new BatchExecutorService.Builder(
        (BatchRunnable<String, String>) words -> Arrays.asList("only one"))
        .batchCapacity(2).batchDelay(Duration.ofMillis(200)).build();
    List<Future<String>> futures = service.submitAll(Arrays.asList("a", "b"));
    for (Future<String> future : futures) {
      try {
        future.get();
        Assert.fail("the batch should have failed");
      } catch (ExecutionException e) {
        // One result for two inputs gives a cause whose message mentions "same size", and both
        // futures see it.
        Assert.assertTrue(e.getCause().getMessage().contains("same size"));
      }
    }
    service.shutdownAndWait();
  }
}
