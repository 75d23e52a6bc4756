package edu.byu.lib.util;

import java.time.Duration;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use this service to submit an element for processing and then get a Future that allows you to retrieve the result.
 * The BatchRunnable that you pass to the constructor will receive a batch of elements (up to the batchCapacity).
 * The BatchRunnable must return one result for each element passed into it.  This allows for efficient batch processing.
 * <p>
 * Example usage:
 * Your batchRunnable might be called something like this:
 * <pre>{@code
 *  public List<String> process(List<String> words) { 
 *      return words.stream()
 *          .map(word -> senService.hasSentience(word) ? SENTIENT : NOT_SENTIENT)
 *          .collect(Collectors.toList()); 
 *      }
 * }</pre>
 * And you might submit for processing like this:
 * <pre>{@code
 *  BatchExecutorService<String, String> executor = 
 *      new BatchExecutorService.Builder(this::process)
 *          .build();
 *  List<String> words = Arrays.asList("apple", "foo", "bacon", "bar");
 *  for (String word : words) {
 *      executor.submit(word);
 *  }
 * }</pre>
 * <p>
 * This class is similar to a {@link java.util.concurrent.ExecutorService ExecutorService} however, submitting items 
 * to the executor will be processed by the same runnable instead of a dedicated runnable as is the convention in Java.
 *
 * @deprecated use {@link BatchProcessor} instead.
 */
@Deprecated
public class BatchExecutorService<E, V> {
    static final Logger logger = LoggerFactory.getLogger(BatchExecutorService.class);
    private final BatchRunnable<E, V> batchRunnable;
    private final BlockingQueue<BatchFuture> queue;
    private final BlockingQueue<E> externalQueue;
    private final int queueCapacity;
    private final int batchCapacity;
    private final Duration batchDelay;
    private final ReentrantLock batchLock = new ReentrantLock();
    private final ExecutorService executor;
    private final int threadCount;
    /**
     * Only compared by identity; each worker that takes it stops, so shutdown puts one per thread.
     */
    private final BatchFuture shutdownElement = new BatchFuture(null);  // end of queue marker
    private final CountDownLatch shutdownLatch;

    @SuppressWarnings("unchecked")
    protected BatchExecutorService(Builder builder) {
        this.batchRunnable = (BatchRunnable<E, V>) builder.batchRunnable;
        this.queue = new LinkedBlockingQueue<>(builder.queueCapacity);
        this.queueCapacity = builder.queueCapacity;
        this.batchCapacity = builder.batchCapacity;
        this.batchDelay = builder.batchDelay;
        this.threadCount = builder.threadCount;
        // Counted down once per worker as it exits, so shutdownAndWait returns only after every
        // worker has ended.
        this.shutdownLatch = new CountDownLatch(threadCount);
        this.executor = Executors.newFixedThreadPool(threadCount, builder.threadFactory);
        this.externalQueue = new ExternalQueue();
        for (int i = 0; i < threadCount; i++) {
            executor.execute(new BatchRunnableManager());
        }
        // Only stops new tasks; the workers already started keep running until they take a
        // shutdown marker or are interrupted.
        executor.shutdown();
    }

    /**
     * This class manages a batch runnable
     */
    private class BatchRunnableManager implements Runnable {
        @Override
        public void run() {
            try {
                boolean run = true;
                while (run) {
                    List<BatchFuture> batch = new LinkedList<>();
                    // One worker fills a batch at a time, so items are not split between workers
                    // that are gathering at the same moment.
                    batchLock.lock();
                    try {
                        long finish = 0;
                        while (batch.size() < batchCapacity) {
                            BatchFuture item;
                            // The first take waits with no limit, and the batch delay starts only
                            // once an item arrives, so an idle worker never sends an empty batch.
                            if (finish == 0) {
                                item = queue.take();
                                finish = System.currentTimeMillis() + batchDelay.toMillis();
                            } else {
                                // A zero or negative remaining time makes poll return at once with
                                // whatever is queued, so a zero batchDelay sends only what is
                                // already waiting.
                                item = queue.poll(finish - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                            }
                            // Stops this worker after the batch it holds so far is processed;
                            // items gathered before the marker are still run.
                            if (item == shutdownElement) {
                                run = false;
                                break;
                            } else if (item == null) {
                                break;
                            }
                            batch.add(item);
                        }
                    } finally {
                        batchLock.unlock();
                    }
                    if (!batch.isEmpty()) {
                        List<E> itemBatch = batch.stream().map(f -> f.element).collect(Collectors.toList());
                        try {
                            List<V> results = batchRunnable.run(itemBatch);
                            // A null or empty return counts as a null result for every element, so
                            // each future still completes.
                            results = (results == null || results.isEmpty())
                                ? new ArrayList<>(Collections.nCopies(batch.size(), null))
                                : results;
                            if (results.size() != batch.size()) {
                                throw new RuntimeException("returned list from batch runnable must be same size as input batch");
                            }
                            Iterator<V> vit = results.iterator();
                            for (BatchFuture f : batch) {
                                f.result = vit.next();
                                f.latch.countDown();
                            }
                        } catch (Exception e) {
                            for (BatchFuture f : batch) {
                                f.exception = e;
                                f.latch.countDown();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // On interrupt, markers are put for all threads so the other workers stop too.
                shutdown();
            } finally {
                shutdownLatch.countDown();
            }
        }
    }

    /**
     * Send message to all threads that the batchRunnables should shutdown
     */
    public void shutdown() {
        try {
            for (int i = 0; i < threadCount; i++) {
                // Blocks while the queue is full, because the markers wait behind pending
                // elements; those elements are processed first.
                queue.put(shutdownElement);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Send message to all threads that the batchRunnables should shutdown and then wait until they are finished.
     */
    public void shutdownAndWait() {
        try {
            shutdown();
            shutdownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A view of the pending elements.  Elements added through this queue are submitted for processing,
     * elements removed from it are not processed.
     */
    public BlockingQueue<E> getQueue() {
        // Elements put through this view get futures that no caller holds, so their results cannot
        // be read.
        return externalQueue;
    }

    /**
     * Submit a new element for processing.  The element will be processed by the internal BatchRunnable instance 
     * included with this class.
     */
    public Future<V> submit(E e) throws InterruptedException {
        BatchFuture future = new BatchFuture(e);
        // Blocks while the queue already holds queueCapacity items.
        queue.put(future);
        return future;
    }

    /**
     * Submit new elements for processing.  The elements will be processed by the internal BatchRunnable instance 
     * included with this class.
     */
    public List<Future<V>> submitAll(Collection<? extends E> c) throws InterruptedException {
        List<Future<V>> futures = new ArrayList<>();
        for (E e : c) {
            futures.add(submit(e));
        }
        return futures;
    }

    public BatchRunnable<E, V> getBatchRunnable() {
        return batchRunnable;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public int getBatchCapacity() {
        return batchCapacity;
    }

    public Duration getBatchDelay() {
        return batchDelay;
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Use this class to construct a batchRunnable executor instance
     */
    public static class Builder {
        private BatchRunnable<?,?> batchRunnable;
        private int queueCapacity = 1_000;
        private int batchCapacity = 100;
        private Duration batchDelay = Duration.ZERO;
        private ThreadFactory threadFactory = Executors.defaultThreadFactory();
        private int threadCount = 1;

        public <E, V> Builder(BatchRunnable<E, V> runnable) {
            if (runnable == null) {
                throw new NullPointerException("runnable cannot be null");
            }
            this.batchRunnable = runnable;
        }

        /**
         * The number of items the queue can hold.  Submitting may block if the queue is full.
         *
         * @param queueCapacity
         */
        public Builder queueCapacity(int queueCapacity) {
            if (queueCapacity < 1) {
                throw new IllegalArgumentException("queueSize must be greater than 0");
            }
            this.queueCapacity = queueCapacity;
            return this;
        }

        /**
         * The number of items sent to the BatchRunnable.  If there are more items then there will be 
         * multiple batches sent.
         *
         * @param batchCapacity
         */
        public Builder batchCapacity(int batchCapacity) {
            if (batchCapacity < 1) {
                throw new IllegalArgumentException("batchSize must be greater than 0");
            }
            this.batchCapacity = batchCapacity;
            return this;
        }

        /**
         * How much time to wait for the batchCapacity to be met.  Once that length of time 
         * is passed the batch will be send in a single call to the BatchRunnable.
         *
         * @param batchDelay
         */
        public Builder batchDelay(Duration batchDelay) {
            if (batchDelay == null) {
                throw new NullPointerException("batchDelay cannot be null");
            }
            this.batchDelay = batchDelay;
            return this;
        }

        /**
         * The number of threads that will be started
         *
         * @param threadCount
         */
        public Builder threadCount(int threadCount) {
            if (threadCount < 1) {
                throw new IllegalArgumentException("threadCount must be greater than 0");
            }
            this.threadCount = threadCount;
            return this;
        }

        public Builder threadFactory(ThreadFactory threadFactory) {
            if (threadFactory == null) {
                throw new NullPointerException("threadFactory cannot be null");
            }
            this.threadFactory = threadFactory;
            return this;
        }

        public <E, V> BatchExecutorService<E, V> build() {
            return new BatchExecutorService<>(this);
        }
    }

    private class BatchFuture implements Future<V> {
        private final E element;
        private volatile V result;
        private volatile Exception exception;
        private final CountDownLatch latch = new CountDownLatch(1);

        private BatchFuture(E e) {
            this.element = e;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return latch.getCount() == 0;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            latch.await();
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (latch.await(timeout, unit)) {
                // The latch is already open here, so this get returns at once.
                return get();
            } else {
                throw new TimeoutException();
            }
        }

        @Override
        public String toString() {
            // Returns null, not the text "null", when the element is null.
            return element == null ? null : element.toString();
        }
    }

    private class ExternalQueue extends AbstractQueue<E> implements BlockingQueue<E> {

        @Override
        public E poll() {
            BatchFuture future = queue.poll();
            return future == null ? null : future.element;
        }

        @Override
        public E peek() {
            BatchFuture future = queue.peek();
            return future == null ? null : future.element;
        }

        @Override
        public boolean offer(E e) {
            return queue.offer(new BatchFuture(e));
        }

        @Override
        public void put(E e) throws InterruptedException {
            queue.put(new BatchFuture(e));
        }

        @Override
        public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
            return queue.offer(new BatchFuture(e), timeout, unit);
        }

        @Override
        public E take() throws InterruptedException {
            // The element is removed from processing, so its future is never completed.
            return queue.take().element;
        }

        @Override
        public E poll(long timeout, TimeUnit unit) throws InterruptedException {
            BatchFuture future = queue.poll(timeout, unit);
            return future == null ? null : future.element;
        }

        @Override
        public int remainingCapacity() {
            return queue.remainingCapacity();
        }

        @Override
        public int drainTo(Collection<? super E> c) {
            // Integer.MAX_VALUE drains everything that is currently queued.
            return this.drainTo(c, Integer.MAX_VALUE);
        }

        @Override
        public int drainTo(Collection<? super E> c, int maxElements) {
            List<BatchFuture> list = new ArrayList<>();
            queue.drainTo(list, maxElements);
            for (BatchFuture w : list) {
                c.add(w.element);
            }
            return list.size();
        }

        @Override
        public Iterator<E> iterator() {
            final Iterator<BatchFuture> it = queue.iterator();
            return new Iterator<E>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public E next() {
                    return it.next().element;
                }
            };
        }

        @Override
        public int size() {
            return queue.size();
        }

    }
}
