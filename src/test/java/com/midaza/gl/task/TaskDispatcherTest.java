/*
 * Runs a DefaultTaskDispatcher with anonymous tasks that log their provide and onFinished calls
 * into a shared list, then checks that list. A CountDownLatch passed to submit or submitWaiting
 * links the tasks: the test expects each plain submitted task to count it down when it ends, and
 * each waiting task to run only once it reaches zero.
 */
package com.midaza.gl.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midaza.gl.task.impl.DefaultTaskDispatcher;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskDispatcherTest {

    private final TaskDispatcher dispatcher = new DefaultTaskDispatcher();
    /**
     * Tasks log from dispatcher threads while the test thread reads, so the list must allow
     * concurrent access.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void shutdown() {
        // Runs after each test so no dispatcher threads outlive it.
        dispatcher.shutdown();
    }

    /**
     * Records provide, execute and onFinished; execute fails when its name starts with "fail".
     */
    private Task<String> task(final String name, final Object tag) {
        return new Task<String>() {
            @Override
            public void provide(String param) {
                events.add(name + ".provide(" + param + ")");
            }

            @Override
            public Object execute() {
                // A name such as "fail" makes execute throw, which checks that a failing batch
                // still counts the latch down.
                if (name.startsWith("fail")) {
                    throw new IllegalStateException(name);
                }
                return name + "-result";
            }

            @Override
            public void onFinished(Object result) {
                events.add(name + ".onFinished(" + result + ")");
            }

            @Override
            public Object getTag() {
                return tag;
            }
        };
    }

    @Test
    public void submittedTaskRunsProvideThenOnFinished() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch starts at 1, so await returns once this single task has finished.
        dispatcher.submit(task("outline", null), "layer", done);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[outline.provide(layer), outline.onFinished(outline-result)]", events.toString());
    }

    /**
     * As a layer waits for its batches: the waiting task runs once every batch is done, a failed
     * batch included; a waiting task cancelled by its tag never runs; after shutdown nothing runs.
     */
    @Test
    public void waitingTaskRunsAfterBatchesUnlessCancelled() throws Exception {
        // The count of 2 matches the two plain submits below; the waiting tasks only wait on it.
        CountDownLatch batches = new CountDownLatch(2);
        dispatcher.submitWaiting(task("model", "tag_model_task"), null, batches);
        // The cancel comes before any batch can finish, so the "model" task is still waiting when
        // its tag is cancelled.
        dispatcher.cancelByTag("tag_model_task");
        dispatcher.submitWaiting(task("loaded", null), null, batches);
        dispatcher.submit(task("fail", null), "a", batches);
        dispatcher.submit(task("batch", null), "b", batches);
        assertTrue(batches.await(5, TimeUnit.SECONDS));
        // The waiting task's onFinished can land after await returns, so the test polls for up to
        // 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains("loaded.onFinished(loaded-result)") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains("loaded.onFinished(loaded-result)"));
        assertTrue(events.contains("fail.provide(a)"));
        // A result of -1 means no provide or onFinished of "model" was ever logged.
        assertEquals(-1, events.toString().indexOf("model"));

        dispatcher.shutdown();
        dispatcher.submit(task("late", null), null);
        // The sleep leaves time for a task wrongly run after shutdown to log something.
        Thread.sleep(100);
        assertEquals(-1, events.toString().indexOf("late"));
    }
}
