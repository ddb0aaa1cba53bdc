/*
 * Spring message converter that writes any return value as JSON through a DataPrinter kept in a
 * static field shared by every instance. init must supply the printer before anything is written:
 * until then canWrite returns false, so Spring passes this converter over, and writeInternal
 * refuses. Reading requests is disabled. The charset comes from the response Content-Type, or
 * falls back to UTF-8.
 */
package com.solrifen.emap.biz.platform;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

import self.micromagic.eterna.view.DataPrinter;

/**
 * 使用平台的DataPrinter将返回的对象以JSON格式输出的HttpMessageConverter.
 * 只用于输出, 不用于读取请求.
 */
public class DataPrinterHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

	/**
	 * 平台初始化时设置的数据输出工具.
	 */
	private static DataPrinter dataPrinter;

	public DataPrinterHttpMessageConverter() {
		super(StandardCharsets.UTF_8, MediaType.APPLICATION_JSON,
				new MediaType("application", "*+json"));
	}

	/**
	 * 初始化方法, 设置数据输出工具.
	 *
	 * @param printer 数据输出工具
	 */
	public static void init(DataPrinter printer) {
		// A null printer leaves the current one in place, so init can never unset it.
		if (printer != null) {
			dataPrinter = printer;
		}
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		// Every class is accepted; whether anything is written is decided by canWrite.
		return true;
	}

	@Override
	protected boolean canRead(MediaType mediaType) {
		// Always false, so the normal checks never lead to readInternal.
		return false;
	}

	@Override
	protected boolean canWrite(MediaType mediaType) {
		return dataPrinter != null && super.canWrite(mediaType);
	}

	@Override
	protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage)
			throws IOException, HttpMessageNotReadableException {
		throw new HttpMessageNotReadableException("The DataPrinter can't read ["
				+ clazz.getName() + "].", inputMessage);
	}

	@Override
	protected void writeInternal(Object obj, HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {
		// Read once into a local, so a concurrent init cannot change the printer in the middle of
		// a write.
		DataPrinter printer = dataPrinter;
		if (printer == null) {
			throw new HttpMessageNotWritableException("The DataPrinter hasn't initialized.");
		}
		MediaType contentType = outputMessage.getHeaders().getContentType();
		// E.g. Content-Type application/json;charset=GBK writes GBK; without a charset parameter
		// the UTF-8 default is used.
		Charset charset = contentType != null && contentType.getCharset() != null
				? contentType.getCharset() : this.getDefaultCharset();
		Writer out = new OutputStreamWriter(outputMessage.getBody(), charset);
		printer.print(out, obj);
		// Flushes the writer so its buffered chars reach the body; the body stream itself is not
		// closed here.
		out.flush();
	}

}
