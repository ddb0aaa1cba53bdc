// Stand-in for Eterna (self.micromagic), which no registry serves: converts raw values and builds ValuePreparers.
package self.micromagic.eterna.dao.preparer;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public interface PreparerCreater
{
    boolean initialize(EternaFactory factory) throws EternaException;

    Object getAttribute(String name) throws EternaException;

    void setPattern(String pattern);

    Object convertValue(Object value) throws EternaException;

    Object convertValue(String value) throws EternaException;

    ValuePreparer createPreparer(Object value) throws EternaException;

    ValuePreparer createPreparer(String value) throws EternaException;
}
