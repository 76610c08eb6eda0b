package com.midaza.gl.navigation.route;

import com.midaza.gl.navigation.INavigateManager;

public class NavigatorFactory {

    /**
     * 创建路径规划模块
     * @param type 模块类型
     * @param key 授权key
     * @return {@link Navigator}
     */
    public static Navigator create(INavigateManager.Type type, String key) {
        // type must not be null. Every type other than Local gets the online planner.
        switch (type) {
            case Local:
                return new LocalNavigator(key);
            default:
                return new OnlineNavigator(key);
        }
    }

}
