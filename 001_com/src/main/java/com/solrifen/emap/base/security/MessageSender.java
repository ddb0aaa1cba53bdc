/*
 * Builds a record of six header fields (a fixed "2", the caller's flag, school id, runtime name,
 * WAR name, version) followed by the caller's messages, then joins the fields with NUL characters.
 * It RSA-encrypts the record's UTF-8 bytes with a key loaded once from a classpath resource and
 * posts the result as a form field to a configurable URL. Inputs longer than one block are
 * deflated when that saves at least one block, then encrypted in fixed-size chunks joined by
 * commas. run records how long the POST alone took, or -1 on failure.
 */
package com.solrifen.emap.base.security;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.biz.ssl.SecureUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.BooleanRef;

/**
 * 将业务信息打包加密发送的工具类.
 */
public class MessageSender implements Runnable {

  private static final Logger LOG = EmapTool.createSlf4jLogger();

  /**
   * 设置功能的url地址的配置名.
   */
  public final static String SEND_URL_FLAG = "emap.send.URL";

  /**
   * 功能的url地址.
   */
  private final static String SEND_URL;

  /**
   * 每块加密的数量.
   */
  private final static int ENCRYPT_SIZE = 52;

  /**
   * 存放运行的容器名.
   */
  private final static String RUNTIME_NAME = DataBaseLocker.getRuntimeName();

  /**
   * RSA工具类.
   */
  private static RSA rsa;

  /**
   * 设置http请求的配置.
   */
  private static RequestConfig requestConfig;

  /**
   * 需要发送的信息.
   */
  private final String[] messages;

  /**
   * 是否打印发送信息的错误.
   */
  private final boolean logSendError;

  /**
   * 存放发送信息消耗的纳秒时间.
   */
  private long executeNano;

  static {
    // Any failure loading or parsing the key leaves rsa null, which turns run into a no-op instead
    // of failing class initialization.
    try {
      InputStream in = MessageSender.class.getResourceAsStream("/config/m_send.key");
      rsa = new RSA(null, SecurityUtil.stream2ByteArray(in));
      in.close();
    } catch (Exception ex) {
      LOG.error("Error in init message sender", ex);
    }
    // A non-empty property value overrides the built-in collector address.
    String tmp = EmapTool.getProperty(SEND_URL_FLAG);
    SEND_URL = StringTool.isEmpty(tmp) ? "http://collector.example/mo/r2.do" : tmp;
    // Both timeouts are ten minutes (1000 ms * 60 * 10).
    requestConfig = RequestConfig.custom()
        .setSocketTimeout(1000 * 60 * 10)
        .setConnectTimeout(1000 * 60 * 10)
        .build();
  }

  /**
   * 创建一个发送信息的对象.
   * @param flag 标志信息的发送来自处理
   * @param messages 要加密的信息数组
   * @param logSendError 发送错误时是否打印warn日志
   */
  public MessageSender(String flag, String[] messages, boolean logSendError) {
    // Six leading slots hold the header and the caller's messages follow from index 6, so a
    // 3-element input yields a 9-element array.
    String[] arr = new String[messages.length + 6];
    arr[0] = "2";
    arr[1] = flag;
    arr[2] = EmapContext.getSchoolId();
    arr[3] = RUNTIME_NAME;
    arr[4] = EmapContext.WAR_NAME;
    arr[5] = EmapContext.getVersion();
    System.arraycopy(messages, 0, arr, 6, messages.length);
    this.messages = arr;
    this.logSendError = logSendError;
  }

  @Override
  public void run() {
    // rsa is null only when the static key load failed; executeNano then stays 0, not -1.
    if (rsa == null) {
      return;
    }
    try {
      // The NUL separator goes only between fields, never before the first or after the last.
      String msg = makeSendData(makeMsg("\0").getBytes("UTF-8"));
      // Timing starts after encryption, so executeNano covers only the HTTP call.
      long begin = System.nanoTime();
      sendMsg(msg);
      executeNano = System.nanoTime() - begin;
    } catch (Exception ex) {
      executeNano = -1L;
      if (logSendError) {
        LOG.warn("Error in send [" + makeMsg(", ") + "].", ex);
      }
    }
  }

  /**
   * 获取执行此任务所消耗的纳秒时间, 若发送失败, 则返回-1.
   */
  public long getExecuteNano() {
    return executeNano;
  }

  private static String makeSendData(byte[] src) throws GeneralSecurityException, IOException {
    String data;
    // Inputs of at most 52 bytes are encrypted in one call, with no compression attempt and no '-'
    // prefix.
    if (src.length > ENCRYPT_SIZE) {
      int blockCount = getBlockCount(src);
      BooleanRef done = new BooleanRef();
      // Worked case: 200 bytes need 4 blocks; the deflated form is kept only if it fits in 3
      // blocks (156 bytes), and blockCount is then recomputed from its length.
      byte[] realSrc = tryDeflater(src, done, blockCount);
      blockCount = done.value ? getBlockCount(realSrc) : blockCount;
      int index = 0;
      // 92 characters per block is only an initial capacity; the appender grows if the encoded
      // text is longer.
      StringAppender tmp = StringTool.createStringAppender(92 * blockCount);
      if (done.value) {
        // A leading '-' tells the receiver that the decrypted chunks hold deflated data.
        tmp.append("-");
      }
      while (index < realSrc.length) {
        if (index > 0) {
          tmp.append(',');
        }
        int len = realSrc.length - index;
        // The last chunk may be short: 120 bytes are encrypted as chunks of 52, 52 and 16.
        len = len > ENCRYPT_SIZE ? ENCRYPT_SIZE : len;
        byte[] buf = rsa.encryptByPublicKey(realSrc, index, len);
        index += ENCRYPT_SIZE;
        tmp.append(SecurityUtil.encodeToBase64(buf));
      }
      data = tmp.toString();
    } else {
      byte[] buf = rsa.encryptByPublicKey(src);
      data = SecurityUtil.encodeToBase64(buf);
    }
    return data;
  }

  /**
   * Success means only that execute returned without an exception; the response is closed without
   * its status or body being read.
   */
  private static void sendMsg(String msg) throws IOException {
    HttpClient client = null;
    HttpResponse resp = null;
    try {
      client = createHttpClient();
      HttpPost post = new HttpPost(SEND_URL);
      post.addHeader("Cache-Control", "no-cache");
      post.addHeader("Pragma", "no-cache");
      post.setConfig(requestConfig);
      // The whole payload travels as one URL-encoded form field named msg.
      BasicNameValuePair pair = new BasicNameValuePair("msg", msg);
      HttpEntity entity = new UrlEncodedFormEntity(Collections.singletonList(pair), "UTF-8");
      post.setEntity(entity);
      resp = client.execute(post);
    } finally {
      // These checks are needed because the HttpClient and HttpResponse interfaces do not
      // themselves extend Closeable.
      if (resp instanceof Closeable) {
        ((Closeable) resp).close();
      }
      if (client instanceof Closeable) {
        ((Closeable) client).close();
      }
    }
  }

  private static HttpClient createHttpClient() {
    return SecureUtil.getSecureHttpClientBuilder().build();
  }

  private static byte[] tryDeflater(byte[] src, BooleanRef done, int blockCount)
      throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(src.length + 32);
    DeflaterOutputStream out = new DeflaterOutputStream(byteOut);
    out.write(src);
    out.close();
    byte[] result = byteOut.toByteArray();
    // The deflated bytes are used only if they save at least one whole block; otherwise the
    // original bytes are returned and done is false.
    done.value = result.length <= (blockCount - 1) * ENCRYPT_SIZE;
    return done.value ? result : src;
  }

  /**
   * Ceiling division by ENCRYPT_SIZE: 104 bytes give 2 blocks, 105 give 3.
   */
  private static int getBlockCount(byte[] src) {
    int count = src.length / ENCRYPT_SIZE;
    return count * ENCRYPT_SIZE < src.length ? count + 1 : count;
  }

  private String makeMsg(String split) {
    StringAppender buf = StringTool.createStringAppender(128);
    for (int i = 0; i < messages.length; i++) {
      if (i > 0) {
        buf.append(split);
      }
      buf.append(messages[i]);
    }
    return buf.toString();
  }

}
