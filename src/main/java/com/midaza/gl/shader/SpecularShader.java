/*
 * Lighting shader with specular terms: it adds locations for a flat colour, the eye position and
 * the specular light and material colours. applyLighting copies every light and material value
 * from RenderStates, plus the camera eye, into uniforms in one pass. The other setters let the
 * view/projection matrices, the model/normal matrices and single colours be uploaded separately.
 * Each setter writes to the current program, so useProgram must come first.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.render.state.RenderStates;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.vector.Vector3;

public class SpecularShader extends LightingShader {

    /**
     * Starts at -1 and is replaced by a lookup in the constructor. These fields are public and
     * non-final, so outside code can change them.
     */
    public int colorLocation = -1;

    public int eyePosLocation = -1;

    public int specularLightColorLocation = -1;

    public int specularMaterialLocation = -1;
    public SpecularShader(String vertexShader,String fragmentShader){
        super(vertexShader,fragmentShader);
        colorLocation = GLES20.glGetUniformLocation(programId,"u_Color");
        eyePosLocation = GLES20.glGetUniformLocation(programId, "u_EyePos");
        specularLightColorLocation = GLES20.glGetUniformLocation(programId,"u_specularLightColor");
        specularMaterialLocation = GLES20.glGetUniformLocation(programId,"u_specularMaterial");
    }

    private void setEyePosition(Vector3 vec){
        // Uploads three floats from the start of the vector's values.
        GLES20.glUniform3fv(eyePosLocation, 1, vec.getValues(), 0);
    }

    public void applyLighting(GLContext context, RenderStates renderStates){
        // With null states nothing is uploaded, and the uniforms keep whatever values they last
        // had.
        if(renderStates == null){
            return;
        }
        // The light position is sent as a vec3. Each colour and material below is sent as a vec4.
        GLES20.glUniform3fv(lightPosLocation,1,renderStates.getLightPosition().getValues(),0);
        GLES20.glUniform4fv(ambientMaterialLocation,1,renderStates.getAmbientMaterial().getValues(),0);
        GLES20.glUniform4fv(ambientLightColorLocation, 1,renderStates.getAmbientLightColor().getValues(), 0);
        GLES20.glUniform4fv(diffuseLightColorLocation, 1,renderStates.getDiffuseLightColor().getValues(), 0);
        GLES20.glUniform4fv(diffuseMaterialLocation, 1,renderStates.getDiffuseMaterial().getValues(), 0);
        GLES20.glUniform4fv(specularLightColorLocation, 1,renderStates.getSpecularLightColor().getValues(), 0);
        GLES20.glUniform4fv(specularMaterialLocation, 1,renderStates.getSpecularMaterial().getValues(), 0);

        //eye position
        setEyePosition(new Vector3(context.getCamera().getEyeX(), context.getCamera().getEyeY(), context.getCamera().getEyeZ()));

    }

    /**
     * Sets only projection and view. The model and normal matrices come from
     * setModelAndNormalMatrix or setMatrices.
     */
    public void setViewProjection(Matrix4 projection,Matrix4 view){
        GLES20.glUniformMatrix4fv(projectionMatrixLocation, 1, false, projection.getValues(), 0);
        GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, view.getValues(), 0);
    }

    public void setModelAndNormalMatrix(Matrix4 model){
        GLES20.glUniformMatrix4fv(modelMatrixLocation, 1, false, model.getValues(), 0);
        // Same inverse transpose as setMatrices, so both paths give the shader the same normal
        // matrix.
        Matrix4 normal = model.inverseTranspose();
        GLES20.glUniformMatrix4fv(normalMatrixLocation, 1, false, normal.getValues(), 0);
    }

    public void setAmbientLight(float[] color){
        // Reads only the first three entries and forces alpha to 1: {0.2, 0.2, 0.2, 0.5} is sent
        // as (0.2, 0.2, 0.2, 1). The array needs at least three entries.
        GLES20.glUniform4f(ambientLightColorLocation,color[0],color[1],color[2],1);
    }
    public void setColor(float[] color) {
        // Sends the first three entries of the array as a vec3.
        GLES20.glUniform3fv(colorLocation, 1, color, 0);
    }

    public void setSpecularLightColor(float[] color){
        // Copies the first three components into a new array with alpha 1.0, leaving the caller's
        // array unchanged.
        final float[] colorA = new float[]{color[0],color[1],color[2],1.0f};
        GLES20.glUniform4fv(specularLightColorLocation,1,colorA,0);
    }

    public void bindTexture(int textureId) {
        // Always uses texture unit 0, points the sampler at unit 0 and leaves unit 0 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureUnitLocation, 0);
    }
}
