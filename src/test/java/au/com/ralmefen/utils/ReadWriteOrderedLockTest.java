package au.com.ralmefen.utils;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ReadWriteOrderedLockTest {
    private final ReadWriteOrderedLock lock = new ReadWriteOrderedLock();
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
                order.add(name + " interrupted");
            }
        }, name);
        t.start();
        // Lets the request queue before the next one is made.
        while (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.NEW
                || t.getState() == Thread.State.BLOCKED) {
            Thread.sleep(5);
        }
        return t;
    }

    @Test
    void aWriterWaitsUntilTheReadersHaveReleased() throws Exception {
        lock.requestReadLock();
        Thread writer = start("writer", true);
        assertTrue(order.isEmpty());
        lock.releaseLock();
        writer.join(5000);
        assertEquals(List.of("writer"), order);
    }

    @Test
    void queuedRequestsAreGrantedInTheOrderTheyWereMade() throws Exception {
        lock.requestWriteLock();
        Thread[] waiting = { start("reader1", false), start("writer2", true), start("reader3", false) };
        assertTrue(order.isEmpty());
        lock.releaseLock();
        for (Thread t : waiting) {
            t.join(5000);
        }
        assertEquals(List.of("reader1", "writer2", "reader3"), order);
    }

    @Test
    void tryLocksAndSwappingWriteToRead() throws Exception {
        assertTrue(lock.requestWriteTryLock());
        assertTrue(lock.requestWriteTryLock(), "the writer may nest its write lock");
        lock.releaseLock();
        assertThrows(IllegalStateException.class, lock::requestReadTryLock);

        Thread reader = start("reader", false);
        lock.swapWriteToReadLock();
        reader.join(5000);
        assertEquals(List.of("reader"), order, "a swap to read lets waiting readers in");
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
