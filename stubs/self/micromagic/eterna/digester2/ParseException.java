// Stand-in for Eterna (self.micromagic), which no registry serves: an error in reading config.
package self.micromagic.eterna.digester2;

import self.micromagic.eterna.share.EternaException;

public class ParseException extends EternaException {

    private static final long serialVersionUID = 1L;

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
