package com.midaza.gl.navigation.entity;

/**
 * 路段结束后的下一个动作。toString() 返回导航提示 "直行N米后&lt;动作&gt;" 中的动作短语。
 */
public enum ActionState {
    UNDEFINED(""),//未计算
    ACTION_ARRIVE("到达终点"),//到达终点
    ACTION_STRAIGHT("直行"),//直行
    ACTION_FRONT_RIGHT("右前方"),//右前方
    ACTION_TURN_RIGHT("右转"),//右转
    ACTION_BACK_RIGHT("右后方"),//右后方
    ACTION_TURN_BACK("掉头"),//掉头
    ACTION_BACK_LEFT("左后方"),//左后方
    ACTION_TURN_LEFT("左转"),//左转
    ACTION_FRONT_LEFT("左前方"),//左前方
    ACTION_UPSTAIRS("上楼"),//上楼
    ACTION_DOWNSTAIRS("下楼");//下楼

    private final String mText;

    ActionState(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }
}
