package com.solrifen.emap.base.common;

/**
 * 用于存放单表结果缓存的容器
 *
 */
class ResultLinkContainer<T> {
	/**
	 * Rows begin through end, both inclusive, share the cached value; see
	 * EternaTool.getResultLinkCache.
	 */
	private final int begin;
	private final int end;
	private final T cache;

	/**
	 * @param begin
	 * @param end
	 * @param cache
	 */
	public ResultLinkContainer(int begin, int end, T cache) {
		this.begin = begin;
		this.end = end;
		this.cache = cache;
	}

	/**
	 * @return the begin
	 */
	public int getBegin() {
		return begin;
	}

	/**
	 * @return the end
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * @return the cache
	 */
	public T getCache() {
		return cache;
	}
}
