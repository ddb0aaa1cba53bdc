/*
 * Hostname verifier for Apache HttpClient whose checks never reject: the SSLSession form returns
 * true for every host, and the void forms return without throwing.
 */
package com.solrifen.emap.biz.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * 不做任何校验的主机名验证器, 接受所有的主机名.
 */
@SuppressWarnings("deprecation")
public class EasyX509HostnameVerifier implements X509HostnameVerifier {

	@Override
	public boolean verify(String host, SSLSession session) {
		return true;
	}

	@Override
	public void verify(String host, SSLSocket ssl) {
	}

	@Override
	public void verify(String host, X509Certificate cert) {
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) {
	}

}
