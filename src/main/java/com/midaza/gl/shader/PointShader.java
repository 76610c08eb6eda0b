/*
 * Extends the lighting shader for point drawing with a per-vertex colour attribute, a point-size
 * uniform and a flag uniform that marks point mode. Both setters cache the last value sent, so
 * repeated identical calls skip the GL upload.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicBoolean;

public class PointShader extends LightingShader {

    public final int pointColorLocation;
    protected final int pointSizeLocation;
    protected final int isPointLocation;

    private float pointSize = -1;
    private AtomicBoolean isPointCache = new AtomicBoolean(false);

    public PointShader(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Looks up the same attribute name as the inherited colorAttribLocation, so both fields
        // hold the same location.
        pointColorLocation = GLES20.glGetAttribLocation(programId, "a_Color");
        pointSizeLocation = GLES20.glGetUniformLocation(programId, "u_PointSize");
        isPointLocation = GLES20.glGetUniformLocation(programId, "u_IsPoint");
    }


    public void setPointSize(float pointSize) {

        // Uploads only when the size changes: setPointSize(4) called twice sends one glUniform1f.
        if (this.pointSize == -1 || this.pointSize != pointSize) {
            this.pointSize = pointSize;
            GLES20.glUniform1f(pointSizeLocation, this.pointSize);
        }
    }

    public void setPoint(boolean isPoint){
        // The cache starts false, so setPoint(false) before any setPoint(true) uploads nothing and
        // leaves the uniform at its link-time value of 0.
        if (isPointCache.get() == isPoint){
            return;
        }
        GLES20.glUniform1f(isPointLocation,isPoint ? 1f : 0f);
        isPointCache.set(isPoint);
    }
}
