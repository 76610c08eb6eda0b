/*
 * Models one leg of a navigation route between a start node and an end node on one floor, with
 * geometry helpers for that leg. The heading angle, the length and the line-equation coefficients
 * are computed on first use and then cached. setStartNode and setEndNode do not clear these
 * caches, so both nodes should be set before the first call to getAngle, getLength or any distance
 * or snapping method. calcDistanceFromSegment and calcDistanceFromStraightLine measure a point
 * against the leg, and getAdsorbPoint compares the two results to snap the point onto the leg or
 * onto its nearer end node.
 */
package com.midaza.gl.navigation.entity;

public class PartInfo {

    private int              mIndex;//路线索引
    private NodeInfo         mStartNode;//开始位置
    private NodeInfo         mEndNode;//结束位置
    private long             mStartCategoryId;//开始位置分类编号
    private long             mEndCategoryId;//结束位置分类编号
    private String           mFloorId;//所在楼层
    /**
     * A negative value means the angle has not been computed yet; getAngle fills it lazily.
     */
    private float            mAngle; //旋转角度
    /**
     * A negative value means the length has not been computed yet; getLength fills it lazily.
     */
    private double           mLength;//路径长度
    private double           mDistance;//此段之后各段的总长度
    private int              mFloorHeight;//楼层号，由高度算出
    private ActionState      mNextAction;//下一个动作

    public PartInfo() {
        init();
    }

    /**
     * With a null source, every field keeps its Java default (0, null) rather than the values that
     * init sets. The end-node and start-node copies go through NodeInfo's copy constructor, while
     * the cached coefficient object is shared with the source.
     */
    public PartInfo(PartInfo part) {
        if (part == null) {
            return;
        }
        mIndex = part.mIndex;
        mFloorId = part.mFloorId;
        mAngle = part.mAngle;
        mLength = part.mLength;
        mDistance = part.mDistance;
        mFloorHeight = part.mFloorHeight;
        mStartNode = new NodeInfo(part.mStartNode);
        mEndNode = new NodeInfo(part.mEndNode);
        mStartCategoryId = part.mStartCategoryId;
        mEndCategoryId = part.mEndCategoryId;
        mNextAction = part.mNextAction;
        mEquationParam = part.mEquationParam;
    }

    private void init() {
        mIndex = 0;
        mStartNode = null;
        mEndNode = null;
        mStartCategoryId = -1;
        mEndCategoryId = -1;
        mFloorId = "";
        // The value -1 is the "not computed" marker that getAngle and getLength check for.
        mAngle = -1;
        mLength = -1;
        mDistance = 0;
        mFloorHeight = 0;
        mNextAction = ActionState.UNDEFINED;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public NodeInfo getStartNode() {
        return mStartNode;
    }

    public void setStartNode(NodeInfo mStartNode) {
        this.mStartNode = mStartNode;
    }

    public NodeInfo getEndNode() {
        return mEndNode;
    }

    public void setEndNode(NodeInfo mEndNode) {
        this.mEndNode = mEndNode;
    }

    public long getStartCategoryId() {
        return mStartCategoryId;
    }

    public void setStartCategoryId(long mStartCategoryId) {
        this.mStartCategoryId = mStartCategoryId;
    }

    public long getEndCategoryId() {
        return mEndCategoryId;
    }

    public void setEndCategoryId(long mEndCategoryId) {
        this.mEndCategoryId = mEndCategoryId;
    }

    public String getFloorId() {
        return mFloorId;
    }

    public void setFloorId(String floorId) {
        if (floorId == null) {
            mFloorId = "";
        } else {
            mFloorId = floorId;
        }
    }

    public float getAngle() {
        // This is computed only once. For a leg from (0,0) to (1,0) the result is 90, and because
        // 0 is not negative, a result of 0 also stays cached.
        if (mAngle < 0 && mStartNode != null && mEndNode != null) {
            mAngle = calculateAngle(mStartNode.getX(), mStartNode.getY(), mEndNode.getX(), mEndNode.getY());
        }
        return mAngle;
    }

    public double getLength() {
        // This is computed only once. A zero-length leg caches 0, so it is not recomputed later.
        if (mLength < 0 && mStartNode != null && mEndNode != null) {
            mLength = calculateLength(mStartNode.getX(), mStartNode.getY(), mEndNode.getX(), mEndNode.getY());
        }
        return mLength;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double mDistance) {
        this.mDistance = mDistance;
    }

    public int getFloorHeight() {
        return mFloorHeight;
    }

    public void setFloorHeight(int mFloorHeight) {
        this.mFloorHeight = mFloorHeight;
    }

    public ActionState getNextAction() {
        return mNextAction;
    }

    public void setNextAction(ActionState mNextAction) {
        this.mNextAction = mNextAction;
    }

    private EquationParam getEquationParam() {
        if (mEquationParam == null) {
            mEquationParam = new EquationParam();
            // If either node is missing, A, B and C stay 0 and that empty object stays cached.
            if (mStartNode != null && mEndNode != null) {
                //直线方程系数
                mEquationParam.A = mEndNode.getY() - mStartNode.getY();
                // This gives the line Ax + By + C = 0 through both nodes. For (0,0) to (4,0) it
                // yields A=0, B=-4, C=0.
                mEquationParam.B = mStartNode.getX() - mEndNode.getX();
                mEquationParam.C = mEndNode.getX() * mStartNode.getY() - mStartNode.getX() * mEndNode.getY();
            }
        }

        return mEquationParam;
    }

    public double getDistanceFromEndNode(double x, double y) {
        if (mEndNode == null) {
            return -1;
        }
        double x1 = mEndNode.getX() - x;
        double y1 = mEndNode.getY() - y;
        return Math.sqrt(x1 * x1 + y1 * y1);
    }

    /**
     * 计算某点到线段的最短距离
     *
     * @param x 目标点x
     * @param y 目标点y
     */
    public double calcDistanceFromSegment(double x, double y) {
        // Both nodes must be set, or this dereference throws NullPointerException.
        double p1x = mStartNode.getX(),p1y = mStartNode.getY(),p2x = mEndNode.getX(), p2y = mEndNode.getY(), t;
        double dis;
        // t is the dot product of the leg vector with the vector from the start to the point. A
        // value of zero or less means the nearest point is the start node.
        t = (p2x - p1x) * (x - p1x) + (p2y - p1y) * (y - p1y);
        if (t <= 0) {
            dis = Math.sqrt((x - p1x) * (x - p1x) + (y - p1y) * (y - p1y));
        } else if (t >= (p2x - p1x) * (p2x - p1x) + (p2y - p1y) * (p2y - p1y)) {
            dis = Math.sqrt((x - p2x) * (x - p2x) + (y - p2y) * (y - p2y));
        } else {
            // p is the fraction along the leg. For (0,0) to (4,0) and the point (2,3): t=8, the
            // squared length is 16, p=0.5, the foot is (2,0) and the distance is 3.
            double p = t / ((p2x - p1x) * (p2x - p1x) + (p2y - p1y) * (p2y - p1y));
            double xx = p1x + (p2x - p1x) * p;
            double yy = p1y + (p2y - p1y) * p;
            dis = Math.sqrt((x - xx) * (x - xx) + (y - yy) * (y - yy));
        }
        return dis;
    }

    /**
     * 计算某点到直线的垂直距离
     *
     * @param x 目标点x
     * @param y 目标点y
     */
    public double calcDistanceFromStraightLine(double x, double y) {
        double result;
        EquationParam equationParam = getEquationParam();
        // Coincident or missing nodes leave no line to measure against, so -1 is returned.
        if (equationParam.A == 0 && equationParam.B == 0) {
            return -1;
        }
        // For (0,0) to (4,0) and the point (2,3): |0*2 - 4*3 + 0| / 4 = 3.
        result = Math.abs(equationParam.A * x + equationParam.B * y + equationParam.C) / Math.sqrt(equationParam.A * equationParam.A + equationParam.B * equationParam.B);
        return result;
    }

    public double[] getAdsorbPoint(double x, double y) {
        double segmentDistance = calcDistanceFromSegment(x, y);
        double lineDistance = calcDistanceFromStraightLine(x, y);

        // The segment distance equals the line distance only when the perpendicular foot lies on
        // the leg. Otherwise the nearest point is an end node.
        if (Math.abs(segmentDistance - lineDistance) <= 0.01) {
            //必须确保得到的投影点在线段的两端点之间
            EquationParam equationParam = getEquationParam();
            if (equationParam.A == 0 && equationParam.B == 0) {
                return new double[]{0, 0};
            }
            //垂线的交点方程
            double px = (equationParam.B * equationParam.B * x - equationParam.A * equationParam.B * y - equationParam.A * equationParam.C) / (equationParam.A * equationParam.A + equationParam.B * equationParam.B);
            double py = (equationParam.A * equationParam.A * y - equationParam.A * equationParam.B * x - equationParam.B * equationParam.C) / (equationParam.A * equationParam.A + equationParam.B * equationParam.B);
            return new double[]{px, py};
        } else {
            // For the point (6,3) on (0,0) to (4,0), the segment distance is about 3.606 and the
            // line distance is 3, so this branch runs. It returns the end node (4,0). A tie also
            // picks the end node.
            double startDistance = calculateLength(x, y, mStartNode.getX(), mStartNode.getY());
            double endDistance = calculateLength(x, y, mEndNode.getX(), mEndNode.getY());
            return startDistance < endDistance ? new double[]{mStartNode.getX(), mStartNode.getY()} : new double[]{mEndNode.getX(), mEndNode.getY()};
        }
    }

    private double calculateLength(double startX, double startY, double endX, double endY) {
        double n = endX - startX;
        double m = endY - startY;
        return Math.sqrt((n * n + m * m));
    }

    protected float calculateAngle(double startX, double startY, double endX, double endY) {
        // The heading is measured clockwise from the +y axis. (0,0) to (0,1) gives 0, to (1,0)
        // gives 90, and to (-1,0) gives 90-180 = -90, which wraps to 270.
        float angle = (float) Math.toDegrees(Math.atan2(endY - startY, endX - startX));
        if (angle < 0) {
            angle += 360;
        }
        angle = 90 - angle;
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    @Override
    public String toString() {
        return "PartInfo{mIndex=" + mIndex + ", mFloorId='" + mFloorId + '\'' + ", mAngle=" + mAngle
                + ", mLength=" + mLength + ", mDistance=" + mDistance + ", mFloorHeight=" + mFloorHeight
                + ", mStartNode=" + mStartNode + ", mEndNode=" + mEndNode
                + ", mStartCategoryId=" + mStartCategoryId + ", mEndCategoryId=" + mEndCategoryId
                + ", mNextAction=" + mNextAction + ", mEquationParam=" + mEquationParam + '}';
    }

    //直线方程系数类
    class EquationParam {
        double A;
        double B;
        double C;
    }

    /**
     * This stays null until getEquationParam first runs or the copy constructor shares it.
     */
    private EquationParam       mEquationParam;
}
