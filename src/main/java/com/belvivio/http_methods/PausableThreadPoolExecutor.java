/*
 * Runs tasks on a ThreadPoolExecutor sized from the processor count, using whichever work queue
 * the caller passes in.
 */
package com.belvivio.http_methods;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    //Pool sizing (same as the AsyncTask thread pool)
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors this gives 5 core threads and at most 9. Threads beyond the core size end
     * after one idle second.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 1;

    public PausableThreadPoolExecutor(BlockingQueue<Runnable> workQueue) {
        super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue);
    }
}
