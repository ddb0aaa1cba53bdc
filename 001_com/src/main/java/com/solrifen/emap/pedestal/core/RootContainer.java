/*
 * Represents the fixed root application, named ROOT. It has no parent, uses the default data
 * source and the global config, and can be torn down only through shutdown, since destroy always
 * throws. Initialization builds a class loader from the public directories and the jars under the
 * resource root's lib folder and installs it as the thread's context loader. It then sets up
 * config resources and Spring, and finally fires the after-initialized event.
 */
package com.solrifen.emap.pedestal.core;

import com.solrifen.emap.base.common.FileTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.util.PropertiesManager;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * ROOT应用。
 */
public class RootContainer extends AbstractContainer 
		implements IEmapApp {

	private static final String JSP_ROOT = "/WEB-INF/jsp";

	private File resRoot;
	private File[] pubDirs;
	private ClassLoader classLoader;

	RootContainer(AppManager manager) {
		super(manager);
	}

	public String getName() {
		return "ROOT";
	}

	public String getId() {
		return this.getName();
	}

	public String getVersion() {
		return EmapContext.getVersion();
	}

	public EmapAppType getType() {
		return EmapAppType.ROOT_APP;
	}

	/**
	 * Falls back to a ROOT folder under the app root directory when no resource root has been set,
	 * and returns null if neither is available.
	 */
	public File getPath() {
		File tmp = resRoot;
		if (tmp == null) {
			File rootDir = AppManager.getAppRootDir();
			if (rootDir != null) {
				tmp = new File(rootDir, "ROOT");
			}
		}
		return tmp;
	}

	public IEmapApp getParent() {
		return null;
	}

	public boolean isExtendWeb() {
		return false;
	}

	public String getDataSourceId() {
		return DaoService.getDefaultDataSourceId();
	}

	/**
	 * Must be called before initAppExt for the lib jars and public directories to be used.
	 */
	public void setResRoot(File root, File[] pubDirs) {
		this.resRoot = root;
		this.pubDirs = pubDirs;
	}

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	/**
	 * Calls the inherited destroy directly, because the overridden destroy always throws.
	 */
	public void shutdown() {
		super.destroy();
	}

	public void reload() {
		ContainerManager.getInstance().clearAppContainer(this);
	}

	public boolean destroy() {
		throw new UnsupportedOperationException("Can't destroy root app。");
	}

	protected boolean destroyExt() {
		this.classLoader = null;
		return true;
	}

	protected void initAppExt(ApplicationContext parent, ClassLoader parentLoader, ServletContext servletContext) {
		try {
			EmapAppClassLoader rootLoader = null;
			boolean createSpring = false;
			if (this.resRoot != null) {
				File[] pubs = this.pubDirs;
				File[] files = FileTool.getFiles(new File(this.resRoot, "lib"), ".jar");
				// pubDirs is dereferenced here, so setResRoot must have supplied a non-null array
				// with the root. Spring is created only when there is at least one public
				// directory or jar.
				if (pubs.length > 0 || files.length > 0) {
					createSpring = true;
					// Public directories fill the first slots, followed by the runtime libs.
					URL[] urls = new URL[files.length + pubs.length];
					int index = 0;
					for (int i = 0; i < pubs.length; i++) {
						urls[index++] = pubs[i].toURI().toURL();
					}
					java.util.List<File> libs = makeRuntimeLib(files, this.getName(), null);
					for (File f : libs) {
						urls[index++] = f.toURI().toURL();
					}
					rootLoader = new EmapAppClassLoader(this.getName(), urls, parentLoader);
				}
			}
			// With no resource root, or with nothing to load, an empty loader still gives the app
			// its own named loader.
			if (rootLoader == null) {
				rootLoader = new EmapAppClassLoader(this.getName(), new URL[0], parentLoader);
			}
			// Set before the config and Spring setup so that they resolve classes and resources
			// through the root loader.
			Thread.currentThread().setContextClassLoader(rootLoader);
			this.classLoader = rootLoader;

			this.initConfigResource(rootLoader, servletContext);
			this.initSpringConfig(parent, createSpring);

			// Leaves the restricted getResources mode only after Spring has loaded its
			// configuration.
			rootLoader.afterInitialized();

			this.getManager().fireAction(this, IEmapAppListener.Type.AFTER_INITIALIZED);
		} catch (IOException ex) {
			throw new ExceptionWrapper(ex);
		}
	}

	public PropertiesManager getConfig() {
		return EmapTool.getConfig();
	}

	/**
	 * Resolves path against the resource root and returns a resource only for an existing regular
	 * file. dbResPrefix is not used.
	 */
	public ConfigResource getWebRes(String path, String dbResPrefix) {
		File tmp = this.resRoot;
		if (tmp != null) {
			File f = new File(tmp, path);
			return f.isFile() ? this.getResource(f.getPath()) : null;
		}
		return null;
	}

	/**
	 * Prefixes /WEB-INF/jsp and inserts a slash when it is missing, so list.jsp becomes
	 * /WEB-INF/jsp/list.jsp.
	 */
	public String locateJSP(String path) {
		if (path == null) {
			return null;
		}
		StringAppender buf = StringTool.createStringAppender(32);
		buf.append(JSP_ROOT);
		if (! path.startsWith("/")) {
			buf.append('/');
		}
		buf.append(path);
		return buf.toString();
	}

	public String locateJSP(PageContainer page) {
		return null;
	}

}
