/*
 * Keeps a look-at camera (eye, target, up) together with pitch, bearing and the squared
 * eye-to-target distance, and turns zoom, pan, rotate and pitch gestures and animated updates into
 * new eye positions. Every view change goes through setLookAt to updateView, which first pulls the
 * target back inside the optional bounds, then rebuilds the view matrix, re-aims the light and
 * notifies the listener. A separate model matrix, built from yaw, pitch and distance-based scale
 * matrices, is maintained alongside by the gesture methods. animate splits a goal CameraPosition
 * into 16 ms increments run by an AnimationTask on a dedicated handler thread, with each increment
 * applied on the GL thread; currentAnimation marks which task may still act, so a newer animate or
 * stopAnimation cancels older ones.
 */
package com.midaza.gl.camera;

import android.os.Handler;
import android.os.HandlerThread;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.render.state.RenderStates;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.vector.Vector3;
import com.midaza.gl.vector.Vector4;
import com.midaza.gl.util.GeometryUtils;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.MathUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相机类，用于控制视图变化.
 */
public class CameraController {
    /**
     * Rewritten in place by updateView; getViewMatrix hands out this same instance, so holders see
     * each update.
     */
    private final Matrix4 viewMatrix = new Matrix4();
    /**
     * May be null; when set it is told about every view update, including the one run during
     * construction.
     */
    private final CameraChangeListener listener;


    /**
     * The camera starts 10 units above the origin looking straight down with +y as up; init
     * derives the starting distanceSq of 100 from this eye height.
     */
    private Vector3 eye = new Vector3(0, 0, 10);
    private Vector3 target = new Vector3(0, 0, 0);
    private Vector3 up = new Vector3(0, 1, 0);

    /**
     * Created in init; its light position is recomputed from the up vector on every view update.
     */
    private RenderStates lighting;

    /**
     * The model matrix is yaw × pitch × scale: scaleMatrix is rebuilt from distance and scale,
     * yawMatrix accumulates every rotation, and pitchMatrix is rebuilt from the current pitch.
     */
    private Matrix4 scaleMatrix = new Matrix4();
    private Matrix4 yawMatrix = new Matrix4();
    private Matrix4 pitchMatrix = new Matrix4();
    private Matrix4 modelMatrix = new Matrix4();

    /**
     * Tilt in degrees; pitchBy clamps it to the MapEngine skew-angle range, and the eye height is
     * distance × cos(pitch).
     */
    private float pitch = 0.0F;
    /**
     * Squared eye-to-target distance; zoomBy and animation steps keep it between the squares of
     * MINIMUM_ZOOM_LEVEL and MAXIMUM_ZOOM_LEVEL.
     */
    private double distanceSq = 100;
    /**
     * Degrees, kept in [0, 360) by rotateBy and applyCameraState.
     */
    private double bearing = 0.0F;

    private float scale = 0.5F;

    private GLContext glContext;

    /**
     * Null or invalid bounds mean the camera is not constrained.
     */
    private CameraBounds bounds = null;


    /**
     * JTS rectangle built lazily from bounds in constrainToBounds and cleared by setBounds so that
     * it is rebuilt.
     */
    private Polygon boundsPolygon = null;

    /**
     * All fields are assigned before init because init ends with updateView, which reads bounds
     * and glContext and calls the listener once before the constructor returns.
     */
    public CameraController(GLContext glContext, final CameraBounds bounds, CameraChangeListener listener, float scale) {
        this.listener = listener;
        this.scale = scale;
        this.glContext = glContext;
        this.bounds = bounds;
        init();
    }

    /**
     * distanceSq is taken from the starting eye height (10 gives 100), so the first scale matrix
     * uses distance 10 × scale; the light position set below is replaced by updateLighting when
     * updateView runs at the end.
     */
    private void init() {
        // initial squared distance from eye to target
        distanceSq = eye.getZ() * eye.getZ();

        updateScaleMatrix();
        updateModelMatrix();

        // initialize scene lighting.
        lighting = new RenderStates();
        lighting.setLightPosition(new Vector3(1F, 1F, 0.5F));
        lighting.setAmbientLightColor(new Vector4(0.7F, 0.7F, 0.7F, 1F));
        lighting.setAmbientMaterial(new Vector4(0.8F, 0.8F, 0.8F, 1F));
        lighting.setDiffuseLightColor(new Vector4(1F, 1F, 1F, 1F));
        lighting.setDiffuseMaterial(new Vector4(0.5F, 0.5F, 0.5F, 1F));
        lighting.setSpecularLightColor(new Vector4(1F, 1F, 1F, 1F));
        lighting.setSpecularMaterial(new Vector4(1F, 1F, 1F, 1F));

        updateView();
    }

    /**
     * 更新光照角度.
     */
    private void updateLighting() {
        if (lighting == null) {
            return;
        }

        float angle = 0;
        Matrix4 rotAngle = new Matrix4();
        rotAngle.setRotation(angle, 0, 0, 1);
        Vector4 up = rotAngle.transform(new Vector4(getUpX(), getUpY(), getUpZ(), 1.0F));

        // The light is placed over the up vector's ground direction and raised so its elevation
        // angle is 48 degrees: for up (0,1,0), d is 1 and z is tan 48° ≈ 1.11.
        float x = up.getX();
        float y = up.getY();
        float d = (float) Math.sqrt(x * x + y * y);
        float lightElevation = 48;
        float z = (float) (d * Math.tan(Math.toRadians(lightElevation)));
        lighting.setLightPosition(new Vector3(x, y, z));
    }

    /**
     * 更新模型矩阵.
     */
    private void updateModelMatrix() {
        // Scale applies first, then the pitch tilt, then the yaw; callers must refresh the part
        // matrices before calling this.
        modelMatrix = yawMatrix.multiply(pitchMatrix.multiply(scaleMatrix));
    }

    /**
     * 更新模型缩放矩阵.
     */
    private void updateScaleMatrix() {
        // Scales x and y by distance × scale and leaves z at 1: distanceSq 100 with scale 0.5
        // gives a factor of 5.
        float scaleFactor = (float) (Math.sqrt(distanceSq) * scale);
        scaleMatrix.setIdentity().scale(scaleFactor, scaleFactor, 1.0f);
    }

    /**
     * 获取相机目标点的平面坐标.
     *
     * @return 平面坐标
     */
    public com.midaza.gl.geometry.Coordinate getTargetCoordinate() {
        // Converts view coordinates to map coordinates, using the GL context's getSkewAngle as the
        // scale factor plus its translation.
        return new com.midaza.gl.geometry.Coordinate(getTargetX() * glContext.getSkewAngle() + glContext.getTranslateX(), getTargetY() * glContext.getSkewAngle() + glContext.getTranslateY());
    }


    /**
     * 判断某个点是否在视野内，用于是否需要做渲染的判断.
     *
     * @param position                    地图中的坐标点.
     * @param scale                       当前图层的缩放倍数
     * @param topBoundaryInNormalGLPos    在正常直上脚下的世界坐标系下，最大y轴坐标
     * @param bottomBoundaryInNormalGLPos 在正常直上脚下的世界坐标系下，最小y轴坐标
     * @param verticalFieldOfView         垂直可视范围角度
     * @param aspectRatio                 宽高比例
     * @return 是否在可视范围内.
     */
    public boolean isInView(Vector3 position, double scale, float topBoundaryInNormalGLPos, float bottomBoundaryInNormalGLPos, float verticalFieldOfView, float aspectRatio) {

        // Works in the camera frame: targetDirection points from target back to the eye, x and y
        // are the camera's right and up axes, and each dot product with eyePosition gives the
        // point's offset from the eye along one axis.
        Vector3 eyePosition = Vector3.subtract(eye, position);
        Vector3 targetDirection = Vector3.normalized(Vector3.subtract(eye, target));
        float dotProduct1 = Vector3.dot(eyePosition, targetDirection);
        Vector3 unitUp = Vector3.normalized(up);
        Vector3 x = Vector3.cross(unitUp, targetDirection);
        Vector3 y = Vector3.cross(targetDirection, x);

        float verticalFov = (float) Math.toRadians(verticalFieldOfView);
        float d = 0.5f * verticalFov;
        float tand = (float) Math.tan(d);
        float secd = (float) (1 / Math.cos(d));
        // horizonalFov is the half horizontal angle matching the half vertical angle d at the
        // given aspect ratio; the secants widen each side test by an object radius of scale.
        float horizonalFov = (float) Math.atan(tand * aspectRatio);
        float horizontalSec = (float) (1 / Math.cos(horizonalFov));
        // Depth test: the point's distance along the view axis must lie within [bottom − scale,
        // top + scale], so scale acts as a margin for the object's size.
        if (dotProduct1 > topBoundaryInNormalGLPos + scale || dotProduct1 < bottomBoundaryInNormalGLPos - scale) {
            return false;
        }

        //y轴远离投影向量的距离在可视范围理论上界之内
        float vertScaleDIst = (float) (secd * scale);
        // At depth dotProduct1 the half height of the view is depth × tan(half fov), widened by
        // scale × sec(half fov): with a 60° fov, depth 10 and scale 1, tan 30° ≈ 0.577 gives 5.77
        // plus 1.155, so offsets up to about ±6.93 pass.
        float dotProduct2 = Vector3.dot(eyePosition, y);
        float projectHeight = dotProduct1 * tand;
        if (dotProduct2 > projectHeight + vertScaleDIst || dotProduct2 < -projectHeight - vertScaleDIst) {
            return false;
        }

        //x轴远离投影向量的距离在可视范围理论上界之内
        float horizontalScaleDist = (float) (horizontalSec * scale);
        // The half width is the half height times the aspect ratio, with the margin taken from the
        // secant of the half horizontal angle.
        float dotProduct3 = Vector3.dot(eyePosition, x);
        float projectLength = projectHeight * aspectRatio;
        if (dotProduct3 > projectLength + horizontalScaleDist || dotProduct3 < -projectLength - horizontalScaleDist) {
            return false;
        }

        return true;

    }


    /**
     * 获取距离的平方.
     *
     * @return 距离的平方.
     */
    public double getDistanceSq() {
        return distanceSq;
    }

    /**
     * 缩放地图.
     *
     * @param zoomDelta 缩放值.
     */
    public void zoomBy(final float zoomDelta) {
        // A positive zoomDelta moves the eye toward the target; the step is scaled by cos(pitch)
        // and capped at the eye height, so newZ does not drop below 0.
        double zoomStep = zoomDelta * Math.cos(Math.toRadians(pitch));
        if (zoomStep > getEyeZ()) {
            zoomStep = getEyeZ();
        }

        float newZ = (float) (getEyeZ() - zoomStep);
        // x and y shrink in proportion to the drop in height, keeping the eye on its line to a
        // target at z = 0: eye (0,−10,10), target at the origin and a step of 5 give eye (0,−5,5).
        float newX = (float) (getEyeX() - (getEyeX() - getTargetX()) * zoomStep / getEyeZ());
        float newY = (float) (getEyeY() - (getEyeY() - getTargetY()) * zoomStep / getEyeZ());

        float xLength = newX - getTargetX();
        float yLength = newY - getTargetY();
        double newDistanceSq = xLength * xLength + yLength * yLength + newZ * newZ;
        double zoomLimit = -1;
        // If the new distance leaves the zoom range it is clamped, and zoomLimit records the bound
        // used; −1 means no clamp happened.
        if (newDistanceSq >= Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2)) {
            zoomLimit = MapEngine.MAXIMUM_ZOOM_LEVEL;
            newDistanceSq = Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2);
        } else if (newDistanceSq <= Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2)) {
            zoomLimit = MapEngine.MINIMUM_ZOOM_LEVEL;
            newDistanceSq = Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2);
        }

        if (zoomLimit != -1) {
            // On a clamp the eye is rebuilt from the limit distance, the pitch and the up vector,
            // placed behind the target against up's ground direction, instead of along the zoom
            // line.
            newZ = (float) (zoomLimit * Math.sin(Math.toRadians(90 - pitch)));
            double followGroundRadius = zoomLimit * Math.cos(Math.toRadians(90 - pitch));
            double normalizedF = followGroundRadius / Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
            newX = (float) (-getUpX() * normalizedF + getTargetX());
            newY = (float) (-getUpY() * normalizedF + getTargetY());
        }

        // distanceSq is set first, so a bounds correction in setEye rebuilds the eye at the new
        // distance. setEye notifies the listener before the scale matrix is updated here.
        distanceSq = newDistanceSq;
        setEye(newX, newY, newZ);

        updateScaleMatrix();
        updateModelMatrix();
    }

    /**
     * 平移地图.
     *
     * @param dx x轴方向的位移.
     * @param dy y轴方向的位移.
     */
    public void pan(final float dx, final float dy) {
        // A zero drag returns early, so the listener is not notified.
        if (dx == 0.0f && dy == 0.0f) {
            return;
        }

        // in plane rotation takes screen bearing into account.
        float upGroundX = up.getX();
        float upGroundY = up.getY();
        float upGroundDistance = (float) Math.sqrt(upGroundX * upGroundX + upGroundY * upGroundY);
        // Only the x part changes sign, so with up (0,1,0) unitUpGround is (0,1) and the drag maps
        // to a ground move of (−dx, dy); the up vector needs a nonzero x or y part for this
        // division.
        float unitUpGroundX = -upGroundX / upGroundDistance;
        float unitUpGroundY = upGroundY / upGroundDistance;

        float groundLeftX = -dx * unitUpGroundY - dy * unitUpGroundX;
        float groundLeftY = -dx * unitUpGroundX + dy * unitUpGroundY;

        float distance = getEyeZ();
        // Eye and target shift by the same amount, scaled by eye height over 1800 × cos(pitch), so
        // a drag moves further when zoomed out: at height 18 and pitch 0 a 100-unit drag moves 1
        // unit.
        float newEyeX = (float) (getEyeX() + groundLeftX * distance / (1800.0 * Math.cos(Math.toRadians(pitch))));
        float newEyeY = (float) (getEyeY() + groundLeftY * distance / (1800.0 * Math.cos(Math.toRadians(pitch))));

        float newCenterX = (float) (getTargetX() + groundLeftX * distance / (1800.0 * Math.cos(Math.toRadians(pitch))));
        float newCenterY = (float) (getTargetY() + groundLeftY * distance / (1800.0 * Math.cos(Math.toRadians(pitch))));

        // The eye height is passed back unchanged and the target keeps its z; setEyeAndTarget runs
        // updateView, which may pull the target back into bounds.
        setEyeAndTarget(newEyeX, newEyeY, distance, newCenterX, newCenterY, getTargetZ());
    }

    /**
     * 旋转地图.
     *
     * @param rotationDegrees 旋转角度.
     */
    public void rotateBy(final float rotationDegrees) {
        // Rotates up about the z axis, then rebuilds the eye behind the target against the new up
        // ground direction at the current distance and pitch, so the camera orbits the target.
        Matrix4 rotMatrix = new Matrix4();
        rotMatrix.setRotation(rotationDegrees, 0, 0, 1);
        final Vector4 up = rotMatrix.transform(new Vector4(getUpX(), getUpY(), getUpZ(), 1.0F));

        float ux = up.getX();
        float uy = up.getY();
        float uz = up.getZ();
        double distance = Math.sqrt(distanceSq);
        double followGroundRadio = distance * Math.cos(Math.toRadians(90 - pitch));
        float normalizedF1 = (float) (followGroundRadio / Math.sqrt(ux * ux + uy * uy));
        setLookAt(-ux * normalizedF1 + getTargetX(), -uy * normalizedF1 + getTargetY(), (float) (distance * Math.sin(Math.toRadians(90 - pitch))), getTargetX(), getTargetY(), getTargetZ(), ux, uy, uz);

        // One correction keeps bearing in [0, 360) while each rotation is smaller than 360
        // degrees: 350 + 20 gives 10.
        bearing += rotationDegrees;
        if (bearing >= 360.0) {
            bearing -= 360.0;
        } else if (bearing < 0.0) {
            bearing += 360.0;
        }

        // The new rotation is pre-multiplied, so the yaw accumulates on top of earlier rotations.
        yawMatrix = rotMatrix.multiply(yawMatrix);
        updateModelMatrix();
    }

    /**
     * 俯仰地图.
     *
     * @param pitchDegree 俯仰角度.
     */
    public void pitchBy(float pitchDegree) {
        if (pitchDegree == 0.0f) {
            return;
        }
        // The clamp means a delta past the limits moves pitch only up to MINIMUM_SKEW_ANGLE or
        // MAXIMUM_SKEW_ANGLE.
        pitch = MathUtils.clamp(pitch + pitchDegree, MapEngine.MINIMUM_SKEW_ANGLE, MapEngine.MAXIMUM_SKEW_ANGLE);
        float distance = (float) Math.sqrt(distanceSq);

        double followGroundRadio = distance * Math.cos(Math.toRadians(90 - pitch));
        double normalizedF = followGroundRadio / Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
        // The eye keeps its distance: height distance × sin(90 − pitch) and ground offset distance
        // × cos(90 − pitch) behind the target; at distance 10 and pitch 30 the eye is 8.66 up and
        // 5 back.
        setEye((float) (-getUpX() * normalizedF + getTargetX()), (float) (-getUpY() * normalizedF + getTargetY()), (float) (distance * Math.sin(Math.toRadians(90 - pitch))));


        pitchMatrix.setIdentity().rotate(pitch, 1.0F, 0.0F, 0.0F);
        updateModelMatrix();
    }

    /**
     * 设置缩放值
     *
     * @param scale 缩放值
     */
    public void setScale(float scale) {
        // Only the scale matrix is rebuilt; getModelMatrix shows the new scale after the next call
        // that runs updateModelMatrix.
        this.scale = scale;
        updateScaleMatrix();
    }

    /**
     * 更新视图矩阵
     */
    private void updateView() {

        // Bounds are applied before the look-at matrix, so the matrix, the light and the listener
        // all see the corrected eye and target.
        constrainToBounds();

        viewMatrix.setLookAt(eye, target, up);
        updateLighting();

        if (listener != null) {
            listener.onCameraChanged(this);
        }
    }

    /**
     * 约束视图边界，如果边界为空，则不做任何约束.
     */
    private void constrainToBounds() {
        if (bounds == null || !bounds.isValid()) {
            return;
        }

        // The rectangle is built once per bounds; setBounds clears it so the next call rebuilds
        // it.
        if (boundsPolygon == null) {
            boundsPolygon = GeometryUtils.createRectangle(MapEngine.GEOMETRY_FACTORY, bounds.getTopLeft().toJTSCoordinate(), bounds.getBottomRight().toJTSCoordinate());
        }

        // The target is compared in map coordinates, produced by getTargetCoordinate, against the
        // map-coordinate rectangle.
        Point centerPoint = MapEngine.GEOMETRY_FACTORY.createPoint(getTargetCoordinate().toJTSCoordinate());
        if (boundsPolygon.contains(centerPoint)) {
            return;
        }

        //最邻近点
        Coordinate[] nearPointsCoords = GeometryUtils.nearestPoints(boundsPolygon, centerPoint);
        if (nearPointsCoords == null || nearPointsCoords.length == 0) {
            return;
        }

        Logger.logInfo("此时需要把相机移动回去");
        Logger.logInfo("位置是 : " + nearPointsCoords[0]);

        // The first returned coordinate is converted back to view units to become the new target.
        float newTargetX = (float) glContext.toViewX(nearPointsCoords[0].x);
        float newTargetY = (float) glContext.toViewY(nearPointsCoords[0].y);

        double incrementX = newTargetX - getTargetX();
        double incrementY = newTargetY - getTargetY();

        float newCenterX = (float) (getTargetX() + incrementX);
        float newCenterY = (float) (getTargetY() + incrementY);

        float newTargetZ = getTargetZ();
        double distance = Math.sqrt(getDistanceSq());
        // The eye is rebuilt around the new target from the current distance, pitch and up, as in
        // pitchBy; eye and target are set directly rather than through setLookAt, so no second
        // updateView runs.
        float newEyeZ = (float) (distance * Math.sin(Math.toRadians(90 - pitch)));
        double followGroundRadio = distance * Math.cos(Math.toRadians(90 - pitch));
        double normalizedF = followGroundRadio / Math.sqrt(getUpX() * getUpX() + getUpY() * getUpY());
        float newEyeX = (float) (-up.getX() * normalizedF + newCenterX);
        float newEyeY = (float) (-up.getY() * normalizedF + newCenterY);

        eye.set(newEyeX, newEyeY, newEyeZ);
        target.set(newCenterX, newCenterY, newTargetZ);
    }

    //<editor-fold desc="view setters">
    public void setEye(float x, float y, float z) {
        // Keeps the current target and up; like setEyeAndTarget it funnels into setLookAt.
        setLookAt(x, y, z, getTargetX(), getTargetY(), getTargetZ(), getUpX(), getUpY(), getUpZ());
    }

    public void setEyeAndTarget(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ) {
        setLookAt(eyeX, eyeY, eyeZ, targetX, targetY, targetZ, getUpX(), getUpY(), getUpZ());
    }

    /**
     * The vectors are updated in place and updateView then constrains, rebuilds the view matrix,
     * relights and notifies; pitch, bearing, distanceSq and the model matrix are not touched, so
     * callers that change them must set them themselves.
     */
    public void setLookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ) {
        this.eye.set(eyeX, eyeY, eyeZ);
        this.target.set(targetX, targetY, targetZ);
        this.up.set(upX, upY, upZ);
        updateView();
    }
    //</editor-fold>

    //<editor-fold desc="getters">
    public float getUpX() {
        return up.getX();
    }

    public float getUpY() {
        return up.getY();
    }

    public float getUpZ() {
        return up.getZ();
    }

    public float getEyeX() {
        return eye.getX();
    }

    public float getEyeY() {
        return eye.getY();
    }

    public float getEyeZ() {
        return eye.getZ();
    }

    public float getTargetX() {
        return target.getX();
    }

    public float getTargetY() {
        return target.getY();
    }

    public float getTargetZ() {
        return target.getZ();
    }

    public Matrix4 getViewMatrix() {
        return viewMatrix;
    }
    //</editor-fold>

    public Matrix4 getModelMatrix() {
        return modelMatrix;
    }


    public float getPitch() {
        return this.pitch;
    }

    public double getBearing() {
        return this.bearing;
    }

    public RenderStates getLighting() {
        return lighting;
    }

    /**
     * The new bounds take effect on the next view update, not immediately.
     */
    public void setBounds(CameraBounds bounds) {
        this.bounds = bounds;
        this.boundsPolygon = null;
    }

    public void animate(CameraUpdate cameraUpdate, int duration, CameraAnimCallback callback) {
        CameraPosition cameraPosition = cameraUpdate.getCameraPosition();

        // A null goal returns before any running animation is stopped.
        if (cameraPosition == null) {
            return;
        }

        // Besides creating the thread on first use, this stops any animation already running.
        ensureAnimThread();

        // At least 16 ms, so there is at least one step.
        if (duration <= 16) {
            duration = 16;
        }

        // steps is duration / 16 rounded up: 100 ms gives 7 steps and 16 ms gives 1.
        int steps = duration % 16 == 0 ? (duration / 16) : (duration / 16 + 1);

        float targetXChange = 0;
        float targetYChange = 0;
        double distanceSqChange = 0;
        double pitchChange = 0;
        double bearingChange = 0;


        // A null target or a −1 value leaves that part unchanged, so its per-step change stays 0.
        if (cameraPosition.target != null) {
            float targetX = (float) glContext.toViewX(cameraPosition.target.x);
            float targetY = (float) glContext.toViewY(cameraPosition.target.y);

            targetXChange = (targetX - getTargetX()) / steps;
            targetYChange = (targetY - getTargetY()) / steps;
        }


        if (cameraPosition.zoom != -1) {
            // The animation interpolates the squared distance linearly, not the distance itself.
            distanceSqChange = (cameraPosition.zoom * cameraPosition.zoom - getDistanceSq()) / steps;
        }

        if (cameraPosition.skewAngle != -1) {
            pitchChange = (cameraPosition.skewAngle - getPitch()) / steps;
        }
        if (cameraPosition.bearing != -1) {
            // The bearing takes the shorter way round: from 350 to 10 the raw difference of −340
            // becomes +20, which is then split over the steps.
            bearingChange = (((cameraPosition.bearing - getBearing()) % 360));

            if (bearingChange < -180) {
                bearingChange = bearingChange + 360;
            } else if (bearingChange > 180) {
                bearingChange = bearingChange - 360;
            }

            bearingChange /= steps;
        }

        Runnable task = new AnimationTask(this, new AnimationParams(steps, bearingChange, targetXChange, targetYChange, distanceSqChange, pitchChange), callback);
        // currentAnimation is set before posting, so the new task passes its identity check while
        // any older task sees a different value and stops.
        currentAnimation = task;
        animHandler.post(task);
    }

    /**
     * Aims at the box centre with a zoom based on its larger side divided by
     * glContext.getSkewAngle(), times tan 65° ≈ 2.145 and 0.88: a side of 100 with a factor of 1
     * gives about 188.7.
     */
    public void fitBounds(com.midaza.gl.geometry.Coordinate minCoordinate, com.midaza.gl.geometry.Coordinate maxCoordinate, int duration, double minZoom, CameraAnimCallback callback) {
        double xLength = maxCoordinate.x - minCoordinate.x;
        double yLength = maxCoordinate.y - minCoordinate.y;
        double viewSize = Math.max(Math.abs(xLength), Math.abs(yLength));
        float filedAngle = 65;
        double tanField = Math.tan(Math.toRadians(filedAngle));
        double zoomedSize = viewSize / glContext.getSkewAngle() * tanField;
        zoomedSize = zoomedSize * 0.88f;

        // With minZoom −1 the computed size is used as is; otherwise the zoom is at least minZoom
        // and MINIMUM_ZOOM_LEVEL, and CameraUpdateValue clamps it to the zoom range in both cases.
        animate(CameraUpdateFactory.newTargetZoom(new com.midaza.gl.geometry.Coordinate(minCoordinate.x + (maxCoordinate.x - minCoordinate.x) / 2, minCoordinate.y + (maxCoordinate.y - minCoordinate.y) / 2), minZoom == -1 ? zoomedSize : Math.max(Math.max(zoomedSize, minZoom), MapEngine.MINIMUM_ZOOM_LEVEL)), duration, callback);
    }

    /**
     * Per-step increments and the step count computed once by animate.
     */
    private static final class AnimationParams {
        final int steps;
        final double bearingDelta;
        final float targetXDelta;
        final float targetYDelta;
        final double distanceSqDelta;
        final double pitchDelta;

        AnimationParams(int steps, double bearingDelta, float targetXDelta, float targetYDelta, double distanceSqDelta, double pitchDelta) {
            this.steps = steps;
            this.bearingDelta = bearingDelta;
            this.targetXDelta = targetXDelta;
            this.targetYDelta = targetYDelta;
            this.distanceSqDelta = distanceSqDelta;
            this.pitchDelta = pitchDelta;
        }
    }

    private static final class AnimationTask implements Runnable {
        /**
         * The controller is held weakly, and run stops once it has been collected.
         */
        private final WeakReference<CameraController> controllerRef;
        private final AnimationParams params;
        private final CameraAnimCallback callback;


        /**
         * Counts runs on the animation thread; there are steps runs that apply increments plus one
         * final run.
         */
        private int step = 0;
        /**
         * Ensures onAnimStart fires once, on the first run.
         */
        private AtomicBoolean started = new AtomicBoolean(false);

        AnimationTask(CameraController controller, AnimationParams params, CameraAnimCallback callback) {
            controllerRef = new WeakReference<>(controller);
            this.callback = callback;
            this.params = params;
        }

        @Override
        public void run() {
            final CameraController controller = controllerRef.get();
            // A task that was running while it was cancelled must not post itself again.
            if (null == controller || controller.currentAnimation != this) {
                return;
            }

            if (started.compareAndSet(false, true) && callback != null) {
                callback.onAnimStart();
            }

            final GLContext context = controller.glContext;
            // Each run before the last queues one increment on the GL thread, requests a redraw
            // and re-posts itself after 16 ms; the increment is computed from the controller's
            // state when the GL runnable executes, not from values captured here.
            if (step < params.steps) {
                context.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        // A step queued before a newer animate ran on this thread is dropped.
                        if (controller.currentAnimation != AnimationTask.this) {
                            return;
                        }
                        double nextBearing = controller.getBearing() + params.bearingDelta;
                        if (nextBearing >= 360.0) {
                            nextBearing -= 360.0;
                        } else if (nextBearing < 0.0) {
                            nextBearing += 360.0;
                        }
                        float nextTargetX = controller.getTargetX() + params.targetXDelta;
                        float nextTargetY = controller.getTargetY() + params.targetYDelta;
                        double nextDistanceSq = controller.getDistanceSq() + params.distanceSqDelta;
                        Vector3 up = Vector3.directionFromAngle(nextBearing);
                        double nextPitch = controller.getPitch() + params.pitchDelta;
                        // Clamping here keeps the distance inside the zoom range even if the
                        // per-step changes overshoot it.
                        nextDistanceSq = MathUtils.clamp(nextDistanceSq, Math.pow(MapEngine.MINIMUM_ZOOM_LEVEL, 2), Math.pow(MapEngine.MAXIMUM_ZOOM_LEVEL, 2));
                        double distance = Math.sqrt(nextDistanceSq);
                        float newZ = (float) (distance * Math.sin(Math.toRadians(90 - nextPitch)));
                        double followGroundRadio = distance * Math.cos(Math.toRadians(90 - nextPitch));
                        double normalizedF = followGroundRadio / Math.sqrt(up.getX() * up.getX() + up.getY() * up.getY());
                        float newX = (float) (-up.getX() * normalizedF + nextTargetX);
                        float newY = (float) (-up.getY() * normalizedF + nextTargetY);


                        // bearingDelta is passed rather than nextBearing because applyCameraState
                        // adds it to the stored bearing and also rotates yawMatrix by it.
                        controller.applyCameraState(newX, newY, newZ, nextTargetX, nextTargetY,
                                controller.getTargetZ(), up.getX(), up.getY(), up.getZ(), params.bearingDelta, nextDistanceSq, (float) nextPitch);
                    }
                });
                context.refresh();
                controller.animHandler.postDelayed(this, 16);
                step++;
            } else {
                // One extra run after the last step ends the animation: it re-lays out the labels,
                // refreshes and reports the end.
                context.getScene().layout();
                context.refresh();
                if (callback != null) {
                    callback.onAnimEnd();
                }
            }
        }
    }

    /**
     * The thread and handler are created once, on the first animate.
     */
    private HandlerThread animThread = null;
    private Handler animHandler = null;
    /**
     * Volatile because it is read by the animation thread and inside the GL-thread runnable.
     */
    private volatile Runnable currentAnimation = null;

    private void ensureAnimThread() {
        if (animThread == null) {
            animThread = new HandlerThread("Camera Animation Thread");
            animThread.start();
        }
        // The first call only creates the handler; later calls stop whatever animation is running.
        if (animHandler == null) {
            animHandler = new Handler(animThread.getLooper());
        } else {
            stopAnimation();
        }

    }

    /**
     * Removes pending runs and clears currentAnimation, so an already queued GL step returns
     * without applying and onAnimEnd is not called for the stopped animation.
     */
    public void stopAnimation() {
        if (animHandler != null) {
            animHandler.removeCallbacksAndMessages(null);
        }
        currentAnimation = null;
    }

    /**
     * Clears pending runs and quits the animation thread; any exception is ignored.
     */
    public void release() {
        try {
            if (animHandler != null) {
                animHandler.removeCallbacksAndMessages(null);
            }
            if (animThread != null) {
                animThread.quit();
            }
        } catch (Exception ex) {

        }
    }

    public interface CameraChangeListener {
        void onCameraChanged(final CameraController controller);
    }

    private void applyCameraState(final float newX, final float newY, final float newZ,
                          final float newTargetX, final float newTargetY, final float newTargetZ,
                          final float newUpX, final float newUpY,
                          final float newUpZ,
                          final double rotationChange,
                          final double nextDistanceSq,
                          final float nextPitch) {


        // Bearing is wrapped with the same single correction used by rotateBy.
        bearing += rotationChange;
        if (bearing >= 360.0) {
            bearing -= 360.0;
        } else if (bearing < 0.0) {
            bearing += 360.0;
        }
        this.distanceSq = nextDistanceSq;
        this.pitch = nextPitch;
        // Bearing, distanceSq and pitch are set first, so a bounds correction in setLookAt rebuilds
        // the eye from this step's values. setLookAt notifies the listener before the matrices
        // below are updated.
        setLookAt(newX, newY, newZ, newTargetX, newTargetY, newTargetZ, newUpX, newUpY, newUpZ);
        updateScaleMatrix();

        // The step's rotation is pre-multiplied onto the yaw, as in rotateBy.
        yawMatrix = new Matrix4().setRotation((float) rotationChange, 0, 0, 1.0F).multiply(yawMatrix);

        // pitchMatrix is rebuilt from the pitch stored above.
        pitchMatrix.setIdentity().rotate(pitch, 1.0f, 0.0f, 0.0f);

        updateModelMatrix();
    }
}
