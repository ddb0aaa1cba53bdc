package com.solrifen.emap.base.core;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.security.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.BindingError;
import self.micromagic.util.PropertiesManager;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;

/**
 * Emap基础工具类.
 */
public class EmapTool implements ISysConst {

    private static final Logger LOG = LoggerFactory.getLogger(EmapTool.class);
    /**
     * Stays null when sun.reflect.Reflection is absent; getCallerClass then switches to its
     * SecurityManager-based path.
     */
    private static Method getCaller;
    static {
        try {
            // A failed lookup is logged only at debug level, so startup carries on with the
            // fallback.
            Class<?> c = Class.forName("sun.reflect.Reflection");
            getCaller = c.getMethod("getCallerClass", Integer.TYPE);
        } catch (Exception ex) {
            LOG.debug("ignore", ex);
        }
    }

    private EmapTool() {}

    /**
     * 初始化应用的环境属性.
     *
     * @param contextName       应用部署的context
     * @param workspace         工作目录
     */
    public static void initAppWorkspace(String contextName, File workspace) {
        // The new Properties uses the JVM system properties as its defaults, so lookups not set
        // here fall back to them. This should run before EmapContext is first loaded, because
        // EmapContext.WAR_NAME reads the context name once during class initialization and is
        // otherwise "DEFAULT".
        Properties rootProperties = new Properties(System.getProperties());
        PropertiesManager.setDefaultProperties(rootProperties);
        rootProperties.setProperty(EMAP_CONTEXT_NAME_FLAG, contextName);
        String dir = System.getProperty("emap.workspace");
        // An explicit emap.workspace system property takes precedence; the given directory is used
        // only when that property is missing or empty.
        if (StringTool.isEmpty(dir)) {
            rootProperties.setProperty(
                    "emap.workspace", workspace.getAbsolutePath());
        }
    }

    /**
     * 获取属性的值.
     *
     * @throws EternaException
     *     如果{@code checkNull}为{@code true}, 且属性的值为{@code null}.
     */
    public static String getProperty(String name, boolean checkNull) {
        String v = Utility.getProperty(name);
        // With checkNull true a missing property throws EternaException instead of returning null.
        if (checkNull && v == null) {
            throw new EternaException("#E2140600019 Not found config [" + name + "].");
        }
        return v;
    }

    /**
     * 获取属性的值.
     */
    public static String getProperty(String name, String defaultValue) {
        String v = Utility.getProperty(name);
        return (v == null ? defaultValue : v);
    }

    /**
     * 获取系统的属性.
     */
    public static String getProperty(String name) {
        return Utility.getProperty(name);
    }

    /**
     * 设置属性.
     */
    public static void setProperty(String name, String value) {
        Utility.setProperty(name, value);
    }

    /**
     * 删除属性.
     */
    public static void removeProperty(String name) {
        Utility.removeProperty(name);
    }

    /**
     * 将一个项添加到属性中.
     *
     * @param name       属性的名称
     * @param item       添加的条目
     * @return           如果没有添加过返回true, 否则返回false
     */
    public static boolean addPropertyItem(String name, String item) {
        return addPropertyItem(name, item, ",");
    }

    /**
     * 将一个项添加到属性中.
     *
     * @param name       属性的名称
     * @param item       添加的条目
     * @param delimiter  各条目使用的分隔符
     * @return           如果没有添加过返回true, 否则返回false
     */
    public static boolean addPropertyItem(String name, String item, String delimiter) {
        // An empty name or item just returns false, while an empty delimiter is a caller error and
        // throws.
        if (StringTool.isEmpty(name) || StringTool.isEmpty(item)) {
            return false;
        }
        if (StringTool.isEmpty(delimiter)) {
            throw new IllegalArgumentException("#E2140600056"
                    + " The parameter [delimiter] is empty.");
        }
        PropertiesManager config = getConfig();
        String oldValue, value;
        // Optimistic update: the current value is read, the new value is built, and
        // setPropertyWithCheck is given the old value. Whenever it returns false the loop reads
        // and rebuilds again, so a concurrent change is not overwritten.
        do {
            oldValue = Utility.getProperty(name);
            if (StringTool.isEmpty(oldValue)) {
                value = item;
            } else {
                String[] arr = StringTool.separateString(oldValue, delimiter, true);
                // The comparison uses the trimmed item, so " b " is seen as a duplicate of "b" in
                // "a,b" and false is returned.
                String check = item.trim();
                for (String one : arr) {
                    if (check.equals(one)) {
                        // 已经存在对应的项, 直接返回
                        return false;
                    }
                }
                // Only the first character of the delimiter joins the items; for example "a,b"
                // plus "c" gives "a,b,c".
                value = oldValue + delimiter.charAt(0) + item;
            }
        } while (!config.setPropertyWithCheck(name, value, oldValue));
        return true;
    }

    /**
     * 返回环境的配置.
     *
     * @see #bindConfig()
     */
    public static PropertiesManager getConfig() {
        return Utility.getPropertiesManager();
    }

    /**
     * 绑定配置.
     */
    public static List<BindingError> bindConfig() {
        return bindConfig(EmapTool.getCallerClass(), Utility.getPropertiesManager());
    }

    /**
     * 绑定配置.
     */
    public static List<BindingError> bindConfig(Class<?> c) {
        return bindConfig(c, Utility.getPropertiesManager());
    }

    /**
     * 绑定配置.
     */
    public static List<BindingError> bindConfig(Class<?> c, PropertiesManager config) {
        // Binding errors do not stop binding. They are collected, logged together in one error
        // entry and returned to the caller.
        List<BindingError> r = config.autoBind(c);
        if (!r.isEmpty()) {
            StringAppender buf = StringTool.createStringAppender(r.size() * 32 + 80);
            buf.append("Bind config to class:[").append(c.getName())
                    .append("] member has error(s):");
            for (BindingError be : r) {
                buf.appendln().append(be);
            }
            LOG.error(buf.toString());
        }
        return r;
    }

    public static String readProperties(InputStream stream) throws IOException {
        String config = StringTool.toString(stream, EmapContext.getDefaultCharset());
        int index = config.indexOf('\\');
        if (index == -1) {
            // 没有转义的内容, 直接返回
            return config;
        }
        int begin = 0;
        int len = config.length();
        StringAppender buf = null;
        while (index != -1) {
            int r = transUnicode(config, index, len);
            if (r != -1) {
                if (buf == null) {
                    buf = StringTool.createStringAppender(len);
                }
                buf.append(config.substring(begin, index));
                buf.append((char) r);
                begin = index + 6;
            }
            index = config.indexOf('\\', index + 1);
        }
        if (buf != null) {
            buf.append(config.substring(begin));
        }
        return (buf == null ? config : buf.toString());
    }

    public static void writeProperties(String config, OutputStream out) throws IOException {
        // 将控制字符及非ASCII字符用UNICODE转义的方式写出
        int len = config.length();
        int begin = 0;
        for (int i = 0; i < len; i++) {
            char c = config.charAt(i);
            if ((c < ' ' && c != '\r' && c != '\n') || c >= '~') {
                if (i > begin) {
                    out.write(config.substring(begin, i).getBytes("8859_1"));
                }
                begin = i + 1;
                byte[] tmp = new byte[6];
                tmp[0] = '\\';
                tmp[1] = 'u';
                // The four hex digits come from shifting the char by 12, 8, 4 and 0 bits, with
                // SecurityUtil.toHex producing each digit; 'é' (0x00E9) gives the digits 0, 0, E,
                // 9. readProperties accepts upper- or lower-case digits.
                tmp[2] = (byte) SecurityUtil.toHex(c >> 12);
                tmp[3] = (byte) SecurityUtil.toHex(c >> 8);
                tmp[4] = (byte) SecurityUtil.toHex(c >> 4);
                tmp[5] = (byte) SecurityUtil.toHex(c);
                out.write(tmp);
            }
        }
        if (begin < len) {
            out.write(config.substring(begin, len).getBytes("8859_1"));
        }
    }

    /**
     * 进制转换.
     * @param config 需要转的字符串
     * @param index 从index开始转换
     * @param len 字符串的长度
     * @return 如果无法转化则直接返回-1
     */
    private static int transUnicode(String config, int index, int len) {
        int result = -1;
        if (index + 1 < len && config.charAt(index + 1) == 'u'
                && index + 5 < len) {
            result = 0;
            for (int i = index + 2; i <= index + 5; i++) {
                char c = config.charAt(i);
                if (c >= '0' && c <= '9') {
                    result = (result << 4) + c - '0';
                } else if (c >= 'a' && c <= 'f') {
                    result = (result << 4) + 10 + c - 'a';
                } else if (c >= 'A' && c <= 'F') {
                    result = (result << 4) + 10 + c - 'A';
                } else {
                    result = -1;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 设置指定的日志的级别.
     *
     * @param logName       日志的名称
     * @param level         日志的级别, 如: INFO, DEBUG, ERROR等
     */
    public static void setLoggerLevel(String logName, String level) {
        // Unrecognized level names fall back to INFO. The cast assumes Logback is the SLF4J
        // backend; with another binding it throws ClassCastException.
        Level tmpLevel = Level.toLevel(level, Level.INFO);
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger logger = context.getLogger(logName);
        logger.setLevel(tmpLevel);
    }

    /**
     * 创建一个常用的日志对象.
     */
    public static Log createCommonsLog() {
        return LogFactory.getLog(EmapTool.getCallerClass());
    }

    /**
     * 创建一个常用的日志对象.
     */
    public static Logger createSlf4jLogger() {
        return LoggerFactory.getLogger(EmapTool.getCallerClass());
    }

    /**
     * 判断字符串值是否是一个合法的名字.
     */
    public static boolean isValidName(String name) {
        // The first character must be an ASCII letter, '_' or '$'; digits are allowed only after
        // it. "a1" and "_x" pass, while "1a", "a-b" and the empty string fail.
        if (StringTool.isEmpty(name)) {
            return false;
        }
        int count = name.length();
        for (int i = 0; i < count; i++) {
            char c = name.charAt(i);
            if (isLetter(c)) {
                continue;
            }
            if ((c == '_') || (c == '$')
                    || (c >= '0' && c <= '9' && i > 0)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * 判断字符是否是字母.
     */
    public static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * 获取调用者的类.
     */
    public static Class getCallerClass() {
        // Index 3 skips the finder, this method, and the EmapTool method that called it (such as
        // bindConfig() or createSlf4jLogger()), leaving that method's caller; EmapContext's static
        // block calling bindConfig() therefore gets EmapContext. Calling getCallerClass directly
        // from other code returns the class one frame further up.
        if (getCaller == null) {
            // sun.reflect.Reflection is gone after Java 8: read the same frame from the class context
            return new CallerFinder().stack()[3];
        }
        try {
            return (Class) getCaller.invoke(null, 3);
        } catch (Exception ex) {
            // Reflection failures are rethrown as an unchecked wrapper, so callers need no
            // checked-exception handling.
            throw ExceptionWrapper.wrapException(ex);
        }
    }

    /**
     * 获取日志.
     */
    public static Logger getLog() {
        return LOG;
    }

    /**
     * emap应用的context名称
     */
    public static final String EMAP_CONTEXT_NAME_FLAG = "emap.context.name";

    /**
     * getClassContext is protected, so this subclass exposes it; element 0 is this class's own
     * stack() frame.
     */
    private static class CallerFinder extends SecurityManager {
        Class[] stack() {
            return getClassContext();
        }
    }

}
