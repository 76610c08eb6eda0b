/*
 * Shader for textured drawing without lighting. It adds the projection, view and model matrix
 * uniforms, the sampler uniform and a texture-coordinate attribute to the base locations. Its
 * setters write to the current program, so useProgram must be called before setMatrices or
 * bindTexture.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.matrix.Matrix4;

public class TextureShader extends ShaderProgram {

    public final int viewMatrixLocation = GLES20.glGetUniformLocation(programId, "viewMatrix");
    public final int projectionMatrixLocation = GLES20.glGetUniformLocation(programId, "projectionMatrix");
    public final int modelMatrixLocation = GLES20.glGetUniformLocation(programId, "modelMatrix");

    public final int textureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
    /**
     * Looks up "a_TextureCoor", not the "a_TextureCoordinates" name used by LightingShader, so the
     * vertex shader source must declare this exact name or the location is -1.
     */
    public final int textureCoordLocation = GLES20.glGetAttribLocation(programId, "a_TextureCoor");

    public TextureShader(String vertexShader,String fragmentShader){
        super(vertexShader,fragmentShader);
    }

    //设置viewMatrix,projectionMatrix,modelMatrix
    public void setMatrices(Matrix4 projectionMatrix,Matrix4 viewMatrix, Matrix4 modelMatrix) {
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, projectionMatrix.getValues(), 0);
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, viewMatrix.getValues(), 0);
        // No normal matrix is sent, since this shader has no lighting locations.
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, modelMatrix.getValues(), 0);
    }

    public void bindTexture(int textureId) {
        // Binds to unit 0 and tells the sampler to read unit 0, leaving unit 0 as the active
        // texture unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUnitLocation, 0);
    }

}
