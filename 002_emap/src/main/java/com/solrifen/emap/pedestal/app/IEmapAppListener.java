package com.solrifen.emap.pedestal.app;

/**
 * EMAP应用生命周期监听器.
 * 	该监听器的方法若抛出异常, 会停止存在应用的加载或销毁.
 */
public interface IEmapAppListener {

	/**
	 * A single action method receives every type, so implementations branch on type and must
	 * tolerate types they do not handle.
	 */
	public enum Type {
		AFTER_INITIALIZED, // 初始化完成
		BEFORE_DESTROY, // 将销毁, 仅危险情况下使用, 有消耗性能之嫌
		AFTER_CONFIG_CHANGED, // 配置文件域数据改变
		BEFORE_REMOVE; // 应用将移除
	}

	/**
	 * 发动指定动作
	 * 
	 * @param app
	 *            指定应用
	 * @param type
	 *            动作类型
	 */
	public void action(IEmapApp app, Type type) throws Exception;
}
