// Stand-in for the maker's monitoring collector (MessageSender's default emap.send.URL, .../mo/r2.do), which can't be had:
// it takes the messages MessageSender posts, decrypts them with the private key of config/m_send.key (m_send_private.key
// beside this file) and logs and keeps their fields. Start: java -cp stubs stubs/com/solrifen/mo/MessageCollector.java [port]
package com.solrifen.mo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An HTTP endpoint at {@code /mo/r2.do} reading the form field {@code msg} as MessageSender.makeSendData writes
 * it: comma-separated Base64 blocks, each RSA (PKCS#1) encrypted with the public key, the whole led by {@code -}
 * when the text was deflated. The text is the message's fields joined by {@code \0}: "2", flag, school id,
 * runtime, war name, version, then the sender's data (whose items are split by {@code \1}).
 */
public class MessageCollector {

    public static final String PATH = "/mo/r2.do";

    private final HttpServer server;
    private final PrivateKey key;
    private final List<String[]> messages = new ArrayList<String[]>();

    private MessageCollector(int port) throws IOException, GeneralSecurityException {
        this.key = loadKey();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext(PATH, this::handle);
        this.server.start();
    }

    /** Starts a collector on the loopback port (0 for a free one). */
    public static MessageCollector start(int port) throws IOException, GeneralSecurityException {
        return new MessageCollector(port);
    }

    public static void main(String[] args) throws Exception {
        MessageCollector c = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Collector listening: -Demap.send.URL=" + c.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + PATH;
    }

    /** The fields of each message received so far. */
    public synchronized List<String[]> getMessages() {
        return new ArrayList<String[]>(this.messages);
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "ok";
        try {
            String msg = null;
            for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                if (pair.startsWith("msg=")) {
                    msg = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
            if (msg == null) {
                throw new IllegalArgumentException("no msg field");
            }
            String[] fields = this.decrypt(msg).split("\0", -1);
            synchronized (this) {
                this.messages.add(fields);
            }
            System.out.println("Collector received " + Arrays.toString(fields).replace('\1', '|'));
        } catch (Exception ex) {
            status = 400;
            answer = "error: " + ex;
            System.out.println("Collector refused a message: " + ex);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String decrypt(String msg) throws GeneralSecurityException, IOException {
        boolean deflated = msg.startsWith("-");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, this.key);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (String block : (deflated ? msg.substring(1) : msg).split(",")) {
            buf.write(cipher.doFinal(Base64.getDecoder().decode(block)));
        }
        byte[] data = buf.toByteArray();
        if (deflated) {
            data = readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static PrivateKey loadKey() throws IOException, GeneralSecurityException {
        InputStream in = MessageCollector.class.getResourceAsStream("m_send_private.key");
        if (in == null) {
            throw new IOException("m_send_private.key isn't on the class path (start with -cp stubs).");
        }
        String text = new String(readAll(in), StandardCharsets.ISO_8859_1);
        String base64 = text.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int count;
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
