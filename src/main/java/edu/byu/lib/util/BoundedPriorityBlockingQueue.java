package edu.byu.lib.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This is a BlockingQueue implementation that is bounded.
 * <p><b>Priority</b></p>
 * Elements are tracked by priority; once the capacity is exceeded the lowest priority elements are moved
 * to an overflow set and the highest priority ones are held in the bounded set.
 * @param <E> the type of element that is queued
 */
public class BoundedPriorityBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

    PriorityBlockingQueue<E> queue = new PriorityBlockingQueue<>();
    PriorityBlockingQueue<PendingElement> pendingQueue = new PriorityBlockingQueue<>();
    TreeSet<PendingElement> boundedQueue = new TreeSet<>();
    TreeSet<PendingElement> overflowQueue = new TreeSet<>();
    private int capacity = 20;
    private long sequence;

    /**
     * A queue that can hold up to the capacity of elements.
     *
     * @param capacity
     */
    public BoundedPriorityBlockingQueue(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Capacity must be greater than 0");
        }
        this.capacity = capacity;
    }

    /**
     * A new queue created with elements taken from the passed-in collection.
     * The initial size of the queue will be equal to the size of the collection.
     *
     * @param capacity
     * @param c 
     */
    public BoundedPriorityBlockingQueue(int capacity, Collection<? extends E> c) {
        this(capacity);
        if (capacity < c.size()) {
            throw new IllegalArgumentException("Collection size is " + c.size() + ", but capacity is only " + capacity);
        }
        this.queue = new PriorityBlockingQueue<>(c);
        c.forEach(e -> boundedQueue.add(new PendingElement(e)));
    }

    /**
     * Create a queue using natural ordering.
     *
     * @param capacity
     * @param initialCapacity 
     */
    public BoundedPriorityBlockingQueue(int capacity, int initialCapacity) {
        this(capacity, initialCapacity, null);
    }

    /**
     * Create a queue using a {@link java.util.Comparator} for ordering.  In general this queue will hold the 
     * elements with the highest priority, but priority may be inverted, to suit your needs.
     *
     * @param capacity
     * @param initialCapacity
     * @param comparator 
     */
    public BoundedPriorityBlockingQueue(int capacity, int initialCapacity, Comparator<? super E> comparator) {
        this(capacity);
        if (initialCapacity < 1) {
            throw new IllegalArgumentException("Initial capacity must be greater than 0");
        }
        this.queue = new PriorityBlockingQueue<>(initialCapacity, comparator);
    }

    private boolean insert(E e) {
        return this.insert(e, false, 0, null);
    }

    private boolean insert(E e, boolean block) {
        return this.insert(e, block, 0, null);
    }

    /**
     * Insert the element into the queue.  If the bounded set is over capacity and the element does not have higher
     * priority than its lowest priority element, wait (up to the timeout if a unit is given) until the element is
     * released into the queue.  Otherwise the element is inserted and the lowest priority elements over capacity are
     * moved to the overflow set.  Elements are reverse priority, meaning lower elements have higher priority.
     *
     * @param e
     * @param block
     * @param timeout
     * @param unit
     * @return true if the element is in the queue, false if it was held back without block, or its wait timed out
     * or was interrupted
     */
    public boolean insert(E e, boolean block, long timeout, TimeUnit unit) {
        if (e == null) throw new NullPointerException();
        PendingElement pending;
        // The sets are changed under this queue's lock; a held-back element waits outside it.
        synchronized (this) {
            // Holds back only when the bounded set is full and e does not outrank its lowest
            // element.
            if (boundedQueue.size() >= capacity && !isHigher(e)) {
                if (!block) {
                    return false;
                }
                pending = new PendingElement(e);
                pendingQueue.put(pending);
            } else {
                queue.put(e);
                boundedQueue.add(new PendingElement(e));
                // Keeps at most capacity entries; extras move to overflow from the low-priority end.
                while (boundedQueue.size() > capacity) {
                    PendingElement low = boundedQueue.last();
                    overflowQueue.add(low);
                    boundedQueue.remove(low);
                }
                return true;
            }
        }
        try {
            if (unit != null) {
                pending.latch.await(timeout, unit);
            } else {
                pending.latch.await();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        // An element still pending on timeout or interrupt was not released into the queue.
        return !pendingQueue.remove(pending);
    }

    private boolean isHigher(E e) {
        // last() is the lowest-priority tracked element, since lower values have higher priority.
        E lowest = boundedQueue.last().e;
        return compare(e, lowest) < 0;
    }

    private int compare(E e1, E e2) {
        Comparator<? super E> comparator = queue.comparator();
        if (comparator == null) {
            // With no comparator the elements must be Comparable, or this cast fails.
            Comparable<? super E> key = (Comparable<? super E>) e1;
            return key.compareTo(e2);
        } else {
            return comparator.compare(e1, e2);
        }
    }

    private void release() {
        this.release(null);
    }

    /**
     * If an element was removed, drops it from the bounded set and moves the first overflow element into it,
     * otherwise keeps only the tracked elements still in the queue and refills the bounded set from the overflow set.
     * Then, if the queue is below capacity, moves one pending element into the queue.
     *
     * @param e
     */
    public synchronized void release(E e) {
        if (e != null) {
            // Equal elements are told apart by insertion order, so one of e's priority is dropped.
            PendingElement tracked = boundedQueue.floor(new PendingElement(e));
            if (tracked != null && compare(tracked.e, e) == 0) {
                boundedQueue.remove(tracked);
            }
            PendingElement first = overflowQueue.pollFirst();
            if (first != null) {
                boundedQueue.add(first);
            }
        } else { // the removed elements are unknown, so sync with the queue
            // Runs after drains, where the removed elements are not known one by one.
            boundedQueue.removeIf(tracked -> !queue.contains(tracked.e));
            overflowQueue.removeIf(tracked -> !queue.contains(tracked.e));
            while (boundedQueue.size() < capacity && !overflowQueue.isEmpty()) {
                boundedQueue.add(overflowQueue.pollFirst());
            }
        }
        // Moves in at most one pending element per release.
        if (queue.size() < capacity) {
            PendingElement pending = pendingQueue.poll();
            if (pending != null) {
                queue.put(pending.e);
                boundedQueue.add(pending);
                pending.latch.countDown();
            }
        }
    }

    /**
     * Remove an element from the queue, throws exception if the queue is empty
     * {@link java.util.Queue#remove()}
     * @return element
     */
    public E remove() {
        E e = queue.remove();
        release(e);
        return e;
    }

    /**
     * Removes an element from the queue returns null if there are no elements
     * {@link java.util.Queue#poll()}
     * @return element
     */
    public E poll() {
        E e = queue.poll();
        release(e);
        return e;
    }

    /**
     * Returns (but does not remove) the head of this queue,
     * or null if this queue is empty
     * {@link java.util.Queue#peek()}
     * @return element
     */
    public E peek() {
        return queue.peek();
    }

    /**
     * Returns the size of the queue
     *
     * {@link java.util.Queue#size()}
     * @return size
     */
    public int size() {
        return queue.size();
    }

    /**
     * Returns an iterator over the elements
     * {@link java.util.Queue#iterator()}
     * @return iterator
     */
    public Iterator<E> iterator() {
        return queue.iterator();
    }

    /**
     * Inserts the specified element into this queue
     * {@link java.util.Queue#offer(Object)}
     * @return true
     */
    public boolean offer(E e) {
        return this.insert(e);
    }

    /**
     * Inserts the specified element into this queue, blocking
     * if necessary for space to become available
     * {@link java.util.concurrent.BlockingQueue#put(Object)}
     * @throws NullPointerException if element is null
     */
    public void put(E e) throws InterruptedException {
        this.insert(e, true);
    }

    /**
     * Inserts the specified element into this queue, blocking up to the specified wait time
     * if necessary for space to become available
     * {@link java.util.concurrent.BlockingQueue#offer(Object, long, TimeUnit)}
     * @throws NullPointerException if element is null
     */
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return this.insert(e, true, timeout, unit);
    }

    /**
     * Retrieves and removes the head of this queue. This method differs
     * from {@link #poll() poll()} only in that it blocks when
     * this queue is empty until an element becomes available,
     * {@link java.util.concurrent.BlockingQueue#take()}
     * @throws InterruptedException
     */
    public E take() throws InterruptedException {
        E e = queue.take();
        release(e);
        return e;
    }

    /**
     * Retrieves and removes the head of this queue, waiting up to the
     * specified wait time if necessary for an element to become available,
     * and then returns it, or null if the specified waiting time
     * elapses before an element is available,
     * {@link java.util.concurrent.BlockingQueue#poll(long, TimeUnit)}
     * @throws InterruptedException
     */
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        E e = queue.poll(timeout, unit);
        release(e);
        return e;
    }

    /**
     * Returns the remaining capacity of the queue
     * {@link java.util.concurrent.BlockingQueue#remainingCapacity()}
     * @return int
     */
    public int remainingCapacity() {
        // Can be negative, since the queue itself is not capped at capacity.
        return capacity - queue.size();
    }

    /**
     * Removes all available elements from the queue into the given collection
     * and returns the number of elements transferred
     * {@link java.util.concurrent.BlockingQueue#drainTo(Collection)}
     */
    public int drainTo(Collection<? super E> c) {
        int result = queue.drainTo(c);
        release();
        return result;
    }

    /**
     * Removes available elements from the queue, up to specified amount,
     * into the given collection and returns the number of elements transferred
     * {@link java.util.concurrent.BlockingQueue#drainTo(Collection, int)}
     */
    public int drainTo(Collection<? super E> c, int maxElements) {
        int result = queue.drainTo(c, maxElements);
        release();
        return result;
    }

    private class PendingElement implements Comparable<PendingElement> {

        private E e;
        private CountDownLatch latch = new CountDownLatch(1);
        private long order = sequence++;

        public PendingElement(E e) {
            this.e = e;
        }

        @Override
        public int compareTo(PendingElement o) {
            int result = BoundedPriorityBlockingQueue.this.compare(this.e, o.e);
            // Insertion order breaks ties, so the sets keep elements of equal priority apart.
            return result != 0 ? result : Long.compare(order, o.order);
        }
    }
}
