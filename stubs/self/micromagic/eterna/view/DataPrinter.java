// Stand-in for Eterna (self.micromagic), which no registry serves: writes data (maps, lists, beans, rows...) as JSON.
package self.micromagic.eterna.view;

import java.io.IOException;
import java.io.Writer;

import self.micromagic.eterna.share.EternaException;

public interface DataPrinter {

    /** A value that writes its own JSON through a DataPrinter. */
    interface BeanPrinter {
        void print(DataPrinter p, Writer out, Object bean) throws IOException, EternaException;
    }

    /** Writes the value as JSON. */
    void print(Writer out, Object value) throws IOException, EternaException;

    /** Writes a JSON string literal (quoted, escaped); null gives null. */
    void printString(Writer out, String str) throws IOException, EternaException;

    /** Writes "{". */
    void printObjectBegin(Writer out) throws IOException, EternaException;

    /** Writes "}". */
    void printObjectEnd(Writer out) throws IOException, EternaException;

    /** Writes "key":value, with a "," before it unless first. */
    void printPair(Writer out, String key, Object value, boolean first) throws IOException, EternaException;

    void printPair(Writer out, String key, String value, boolean first) throws IOException, EternaException;

    void printPair(Writer out, String key, int value, boolean first) throws IOException, EternaException;

    void printPair(Writer out, String key, long value, boolean first) throws IOException, EternaException;

    void printPair(Writer out, String key, double value, boolean first) throws IOException, EternaException;

    void printPair(Writer out, String key, boolean value, boolean first) throws IOException, EternaException;
}
