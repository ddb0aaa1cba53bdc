/*
 * Symmetric encryption and decryption of strings with AES or DES, returning Base64 text. The key
 * is never stored: each call rebuilds it from the password through a password-seeded random
 * source, so encrypt and decrypt must follow the same steps with the same password to get matching
 * keys. The one- and two-argument overloads fill in the configured default password and AES.
 * Failures are logged and returned as null rather than thrown.
 */
package com.solrifen.emap.base.util.security;

import com.solrifen.emap.base.core.EmapTool;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

/**
 * 加密、解密工具类。
 *
 **/
public class CryptUtil {

    /**
     * Also used as the JCA name for KeyGenerator and Cipher, so the exact spelling matters;
     * matching is case-sensitive.
     */
    private static String ALGORITHM_AES = "AES";

    private static String ALGORITHM_DES = "DES";

    /**
     * 默认密码, 通过配置项crypt.password设置(emap.properties或系统属性)。
     */
    private static String PASSWORD = EmapTool.getProperty("crypt.password");

    private CryptUtil() {
    }

    private static final Logger LOG = EmapTool.createSlf4jLogger();


    /**
     * 以AES加密默认密码将内容加密。
     *
     * @param content 需要加密的内容
     * @return 返回加密后的内容
     */
    public static String encrypt(String content) {
        return encrypt(content, PASSWORD, ALGORITHM_AES);
    }

    /**
     * 以AES解密默认密码将内容解密。
     *
     * @param content 需要解密的内容
     * @return 返回解密后的内容
     */
    public static String decrypt(String content) {
        return decrypt(content, PASSWORD, ALGORITHM_AES);
    }

    /**
     * 以AES加密将内容加密。
     *
     * @param content 需要加密的内容
     * @param password 加密密码
     * @return 返回加密后的内容
     */
    public static String encrypt(String content, String password) {
        return encrypt(content, password, ALGORITHM_AES);
    }

    /**
     * 以AES解密将内容解密。
     *
     * @param content 需要解密的内容
     * @param password 解密密码
     * @return 返回解密后的内容
     */
    public static String decrypt(String content, String password) {
        return decrypt(content, password, ALGORITHM_AES);
    }

    /**
     * 加密内容，支持以AES、DES两种加密算法。
     *
     * @param content 需要加密的内容
     * @param password  加密密码
     * @param algorithm 加密算法
     * @return 返回加密后的内容
     */
    public static String encrypt(String content, String password, String algorithm) {

        // Any other name, including null or lowercase "aes", returns null before any key work.
        if(!ALGORITHM_AES.equals(algorithm) && !ALGORITHM_DES.equals(algorithm)) {
        	return null;
        }
        
        try {
            KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
            // Seeding with the password makes generateKey repeat, so decrypt can rebuild the
            // identical key. A null password throws here and ends in the null return.
            kgen.init(keySize(algorithm), seededRandom(password));
            SecretKey secretKey = kgen.generateKey();
            SecretKeySpec key = new SecretKeySpec(secretKey.getEncoded(), algorithm);
            // Only the algorithm name is given, so mode and padding are the provider defaults, and
            // both methods must resolve the same ones.
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // getBytes here and new String in decrypt both use the platform default charset, so
            // non-ASCII text round-trips only between JVMs with the same default.
            byte[] result = cipher.doFinal(content.getBytes());
            return Base64.encodeBase64String(result);
        } catch (Exception e) {
            // Every failure, null content included, is logged and turned into null, so callers
            // cannot tell a bad password from bad input.
            LOG.error("encrypt", e);
        }
        return null;
    }

    /**
     * 解密内容，支持以AES、DES两种解密算法。
     *
     * @param content 需要解密的内容
     * @param password  解密密码
     * @param algorithm 解密算法
     * @return 返回解密后的内容
     */
    public static String decrypt(String content, String password, String algorithm) {

        if(!ALGORITHM_AES.equals(algorithm) && !ALGORITHM_DES.equals(algorithm)) {
        	return null;
        }
        
        try {
            KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
            kgen.init(keySize(algorithm), seededRandom(password));
            SecretKey secretKey = kgen.generateKey();
            SecretKeySpec key = new SecretKeySpec(secretKey.getEncoded(), algorithm);
            Cipher cipher = Cipher.getInstance(algorithm);
            // Key setup mirrors encrypt step by step; any difference yields a different key.
            cipher.init(Cipher.DECRYPT_MODE, key);
            // base64解码
            byte[] result = cipher.doFinal(Base64.decodeBase64(content));
            return new String(result);

        } catch (Exception e) {
            // A wrong password or corrupted ciphertext usually fails in doFinal and lands here,
            // returning null.
            LOG.error("decrypt", e);
        }
        return null;
    }

    /**
     * 以密码为种子的随机数, 相同的密码得到相同的密钥(new SecureRandom(seed)在多数平台上不是确定的)。
     */
    private static SecureRandom seededRandom(String password) throws Exception {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(password.getBytes());
        return random;
    }

    /**
     * 根据加密算法返回密钥长度。
     *
     * @param algorithm 加密算法
     * @return 返回相应的密钥长度
     */
    private static int keySize(String algorithm) {
        if (ALGORITHM_AES.equals(algorithm)) {
            // With the default padding, 5 bytes of AES input become one 16-byte block, which is 24
            // Base64 characters.
            return 128;
        }

        if (ALGORITHM_DES.equals(algorithm)) {
            return 56;
        }

        // Not reached from encrypt or decrypt, which reject other algorithms first.
        return 0;
    }
}
