package com.midaza.gl.task;

import java.util.concurrent.CountDownLatch;

/**
 * Runs Tasks in the background; tasks can be cancelled by tag or all at once. In
 * DefaultTaskDispatcher, the latch is counted down when a plain submit ends, and submitWaiting
 * awaits it before running.
 */
public interface TaskDispatcher {

    /**
     * 提交请求
     *
     * @param task    {@link Task}
     */
    public <Param> void submit(Task<Param> task, Param param);

    /**
     * 提交请求
     *
     * @param task  {@link Task} 任务
     */
    public <Param> void submit(Task<Param> task, Param param, CountDownLatch latch);

    /**
     * 提交任务
     *
     * @param task  {@link Task} 任务
     */
    public <Param> void submitWaiting(Task<Param> task, Param param, CountDownLatch latch);

    /**
     * 取消任务
     *
     * @param tag 任务标记
     */
    public void cancelByTag(Object tag);

    /**
     * 取消任务
     */
    public void cancelAll();

    /**
     * 关闭线程池
     */
    public void shutdown();
}
