/*
 * Appends the SQL script of each CommonUpdate dao call to a configured output file. Each block is
 * headed by a comment line naming the current app and ended by a semicolon line. Nothing is
 * written when the outputFile setting is empty, the dao is another type, or the script text is
 * empty. Write failures are logged and never rethrown to the dao caller.
 */
package com.solrifen.emap.dao.log;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.dbvm.impl.CommonUpdate;
import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.DaoLogger;
import self.micromagic.eterna.digester2.dom.DocumentTool;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.logging.TimeLogger;

public class InitScriptLogger implements DaoLogger {

	static {
		EmapTool.bindConfig();
	}

	private static final Logger LOG = EmapTool.getLog();

	/**
	 * Read on every log call, so a changed setting applies from the next call on.
	 */
	@Config(name = "initScript.outputFile", description = "初始化脚本的输出文件")
	private static String outputFile;

	private String name;

	public boolean initialize(EternaFactory factory) throws EternaException {
		return false;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void log(Dao base, Element node, TimeLogger usedTime, Throwable error, Connection conn)
			throws EternaException, SQLException {
		String tmpStr = InitScriptLogger.outputFile;
		if (base instanceof CommonUpdate && !StringTool.isEmpty(tmpStr)) {
			File f = new File(tmpStr);
			// Takes the text of the node's script child element, so node must not be null here.
			String script = DocumentTool.getElementText(node.element("script"), false);
			if (!StringTool.isEmpty(script)) {
				try {
					this.writeScript(f, script);
				} catch (IOException ex) {
					// The script itself is the log message, so the statement is kept even when the
					// file write failed.
					LOG.error(script, ex);
				}
			}
		}
	}

	private void writeScript(File f, String script) throws IOException {
		{
			File dir = f.getParentFile();
			// Missing parent directories are created before the file is opened.
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
				f.createNewFile();
			} else if (f.exists()) {
				f.createNewFile();
			}
		}
		byte[] newLine = Utility.LINE_SEPARATOR.getBytes(EmapContext.getDefaultCharset());
		// Append mode means each call adds a block after earlier ones; every piece is encoded with
		// EmapContext's default charset.
		FileOutputStream out = new FileOutputStream(f, true);
		// Block layout is "--   <app name>", the script, a ";" line, then an empty line that
		// separates it from the next block.
		out.write("--   ".getBytes(EmapContext.getDefaultCharset()));
		out.write(AppManager.currentApp().getName().getBytes(EmapContext.getDefaultCharset()));
		out.write(newLine);
		out.write(script.getBytes(EmapContext.getDefaultCharset()));
		out.write(newLine);
		out.write(";".getBytes(EmapContext.getDefaultCharset()));
		out.write(newLine);
		out.write(newLine);
		out.close();
	}

}
