/*
 * HandlerMethod that also carries the app, request mapping, handler adapter and exception resolver
 * of the mapping that built it. The root can then dispatch a request and resolve its errors with
 * the app's own components.
 */
package org.springframework.emap;

import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.lang.reflect.Method;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class EmapHandlerMethod extends HandlerMethod {
	private final IEmapApp app; // 对应的应用
	private final RequestMappingInfo mapping;
	private final HandlerAdapter adapter;
	private final HandlerExceptionResolver exceptionResolver;
	Method method;

	/**
	 * 使用bean和method创建一个EmapHandlerMethod
	 *
	 * @param bean   处理请求的Controller的bean
	 * @param method bean下面处理请求的method
	 */
	public EmapHandlerMethod(IEmapApp app, RequestMappingInfo mapping,
			HandlerAdapter adapter, HandlerExceptionResolver exceptionResolver,
			Object bean, Method method) {
		super(bean, method);
		this.app = app;
		this.mapping = mapping;
		this.adapter = adapter;
		this.exceptionResolver = exceptionResolver;
	}

	/**
	 * Returns itself instead of resolving a bean name, since the bean instance was supplied at
	 * construction.
	 */
	@Override
	public HandlerMethod createWithResolvedBean() {
		return this;
	}

	public RequestMappingInfo getRequestMappingInfo() {
		return this.mapping;
	}

	public HandlerExceptionResolver getExceptionResolver() {
		return this.exceptionResolver;
	}

	public HandlerAdapter getHandlerAdapter() {
		return this.adapter;
	}

	/**
	 * Root registrations pass a null app, so their handlers report the root app.
	 */
	public IEmapApp getApp() {
		return (this.app == null ? AppManager.getRootApp() : this.app);
	}

}
