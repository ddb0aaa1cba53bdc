/*
 * Publishes the current application's configuration to Spring as a Properties bean, wrapping the
 * PropertiesManager captured at construction in a ConfigProperties.
 */
package com.solrifen.emap.app;

import com.solrifen.emap.pedestal.core.AppManager;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;

import self.micromagic.util.PropertiesManager;

public class ConfigFactoryBean implements FactoryBean<Properties> {

	private final PropertiesManager config;

	public ConfigFactoryBean() {
		// Read once, so the app that is current when Spring creates this factory is the one
		// exposed.
		this.config = AppManager.currentApp().getConfig();
	}

	public Properties getObject() throws BeansException {
		return new ConfigProperties(config);
	}

	public Class<?> getObjectType() {
		return Properties.class;
	}

	public boolean isSingleton() {
		return true;
	}

}
