/*
 * Provides reversible field encryption and display masking. The static initializer reads a flag
 * prefix and a hex key from properties; with no key, encrypt and decrypt return their input
 * unchanged. Encrypted text is the flag followed by Base64 of the AES ciphertext. decrypt only
 * handles strings that start with the flag, so values stored as plain text still read back.
 * desensitive masks inclusive index ranges with '*', using toInt and fixPos to normalise each
 * bound.
 */
package com.solrifen.emap.emapsecret;

import com.solrifen.emap.base.core.EmapTool;

import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字段加解密操作工具类
 * 注意 : 
 *   如果涉及被加密的字段使用了其它的运算,搜索,转换
 *   请不要使用通用config进行读写,涉及加密字段的逻辑需要单独写子config,单独定制列定制操作
 *   否则会因其它功能比如排序等跟真实数据不符合,导致功能异常
 * 
 * 说明 : 
 *   只有配置了密钥时才进行加解密操作,否则原样返回。
 *   使用AES/ECB模式加密,结果转Base64保存。
 */
public class SecretUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(SecretUtil.class);

	/*
	 * 这个用于加密字段的Key,通过emap.properties配置文件配置,发布版,多个环境之间不能随意修改,
	 */
	private static Key aesKey = null;
	/*
	 * 这个是生产字符串的前缀标记
	 */
	private static String aesFlag = ":";
	/*
	 * AES 加密 , 和 解密 使用
	 */
	private static final String KEY_ALGORITHM = "AES";
	private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final Charset CHARSET = Charset.forName("utf-8");

	static {
		// The flag marks which stored values are encrypted, so changing it can stop earlier
		// ciphertext from being decrypted.
		aesFlag = EmapTool.getProperty("secret.flag", ":");
		String key = EmapTool.getProperty("secret.key");
		if (!StringUtils.isEmpty(key)) {
			try {
				byte[] cryptKey = Hex.decodeHex(key.toCharArray());
				aesKey = new SecretKeySpec(cryptKey, KEY_ALGORITHM);
			} catch (Exception e) {
				// Invalid hex aborts class initialisation, so every later use of SecretUtil fails
				// instead of returning plain text.
				throw new RuntimeException("emap.properties中加密参数配置异常,请检查");
			}
		}
	}

	private static boolean enableSecret() {
		if (aesKey != null) {
			return true;
		}
		return false;
	}

	/**
	 * 加密
	 */
	public static String encrypt(String str) {
		if (enableSecret() && !StringUtils.isEmpty(str)) {
			try {
				String s = encryptData(str);
				return aesFlag + s;
			} catch (Exception e) {
				// On failure, for example a key length AES rejects, the plaintext is returned and
				// the failure is only logged at debug level.
				LOGGER.debug("加密失败");
			}
			// 加密失败原字符串
			return str;
		}
		// 此时不支持加密
		return str;
	}

	/**
	 * 解密
	 */
	public static String decrypt(String str) {
		if (enableSecret() && !StringUtils.isEmpty(str) && str.startsWith(aesFlag)) {
			try {
				// Strips the flag, then Base64-decodes and decrypts; on any failure the whole
				// input is returned, flag included.
				String data = str.substring(aesFlag.length());
				return decryptData(data);
			} catch (Exception e) {
				LOGGER.debug("解密失败 : {}", str);
			}
			// 解密失败原样返回
			return str;
		}
		// 此时不是加密的字符或者不支持加密
		return str;
	}

	/*
	 * 脱敏属性处理, 多个区间用逗号分隔
	 *   :2  -> 下标0~2的变成*
	 *   3:8 -> 下标3~8的变成*
	 *   3:  -> 下标3到末尾的都变成*
	 *   *   -> 直接返回***
	 *   负数下标从末尾倒数,超出长度的下标取余
	 */
	public static String desensitive(String str, String pos) {
		if (StringUtils.isEmpty(str) || StringUtils.isEmpty(pos)) {
			return str;
		}
		if ("*".equals(pos)) {
			return "***";
		}
		// Example: "13812345678" with "3:6" masks indices 3 to 6 inclusive, giving "138****5678";
		// reversed bounds are swapped.
		char[] cArray = str.toCharArray();
		final int len = cArray.length;
		String[] array = pos.split(",");
		for (String pair : array) {
			int b = -1;
			int e = -1;
			String p = pair.trim();
			if (p.startsWith(":")) {
				b = 0;
				e = toInt(p.substring(1));
			} else if (p.endsWith(":")) {
				int l = p.length();
				b = toInt(p.substring(0, l - 1));
				e = len - 1;
			} else {
				// A pair with no colon or with several colons splits into other than two parts and
				// is skipped.
				String[] a = pair.trim().split(":");
				if (a.length != 2) {
					continue;
				}
				b = toInt(a[0]);
				e = toInt(a[1]);
			}
			b = fixPos(b, len);
			e = fixPos(e, len);
			if (b > e) {
				int i = e;
				e = b;
				b = i;
			}
			for (int i = b; i <= e; i++) {
				cArray[i] = '*';
			}
		}
		return new String(cArray);
	}

	private static String encryptData(String str) throws Exception {
		Cipher ch = Cipher.getInstance(CIPHER_ALGORITHM);
		ch.init(Cipher.ENCRYPT_MODE, aesKey);
		byte[] encrypted_bytes = ch.doFinal(str.getBytes(CHARSET));
		return Base64.encodeBase64String(encrypted_bytes);
	}

	private static String decryptData(String str) throws Exception {
		Cipher ch = Cipher.getInstance(CIPHER_ALGORITHM);
		ch.init(Cipher.DECRYPT_MODE, aesKey);
		byte[] s = ch.doFinal(Base64.decodeBase64(str));
		return new String(s, CHARSET);
	}

	private static int toInt(String s) {
		try {
			// Unparseable or empty bounds become 0, so "x:3" masks from the start.
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}

	}

	private static int fixPos(int pos, int len) {
		// Negative positions count from the end and large ones wrap: with len 5, -2 becomes 3 and
		// 7 becomes 2. len is never 0 here because desensitive returns early for an empty string.
		if (pos < 0) {
			do {
				pos += len;
			} while (pos < 0);
		} else {
			if (pos >= len) {
				pos = pos % len;
			}
		}
		return pos;
	}
}
