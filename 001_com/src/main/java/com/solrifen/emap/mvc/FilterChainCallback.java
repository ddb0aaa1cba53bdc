/*
 * Continues a filter chain as an IAppCallback, so EmapFilter can run the rest of the chain through
 * AppManager.call inside an app; invoke passes the stored request and response on and returns
 * null.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.pedestal.app.IAppCallback;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

class FilterChainCallback implements IAppCallback<Void> {

	private final FilterChain chain;
	private final ServletRequest request;
	private final ServletResponse response;

	public FilterChainCallback(FilterChain chain, ServletRequest request, ServletResponse response) {
		this.chain = chain;
		this.request = request;
		this.response = response;
	}
	@Override
	public Void invoke() throws IOException, ServletException {
		this.chain.doFilter(this.request, this.response);
		return null;
	}

}
