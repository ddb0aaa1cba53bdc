// Stand-in for Eterna (self.micromagic), which no registry serves: base of named generators (name + attributes).
package self.micromagic.eterna.share;

import org.apache.commons.logging.Log;

public abstract class AbstractGenerator implements Generator {

    protected static final Log log = Tool.log;

    protected String name;

    protected AttributeManager attributes = new AttributeManager();

    @Override
    public String getName() throws EternaException {
        return this.name;
    }

    @Override
    public void setName(String name) throws EternaException {
        this.name = name;
    }

    @Override
    public Object getAttribute(String name) throws EternaException {
        return this.attributes.getAttribute(name);
    }

    @Override
    public Object setAttribute(String name, Object value) throws EternaException {
        return this.attributes.setAttribute(name, value);
    }

    public Object removeAttribute(String name) throws EternaException {
        return this.attributes.removeAttribute(name);
    }

    public String[] getAttributeNames() throws EternaException {
        return this.attributes.getAttributeNames();
    }

    @Override
    public abstract Object create() throws EternaException;

    @Override
    public String toString() {
        return this.getClass().getName() + "[" + this.name + "]";
    }
}
