/*
 * Turns line features into textured triangle meshes for an OpenGL ES 2.0 map layer and draws them.
 * drawNavigationLine looks up a marker style, loads and caches the texture for its icon, and hands
 * the feature to addLine. addLine records the feature in the collection and builds meshes with
 * either triangle or round joins. Each builder walks the simplified line one segment at a time,
 * emits a four-vertex strip per segment plus a fill mesh at each corner, and carries the inner
 * corner point of one joint into the next segment. All meshes go into one list that drawContent
 * draws in insertion order with a single texture shader, and removeById and clearAll drop meshes
 * by feature id or all at once.
 */
package com.midaza.gl.layer2;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.buffer.VertexBuffer;
import com.midaza.gl.matrix.Matrix4;
import com.midaza.gl.vector.Vector2;
import com.midaza.gl.vector.Vector4;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.shader.TextureShader;
import com.midaza.gl.style.StyleData;
import com.midaza.gl.util.BitmapLoader;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.util.TextureUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.linemerge.LineMerger;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Vertex positions are fixed when a line is added: each is (coordinate − context translate) /
 * getSkewAngle(), with z from the style and w = 1. The model matrix at draw time is identity, so a
 * mesh keeps the context values from the moment its line was added.
 */
public class NavigationLineLayer extends BaseLayer {
    /**
     * Holds a GL texture name and the source bitmap's pixel size; width / height sets how far the
     * texture's u coordinate advances per unit of line length.
     */
    private static class TextureInfo{
        public int textureId;
        public int width;
        public int height;
        public TextureInfo(int t, int w, int h){
            textureId = t;
            width = w;
            height = h;
        }
    }

    /**
     * addLine picks the builder from joinType: TRIANGLE fills each corner with one triangle, ROUND
     * fills it with a fan of one-degree steps.
     */
    public enum LineJoin{
        TRIANGLE, //加粗折线,拐角时是个三角形
        ROUND //圆角拐角
    }

    /**
     * 单个定义的多边形
     */
    private interface Mesh {
        /**
         * Called from drawContent after the program and matrices are set; each implementation
         * binds its own texture and attributes and issues its own glDrawArrays.
         */
        void draw();
        /**
         * Called by removeById and clearAll just before the mesh leaves the list; the DrawCommand
         * body is empty.
         */
        void release();
        /**
         * Every mesh built for one feature carries that feature's id, so removeById removes its
         * segments and corner fills together.
         */
        String getFeatureId();
    }

    /**
     * One mesh: its vertex array, the texture to bind and the feature id that removeById matches.
     * Every call in this class passes a null uv array.
     */
    private static abstract class DrawCommand implements Mesh {
        /**
         * Interleaved x, y, z, w, u, v floats per vertex; the vertex count given at construction
         * is what glDrawArrays draws.
         */
        protected VertexBuffer vertexData;
        protected String featureId;
        /**
         * GL texture name, shared by every mesh built from the same icon through textureCache.
         */
        protected int texture;

        protected DrawCommand(int texture, String featureId, float[] vertexArray,int vertexCount, float[] uvArray) {
            vertexData = new VertexBuffer(vertexArray, vertexCount, uvArray);
            this.featureId = featureId;
            this.texture = texture;
        }

        public String getFeatureId() {
            return featureId;
        }

        @Override
        public void release() {
        }
    }


    //画线
    private TextureShader shader;
    /**
     * Drawn in insertion order with depth testing off, so a corner fill added after its segment
     * paints over it where they overlap.
     */
    private ArrayList<Mesh> drawables;
    /**
     * Features passed to addLine; removeById and clearAll keep it in step with drawables.
     */
    private FeatureCollection features;
    //每个顶点6个float,共24字节
    private int vertexStride = 24;

    /**
     * Starts as ROUND and no statement in this class assigns it, so addLine takes the round-join
     * path.
     */
    private LineJoin joinType = LineJoin.ROUND;

    //缓存图标
    private final HashMap<String, TextureInfo> textureCache = new HashMap<String, TextureInfo>();
   
    public NavigationLineLayer(GLContext context, String name) {
        super(context, name);
        drawables = new ArrayList<Mesh>();
        features = new FeatureCollection();
        // The vertex shader multiplies the projection, view and model matrices onto a_Position and
        // passes a_TextureCoor through. The fragment shader outputs only the texture sample, so
        // the line's colour and transparency come entirely from the icon image.
        shader = new TextureShader("uniform mat4 viewMatrix;\nuniform mat4 projectionMatrix;\nuniform mat4 modelMatrix;\nattribute vec4 a_Position;\nattribute vec2 a_TextureCoor;\nattribute vec3 a_Color;\nvarying vec2 v_TextureCoor;\nvoid main()\n{\n    v_TextureCoor = a_TextureCoor;\n    gl_Position = projectionMatrix*viewMatrix*modelMatrix*a_Position;\n}\n",
                "precision mediump float; \nuniform sampler2D u_TextureUnit;\nvarying vec4 v_Color;\nvarying vec2 v_TextureCoor;\nvoid main()\n{\n     gl_FragColor = texture2D(u_TextureUnit, v_TextureCoor);\n}");
    }

    /**
     * The sign of the normal follows Vector2.perpendicular; the builders call p + offset and p −
     * offset the two sides and only need them to be opposite.
     */
    private Vector2 segmentNormal(Coordinate p1, Coordinate p2){
        Vector2 vector = new Vector2((float)(p2.x - p1.x), (float)(p2.y - p1.y));
        // Returns the unit normal of p1→p2, across the segment. Offsets of lineWidth / 2
        // along it give the two edges, so width 10 puts them 5 units either side of the
        // centreline.
        return Vector2.normalize(Vector2.perpendicular(vector));
    }

    /**
     * 增加多段线的多次三角计算方法
     */
    private void addTriangleSegments(Feature feature,TextureInfo info, float lineWidth, float z){
        //纹理宽高比
        float tempWidth = lineWidth;
        // Float division of the bitmap's pixel width by its height, e.g. a 64 × 32 icon gives 2.
        double texRatio = (float)info.width / info.height;

        int textureId = info.textureId;
        // Read once per call and applied to every vertex of this feature; later changes to the
        // context do not move meshes already built.
        double screenX = context.getTranslateX();
        double screenY = context.getTranslateY();
        float scaleSize = context.getSkewAngle();
        String id = feature.getId();
        // The feature geometry must be a LineString; any other geometry type fails this cast.
        LineString geom = (LineString)feature.getGeometry();

        LineMerger merger = new LineMerger();
        merger.add(geom);
        // Only the first merged line string is walked below.
        ArrayList segment = (ArrayList) merger.getMergedLineStrings();
        LineString line = (LineString) segment.get(0);
        // Collinear points give no corner to join (and no inner crossing point), so they are dropped.
        Coordinate[] controls = DouglasPeuckerSimplifier.simplify(line, 0).getCoordinates();
        int length = controls.length;
        // prevOtherP2 and prevSegmentIsRight carry the previous corner's inner crossing point and
        // turn side into the next pass; 0 in prevSegmentIsRight means the previous turn was not
        // right.
        Coordinate prevOtherP2 = null;
        int prevSegmentIsRight = 0;
        // Each pass handles segment p1→p2, with p3 the following control point. With two points
        // the loop runs once and takes the last-segment branch, and with fewer than two it adds no
        // mesh.
        for(int i = 0; i < length - 1 ; i++){
            Coordinate p1 = controls[i];
            Coordinate p2 = controls[i+1];
            Coordinate p3 = null;
            double d = p2.distance(p1);
            // u at the segment's far end is 0.5 × texRatio × d / width: a ratio of 2, width 10 and
            // a 100-unit segment give 2 / (10 / 100) × 0.5 = 10.
            float tempTexRight = (float)(texRatio / (tempWidth / d)) * 0.5f;

            // p3 stays null only for the final segment, which selects the last-segment branch
            // below.
            if(i != length - 2)
                p3 = controls[i + 2];
            Vector2 normal = segmentNormal(p1, p2);
            // Half-width offsets along this segment's normal.
            double offsetX = tempWidth / 2 * (normal.getX());
            double offsetY = tempWidth / 2 * (normal.getY());

            // midP1 and midP2 are the segment's square-ended corners at p2, on the + and − sides.
            Coordinate midP1 = new Coordinate((p2.x  + offsetX), (p2.y  + offsetY));
            Coordinate midP2=new Coordinate((p2.x  - offsetX), (p2.y  - offsetY));

            Coordinate[] cs = {
                    new Coordinate((p1.x - offsetX), (p1.y -  offsetY)),
                    new Coordinate((p1.x + offsetX), (p1.y + offsetY)),
                    midP1,
                    midP2,
                    new Coordinate((p1.x - offsetX), (p1.y  - offsetY)),
            };
            // segmentQuad is the full-width rectangle of p1→p2, its ring closed by repeating the
            // first corner as a JTS polygon requires.
            Polygon segmentQuad = MapEngine.GEOMETRY_FACTORY.createPolygon(cs);

            float[] vertexData = null;

            //走到最后一段,直接放四个点
            if(p3 == null){
                vertexData = new float[24];
                int offset = 0;

                // First segment that is also the last: square start at p1 with u = 0 on both
                // edges.
                if(prevOtherP2 == null){
                    vertexData[ offset++ ] = (float)( p1.x - offsetX - screenX ) / scaleSize;
                    vertexData[ offset++ ] = (float)( p1.y - offsetY - screenY ) / scaleSize;
                    vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                    vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 0f;

                    vertexData[ offset++ ] = (float)( p1.x + offsetX - screenX ) / scaleSize;
                    vertexData[ offset++ ] = (float)( p1.y + offsetY - screenY ) / scaleSize;
                    vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                    vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 1f;

                }else{

                    Vector2 vec1 = null;
                    // The start edge follows the previous corner: the inner side begins at
                    // prevOtherP2 and the outer side at this segment's own edge point at p1; vec1
                    // measures how far the inner start lies from the edge point on its side.
                    if(prevSegmentIsRight != 0){
                        vec1 = new Vector2( (float)( p1.x + offsetX - prevOtherP2.x ), (float)( p1.y + offsetY - prevOtherP2.y ) );
                    }else{
                        vec1 = new Vector2( (float)( p1.x - offsetX - prevOtherP2.x ), (float)( p1.y - offsetY - prevOtherP2.y ) );
                    }

                    double firstSegLen = vec1.length();
                    // tempTexRight − tempPrevRight works out to 0.5 × texRatio × firstSegLen /
                    // width. With ratio 2, width 10 and firstSegLen 3, the inner start point gets
                    // u = 0.3 instead of 0.
                    float tempPrevRight = (float)(texRatio / (tempWidth / (d - firstSegLen))) * 0.5f;
                    // Previous turn right: the inner corner is on the + side (v = 1), so the −
                    // edge starts at p1 − offset.
                    if(prevSegmentIsRight != 0){
                        vertexData[ offset++ ] = (float)( p1.x - offsetX - screenX ) / scaleSize;
                        vertexData[ offset++ ] = (float)( p1.y - offsetY - screenY ) / scaleSize;
                        vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                        vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 0f;

                        vertexData[ offset++ ] = (float)( prevOtherP2.x - screenX ) / scaleSize;
                        vertexData[ offset++ ] = (float)( prevOtherP2.y - screenY ) / scaleSize;
                        vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                        vertexData[ offset++ ] = tempTexRight - tempPrevRight; vertexData[ offset++ ] = 1f;

                    }else{
                        // Previous turn left: the inner corner is on the − side (v = 0), and the +
                        // edge starts at p1 + offset.
                        vertexData[ offset++ ] = (float)( prevOtherP2.x - screenX ) / scaleSize;
                        vertexData[ offset++ ] = (float)( prevOtherP2.y - screenY ) / scaleSize;
                        vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                        vertexData[ offset++ ] = tempTexRight - tempPrevRight; vertexData[ offset++ ] = 0f;

                        vertexData[ offset++ ] = (float)( p1.x + offsetX - screenX ) / scaleSize;
                        vertexData[ offset++ ] = (float)( p1.y + offsetY - screenY ) / scaleSize;
                        vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                        vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 1f;
                    }

                }

                // The strip alternates − and + sides, so the two start and two end vertices form
                // two triangles covering the quad.
                vertexData[offset++]=(float)(p2.x - offsetX - screenX) / scaleSize;
                vertexData[offset++]=(float)(p2.y - offsetY - screenY) / scaleSize;
                vertexData[offset++]=z;
                vertexData[offset++]=1f;
                vertexData[offset++]=tempTexRight;
                vertexData[offset++]=0f;

                vertexData[offset++]=(float)(p2.x + offsetX - screenX) / scaleSize;
                vertexData[offset++]=(float)(p2.y + offsetY - screenY) / scaleSize;
                vertexData[offset++]=z;
                vertexData[offset++]=1f;
                vertexData[offset++]=tempTexRight;
                vertexData[offset++]=1f;

                // The 4 passed as vertexCount is what draw() hands to glDrawArrays through
                // getVertexCount() as the count. The four strip vertices make the
                // triangles v0 v1 v2 and v1 v2 v3.
                Mesh tmp = new DrawCommand(textureId, id, vertexData, 4, null){
                    // Each mesh binds its texture and both attribute pointers itself, because
                    // meshes with different arrays are drawn one after another.
                    public void draw(){
                        shader.bindTexture(texture);
                        vertexData.bindAttribute(0, shader.positionAttribLocation, 4, vertexStride);
                        vertexData.bindAttribute(4, shader.textureCoordLocation, 2, vertexStride);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexData.getVertexCount());
                    }
                };
                drawables.add(tmp);
                // Returning here ends the walk; the last segment has no corner after it.
                return;
            }

            // Normal of the next segment, used both for the turn side and for its edge points at
            // p2.
            Vector2 nextNormal = segmentNormal(p2, p3);

            //调整拐点
            /* 这边调整拐点:
            1.通过两个方向向量的bearing角来判断出当前线段在上一条线段的方向,二:上还是下
            */
            double bearing1 = nextNormal.bearing();
            double bearing2 = normal.bearing();
            double otherBearing = bearing1 - bearing2;  //注意角度大于180度
            // The difference of bearings is wrapped into [−180, 180]: a current bearing of 350 and
            // a next bearing of 10 give −340, which becomes 20, a right turn.
            if(otherBearing > 180.0)
                otherBearing -= 360.0f;
            else if(otherBearing < -180.0)
                otherBearing += 360.0f;

            // isRight true puts the inner corner on the + side: the strip below ends at
            // otherStartP1 with v = 1 and the fill triangle goes on the − side.
            boolean isRight = otherBearing > 0.0;

            //p2的第二个点
            double offsetXTemp=lineWidth / 2 * (nextNormal.getX());
            double offsetYTemp=lineWidth / 2 * (nextNormal.getY());

            //新线段在p2处的两侧点
            Coordinate otherP1 = new Coordinate( (p2.x - offsetXTemp), (p2.y - offsetYTemp) );
            Coordinate otherP2 = new Coordinate( (p2.x + offsetXTemp), (p2.y + offsetYTemp) );

            //构造下一段的多边形
            Coordinate[] nextCorners = {
                    otherP1,
                    otherP2,
                    new Coordinate( (p3.x + offsetXTemp), (p3.y + offsetYTemp) ),
                    new Coordinate( (p3.x - offsetXTemp), (p3.y - offsetYTemp) ),
                    otherP1
            };

            Polygon nextQuad = MapEngine.GEOMETRY_FACTORY.createPolygon(nextCorners);
            //通过两个多边形的相交多边形来判断拐点
            Geometry inter = nextQuad.intersection(segmentQuad);

            // The intersection's vertices are corners of either rectangle lying inside the other
            // plus the points where their edges cross; the last coordinate repeats the first to
            // close the ring, and the loop skips it.
            Coordinate[] interChord = inter.getCoordinates();

            ArrayList<Coordinate> chord = new ArrayList<Coordinate>();
            chord.add(midP1); chord.add(midP2); chord.add(otherP1); chord.add(otherP2);
            Coordinate otherStartP1 = null;
            // Any vertex equal to none of the four edge points at p2 and not equal to p2 is taken
            // as otherStartP1, the point where the two segments' inner edges cross; if several
            // qualify, the last one wins.
            for(int cIndex = 0; cIndex < interChord.length - 1; cIndex++){
                Coordinate temp = interChord[cIndex];
                if(temp.equals(midP1)){
                    chord.remove(midP1);
                }else if(temp.equals(midP2)){
                    chord.remove(midP2);
                }else if(temp.equals( otherP1 ) ){
                    chord.remove(otherP1);
                }else if(temp.equals( otherP2 ) ){
                    chord.remove(otherP2);
                }else{
                    if(!p2.equals(temp)){
                    otherStartP1 = temp;
                        chord.add(temp);
                    }
                }
            }

            //构建
            vertexData = new float[24];

            int offset = 0;

            // Start edge built as in the last-segment branch: square at p1 for the first segment,
            // otherwise from the previous corner.
            if(prevOtherP2 == null){

                vertexData[ offset++ ] = (float)( p1.x - offsetX - screenX ) / scaleSize;
                vertexData[ offset++ ] = (float)( p1.y - offsetY - screenY ) / scaleSize;
                vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 0f;

                vertexData[ offset++ ] = (float)( p1.x + offsetX - screenX ) / scaleSize;
                vertexData[ offset++ ] = (float)( p1.y + offsetY - screenY ) / scaleSize;
                vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 1f;

            }else{

                Vector2 vec1 = null;
                if(prevSegmentIsRight != 0){
                    vec1 = new Vector2( (float)( p1.x + offsetX - prevOtherP2.x ), (float)( p1.y + offsetY - prevOtherP2.y ) );
                }else{
                    vec1 = new Vector2( (float)( p1.x - offsetX - prevOtherP2.x ), (float)( p1.y - offsetY - prevOtherP2.y ) );
                }

                double firstSegLen = vec1.length();
                float tempPrevRight = (float)(texRatio / (tempWidth / (d - firstSegLen))) * 0.5f;

                if(prevSegmentIsRight != 0){
                    vertexData[ offset++ ] = (float)( p1.x - offsetX - screenX ) / scaleSize;
                    vertexData[ offset++ ] = (float)( p1.y - offsetY - screenY ) / scaleSize;
                    vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                    vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 0f;

                    vertexData[ offset++ ] = (float)( prevOtherP2.x - screenX ) / scaleSize;
                    vertexData[ offset++ ] = (float)( prevOtherP2.y - screenY ) / scaleSize;
                    vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                    vertexData[ offset++ ] = tempTexRight - tempPrevRight; vertexData[ offset++ ] = 1f;

                }else{
                    vertexData[ offset++ ] = (float)( prevOtherP2.x - screenX ) / scaleSize;
                    vertexData[ offset++ ] = (float)( prevOtherP2.y - screenY ) / scaleSize;
                    vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                    vertexData[ offset++ ] = tempTexRight - tempPrevRight; vertexData[ offset++ ] = 0f;

                    vertexData[ offset++ ] = (float)( p1.x + offsetX - screenX ) / scaleSize;
                    vertexData[ offset++ ] = (float)( p1.y + offsetY - screenY ) / scaleSize;
                    vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                    vertexData[ offset++ ] = 0f; vertexData[ offset++ ] = 1f;
                }

            }

            // lineLength is the distance from this segment's square end at p2 on the inner side to
            // the crossing point.
            double lineLength;
            //距离直接使用欧拉距离
            if(isRight)
                lineLength = new Vector2( (float)( p2.x + offsetX - otherStartP1.x ), (float)( p2.y + offsetY - otherStartP1.y ) ).length();
            else
                lineLength = new Vector2( (float)( p2.x - offsetX - otherStartP1.x ), (float)( p2.y - offsetY - otherStartP1.y ) ).length();

            // u at the inner end is 0.5 × texRatio × (d − lineLength) / width, while the outer end
            // keeps tempTexRight. Ratio 2, width 10, d 100 and lineLength 2 give 9.8 against 10.
            float tempCurrentRight = (float)( texRatio / (tempWidth / (d - lineLength)) ) * 0.5f;

            // Right turn: the outer end p2 − offset (v = 0), then the inner crossing point (v =
            // 1).
            if(isRight){
                vertexData[ offset++ ] = (float)( p2.x - offsetX  - screenX ) / scaleSize;
                vertexData[ offset++ ] = (float)( p2.y - offsetY  - screenY ) / scaleSize;
                vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                vertexData[ offset++ ] = tempTexRight; vertexData[ offset++ ] = 0f;

                vertexData[ offset++ ] = (float)( otherStartP1.x - screenX ) / scaleSize;
                vertexData[ offset++ ] = (float)( otherStartP1.y - screenY ) / scaleSize;
                vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                vertexData[ offset++ ] =  tempCurrentRight; vertexData[ offset++ ] = 1f;

            }else{
                // Left turn: the inner crossing point on the − side (v = 0), then the outer end p2
                // + offset (v = 1).
                vertexData[ offset++ ] = (float)( otherStartP1.x  - screenX ) / scaleSize;
                vertexData[ offset++ ] = (float)( otherStartP1.y  - screenY ) / scaleSize;
                vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                vertexData[ offset++ ] = tempCurrentRight; vertexData[ offset++ ] = 0f;

                vertexData[ offset++ ] = (float)( p2.x + offsetX  - screenX ) / scaleSize;
                vertexData[ offset++ ] = (float)( p2.y + offsetY  - screenY ) / scaleSize;
                vertexData[ offset++ ] = z; vertexData[ offset++ ] = 1f;
                vertexData[ offset++ ] = tempTexRight; vertexData[ offset++ ] = 1f;
            }

            Mesh newMesh = new DrawCommand(textureId, id, vertexData, 4, null){
                public void draw(){
                    shader.bindTexture(texture);
                    vertexData.bindAttribute(0, shader.positionAttribLocation, 4, vertexStride);
                    vertexData.bindAttribute(4, shader.textureCoordLocation, 2, vertexStride);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexData.getVertexCount());
                }
            };

            // The segment strip goes into drawables before its corner fill, so the fill is drawn
            // after it.
            drawables.add(newMesh);

            //加线的拐点填充
            if(!isRight){
                // Left turn: the gap on the + side is closed by the triangle from this segment's +
                // end, the crossing point and the next segment's + start.
                addJoinTriangle(feature, info, z, midP1, otherStartP1, new Coordinate( (p2.x + offsetXTemp), (p2.y + offsetYTemp) ) );
            }else{
                // Right turn: the same triangle on the − side, from the next segment's − start,
                // the crossing point and midP2.
                addJoinTriangle(feature, info, z, new Coordinate( (p2.x - offsetXTemp), (p2.y - offsetYTemp) ), otherStartP1, midP2 );
            }

            // Stored for the next pass, whose start edge begins at otherStartP1 on the same side.
            prevSegmentIsRight = isRight ? 1 : 0;
            prevOtherP2 = otherStartP1;

        }
    }

    /**
     * 添加多段线时的圆角算法
     */
    private void addRoundSegments(Feature feature,TextureInfo info, float lineWidth, float z) {
        //纹理宽高比
        float tempWidth = lineWidth;
        // Same u scale as the triangle builder, but here each segment's u restarts at 0 at its
        // start edge.
        double texRatio = (float) info.width / info.height;

        int textureId = info.textureId;
        double screenX = context.getTranslateX();
        double screenY = context.getTranslateY();
        float scaleSize = context.getSkewAngle();
        String id = feature.getId();
        // As in addTriangleSegments, a geometry that is not a LineString fails this cast, and only
        // the first merged line is walked.
        LineString geom = (LineString) feature.getGeometry();

        LineMerger merger = new LineMerger();
        merger.add(geom);
        ArrayList segment = (ArrayList) merger.getMergedLineStrings();
        LineString line = (LineString) segment.get(0);
        // Collinear points give no corner to join (and no inner crossing point), so they are dropped.
        Coordinate[] controls = DouglasPeuckerSimplifier.simplify(line, 0).getCoordinates();
        int length = controls.length;
        Coordinate prevOtherP2 = null;
        // true means the previous corner was a right turn, so its crossing point lies on the +
        // side.
        boolean prevSegmentIsRight = false;
        for (int i = 0; i < length - 1; i++) {
            Coordinate p1 = controls[i];
            Coordinate p2 = controls[i + 1];
            Coordinate p3 = null;
            if (i != length - 2)
                p3 = controls[i + 2];
            Vector2 normal = segmentNormal(p1, p2);

            double offsetX = tempWidth / 2 * (normal.getX());
            double offsetY = tempWidth / 2 * (normal.getY());

            // midP1 and midP2 are the square end corners at p2; this builder uses them only to
            // form segmentQuad.
            Coordinate midP1 = new Coordinate((p2.x + offsetX), (p2.y + offsetY));
            Coordinate midP2 = new Coordinate((p2.x - offsetX), (p2.y - offsetY));

            Coordinate[] cs = {
                    new Coordinate((p1.x - offsetX), (p1.y - offsetY)),
                    new Coordinate((p1.x + offsetX), (p1.y + offsetY)),
                    midP1,
                    midP2,
                    new Coordinate((p1.x - offsetX), (p1.y - offsetY)),
            };

            Polygon segmentQuad = MapEngine.GEOMETRY_FACTORY.createPolygon(cs);

            float[] vertexData = null;

            //走到最后一段,直接放四个点
            if (p3 == null) {
                vertexData = new float[24];
                int offset = 0;

                if (prevOtherP2 == null) {

                    vertexData[offset++] = (float) (p1.x - offsetX - screenX) / scaleSize;
                    vertexData[offset++] = (float) (p1.y - offsetY - screenY) / scaleSize;
                    vertexData[offset++] = z;
                    vertexData[offset++] = 1f;
                    vertexData[offset++] = 0f;
                    vertexData[offset++] = 0f;

                    vertexData[offset++] = (float) (p1.x + offsetX - screenX) / scaleSize;
                    vertexData[offset++] = (float) (p1.y + offsetY - screenY) / scaleSize;
                    vertexData[offset++] = z;
                    vertexData[offset++] = 1f;
                    vertexData[offset++] = 0f;
                    vertexData[offset++] = 1f;

                } else if (prevSegmentIsRight) {

                    // Previous turn right: the start edge runs from prevOtherP2 − 2 × offset to
                    // prevOtherP2, square to this segment. The far end lands on the previous fan's
                    // last rim point, because offset here equals the previous pass's offsetTemp.
                    float prevTempTexRight;

                    vertexData[offset++] = (float) (prevOtherP2.x - offsetX * 2 - screenX) / scaleSize;
                    vertexData[offset++] = (float) (prevOtherP2.y - offsetY * 2 - screenY) / scaleSize;
                    vertexData[offset++] = z;
                    vertexData[offset++] = 1f;
                    // u is 0 at both start vertices, so the texture restarts at every corner.
                    vertexData[offset++] = prevTempTexRight = 0f;
                    vertexData[offset++] = 0f;

                    vertexData[offset++] = (float) (prevOtherP2.x - screenX) / scaleSize;
                    vertexData[offset++] = (float) (prevOtherP2.y - screenY) / scaleSize;
                    vertexData[offset++] = z;
                    vertexData[offset++] = 1f;
                    vertexData[offset++] = prevTempTexRight;
                    vertexData[offset++] = 1f;

                } else {

                    // Previous turn left: the inner point is on the − side, and the outer start is
                    // prevOtherP2 + 2 × offset.
                    float prevTempTexRight;

                    vertexData[offset++] = (float) (prevOtherP2.x - screenX) / scaleSize;
                    vertexData[offset++] = (float) (prevOtherP2.y - screenY) / scaleSize;
                    vertexData[offset++] = z;
                    vertexData[offset++] = 1f;
                    vertexData[offset++] = prevTempTexRight = 0f;
                    vertexData[offset++] = 0f;

                    vertexData[offset++] = (float) (prevOtherP2.x + offsetX * 2 - screenX) / scaleSize;
                    vertexData[offset++] = (float) (prevOtherP2.y + offsetY * 2 - screenY) / scaleSize;
                    vertexData[offset++] = z;
                    vertexData[offset++] = 1f;
                    vertexData[offset++] = prevTempTexRight;
                    vertexData[offset++] = 1f;

                }

                // Length from the start point to p2 in texture units: ratio 2, width 10 and 30
                // units give 3.
                float tempCurrentRight = (float) (texRatio / (tempWidth / (prevOtherP2 == null ? p1.distance(p2) : prevOtherP2.distance(p2)))) * 0.5f;

                // Values below 1 become 0, so a segment shorter than 2 × width / texRatio gets u =
                // 0 at every vertex. For example, 8 units at ratio 2 and width 10 give 0.8, which
                // becomes 0.
                tempCurrentRight = (tempCurrentRight < 1f) ? 0f : tempCurrentRight;

                vertexData[offset++] = (float) (p2.x - offsetX - screenX) / scaleSize;
                vertexData[offset++] = (float) (p2.y - offsetY - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = tempCurrentRight;
                vertexData[offset++] = 0f;

                vertexData[offset++] = (float) (p2.x + offsetX - screenX) / scaleSize;
                vertexData[offset++] = (float) (p2.y + offsetY - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = tempCurrentRight;
                vertexData[offset++] = 1f;

                Mesh tmp = new DrawCommand(textureId, id, vertexData, 4, null) {
                    public void draw() {
                        shader.bindTexture(texture);
                        vertexData.bindAttribute(0, shader.positionAttribLocation, 4, vertexStride);
                        vertexData.bindAttribute(4, shader.textureCoordLocation, 2, vertexStride);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexData.getVertexCount());
                    }
                };
                drawables.add(tmp);
                return;
            }

            // The turn side and otherStartP1 are found below exactly as in addTriangleSegments.
            Vector2 nextNormal = segmentNormal(p2, p3);

            //调整拐点
            /* 这边调整拐点:
            1.通过两个方向向量的bearing角来判断出当前线段在上一条线段的方向,二:上还是下
            */
            double bearing1 = nextNormal.bearing();
            double bearing2 = normal.bearing();
            double otherBearing = bearing1 - bearing2;  //注意角度大于180度
            if (otherBearing > 180.0)
                otherBearing -= 360.0f;
            else if (otherBearing < -180.0)
                otherBearing += 360.0f;

            // isRight true: the inner crossing point is on the + side, so the strip's far edge and
            // the fan extend toward −.
            boolean isRight = otherBearing > 0.0;

            //p2的第二个点
            double offsetXTemp = lineWidth / 2 * (nextNormal.getX());
            double offsetYTemp = lineWidth / 2 * (nextNormal.getY());

            //新线段在p2处的两侧点
            Coordinate otherP1 = new Coordinate((p2.x - offsetXTemp), (p2.y - offsetYTemp));
            Coordinate otherP2 = new Coordinate((p2.x + offsetXTemp), (p2.y + offsetYTemp));

            //构造下一段的多边形
            Coordinate[] nextCorners = {
                    otherP1,
                    otherP2,
                    new Coordinate((p3.x + offsetXTemp), (p3.y + offsetYTemp)),
                    new Coordinate((p3.x - offsetXTemp), (p3.y - offsetYTemp)),
                    otherP1
            };

            Polygon nextQuad = MapEngine.GEOMETRY_FACTORY.createPolygon(nextCorners);
            //通过两个多边形的相交多边形来判断拐点
            Geometry inter = nextQuad.intersection(segmentQuad);

            Coordinate[] interChord = inter.getCoordinates();

            ArrayList<Coordinate> chord = new ArrayList<Coordinate>();
            chord.add(midP1);
            chord.add(midP2);
            chord.add(otherP1);
            chord.add(otherP2);

            Coordinate otherStartP1 = null;
            for (int cIndex = 0; cIndex < interChord.length - 1; cIndex++) {
                Coordinate temp = interChord[cIndex];
                if (temp.equals(midP1)) {
                    chord.remove(midP1);
                } else if (temp.equals(midP2)) {
                    chord.remove(midP2);
                } else if (temp.equals(otherP1)) {
                    chord.remove(otherP1);
                } else if (temp.equals(otherP2)) {
                    chord.remove(otherP2);
                } else {
                    if (!p2.equals(temp)) {
                        otherStartP1 = temp;
                        chord.add(temp);
                    }
                }
            }

            //构建
            vertexData = new float[24];

            int offset = 0;

            // The start edge uses the same three cases as the last-segment branch.
            if (prevOtherP2 == null) {

                vertexData[offset++] = (float) (p1.x - offsetX - screenX) / scaleSize;
                vertexData[offset++] = (float) (p1.y - offsetY - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = 0f;
                vertexData[offset++] = 0f;

                vertexData[offset++] = (float) (p1.x + offsetX - screenX) / scaleSize;
                vertexData[offset++] = (float) (p1.y + offsetY - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = 0f;
                vertexData[offset++] = 1f;

            } else if (prevSegmentIsRight) {

                float prevTempTexRight;

                vertexData[offset++] = (float) (prevOtherP2.x - offsetX * 2 - screenX) / scaleSize;
                vertexData[offset++] = (float) (prevOtherP2.y - offsetY * 2 - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = prevTempTexRight = 0f;
                vertexData[offset++] = 0f;

                vertexData[offset++] = (float) (prevOtherP2.x - screenX) / scaleSize;
                vertexData[offset++] = (float) (prevOtherP2.y - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = prevTempTexRight;
                vertexData[offset++] = 1f;

            } else {
                float prevTempTexRight;

                vertexData[offset++] = (float) (prevOtherP2.x - screenX) / scaleSize;
                vertexData[offset++] = (float) (prevOtherP2.y - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = prevTempTexRight = 0f;
                vertexData[offset++] = 0f;

                vertexData[offset++] = (float) (prevOtherP2.x + offsetX * 2 - screenX) / scaleSize;
                vertexData[offset++] = (float) (prevOtherP2.y + offsetY * 2 - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = prevTempTexRight;
                vertexData[offset++] = 1f;
            }

            //距离直接使用欧拉距离
            float tempCurrentRight = (float) (texRatio / (tempWidth / (prevOtherP2 == null ? p1.distance(otherStartP1) : prevOtherP2.distance(otherStartP1)))) * 0.5f;
            // Same clamp as for the last segment. The length here runs from the start point to the
            // crossing point rather than to p2.
            tempCurrentRight = (tempCurrentRight < 1f) ? 0f : tempCurrentRight;

            // Right turn: the strip ends on a square edge through the crossing point, from
            // otherStartP1 − 2 × offset (v = 0) to otherStartP1 (v = 1). The fan covers the outer
            // wedge beyond it.
            if (isRight) {
                vertexData[offset++] = (float) (otherStartP1.x - offsetX * 2 - screenX) / scaleSize;
                vertexData[offset++] = (float) (otherStartP1.y - offsetY * 2 - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = tempCurrentRight;
                vertexData[offset++] = 0f;

                vertexData[offset++] = (float) (otherStartP1.x - screenX) / scaleSize;
                vertexData[offset++] = (float) (otherStartP1.y - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = tempCurrentRight;
                vertexData[offset++] = 1f;
            } else {
                // Left turn: the mirror case, ending at otherStartP1 + 2 × offset.
                vertexData[offset++] = (float) (otherStartP1.x - screenX) / scaleSize;
                vertexData[offset++] = (float) (otherStartP1.y - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = tempCurrentRight;
                vertexData[offset++] = 0f;

                vertexData[offset++] = (float) (otherStartP1.x + offsetX * 2 - screenX) / scaleSize;
                vertexData[offset++] = (float) (otherStartP1.y + offsetY * 2 - screenY) / scaleSize;
                vertexData[offset++] = z;
                vertexData[offset++] = 1f;
                vertexData[offset++] = tempCurrentRight;
                vertexData[offset++] = 1f;

            }

            Mesh tmp = new DrawCommand(textureId, id, vertexData, 4, null) {
                public void draw() {
                    shader.bindTexture(texture);
                    vertexData.bindAttribute(0, shader.positionAttribLocation, 4, vertexStride);
                    vertexData.bindAttribute(4, shader.textureCoordLocation, 2, vertexStride);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexData.getVertexCount());
                }
            };
            // The strip is added before its fan, so the fan draws over it.
            drawables.add(tmp);

            //把拐点弧线画上去
            addRoundJoin(feature, info, z, isRight, otherStartP1,
                    isRight ? (new Coordinate(otherStartP1.x - offsetX * 2, otherStartP1.y - offsetY * 2)) : (new Coordinate(otherStartP1.x + offsetX * 2, otherStartP1.y + offsetY * 2)),
                    isRight ? (new Coordinate(otherStartP1.x - offsetXTemp * 2, otherStartP1.y - offsetYTemp * 2)) : (new Coordinate(otherStartP1.x + offsetXTemp * 2, otherStartP1.y + offsetYTemp * 2))
            );
            // The next segment's start edge pivots on the same crossing point, which is also this
            // fan's center.
            prevSegmentIsRight = isRight;
            prevOtherP2 = otherStartP1;

        }
    }

    /**
     * Builds a triangle fan: center, cP1, one rim point per whole degree of the turn, then cP2.
     * isRight picks the sweep direction.
     */
    private void addRoundJoin(Feature feature, TextureInfo info, float z, boolean isRight, Coordinate center, Coordinate cP1, Coordinate cP2) {
        int textureId = info.textureId;
        double screenX = context.getTranslateX();
        double screenY = context.getTranslateY();
        float scaleSize = context.getSkewAngle();
        String id = feature.getId();

        // Both rim vectors are twice the half-width offset long, i.e. one line width, which is the
        // fan radius.
        Vector2 initV = new Vector2((float) (cP1.x - center.x), (float) (cP1.y - center.y));
        Vector2 lastV = new Vector2((float) (cP2.x - center.x), (float) (cP2.y - center.y));

        double angle = Vector2.angleDegrees(initV, lastV);
        Logger.logInfo("拐角角度是 :" + angle);
        float divRate = 1.0f;
        // Truncated to whole steps. An angle of 37.6 gives seDeg 37: 37 rim points at 1° steps,
        // then cP2 closes the remaining fraction. An angle of 0 leaves three vertices, one
        // triangle.
        int seDeg = (int) (angle / divRate);

        // Room for the center, cP1, seDeg rim points and cP2, six floats each: 37 steps give 40
        // vertices, 240 floats.
        float[] roundVertex = new float[(3 + seDeg) * 6];

        int index = 0;
        roundVertex[index++] = (float) ((center.x - screenX) / scaleSize);
        roundVertex[index++] = (float) ((center.y - screenY) / scaleSize);
        roundVertex[index++] = z;
        roundVertex[index++] = 1f;
        roundVertex[index++] = 0f;
        roundVertex[index++] = 1f;				//圆心的纹理坐标是(0, 1)

        roundVertex[index++] = (float) ((cP1.x - screenX) / scaleSize);
        roundVertex[index++] = (float) ((cP1.y - screenY) / scaleSize);
        roundVertex[index++] = z;
        roundVertex[index++] = 1f;
        roundVertex[index++] = 0f;
        roundVertex[index++] = 0f;			//前连接线放在最左面

        for (int curDeg = 0; curDeg < seDeg; curDeg++) {
            // Step k rotates initV by k + 1 degrees about z, negative when isRight is true and
            // positive otherwise, so every rim point stays at distance |initV| from center.
            float rotateDeg = (curDeg + 1) * (-1.0f);
            // A fresh matrix each step, rotated by the step's full angle from initV rather than
            // accumulated from the previous point.
            Matrix4 rotate = new Matrix4();
            rotate.rotate(isRight ? rotateDeg : -rotateDeg, 0, 0, 1);
            // w = 0 makes the vector a direction; the matrix holds only a rotation, and center is
            // added back below.
            Vector4 rotated = rotate.transform(new Vector4(initV.getX(), initV.getY(), 0f, 0f));
            roundVertex[index++] = (float) ((rotated.getX() + center.x - screenX) / scaleSize);
            roundVertex[index++] = (float) ((rotated.getY() + center.y - screenY) / scaleSize);
            roundVertex[index++] = z;
            roundVertex[index++] = 1f;
            // Rim points get texture coordinate (0, 0) while the center has (0, 1), so v runs from
            // rim to center and u stays 0.
            roundVertex[index++] = 0f;
            roundVertex[index++] = 0f;
        }

        roundVertex[index++] = (float) ((cP2.x - screenX) / scaleSize);
        roundVertex[index++] = (float) ((cP2.y - screenY) / scaleSize);
        roundVertex[index++] = z;
        roundVertex[index++] = 1f;
        roundVertex[index++] = 0f;
        roundVertex[index] = 0f;

        // seDeg + 3 is the vertex count that draw() hands to glDrawArrays through getVertexCount().
        Mesh tmpMesh = new DrawCommand(textureId, id, roundVertex, seDeg + 3, null) {
            public void draw() {
                shader.bindTexture(texture);

                vertexData.bindAttribute(0, shader.positionAttribLocation, 4, vertexStride);
                vertexData.bindAttribute(4, shader.textureCoordLocation, 2, vertexStride);

                // GL_TRIANGLE_FAN makes a triangle from the first vertex, the center, and each
                // consecutive pair of the following vertices.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexData.getVertexCount());
            }
        };
        drawables.add(tmpMesh);
    }

    /**
     * 用一个三角形填充拐角缺口,顶点顺序为 cP3, cP2, cP1
     */
    private void addJoinTriangle(Feature feature,TextureInfo info, float z, Coordinate cP1, Coordinate cP2, Coordinate cP3) {
        int textureId = info.textureId;
        double screenX = context.getTranslateX();
        double screenY = context.getTranslateY();
        float scaleSize = context.getSkewAngle();
        String id = feature.getId();

        int index = 0;
        // Three vertices of six floats each.
        float[] q = new float[18];
        // cP3 and cP1 get v = 0 and cP2 gets v = 1, all with u = 0, so the fill samples the
        // texture only at u = 0.
        q[index++] = (float) (cP3.x - screenX) / scaleSize;
        q[index++] = (float) (cP3.y - screenY) / scaleSize;
        q[index++] = z; q[index++] = 1.0f;
        q[index++] = 0f; q[index++] = 0f;

        q[index++] = (float) (cP2.x - screenX) / scaleSize;
        q[index++] = (float) (cP2.y - screenY) / scaleSize;
        q[index++] = z; q[index++] = 1.0f;
        q[index++] = 0f; q[index++] = 1.0f;

        q[index++] = (float) (cP1.x - screenX) / scaleSize;
        q[index++] = (float) (cP1.y - screenY) / scaleSize;
        q[index++] = z; q[index++] = 1.0f;
        q[index++] = 0f; q[index] = 0f;

        Mesh cur = new DrawCommand(textureId, id, q, 3, null){
            public void draw(){
                shader.bindTexture(texture);
                vertexData.bindAttribute(0, shader.positionAttribLocation, 4, vertexStride);
                vertexData.bindAttribute(4, shader.textureCoordLocation, 2, vertexStride);
                // GL_TRIANGLES with three vertices draws exactly one triangle.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexData.getVertexCount());
            }
        };
        drawables.add(cur);
    }

    /**
     * Records the feature, then builds its meshes. Both builders append to drawables and require a
     * LineString geometry.
     */
    private void addLine(Feature feature, TextureInfo textureInfo, float strokeWidth, float z) {
        // Recreated if null, as clearAll also does.
        if(this.features == null)
            features = new FeatureCollection();
        features.addFeature(feature);
        // Only TRIANGLE selects the triangle builder; any other value, ROUND included, takes the
        // round builder.
        if(LineJoin.TRIANGLE.equals(joinType)){
            addTriangleSegments(feature, textureInfo, strokeWidth, z);
        }else{
            addRoundSegments(feature, textureInfo, strokeWidth, z);
        }
    }

    /**
     * Draws feature as a textured line styled by the marker named carIcon. iconName supplies the
     * texture, width the line width in geometry units, and height the z.
     */
    public void drawNavigationLine(Feature feature, String carIcon){
        // Without a style manager there is no marker style, so nothing is added.
        if(context.getStyleManager() == null)
            return;
        StyleData.MarkerStyleData markerData = context.getStyleManager().getMarkerStyle(carIcon);
        if(markerData == null){
            Logger.logInfo("Could not renderer " + carIcon + "navigationLine. Checkout your style.json.");
            return;
        }

        // A zero or negative width adds nothing and leaves the feature out of the collection.
        if(markerData.width <= 0){
           return ;
        }

        // height 50 gives z = 0.5; negative values fall back to 0.0001.
        float z = markerData.height < 0 ? 0.0001f : (markerData.height / 100f);
        // Textures are cached by icon name and shared across calls; removeById and clearAll leave
        // them in the cache.
        TextureInfo info = textureCache.get(markerData.iconName);
        if(info == null){

            Bitmap image = BitmapLoader.decodeAsset(context.getContext(), markerData.iconName);
            // A missing or undecodable asset logs and returns before anything is cached or added.
            if(image == null){
                Logger.logInfo("navigation image is null.");
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int textureId = TextureUtils.createTexture(image, true, true);
            info = new TextureInfo(textureId, width, height);
            // Stored before the line is built, so the next call for the same icon reuses this
            // texture.
            textureCache.put(markerData.iconName, info);
            addLine(feature, info, markerData.width, z);
        }else{
            addLine(feature, info, markerData.width, z);
        }
    }

    /**
     * Removes the feature from the collection and every mesh carrying its id, returning true if at
     * least one mesh went.
     */
    public boolean removeById(String id){
        // With no meshes it returns false before touching features, so a feature that produced no
        // mesh stays in the collection.
        if(drawables == null || drawables.size() == 0)
            return false;
        if(features != null)
            features.removeFeature(id);
        boolean result = false;
        Iterator<Mesh> iterator = drawables.iterator();
        // Removing through the iterator keeps the traversal valid while deleting from the list;
        // every match is removed, not just the first.
        while(iterator.hasNext()){
            Mesh cur = iterator.next();
            if(StringUtils.isSameString(cur.getFeatureId(), id)){
                cur.release();
                iterator.remove();
                result = true;
            }
        }
        return result;
    }

    /**
     * Empties the feature collection, releases every mesh and clears the list; cached textures are
     * kept.
     */
    public void clearAll(){
        if(this.features == null)
            this.features = new FeatureCollection();
        else
            features.clearAllFeature();

        for(Mesh cur : drawables){
            cur.release();
        }
        this.drawables.clear();
    }

    /**
     * Returns the layer's own collection, which later adds and removals change.
     */
    public FeatureCollection getFeatures(){
        return this.features;
    }

    @Override
    public int getDrawMode() {
        return GLES20.GL_TRIANGLES;
    }

    @Override
    protected void drawContent(GLContext context) {
        // With depth testing off, overlaps are resolved by draw order alone, so later meshes cover
        // earlier ones.
        context.disableDepthTest();
        shader.useProgram();
        // The model matrix is identity because positions were already translated and divided when
        // the meshes were built.
        shader.setMatrices(context.getProjectionMatrix(), context.getCamera().getViewMatrix(), context.getIdentityMatrix());
        // Insertion order: features in the order they were added, and within a feature each
        // segment before its corner fill.
        for(Mesh mesh : drawables)
            mesh.draw();
    }
}
