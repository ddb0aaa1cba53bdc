/*
 * Wraps an RSA key pair for PKCS#1 v1.5 encryption. The constructor parses whichever keys are
 * given once, through toDer and a KeyFactory. Each call to encryptByPublicKey then creates and
 * initialises a new Cipher, so nothing but the two final key fields is kept between calls.
 */
package com.solrifen.emap.base.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA加密工具类.
 * 密钥可以是DER编码的字节(公钥为X.509格式, 私钥为PKCS#8格式),
 * 也可以是这些字节的BASE64文本(可带PEM的首尾行).
 */
public class RSA {
  private static final String ALGORITHM = "RSA";
  private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

  private final PrivateKey privateKey;
  private final PublicKey publicKey;

  /**
   * 构造RSA工具.
   * @param privateKey 私钥, 不需要时可以为null
   * @param publicKey 公钥, 不需要时可以为null
   */
  public RSA(byte[] privateKey, byte[] publicKey) throws GeneralSecurityException {
    KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
    // A null argument leaves that key null, while a malformed key makes generatePrivate or
    // generatePublic throw, so the whole constructor fails.
    this.privateKey = privateKey == null ? null
        : factory.generatePrivate(new PKCS8EncodedKeySpec(toDer(privateKey)));
    this.publicKey = publicKey == null ? null
        : factory.generatePublic(new X509EncodedKeySpec(toDer(publicKey)));
  }

  /**
   * 使用公钥加密数据.
   */
  public byte[] encryptByPublicKey(byte[] data) throws GeneralSecurityException {
    // A null data array fails here with NullPointerException, before the key is checked.
    return this.encryptByPublicKey(data, 0, data.length);
  }

  /**
   * 使用公钥加密数据中的一段.
   */
  public byte[] encryptByPublicKey(byte[] data, int offset, int length)
      throws GeneralSecurityException {
    // Checked on each call rather than in the constructor, because an instance holding only a
    // private key is allowed.
    if (this.publicKey == null) {
      throw new GeneralSecurityException("The public key isn't set.");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
    // With PKCS1 padding the input can be at most the modulus length in bytes minus 11, e.g. 245
    // bytes for a 2048-bit key; longer input makes doFinal throw.
    return cipher.doFinal(data, offset, length);
  }

  /**
   * 若密钥为BASE64文本则将其解码, 否则直接作为DER编码的字节.
   */
  private static byte[] toDer(byte[] key) {
    // DER编码以SEQUENCE标记(0x30)开头
    if (key.length > 0 && key[0] == 0x30) {
      return key;
    }
    // ISO-8859-1 maps each byte to exactly one char, so any input converts without loss. Lines
    // starting with five dashes are dropped and the rest are trimmed and joined, e.g. a PEM
    // header, two base64 lines and a footer give one base64 string.
    String text = new String(key, StandardCharsets.ISO_8859_1);
    StringBuilder buf = new StringBuilder(text.length());
    for (String line : text.split("\r?\n")) {
      if (!line.startsWith("-----")) {
        buf.append(line.trim());
      }
    }
    // The MIME decoder ignores characters outside the base64 alphabet, so stray whitespace left in
    // the text does not make decoding fail.
    return Base64.getMimeDecoder().decode(buf.toString());
  }
}
