// Stand-in for Eterna (self.micromagic), which no registry serves: a named, typed statement parameter bound to one or more '?' of the SQL.
package self.micromagic.eterna.dao;

import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface Parameter
{
    void initialize(EternaFactory factory) throws EternaException;

    String getName() throws EternaException;

    String getColumnName() throws EternaException;

    PermissionSet getPermissionSet() throws EternaException;

    int getType() throws EternaException;

    int getPureType() throws EternaException;

    String getTypeName() throws EternaException;

    boolean isMultiple() throws EternaException;

    /**
     * Index of the parameter in the dao (1-based).
     */
    int getIndex() throws EternaException;

    /**
     * Index of the first '?' bound to this parameter.
     */
    int getValuePreparerIndex() throws EternaException;

    int[] listValuePreparerIndex() throws EternaException;

    boolean containsValuePreparerIndex(int index) throws EternaException;

    Object getAttribute(String name) throws EternaException;

    String[] getAttributeNames() throws EternaException;

    ValuePreparer createValuePreparer(String value) throws EternaException;

    ValuePreparer[] listValuePreparer(String value) throws EternaException;

    ValuePreparer createValuePreparer(Object value) throws EternaException;

    ValuePreparer[] listValuePreparer(Object value) throws EternaException;
}
