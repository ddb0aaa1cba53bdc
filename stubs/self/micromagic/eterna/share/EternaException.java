// Stand-in for Eterna (self.micromagic), which no registry serves: the unchecked error Eterna code throws.
package self.micromagic.eterna.share;

public class EternaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EternaException() {
        super();
    }

    public EternaException(String message) {
        super(message);
    }

    public EternaException(String message, Throwable cause) {
        super(message, cause);
    }

    public EternaException(Throwable cause) {
        super(cause);
    }
}
