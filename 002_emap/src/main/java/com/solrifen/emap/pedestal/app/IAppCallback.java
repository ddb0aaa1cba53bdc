/*
 * Single-method callback that returns a value and may throw any exception.
 */
package com.solrifen.emap.pedestal.app;

public interface IAppCallback<T> {
	public T invoke() throws Exception;
}
