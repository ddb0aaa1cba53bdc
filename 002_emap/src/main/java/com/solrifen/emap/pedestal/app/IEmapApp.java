package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.pedestal.core.AppManager;
import com.solrifen.emap.pedestal.core.ICoreApp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.HandlerExecutionChain;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.util.PropertiesManager;

/**
 * 应用接口.
 * 应用负责管理某个领域内的业务和代码. 对于某一个领域, 其配置, 行为等应该是统一的. 而且不同应用间只负责向外提供业务或行为, 不应该直接改变对方的状态.
 */
public interface IEmapApp extends ICoreApp {

	/**
	 * ROOT_APP and V1_APP both report structure version 1, so the version does not identify the
	 * type.
	 */
	public enum EmapAppType {
		/**
		 * 根应用
		 */
		ROOT_APP(1),
		/**
		 * V1应用
		 */
		V1_APP(1),
		/**
		 * V2应用
		 */
		V2_APP(2),
		/**
		 * 组合应用
		 */
		COM_APP(3);

		private final int structVersion;

		EmapAppType(int v) {
			this.structVersion = v;
		}

		/**
		 * Lookup is case-sensitive and accepts long or short names, e.g. "V2_APP" or "V2".
		 * "ROOT_APP", null and any other key throw IllegalArgumentException.
		 */
		public static EmapAppType makType(String type) {
			EmapAppType result = typeCache.get(type);
			if (result == null) {
				throw new IllegalArgumentException("Wrong app type [" + type + "].");
			}
			return result;
		}
		/**
		 * Enum constants are created before this map and the static block below run, so the
		 * constructor must not touch typeCache.
		 */
		private static Map<String, EmapAppType> typeCache = new HashMap<String, EmapAppType>();
		static {
			// Only these six keys exist. A new constant cannot be reached through makType until
			// its names are added here.
			typeCache.put("V1_APP", V1_APP);
			typeCache.put("V2_APP", V2_APP);
			typeCache.put("COM_APP", COM_APP);
			typeCache.put("V1", V1_APP);
			typeCache.put("V2", V2_APP);
			typeCache.put("COM", COM_APP);
		}

		public int getStructVersion() {
			return this.structVersion;
		}
	}

	/**
	 * Interface fields are implicitly public static final. Because this is a char, concatenating
	 * it with a String below appends one character, not the number 36.
	 */
	public char FINAL_EXT_FLAG = (char) 36; // 标识该属性将在父应用的基础上扩展
	/**
	 * 配置引用父应用datasource的指标
	 */
	public String PARENT_DATA_SOURCE = FINAL_EXT_FLAG + "parentDS";
	/**
	 * 应用类目录名称, 及.class文件
	 */
	public String CLASS_PATH = "classes";
	/**
	 * 应用jar目录名称
	 */
	public String PUB_CLASSES = "pub_classes";
	/**
	 * 应用资源目录名称
	 */
	public String RESOURCE_PATH = "resource";
	/**
	 * 应用配置文件目录名称
	 */
	public String CONFIG_PATH = "config";
	/**
	 * 应用lib目录名称
	 */
	public String LIB_PATH = "lib";
	/**
	 * 扩展名过滤
	 */
	public String JAR_EXT = ".jar";
	/**
	 * 应用web资源目录
	 */
	public String WEB_PATH = "web";

	/**
	 * 应用配置文件名称
	 */
	public String APP_CONFIG_NAME = "app.properties";

	/**
	 * 应用自定义配置文件名称
	 */
	public String APP_CUSTOM_SPRING_CONFIG = CONFIG_PATH + File.separator + "spring.xml";
	/**
	 * 总线资源自定义配置文件名称
	 */
	public String APP_CUSTOM_RESOURCE_CONFIG = CONFIG_PATH + File.separator + "resourceMapping.xml";

	// ===================== 构造相关 开始

	/**
	 * 获取应用管理器
	 */
	public AppManager getManager();

	/**
	 * 获取应用名称
	 */
	public String getName();

	/**
	 * 获取应用唯一标识
	 */
	public String getId();

	/**
	 * 应用版本, 大版本号
	 */
	public String getVersion();

	/**
	 * 获取应用类型
	 */
	public EmapAppType getType();

	/**
	 * 获取应用所在目录
	 */
	public File getPath();

	/**
	 * 获取父应用
	 */
	public IEmapApp getParent();

	/**
	 * 是否扩展web
	 */
	public boolean isExtendWeb();

	/**
	 * 获取数据源唯一标识
	 */
	public String getDataSourceId();

	// ===================== 构造相关 结束

	// ===================== 初始化相关 开始

	/**
	 * 获取应用状态 
	 */
	public EmapAppStatus getStatus();

	/**
	 * 应用是否有效
	 */
	public boolean isValid();

	/**
	 * 如果应用未初始化, 则进行初始化.
	 */
	public void checkInitialized();

	/**
	 * 强制重新加载
	 */
	public void reload();

	/**
	 * 强制检验并重新加载
	 */
	public void checkAndReload();

	// ===================== 初始化相关 结束

	// ===================== 应用内容 开始

	/**
	 * 获取应用内容, 内容中包括事件, 权限, 业务等.
	 */
	public IEmapAppContext getAppContext();

	/**
	 * 获取ClassLoader, 主要为了父应用访问子应用关联的.class. 用于BeanUtils等实例生成工作.
	 */
	public ClassLoader getClassLoader();

	/**
	 * 获取spring 容器引用
	 */
	public ApplicationContext getSpring();

	/**
	 * 获取应用配置引用
	 */
	public PropertiesManager getConfig();

	/**
	 * 是否需要检查并处理文件域数据
	 */
	public boolean needCheckMultipart();

	// ===================== 应用内容 结束

	// ===================== 资源相关 开始

	/**
	 * 获取指定相对路径的配置资源, 目前只支持目录, 文件资源
	 */
	public ConfigResource getResource(String path);

	/**
	 * 获取指定相对路径, 资源名开头的资源列表
	 * 
	 * @param path
	 *            获取资源的路径
	 * @param prefix
	 *            资源名过滤条件
	 * @param fromParent
	 *            是否获取父应用内资源
	 */
	public List<ConfigResource> getResources(String path, String prefix, boolean fromParent);

	/**
	 * 依据路径信息获取处理链
	 */
	public HandlerExecutionChain getHandler(HttpServletRequest req);

	/**
	 * 应用内是否存在需特殊处理的URL
	 */
	public boolean hasSpecialHandler();

	/**
	 * 获取指定相对路径, 指定编码的配置资源, 目前只支持目录, 文件资源
	 */
	public ConfigResource getWebRes(String name, String encoding);

	/**
	 * 结合jsp目录获取具体jsp名称
	 */
	public String locateJSP(String path);

	public String locateJSP(PageContainer page);

	// ===================== 资源相关 结束

	public Map<String, Object> getCache();
}
