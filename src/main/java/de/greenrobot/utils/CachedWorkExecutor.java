package de.greenrobot.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.greenrobot.MyLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Helpful class to execute work on a thread and cache the results. Provides callbacks. Can also cache result in a
 * static cache.
 * 
 * @param <I> input type
 * @param <R> result type
 */
public abstract class CachedWorkExecutor<I, R> {
    private static ExecutorService threadPool;
    private static boolean unitTestMode;

    private final Map<Key<I>, R> workCompleted;
    private final Set<Key<I>> workInProgress;
    private final Set<Key<I>> workFailed;
    private final Object monitorInProgressChanged = new Object();
    private volatile WorkCompletedCallback<I, R> callback;
    private volatile WorkFailedCallback<I> callbackFailed;
    private Handler handler;
    private Queue<Key<I>> workLruQueue;
    private int maxCapacity;
    private String staticCacheId;
    private static final Map<String, ObjectCache<Object, Object>> staticCacheMap = new HashMap<String, ObjectCache<Object, Object>>();

    public interface WorkCompletedCallback<I, R> {
        public void onWorkCompleted(I input, R result);
    }

    public interface WorkFailedCallback<I> {
        public void onWorkFailed(I input, Throwable throwable);
    }

    public interface WorkPostProcessor<I, R> {
        public R postProcessWork(final I input, final R result);
    }

    public CachedWorkExecutor(final WorkCompletedCallback<I, R> callback) {
        this(callback, new Handler(Looper.getMainLooper()));
    }

    public CachedWorkExecutor(final WorkCompletedCallback<I, R> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
        workCompleted = new ConcurrentHashMap<Key<I>, R>();
        workInProgress = new HashSet<Key<I>>();
        workFailed = new HashSet<Key<I>>();
    }

    public CachedWorkExecutor() {
        this(null);
    }

    public synchronized static void initThreadPool(ExecutorService threadPool) {
        // Once unit-test mode is detected it stays on, allowing the pool to be replaced on later
        // calls.
        unitTestMode |= TestUtils.isInsideUnitTest();
        if (CachedWorkExecutor.threadPool != null) {
            if (!unitTestMode) {
                throw new RuntimeException("Thread pool already initialized: " + CachedWorkExecutor.threadPool);
            } else {
                MyLog.w("Hello unit test, thread pool was already initialized with: " + CachedWorkExecutor.threadPool);
                MyLog.w("Will be overriden with: " + threadPool);
            }
        }
        CachedWorkExecutor.threadPool = threadPool;
    }

    public synchronized static void shutdownThreadPool() {
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
    }

    private static synchronized ExecutorService getThreadPool() {
        // Created lazily, so work can be submitted without calling initThreadPool; after
        // shutdownThreadPool a new pool is created on next use.
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        return threadPool;
    }

    public static void clearStaticCache(String staticCacheId) {
        synchronized (staticCacheMap) {
            ObjectCache<Object, Object> staticCache = staticCacheMap.get(staticCacheId);
            if (staticCache != null) {
                staticCache.clear();
            }
        }
    }

    public static void clearAllStaticCaches() {
        synchronized (staticCacheMap) {
            staticCacheMap.clear();
        }
    }

    public void setHandlerForCallbacks(Handler handler) {
        this.handler = handler;
    }

    /**
     * Set the maximum number of results that the executor should store in the internal workCompleted map. Default is 0
     * meaning unlimited capacity.
     */
    public void setMaxResultCapacity(int capacity) {
        // Filling the queue from the existing keys lets a capacity that is set later still trim
        // results stored earlier, in map iteration order.
        if (capacity > 0) {
            workLruQueue = new ConcurrentLinkedQueue<Key<I>>();
            workLruQueue.addAll(workCompleted.keySet());
        } else if (capacity == 0) {
            workLruQueue = null;
        } else {
            throw new IllegalArgumentException("Illegal capacity: " + capacity);
        }
        maxCapacity = capacity;
        checkMaximumCapacity();
    }

    /**
     * Determines the maximum capacity by using {@link ActivityManager#getMemoryClass()}.
     */
    @SuppressLint("NewApi")
    public void setMaxResultCapacityDeviceDependent(Context context, int maxCapacityBelow24M, int maxCapacityBelow48M,
            int maxCapacity48MPlus) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        int capacity;
        // With memory class 32 the below-48 value is used; 48 or more uses the last one.
        if (memoryClass < 24) {
            capacity = maxCapacityBelow24M;
        } else if (memoryClass < 48) {
            capacity = maxCapacityBelow48M;
        } else {
            capacity = maxCapacity48MPlus;
        }
        MyLog.v("For memory class " + memoryClass + ", setting max result capacity to " + capacity);
        setMaxResultCapacity(capacity);
    }

    public void setCallback(final WorkCompletedCallback<I, R> callback) {
        this.callback = callback;
    }

    public void setCallbackFailed(final WorkFailedCallback<I> callbackFailed) {
        this.callbackFailed = callbackFailed;
    }

    /**
     * @return a {@link Future} to the result; null if no worker was started (either the work was basically done with a
     *         cached result or it is already in progress).
     */
    public synchronized Future<R> submitWork(final I input, final WorkPostProcessor<I, R> processorOrNull) {
        Future<R> future = null;
        Key<I> key = new Key<I>(input, processorOrNull);
        // Keys include the post-processor, so the same input with a different processor is a
        // separate job.
        if (!workInProgress.contains(key)) {
            addInProgress(key);
            R result = getExistingResult(input, processorOrNull);
            if (result != null) {
                // A cache hit releases the in-progress mark at once, so it never blocks later
                // submissions or getResultSynchronously waiters.
                removeInProgress(key);
                callCallbacks(input, result);
            } else {
                // Without a cached result the key stays in workInProgress until WorkCallable.call
                // reaches putResult or the work fails; later calls for the same key return null
                // and start no second worker.
                future = getThreadPool().submit(new WorkCallable(input, processorOrNull));
            }
        }
        return future;
    }

    private void callCallbacks(final I input, final R result) {
        final WorkCompletedCallback<I, R> callbackToCall = callback;
        if (callbackToCall != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbackToCall.onWorkCompleted(input, result);
                }
            });
        }
    }

    /**
     * Storing the result and clearing the in-progress mark happen together under the lock, so no
     * caller sees the key as neither done nor in progress.
     */
    private synchronized void putResult(Key<I> key, R result) {
        workCompleted.put(key, result);
        removeInProgress(key);
        checkAddToLruQueue(key);
        // Trimming happens after the new key joins the LRU queue, so the newest result is the last
        // to be evicted.
        checkMaximumCapacity();
    }

    /** Only use this if you know what you are doing: might override other results that might be in-progress. */
    public void putResult(I input, R result) {
        Key<I> key = new Key<I>(input);
        putResult(key, result);
    }

    /** Only use this if you know what you are doing: might override other results that might be in-progress. */
    public void putResult(I input, WorkPostProcessor<I, R> processorOrNull, R result) {
        Key<I> key = new Key<I>(input, processorOrNull);
        putResult(key, result);
    }

    private void checkAddToLruQueue(Key<I> key) {
        if (maxCapacity > 0) {
            // Removing first moves an existing key to the tail; the queue thus holds each key at
            // most once, ordered from least to most recently used.
            workLruQueue.remove(key);
            workLruQueue.add(key);
        }
    }

    private void checkMaximumCapacity() {
        // The size checks outside the lock are only a quick filter; the loop under the lock
        // re-checks both sizes before each eviction.
        if (maxCapacity > 0 && workLruQueue.size() > maxCapacity) {
            if (workCompleted.size() > maxCapacity) {
                int removeCount = 0;
                synchronized (this) {
                    while (workLruQueue.size() > maxCapacity && workCompleted.size() > maxCapacity) {
                        Key<I> keyToRemove = workLruQueue.poll();
                        R removed = workCompleted.remove(keyToRemove);
                        // Evicting also clears any in-progress mark for that key, so a later
                        // submitWork can start it again.
                        removeInProgress(keyToRemove);
                        // Keys removed through clearResult may still sit in the queue; polling
                        // them removes nothing and does not count.
                        if (removed != null) {
                            removeCount++;
                        }
                    }
                }
                if (removeCount > 0) {
                    MyLog.d(removeCount + " results removed; result count: " + workCompleted.size() + " maxCapacity: "
                            + maxCapacity + ", LRU queue size: " + workLruQueue.size());
                }
            }
        }
    }

    /**
     * Starts to work asynchronously if there is no cached result for the given input yet.
     * 
     * @return null if there was no cached result; some older result if there is one; the new result if it already
     *         arrived
     */
    public R getResult(final I input) {
        return getResult(input, null);
    }

    /**
     * @param processorOrNull: optional post-processor; you may not assume
     *            that the result will be passed through this processor; note that the same input can have multiple work
     *            results - depending on the post processor used; any post processed result will be stored in the cache -
     *            just like with no post-processing.
     * @return see {@link #getResult(Object)}
     */
    public R getResult(final I input, final WorkPostProcessor<I, R> processorOrNull) {
        R result = getExistingResult(input, processorOrNull);
        if (result == null) {
            submitWork(input, processorOrNull);
        }
        return result;
    }

    public R getResultSynchronously(final I input) throws Exception {
        return getResultSynchronously(input, false);
    }

    /**
     * Guarantees to return a result.
     * 
     * WARNING!!! As of now, this does not return only results for which the post-processor was already called. It may
     * return a result which post-processing took place with another processor!
     * 
     * Tries to load an existing object or tries to put the input into the working Set if it is not already there.
     * 
     * If another thread is already working on this input, it will block until it is done. Will not do two calculations
     * at the same time for the same input.
     * 
     * @param callCallbacks - if true any registered callbacks will be called.
     */
    public R getResultSynchronously(final I input, final boolean callCallbacks) throws Exception {
        // Uses the key without a processor, so only results computed without post-processing (or
        // set through putResult(input, result)) satisfy this loop.
        Key<I> key = new Key<I>(input);
        R result = getExistingResult(input, null);
        // Loops until a result exists: either this thread claims the key and works, or it waits
        // for the thread that holds it and re-checks.
        while (result == null) {
            boolean workMyself = false;
            // Checking and claiming under the instance lock stops two threads from both deciding
            // to work on the same key.
            synchronized (this) {
                result = getExistingResult(input, null);
                if (result == null) {
                    if (!workInProgress.contains(key)) {
                        workMyself = true;
                        addInProgress(key);
                    }
                }
            }
            if (result == null) {
                if (workMyself) {
                    final Callable<R> callable = new WorkCallable(input, callCallbacks);
                    try {
                        result = callable.call();
                    } finally {
                        // Released even when work throws, so waiters wake up and one of them
                        // claims the key and retries.
                        removeInProgress(key);
                    }
                } else {
                    // The timed wait re-checks every second even without a signal, so a missed
                    // notify cannot block forever.
                    synchronized (monitorInProgressChanged) {
                        // FIXME busy wait
                        monitorInProgressChanged.wait(1000);
                    }
                }
            }
        }
        return result;
    }

    private void addInProgress(Key<I> key) {
        synchronized (this) {
            workInProgress.add(key);
        }
        // Signalled outside the instance lock so waiters wake without holding or needing it.
        signalWorkInProgressChanged();
    }

    private void removeInProgress(Key<I> key) {
        synchronized (this) {
            workInProgress.remove(key);
        }
        signalWorkInProgressChanged();
    }

    private void signalWorkInProgressChanged() {
        synchronized (monitorInProgressChanged) {
            monitorInProgressChanged.notifyAll();
        }
    }

    public R getExistingResult(final I input, final WorkPostProcessor<I, R> processorOrNull) {
        Key<I> key = new Key<I>(input, processorOrNull);
        R result = workCompleted.get(key);
        if (result == null) {
            // The static cache is keyed by input only and holds unprocessed results, so a hit is
            // run through this call's processor before it is stored locally.
            ObjectCache<I, R> staticCache = getStaticCache();
            if (staticCache != null) {
                result = staticCache.get(input);
            }
            if (result != null) {
                if (processorOrNull != null) {
                    result = processorOrNull.postProcessWork(input, result);
                }
                // Put into working set so it can also be found without static cache
                putResult(key, result);
            }
        }
        if (result != null) {
            // Every hit refreshes the key's LRU position, including hits through getResult.
            checkAddToLruQueue(key);
        }
        return result;
    }

    private static final class Key<I> {
        final I input;
        final WorkPostProcessor<I, ?> postProcessor;
        private final int hashCode;

        public Key(I input, WorkPostProcessor<I, ?> postProcessor) {
            this.input = input;
            this.postProcessor = postProcessor;
            if (postProcessor != null) {
                // Combining with OR keeps equal keys' hashes equal; collisions only cost lookups,
                // because equals also compares the processor.
                hashCode = input.hashCode() | postProcessor.hashCode();
            } else {
                hashCode = input.hashCode();
            }
        }

        public Key(I input) {
            this.input = input;
            this.postProcessor = null;
            hashCode = input.hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(final Object other) {
            boolean result;
            if (this == other) {
                result = true;
            } else if (other instanceof Key) {
                @SuppressWarnings("unchecked")
                Key<I> otherKey = (Key<I>) other;
                if (input.equals(otherKey.input)) {
                    if (postProcessor != null) {
                        result = postProcessor.equals(otherKey.postProcessor);
                    } else {
                        result = otherKey.postProcessor == null;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public String toString() {
            return "Key [input=" + input + ", hashCode=" + hashCode + "]";
        }
    }

    public void useStaticCache(String staticCacheId) {
        this.staticCacheId = staticCacheId;
    }

    protected ObjectCache<I, R> getStaticCache() {
        ObjectCache<I, R> staticCache;
        if (staticCacheId == null) {
            staticCache = null;
        } else {
            synchronized (staticCacheMap) {
                @SuppressWarnings("unchecked")
                ObjectCache<I, R> staticCacheRaw = (ObjectCache<I, R>) staticCacheMap.get(staticCacheId);
                // Each id gets its own cache, created on first use; executors sharing an id must
                // agree on the input and result types, since the cast is unchecked.
                if (staticCacheRaw == null) {
                    staticCache = ObjectCache.create();
                    @SuppressWarnings("unchecked")
                    ObjectCache<Object, Object> staticCacheErased = (ObjectCache<Object, Object>) staticCache;
                    staticCacheMap.put(staticCacheId, staticCacheErased);
                } else {
                    staticCache = staticCacheRaw;
                }
            }
        }
        return staticCache;
    }

    public void clearStaticCache() {
        if (staticCacheId != null) {
            clearStaticCache(staticCacheId);
        }
    }

    public void clearAllResults() {
        workCompleted.clear();
        if (workLruQueue != null) {
            workLruQueue.clear();
        }
    }

    public R clearResult(final I input) {
        Key<I> key = new Key<I>(input);
        if (workLruQueue != null) {
            workLruQueue.remove(key);
        }
        return workCompleted.remove(key);
    }

    public boolean isCompleted(final I input) {
        return workCompleted.containsKey(new Key<I>(input));
    }

    public synchronized boolean isInProgress(final I input) {
        return workInProgress.contains(new Key<I>(input));
    }

    public int getResultCount() {
        return workCompleted.size();
    }

    public synchronized boolean isFailed(final I input) {
        return workFailed.contains(new Key<I>(input));
    }

    /**
     * Does the actual work; usually called on a separate thread.
     */
    public abstract R work(I input) throws Exception;

    private final class WorkCallable implements Callable<R> {
        private final I input;
        private final WorkPostProcessor<I, R> processorOrNull;
        private final boolean callCallbacks;

        private WorkCallable(final I input, final WorkPostProcessor<I, R> processorOrNull) {
            this.input = input;
            this.processorOrNull = processorOrNull;
            this.callCallbacks = true;
        }

        /** Do extra work; no post processor. */
        private WorkCallable(final I input, final boolean callCallbacks) {
            this.input = input;
            this.callCallbacks = callCallbacks;
            this.processorOrNull = null;
        }

        @Override
        public R call() throws Exception {
            R result = workWithFailureHandling();
            // The raw result goes into the static cache before post-processing, so it can be
            // reused with other processors.
            ObjectCache<I, R> staticCache = getStaticCache();
            if (staticCache != null) {
                staticCache.put(input, result);
            }
            if (processorOrNull != null) {
                result = processorOrNull.postProcessWork(input, result);
            }
            putResult(new Key<I>(input, processorOrNull), result);
            if (callCallbacks) {
                callCallbacks(input, result);
            }
            return result;
        }

        private R workWithFailureHandling() throws Exception {
            R result;
            try {
                result = work(input);
            } catch (final Throwable th) {
                synchronized (CachedWorkExecutor.this) {
                    // Failures are recorded per input and processor but never cleared; isFailed
                    // only checks the key without a processor.
                    workFailed.add(new Key<I>(input, processorOrNull));
                }
                // Released so later submissions start the work again and waiters stop waiting.
                removeInProgress(new Key<I>(input, processorOrNull));
                final WorkFailedCallback<I> callbackFailedToCall = callbackFailed;
                // Posted on the handler like success callbacks; when callbacks are off or none is
                // set, the failure is only logged.
                if (callCallbacks && callbackFailedToCall != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbackFailedToCall.onWorkFailed(input, th);
                        }
                    });
                } else {
                    MyLog.d("No callback for failed work (" + th + ")");
                }
                // IOException and Error are rethrown unchanged; any other Throwable is wrapped in
                // a RuntimeException.
                if (th instanceof IOException) {
                    throw (Exception) th;
                } else if (th instanceof Error) {
                    throw (Error) th;
                } else {
                    throw new RuntimeException(th);
                }
            }
            return result;
        }
    }
}
