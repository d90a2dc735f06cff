/*
 * Tests CachedWorkExecutor through Squares, which squares numbers, fails on negative input and
 * counts how often it really computes. The checks show that results are cached and reported to the
 * callback on the main looper, and that the capacity evicts the least recently used entry. They
 * also show that a named static cache is shared between executors until it is cleared, and that
 * failed work is reported and can be submitted again.
 */
package de.greenrobot.utils;

import static de.britero.easyclaim.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Background work with cached results (job 21).
 */
@RunWith(RobolectricTestRunner.class)
public class CachedWorkExecutorTest {

    /** Squares its input; a negative input fails. */
    private static class Squares extends CachedWorkExecutor<Integer, String> {
        /**
         * Counts every real call to work, so the tests can prove a result came from the cache
         * rather than a new computation.
         */
        final AtomicInteger works = new AtomicInteger();

        @Override
        public String work(Integer input) {
            works.incrementAndGet();
            if (input < 0) {
                throw new IllegalArgumentException("negative");
            }
            return String.valueOf(input * input);
        }
    }

    @Test
    public void resultsAreCachedAndReportedOnTheHandler() throws Exception {
        Squares squares = new Squares();
        List<String> completed = new CopyOnWriteArrayList<>();
        squares.setCallback((input, result) -> completed.add(
                input + "=" + result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : "")));
        // Asking for an uncached input returns null and starts the work in the background. The
        // callback then runs on the main looper with 3=9.
        assertNull(squares.getResult(3));
        waitFor(() -> completed.size() == 1);
        assertEquals("3=9 on main", completed.get(0));
        assertEquals("9", squares.getResult(3));
        assertEquals("16", squares.getResultSynchronously(4));
        // After the first call, getResult(3) comes from the cache and getResultSynchronously(4)
        // computes directly, so work ran only twice.
        assertEquals(2, squares.works.get());
    }

    @Test
    public void capacityEvictsTheLeastRecentlyUsedResult() {
        Squares squares = new Squares();
        // With capacity 2, entries 1 and 2 are stored. Reading 1 makes 2 the least recently used,
        // so putting 3 evicts 2 and keeps 1 and 3.
        squares.setMaxResultCapacity(2);
        squares.putResult(1, "1");
        squares.putResult(2, "4");
        squares.getExistingResult(1, null);
        squares.putResult(3, "9");
        assertTrue(squares.isCompleted(1));
        assertFalse(squares.isCompleted(2));
        assertTrue(squares.isCompleted(3));
    }

    @Test
    public void staticCacheIsSharedBetweenExecutors() throws Exception {
        Squares first = new Squares();
        // Executors that call useStaticCache with the same name share one cache: the second reads
        // 25 without computing. clearStaticCache empties that cache, so the third finds nothing
        // for 5.
        first.useStaticCache("squares");
        first.getResultSynchronously(5);
        Squares second = new Squares();
        second.useStaticCache("squares");
        assertEquals("25", second.getExistingResult(5, null));
        assertEquals(0, second.works.get());

        CachedWorkExecutor.clearStaticCache("squares");
        Squares third = new Squares();
        third.useStaticCache("squares");
        assertNull(third.getExistingResult(5, null));
    }

    @Test
    public void failuresAreReported() throws Exception {
        Squares squares = new Squares();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        squares.setCallbackFailed((input, throwable) -> failures.add(throwable));
        // The IllegalArgumentException from work reaches the failure callback in the background,
        // and input -1 is then marked as failed.
        squares.submitWork(-1, null);
        waitFor(() -> failures.size() == 1);
        assertTrue(failures.get(0) instanceof IllegalArgumentException);
        assertTrue(squares.isFailed(-1));
        // failed work is no longer in progress: it can be submitted again
        assertNotNull(squares.submitWork(-1, null));
        waitFor(() -> failures.size() == 2);
    }
}
