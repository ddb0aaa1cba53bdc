/*
 * Builds Apache HttpClient builders and cookie headers for outgoing HTTPS calls. A single
 * SSLContext is created lazily on first use and reused by every builder. Its trust manager is an
 * EasyX509TrustManager, and the optional provider name comes from the context.ssl.provider
 * setting. Cookie headers merge caller-supplied values with a fixed set of cookies copied from the
 * current request's AppData.
 */
package com.solrifen.emap.biz.ssl;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.biz.container.EmapRequestWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpRequest;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;

/**
 * 安全相关的工具类.
 */
public class SecureUtil {
	/**
	 * Request cookies copied into outgoing calls; a copied value replaces a base entry of the same
	 * name.
	 */
	private static final String[] COOKIE_COPY_NAMES = {
			"_ELR", "EMAP_LANG"
	};

	private SecureUtil() {
	}

	// 由于是https的请求, 直接使用默认的SSLContext无法通过证书认证,
	// 自定义X509TrustManager不做任何校验
	static {
		// Called in the static initializer, so it has run before createSSLContext can read
		// providerName.
		EmapTool.bindConfig();
		hostVerifer = new EasyX509HostnameVerifier();
	}

	/**
	 * 向指定的http请求中设置cookie, cookie的内容从map指定.
	 */
	public static void setRequestCookie(HttpRequest req, AppData appData, Map<String, String> base) {
		// makeCookieString returns null when nothing was collected, so no Cookie header is added
		// in that case.
		String cookie = makeCookieString(appData, base);
		if (!StringTool.isEmpty(cookie)) {
			req.addHeader("Cookie", cookie);
		}
	}

	/**
	 * 根据发送请求的的数据创建cookie内容.
	 *
	 * @param appData 进行请求处理的数据对象
	 * @param base    自定义的一些cookie字段
	 */
	public static String makeCookieString(AppData appData, Map<String, String> base) {
		// Base entries go in first so that the copied request cookies overwrite them, e.g. base
		// {EMAP_LANG=en} with request EMAP_LANG=zh yields EMAP_LANG=zh.
		Map<String, String> map = new HashMap<String, String>();
		if (base != null && !base.isEmpty()) {
			map.putAll(base);
		}
		Map<String, Object> cookieMap = EmapRequestWrapper.getCookieMap(appData);
		for (String name : COOKIE_COPY_NAMES) {
			String value = (String) cookieMap.get(name);
			if (value != null) {
				map.put(name, value);
			}
		}
		// An empty merge returns null rather than an empty string.
		if (map.isEmpty()) {
			return null;
		}
		StringAppender buf = StringTool.createStringAppender();
		// Pairs follow HashMap order, not insertion order: {a=1, EMAP_LANG=zh} may give "a=1;
		// EMAP_LANG=zh" or the reverse. Values are written as they are, without encoding.
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (buf.length() > 0) {
				buf.append("; ");
			}
			buf.append(e.getKey()).append('=').append(e.getValue());
		}
		return buf.toString();
	}

	/**
	 * @return 具有忽略证符检查的HttpClient构建对象.
	 */
	public static HttpClientBuilder getSecureHttpClientBuilder() {
		// Each call returns a new builder, but all of them share the same SSLContext and hostname
		// verifier.
		HttpClientBuilder builder = HttpClientBuilder.create();
		builder.setSslcontext(getContext());
		builder.setHostnameVerifier(hostVerifer);
		return builder;
	}

	public static SSLContext getContext() {
		// Double-checked lazy creation under the class lock. If createSSLContext throws, instance
		// stays null and the next call tries again.
		if (instance == null) {
			synchronized (SecureUtil.class) {
				if (instance == null) {
					instance = createSSLContext();
				}
			}
		}
		return instance;
	}

	private static SSLContext createSSLContext() {
		try {
			SSLContext sslcontext;
			if (providerName == null) {
				// Without a configured provider, the platform's default provider for the "SSL"
				// protocol is used.
				sslcontext = SSLContext.getInstance("SSL");
			} else {
				sslcontext = SSLContext.getInstance("SSL", providerName);
			}
			// Null key managers and a null SecureRandom let JSSE fall back to its defaults for
			// those two parts.
			sslcontext.init(null, new TrustManager[]{new EasyX509TrustManager(null)}, null);
			return sslcontext;
		} catch (Exception ex) {
			// Checked exceptions such as an unknown protocol or provider are rethrown wrapped by
			// ExceptionWrapper.
			throw ExceptionWrapper.wrapException(ex);
		}
	}

	/**
	 * Read by createSSLContext; null means use the default provider.
	 */
	@Config(name = "context.ssl.provider", description = "SSL加密算法的提供者名称")
	private static String providerName;
	private static SSLContext instance;
	private static X509HostnameVerifier hostVerifer;

}
