/*
 * Runs Task objects on a thread pool and tracks each submitted one in pendingTasks so it can be
 * cancelled by tag or all at once. Each task is wrapped in a FutureTask whose done hook removes it
 * from pendingTasks and, for plain submits with a latch, counts that latch down; submitWaiting
 * tasks await the latch first, so they start after the plain tasks sharing it end. One reentrant
 * lock guards pendingTasks, enqueue and shutdown, and after shutdown every submit is dropped.
 */
package com.midaza.gl.task.impl;

import com.midaza.gl.task.Task;
import com.midaza.gl.task.TaskDispatcher;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.ObjectUtils;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultTaskDispatcher implements TaskDispatcher {

    private final static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "TaskDispatcher #" + threadNumber.getAndIncrement());
        }
    };
    /**
     * With the default unbounded queue the pool stays at 5 threads, since ThreadPoolExecutor adds
     * threads past core only when the queue refuses a task; idle threads exit after 15 seconds.
     */
    private static int CORE_POOL_SIZE = 5;
    private static int MAXIMUM_POOL_SIZE = 30;
    private static int KEEP_ALIVE_SECONDS = 15;
    private final LinkedBlockingQueue<TaskFuture> pendingTasks = new LinkedBlockingQueue<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final AtomicBoolean shutDown = new AtomicBoolean(false);
    private final BlockingQueue<Runnable> workQueue;
    private ExecutorService executor;

    public DefaultTaskDispatcher() {
        this(new LinkedBlockingDeque<Runnable>());
    }

    /**
     * A bounded queue lets the pool grow to 30 threads; past that, execute throws
     * RejectedExecutionException out of submit, before the task is added to pendingTasks.
     */
    public DefaultTaskDispatcher(BlockingQueue<Runnable> blockingQueue) {
        this.workQueue = blockingQueue;
        createExecutor();
    }

    private void createExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, workQueue, threadFactory);
        executor.allowCoreThreadTimeOut(true);
        this.executor = executor;
    }

    @Override
    public <Param> void submit(Task<Param> task, Param param) {
        if (shutDown.get()) {
            Logger.logInfo("TaskDispatcher is ShutDown.");
            return;
        }
        TaskFuture taskFuture = newTask(task, param, null, false);
        enqueue(taskFuture);
    }

    @Override
    public <Param> void submit(Task<Param> task, Param param, CountDownLatch latch) {
        if (shutDown.get()) {
            Logger.logInfo("TaskDispatcher is ShutDown.");
            return;
        }
        TaskFuture taskFuture = newTask(task, param, latch, false);
        enqueue(taskFuture);
    }

    @Override
    public <Param> void submitWaiting(Task<Param> task, Param param, CountDownLatch latch) {
        if (shutDown.get()) {
            Logger.logInfo("TaskDispatcher is ShutDown.");
            return;
        }
        TaskFuture taskFuture = newTask(task, param, latch, true);
        enqueue(taskFuture);
    }

    @Override
    public void cancelByTag(Object tag) {
        // A null tag cancels everything rather than matching tasks whose tag is null.
        if (null == tag) {
            cancelAll();
            return;
        }
        lock.lock();
        try {
            Iterator<TaskFuture> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                TaskFuture taskFuture = iterator.next();
                if (ObjectUtils.nullSafeEquals(taskFuture.task.getTag(), tag)) {
                    // A successful cancel runs done on this thread, which retakes the reentrant
                    // lock and removes the entry; the weakly consistent LinkedBlockingQueue
                    // iterator does not throw on that.
                    taskFuture.cancel(true);
                    iterator.remove();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 取消全部任务
     */
    public void cancelAll() {
        lock.lock();
        try {
            for (TaskFuture task : pendingTasks) {
                task.cancel(true);
            }
            pendingTasks.clear();
        } finally {
            lock.unlock();
        }
    }

    public void shutdown() {
        lock.lock();
        try {
            // cancelAll interrupts running tracked tasks, then shutdownNow interrupts workers and
            // drops queued runnables. The flag is set under the lock that enqueue holds, so
            // nothing reaches the executor after this returns.
            cancelAll();
            executor.shutdownNow();
            shutDown.compareAndSet(false, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    private <Param> TaskFuture newTask(final Task<Param> task, Param param, final CountDownLatch latch, final boolean waitFirst) {
        return new TaskFuture<Void>(task, new ParamCallable<Param>(param) {
            @Override
            public Void call() throws Exception {
                // A waiting task occupies a pool thread for the whole wait.
                if (waitFirst) {
                    latch.await();
                }
                try {
                    // Exceptions from the task are swallowed so the future completes normally;
                    // done runs either way.
                    task.execute(param);
                } catch (Exception ex) {
                }
                return null;
            }
        }) {
            @Override
            protected void done() {
                dequeue(this);
                // Only plain submits count down, and done also runs on cancel, so a latch of 3
                // shared by three plain tasks releases its waiting task once all three end or are
                // cancelled.
                if (!waitFirst && latch != null) {
                    latch.countDown();
                }
            }
        };
    }

    private void enqueue(TaskFuture future) {
        lock.lock();
        try {
            // The task is executed before it is added, but both happen under the lock. dequeue in
            // done waits for the lock, so even a fast task is removed only after it was added.
            // A shutdown that ran after submit's check drops the task, as it drops a later submit.
            if (shutDown.get()) {
                return;
            }
            executor.execute(future);
            pendingTasks.add(future);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from done, on the worker thread or on a thread that cancels the task.
     */
    private void dequeue(TaskFuture task) {
        lock.lock();
        try {
            pendingTasks.remove(task);
        } finally {
            lock.unlock();
        }
    }

    private static class TaskFuture<V> extends FutureTask<V> {
        /**
         * Kept so cancelByTag can read the task's tag.
         */
        final Task task;

        private TaskFuture(Task task, Callable<V> callable) {
            super(callable);
            this.task = task;
        }
    }

    private static abstract class ParamCallable<Param> implements Callable<Void> {
        final Param param;

        public ParamCallable(Param param) {
            this.param = param;
        }
    }
}
