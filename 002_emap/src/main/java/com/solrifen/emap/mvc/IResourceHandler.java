/*
 * Serves one resource straight to the servlet response and reports a last-modified value as a
 * long.
 */
package com.solrifen.emap.mvc;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IResourceHandler
{
    /**
     * 获取最后更新时间
     */
    long getLastModified();

    /**
     * 服务
     */
    void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
