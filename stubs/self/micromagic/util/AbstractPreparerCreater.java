// Stand-in for Eterna (self.micromagic), which no registry serves: base for custom PreparerCreaters: attributes, one-time initialize, and a preparer that binds convertValue's result.
package self.micromagic.util;

import self.micromagic.eterna.dao.preparer.CreaterManager;
import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;

public abstract class AbstractPreparerCreater extends AbstractGenerator implements PreparerCreater {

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

    public abstract Object convertValue(Object value) throws EternaException;

    public abstract Object convertValue(String value) throws EternaException;

    /** A preparer binding convertValue(value) (JDBC setObject, or setNull for null). */
    public ValuePreparer createPreparer(Object value) throws EternaException {
        return CreaterManager.createValuePreparer(this.convertValue(value), TypeManager.TYPE_OBJECT);
    }

    public ValuePreparer createPreparer(String value) throws EternaException {
        return CreaterManager.createValuePreparer(this.convertValue(value), TypeManager.TYPE_OBJECT);
    }

    public Object create() throws EternaException {
        return this;
    }

}
