/*
 * Holds one Filter of a given class, created and initialised on first use and destroyed on demand.
 */
package com.solrifen.emap.base.core;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

/**
 * Filter的容器
 *
 */
class FilterContainer {

	private Filter filter;
	private final Class<?> filterClass;

	public FilterContainer(Class<?> filterClass) {
		this.filterClass = filterClass;
	}

	public Filter getFilter(FilterConfig config) {
		Filter tmp = this.filter;
		if (tmp != null) {
			return tmp;
		}
		// Rechecked under the lock so concurrent first calls create only one instance; on failure
		// the field stays null, so the next call retries.
		synchronized (this) {
			tmp = this.filter;
			if (tmp == null) {
				try {
					tmp = (Filter) this.filterClass.newInstance();
					tmp.init(config);
					this.filter = tmp;
				} catch (Exception ex) {
					throw new ExceptionWrapper(ex);
				}
			}
		}
		return tmp;
	}

	/**
	 * 销毁对象
	 */
	public void destory() {
		Filter tmp = this.filter;
		this.filter = null;
		if (tmp != null) {
			tmp.destroy();
		}
	}

}
