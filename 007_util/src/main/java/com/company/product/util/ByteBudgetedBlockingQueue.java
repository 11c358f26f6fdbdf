/*
 * One lock guards the deque and the running byte total; producers wait on notFull and consumers on
 * notEmpty. Each entry keeps the weight measured when it went in, so removal subtracts exactly
 * what was added. Every insertion path admits through fits and every single removal goes through
 * dequeue, while clear resets the total to zero.
 */
package com.company.product.util;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.ToLongFunction;

/**
 * A blocking queue bounded both by element count and by the summed weight (estimated bytes) of its
 * elements. An element heavier than the whole budget is still let in when the queue is empty, so
 * it cannot block forever.
 */
public class ByteBudgetedBlockingQueue<T> extends AbstractQueue<T> implements BlockingQueue<T> {

    /**
     * Element-count limit; remainingCapacity reports against this limit only.
     */
    private final int capacity;
    private final long byteBudget;
    private final ToLongFunction<T> weigher;
    private final ArrayDeque<Entry<T>> entries = new ArrayDeque<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    private final Condition notFull = lock.newCondition();
    /**
     * Sum of the stored weights, changed only under the lock.
     */
    private long bytesInUse;

    public ByteBudgetedBlockingQueue(int capacity, long byteBudget, ToLongFunction<T> weigher) {
        this.capacity = capacity;
        this.byteBudget = byteBudget;
        this.weigher = weigher;
    }

    public long estimatedBytesInUse() {
        lock.lock();
        try {
            return bytesInUse;
        } finally {
            lock.unlock();
        }
    }

    /**
     * An empty queue admits anything; otherwise both limits must hold. A budget of 100 with 60 in
     * use rejects weight 50 (110 > 100) and accepts 40 (exactly 100).
     */
    private boolean fits(long weight) {
        return entries.isEmpty() || (entries.size() < capacity && bytesInUse + weight <= byteBudget);
    }

    private void enqueue(T element, long weight) {
        entries.addLast(new Entry<>(element, weight));
        bytesInUse += weight;
        // One element can serve one waiting consumer, so signal suffices.
        notEmpty.signal();
    }

    private T dequeue() {
        Entry<T> entry = entries.pollFirst();
        bytesInUse -= entry.weight;
        // signalAll, not signal: waiting producers differ in weight, so freed room may fit a light
        // element while a heavy one still waits, and each must recheck.
        notFull.signalAll();
        return entry.element;
    }

    @Override
    public boolean offer(T element) {
        Objects.requireNonNull(element);
        // Weighed before taking the lock, so a slow weigher holds up no other thread.
        long weight = weigher.applyAsLong(element);
        lock.lock();
        try {
            if (!fits(weight)) {
                return false;
            }
            enqueue(element, weight);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(T element) throws InterruptedException {
        Objects.requireNonNull(element);
        long weight = weigher.applyAsLong(element);
        lock.lockInterruptibly();
        try {
            // A loop, since a woken producer may find the room taken by another or may wake
            // spuriously.
            while (!fits(weight)) {
                notFull.await();
            }
            enqueue(element, weight);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offer(T element, long timeout, TimeUnit unit) throws InterruptedException {
        Objects.requireNonNull(element);
        long weight = weigher.applyAsLong(element);
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!fits(weight)) {
                // awaitNanos returns the time left; zero or less means the wait ran out. A zero
                // timeout acts like offer(element) but responds to interruption.
                if (nanos <= 0) {
                    return false;
                }
                nanos = notFull.awaitNanos(nanos);
            }
            enqueue(element, weight);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (entries.isEmpty()) {
                notEmpty.await();
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (entries.isEmpty()) {
                if (nanos <= 0) {
                    return null;
                }
                nanos = notEmpty.awaitNanos(nanos);
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T poll() {
        lock.lock();
        try {
            return entries.isEmpty() ? null : dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public T peek() {
        lock.lock();
        try {
            return entries.isEmpty() ? null : entries.peekFirst().element;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return entries.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        lock.lock();
        try {
            // Counts slots only: offer can still fail on the byte budget while this is positive.
            return capacity - entries.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            entries.clear();
            // The total restarts at zero, and all blocked producers recheck.
            bytesInUse = 0;
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super T> target) {
        // Integer.MAX_VALUE as the limit drains every element.
        return drainTo(target, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super T> target, int maxElements) {
        lock.lock();
        try {
            int count = 0;
            while (count < maxElements && !entries.isEmpty()) {
                target.add(dequeue());
                count++;
            }
            return count;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Iterates over a snapshot; removing through the iterator is not supported.
     */
    @Override
    public Iterator<T> iterator() {
        lock.lock();
        try {
            // Copied under the lock, so later changes to the queue do not reach the iterator.
            Collection<T> snapshot = new ArrayList<>(entries.size());
            entries.forEach(entry -> snapshot.add(entry.element));
            return java.util.Collections.unmodifiableCollection(snapshot).iterator();
        } finally {
            lock.unlock();
        }
    }

    private record Entry<T>(T element, long weight) {
    }
}
