package com.solrifen.emap.base.event;

import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.Map;

/**
 * 事件的监听器.
 *
 */
public interface IEmapEventListenter {


    /**
     * 触发事件的动作.
     *@param subject  事件的类型
     *@param opt 事件的操作类型
     *@param content 事件的附加内容
     *@param app 当前应用
     */
    public void action(String subject, int opt, Map<String, String> content, IEmapApp app);

}
