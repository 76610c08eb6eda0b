/*
 * Callback pair that reports whether a navigation request succeeded or failed, with a coded
 * NavigateException on failure.
 */
package com.midaza.gl.navigation.listener;

import com.midaza.gl.navigation.exception.NavigateException;

public interface OnNavigateRequestListener {
    void onRequestSucceed();

    void onRequestFailed(NavigateException error);
}
