/*
 * EmapFilter logs errors that implement this interface only at warning level.
 */
package com.solrifen.emap.mvc;

public interface IBusinessFail {

	String getMessage();

}
