package com.midaza.gl.render.state;

import com.midaza.gl.vector.Vector3;
import com.midaza.gl.vector.Vector4;

/**
 * Plain holder for the scene lighting: the light position plus the ambient, diffuse and specular
 * light colours and material colours. Each field is null until its setter runs, and setters keep
 * the passed reference rather than a copy, so later changes by the caller show through here.
 */
public class RenderStates {
    private Vector4 ambientLightColor;
    private Vector4 ambientMaterial;
    private Vector4 diffuseLightColor;
    private Vector4 diffuseMaterial;
    private Vector4 specularLightColor;
    private Vector4 specularMaterial;

    private Vector3 lightPosition;

    public Vector4 getAmbientLightColor() {
        return ambientLightColor;
    }

    public void setAmbientLightColor(Vector4 ambientLightColor) {
        this.ambientLightColor = ambientLightColor;
    }

    public Vector4 getAmbientMaterial() {
        return ambientMaterial;
    }

    public void setAmbientMaterial(Vector4 ambientMaterial) {
        this.ambientMaterial = ambientMaterial;
    }

    public Vector4 getDiffuseLightColor() {
        return diffuseLightColor;
    }

    public void setDiffuseLightColor(Vector4 diffuseLightColor) {
        this.diffuseLightColor = diffuseLightColor;
    }

    public Vector4 getDiffuseMaterial() {
        return diffuseMaterial;
    }

    public void setDiffuseMaterial(Vector4 diffuseMaterial) {
        this.diffuseMaterial = diffuseMaterial;
    }

    public Vector4 getSpecularLightColor() {
        return specularLightColor;
    }

    public void setSpecularLightColor(Vector4 specularLightColor) {
        this.specularLightColor = specularLightColor;
    }

    public Vector4 getSpecularMaterial() {
        return specularMaterial;
    }

    public void setSpecularMaterial(Vector4 specularMaterial) {
        this.specularMaterial = specularMaterial;
    }

    public Vector3 getLightPosition() {
        return lightPosition;
    }

    public void setLightPosition(Vector3 lightPosition) {
        this.lightPosition = lightPosition;
    }
}
