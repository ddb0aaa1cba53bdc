// Stand-in for Eterna (self.micromagic), which no registry serves: a column a search can put conditions on.
package self.micromagic.eterna.search;

import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.EternaException;

public interface ConditionProperty
{
    String getName() throws EternaException;

    String getColumnName() throws EternaException;

    String getColumnCaption() throws EternaException;

    int getColumnType() throws EternaException;

    PermissionSet getPermissionSet() throws EternaException;

    boolean isVisible() throws EternaException;

    /**
     * Whether conditions given by name (a condition map) leave this property out.
     */
    boolean isIgnore() throws EternaException;

    ConditionBuilder getDefaultConditionBuilder() throws EternaException;

    String getConditionBuilderListName() throws EternaException;

    Object getAttribute(String name) throws EternaException;

    String[] getAttributeNames() throws EternaException;

    /**
     * A preparer of the value converted to this property's type.
     */
    ValuePreparer createValuePreparer(Object value) throws EternaException;
}
