/*
 * Implements IEmapBase as the object holding this class loader's runtime pieces: log appenders
 * cached by name, a reused async appendable, the dispatcher servlet and two filter containers. Tag
 * calls are handed to the matching static tag helpers. init stores the workspace and servlet
 * context. initEmapServlet builds the servlet on a background thread. destory tears the servlet
 * and filters down under this class's loader and then clears the thread and bean caches.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.biz.logger.AsyncAppendable;
import com.solrifen.emap.biz.logger.EmapLogbackAppender;
import com.solrifen.emap.core.IEmapBase;
import com.solrifen.emap.core.Tool;
import com.solrifen.emap.core.ext.BeanCallerTag;
import com.solrifen.emap.core.ext.EmapMessageTag;
import com.solrifen.emap.core.ext.ILogAppender;
import com.solrifen.emap.mvc.EmapDispatcherServlet;
import com.solrifen.emap.mvc.EmapFilter;
import com.solrifen.emap.tag.InternalBeanCallerTag;
import com.solrifen.emap.tag.InternalEmapMessageTag;
import com.solrifen.emap.tag.InternalSysTag;
import com.solrifen.emap.tag.PageMetaTag;

import java.beans.Introspector;
import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.springframework.web.filter.CharacterEncodingFilter;

import self.micromagic.util.FormatTool;
import self.micromagic.util.container.ThreadCache;

public class EmapBaseImpl
		implements IEmapBase {

	/**
	 * Holds appenders for every name except the default one. Reads and writes happen only while
	 * holding this map's monitor.
	 */
	private final Map<String, ILogAppender> emapLogAppenderCache = new HashMap<String, ILogAppender>();

	/**
	 * Set once, to the first non-null name requested. After that it is read without locking as the
	 * fast path.
	 */
	private String defaultAppenderName;

	private ILogAppender defaultEmapLogAppender;

	private AsyncAppendable asyncAppender;

	/**
	 * The cached AsyncAppendable is reused only while it was built for the same lock object,
	 * compared by reference. When the lock matches, charset and out are ignored. A different lock
	 * replaces the cached instance.
	 */
	public Appendable getAsyncAppendable(ReentrantLock lock, String charset, OutputStream out) {
		AsyncAppendable tmp = this.asyncAppender;
		if (tmp == null || tmp.getLock() != lock) {
			tmp = new AsyncAppendable(lock, charset, out);
			this.asyncAppender = tmp;
		}
		return tmp;
	}

	public ILogAppender getLogAppender(String name) {
		return this.getEmapLogAppender(name);
	}

	public ILogAppender getEmapLogAppender(String name) {
		// Names are compared by reference here. Only the very String instance stored as the
		// default skips the lock; an equal but distinct string goes through the synchronized part.
		if (this.defaultEmapLogAppender != null
				&& this.defaultAppenderName != null
				&& this.defaultAppenderName == name) {
			return this.defaultEmapLogAppender;
		}
		synchronized (this.emapLogAppenderCache) {
			// Checked again under the lock because another thread may have set the default
			// meanwhile.
			if (this.defaultAppenderName == name) {
				return this.defaultEmapLogAppender;
			}
			ILogAppender tmp;
			// The first non-null name becomes the default appender. Any other name is created once
			// and then served from the map.
			if (this.defaultAppenderName == null && name != null) {
				tmp = this.makeEmapLogAppender(name);
				this.defaultEmapLogAppender = tmp;
				this.defaultAppenderName = name;
			} else {
				tmp = this.emapLogAppenderCache.get(name);
				if (tmp == null) {
					tmp = this.makeEmapLogAppender(name);
					this.emapLogAppenderCache.put(name, tmp);
				}
			}
			return tmp;
		}
	}

	private ILogAppender makeEmapLogAppender(String name) {
		ILogAppender appender = new EmapLogbackAppender();
		appender.setName(name);
		return appender;
	}

	private final IBaseContext baseContext = new BaseContextImpl();

	public IBaseContext getBaseContext() {
		return this.baseContext;
	}

	public int doEmapMessageTag(EmapMessageTag tag, PageContext context)
			throws JspException {
		return InternalEmapMessageTag.doEmapMessageTag(tag, context);
	}

	public int doSysTag(String type, Object params, String var, PageContext context)
			throws JspException {
		return InternalSysTag.doSysTag(type, params, var, context);
	}

	public int doBeanCallerTag(BeanCallerTag tag, PageContext context)
			throws JspException {
		return InternalBeanCallerTag.doBeanCallerTag(tag, context);
	}

	public int doPageMetaTag(String pageFlag, String[] datas, PageContext context)
			throws JspException {
		return PageMetaTag.doPageMetaTag(pageFlag, datas, context);
	}

	private Servlet emapServlet;

	public Servlet getEmapServlet() {
		return this.emapServlet;
	}

	private final FilterContainer emapFilter
			= new FilterContainer(EmapFilter.class);

	private final FilterContainer characterEncodingFilter
			= new FilterContainer(CharacterEncodingFilter.class);

	public Filter getCharacterEncodingFilter(FilterConfig config) {
		return this.characterEncodingFilter.getFilter(config);
	}

	public Filter getEmapFilter(FilterConfig config) {
		return this.emapFilter.getFilter(config);
	}

	public ClassLoader getClassLoader() {
		return this.getClass().getClassLoader();
	}

	/**
	 * The method returns before the servlet is built. The new thread uses this class's loader as
	 * its context loader, so init resolves classes from it. getEmapServlet returns null while a
	 * replacement is in progress.
	 */
	public void initEmapServlet(final ServletConfig config) {
		final EmapBaseImpl impl = this;
		Thread initThread = new Thread(new Runnable() {
			public void run() {
				// Locking on the instance serializes overlapping init requests. The previous
				// servlet is destroyed before the next one is built.
				synchronized (impl) {
					Servlet tmp = impl.emapServlet;
					if (tmp != null) {
						// Cleared before destroy so getEmapServlet stops handing out a servlet
						// that is being shut down.
						impl.emapServlet = null;
						tmp.destroy();
					}
					try {
						tmp = new EmapDispatcherServlet();
						tmp.init(config);
						impl.emapServlet = tmp;
					} catch (ServletException ex) {
						// A failed init leaves emapServlet null. The wrapped exception ends only
						// this background thread.
						throw new ExceptionWrapper(ex);
					}
				}
			}
		});
		initThread.setContextClassLoader(this.getClassLoader());
		initThread.start();
	}

	/**
	 * EmapContext.initServletContext also caches the context path and may override the version
	 * from a file.
	 */
	public void init(File workspace, ServletContext context, String contextName) {
		EmapTool.initAppWorkspace(contextName, workspace);
		EmapContext.initServletContext(context);
	}

	/**
	 * Teardown runs with this class's loader as the context loader. The finally block clears
	 * thread cache properties, restores the caller's loader and flushes Introspector caches, so
	 * these steps happen even if servlet or filter destruction throws.
	 */
	public void destory() {
		Thread tmpThread = Thread.currentThread();
		ClassLoader oldLoader = tmpThread.getContextClassLoader();
		tmpThread.setContextClassLoader(this.getClassLoader());
		try {
			// Registers this loader as released, tagged with the current date and time.
			Tool.addReleasedClassLoader(this.getClassLoader(), "$BASE|" + FormatTool.getCurrentDatetimeString());
			Servlet servlet = this.emapServlet;
			// Nulled before destroy, the same as in initEmapServlet.
			this.emapServlet = null;
			if (servlet != null) {
				servlet.destroy();
			}
			this.emapFilter.destory();
			this.characterEncodingFilter.destory();
		} finally {
			ThreadCache.clearAllProperties();
			tmpThread.setContextClassLoader(oldLoader);
			Introspector.flushCaches();
		}
	}
}
