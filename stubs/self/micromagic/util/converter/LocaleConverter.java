// Stand-in for Eterna (self.micromagic), which no registry serves: text like "zh_CN", "zh-CN" or "en" to a Locale.
package self.micromagic.util.converter;

import java.util.Locale;

public class LocaleConverter extends ObjectConverter {

    public Locale convertToLocale(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Locale) {
            return (Locale) value;
        }
        return this.convertToLocale(value.toString());
    }

    public Locale convertToLocale(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim().replace('-', '_');
        if (v.length() == 0) {
            return null;
        }
        String[] arr = v.split("_", 3);
        if (arr.length == 1) {
            return new Locale(arr[0]);
        }
        if (arr.length == 2) {
            return new Locale(arr[0], arr[1]);
        }
        return new Locale(arr[0], arr[1], arr[2]);
    }

    public Object convert(String value) {
        return this.isNull(value) ? null : this.convertToLocale(value);
    }

    protected Object convertObject(Object value) {
        return this.convertToLocale(value);
    }

}
