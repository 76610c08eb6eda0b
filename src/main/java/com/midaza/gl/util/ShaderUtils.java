package com.midaza.gl.util;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

public final class ShaderUtils {

  /**
   * Returns 0 when the program cannot be created or fails to link.
   */
  public static int createProgram(String vertexShader,
                                  String fragmentShader) {
    return linkProgram(compileVertexShader(vertexShader),
        compileFragmentShader(fragmentShader));
  }

  /**
   * Must run on a thread with a current GL context. The shaders are deleted after the link, also
   * a failed one; GL defers the deletion while they stay attached. If no program can be created
   * the shader ids are left with the caller.
   */
  public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
    final int programId = GLES20.glCreateProgram();
    if (programId == 0) {
      Logger.logInfo("Could not create new program.");
      return 0;
    }

    GLES20.glAttachShader(programId, vertexShaderId);
    GLES20.glAttachShader(programId, fragmentShaderId);
    GLES20.glLinkProgram(programId);

    final int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] == 0) {
      GLES20.glDeleteProgram(programId);
      GLES20.glDeleteShader(vertexShaderId);
      GLES20.glDeleteShader(fragmentShaderId);
      return 0;
    }

    GLES20.glDeleteShader(vertexShaderId);
    GLES20.glDeleteShader(fragmentShaderId);

    return programId;
  }

  public static int compileVertexShader(String vertexSource) {
    return compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
  }

  public static int compileFragmentShader(String fragmentSource) {
    return compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
  }

  @SuppressLint("DefaultLocale")
  private static int compileShader(int type, String source) {

    final int shaderId = GLES20.glCreateShader(type);
    if (shaderId == 0) {
      Logger.logInfo("ShaderHelper", "Could not create new Shader.");
    }

    GLES20.glShaderSource(shaderId, source);
    GLES20.glCompileShader(shaderId);

    final int[] compileStatus = new int[1];
    GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
    // A failed compile deletes the shader and returns 0, which linkProgram then receives as a
    // shader id.
    if (compileStatus[0] == 0) {
      GLES20.glDeleteShader(shaderId);
      Logger.logInfo("ShaderHelper", "Compile shader failed.");

      return 0;
    }

    return shaderId;
  }

}
