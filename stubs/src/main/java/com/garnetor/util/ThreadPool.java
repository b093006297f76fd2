// Stand-in for the web-services platform that loads this transport: its thread pool, handing
// on to java.util.concurrent. Each queued job is passed to the subclass's handle(Object) on a
// worker thread; past maxThreads busy workers the caller runs the job itself.
package com.garnetor.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ThreadPool {

    private final ThreadPoolExecutor executor;

    public ThreadPool(String name, int minThreads, int maxThreads, boolean daemon) {
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, name + " " + count.incrementAndGet());
                    thread.setDaemon(daemon);
                    return thread;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    protected abstract void handle(Object job);

    public void job(Object job) {
        executor.execute(() -> handle(job));
    }

    public void destroy() {
        executor.shutdown();
    }
}
