// Stand-in for Eterna (self.micromagic), which no registry serves: builds the SQL condition of a column for a value.
package self.micromagic.eterna.search;

import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface ConditionBuilder
{
    boolean initialize(EternaFactory factory) throws EternaException;

    String getName() throws EternaException;

    String getCaption() throws EternaException;

    Object getAttribute(String name) throws EternaException;

    /**
     * The creater for the values, null to use the condition property's.
     */
    PreparerCreater getPreparerCreater() throws EternaException;

    /**
     * The condition ("col = ?" and its values), or null to make no condition for this value.
     */
    BuilderResult buildeCondition(String colName, Object value, ConditionProperty cp) throws EternaException;
}
