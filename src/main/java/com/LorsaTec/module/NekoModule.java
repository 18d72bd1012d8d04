package com.LorsaTec.module;

import com.LorsaTec.Main;

/**
 * 模块化接口，用于控制 Neko 的各项功能
 */
public interface NekoModule {

    /**
     * 启用模块时调用
     * 在这里注册事件监听器、启动定时任务
     *
     * @param plugin 主插件实例，用于注册事件和调度任务
     */
    void onEnable(Main plugin);

    /**
     * 禁用模块时调用
     * 在这里取消定时任务、清空数据
     *
     * @param plugin 主插件实例，用于取消任务
     */
    void onDisable(Main plugin);
}
