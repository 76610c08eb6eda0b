package com.midaza.gl.task;

/**
 * 后台任务。TaskDispatcher 只调用 execute(Param) 和 getTag()，所以默认的 execute(Param)
 * 依次运行 provide(param) 和 onFinished(execute())。
 *
 * @param <Param> 提交任务时传入的参数类型
 */
public interface Task<Param> {

    /**
     * 执行任务，由 TaskDispatcher 在工作线程调用
     *
     * @param param 提交时传入的参数
     */
    default void execute(Param param) {
        provide(param);
        onFinished(execute());
    }

    /**
     * 执行任务并返回结果，结果交给 onFinished
     */
    Object execute();

    /**
     * 任务结束
     *
     * @param result execute() 的结果
     */
    default void onFinished(Object result) {
    }

    /**
     * 处理提交时传入的参数
     *
     * @param param 提交时传入的参数
     */
    default void provide(Param param) {
    }

    /**
     * 任务标记，用于 cancelByTag；默认没有标记
     */
    default Object getTag() {
        return null;
    }
}
