// Stand-in for Eterna (self.micromagic), which no registry serves: text/number/date to java.util.Date; text is parsed with the set DateFormat, else "yyyy-MM-dd[ HH:mm[:ss[.SSS]]]" or digits as millis.
package self.micromagic.util.converter;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UtilDateConverter extends ObjectConverter {

    private static final String[] PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "HH:mm:ss"
    };

    private DateFormat dateFormat;

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Date convertToDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).getTime();
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return this.convertToDate(value.toString());
    }

    public Date convertToDate(String value) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String v = value.trim();
        if (this.dateFormat != null) {
            DateFormat f = (DateFormat) this.dateFormat.clone();
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(v, pos);
            if (d != null && pos.getIndex() == v.length()) {
                return d;
            }
        }
        for (String p : PATTERNS) {
            if (p.length() == v.length() || (p.endsWith(".SSS") && v.length() > p.length() - 4)) {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date d = f.parse(v, pos);
                if (d != null && pos.getIndex() == v.length()) {
                    return d;
                }
            }
        }
        if (v.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(v));
        }
        throw new IllegalArgumentException("Can't convert [" + value + "] to date.");
    }

    public Object convert(String value) {
        return this.isNull(value) ? null : this.convertToDate(value);
    }

    protected Object convertObject(Object value) {
        return this.convertToDate(value);
    }

}
