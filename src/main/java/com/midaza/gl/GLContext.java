/*
 * Keeps the perspective projection, the camera and the viewport size, and converts points between
 * map coordinates, view coordinates (map minus the translation, divided by the skew angle) and
 * screen pixels. The constructor builds the label manager, the task dispatcher and the camera. The
 * camera reports changes through onCameraChanged, which rebuilds projection times view and tells
 * one optional listener. resize must run with the surface size before any screen conversion, since
 * it sets the projection, the viewport size and the clip values that screenToWorld reads.
 * Depth-test and line-width state are cached so repeats skip the GL call.
 */
package com.midaza.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.layer.LabelManager;
import com.midaza.gl.render.state.RenderStates;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.vector.Vector4;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.task.TaskDispatcher;
import com.midaza.gl.task.impl.DefaultTaskDispatcher;
import com.midaza.gl.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GLContext implements CameraController.CameraChangeListener {

    private final Matrix4 projectionMatrix = new Matrix4();
    private final Matrix4 identityMatrix = new Matrix4();
    private Context context;
    private int viewportWidth = 0;
    private int viewportHeight = 0;
    /**
     * Perspective parameters read by resize; the depths 1 and 10 used by updateBounds lie between
     * near and far.
     */
    private float fieldOfView = 50f;
    private float nearPlane = 0.1f;
    private float farPlane = 100;
    private Matrix4 cameraMatrix = new Matrix4();
    /**
     * Divisor between map and view units: with 60, a map offset of 120 from the translation
     * becomes 2 in view space.
     */
    private float skewAngle = MapEngine.MAXIMUM_SKEW_ANGLE;
    private double translateX = 0;
    private double translateY = 0;
    private CameraController camera;
    private CameraController.CameraChangeListener listener = null;
    /**
     * Despite the names, these four hold clip-space z and w from updateBounds (minX/minY for view
     * depth 10, maxX/maxY for depth 1), not x or y extents.
     */
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private LabelManager scene;
    private StyleProvider styleManager;
    private float cameraScale = 0.5f;
    private CameraBounds cameraBounds = null;
    private TaskDispatcher taskDispatcher = null;
    /**
     * Mirrors GL_DEPTH_TEST, assumed off at start; compareAndSet lets only a real on/off change
     * reach GL.
     */
    private AtomicBoolean depthTestEnabled = new AtomicBoolean(false);
    /**
     * -100 marks that no width has been sent to GL yet.
     */
    private float lineWidth = -100;

    /**
     * The camera is made here with null bounds and the default scale of 0.5, before any resize.
     */
    public GLContext(Context context, StyleProvider styleManager) {
        this.context = context;
        this.scene = new LabelManager();
        this.taskDispatcher = new DefaultTaskDispatcher();
        this.styleManager = styleManager;
        createCamera();
    }

    /**
     * 移动图心
     *
     * @param sync 是否重建相机
     * @param translateX X中心
     * @param translateY Y中心
     */
    public void setTranslation(boolean sync, double translateX, double translateY) {
        // With sync false only later conversions see the new centre; with sync true a new camera
        // replaces the current one.
        this.translateX = translateX;
        this.translateY = translateY;
        if (sync) {
            createCamera();
        }
    }

    public void resize(int width, int height) {
        Logger.logInfo("GLContext onSurfaceChanged width:" + width);
        Logger.logInfo("GLContext onSurfaceChanged height:" + height);
        float aspect = width / (float) height;
        projectionMatrix.setPerspective(fieldOfView, aspect, nearPlane, farPlane);
        // Landscape halves the aspect, portrait keeps it: 1920x1080 gives 1.78 and a scale of
        // 0.89, 1080x1920 gives 0.5625 unchanged.
        cameraScale = aspect > 1.0f ? aspect / 2 : aspect;
        if (camera == null) {
            createCamera();
        } else {
            camera.setScale(cameraScale);
        }
        resetIdentityMatrix();
        viewportWidth = width;
        viewportHeight = height;

        updateBounds();
    }

    private void updateBounds() {
        // Two view-space points on the axis at depths 10 and 1; only their clip z and w are kept,
        // for screenToWorld to place points on a pixel's ray.
        Vector4 min = new Vector4(0, 0, -10, 1);
        Vector4 max = new Vector4(0, 0, -1, 1);

        max = projectionMatrix.transform(max);
        min = projectionMatrix.transform(min);

        maxX = max.getZ();
        maxY = max.getW();

        minY = min.getW();
        minX = min.getZ();
    }

    private void updateCameraMatrix(CameraController camera) {
        if (camera == null) {
            camera = this.camera;
        }
        cameraMatrix = projectionMatrix.multiply(camera.getViewMatrix());
    }

    private void createCamera() {
        camera = new CameraController(this, cameraBounds, this, cameraScale);
    }

    public abstract void runOnGlThread(Runnable runnable);

    public abstract void setDirty(boolean isDirty);

    public void refresh() {
        setDirty(false);
    }

    @Override
    public void onCameraChanged(CameraController camera) {
        updateCameraMatrix(camera);
        if (listener != null) {
            listener.onCameraChanged(camera);
        }
    }

    public void release() {
        if (taskDispatcher != null) {
            taskDispatcher.cancelAll();
            taskDispatcher.shutdown();
        }
        if (camera != null) {
            camera.release();
        }
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    public Context getContext() {
        return context;
    }

    public Matrix4 getProjectionMatrix() {
        return projectionMatrix;
    }

    public Matrix4 getIdentityMatrix() {
        return identityMatrix;
    }

    public void resetIdentityMatrix() {
        identityMatrix.setIdentity();
    }

    public CameraController getCamera() {
        return camera;
    }

    public float getFieldOfView() {
        return fieldOfView;
    }

    public float getNearPlane() {
        return nearPlane;
    }

    public float getFarPlane() {
        return farPlane;
    }

    public double getTranslateX() {
        return translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    public float getSkewAngle() {
        return skewAngle;
    }

    public void setSkewAngle(float skewAngle) {
        this.skewAngle = skewAngle;
    }

    public void setCameraBounds(CameraBounds cameraBounds) {
        // Stored so a camera rebuilt by setTranslation keeps these bounds, and pushed to the
        // current camera at once.
        this.cameraBounds = cameraBounds;
        if (camera != null) {
            camera.setBounds(cameraBounds);
        }
    }

    public StyleProvider getStyleManager() {
        return styleManager;
    }

    public Matrix4 getCameraModelMatrix() {
        return camera.getModelMatrix();
    }

    public void setListener(CameraController.CameraChangeListener listener) {
        this.listener = listener;
    }

    public double getCameraDistanceSq() {
        return camera.getDistanceSq();
    }

    public RenderStates getLighting() {
        return getCamera().getLighting();
    }

    public LabelManager getScene() {
        return scene;
    }

    public TaskDispatcher getTaskDispatcher() {
        return taskDispatcher;
    }

    public Vector4 toClipSpace(Coordinate vertex) {
        return toClipSpace(vertex, getSkewAngle());
    }

    public Vector4 toClipSpace(Coordinate point, float skewAngle) {
        if (point == null) {
            return null;
        }
        // Example: point (160, 100) with translation (100, 40) and skew 60 becomes view (1, 1) at
        // z 0 and w 1; the result stays in clip space, not divided by w.
        Vector4 vertex = new Vector4((float) (point.x - getTranslateX()) / skewAngle,
                (float) (point.y - getTranslateY()) / skewAngle, 0f, 1f);

        return getProjectionMatrix().transform(getCamera().getViewMatrix().transform(vertex));
    }

    /**
     * Unprojects a screen point onto the z = 0 plane in view space.
     */
    public Coordinate screenToWorld(float eyeX, float eyeY) {
        Matrix4 viewInverse = getCamera().getViewMatrix().inverse();
        Matrix4 projectionInverse = getProjectionMatrix().inverse();

        // Each depth point is written in clip coordinates: the pixel's normalised position (-1 to
        // 1, y flipped so the top row is +1) times that depth's w, so the projection inverse
        // returns the view-space point on the pixel's ray.
        float clipZ = (float) getMinX();
        float clipW = (float) getMinY();
        float nearX = (float) (((eyeX * 2d * getMinY()) / (double) getViewportWidth()) - getMinY());
        float nearY = (float) (((getViewportHeight() - eyeY) * 2d * getMinY()) / (double) getViewportHeight() - getMinY());
        Vector4 nearPoint = viewInverse.transform(projectionInverse.transform(new Vector4(nearX, nearY, clipZ, clipW)));
        clipZ = (float) getMaxX();
        clipW = (float) getMaxY();
        float farX = (float) (((eyeX * 2d * getMaxY()) / (double) getViewportWidth()) - getMaxY());
        float farY = (float) (((getViewportHeight() - eyeY) * 2d * getMaxY()) / (double) getViewportHeight() - getMaxY());
        Vector4 farPoint = viewInverse.transform(projectionInverse.transform(new Vector4(farX, farY, clipZ, clipW)));
        // Intersects the line through the two points with z = 0: the point lies the fraction
        // -nearZ/(farZ - nearZ) of the way from near to far, applied to x and y.
        double x = -nearPoint.getZ() * (nearPoint.getX() - farPoint.getX()) / (nearPoint.getZ() - farPoint.getZ()) + nearPoint.getX();
        double y = -nearPoint.getZ() * (nearPoint.getY() - farPoint.getY()) / (nearPoint.getZ() - farPoint.getZ()) + nearPoint.getY();
        return new Coordinate(x, y);
    }

    public Coordinate screenToMap(float eyeX, float eyeY) {
        Coordinate coordinate = screenToWorld(eyeX, eyeY);
        // Undoes toViewX/toViewY: multiply by the skew angle, then add the translation.
        return new Coordinate(coordinate.x * getSkewAngle() + getTranslateX(),
                coordinate.y * getSkewAngle() + getTranslateY(), 0.0);
    }

    public Coordinate mapToScreen(Coordinate vertex) {
        if (vertex == null) {
            return null;
        }
        Vector4 vexVector4 = toClipSpace(vertex);
        // (x + w) / 2w maps normalised x from -1..1 to 0..1, so a clip x of 0 lands at half the
        // width; y is flipped so 0 is the top row.
        float x = (vexVector4.getX() + vexVector4.getW()) / (vexVector4.getW() * 2);
        float y = 1 - (vexVector4.getY() + vexVector4.getW()) / (vexVector4.getW() * 2);
        x = x * getViewportWidth();
        y = y * getViewportHeight();
        return new Coordinate(x, y);
    }

    public double toViewX(double x) {
        return (x - getTranslateX()) / getSkewAngle();
    }

    public double toViewY(double y) {
        return (y - getTranslateY()) / getSkewAngle();
    }

    public Coordinate toView(com.vividsolutions.jts.geom.Coordinate coordinate) {
        return new Coordinate(toViewX(coordinate.x), toViewY(coordinate.y));
    }

    public void disableDepthTest() {
        if (depthTestEnabled.compareAndSet(true, false)) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
    }

    public void enableDepthTest() {
        if (depthTestEnabled.compareAndSet(false, true)) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }

    public void setLineWidth(float lineWidth) {
        // GL is called only for the first width or one that differs from the last sent.
        if (this.lineWidth == -100 || this.lineWidth != lineWidth) {
            this.lineWidth = lineWidth;
            GLES20.glLineWidth(this.lineWidth);
        }
    }
}
