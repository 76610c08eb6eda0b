/*
 * Base for each shader wrapper: it builds the GL program from two shader sources and looks up the
 * attribute and opacity locations shared by all subclasses. Subclasses add their own locations and
 * setters, which assume the program has been made current with useProgram. Construction needs a
 * current GL context, and release deletes the program.
 */
package com.midaza.gl.shader;

import android.opengl.GLES20;

import com.midaza.gl.util.ShaderUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ShaderProgram {

    public final int programId ;

    //获取着色器中attribute变量的位置
    public final int positionAttribLocation ;

    public final int colorAttribLocation ;

    public final int normalAttribLocation ;

    public final int opacityLocation ;

    //存放opacity的缓存数据
    private float opacity = 1.0f;
    private AtomicBoolean opacityInitialized= new AtomicBoolean(false);

    public ShaderProgram(String vertexShader, String fragmentShader){
        // The id comes from ShaderUtils.createProgram. Every location lookup below depends on it,
        // so they must follow this line.
        programId = ShaderUtils.createProgram(vertexShader,fragmentShader);
        positionAttribLocation = GLES20.glGetAttribLocation(programId,"a_Position");
        colorAttribLocation = GLES20.glGetAttribLocation(programId,"a_Color");
        normalAttribLocation = GLES20.glGetAttribLocation(programId,"a_Normal");
        opacityLocation = GLES20.glGetUniformLocation(programId,"u_Opacity");
    }

    public void useProgram(){
        GLES20.glUseProgram(programId);
    }

    public void setOpacity(float opacity){
        //从未被初始化过
        if(opacityInitialized.compareAndSet(false,true)){
            GLES20.glUniform1f(opacityLocation,opacity);
            this.opacity = opacity;
            return;
        }

        //当前opacity和需要更改的opacity一致，跳出
        if(this.opacity == opacity){
            return;
        }

        //更改opacity
        //刷入GLES
        GLES20.glUniform1f(opacityLocation,opacity);
        this.opacity = opacity;
    }

    public void release(){
        // Id 0 is GL's "no program", so there is nothing to delete. After deletion, the cached
        // locations no longer refer to a live program.
        if (programId != 0)
            GLES20.glDeleteProgram(programId);
    }
}
