/*
 * Plain data holder set through setters and read through getters; no method derives one field from
 * another, so keeping the snap point, distances, action and node lists in agreement is left to the
 * code that fills it.
 */
package com.midaza.gl.navigation.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航实时信息：由定位点匹配到的路段、吸附点、偏离距离、剩余距离、下一个动作与提示文字，以及已走过/未走过的节点。
 */
public class NaviInfo {

    /**
     * Null until set, as are mAdsorbPart, mNextAction and mNaviTip.
     */
    private String           mFloorId;//匹配路段所在楼层
    private double           mOriginalX;//原始定位x
    private double           mOriginalY;//原始定位y
    /**
     * The doubles start at 0, so an unset value reads the same as a real zero.
     */
    private double           mDistance;//定位点偏离路段的距离
    private double           mOnLineX;//吸附到路段上的x
    private double           mOnLineY;//吸附到路段上的y
    private double           mRemainLength;//当前路段剩余距离
    private double           mTotalRemainLength;//到终点剩余距离
    private PartInfo         mAdsorbPart;//匹配的路段
    /**
     * Starts null, not ActionState.UNDEFINED.
     */
    private ActionState      mNextAction;//下一个动作
    private String           mNaviTip;//导航提示
    /**
     * Both lists start empty and are never replaced, so their getters never return null.
     */
    private List<NodeInfo>   mPassedNodes = new ArrayList<NodeInfo>();//已走过的节点
    private List<NodeInfo>   mUnPassedNodes = new ArrayList<NodeInfo>();//未走过的节点

    public NaviInfo() {
    }

    public String getFloorId() {
        return mFloorId;
    }

    public void setFloorId(String floorId) {
        this.mFloorId = floorId;
    }

    public double getOriginalX() {
        return mOriginalX;
    }

    public void setOriginalX(double originalX) {
        this.mOriginalX = originalX;
    }

    public double getOriginalY() {
        return mOriginalY;
    }

    public void setOriginalY(double originalY) {
        this.mOriginalY = originalY;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        this.mDistance = distance;
    }

    public double getOnLineX() {
        return mOnLineX;
    }

    public void setOnLineX(double onLineX) {
        this.mOnLineX = onLineX;
    }

    public double getOnLineY() {
        return mOnLineY;
    }

    public void setOnLineY(double onLineY) {
        this.mOnLineY = onLineY;
    }

    public double getRemainLength() {
        return mRemainLength;
    }

    public void setRemainLength(double remainLength) {
        this.mRemainLength = remainLength;
    }

    public double getTotalRemainLength() {
        return mTotalRemainLength;
    }

    public void setTotalRemainLength(double totalRemainLength) {
        this.mTotalRemainLength = totalRemainLength;
    }

    public PartInfo getAdsorbPart() {
        return mAdsorbPart;
    }

    public void setAdsorbPart(PartInfo adsorbPart) {
        this.mAdsorbPart = adsorbPart;
    }

    public ActionState getNextAction() {
        return mNextAction;
    }

    public void setNextAction(ActionState nextAction) {
        this.mNextAction = nextAction;
    }

    public String getNaviTip() {
        return mNaviTip;
    }

    public void setNaviTip(String naviTip) {
        this.mNaviTip = naviTip;
    }

    public List<NodeInfo> getPassedNodes() {
        // Returns the live list, not a copy: changes through it alter this object.
        return mPassedNodes;
    }

    public void addPassedNode(NodeInfo node) {
        // Appends in call order without checking for duplicates.
        mPassedNodes.add(node);
    }

    public List<NodeInfo> getUnPassedNodes() {
        // Live list as well, shared with addUnPassedNode.
        return mUnPassedNodes;
    }

    public void addUnPassedNode(NodeInfo node) {
        // A node may be added to both lists; nothing moves it from unpassed to passed.
        mUnPassedNodes.add(node);
    }
}
