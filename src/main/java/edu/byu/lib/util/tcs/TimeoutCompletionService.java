package edu.byu.lib.util.tcs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 *
 * CompletionService that uses a supplied Executor to execute tasks. This class arranges that submitted tasks are,
 * upon completion, placed on a queue accessible using take. The class is lightweight enough to be suitable for
 * transient use when processing groups of tasks.
 *
 * Useful Methods :
 *
 *    submit - Submits a value-returning task for execution and returns a Future representing the pending results
 *             of the task. Upon completion, this task may be taken or polled. A timeout of zero or less
 *             is interpreted as never expire. It will execute using the default
 *             executor that was supplied at construction or it can be supplied as a variable.
 *    poll   - Retrieves and removes the Future representing the next completed task, or null if none are present.
 *    take   - Retrieves and removes the Future representing the next completed task, waiting if none are yet present.
 *    pollTake - Retrieves and removes the Future representing the next completed task, waiting until the task at the
 *               head of the timeout queue expires. If no task completed during that period and that task is still
 *               at the head, it is returned with a TimeoutException set.
 *
 * @param <V> The result value
 *
 * @see CompletionService
 * @see ExecutorCompletionService
 */
public class TimeoutCompletionService<V> implements CompletionService<V> {

    /**
     * The initial capacity of this queue
     */
    public static final int TIMEOUT_QUEUE_INITIAL_CAPACITY = 10;

    /** The queue upon which completed futures are placed */
    private final BlockingQueue<TimeoutFuture<V>> completionQueue = new LinkedBlockingQueue<TimeoutFuture<V>>();
    /**
     * The queue upon which timeouts are added and checked for completed tasks within their timeout, or interrupted.
     *
     * Its head is the task that expires soonest, and tasks that never expire come last: the
     * reverse of the ExpirationComparator, which sorts for a list taken from its end.
     */
    private final PriorityBlockingQueue<TimeoutFuture<V>> timeoutQueue = new PriorityBlockingQueue<TimeoutFuture<V>>(TIMEOUT_QUEUE_INITIAL_CAPACITY, new ExpirationComparator().reversed());
    /** The default executor on which to run all tasks. */
    private Executor defaultExecutor;

    /**
     * This is a no arg constructor used to create a TimeoutCompletionService without a default Executor.
     */
    public TimeoutCompletionService() {}

    /**
     * This is a Constructor used to create a TimeoutCompletionService that uses the supplied Executor to run tasks.
     *
     * @param executor the default executor upon which to run all tasks.
     */
    public TimeoutCompletionService(Executor executor){
        // Calling this() does nothing more than the no-arg constructor. defaultExecutor stays null
        // until it is set on the next line.
        this();
        this.defaultExecutor = executor;
    }

    /**
     * Submits a value-returning task for execution and returns a TimeoutFuture representing the pending results
     * of the task. This task will never expire and will execute on the default
     * executor supplied at construction.
     *
     * @param task The value-returning task for execution at some point in the future
     * @return The TimeoutFuture representing the pending results of the task
     */
    @Override
    public TimeoutFuture<V> submit(Callable<V> task) {
        // -1 and 0 both mean "never expires", because any timeout of zero or less gives expires =
        // -1.
        return submit(task, -1);
    }

    /**
     * Submits a value-returning task for execution on the default Executor and returns a TimeoutFuture representing the pending results
     * of the task. This task will have the specified expiration time and will execute on the default
     * executor supplied at construction.
     *
     * @param timeout this is the amount of time in milliseconds this task should be allowed to run
     * before it is no longer valid. A value of zero or less means the task never expires.
     *
     * @param task The value-returning task for execution at some point in the future
     * @return The TimeoutFuture representing the pending results of the task
     */
    public TimeoutFuture<V> submit(Callable<V> task, long timeout) {
        return submit(task, timeout, defaultExecutor);
    }

    /**
     * Submits a value-returning task with the default timeout (Never Expires) for execution on the
     * specified Executor and returns a TimeoutFuture representing the pending results of the task.
     *
     * @param task The value-returning task for execution at some point in the future
     * @param executor The executor on which this task will run
     * @return The TimeoutFuture representing the pending results of the task
     */
    public TimeoutFuture<V> submit(Callable<V> task, Executor executor) {
        return submit(task, 0, executor);
    }

    /**
     * Submits a value-returning task for execution on the specified Executor and returns a TimeoutFuture representing the
     * pending results of the task. This task will have the specified expiration time.
     *
     * @param timeout this is the amount of time in milliseconds this task should be allowed to run
     * before it is no longer valid. A value of zero or less means the task never expires.
     *
     * @param task The value-returning task for execution at some point in the future
     * @param executor The executor on which this task will run
     * @return The TimeoutFuture representing the pending results of the task
     */
    public TimeoutFuture<V> submit(Callable<V> task, long timeout, Executor executor) {
        return submit(new TimeoutFuture<V>(task, timeout, completionQueue), executor);
    }

    /**
     * Submits a Runnable task for execution on the default Executor and returns a
     * TimeoutFuture that will return the given {@code result} upon successful completion.
     * This task will never expire.
     *
     * @param task the task to submit
     * @param result the result to return
     * @return a Future representing pending completion of the task
     */
    @Override
    public TimeoutFuture<V> submit(Runnable task, V result) {
        return submit(task, result, 0);
    }

    /**
     * Submits a Runnable task for execution on the default Executor and returns a
     * TimeoutFuture that will return the given {@code result} upon successful completion.
     * This task will have the specified expiration time.
     *
     * @param timeout this is the amount of time in milliseconds this task should be allowed to run
     * before it is no longer valid. A value of zero or less means the task never expires.
     * @param task the task to submit
     * @param result the result to return
     * @return a Future representing pending completion of the task
     */
    public TimeoutFuture<V> submit(Runnable task, V result, long timeout) {
        return submit(task, result, timeout, defaultExecutor);
    }

    /**
     * Submits a Runnable task for execution on the specified Executor and returns a
     * TimeoutFuture that will return the given {@code result} upon successful completion.
     * This task will never expire.
     *
     * @param executor The executor on which to run this task.
     * @param task the task to submit
     * @param result the result to return
     * @return a Future representing pending completion of the task
     */
    public TimeoutFuture<V> submit(Runnable task, V result, Executor executor) {
        return submit(task, result, 0, executor);
    }

    /**
     * Submits a Runnable task for execution on the specified Executor and returns a
     * TimeoutFuture that will return the given {@code result} upon successful completion.
     * This task will have the specified expiration time.
     *
     * @param task the task to submit
     * @param result the result to return
     * @param timeout The amount of time in milliseconds this task should be allowed to run before it is
     * no longer valid. A value of zero or less means the task never expires.
     * @param executor The executor on which to run this task.
     * @return a Future representing pending completion of the task
     */
    public TimeoutFuture<V> submit(Runnable task, V result, long timeout, Executor executor) {
        return submit(new TimeoutFuture<V>(task, result, timeout, completionQueue), executor);
    }

    private TimeoutFuture<V> submit(TimeoutFuture<V> task, Executor executor){
        // An explicit executor takes priority over the default. If both are null, execute fails
        // before the task is queued.
        executor = executor == null ? defaultExecutor : executor; // grab default executor if no explicit ref was passed.
        // The task is started before it is added to the timeout queue, so it can finish and reach
        // the completion queue first. The latch below covers that case.
        executor.execute(task);
        // add must come before countDown. Otherwise handle could call remove before the task is in
        // the queue, and the task would stay in the timeout queue for good.
        timeoutQueue.add(task);
        task.getQueueLatch().countDown(); // lets handle() proceed only once the task has been added to the timeout queue
        return task;
    }

    /**
     * Retrieves and removes the Future representing the next completed task, or null if none are present.
     * @return the Future representing the next completed task, or null if none are present
     */
    @Override
    public TimeoutFuture<V> poll() {
        // Goes through handle so that every returned future has also been removed from the timeout
        // queue.
        return handle(completionQueue.poll());
    }

    /**
     * Waits up to the specified time until a completed task is available before returning, or null if none are present
     * @param timeout how long to wait before giving up, in units of unit
     * @param unit a TimeUnit determining how to interpret the timeout parameter
     * @return The TimeoutFuture representing the next completed task, or null if none are present
     * @throws InterruptedException if interrupted while waiting
     */
    @Override
    public TimeoutFuture<V> poll(long timeout, TimeUnit unit) throws InterruptedException{
        return handle(completionQueue.poll(timeout, unit));
    }

    /**
     * Waits until a completed task is available for retrieving
     * @return The TimeoutFuture representing the next completed task
     * @throws InterruptedException if interrupted while waiting
     */
    @Override
    public TimeoutFuture<V> take() throws InterruptedException {
        return handle(completionQueue.take());
    }

    /**
     * This method waits for a completed task, with a time out taken from the task at the head of the timeout queue
     * rather than a time out for the processing of the actual thread.
     *
     * This method returns null if there are no pending submitted tasks.
     *
     * If the task at the head of the timeout queue never expires, this waits until any task completes.
     * Otherwise it waits until that task's expiration time. If no task completed in that time and the
     * task is still at the head of the timeout queue, a TimeoutException is set on it and it is returned.
     */
    public synchronized TimeoutFuture<V> pollTake() throws InterruptedException {
        // Synchronized, so only one caller at a time watches the head of the timeout queue.
        TimeoutFuture<V> completedTask = null;
        while(completedTask == null) {
            // The watched task is the head of the queue: the one that expires soonest.
            TimeoutFuture<V> timeoutFuture = timeoutQueue.peek(); // peek at the task at the head of the timeout queue. We are watching this item specifically
            if(timeoutFuture == null)
                return null; // there are no pending tasks

            // getTimeout is checked instead of getExpires. A timeout of zero or less means the
            // task never expires, so the wait has no limit.
            if(timeoutFuture.getTimeout() <= 0)
                completedTask = completionQueue.take(); // this task never expires, so wait for any task to complete
            else{
                // This is zero or negative once the task has already expired. In that case poll
                // returns immediately instead of blocking.
                long timeout = timeoutFuture.getExpires() - System.currentTimeMillis(); // the time left until the watched task expires.
                completedTask = completionQueue.poll(timeout, TimeUnit.MILLISECONDS);// block until the specified amount of time has passed
            }

            // now, there was (a) a completed task from the queue, or (b) a time out.
            if(completedTask == null && timeoutQueue.peek() == timeoutFuture) {
                // the watched task is still at the head, so report it as timed out
                completedTask = timeoutFuture;
                // setException has no effect on a task that has already completed, so a task that
                // finished late keeps its real result.
                completedTask.setException(new TimeoutException("Task '" + completedTask.getTask() + "' timed out, but is still running.")); // has no effect if the task completed in the meantime

                // if, instead, the top items just changed, we are in some kind of race window. Let's just try taking the task normally again.
            }

        }
        return handle(completedTask);
    }

    /**
     * Every result from the completion queue goes through here, so the timeout queue only keeps
     * tasks that have not yet been handed out.
     */
    private TimeoutFuture<V> handle(TimeoutFuture<V> future){
        if(future == null) {
            return null;
        }
        try
        {
            // A task can finish and be put on the completion queue before submit has added it to
            // the timeout queue. Waiting here makes sure the remove below finds it.
            future.getQueueLatch().await(); // the task may complete before submit has added it to the timeout queue; wait for that.
        }
        catch(InterruptedException e)
        {
            // The wait lasts only until submit has queued the task, so it is waited for again and
            // the interrupt is kept for the caller.
            future = handle(future);
            Thread.currentThread().interrupt();
            return future;
        }
        // remove uses equals, which FutureTask does not override, so it matches this exact
        // instance.
        timeoutQueue.remove(future); // remove the completed task from the timeout queue.
        return future;
    }

}
