// Stand-in for Eterna (self.micromagic), which no registry serves: base for custom ConditionBuilders: attributes, caption, operator and one-time initialize; subclasses write buildeCondition().
package self.micromagic.util;

import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.search.BuilderResult;
import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.search.ConditionProperty;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public abstract class AbstractConditionBuilder extends AbstractGenerator implements ConditionBuilder {

    protected EternaFactory factory;
    protected String caption;
    protected String operator;
    private boolean initialized;

    /** Keeps the factory; returns true when already initialized (subclasses then stop). */
    public boolean initialize(EternaFactory factory) throws EternaException {
        if (this.initialized) {
            return true;
        }
        this.initialized = true;
        this.factory = factory;
        if (this.caption == null) {
            this.caption = this.name;
        }
        return false;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getOperator() {
        return this.operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /** None of its own: values are prepared by the condition property's creater. */
    public PreparerCreater getPreparerCreater() throws EternaException {
        return null;
    }

    /** The SQL condition for the column and value (null when the value gives no condition). */
    public abstract BuilderResult buildeCondition(String colName, Object value, ConditionProperty cp)
            throws EternaException;

    public Object create() throws EternaException {
        return this;
    }

}
