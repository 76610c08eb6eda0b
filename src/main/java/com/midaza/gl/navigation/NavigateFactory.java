/*
 * Creates navigation managers and turns a route into evenly spaced points. The route is a list of
 * straight PartInfo segments, and each one yields NodeInfo points a fixed step apart. divideRoute
 * is the plain form of divideRouteWithEnd. Both add a segment's start node when the floor changes,
 * then the points in between, then the segment's end node.
 */
package com.midaza.gl.navigation;

import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;

import java.util.ArrayList;
import java.util.List;

public class NavigateFactory {

    /**
     * Uses the OnLine type.
     */
    public static INavigateManager createNavigateManager(String appKey) {
        return createNavigateManager(appKey, INavigateManager.Type.OnLine);
    }

    public static INavigateManager createNavigateManager(String appKey, INavigateManager.Type type) {
        return new NavigateManagerImpl(appKey, type);
    }


    /**
     * Every part, the last one included, uses the same step.
     */
    static List<NodeInfo> divideRoute(double stepDistance, List<PartInfo> partInfoList) {
        return divideRouteWithEnd(stepDistance, partInfoList, false, 0.0);
    }

    /**
     * 沿路线各段按步长生成点集合，最后一段可使用单独的步长
     */
    static List<NodeInfo> divideRouteWithEnd(double stepDistance, List<PartInfo> partInfoList, boolean shouldMakeEndPoint, double shortestDistanceForEndStep) {

        // A step of 0 would make length / step infinite, so non-positive steps are set to 1.
        if (stepDistance <= 0.0) {
            stepDistance = 1;
        }
        if (shouldMakeEndPoint) {
            if (shortestDistanceForEndStep <= 0.0) {
                shortestDistanceForEndStep = 1;
            }
        }

        List<NodeInfo> result = new ArrayList<>();
        String floorId = "";
        for (int j = 0; j < partInfoList.size(); j++) {
            PartInfo partInfo = partInfoList.get(j);
            if (partInfo == null || partInfo.getStartNode() == null || partInfo.getEndNode() == null) {
                continue;
            }
            double step = stepDistance;
            if (shouldMakeEndPoint && j == partInfoList.size() - 1) {
                step = shortestDistanceForEndStep;
            }
            // The number of sample positions. A part of length 10 with step 3 gives ceil(3.33) =
            // 4. A zero-length part gives 0, so only its end node is added.
            int steps = (int) Math.ceil(partInfo.getLength() / step);
            // floorId keeps the floor of the last part that had steps. The start node is added
            // only for the first such part and whenever the floor differs from that one.
            if (!partInfo.getFloorId().equals(floorId)) {
                result.add(partInfo.getStartNode());
            }
            if (steps == 0) {
                result.add(partInfo.getEndNode());
            } else {
                // Vertical and horizontal parts are stepped along one axis. For example, at x=5
                // going from y=0 to y=10 with step 3, the code adds (5,3) and (5,6). At y=9 only 1
                // is left, which is less than a step, so the end node (5,10) is added instead and
                // the loop stops.
                if (partInfo.getStartNode().getX() == partInfo.getEndNode().getX()) {
                    double yStep = step;
                    if ((partInfo.getEndNode().getY() - partInfo.getStartNode().getY()) < 0) {
                        yStep = -yStep;
                    }

                    for (int i = 0; i < steps; i++) {
                        double y = partInfo.getStartNode().getY() + yStep * (i + 1);
                        // 剩余距离按前进方向计算
                        if ((partInfo.getEndNode().getY() - y) * Math.signum(yStep) < step) {
                            // A point less than one step from the end, or past it, is dropped and
                            // the end node closes the part. The last gap can therefore be up to
                            // just under two steps.
                            result.add(partInfo.getEndNode());
                            break;
                        } else {
                            result.add(new NodeInfo(partInfo.getStartNode().getFloorId(), partInfo.getStartNode().getX(), y, partInfo.getStartNode().getZ()));
                        }
                    }
                } else if (partInfo.getStartNode().getY() == partInfo.getEndNode().getY()) {
                    double xStep = step;
                    if ((partInfo.getEndNode().getX() - partInfo.getStartNode().getX()) < 0) {
                        xStep = -xStep;
                    }

                    for (int i = 0; i < steps; i++) {
                        double x = partInfo.getStartNode().getX() + xStep * (i + 1);
                        // 剩余距离按前进方向计算
                        if ((partInfo.getEndNode().getX() - x) * Math.signum(xStep) < step) {
                            result.add(partInfo.getEndNode());
                            break;
                        } else {
                            result.add(new NodeInfo(partInfo.getStartNode().getFloorId(), x, partInfo.getStartNode().getY(), partInfo.getStartNode().getZ()));
                        }
                    }
                } else {
                    for (int i = 0; i < steps; i++) {
                        double distance = step * (i + 1);
                        // The angle is in degrees, measured from the +y axis toward +x: 0 moves
                        // along +y and 90 along +x, because x uses sine and y uses cosine.
                        double x = partInfo.getStartNode().getX() + distance * Math.sin(Math.toRadians(partInfo.getAngle()));
                        double y = partInfo.getStartNode().getY() + distance * Math.cos(Math.toRadians(partInfo.getAngle()));
                        NodeInfo nodeInfo = new NodeInfo(partInfo.getStartNode().getFloorId(), x, y, partInfo.getStartNode().getZ());
                        // Stops once a sampled point is within one step of the end node, on either
                        // side of it.
                        if (distance(partInfo.getEndNode(), nodeInfo) < step) {
                            result.add(partInfo.getEndNode());
                            break;
                        } else {
                            result.add(nodeInfo);
                        }
                    }
                }
                floorId = partInfo.getFloorId();
            }
        }
        return result;
    }

    /**
     * Flat Euclidean distance from x and y only; z is not used.
     */
    private static double distance(NodeInfo nodeInfo1, NodeInfo nodeInfo2) {
        double xDiff = nodeInfo2.getX() - nodeInfo1.getX();
        double yDiff = nodeInfo2.getY() - nodeInfo1.getY();
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }
}
