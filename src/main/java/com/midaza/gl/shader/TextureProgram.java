package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.matrix.Matrix4;

/**
 * TextureShader for sources that declare the texture coordinates as "a_TextureCoordinates".
 */
public class TextureProgram extends TextureShader {

    public final int texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");

    public TextureProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * Uploads the three matrices and binds textureId on unit 0 for u_TextureUnit.
     */
    public void setTransform(Matrix4 projectionMatrix, Matrix4 viewMatrix, Matrix4 modelMatrix, int textureId) {
        setMatrices(projectionMatrix, viewMatrix, modelMatrix);
        bindTexture(textureId);
    }

    public int getTexCoordLocation() {
        return texCoordLocation;
    }
}
