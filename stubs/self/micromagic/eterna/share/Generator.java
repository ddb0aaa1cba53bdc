// Stand-in for Eterna (self.micromagic), which no registry serves: a named, attributed maker of objects.
package self.micromagic.eterna.share;

public interface Generator {

    String getName() throws EternaException;

    void setName(String name) throws EternaException;

    Object getAttribute(String name) throws EternaException;

    Object setAttribute(String name, Object value) throws EternaException;

    Object create() throws EternaException;
}
