/*
 * Exercises TimeoutCompletionService, which runs tasks on an executor and hands back their futures
 * in completion order, with an optional per-task timeout in milliseconds. take waits for a
 * finished task, and poll returns null when none is done. pollTake returns null once nothing is
 * outstanding. A task that times out is returned by pollTake, and its get throws an
 * ExecutionException that wraps a TimeoutException; timeouts come back soonest first.
 */
package edu.byu.lib.util.tcs;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.junit.Assert;
import org.junit.Test;

public class TimeoutCompletionServiceTest {

  private static String sleep(long millis, String result) throws InterruptedException {
    Thread.sleep(millis);
    return result;
  }

  @Test
  public void testTakeAndPoll() throws Exception {
    ExecutorService executor = Executors.newFixedThreadPool(2);
    TimeoutCompletionService<String> service = new TimeoutCompletionService<String>(executor);
    service.submit(() -> sleep(100, "slow"));
    // fast finishes first although it was submitted second, so take returns it while slow is still
    // sleeping, and poll then finds nothing done.
    service.submit(() -> "fast", 5000);
    Assert.assertEquals("fast", service.take().get());
    Assert.assertNull(service.poll());
    Assert.assertEquals("slow", service.take().get());
    Assert.assertNull(service.pollTake());

    // An interrupted caller still gets the completed task, and keeps its interrupt.
    TimeoutFuture<String> inline = service.submit(() -> "inline", Runnable::run);
    Thread.currentThread().interrupt();
    Assert.assertSame(inline, service.poll());
    // Thread.interrupted both checks and clears the flag, so the thread is not left interrupted.
    Assert.assertTrue(Thread.interrupted());
    Assert.assertNull(service.pollTake());
    executor.shutdownNow();
  }

  @Test
  public void testPollTakeTimesOutSoonestFirst() throws Exception {
    ExecutorService executor = Executors.newFixedThreadPool(3);
    TimeoutCompletionService<String> service = new TimeoutCompletionService<String>(executor);
    long start = System.currentTimeMillis();
    // Three threads let all tasks run at once. The untimed task has no deadline, so only the 200
    // ms and 1500 ms timeouts can end pollTake before the 3-second sleeps do.
    service.submit(() -> sleep(3000, "none"));
    service.submit(() -> sleep(3000, "late"), 1500);
    TimeoutFuture<String> soon = service.submit(() -> sleep(3000, "soon"), 200);

    TimeoutFuture<String> first = service.pollTake();
    long elapsed = System.currentTimeMillis() - start;
    Assert.assertSame(soon, first);
    Assert.assertTrue("took " + elapsed, elapsed >= 190 && elapsed < 1000);
    try {
      first.get();
      Assert.fail("the task should have timed out");
    } catch (ExecutionException e) {
      Assert.assertTrue(e.getCause() instanceof TimeoutException);
    }

    TimeoutFuture<String> second = service.pollTake();
    elapsed = System.currentTimeMillis() - start;
    // The second result is the 1500 ms task, reached after about 1.5 s while the other sleeps
    // continue.
    Assert.assertEquals(1500, second.getTimeout());
    Assert.assertTrue("took " + elapsed, elapsed >= 1490 && elapsed < 2500);
    // shutdownNow interrupts the tasks that are still sleeping.
    executor.shutdownNow();
  }
}
