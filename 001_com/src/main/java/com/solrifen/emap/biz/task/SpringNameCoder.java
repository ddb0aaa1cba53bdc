/*
 * Escapes dots in Spring bean names so the names can be used as segments of a generated class
 * name. A dot is written as it is only when both neighbours exist and the previous character is
 * not a dot. Any other dot becomes the escape character followed by 'D', and decoding turns that
 * pair back into a dot.
 */
package com.solrifen.emap.biz.task;

import java.io.IOException;
import java.io.Writer;

import self.micromagic.coder.StringCoder;

/**
 * spring名称规则编码器.
 */
class SpringNameCoder extends StringCoder {

	@Override
	protected void encodeChar(Writer out, char c) throws IOException {
		if (c == '.') {
			int c1 = getChar(-1, false);
			int c2 = getChar(1, false);
			// Examples: "a.b" stays "a.b". The dots in ".a", "a." and the second dot in "a..b"
			// become escape+D, so the output never has leading, trailing or doubled dots.
			if (c1 < 0 || c1 == '.' || c2 < 0) {
				writeChar(escapeChar, out, false);
				writeChar(DOT_FLAG, out, false);
				return;
			}
			writeChar(c, out, false);
			return;
		}
		super.encodeChar(out, c);
	}

	@Override
	protected char decodeChar(char c) {
		// If the character after the current one is the 'D' flag, both are consumed and a dot is
		// returned; otherwise the parent coder decodes normally.
		int next = getChar(1, true);
		if (next == DOT_FLAG) {
			skipChars(1);
			return '.';
		}
		return super.decodeChar(c);
	}

	private static final char DOT_FLAG = 'D';

}
