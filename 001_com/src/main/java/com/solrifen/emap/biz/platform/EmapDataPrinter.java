/*
 * Writes values as JSON, building on DataPrinterImpl. initialize sets a "yyyy-MM-dd HH:mm:ss" date
 * format and keeps the factory's SearchAttributes, whose tag names printCollection uses for a
 * QueryResult, so initialize must run first. Maps print as objects whose keys are escaped by
 * stringCoder. A QueryResult prints as an object with a total count, an optional page number and
 * page size, a rows array and optional extParams. A result row prints only its valid columns with
 * their smart values.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.model2.QueryResult;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.eterna.dao.ResultMetaData;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.view.impl.DataPrinterImpl;

/**
 * Emap的数据输出类
 */
public class EmapDataPrinter extends DataPrinterImpl {

	public EmapDataPrinter() {
    }

    private static final Logger LOG = EmapTool.createSlf4jLogger();

    private SearchAttributes searchAttrs;

    public boolean initialize(EternaFactory factory) throws EternaException {
        if (super.initialize(factory)) {
            return true;
        }
        // This sets the inherited dateFormat field.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.searchAttrs = factory.getSearchAttributes();
        return false;
    }

    public void printMap(Writer out, Map map) throws IOException, EternaException {
        out.write('{');
        boolean first = true;
        Iterator entrys = map.entrySet().iterator();
        while (entrys.hasNext()) {
            Map.Entry entry = (Map.Entry) entrys.next();
            Object value = entry.getValue();
            Object key = entry.getKey();
            String keyStr = (key == null ? null : key.toString());
            // A comma comes before every entry except the first; the key's quotes are written
            // here, so the coder adds only the escaped text.
            if (! first) {
                out.write(",\"");
            } else {
            	first = false;
                out.write('\"');
            }
            this.stringCoder.toJsonString(out, keyStr);
            out.write("\":");
            try {
                this.print(out, value);
            } catch (EternaException ex) {
                // Logs the failing key and rethrows; whatever was already written stays in the
                // output.
                LOG.error("#E2140600091 Error in print [" + key + "]'s value.");
                throw ex;
            }
        }
        out.write('}');
    }

    protected void printCollection(Writer out, Collection c) throws IOException, EternaException {
        if (c instanceof QueryResult) {
            QueryResult r = (QueryResult) c;
            out.write('{');
            this.printPair(out, this.searchAttrs.totalCountTag, r.getTotalCount(), true);
            Map<String, Object> extParams = null;
            // Page number and page size are written only when positive, so a page number of 0 is
            // left out, while the total count is always written.
            if (r.getPageNum() > 0) {
                this.printPair(out, this.searchAttrs.pageNumTag, r.getPageNum(), false);
            }
            if (r.getPageSize() > 0) {
                this.printPair(out, this.searchAttrs.pageSizeTag, r.getPageSize(), false);
            }
            out.write(",\"rows\":");
            super.printIterator(out, r.iterator());
            if ((extParams = r.getExtParams()) != null) {
                out.write(",\"extParams\":");
                this.printMap(out, extParams);
            }
            out.write('}');
        } else {
            // Any other collection uses the inherited printing.
            super.printCollection(out, c);
        }
    }

    public void printResultRow(Writer out, ResultRow row, boolean wrapper) throws IOException, EternaException, SQLException {
        // With wrapper false, only the key/value pairs are written, so the caller can place them
        // inside an enclosing object.
        if (wrapper) {
            out.write('{');
        }
        ResultMetaData rmd = row.getResultIterator().getMetaData();
        int count = rmd.getColumnCount();
        boolean first = true;
        for (int i = 1; i <= count; i++) {
            // Columns are 1-based, and a column with an invalid reader is skipped with no key at
            // all: with three columns where the second is invalid, only the first and third
            // appear.
            if (rmd.getColumnReader(i).isValid()) {
                if (first) {
                    out.write('\"');
                    first = false;
                } else {
                    out.write(",\"");
                }
                this.stringCoder.toJsonString(out, rmd.getColumnName(i));
                out.write("\":");
                this.print(out, row.getSmartValue(i));
            }
        }
        if (wrapper) {
            out.write('}');
        }
    }

}
