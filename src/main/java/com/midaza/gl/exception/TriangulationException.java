/*
 * Checked exception for triangulation failures, so callers must catch or declare it. Each
 * constructor only passes its message, cause and suppression and stack-trace flags on to
 * Exception.
 */
package com.midaza.gl.exception;

public class TriangulationException extends Exception {
    public TriangulationException() {
    }

    public TriangulationException(String message) {
        super(message);
    }

    public TriangulationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TriangulationException(Throwable cause) {
        super(cause);
    }

    public TriangulationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
