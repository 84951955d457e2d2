/*
 * Tests a lock that grants read and write requests strictly in the order they arrive, using real
 * threads. Each thread made by start requests a lock, appends its name to the shared order list
 * and releases the lock. start then waits in settle until that thread is queued or finished.
 * queued reads the lock's private waitingThreads list by reflection, so tests can notify a pending
 * request object or hold its monitor. This forces a spurious wakeup or an interrupt at the moment
 * of the grant.
 */
package au.com.ralmefen.utils;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class ReadWriteOrderedLockTest {
    private final ReadWriteOrderedLock lock = new ReadWriteOrderedLock();
    /**
     * Synchronized because several helper threads append to it concurrently.
     */
    private final List<String> order = Collections.synchronizedList(new ArrayList<String>());

    private Thread start(String name, boolean write) throws InterruptedException {
        Thread t = new Thread(() -> {
            try {
                if (write) {
                    lock.requestWriteLock();
                } else {
                    lock.requestReadLock();
                }
                order.add(name);
                lock.releaseLock();
            } catch (InterruptedException e) {
                // An interrupted request records this instead of its name, so tests can tell a
                // refused grant from a completed one.
                order.add(name + " interrupted");
            }
        }, name);
        t.start();
        settle(t);
        return t;
    }

    /** Lets a request queue, or a woken request wait again or finish. */
    private static void settle(Thread t) throws InterruptedException {
        // A thread that is WAITING, TIMED_WAITING or TERMINATED ends the loop. BLOCKED still
        // counts as moving, because such a thread is only entering a monitor.
        while (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.NEW
                || t.getState() == Thread.State.BLOCKED) {
            Thread.sleep(5);
        }
    }

    private Object queued(int index) throws Exception {
        Field waiting = ReadWriteOrderedLock.class.getDeclaredField("waitingThreads");
        waiting.setAccessible(true);
        // Index 0 is the oldest pending request, matching the first-come order the other tests
        // expect.
        return ((List<?>) waiting.get(lock)).get(index);
    }

    @Test
    void aWriterWaitsUntilTheReadersHaveReleased() throws Exception {
        lock.requestReadLock();
        // The main thread holds a read lock, so the writer must queue, and order stays empty until
        // the release.
        Thread writer = start("writer", true);
        assertTrue(order.isEmpty());
        lock.releaseLock();
        writer.join(5000);
        assertEquals(List.of("writer"), order);
    }

    @Test
    void queuedRequestsAreGrantedInTheOrderTheyWereMade() throws Exception {
        lock.requestWriteLock();
        // reader3 may not join reader1 ahead of the queued writer2, so the grants come out as
        // reader1, writer2, reader3.
        Thread[] waiting = { start("reader1", false), start("writer2", true), start("reader3", false) };
        assertTrue(order.isEmpty());
        lock.releaseLock();
        for (Thread t : waiting) {
            t.join(5000);
        }
        assertEquals(List.of("reader1", "writer2", "reader3"), order);
    }

    @Test
    void aWakeupBeforeTheGrantKeepsTheRequestWaiting() throws Exception {
        lock.requestWriteLock();
        Thread[] waiting = { start("reader", false), start("writer", true) };
        for (int i = 0; i < waiting.length; i++) {
            Object request = queued(i);
            synchronized (request) {
                // A notify with no grant behind it: the woken request has to check again and go
                // back to waiting, which keeps order empty.
                request.notify();
            }
            settle(waiting[i]);
        }
        assertTrue(order.isEmpty());
        lock.releaseLock();
        for (Thread t : waiting) {
            t.join(5000);
        }
        assertEquals(List.of("reader", "writer"), order);
    }

    @Test
    void anInterruptAsTheRequestIsGrantedGivesTheLockBack() throws Exception {
        // Runs once with a read request and once with a write request.
        for (boolean write : new boolean[] { false, true }) {
            lock.requestWriteLock();
            Thread waiter = start("waiter", write);
            Object request = queued(0);
            Thread releaser = Thread.currentThread();
            CountDownLatch held = new CountDownLatch(1);
            AtomicBoolean releasing = new AtomicBoolean();
            Thread holder = new Thread(() -> {
                synchronized (request) {
                    held.countDown();
                    // Held until the release below waits for it after granting the request.
                    while (!releasing.get() || releaser.getState() != Thread.State.BLOCKED) {
                        Thread.onSpinWait();
                    }
                }
            });
            holder.start();
            held.await();
            // The holder owns the request's monitor, so the interrupted waiter cannot re-enter it
            // and shows as BLOCKED. releaseLock then grants the request and blocks on the same
            // monitor, which lets the holder go. The waiter sees the interrupt and must hand the
            // granted lock back, as the try lock below proves.
            waiter.interrupt();
            while (waiter.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            releasing.set(true);
            lock.releaseLock();
            waiter.join(5000);
            assertTrue(lock.requestWriteTryLock(), "the granted lock was given back");
            lock.releaseLock();
        }
        assertEquals(List.of("waiter interrupted", "waiter interrupted"), order);
    }

    @Test
    void tryLocksAndSwappingWriteToRead() throws Exception {
        assertTrue(lock.requestWriteTryLock());
        assertTrue(lock.requestWriteTryLock(), "the writer may nest its write lock");
        // The write lock is held twice here, so the swap is refused. After one release it is held
        // once, and the swap below succeeds.
        assertThrows(IllegalStateException.class, lock::swapWriteToReadLock);
        lock.releaseLock();
        // A thread that holds the write lock is refused a read lock by an exception instead of
        // being queued.
        assertThrows(IllegalStateException.class, lock::requestReadTryLock);

        Thread reader = start("reader", false);
        lock.swapWriteToReadLock();
        reader.join(5000);
        assertEquals(List.of("reader"), order, "a swap to read lets waiting readers in");
        // Holding a read lock, the thread is refused a write lock. After it releases, the write
        // try lock succeeds.
        assertThrows(IllegalStateException.class, lock::requestWriteTryLock);
        lock.releaseLock();
        assertTrue(lock.requestWriteTryLock());
        lock.releaseLock();
    }

    @Test
    void releasingOrSwappingWithoutALockIsRefused() {
        assertThrows(IllegalStateException.class, lock::releaseLock);
        assertThrows(IllegalStateException.class, lock::swapWriteToReadLock);
    }
}
