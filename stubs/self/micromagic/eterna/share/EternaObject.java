// Stand-in for Eterna (self.micromagic), which no registry serves: a named object a factory holds and initializes.
package self.micromagic.eterna.share;

public interface EternaObject {

    /** Returns the name the factory registers this object under. */
    String getName() throws EternaException;

    /**
     * Called once the factory has read its config; returns true when the object was already initialized.
     */
    boolean initialize(EternaFactory factory) throws EternaException;
}
