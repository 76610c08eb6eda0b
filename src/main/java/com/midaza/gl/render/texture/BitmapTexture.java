/*
 * Uploads a bitmap as a GL texture and draws it as a quad anchored at a map coordinate, and can
 * also cull it or measure it on screen. create builds the instance with clamped anchors. For a
 * usable bitmap, uploadBitmap converts the coordinate to view space, sizes the quad from the
 * scaled bitmap, fills the vertex and texture-coordinate buffers and sets loadState to 1;
 * otherwise loadState becomes -1. draw needs setProgram first, rebuilds the model matrix from
 * translationMatrix and the current camera each frame, skips textures outside the view only when
 * the camera is close, and issues a four-vertex triangle strip. getBounds returns a padded screen
 * rectangle, or null when not loaded, not in view or without a position.
 */
package com.midaza.gl.render.texture;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.vector.Vector3;
import com.midaza.gl.shader.ShaderProgram;
import com.midaza.gl.shader.TextureProgram;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.MathUtils;
import com.midaza.gl.util.TextureUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 基于内存存储的二维纹理
 */
public class BitmapTexture extends BaseTexture {
    /**
     * u,v pairs in the same strip order as the vertices: top-left (0,0), bottom-left (0,1),
     * top-right (1,0), bottom-right (1,1).
     */
    private static final float[] TEX_COORDS = {
            0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f
    };
    /* The anchor at the component level */
    private float anchorU;
    /**
     * Anchors are fractions of the quad's width and height, 0.5 being the centre; uploadBitmap
     * turns them into offsetX and offsetY.
     */
    private float anchorV;
    /* 锚点偏移 */
    private float offsetX;
    /**
     * The anchor shift in GL units, applied to the model matrix after the camera matrix in draw.
     */
    private float offsetY;
    /* The alpha. */
    private float alpha;
    /* 纹理位置的视图坐标 */
    private float viewX;
    /**
     * The view-space anchor position, which is also the centre handed to the camera cull test
     * together with radius.
     */
    private float viewY;
    /**
     * 纹理需要显示的地理位置，用于判断当前纹理是否需要显示在屏幕上
     */
    private Coordinate position = null;
    /* 纹理半径，用于判断是否需要绘制纹理 */
    private double radius = 0.05888999998569488525390625;
    /* Vertex buffer */
    private FloatBuffer vertexBuffer;
    /* Texture coordinate buffer */
    private FloatBuffer texCoordBuffer;
    /* Shader program */
    private TextureProgram program;
    /* Matrix */
    private Matrix4 matrix = new Matrix4();
    /**
     * Set once in uploadBitmap; draw rebuilds matrix from it every frame, so the texture follows
     * camera moves.
     */
    private Matrix4 translationMatrix = new Matrix4();

    /**
     * Full opacity, with the anchor at the quad centre.
     */
    private BitmapTexture() {
        alpha = 1.0f;
        anchorU = 0.5f;
        anchorV = 0.5f;
    }

    /**
     * Anchors are clamped to [0,1], so 1.5 becomes 1 and -0.2 becomes 0.
     */
    private BitmapTexture(float anchorX, float anchorY) {
        alpha = 1.0f;
        anchorU = anchorX;
        anchorV = anchorY;
        anchorU = MathUtils.clamp(anchorU, 0.0f, 1.0f);
        anchorV = MathUtils.clamp(anchorV, 0.0f, 1.0f);
    }

    /**
     * 创建一个纹理
     *
     * @param context  上下文
     * @param position 纹理位置
     * @param bitmap   bitmap
     * @param scale    放大因子
     * @param anchorX  位置偏移: [0,1], 0 表示左下角，1 表示右上角
     * @param anchorY  位置偏移: [0,1], 0 表示左下角，1 表示右上角
     */
    public static BitmapTexture create(GLContext context, Coordinate position, Bitmap bitmap, float scale, float anchorX, float anchorY) {
        // A null or recycled bitmap still yields an instance, marked -1, so that draw and
        // getBounds do nothing with it.
        BitmapTexture texture = new BitmapTexture(anchorX, anchorY);
        if (bitmap == null || bitmap.isRecycled()) {
            texture.loadState = -1;
        } else {
            texture.uploadBitmap(context, position, bitmap, scale);
        }
        return texture;
    }


    /**
     * Half extents are the scaled pixel size / 2 / 600 in GL units. For example, a 240 px bitmap
     * at scale 0.5 gives 120 px, so halfGlWidth is 0.1; on a 1080 px wide viewport, width becomes
     * 0.1 * 1080 = 108.
     */
    private void uploadBitmap(GLContext context, Coordinate position, Bitmap bitmap, float scale) {
        if (bitmap == null || bitmap.isRecycled()) {
            Logger.logError("BitmapTexture", "Could not decode the bitmap.");
            return;
        }
        // Frees an earlier upload before textureId is replaced.
        if (textureId != 0) {
            int[] textures = new int[]{
                    textureId
            };
            GLES20.glDeleteTextures(1, textures, 0);
        }
        this.position = position;
        int scaledWidth = (int) (bitmap.getWidth() * scale);
        int scaledHeight = (int) (bitmap.getHeight() * scale);
        textureId = TextureUtils.createTexture(bitmap, false);

        // position is dereferenced here, so it must be non-null whenever the bitmap is usable.
        viewX = (float) context.toViewX(position.x);
        viewY = (float) context.toViewY(position.y);
        // translationMatrix holds the translation to the anchor's view position. The camera
        // matrix is multiplied onto it again on every draw.
        translationMatrix.translate(viewX, viewY, 0);
        float halfGlWidth = (scaledWidth / 2.0f) / 600;
        float halfGlHeight = (scaledHeight / 2.0f) / 600;
        float vpW = context.getViewportWidth();
        float vpH = context.getViewportHeight();
        // Reduces to halfGlWidth * vpW; the int casts below truncate it.
        float absWidth = halfGlWidth * 2 / 2 * vpW;
        float absHeight = halfGlHeight * 2 / 2 * vpH;
        width = (int) absWidth;
        height = (int) absHeight;
        // Corners are given in strip order top-left, bottom-left, top-right, bottom-right and
        // centred on the origin, so the translation places the quad's centre.
        float[] vertices = new float[]{
                -halfGlWidth, halfGlHeight, -halfGlWidth, -halfGlHeight, halfGlWidth, halfGlHeight, halfGlWidth, -halfGlHeight
        };
        /*
         * The component has a custom anchor.
         */
        offsetX = (anchorU - 0.5f) * halfGlWidth * 2;
        // anchorV 1 gives +halfGlHeight, 0 gives -halfGlHeight, and 0.5 gives no shift.
        offsetY = (anchorV - 0.5f) * halfGlHeight * 2;
        // The larger half extent serves as a bounding radius for the frustum check.
        radius = halfGlWidth > halfGlHeight ? halfGlWidth : halfGlHeight;
        // Client-side glVertexAttribPointer needs direct, native-order buffers; put leaves the
        // position at the end, which draw rewinds.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertices);
        texCoordBuffer = ByteBuffer.allocateDirect(TEX_COORDS.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(TEX_COORDS);
        // Provisional matrix from the camera as it is now; draw overwrites it.
        matrix = translationMatrix.multiply(context.getCameraModelMatrix());
        loadState = 1;
    }


    /**
     * Any program that is not a TextureProgram throws ClassCastException here; draw dereferences
     * program, so this must be called before drawing a loaded texture.
     */
    public void setProgram(ShaderProgram program) {
        this.program = (TextureProgram) program;
    }


    @Override
    public void draw(GLContext context) {
        if (loadState != 1) {
            return;
        }
        // Recomputed every frame: the anchor translation combined with the current camera model
        // matrix, then shifted by the anchor offset.
        matrix = translationMatrix.multiply(context.getCameraModelMatrix());
        matrix.translate(offsetX, offsetY, 0);
        // Culling runs only while the camera distance squared is below 20. At 20 and above the texture is always drawn.
        if (context.getCameraDistanceSq() < 20) {
            if (!isInView(context)) return;
        }
        program.setTransform(context.getProjectionMatrix(), context.getCamera().getViewMatrix(), matrix, textureId);
        program.setOpacity(alpha);

        // Both buffers are rewound to 0 because put left them at their end; each vertex is 2
        // tightly packed floats.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(program.positionAttribLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.positionAttribLocation);

        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(program.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(program.getTexCoordLocation());

        // Four strip vertices form two triangles covering the quad; unbinding afterwards leaves no
        // texture bound for later draws.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Tests the view-space anchor point, not the offset centre, using radius, the current frustum
     * planes, field of view and viewport aspect ratio.
     */
    private boolean isInView(GLContext context) {
        return context.getCamera().isInView(new Vector3(viewX, viewY, 0), radius, context.getFarPlane(),
                context.getNearPlane(), context.getFieldOfView(), (float) context.getViewportWidth() / context.getViewportHeight());
    }

    /**
     * Returns null when no position was set.
     */
    private Coordinate toScreen(GLContext context) {
        return null == position ? null : context.mapToScreen(position);
    }

    public RectF getBounds(GLContext context) {
        if (loadState != 1) {
            return null;
        }
        // Unlike draw, this cull check applies at any camera distance.
        if (!isInView(context)) {
            return null;
        }

        Coordinate screen = toScreen(context);
        if (screen == null) {
            return null;
        }

        // The full width and height are used as half extents, so the rectangle spans twice the
        // texture size plus 10 px on each side; width 108 at screen x 500 spans 382 to 618.
        float halfWidth = getWidth();
        float halfHeight = getHeight();
        float padding = 10.0f;
        return new RectF((float) screen.x - halfWidth - padding, (float) screen.y - halfHeight - padding,
                (float) screen.x + halfWidth + padding, (float) screen.y + halfHeight + padding);
    }
}
