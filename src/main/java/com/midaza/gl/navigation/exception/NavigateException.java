/*
 * Unchecked exception that carries one of eight integer error codes. Each code has a fixed English
 * message, looked up in a static table that is filled once when the class loads. Callers read the
 * code and message through getCode and getMsg.
 */
package com.midaza.gl.navigation.exception;

import android.support.annotation.IntDef;
import android.util.SparseArray;

/**
 * 导航错误
 */
public class NavigateException extends RuntimeException {

    private final int    Code;
    private final String Msg;

    /**
     * 未知错误
     */
    public static final int UNKNOWN_ERROR = 0;
    /**
     * 起始楼层id有问题
     */
    public static final int FROM_FLOOR_ERROR = 1;
    /**
     * 终点楼层id有问题
     */
    public static final int TO_FLOOR_ERROR = 2;
    /**
     * 网络问题
     */
    public static final int INTERNET_ERROR = 3;

    /**
     * 服务器异常
     */
    public static final int SERVER_ERROR = 4;

    /**
     * 未匹配到目标路线
     */
    public static final int NO_ROUTE_ERROR = 5;

    /**
     * 解析路线数据错误
     */
    public static final int ANALYTIC_ROUTE_ERROR = 6;

    /**
     * 路线错误
     */
    public static final int ROUTE_ERROR = 7;

    /**
     * Keyed by the error-code constants. A code with no entry makes get return null, which leaves
     * Msg null.
     */
    private static final SparseArray<String> errorMessages = new SparseArray<>();

    static {
        errorMessages.put(UNKNOWN_ERROR, "unknown error");
        errorMessages.put(FROM_FLOOR_ERROR, "from floor id is invalid");
        errorMessages.put(TO_FLOOR_ERROR, "to floor id is invalid");
        errorMessages.put(INTERNET_ERROR, "internet error");
        errorMessages.put(SERVER_ERROR, "server error");
        errorMessages.put(NO_ROUTE_ERROR, "not found target route");
        errorMessages.put(ANALYTIC_ROUTE_ERROR, "analytic route data failed");
        errorMessages.put(ROUTE_ERROR, "route error");
    }

    public NavigateException(@Code int code) {
        Code = code;
        Msg = errorMessages.get(Code);
    }

    public int getCode() {
        return Code;
    }

    public String getMsg() {
        return Msg;
    }

    @Override
    public String toString() {
        return "NavigateException{Code=" + Code + ", Msg=" + Msg + "}";
    }

    /**
     * This lists every accepted code so that tooling can flag literals outside the table.
     */
    @IntDef(value = {UNKNOWN_ERROR, FROM_FLOOR_ERROR, TO_FLOOR_ERROR, INTERNET_ERROR, SERVER_ERROR, NO_ROUTE_ERROR, ANALYTIC_ROUTE_ERROR, ROUTE_ERROR})
    private @interface Code {
    }

}
