package com.midaza.gl.render.state;

import com.midaza.gl.vector.Vector3;
import com.midaza.gl.vector.Vector4;

/**
 * Plain holder for a program vector per primitive kind plus one style vector. Each field is null
 * until its setter runs, and setters keep the passed reference rather than a copy, so later
 * changes by the caller show through here.
 */
public class RenderStates {
    private Vector4 fillProgram;
    private Vector4 lineProgram;
    private Vector4 pointProgram;
    private Vector4 labelProgram;
    private Vector4 iconProgram;
    private Vector4 outlineProgram;

    private Vector3 style;

    public Vector4 getFillProgram() {
        return fillProgram;
    }

    public void setFillProgram(Vector4 fillProgram) {
        this.fillProgram = fillProgram;
    }

    public Vector4 getLineProgram() {
        return lineProgram;
    }

    public void setLineProgram(Vector4 lineProgram) {
        this.lineProgram = lineProgram;
    }

    public Vector4 getPointProgram() {
        return pointProgram;
    }

    public void setPointProgram(Vector4 pointProgram) {
        this.pointProgram = pointProgram;
    }

    public Vector4 getLabelProgram() {
        return labelProgram;
    }

    public void setLabelProgram(Vector4 labelProgram) {
        this.labelProgram = labelProgram;
    }

    public Vector4 getIconProgram() {
        return iconProgram;
    }

    public void setIconProgram(Vector4 iconProgram) {
        this.iconProgram = iconProgram;
    }

    public Vector4 getOutlineProgram() {
        return outlineProgram;
    }

    public void setOutlineProgram(Vector4 outlineProgram) {
        this.outlineProgram = outlineProgram;
    }

    public Vector3 getStyle() {
        return style;
    }

    public void setStyle(Vector3 style) {
        this.style = style;
    }
}
