package com.midaza.gl.plugin;

import com.midaza.gl.render.model.Model;

/**
 * description : 模型加载接口
 */
public interface IModelLoader {

    /**
     * @param type        文件来源
     * @param base        资源目录，以"/"结尾
     * @param source      模型文件名
     * @param enableGroup 是否按材质名分组
     * @return 模型，加载失败返回null
     */
    Model loadModel(FileType type, String base, String source, boolean enableGroup);

    /**
     * 文件来源：Assets 为APK资源，FileSystem 为文件系统路径
     */
    enum FileType {
        Assets,
        FileSystem
    }
}
