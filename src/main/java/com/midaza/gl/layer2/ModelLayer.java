/*
 * Draws 3D mesh models with a per-vertex point-light shader that uses either a texture or a flat
 * colour. The constructor stores the model loader and compiles the shader. Each frame, if any
 * meshes are held, it enables depth testing, sets view and projection once, applies the camera's
 * lighting, and lets every mesh draw itself. release hides the layer, frees and drops every mesh,
 * and cancels dispatcher tasks tagged "tag_model_task".
 */
package com.midaza.gl.layer2;

import com.midaza.gl.GLContext;
import com.midaza.gl.render.feature.MeshLayer;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.shader.SpecularShader;

import java.util.ArrayList;

public class ModelLayer extends BaseLayer {
    /**
     * Meshes drawn in list order each frame. release frees and clears them.
     */
    private ArrayList<MeshLayer> models = new ArrayList<>();
    private IModelLoader modelLoader;
    public SpecularShader program;


    public ModelLayer(GLContext context, IModelLoader modelLoader) {
        super(context, "modelLayer");
        this.modelLoader = modelLoader;
        // The vertex shader transforms the normal by moving both position+normal and position
        // through modelMatrix and subtracting. The subtraction cancels the matrix's translation
        // part. The specular term uses the half vector between the directions to the light and to
        // u_EyePos.
        String mVertexShader =
                "uniform mat4 viewMatrix;\n" +
                        "uniform mat4 projectionMatrix;\n" +
                        "uniform mat4 modelMatrix;\n" +
                        "uniform vec3 u_lightPos;\n" +
                        "uniform vec3 u_EyePos;\n" +
                        "attribute vec3 a_Position;\n" +
                        "attribute vec3 a_Normal;\n" +
                        "attribute vec2 a_TextureCoordinates;\n" +
                        "varying vec4 ambient;\n" +
                        "varying vec4 diffuse;\n" +
                        "varying vec4 specular;\n" +
                        "varying vec2 v_TextureCoordinates;\n" +
                        "void pointLight(                \n" +
                        "  in vec3 normal,               \n" +
                        "  inout vec4 ambient,           \n" +
                        "  inout vec4 diffuse,           \n" +
                        "  inout vec4 specular,          \n" +
                        "  in vec3 lightLocation,        \n" +
                        "  in vec4 lightAmbient,         \n" +
                        "  in vec4 lightDiffuse,         \n" +
                        "  in vec4 lightSpecular)\n" +
                        "  {\n" +
                        "  ambient=lightAmbient;         \n" +
                        "  vec3 normalTarget=a_Position+normal;  \n" +
                        "  vec3 newNormal=(modelMatrix*vec4(normalTarget,1)).xyz-(modelMatrix*vec4(a_Position,1)).xyz;\n" +
                        "  newNormal=normalize(newNormal);\n" +
                        "  vec3 eye= normalize(u_EyePos-(modelMatrix*vec4(a_Position,1)).xyz);\n" +
                        "  vec3 vp= normalize(lightLocation-(modelMatrix*vec4(a_Position,1)).xyz);\n" +
                        "  eye=normalize(eye);\n" +
                        "  vec3 halfVector=normalize(vp+eye);\n" +
                        "  float shininess=50.0;            \n" +
                        "  float nDotViewPosition=max(0.0,dot(newNormal,vp));\n" +
                        "  diffuse=lightDiffuse*nDotViewPosition;                \n" +
                        "  float nDotViewHalfVector=dot(newNormal,halfVector);   \n" +
                        "  float powerFactor=max(0.0,pow(nDotViewHalfVector,shininess));   \n" +
                        "  specular=lightSpecular*powerFactor;\n" +
                        "}\n" +
                        "void main()\n" +
                        "{\n" +
                        "   gl_Position = projectionMatrix*viewMatrix*modelMatrix*vec4(a_Position,1);\n" +
                        "   vec4 ambientTemp, diffuseTemp, specularTemp;\n" +
                        "   pointLight(normalize(a_Normal),ambientTemp,diffuseTemp,specularTemp,u_lightPos,\n" +
                        "                vec4(0.15,0.15,0.15,1.0),\n" +
                        "                vec4(1.0,1.0,1.0,1.0),\n" +
                        "                vec4(0.4,0.4,0.4,1.0)\n" +
                        "             );\n" +
                        "   ambient=ambientTemp;\n" +
                        "   diffuse=diffuseTemp;\n" +
                        "   specular=specularTemp;\n" +
                        "   v_TextureCoordinates = a_TextureCoordinates;\n" +
                        "}";

        // The base colour is either the texture sample or the opaque u_Color. It is multiplied by
        // the interpolated ambient, diffuse and specular terms and the three products are summed.
        String mFragmentShader =
                "precision mediump float;\n" +
                        "\n" +
                        "uniform sampler2D u_TextureUnit;\n" +
                        "uniform bool u_enableTexture;\n" +
                        "uniform vec3 u_Color;\n" +
                        "\n" +
                        "varying vec4 ambient;\n" +
                        "varying vec4 diffuse;\n" +
                        "varying vec4 specular;\n" +
                        "varying vec2 v_TextureCoordinates;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    vec4 finalColor;\n" +
                        "    if(u_enableTexture){\n" +
                        "        finalColor=texture2D(u_TextureUnit, v_TextureCoordinates);\n" +
                        "    }else{\n" +
                        "        finalColor = vec4(u_Color,1.0);\n" +
                        "    }\n" +
                        "    gl_FragColor = finalColor*ambient+finalColor*specular+finalColor*diffuse;\n" +
                        "}";
        // The light colours are fixed in the vertex shader: ambient 0.15, diffuse 1.0 and specular
        // 0.4 per channel, with shininess 50. For example, an n·h of 0.9 gives 0.9^50 ≈ 0.005, so
        // highlights appear only where the half vector nearly lines up with the normal.
        this.program = new SpecularShader(mVertexShader, mFragmentShader);
    }


    @Override
    protected void drawContent(GLContext glContext) {
        // With no meshes, the program and lighting setup are skipped as well.
        if (models.size() == 0) {
            return;
        }

        glContext.enableDepthTest();
        program.useProgram();
        // Only view and projection are set at this level; no model matrix is passed here.
        program.setViewProjection(glContext.getProjectionMatrix(), glContext.getCamera().getViewMatrix());
        // Lighting comes from the camera's lighting state rather than from the context's.
        program.applyLighting(glContext, glContext.getCamera().getLighting());
        for (MeshLayer layer : models) {
            layer.draw(glContext);
        }
    }

    @Override
    public int getDrawMode() {
        // Fixed draw mode for this layer.
        return 6;
    }

    @Override
    public void release() {
        super.release();
        // The layer is hidden before its meshes are freed.
        setVisible(false);
        for (MeshLayer layer : models) {
            layer.release();
        }
        models.clear();
        // Dispatcher tasks tagged "tag_model_task" are cancelled after the mesh list is cleared.
        context.getTaskDispatcher().cancelByTag("tag_model_task");
    }
}
