// Stand-in for Eterna (self.micromagic), which no registry serves: formats a read value for output (implemented by the project's format plugins).
package self.micromagic.eterna.dao;

import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface ResultFormat
{
    boolean initialize(EternaFactory factory) throws EternaException;

    String getName() throws EternaException;

    Object format(Object obj, ResultRow row, ResultReader reader, Permission permission) throws EternaException;

    /**
     * Whether a null value is given out as "" (instead of null).
     */
    boolean useEmptyString() throws EternaException;
}
