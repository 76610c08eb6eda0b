/*
 * Holds an identity matrix and fills a 4x4 perspective projection in the column-major layout
 * OpenGL ES expects.
 */
package com.midaza.gl.util;

public class MatrixUtils {

  public static float[] IDENTITY_MATRIX = {
      1f, 0f, 0f, 0f,
      0f, 1f, 0f, 0f,
      0f, 0f, 1f, 0f,
      0f, 0f, 0f, 1f
  };

  public static void setFrustumM(float[] m, int offset,
                                 float fov, float aspect, float near, float far) {

    // fov is the full vertical angle in degrees; multiplying by PI/360 halves it in radians, so
    // fov 90 gives tan(45°) = 1 and f = 1.
    float f = 1.0f / (float) Math.tan(fov * (Math.PI / 360.0f));
    // Negative when near < far, which lets the depth terms map eye depth near to -1 and far to +1.
    float rangeReciprocal = 1.0f / (near - far);

    m[offset + 0] = f / aspect;
    m[offset + 1] = 0.0f;
    m[offset + 2] = 0.0f;
    m[offset + 3] = 0.0f;

    m[offset + 4] = 0.0f;
    m[offset + 5] = f;
    m[offset + 6] = 0.0f;
    m[offset + 7] = 0.0f;

    m[offset + 8] = 0.0f;
    m[offset + 9] = 0.0f;
    m[offset + 10] = (far + near) * rangeReciprocal;
    // This -1 copies -z into w, producing the perspective divide.
    m[offset + 11] = -1.0f;

    m[offset + 12] = 0.0f;
    m[offset + 13] = 0.0f;
    m[offset + 14] = 2.0f * far * near * rangeReciprocal;
    m[offset + 15] = 0.0f;
  }

}
