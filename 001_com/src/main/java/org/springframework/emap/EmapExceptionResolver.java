/*
 * Spring MVC exception resolver that passes an exception to the resolver stored on an
 * EmapHandlerMethod handler, so the app that registered the handler resolves it. Returning null,
 * for any other handler or when none is stored, lets Spring try the next resolver.
 */
package org.springframework.emap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>Title: eMap异常信息解析器</p>
 * <p>Description: 用于传递异常的HandlerExceptionResolver</p>
 */
public class EmapExceptionResolver implements HandlerExceptionResolver,
		Ordered {

	/**
	 * 解析器优先级
	 */
	private int order = Integer.MAX_VALUE;

	/**
	 * The default Integer.MAX_VALUE puts this resolver after other ordered resolvers; a smaller
	 * value moves it earlier.
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int getOrder() {
		return this.order;
	}

	@Override
	public ModelAndView resolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
		if (handler instanceof EmapHandlerMethod) {
			EmapHandlerMethod tmphandler = (EmapHandlerMethod) handler;
			HandlerExceptionResolver tmp = tmphandler.getExceptionResolver();
			if (tmp != null) {
				return tmp.resolveException(request, response, handler, ex);
			}
		}
		return null;
	}

}
