package edu.byu.lib.util;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes requests and aggregates them in a batch and then processes them in one call to the process method.
 * This is best used for light-weight/high-frequency requests because of latency caused by batch delay.
 * To use, extend it and implement the process method.
 *
 * <pre>
 * - Implement the process method
 * - Use the constructor for the BatchProcessor which takes param batchSize and batchWait to configure the behavior of the
 * batch processor
 * - The first to get the lock and into the critical section will create a new batch and add its param to the
 * batch. It will wait for the period defined in the BatchWait param to give other threads a chance to add their params.
 * - All other threads which aren't the first one to get the lock, will add their param to an existing batch
 * (which was created by the first thread) if there is room in the batch, otherwise they will create a new batch
 * which the next thread will add its param to. This aggregation of params continues until either the BatchWait time is
 * reached or the BatchSize (# of params in a batch) is reached and then the first thread which created the batch will
 * process the params and update the result.
 * - Each other thread waits until the first thread has processed the batch, then it returns its result from the
 * result map.
 * - If processing the batch throws an exception, that exception is thrown to every thread in the batch.
 * </pre>
 *
 * Example usage:
 * Your processor might look something like this:
 * <pre>{@code
 * public class MeaningChecker extends BatchProcessor<String, String> {
 *
 *      @Override
 *      protected Map<String, String> process(Collection<String> words) {
 *          return words.stream().collect(Collectors.toMap(word -> word, word -> senService.hasMeaning(word)
 *              ? MEANINGFUL : NOT_MEANINGFUL));
 *      }
 *
 * }
 * }</pre>
 * And you might submit for processing like this:
 * <pre>{@code
 * MeaningChecker meaningChecker = new MeaningChecker(3, 100);
 *
 * ThreadFactory factory = Executors.defaultThreadFactory();
 * ExecutorService executor = Executors.newCachedThreadPool(factory);
 * executor.submit(() -> {
 *      String param = getNextWord();
 *      String result = meaningChecker.submit(param);
 *      if (MEANINGFUL.equals(result)) {
 *          Dictionary.addWord(param);
 *      } else {
 *          logger.warn("The word {} doesn't have any meaning", param);
 *      }
 * });
 *
 * ...
 *
 * // sometime later, when you are done with the executor
 * executor.shutdown();
 * executor.awaitTermination(20, TimeUnit.SECONDS);
 * }</pre>
 *
 * @param <K> the request param type i.e. request identifier or object
 * @param <V> the result value type for the request
 */
public abstract class BatchProcessor<K,V> {
    static final Logger logger = LoggerFactory.getLogger(BatchProcessor.class);
    public static final int DEFAULT_BATCH_SIZE = 10;
    public static final long DEFAULT_BATCH_WAIT = 200;

    /**
     * Guards currentBatch, so two submitters cannot each see a full batch and both start a new
     * one.
     */
    private final Lock batchLock = new ReentrantLock();
    private final int batchSize;
    private final long batchWait;
    private volatile Batch currentBatch;

    public BatchProcessor() {
        this(DEFAULT_BATCH_SIZE, DEFAULT_BATCH_WAIT);
    }

    /**
     * @param batchSize the max number of params that can be batched together
     * @param batchWait the amount of time in milliseconds to wait in order to aggregate params into this batch
     */
    public BatchProcessor(int batchSize, long batchWait) {
        this.batchSize = batchSize;
        this.batchWait = batchWait;
    }

    /**
     * Submit the given param to the current batch and block until a value is returned
     *
     * @param param
     * @return the result returned from process for the param, null if the result map has no value for it
     * @throws Exception if the batch couldn't be processed
     */
    public V submit(K param) throws Exception {
        boolean isProcessor = false;
        Batch batch;
        batchLock.lock();
        try {
            batch = currentBatch;
            // When the current batch is full or already sending, this caller starts a new batch
            // and becomes its processor.
            if (batch == null || !batch.add(param)) {
                batch = new Batch(param);
                isProcessor = true;
                currentBatch = batch;
            }
        } finally {
            batchLock.unlock();
        }
        if (isProcessor) {
            try {
                // Waits up to batchWait ms, or less if the batch fills, then closes the batch so
                // no further params join it.
                batch.waitToSend();
                Map<K,V> result = process(batch.getParams());
                batch.setResult(result);
            } catch (Exception e) {
                batch.setException(e);
            } finally {
                // Opens the latch even when process fails, so waiting submitters are never left
                // blocked.
                batch.setResultReady();
            }
        }
        // Every submitter, the processor included, blocks here until the result is set.
        Map<K,V> resultMap = batch.getResult();
        if (batch.getException() != null) {
            throw batch.getException();
        }
        // Duplicate params share one map entry, so they get the same result.
        V result = resultMap.get(param);
        return result;
    }

    /**
     * The given collection of params are process to a map of param to result
     *
     * @param params collection of params
     * @return the map of params to results
     * @throws Exception if the collection of params couldn't be processed
     */
    abstract protected Map<K,V> process(Collection<K> params) throws Exception;

    public int getBatchSize() {
        return batchSize;
    }

    public long getBatchWait() {
        return batchWait;
    }

    /**
     * A batch is a collection of params that a BatchProcessor is processing
     */
    private class Batch {
        /**
         * Fixed at batchSize, so a batch never holds more params than that.
         */
        private BlockingQueue<K> paramQueue = new ArrayBlockingQueue<>(batchSize);
        private CountDownLatch readyToSend = new CountDownLatch(1);
        private CountDownLatch resultReady = new CountDownLatch(1);
        private Map<K,V> result;
        private Exception exception;

        public Batch(K param) {
            paramQueue.add(param);
        }

        /**
         * Add the given param to the current batch
         *
         * @param param
         * @return true if able to add, false if the current batch is preparing to send
         */
        private synchronized boolean add(K param) {
            // Once the batch is full or sending, adds fail and the caller starts a new batch.
            if (!isAccepting()) {
                return false;
            }
            boolean result = paramQueue.offer(param);
            // Filling the last slot releases the processor at once instead of after the full
            // batchWait.
            if (paramQueue.remainingCapacity() == 0) {
                setReadyToSend();
            }
            return result;
        }

        private boolean isAccepting() {
            return readyToSend.getCount() > 0;
        }

        private void waitToSend() {
            try {
                this.readyToSend.await(batchWait, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // ignore
            }
            // Also closes the batch after a timeout or an interrupt, so late adds go to a new
            // batch.
            setReadyToSend();
        }

        private synchronized void setReadyToSend() {
            this.readyToSend.countDown();
        }

        private Collection<K> getParams() {
            return paramQueue;
        }

        private void setResult(Map<K,V> result) {
            this.result = result;
            resultReady.countDown();
        }

        private Map<K,V> getResult() throws InterruptedException {
            this.resultReady.await();
            return result;
        }

        private void setResultReady() {
            this.resultReady.countDown();
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }
}
