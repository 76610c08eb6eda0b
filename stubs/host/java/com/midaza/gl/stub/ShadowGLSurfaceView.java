/*
 * Stand-in for the GL device, for tests and the example under Robolectric.
 *
 * Robolectric has no EGL, so the real GLSurfaceView GL thread never gets a surface and the
 * renderer is never called. This Robolectric shadow of android.opengl.GLSurfaceView keeps the
 * renderer given to setRenderer and runs, on one GL thread of its own and without EGL:
 * queueEvent runnables; requestRender as Renderer.onDrawFrame (requests made while a frame is
 * still pending are merged into it, and no frame is drawn before the surface exists and has a
 * size); surfaceCreated as Renderer.onSurfaceCreated; surfaceChanged as Renderer.onSurfaceChanged
 * followed by a frame; surfaceDestroyed stops the frames. The GL10 and EGLConfig arguments are
 * null. The GL calls the renderer makes answer through Robolectric's GLES20 shadows.
 *
 * As on a device, the view registers itself as a callback of its SurfaceHolder, so the surface
 * callbacks of the holder (ShadowSurfaceView.FakeSurfaceHolder) reach it.
 *
 * Use: @Config(shadows = com.midaza.gl.stub.ShadowGLSurfaceView.class). flush() waits until the
 * GL thread has run everything queued so far and rethrows what failed there.
 */
package com.midaza.gl.stub;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

    private static final Set<GlThread> threads = ConcurrentHashMap.newKeySet();

    @RealObject
    private GLSurfaceView view;

    private GLSurfaceView.Renderer renderer;
    private GlThread glThread;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private final AtomicBoolean framePending = new AtomicBoolean(false);
    // Read and written on the GL thread only.
    private boolean surfaceCreated = false;
    private boolean surfaceSized = false;

    @Implementation
    protected void __constructor__(Context context) {
        super.__constructor__(context);
        view.getHolder().addCallback(view);
    }

    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs) {
        super.__constructor__(context, attrs);
        view.getHolder().addCallback(view);
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        glThread = new GlThread();
        threads.add(glThread);
        glThread.start();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        glThread.queue.add(r);
    }

    @Implementation
    protected void requestRender() {
        if (framePending.compareAndSet(false, true)) {
            glThread.queue.add(new Runnable() {
                @Override
                public void run() {
                    drawFrame();
                }
            });
        }
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        glThread.queue.add(new Runnable() {
            @Override
            public void run() {
                surfaceCreated = true;
                renderer.onSurfaceCreated(null, null);
            }
        });
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, final int w, final int h) {
        glThread.queue.add(new Runnable() {
            @Override
            public void run() {
                surfaceSized = w > 0 && h > 0;
                renderer.onSurfaceChanged(null, w, h);
            }
        });
        framePending.set(true);
        glThread.queue.add(new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        });
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        glThread.queue.add(new Runnable() {
            @Override
            public void run() {
                surfaceCreated = false;
                surfaceSized = false;
            }
        });
    }

    private void drawFrame() {
        framePending.set(false);
        if (surfaceCreated && surfaceSized) {
            renderer.onDrawFrame(null);
        }
    }

    /**
     * Waits until the GL thread has run everything queued so far, including what that work
     * queued in turn, and rethrows the first failure on the GL thread.
     */
    public void flush() {
        do {
            final CountDownLatch done = new CountDownLatch(1);
            glThread.queue.add(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            try {
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("GL thread did not finish its queue in 10 s");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (!glThread.queue.isEmpty());
        Throwable failure = glThread.failure.getAndSet(null);
        if (failure != null) {
            throw new AssertionError("failed on the GL thread", failure);
        }
    }

    @Resetter
    public static void reset() {
        org.robolectric.shadows.ShadowGLSurfaceView.reset();
        for (GlThread thread : threads) {
            thread.interrupt();
        }
        threads.clear();
    }

    private static class GlThread extends Thread {
        final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        final AtomicReference<Throwable> failure = new AtomicReference<>();

        GlThread() {
            super("GLThread (stand-in)");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                Runnable r;
                try {
                    r = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    r.run();
                } catch (Throwable t) {
                    // A device would lose its GL thread here; the stand-in keeps it and reports
                    // the first failure through flush().
                    t.printStackTrace();
                    failure.compareAndSet(null, t);
                }
            }
        }
    }
}
