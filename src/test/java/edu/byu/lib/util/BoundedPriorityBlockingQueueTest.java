/*
 * Tests BoundedPriorityBlockingQueue as a capacity-limited priority queue. Elements must come out
 * in natural or comparator order through every removal method. When the queue is full, it refuses
 * an element that does not outrank the lowest-priority element held and admits one that does. put
 * waits until a take frees room.
 */
package edu.byu.lib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class BoundedPriorityBlockingQueueTest {

  @Test
  public void testNaturalOrder() throws Exception {
    BoundedPriorityBlockingQueue<Integer> queue = new BoundedPriorityBlockingQueue<Integer>(3, 10);
    queue.offer(5);
    queue.offer(1);
    queue.put(3);
    Assert.assertEquals(Integer.valueOf(1), queue.peek());
    Assert.assertEquals(Integer.valueOf(1), queue.poll());
    Assert.assertEquals(Integer.valueOf(3), queue.take());
    Assert.assertEquals(Integer.valueOf(5), queue.poll(1, TimeUnit.SECONDS));
    Assert.assertNull(queue.poll());
  }

  @Test
  public void testComparatorAndDrain() throws Exception {
    BoundedPriorityBlockingQueue<Integer> queue =
        new BoundedPriorityBlockingQueue<Integer>(3, 10, Comparator.reverseOrder());
    for (int i : new int[] { 5, 1, 3, 4 }) {
      // With capacity 3, the fourth offer, 4, still goes in because it outranks 1, the lowest
      // element held; all four are removed below.
      queue.offer(i, 1, TimeUnit.SECONDS);
    }
    Assert.assertEquals(Integer.valueOf(5), queue.remove());
    List<Integer> rest = new ArrayList<Integer>();
    // 5 was already removed, so drainTo empties the remaining three in priority order and returns
    // the count 3.
    Assert.assertEquals(3, queue.drainTo(rest));
    Assert.assertEquals(Arrays.asList(4, 3, 1), rest);
  }

  @Test
  public void testCapacityOnly() throws Exception {
    BoundedPriorityBlockingQueue<String> queue = new BoundedPriorityBlockingQueue<String>(2);
    queue.offer("b");
    queue.offer("a");
    Assert.assertEquals("a", queue.take());
    Assert.assertEquals("b", queue.take());
  }

  @Test
  public void testCapacity() throws Exception {
    BoundedPriorityBlockingQueue<Integer> queue = new BoundedPriorityBlockingQueue<Integer>(2, Arrays.asList(2, 2));
    // Full: an element of no higher priority is refused, a higher one goes in.
    Assert.assertFalse(queue.offer(2));
    Assert.assertTrue(queue.offer(1));
    // After the head is drained the queue is full again.
    queue.drainTo(new ArrayList<Integer>(), 1);
    // 3 does not outrank the two held 2s, so it is refused.
    Assert.assertFalse(queue.offer(3));

    // put waits until a take makes room.
    FutureTask<Void> put = new FutureTask<Void>(() -> {
      queue.put(3);
      return null;
    });
    new Thread(put).start();
    // Gives the other thread time to reach put and block; isDone being false shows it is still
    // waiting.
    Thread.sleep(200);
    Assert.assertFalse(put.isDone());
    Assert.assertEquals(Integer.valueOf(2), queue.take());
    put.get(5, TimeUnit.SECONDS);
    List<Integer> rest = new ArrayList<Integer>();
    queue.drainTo(rest);
    // The take removed one 2, so the blocked put then added 3 behind the remaining 2.
    Assert.assertEquals(Arrays.asList(2, 3), rest);
  }
}
