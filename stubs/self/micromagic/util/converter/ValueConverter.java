// Stand-in for Eterna (self.micromagic), which no registry serves: converts a value (often text) to one target type.
package self.micromagic.util.converter;

public interface ValueConverter {

    /** Converts any value; null (and, when emptyToNull, empty text) gives null or the primitive default. */
    Object convert(Object value);

    /** Converts text. */
    Object convert(String value);

    /** When true, null/empty text converts to null; when false, to the type's default (false, 0...). */
    boolean isEmptyToNull();

    void setEmptyToNull(boolean emptyToNull);
}
