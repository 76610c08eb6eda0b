/*
 * Layer extends this, so each map layer is drawn, released and ordered through these three
 * methods.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLContext;

/**
 * @describe 可绘制对象：在GL线程逐帧绘制、释放GL资源，并给出排序用的绘制方式常量
 */
public interface Renderable {

    void draw(GLContext glContext);

    void release();

    int getDrawMode();
}
