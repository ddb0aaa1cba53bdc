/*
 * Lazily fetches a Spring bean by id from a named app through AppManager, and caches it when the
 * container is a singleton. The app that creates the container is captured as the current app. If
 * the bean comes from an app that is neither the current app nor one of its super apps, the
 * container registers with ContainerManager. isTimeout is true while no app is held, and clear
 * drops both bean and app so the next get fetches again.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.biz.container.IContainer;
import com.solrifen.emap.pedestal.core.AppManager;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.ref.ObjectRef;

/**
 * 应用的bean的容器.
 */
public class AppBeanContainer<T>
		implements IContainer<T> {

	private final String beanId;
	private final String appName;
	private final boolean appMustExists;
	private final boolean singleton;

	private final IEmapApp currentApp;

	private IEmapApp app;
	private T obj;

	public AppBeanContainer(String appName, String beanId, boolean appMustExists) {
		this(appName, beanId, appMustExists, true);
	}

	public AppBeanContainer(String appName, String beanId, boolean appMustExists, boolean singleton) {
		this.appName = appName;
		this.beanId = beanId;
		this.currentApp = AppManager.currentApp();
		// The must-exist check is skipped when the named app is the current app.
		this.appMustExists = appMustExists && !appName.equals(this.currentApp.getName());
		this.singleton = singleton;
		if (this.appMustExists) {
			// 如果必须存在, 在初始化时就进行检测
			get();
		}
	}

	public String getBeanId() {
		return beanId;
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public IEmapApp getApp() {
		return this.app;
	}

	@Override
	public ConfigResource getConfigResource() {
		return null;
	}

	@Override
	public T get() {
		if (!this.singleton) {
			// 非单例直接获取相应的对象
			return getObjFromApp(null);
		}
		T tmp = this.obj;
		if (tmp == null) {
			boolean toContainerManager = false;
			synchronized (this) {
				tmp = this.obj;
				if (tmp == null) {
					ObjectRef appRef = new ObjectRef();
					// 没有对象则获取对象
					this.obj = tmp = getObjFromApp(appRef);
					// A null result isn't cached, so later calls retry the lookup.
					if (tmp != null) {
						this.app = (IEmapApp) appRef.getObject();
						toContainerManager = !isCurrentOrSuper(this.app);
					}
				}
			}
			// Registration happens outside the lock, after each fetch that cached a bean from an
			// unrelated app.
			if (toContainerManager) {
				ContainerManager.getInstance().addContainer(this);
			}
		}
		return tmp;
	}

	private boolean isCurrentOrSuper(IEmapApp target) {
		return (target == this.currentApp) || AppManager.isSuperApp(this.currentApp, target);
	}

	/**
	 * 从应用中获取相应的对象.
	 */
	private T getObjFromApp(ObjectRef appRef) {
		T result = null;
		IEmapApp tmpApp = AppManager.getInstance().getApp(this.appName);
		if ((tmpApp != null) && (tmpApp.isValid())) {
			// Non-singleton calls pass no ref, so the app field stays unset for them.
			if (appRef != null) {
				appRef.setObject(tmpApp);
			}
			try {
				result = (T) tmpApp.getSpring().getBean(this.beanId);
			} catch (RuntimeException ex) {
				String msg = "Error in get app [" + this.appName + "]'s bean [" + this.beanId + "].";
				throw new EternaException(msg, ex);
			}
		} else if (this.appMustExists) {
			throw new EternaException("Not found app [" + this.appName + "]("
					+ (tmpApp == null ? "null" : tmpApp.getStatus()) + ").");
		}
		return result;
	}

	@Override
	public boolean isTimeout(long now) {
		return this.app == null;
	}

	@Override
	public void clear() {
		this.obj = null;
		this.app = null;
	}

}
