// Stand-in for Eterna (self.micromagic), which no registry serves: base for custom ResultFormats: attributes, pattern and one-time initialize; subclasses write format().
package self.micromagic.util;

import self.micromagic.eterna.dao.ResultFormat;
import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public abstract class AbstractResultFormat extends AbstractGenerator implements ResultFormat {

    protected EternaFactory factory;
    protected String pattern;
    private boolean initialized;

    /** Keeps the factory; returns true when already initialized (subclasses then stop). */
    public boolean initialize(EternaFactory factory) throws EternaException {
        if (this.initialized) {
            return true;
        }
        this.initialized = true;
        this.factory = factory;
        return false;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public abstract Object format(Object obj, ResultRow row, ResultReader reader, Permission permission)
            throws EternaException;

    /** Whether a null result should be shown as an empty string. */
    public boolean useEmptyString() {
        return true;
    }

    public Object create() throws EternaException {
        return this;
    }

}
