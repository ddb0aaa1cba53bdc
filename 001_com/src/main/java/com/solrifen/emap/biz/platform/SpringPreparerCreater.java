/*
 * Lets preparer subclasses built as Spring beans initialize against the global Eterna factory once
 * Spring has set their properties; the result of initialize is ignored.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.base.platform.PlatformEnv;

import org.springframework.beans.factory.InitializingBean;

import self.micromagic.util.AbstractPreparerCreater;

/**
 * 清理器父类，将初始化方法集合到afterPropertiesSet方法上，以供Spring容器调用
 */
public abstract class SpringPreparerCreater extends AbstractPreparerCreater implements InitializingBean
{
	public void afterPropertiesSet()
	{
		initialize(PlatformEnv.getGlobalEternaFactory());
	}
}
