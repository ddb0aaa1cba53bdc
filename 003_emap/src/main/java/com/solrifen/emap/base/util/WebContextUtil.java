/*
 * Resolves paths against the servlet context held by EmapContext and looks up the local host's
 * address and name. Every path method returns null when no servlet context is available, and the
 * host lookups return null after logging if the local host cannot be resolved.
 */
package com.solrifen.emap.base.util;

import com.solrifen.emap.base.core.EmapContext;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 *
 * <strong>EMAP的WEB上下文工具类</strong>
 * <p>
 * 1、提供上下文环境路径，如/My_ZFSG/emap/ 的上下文路径为/My_ZFSG/emap<br>
 * 2、提供在本地机器环境的物理路径，如 C:...\WebRoot的物理路径为C:...\WebRoot<br>
 * </p>
 *
 */
public class WebContextUtil {
	private static final Logger LOGGER = LogUtil.getOnlineLog();

	private WebContextUtil(){
	}

    /**
     * 获取web的上下文路径，例如 /emap
     * @return String
     */
	public static String getContextPath() {
		ServletContext servletContext = EmapContext.getServletContext();
        if(servletContext == null){
            return null;
        }
		return servletContext.getContextPath();
	}

    /**
     * 得到网页路径，如传递/index.jsp，返回C:\Apache Software Foundation\Tomcat
     * 7.0\webapps\emap\index.jsp
     *
     * @param path
     * @return String
     */
	public static String getRealPath(String path) {
		ServletContext servletContext = EmapContext.getServletContext();
        if(servletContext == null){
            return null;
        }
		return servletContext.getRealPath(path);
	}

	/**
	 * 获取类路径的物理路径<br>
	 * 如：/my,则返回C:\Apache Software Foundation\Tomcat
	 * 7.0\webapps\emap\WEB-INF\classes\my
	 * @param path
	 * @return String
	 */
	public static String getClassesRealPath(String path){
		ServletContext servletContext = EmapContext.getServletContext();
        if(servletContext == null){
            return null;
        }
		// path is appended as given, so with a slash separator, my resolves as WEB-INF/classes/my
		// relative to the web application root.
		String classpath="WEB-INF"+File.separatorChar+"classes"+File.separatorChar;
		return servletContext.getRealPath(classpath+path);
	}

	/**
	 * 获取本机地址，如192.168.100.50
	 * @return  String
	 */
	public static String getHostAddaress() {
		String hostAddress = null;
		try {
			InetAddress addr = null;
			// getLocalHost resolves the machine's own host name and throws UnknownHostException
			// when that name cannot be resolved to an address.
			addr = InetAddress.getLocalHost();
			hostAddress = addr.getHostAddress();
		} catch (UnknownHostException e) {
			// The exception is only logged, so callers must handle a null result.
			LOGGER.error(e.getMessage(), e);
		}
		return hostAddress;
	}

	/**
     * 获取本机名称，如MY-PC
     * @return  String
     */
	public static String getHostName() {
		String hostName = null;
		try {
			InetAddress addr = null;
			addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
		} catch (UnknownHostException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return hostName;
	}

}
