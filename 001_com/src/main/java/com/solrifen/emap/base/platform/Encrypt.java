/*
 * Encrypts and decrypts strings with Triple DES (CBC) under a key tied to a coarse time bucket, so
 * a token decodes only near its creation time. encode keys on the current bucket, deflates two
 * check bytes, two filler bytes and the UTF-8 text, encrypts, and writes a custom-alphabet Base64
 * string. decode tries the current bucket, then earlier ones up to tryCount and later ones up to
 * CHECK_COUNT, keeping the first whose check bytes match. Time is shifted to the database clock,
 * and idle ciphers sit in a static pool shared by all instances.
 */
package com.solrifen.emap.base.platform;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.dao.DaoService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

import self.micromagic.coder.Base64;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.ref.IntegerRef;

public class Encrypt implements ISysConst {

  private static final Logger LOG = EmapTool.getLog();

  /**
   * Alphabet handed to Base64, so the output can be read only by a Base64 built from this same
   * table of 65 characters.
   */
  private static final char[] BASE64_CHARS = new char[] {
    'o', 'k', 'l', 'r', 'I', 'v', 'q', 'C',
    'P', 'x', 'K', 'M', 'V', 'f', 'R', '1',
    'S', 'w', 'O', 'T', 'A', '9', '_', 'B',
    'p', 'F', 'Z', 'a', 'G', 'J', 'y', '3',
    'j', 'z', '0', '6', 'L', '5', 'u', '7',
    'U', 'X', 'W', 'N', 'Y', 't', '4', 'b',
    'c', 'd', 'e', 'h', 's', 'D', 'H', 'i',
    '2', 'm', 'Q', 'n', '8', '*', 'g', 'E',
    '.',
  };

  private static final String CHARSET = "UTF-8";
  private static final String ALGORITHM = "DESede/CBC/PKCS5Padding";
  private static final String ALGORITHM_KEY = "DESede";
  private static final int KEY_SIZE = 24;
  /**
   * Milliseconds between database clock checks: 3,000,000 ms is 50 minutes.
   */
  private static final long MIN_CHECK_GAP = 3000000L;
  private static final int RANDOM_COUNT = 2;
  /**
   * Count of check bytes in each payload, and also how many later time buckets decode tries.
   */
  private static final int CHECK_COUNT = 2;

  /**
   * Stack of up to 16 idle ciphers for all instances; cipherCount is its height, and both are
   * guarded by the array's monitor.
   */
  private static Cipher[] cipherCache = new Cipher[16];
  private static int cipherCount;

  private final IvParameterSpec iv;
  private final String keyPrefix;
  private final Base64 base64 = new Base64(BASE64_CHARS);
  private long timeFix;
  private long preCheckTime;
  /**
   * Low bits dropped from the adjusted time; with 21, each bucket spans 2^21 ms, about 35 minutes.
   */
  private int maskCount = 21;
  private int tryCount = 5;

  public Encrypt(String prefix) {
    // The IV folds only the WAR name and school id into 8 bytes, the DESede block size; the key
    // prefix also puts the caller's prefix in front.
    String tmpPrefix = EmapContext.WAR_NAME.concat("-We/Runtime-").concat(EmapContext.getSchoolId());
    this.iv = new IvParameterSpec(str2ByteArray(tmpPrefix, 8));
    if (!StringTool.isEmpty(prefix)) {
      tmpPrefix = prefix.concat(tmpPrefix);
    }
    this.keyPrefix = tmpPrefix;
    this.checkTimeFix();
  }

  public void setTryCount(int count) {
    if (count >= 0) {
      this.tryCount = count;
    }
  }

  public void setTimeMaskCount(int maskCount) {
    if (maskCount > 5) {
      this.maskCount = maskCount;
    }
  }

  /**
   * Returns null when no bucket matches; keyIndex gets the offset that worked, but only when that
   * offset is not 0. With tryCount 5 the order is 0, -1, +1, -2, +2, -3, -4, -5.
   */
  public String decode(String data, IntegerRef keyIndex) {
    Cipher cipher = null;
    try {
      cipher = this.getCipher(Cipher.DECRYPT_MODE, null);
      byte[] buf = this.base64.base64ToByteArray(data);

      String result = this.decode0(buf, 0, cipher);
      if (result == null) {
        for (int i = 1; i <= this.tryCount; i++) {
          if ((result = this.decode0(buf, -i, cipher)) != null) {
            if (keyIndex != null) {
              keyIndex.value = -i;
            }
            return result;
          }
          if (i <= CHECK_COUNT) {
            if ((result = this.decode0(buf, i, cipher)) != null) {
              if (keyIndex != null) {
                keyIndex.value = i;
              }
              return result;
            }
          }
        }
      }
      return result;
    } catch (Exception ex) {
      throw ExceptionWrapper.wrapException(ex);
    } finally {
      releaseCipher(cipher);
    }
  }

  /**
   * Any exception, such as bad padding or bad deflate data under a wrong key, is logged at debug
   * and means no match; on success the first four bytes, check plus filler, are dropped before
   * UTF-8 decoding.
   */
  private String decode0(byte[] buf, int timeOffset, Cipher cipher) {
    try {
      byte[] check = new byte[CHECK_COUNT];
      SecretKey key = this.makeKey(timeOffset, check);
      cipher.init(Cipher.DECRYPT_MODE, key, this.iv);
      byte[] r = decode0(buf, cipher, check);
      if (r == null) {
        return null;
      }
      int preCount = check.length + RANDOM_COUNT;
      return new String(r, preCount, r.length - preCount, CHARSET);
    } catch (Exception ex) {
      LOG.debug("ignore", ex);
      return null;
    }
  }

  private byte[] decode0(byte[] buf, Cipher cipher, byte[] check)
      throws GeneralSecurityException, IOException {
    byte[] tmpArr = cipher.doFinal(buf);
    byte[] result = doInflater(tmpArr);
    // Too short to hold the check bytes, or leading bytes that differ from this bucket's check
    // bytes, means the wrong bucket.
    if (result.length < check.length) {
      return null;
    }
    for (int i = 0; i < check.length; i++) {
      if (check[i] != result[i]) {
        return null;
      }
    }
    return result;
  }

  public String encode(String data) {
    Cipher cipher = null;
    try {
      byte[] check = new byte[CHECK_COUNT];
      cipher = this.getCipher(Cipher.ENCRYPT_MODE, this.makeKey(0, check));
      byte[] src = data.getBytes(CHARSET);
      byte[] buf = cipher.doFinal(doDeflater(check, src));
      return this.base64.byteArrayToBase64(buf);
    } catch (Exception ex) {
      throw ExceptionWrapper.wrapException(ex);
    } finally {
      releaseCipher(cipher);
    }
  }

  private Cipher getCipher(int mode, SecretKey key)
      throws GeneralSecurityException {
    Cipher cipher = null;
    synchronized (cipherCache) {
      if (cipherCount > 0) {
        int index = --cipherCount;
        cipher = cipherCache[index];
        cipherCache[index] = null;
      }
    }
    if (cipher == null) {
      cipher = Cipher.getInstance(ALGORITHM);
    }
    if (key != null) {
      cipher.init(mode, key, this.iv);
    }
    return cipher;
  }

  private static void releaseCipher(Cipher cipher) {
    if (cipher != null) {
      synchronized (cipherCache) {
        if (cipherCount < cipherCache.length) {
          cipherCache[cipherCount++] = cipher;
        }
      }
    }
  }

  private SecretKey makeKey(int timeOffset, byte[] check) {
    this.checkTimeFix();
    long time = (System.currentTimeMillis() + this.timeFix) >> maskCount;
    time += timeOffset;
    // Example: bucket 1000 (0x03E8), offset included, gives the key text keyPrefix + "1000" and
    // check bytes {0xE8, 0x03}, low byte first.
    String key = this.keyPrefix.concat(Long.toString(time));
    byte[] keyArr = str2ByteArray(key, KEY_SIZE);
    if (check != null) {
      for (int i = 0; i < check.length; i++) {
        check[i] = (byte) ((time >> (8 * i)) & 0xFF);
      }
    }
    return new SecretKeySpec(keyArr, ALGORITHM_KEY);
  }

  private static byte[] doInflater(byte[] arr) throws IOException {
    ByteArrayInputStream byteIn = new ByteArrayInputStream(arr);
    InflaterInputStream in = new InflaterInputStream(byteIn);
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(arr.length + 32);
    Utility.copyStream(in, byteOut);
    in.close();
    return byteOut.toByteArray();
  }

  private static byte[] doDeflater(byte[] check, byte[] arr) throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(arr.length + 32);
    DeflaterOutputStream out = new DeflaterOutputStream(byteOut);
    out.write(check);
    // Filler comes from the two low bytes of nanoTime, so equal texts usually encrypt differently;
    // decode skips it unchecked.
    long time = System.nanoTime();
    byte[] randomBuf = new byte[RANDOM_COUNT];
    for (int i = 0; i < RANDOM_COUNT; i++) {
      randomBuf[i] = (byte) ((time >> (8 * i)) & 0xFF);
    }
    out.write(randomBuf);
    out.write(arr);
    out.close();
    return byteOut.toByteArray();
  }

  /**
   * XOR-folds the low byte of each char into a fixed array, wrapping around: with size 8, chars 0
   * and 8 share buf[0]; a shorter text leaves the trailing bytes zero.
   */
  private static byte[] str2ByteArray(String text, int arrSize) {
    byte[] buf = new byte[arrSize];
    int len = text.length();
    int pos = 0;
    for (int i = 0; i < len; i++) {
      buf[pos] ^= (byte) (text.charAt(i) & 0xFF);
      if (++pos >= arrSize) {
        pos = 0;
      }
    }
    return buf;
  }

  private void checkTimeFix() {
    long tmp = System.currentTimeMillis();
    if (tmp - this.preCheckTime < MIN_CHECK_GAP) {
      return;
    }
    // Set before the query, so a failing database call is not retried until the gap passes, and
    // the previous timeFix stays in use.
    this.preCheckTime = tmp;
    try {
      DaoService daoService = new DaoService();
      long dbTime = daoService.getDataBaseTime(
          DaoService.getDefaultDataSourceId());
      long nowTime = System.currentTimeMillis();
      this.timeFix = dbTime - nowTime;
    } catch (Exception ex) {
      LOG.error("ignore", ex);
    }
  }

}
