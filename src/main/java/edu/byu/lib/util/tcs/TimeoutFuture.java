package edu.byu.lib.util.tcs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

/**
 * This is a Future implementation that carries a timeout and an expiration time, and places itself on a
 * completion queue once it has run.
 */
public class TimeoutFuture<V> extends FutureTask<V>{

    /**
     * Shared with the service that created this future; run() puts this future on it.
     */
    private final BlockingQueue<TimeoutFuture<V>> completionQueue; // the blocking queue where this should be put

    private Callable<V> callable;
    private Runnable runnable;
    private V result;

    private long timeout;
    private long expires;
    private Object task;
    /**
     * One count, released by the service's submit once this future is in the timeout queue.
     */
    private CountDownLatch queueLatch = new CountDownLatch(1);

    public TimeoutFuture(Callable<V> callable, long timeout, BlockingQueue<TimeoutFuture<V>> completionQueue) {
        super(callable);
        this.callable = callable;
        this.timeout = timeout;
        this.completionQueue = completionQueue;
        // expires is fixed when the future is built, so the time a task spends waiting in the
        // executor counts against its timeout.
        expires = calculateExpires(timeout);
        task = callable; // the submitted task, kept for diagnostics
    }

    public TimeoutFuture(Runnable runnable, V result, long timeout, BlockingQueue<TimeoutFuture<V>> completionQueue) {
        super(runnable, result);
        this.runnable = runnable;
        this.result = result;
        this.timeout = timeout;
        this.completionQueue = completionQueue;
        expires = calculateExpires(timeout);
        task = runnable; // the submitted task, kept for diagnostics
    }

    /**
     * Runs the task as {@link FutureTask} does and then puts this future on the completion queue.
     */
    @Override
    public void run(){
        // super.run completes the future before it is queued, so anyone who takes it from the
        // completion queue sees a finished result or exception.
        super.run();
        try {
            // If the put is interrupted, the future never reaches the completion queue, so take
            // and pollTake will not return it.
            completionQueue.put(this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            // get only rethrows the task's own failure, which is suppressed below; its result is
            // ignored.
            super.get();
            // The future is already done at this point, so this call does not change its result.
            setException(null); // has no effect once the task has completed
        }catch(Exception e){/*suppress all exceptions*/}
    }

    /**
     * Overridden so that it is public.
     */
    @Override
    public void setException(Throwable t) {
        super.setException(t);
    }

    /**
     * Calculates the expires time with an upper bound of Long.MAX_VALUE.
     *
     * To avoid the edge case of an integer overflow, if the value calculated for expires is less than 0
     * (Which should only happen with a really excessive timeout sent as a parameter, like Long.MAX_VALUE)
     * then it will just set the expires time to Long.MAX_Value, which should be 292,271,023 years in the
     * future, and so far away that we might as well just say it wont ever time out.
     *
     *
     * @param timeout A value in milliseconds indicating how long this process may run; zero or less means never expire
     * @return the calculated expires, or -1 if it never expires
     */
    public long calculateExpires(long timeout){
        // Zero or negative means never expire. The -1 it returns sorts first in
        // ExpirationComparator.
        if(timeout <= 0)
            return -1;
        // A very large timeout can overflow to a negative number. For example, Long.MAX_VALUE +
        // now wraps negative, and is then clamped to Long.MAX_VALUE.
        long expires = timeout + System.currentTimeMillis();
        expires = expires < 0 ? Long.MAX_VALUE : expires; // guard against overflow
        return expires;
    }

    public Callable<V> getCallable() {
        return callable;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public V getResult() {
        return result;
    }

    public long getTimeout() {
        return timeout;
    }

    public long getExpires() {
        return expires;
    }

    public Object getTask() {
        return task;
    }

    public CountDownLatch getQueueLatch() {
        return queueLatch;
    }

    public void setCallable(Callable<V> callable) {
        this.callable = callable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void setResult(V result) {
        this.result = result;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setTask(Object task) {
        this.task = task;
    }
}
