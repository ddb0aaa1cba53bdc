/*
 * Trust manager whose client and server checks return without throwing for every chain, so no
 * certificate is rejected. It reports no accepted issuers and ignores the key store passed in.
 */
package com.solrifen.emap.biz.ssl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 不做任何校验的证书信任管理器, 信任所有的证书.
 */
public class EasyX509TrustManager implements X509TrustManager {

	/**
	 * @param keystore 密钥库, 因为不做校验所以不会使用, 可以为null
	 */
	public EasyX509TrustManager(KeyStore keystore) {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

}
