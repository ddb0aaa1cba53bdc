/*
 * Hooks that run around a controller method: before gets the ControllerInfo with the request and
 * response, and after also receives a Throwable from the execution.
 */
package com.solrifen.emap.mvc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IControllerSuperviser
{
    /**
     * 拦截请求(方法执行前)
     */
    Object before(ControllerInfo controllerInfo, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

    /**
     * 拦截请求(方法执行后)
     */
    void after(ControllerInfo controllerInfo, Throwable executeError, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
