/*
 * Holds a matrix of parameter values along with its row count and the parameter group names, all
 * set once at construction.
 */
package com.solrifen.emap.mvc;

class ParamMatrix {

	/**
	 * 矩阵的行数.
	 */
	final int count;

	/**
	 * 参数组的名字.
	 */
	final String[] names;

	/**
	 * 参数组对应的矩阵.
	 */
	final Object[][] matrix;

	public ParamMatrix(int count, String[] names, Object[][] matrix) {
		this.count = count;
		this.names = names;
		this.matrix = matrix;
	}

}
