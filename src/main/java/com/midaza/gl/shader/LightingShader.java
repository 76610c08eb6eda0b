/*
 * Adds to the base program the uniform and attribute locations of a lit, optionally textured
 * shader: the transform matrices, the ambient and diffuse light and material colours, the light
 * position and the texture sampler. The setters write uniforms of whichever program is current in
 * GL, so useProgram must be called first.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.matrix.Matrix4;

public class LightingShader extends ShaderProgram{

    /**
     * These initialisers run after ShaderProgram's constructor has set programId, so each lookup
     * queries the linked program. A name the shader lacks or never uses yields -1, and GL ignores
     * uniform writes to -1.
     */
    public final int viewMatrixLocation = GLES20.glGetUniformLocation(programId, "viewMatrix");
    public final int projectionMatrixLocation = GLES20.glGetUniformLocation(programId, "projectionMatrix");
    public final int modelMatrixLocation = GLES20.glGetUniformLocation(programId, "modelMatrix");
    public final int normalMatrixLocation = GLES20.glGetUniformLocation(programId, "normalMatrix");

    public final int ambientMaterialLocation = GLES20.glGetUniformLocation(programId, "u_ambientMaterial");
    public final int ambientLightColorLocation = GLES20.glGetUniformLocation(programId, "u_ambientLightColor");
    public final int lightPosLocation = GLES20.glGetUniformLocation(programId, "u_lightPos");
    public final int diffuseLightColorLocation = GLES20.glGetUniformLocation(programId, "u_diffuseLightColor");
    public final int diffuseMaterialLocation = GLES20.glGetUniformLocation(programId, "u_diffuseMaterial");
    public final int enableTextureLocation = GLES20.glGetUniformLocation(programId,"u_enableTexture");
    public final int textureUnitLocation = GLES20.glGetUniformLocation(programId, "u_TextureUnit");
    public final int textureCoordLocation = GLES20.glGetAttribLocation(programId, "a_TextureCoordinates");

    public LightingShader(String vertexShader,String fragmentShader){
        super(vertexShader,fragmentShader);
    }

    //设置viewMatrix,projectionMatrix,modelMatrix
    public void setMatrices(Matrix4 projectionMatrix,Matrix4 viewMatrix, Matrix4 modelMatrix) {
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, projectionMatrix.getValues(), 0);
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, viewMatrix.getValues(), 0);
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, modelMatrix.getValues(), 0);
        // The normal matrix is the inverse transpose of the model matrix alone, which keeps
        // normals perpendicular to surfaces under non-uniform scaling. The view matrix is not
        // folded into it.
        GLES20.glUniformMatrix4fv(normalMatrixLocation, 1, false, modelMatrix.inverseTranspose().getValues(), 0);
    }

    public void setTextureEnabled(boolean enabled){
        // Sends the flag as an int, 1 for true and 0 for false.
        GLES20.glUniform1i(enableTextureLocation,enabled ? 1 : 0);
    }
}
