package com.midaza.gl.widget;

import com.midaza.gl.data.model.FloorDataModel;

import java.util.List;

/**
 * 楼层控件接口
 */
public interface IFloorView {

    /**
     * 设置楼层数据
     * @param floorDataModelList 楼层数据列表
     */
    void setFloorModels(List<FloorDataModel> floorDataModelList);

    /**
     * 设置点击回调
     * @param itemClickListener 楼层item点击回调
     */
    void setOnItemClickListener(OnItemClickListener itemClickListener);


    /**
     * 刷新接口
     * @param currentFloorId 当前展示的楼层id
     */
    void refresh(String currentFloorId);

    /**
     * True shows the floor control and false hides it.
     */
    void setEnable(Boolean b);

    interface OnItemClickListener{
        /**
         * preFloorId is the floor highlighted before the click and currentFloorId is the floor
         * that was clicked.
         */
        void onItemClick(String preFloorId,String currentFloorId);
    }
}
