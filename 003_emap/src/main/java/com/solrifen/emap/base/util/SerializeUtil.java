/*
 * Converts objects to Java serialization bytes and back. When reading, classes are looked up
 * through the current thread's context class loader first.
 */
package com.solrifen.emap.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * 对象序列化工具类, 用于将对象与字节数组相互转换.
 */
public final class SerializeUtil {

	private SerializeUtil() {
	}

	/**
	 * 将对象序列化为字节数组, 对象需实现Serializable.
	 */
	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
		ObjectOutputStream out = new ObjectOutputStream(buf);
		try {
			out.writeObject(obj);
		} finally {
			// Closing before toByteArray flushes the block data the stream has buffered into buf.
			// Reading buf earlier could return truncated bytes.
			out.close();
		}
		return buf.toByteArray();
	}

	/**
	 * 将字节数组反序列化为对象, 字节数组为null或空时返回null.
	 * 类通过当前线程的上下文类加载器查找, 以便读取应用中定义的类.
	 */
	public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		ObjectInputStream in = new ContextObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	private static class ContextObjectInputStream extends ObjectInputStream {

		ContextObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Tries the context loader first, without initialising the class. If there is no
			// context loader or it cannot find the class, super.resolveClass performs the default
			// lookup, so classes visible only to the default loader still resolve.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException ex) {
					// 使用默认的方式再查找
				}
			}
			return super.resolveClass(desc);
		}
	}

}
